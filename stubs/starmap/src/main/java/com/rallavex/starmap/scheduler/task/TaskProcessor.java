/*
 * Stand-in for the scheduler framework (starmap) that the worker plugs into; no registry serves it.
 * Only the members the worker calls.
 */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;

import java.util.Set;

public interface TaskProcessor {

    Set<String> supportTaskType();

    void init(TaskExecutionContext tec);

    ExecutionResult execute(TaskExecutionContext tec);

    default boolean parallel(TaskExecutionContext tec) {
        return true;
    }

    default ExecutionResult stop(TaskExecutionContext tec) {
        return ExecutionResult.stopped().build();
    }

    default void after(TaskExecutionContext tec, ExecutionResult executionResult) {
    }
}
