package com.rallavex.tse.tasks.sql.datasource;

/**
 * 数据源类型; the constant names are the types the master sends.
 */
public enum DatasourceType {
    /**
     * MySQL and MariaDB.
     */
    MYSQL("com.mysql.cj.jdbc.Driver"),
    POSTGRESQL("org.postgresql.Driver");

    private final String driverName;

    DatasourceType(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverName() {
        return driverName;
    }
}
