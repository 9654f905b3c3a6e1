/*
 * Callback run with a task's TaskThread once the task's future has finished.
 */
package com.rallavex.tse.base.task;

/**
 * 完成监听器
 */
@FunctionalInterface
public interface CompleteListener {

    void onComplete(TaskThread taskThread);
}
