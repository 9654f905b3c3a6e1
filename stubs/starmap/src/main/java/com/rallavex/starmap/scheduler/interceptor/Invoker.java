/*
 * Stand-in for the scheduler framework (starmap) that the worker plugs into; no registry serves it.
 * Only the members the worker calls.
 */
package com.rallavex.starmap.scheduler.interceptor;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;

@FunctionalInterface
public interface Invoker {

    ExecutionResult invoke(TaskExecutionContext tec);
}
