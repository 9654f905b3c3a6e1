/*
 * Stand-in for the scheduler framework (starmap) that the worker plugs into; no registry serves it.
 * Only the members the worker calls.
 */
package com.rallavex.starmap.core.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class TaskExecutionParam {

    private Map<String, Map<String, Object>> processParams = new HashMap<>();

    private Map<String, Map<String, Object>> customParams = new HashMap<>();
}
