package com.rallavex.tse.base.log;

import com.rallavex.tse.common.util.executor.TseDefaultThreadFactory;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * Runs the readers of task process output. Each job runs with the submitting thread's task
 * instance id in the MDC, so the lines it logs land in that task's log.
 */
@Component
public class TaskLogCollectExecutorService extends ThreadPoolExecutor {

    public TaskLogCollectExecutorService() {
        // A reader blocks for as long as its process runs, so every job gets a thread of its own.
        super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(),
                new TseDefaultThreadFactory("Task-Log-Collect"));
    }

    @Override
    public void execute(Runnable command) {
        Long taskInstanceId = TaskLoggerMDC.getTaskInstanceId();
        super.execute(() -> {
            TaskLoggerMDC.put(taskInstanceId);
            try {
                command.run();
            } finally {
                TaskLoggerMDC.remove();
            }
        });
    }
}
