/*
 * Runs an SQL task on a pooled datasource from DatasourceFactory in a fixed order: an optional pre
 * statement, then the main statement, then an optional post statement. Each statement first has
 * its ${name} placeholders filled from the task parameters. It then runs on its own connection,
 * and its rows are read into maps keyed by column label and logged up to a print limit. Only the
 * main statement's rows become the task output, and the first failing step ends the task as
 * failed.
 */
package com.rallavex.tse.tasks.sql;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.tse.base.task.DataBasedTaskProcessor;
import com.rallavex.tse.base.task.TaskParamTransfer;
import com.rallavex.tse.common.util.DateFormatUtil;
import com.rallavex.tse.tasks.sql.datasource.DatasourceFactory;
import com.rallavex.tse.tasks.sql.datasource.DatasourceWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/*
 * @className: SQLTaskProcessor
 * @desc: SQL任务处理器
 */
@Slf4j
@Component
public class SQLTaskProcessor extends DataBasedTaskProcessor<SQLTaskData> {

    @Resource
    private DatasourceFactory datasourceFactory;

    public Set<String> supportTaskType() {
        return Collections.singleton(SQLTaskType.SQL);
    }

    public void init(TaskExecutionContext taskExecutionContext) {

    }

    @Override
    protected ExecutionResult executeTask(TaskExecutionContext ctx, SQLTaskData sqlTaskData, TaskParamTransfer taskParamTransfer) {
        // All three steps share this pool. A missing datasource or a driver failure throws here,
        // outside the try blocks below, so this method does not turn it into a failed result.
        DatasourceWrapper datasource = datasourceFactory.getDatasource(sqlTaskData.getDatasourceId(), this.getClass().getClassLoader());
        // A step runs only if its text is non-empty. A failing step returns its error message, and
        // the steps after it do not run.
        if (StringUtils.hasLength(sqlTaskData.getPreSql())) {
            log.info("执行前置Sql......");
            try {
                executeSql(datasource.getDataSource(), sqlTaskData.getPreSql(), ctx, sqlTaskData, taskParamTransfer);
            } catch (Exception e) {
                log.error("执行前置Sql失败:", e.getCause());
                return ExecutionResult.failed().errorMsg(e.getMessage()).build();
            }
        }

        if (StringUtils.hasLength(sqlTaskData.getSql())) {
            log.info("执行Sql......");
            try {
                // For example, select count(*) giving one row {cnt=5} outputs 5. Two rows, or one
                // row with two columns, output the whole list, and no rows output an empty list.
                List<Map<String, Object>> result = executeSql(datasource.getDataSource(), sqlTaskData.getSql(), ctx, sqlTaskData, taskParamTransfer);
                // One row of one column gives its value; any other result gives the row list.
                if (result.size() == 1 && CollectionUtils.isNotEmpty(result.get(0)) && result.get(0).size() == 1) {
                    taskParamTransfer.setOutputParam(result.get(0).values().iterator().next(), ctx);
                } else {
                    taskParamTransfer.setOutputParam(result, ctx);
                }
            } catch (Exception e) {
                log.error("执行Sql失败:", e.getCause());
                return ExecutionResult.failed().errorMsg(e.getMessage()).build();
            }
        }

        // Post statement rows are only logged. A failure here marks the task failed after its
        // output has already been set.
        if (StringUtils.hasLength(sqlTaskData.getPostSql())) {
            log.info("执行后置Sql......");
            try {
                executeSql(datasource.getDataSource(), sqlTaskData.getPostSql(), ctx, sqlTaskData, taskParamTransfer);
            } catch (Exception e) {
                log.error("执行后置Sql失败:", e.getCause());
                return ExecutionResult.failed().errorMsg(e.getMessage()).build();
            }
        }

        // This is also reached when all three texts are empty, and then no output is set.
        return ExecutionResult.success().build();
    }

    /**
     * Connection failures are rethrown as 获取连接失败 and statement failures as 执行Sql失败, each with the
     * SQLException as its cause. A failure while reading rows passes up unchanged as a
     * RuntimeException.
     */
    public List<Map<String, Object>> executeSql(DataSource dataSource, String sqlText,
                                                        TaskExecutionContext ctx, SQLTaskData sqlTaskData,
                                                        TaskParamTransfer paramTransfer) throws Exception {
        Map<String, Object> params = paramTransfer.getParams(ctx.getParams());
        String sql = sqlText;
        // Every ${key} is replaced by plain text rather than bound. A null value becomes the text
        // null, and a placeholder with no matching key stays in the SQL unchanged.
        for (Map.Entry<String, Object> param : params.entrySet()) {
            String placer;
            if (param.getValue() instanceof Date) {
                placer = DateFormatUtil.Format.YYYYMMDD_HHMMSS_3.format(((Date) param.getValue()));
            } else {
                placer = String.valueOf(param.getValue());
            }
            sql = sql.replace(String.format("${%s}", param.getKey()), placer);
        }

        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement prePs = connection.prepareStatement(sql)) {
                log.info("Sql:{}", sql);
                // execute, so a statement without a result set (insert, update, DDL) runs too and
                // gives no rows.
                List<Map<String, Object>> result = prePs.execute() ? fetchFromResultSet(prePs.getResultSet()) : new ArrayList<>();
                printResult(result, sqlTaskData.getResultPrintCnt());
                return result;
            } catch (SQLException e) {
                throw new Exception("执行Sql失败", e);
            }
        } catch (SQLException e) {
            throw new Exception("获取连接失败", e);
        }
    }

    private void printResult(List<Map<String, Object>> result, Integer resultPrintCnt) {
        // A null limit, or one below 1, becomes 1, and the limit is then capped by the row count.
        // For example, a limit of 5 with 3 rows gives 3, which equals the size, so all rows are
        // announced; a null limit with 3 rows prints only the first row. With no rows, only the
        // total 0 is logged.
        int cnt = Math.max(resultPrintCnt == null? 1: resultPrintCnt, 1);
        cnt = Math.min(result.size(), cnt);
        if (cnt == result.size()) {
            log.info("结果集总数:{},数据如下: ", result.size());
        } else {
            log.info("结果集总数:{},前{}条数据如下: ", result.size(), cnt);
        }
        for (int i = 0; i < cnt; i++) {
            Map<String, Object> row = result.get(i);
            log.info(JSONObject.toJSONString(row));
        }
    }

    private List<Map<String, Object>> fetchFromResultSet(ResultSet resultSet) {
        List<Map<String, Object>> results = new ArrayList<>();
        try {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Object> hashMap = new HashMap<>();
                int columnCount = metaData.getColumnCount();
                for (int i = 1; i <= columnCount; i ++) {
                    // Columns are read by 1-based index. Two columns with the same label keep only
                    // the later value, and the HashMap keeps no column order.
                    hashMap.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                }
                results.add(hashMap);
            }
            return results;
        } catch (SQLException e) {
            log.error("解析结果失败:", e);
            // The error is rethrown unchecked, so the catch in executeTask turns it into a failed
            // result.
            throw new RuntimeException("解析结果失败:", e);
        }
    }
}
