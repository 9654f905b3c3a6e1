/*
 * Enum of error kinds, each paired with the code string that getCode returns.
 */
package com.rallavex.tse.common.util.exception;

public enum TseErrorCode {
    TASK_ERROR("TSE_TASK_ERROR");

    private final String code;

    TseErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
