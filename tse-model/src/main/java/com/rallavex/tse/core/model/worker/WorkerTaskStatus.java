/*
 * Carries a worker's running tasks as execution contexts; Lombok generates the accessors.
 */
package com.rallavex.tse.core.model.worker;

import com.rallavex.starmap.core.model.TaskExecutionContext;
import lombok.Data;

import java.util.List;

@Data
public class WorkerTaskStatus {

    private List<TaskExecutionContext> runningTasks;

}
