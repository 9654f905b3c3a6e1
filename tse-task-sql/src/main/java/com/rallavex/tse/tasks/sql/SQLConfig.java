package com.rallavex.tse.tasks.sql;

import lombok.Data;

/*
 * @className: SQLConfig
 * @desc: SQL任务配置
 */
@Data
public class SQLConfig {}
