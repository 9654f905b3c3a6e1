/*
 * Stand-in for the scheduler framework (starmap) that the worker plugs into; no registry serves it.
 * Only the members the worker calls.
 */
package com.rallavex.starmap.core.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class TaskInstance {

    private Long id;

    private Long taskId;

    private Long processId;

    private List<Long> processInstanceIds = new ArrayList<>();

    private Date gmtCreate;

    private Map<String, Object> param;

    private Integer retryCnt;
}
