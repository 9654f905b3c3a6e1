/*
 * Abstract store for per-task log lines: subclasses append lines keyed by task instance id, read
 * them back a page at a time from a start time and line number, and report whether a log exists.
 */
package com.rallavex.tse.base.log;

import com.rallavex.starmap.common.entity.Page;

import java.time.Instant;

import org.apache.logging.log4j.Level;

public abstract class TaskLogAppender {

    private static final String LOGGER_NAME_SPLIT = ".";

    /**
     * Keeps the text after the last dot, so "a.b.Foo" gives "Foo"; a name without a dot is
     * returned unchanged.
     */
    public String getLoggerClassSimpleName(String loggerName) {
        if (loggerName.contains(LOGGER_NAME_SPLIT)) {
            int indexOfSplit = loggerName.lastIndexOf(LOGGER_NAME_SPLIT);
            return loggerName.substring(indexOfSplit + 1);
        }
        return loggerName;
    }

    public abstract void appendLog(String taskInstanceId, Instant time, String threadName, Level level, String loggerName, String appendMessage);

    public abstract Page<String> readerLog(String taskInstanceId, Instant startTime, Integer startLineNum, Page<String> pageCond);

    public abstract boolean existsLog(String taskInstanceId, Instant startTime);
}
