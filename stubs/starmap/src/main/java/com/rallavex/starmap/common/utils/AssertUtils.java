/*
 * Stand-in for the scheduler framework (starmap) that the worker plugs into; no registry serves it.
 * Only the members the worker calls.
 */
package com.rallavex.starmap.common.utils;

public class AssertUtils {

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
