/*
 * Log4j filter plugin, registered as TaskLogFilter, that uses filtering only as a hook and never
 * drops an event. Each event whose context data holds the task instance id is passed to
 * TaskLogCollector before logging continues.
 */
package com.rallavex.tse.base.log;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.util.PerformanceSensitive;
import org.apache.logging.log4j.util.ReadOnlyStringMap;

/**
 * 任务日志的过滤器拦截器
 */
@Plugin(
        name = "TaskLogFilter",
        category = "Core",
        elementType = "filter",
        printObject = true)
@PerformanceSensitive("allocation")
public class TaskLogFilter extends AbstractFilter {


    public TaskLogFilter() {
        // Match and mismatch results are both ACCEPT, and filter returns onMatch in every case, so
        // other appenders still receive every event.
        super(Filter.Result.ACCEPT, Filter.Result.ACCEPT);
    }

    @Override
    public Filter.Result filter(LogEvent event) {
        ReadOnlyStringMap contextData = event.getContextData();
        if (contextData.containsKey(TaskLoggerMDC.TASK_INSTANCE_ID)) {
            TaskLogCollector.appendLog(event);
        }
        return onMatch;
    }

    @PluginFactory
    public static TaskLogFilter createFilter() {
        return new TaskLogFilter();
    }
}
