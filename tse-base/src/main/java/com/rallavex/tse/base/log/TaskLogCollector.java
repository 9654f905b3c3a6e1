/*
 * Static bridge between log4j and the task log store. TaskLogFilter passes it each log event that
 * carries a task instance id. The event's id, time, thread, level, logger name and message, with
 * any stack trace appended, then go to the single TaskLogAppender held in a static field. That
 * field must be set through setTaskLogAppender before such events arrive.
 */
package com.rallavex.tse.base.log;

import java.util.Objects;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.time.Instant;
import org.apache.logging.log4j.message.Message;

/**
 * 读取starmap框架日志，并通过插件的方式把需要的内容拿出来
 */
public class TaskLogCollector {

    /**
     * Shared by every logging thread and assigned through setTaskLogAppender.
     */
    public static TaskLogAppender taskLogAppender;

    public static void appendLog(Logger logger, Level level, Marker marker, String msg, Object[] params) {
        System.out.println(msg);
    }

    public static void appendLog(Logger logger, Level level, Marker marker, Object msg, Throwable throwable) {
        System.out.println(msg);
    }

    public static void appendLog(Logger logger, Level level, Marker marker, Message msg, Throwable throwable) {
        System.out.println(msg);
    }

    public static void appendLog(LogEvent event) {
        // TaskLogFilter checks the key before calling, so the value is present; String.valueOf
        // turns it back into the id text that TaskLoggerMDC.put stored.
        Object taskInstanceId = event.getContextData().getValue(TaskLoggerMDC.TASK_INSTANCE_ID);
        Instant instant = event.getInstant();
        String formattedMessage = event.getMessage().getFormattedMessage();

        String threadName = event.getThreadName();
        String loggerName = event.getLoggerName();

        Throwable throwable = event.getThrown();
        if (Objects.nonNull(throwable)) {
            String throwableString = stackTraceToString(throwable);
            // The trace follows the message after a CRLF, so one stored entry can span several
            // lines.
            formattedMessage = formattedMessage.concat("\r\n").concat(throwableString);
        }

        // Log4j's instant is reduced to whole milliseconds when it is converted to
        // java.time.Instant.
        taskLogAppender.appendLog(String.valueOf(taskInstanceId),
                java.time.Instant.ofEpochMilli(instant.getEpochMillisecond()), threadName, event.getLevel(), loggerName, formattedMessage);
    }

    private static String stackTraceToString(Throwable cause) {
        if (Objects.isNull(cause)) {
            return "";
        }
        StringBuilder log = new StringBuilder();
        // Class.toString adds a "class " prefix, so the first line reads like "class
        // java.lang.IllegalStateException:bad state", followed by one indented line per stack
        // frame.
        log.append(cause.getClass()).append(":").append(cause.getMessage());

        StackTraceElement[] stackTrace = cause.getStackTrace();
        if (stackTrace != null) {
            for (StackTraceElement stackTraceElement : stackTrace) {
                log.append("\n    ").append(stackTraceElement.toString());
            }
        }

        return log.toString();
    }

    public static void setTaskLogAppender(TaskLogAppender taskLogAppender) {
        TaskLogCollector.taskLogAppender = taskLogAppender;
    }
}
