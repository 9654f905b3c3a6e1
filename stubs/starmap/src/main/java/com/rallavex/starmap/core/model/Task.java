/*
 * Stand-in for the scheduler framework (starmap) that the worker plugs into; no registry serves it.
 * Only the members the worker calls.
 */
package com.rallavex.starmap.core.model;

import java.util.Map;

import lombok.Data;

@Data
public class Task {

    private String tenantId;

    private Map<String, Object> data;
}
