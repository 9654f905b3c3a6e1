/*
 * Stand-in for the scheduler framework (starmap) that the worker plugs into; no registry serves it.
 * Only the members the worker calls.
 */
package com.rallavex.starmap.core.model;

import lombok.Data;

@Data
public class ExecutionResult {

    private TaskExeStatus taskExeStatus;

    private String errorMsg;

    private boolean shouldCallback = true;

    private long callbackDelay;

    private Throwable throwable;

    public static Builder success() {
        return new Builder(TaskExeStatus.SUCCESS);
    }

    public static Builder failed() {
        return new Builder(TaskExeStatus.FAILED);
    }

    public static Builder stopped() {
        return new Builder(TaskExeStatus.STOPPED);
    }

    public static Builder hangUp() {
        return new Builder(TaskExeStatus.HANG_UP);
    }

    public static class Builder {

        private final ExecutionResult result = new ExecutionResult();

        Builder(TaskExeStatus status) {
            result.setTaskExeStatus(status);
        }

        public Builder errorMsg(String errorMsg) {
            result.setErrorMsg(errorMsg);
            return this;
        }

        public Builder shouldCallback(boolean shouldCallback, long callbackDelay) {
            result.setShouldCallback(shouldCallback);
            result.setCallbackDelay(callbackDelay);
            return this;
        }

        public ExecutionResult build() {
            return result;
        }
    }
}
