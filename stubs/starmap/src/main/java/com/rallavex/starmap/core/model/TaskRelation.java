/*
 * Stand-in for the scheduler framework (starmap) that the worker plugs into; no registry serves it.
 * Only the members the worker calls.
 */
package com.rallavex.starmap.core.model;

import java.io.Serializable;

/**
 * Only named by the worker's model classes.
 */
public class TaskRelation implements Serializable {
}
