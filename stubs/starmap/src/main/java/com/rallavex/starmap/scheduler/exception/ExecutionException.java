/*
 * Stand-in for the scheduler framework (starmap) that the worker plugs into; no registry serves it.
 * Only the members the worker calls.
 */
package com.rallavex.starmap.scheduler.exception;

public class ExecutionException extends RuntimeException {

    public ExecutionException(String message) {
        super(message);
    }
}
