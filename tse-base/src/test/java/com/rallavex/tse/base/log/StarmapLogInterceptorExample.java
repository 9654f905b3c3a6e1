/*
 * Runs by hand through main. It builds a small Spring context, drives one task instance with id
 * 100 through the interceptor, and prints the log lines read back for that instance along with the
 * instance-ip value found in its params. Try-with-resources closes the context when main ends.
 */
package com.rallavex.tse.base.log;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.tse.common.util.executor.CustomExecutorService;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does the scheduler's part around one task, as the framework that loads StarmapLogInterceptor
 * would: beforeExecute, execute through an Invoker that runs the task, onComplete, onAfter. The
 * task's log is written by the project's FileTaskLogAppender under a temporary log.path.
 */
public class StarmapLogInterceptorExample {

    private static final Logger log = LoggerFactory.getLogger(StarmapLogInterceptorExample.class);

    public static void main(String[] args) throws IOException {
        // Set before the context is built, so the property is already in place when the beans are
        // created.
        System.setProperty(FileTaskLogAppender.LOG_PATH_PROPERTIES_NAME, Files.createTempDirectory("tse-log").toString());
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                StarmapLogInterceptor.class, FileTaskLogAppender.class, CustomExecutorService.class)) {
            TaskExecutionContext tec = new TaskExecutionContext();
            tec.setTaskId(1L);
            TaskInstance taskInstance = new TaskInstance();
            // Id 100 is the key that the log read below passes as the string "100".
            taskInstance.setId(100L);
            tec.setTaskInstance(taskInstance);

            StarmapLogInterceptor interceptor = context.getBean(StarmapLogInterceptor.class);
            interceptor.beforeExecute(tec);
            // The Invoker's log line is written between beforeExecute and onComplete, the span in
            // which the interceptor handles the task.
            ExecutionResult result = interceptor.execute(ctx -> {
                log.info("the task runs");
                return ExecutionResult.success().build();
            }, tec);
            interceptor.onComplete(tec, result);
            interceptor.onAfter(tec, result);

            Page<String> page = context.getBean(TaskLogAppender.class).readerLog("100", Instant.now(), 0, new Page<>());
            page.getRecords().forEach(line -> System.out.println("task log of 100: " + line));
            // This example never fills the param map, so anything found there was put in by the
            // interceptor.
            System.out.println("instanceIp in the task instance's params: " + tec.getTaskInstance().getParam().get(StarmapLogInterceptor.INSTANCE_IP));
        }
    }
}
