package com.rallavex.tse.core.model.data;

import java.io.Serializable;

import lombok.Data;

/**
 * 参数定义
 */
@Data
public class ParamDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private ParamDefinitionType type;

    private String defaultValue;

    /**
     * Aviator expression over rs, the task result, for output parameters.
     */
    private String expression;
}
