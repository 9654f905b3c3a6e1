/*
 * Stand-in for the scheduler framework (starmap) that the worker plugs into; no registry serves it.
 * Only the members the worker calls.
 */
package com.rallavex.starmap.core.model;

public enum TaskExeStatus {
    SUCCESS,
    FAILED,
    STOPPED,
    HANG_UP
}
