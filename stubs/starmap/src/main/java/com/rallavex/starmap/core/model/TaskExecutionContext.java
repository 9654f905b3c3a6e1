/*
 * Stand-in for the scheduler framework (starmap) that the worker plugs into; no registry serves it.
 * Only the members the worker calls.
 */
package com.rallavex.starmap.core.model;

import lombok.Data;

@Data
public class TaskExecutionContext {

    private String id;

    private Long taskId;

    private Long taskInstanceId;

    private String taskType;

    private Task task;

    private TaskInstance taskInstance;

    private TaskExecutionParam params = new TaskExecutionParam();
}
