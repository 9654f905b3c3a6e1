/*
 * Holds one SQL task's settings: the datasource id, the main statement, optional statements to run
 * before and after it, and a row print limit.
 */
package com.rallavex.tse.tasks.sql;

import com.rallavex.tse.core.model.data.BaseTaskData;

import lombok.Data;

/*
 * @className: SQLTaskData
 * @desc: SQL任务数据
 */
@Data
public class SQLTaskData extends BaseTaskData {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = -1283121008183292049L;

    private Long datasourceId;

    private String sql;

    private String preSql;

    private String postSql;

    private Integer resultPrintCnt;

}
