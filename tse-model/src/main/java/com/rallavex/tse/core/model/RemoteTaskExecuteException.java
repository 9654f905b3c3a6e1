/*
 * Unchecked exception for failures of remote task execution; the constructors pass an optional
 * message and cause straight to RuntimeException.
 */
package com.rallavex.tse.core.model;

/**
 * 远程TASK执行时的异常都要包装成 {@link RemoteTaskExecuteException}
 */
public class RemoteTaskExecuteException extends RuntimeException {

    public RemoteTaskExecuteException() {
    }

    public RemoteTaskExecuteException(String message) {
        super(message);
    }

    public RemoteTaskExecuteException(String message, Throwable cause) {
        super(message, cause);
    }
}
