package com.rallavex.tse.core.model;

import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskProcess;
import lombok.Data;

import java.util.List;

/**
 * 流程信息
 */
@Data
public class ProcessAssembly {
    /**
     * 流程配置信息
     */
    private TaskProcess process;
    /**
     * task 信息
     */
    public List<Task> tasks;
    /**
     * task关系列表
     */
    private List<TaskGuidRelation> taskRelations;

    /**
     * 流程调度时间配置
     */
    private ScheduleConfig scheduleConfig;
}
