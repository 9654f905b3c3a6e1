/*
 * Lombok @Data generates accessors, equals, hashCode and toString for this serializable per-tenant
 * task queue record holding task counts, last pull time, resource group and audit fields.
 */
package com.rallavex.tse.core.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 租户任务队列实体
 */
@Data
public class TaskQueue implements Serializable {

  /**
   * Fixed serialization identifier; changing it breaks reading previously serialized instances.
   */
  private static final long    serialVersionUID = 7372094568892623980L;

  private Long                 id;

  private String               tenantId;

  private Date                 lastPullTime;

  private Integer              taskCnt;

  private Integer              waitTaskCnt;

  private Integer              totalTaskCnt;

  private Long                 resourceGroupId;

  private String               createOperator;

  private String               updateOperator;

  private Date                 gmtCreate;

  private Date                 gmtUpdate;

}
