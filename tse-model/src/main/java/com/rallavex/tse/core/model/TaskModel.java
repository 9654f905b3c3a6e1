/*
 * Extends Task with schedule fields and predecessor relations. Here @Data's equals and hashCode
 * skip Task's fields, since callSuper defaults to false.
 */
package com.rallavex.tse.core.model;

import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskRelation;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class TaskModel extends Task implements Serializable {
    private static final long serialVersionUID = -364763557498477591L;
    public static final String EXTRA_DATA = "extraData";
    private Byte scheduleType;
    /**
     * This ScheduleConfig is the starmap type, not ResourceGroup's nested class.
     */
    private ScheduleConfig scheduleConfig;
    private List<TaskRelation> preTaskRelationList;
}
