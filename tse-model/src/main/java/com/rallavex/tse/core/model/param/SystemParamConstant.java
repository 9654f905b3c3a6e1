/*
 * Holds the string keys of built-in system parameters: the current date-time and its override,
 * plus the ids of the task, task instance, process and process instance.
 */
package com.rallavex.tse.core.model.param;

/**
 * Only static string constants; nothing here reads or assigns the parameter values.
 */
public class SystemParamConstant {

    /**
     * 系统时间
     */
    public static final String SYSTEM_DATE_TIME = "system.datetime";

    /**
     * 系统时间覆写
     */
    public static final String SYSTEM_DATE_TIME_OVERRIDE = "system.datetime.override";

    /**
     * 任务id
     */
    public static final String SYSTEM_TASK_ID = "system.task.id";

    /**
     * 任务实例id
     */
    public static final String SYSTEM_TASK_INSTANCE_ID = "system.taskInstance.id";

    /**
     * 流程id
     */
    public static final String SYSTEM_PROCESS_ID = "system.process.id";

    /**
     * 流程实例id
     */
    public static final String SYSTEM_PROCESS_INSTANCE_ID = "system.processInstance.id";


}
