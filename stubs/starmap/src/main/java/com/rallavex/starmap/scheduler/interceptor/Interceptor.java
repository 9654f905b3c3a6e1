/*
 * Stand-in for the scheduler framework (starmap) that the worker plugs into; no registry serves it.
 * Only the members the worker calls.
 */
package com.rallavex.starmap.scheduler.interceptor;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;

public interface Interceptor {

    default boolean beforeExecute(TaskExecutionContext tec) {
        return true;
    }

    default ExecutionResult execute(Invoker invoker, TaskExecutionContext tec) {
        return invoker.invoke(tec);
    }

    default void onHangUp(TaskExecutionContext tec) {
    }

    default void onCallBack(TaskExecutionContext tec) {
    }

    default void onComplete(TaskExecutionContext tec, ExecutionResult executionResult) {
    }

    default void onAfter(TaskExecutionContext tec, ExecutionResult executionResult) {
    }
}
