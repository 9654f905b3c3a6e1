/*
 * Unchecked exception that carries an error code string alongside its message, read back through
 * getErrorCode.
 */
package com.rallavex.tse.common.util.exception;

public class RallavexException extends RuntimeException {

    private final String errorCode;

    public RallavexException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
