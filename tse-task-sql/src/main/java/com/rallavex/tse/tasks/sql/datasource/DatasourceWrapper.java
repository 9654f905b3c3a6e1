/*
 * Pairs a cached DataSource with the DatasourceConfig it was built from.
 */
package com.rallavex.tse.tasks.sql.datasource;

import com.rallavex.tse.core.model.DatasourceConfig;

import javax.sql.DataSource;

import lombok.Data;

@Data
public class DatasourceWrapper {

    private DatasourceConfig datasourceConfig;

    private DataSource dataSource;
}
