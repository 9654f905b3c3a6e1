package com.rallavex.tse.tasks.sql;

/*
 * @className: SQLTaskType
 * @desc: SQL任务类型
 */
public class SQLTaskType {
    public final static String SQL = "SQL";
}
