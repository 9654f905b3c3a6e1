/*
 * Serializable Lombok @Data holder pairing a tenant and resource group with a task count.
 */
package com.rallavex.tse.core.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 租户任务队列状态统计
 */
@Data
public class TaskQueueStat implements Serializable {

  private static final long serialVersionUID = 8786640590983829251L;

  private String            tenantId;

  private Long              resourceGroupId;

  /**
   * Boxed Integer, so the count is null until set.
   */
  private Integer           taskCnt;

}
