package com.rallavex.tse.core.model.data;

import java.math.BigDecimal;

/**
 * 参数类型; getType is the Java type a value is converted to.
 */
public enum ParamDefinitionType {
    STRING(String.class),
    NUMBER(BigDecimal.class),
    /**
     * Kept as text so a date placeholder such as yyyyMMdd-1 can be resolved.
     */
    DATE(String.class);

    private final Class<?> type;

    ParamDefinitionType(Class<?> type) {
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }
}
