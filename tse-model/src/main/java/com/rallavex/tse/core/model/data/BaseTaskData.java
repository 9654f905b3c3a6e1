/*
 * Serializable Lombok @Data holder for a task's input and output parameter definitions and a
 * parallel flag.
 */
package com.rallavex.tse.core.model.data;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 基础任务数据定义
 */
@Data
public class BaseTaskData implements Serializable {

  /**
   * Fixed serialization identifier; changing it breaks reading previously serialized instances.
   */
  private static final long  serialVersionUID = -6958593070147943865L;

  /**
   * 任务的输入参数配置
   */
  private List<ParamDefinition> inputParams;

  /**
   * 任务的输出参数配置
   */
  private List<ParamDefinition> outputParams;

  /**
   * 是否并行
   */
  private Boolean            parallel;

}
