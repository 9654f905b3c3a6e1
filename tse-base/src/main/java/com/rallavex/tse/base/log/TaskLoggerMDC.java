/*
 * Wraps the SLF4J MDC entry that marks which task instance the current thread is logging for; the
 * id is stored as its decimal text and parsed back as a Long.
 */
package com.rallavex.tse.base.log;

import java.util.Objects;

import org.slf4j.MDC;

/**
 * TSE MDC
 */
public class TaskLoggerMDC {

    /**
     * TaskLogFilter and TaskLogCollector read the task instance id under this same key.
     */
    public static final String TASK_INSTANCE_ID = "taskInstanceId";

    public static void put(Long taskInstanceId) {
        // A null id leaves any existing entry untouched.
        if (Objects.nonNull(taskInstanceId)) {
            MDC.put(TASK_INSTANCE_ID, String.valueOf(taskInstanceId));
        }
    }

    public static Long getTaskInstanceId() {
        String instanceId = MDC.get(TASK_INSTANCE_ID);
        if (Objects.isNull(instanceId)) {
            return null;
        }
        return Long.valueOf(instanceId);
    }

    public static void remove() {
        MDC.remove(TASK_INSTANCE_ID);
    }

}
