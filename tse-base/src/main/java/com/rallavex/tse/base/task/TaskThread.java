/*
 * Pairs a running task's future with its execution context so both can be tracked together; every
 * other method delegates to the future.
 */
package com.rallavex.tse.base.task;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.ExecutionException;

public class TaskThread {

    private final ListenableFutureTask<ExecutionResult> innerTask;

    private final TaskExecutionContext tec;

    public TaskThread(TaskExecutionContext tec, ListenableFutureTask<ExecutionResult> innerTask) {
        this.tec = tec;
        this.innerTask = innerTask;
    }

    public TaskExecutionContext getExecutionContext() {
        return tec;
    }

    public boolean isDone() {
        return innerTask.isDone();
    }

    public void cancel(boolean mayInterruptIfRunning) {
        this.innerTask.cancel(mayInterruptIfRunning);
    }

    /**
     * Blocks until the task ends; a failure arrives as ExecutionException, and a cancelled task
     * throws CancellationException.
     */
    public ExecutionResult get() throws ExecutionException, InterruptedException {
        return innerTask.get();
    }

    public boolean isCancelled() {
        return innerTask.isCancelled();
    }
}
