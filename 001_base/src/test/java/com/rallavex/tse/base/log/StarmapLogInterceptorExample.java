package com.rallavex.tse.base.log;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;

import java.time.Instant;

import org.apache.logging.log4j.Level;

/**
 * Does the scheduler's part around one task, as the framework that loads StarmapLogInterceptor
 * would: beforeExecute, execute through an Invoker that runs the task, onComplete, onAfter.
 */
public class StarmapLogInterceptorExample {

    public static void main(String[] args) {
        // the worker's FileTaskLogAppender stands here; this one prints what reaches a task's log
        TaskLogCollector.setTaskLogAppender(new TaskLogAppender() {
            @Override
            public void appendLog(String taskInstanceId, Instant time, String threadName, Level level, String loggerName, String message) {
                System.out.println("task log of " + taskInstanceId + ": " + message);
            }

            @Override
            public Page<String> readerLog(String taskInstanceId, Instant startTime, Integer requestLines, Page<String> nextPage) {
                return nextPage;
            }

            @Override
            public boolean existsLog(String taskInstanceId, Instant startTime) {
                return false;
            }
        });
        TaskExecutionContext tec = new TaskExecutionContext();
        tec.setTaskId(1L);
        TaskInstance taskInstance = new TaskInstance();
        taskInstance.setId(100L);
        tec.setTaskInstance(taskInstance);

        StarmapLogInterceptor interceptor = new StarmapLogInterceptor();
        interceptor.beforeExecute(tec);
        ExecutionResult result = interceptor.execute(ctx -> {
            System.out.println("MDC taskInstanceId while the task runs: " + TaskLoggerMDC.getTaskInstanceId());
            return ExecutionResult.success().build();
        }, tec);
        interceptor.onComplete(tec, result);
        interceptor.onAfter(tec, result);

        System.out.println("instanceIp in the task instance's params: " + tec.getTaskInstance().getParam().get(StarmapLogInterceptor.INSTANCE_IP));
        System.out.println("MDC taskInstanceId after the task: " + TaskLoggerMDC.getTaskInstanceId());
    }
}
