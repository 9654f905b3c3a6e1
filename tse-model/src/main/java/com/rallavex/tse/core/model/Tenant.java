/*
 * Holds a tenant's globalConfig, whose entries serve as tenant-level parameter values.
 */
package com.rallavex.tse.core.model;

import java.util.Map;

import lombok.Data;

/**
 * 租户
 */
@Data
public class Tenant {

    private Map<String, Object> globalConfig;
}
