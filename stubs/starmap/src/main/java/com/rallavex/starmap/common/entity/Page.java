/*
 * Stand-in for the scheduler framework (starmap) that the worker plugs into; no registry serves it.
 * Only the members the worker calls.
 */
package com.rallavex.starmap.common.entity;

import java.util.List;

import lombok.Data;

@Data
public class Page<T> {

    private int offset;

    private int size = 100;

    private List<T> records;
}
