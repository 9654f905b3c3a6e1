package com.rallavex.tse.core.model;

import java.util.Map;

import lombok.Data;

/**
 * 数据源配置; equals and hashCode cover every field, so it serves as a pool cache key.
 */
@Data
public class DatasourceConfig {

    private String name;

    /**
     * A DatasourceType constant name, e.g. MYSQL or POSTGRESQL.
     */
    private String type;

    private String connectionUrl;

    private String username;

    private String password;

    private Map<String, Object> properties;
}
