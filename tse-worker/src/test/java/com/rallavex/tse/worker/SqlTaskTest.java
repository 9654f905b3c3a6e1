/*
 * Runs SQL tasks through the worker harness against local PostgreSQL and MySQL servers on their
 * default ports. Datasource definitions are read from datasources.json under ids 1 and 2. The
 * tests check placeholder replacement with a single-value output, and pre and post statements with
 * an expression over the row list. They also check the error for an unknown datasource id, and
 * that pools evicted from DatasourceFactory's cache are closed.
 */
package com.rallavex.tse.worker;

import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.rallavex.tse.tasks.sql.datasource.DatasourceFactory;
import com.rallavex.tse.tasks.sql.datasource.DatasourceWrapper;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlTaskTest extends WorkerTestSupport {

    @Autowired
    private DatasourceFactory datasourceFactory;

    @BeforeAll
    static void datasources() throws Exception {
        // Written once before all tests so ids 1 and 2 resolve; the type values match
        // DatasourceType constant names.
        Files.createDirectories(HOME.resolve("master"));
        Files.writeString(HOME.resolve("master/datasources.json"), new JSONObject()
                .fluentPut("1", Map.of("name", "pg", "type", "POSTGRESQL", "connectionUrl", "jdbc:postgresql://127.0.0.1:5432/test",
                        "username", "postgres", "password", ""))
                .fluentPut("2", Map.of("name", "maria", "type", "MYSQL", "connectionUrl", "jdbc:mysql://127.0.0.1:3306/test",
                        "username", "root", "password", "")).toJSONString());
    }

    @ParameterizedTest
    @CsvSource({"51, 1, SUCCESS", "52, 2, SUCCESS", "53, 99, FAILED"})
    void queryValueBecomesTheOutputParameter(long id, long datasourceId, String expected) throws Exception {
        // n=41 turns the statement into select 41 + 1, whose column v fills the output v with 42.
        JSONObject report = execute(context(id, "SQL", Map.of("datasourceId", datasourceId, "sql", "select ${n} + 1 as v",
                "inputParams", List.of(param("n", "41")), "outputParams", List.of(param("v", null)))));

        assertEquals(expected, status(report));
        if ("SUCCESS".equals(expected)) {
            assertEquals(42, report.getJSONObject("ctx").getJSONObject("params").getJSONObject("customParams")
                    .getJSONObject("OUTPUT_PARAM_5").getIntValue("v"));
            assertTrue(log(id).contains("Sql:select 41 + 1 as v"));
        } else {
            assertEquals("数据源不存在:99", report.getJSONObject("result").getString("errorMsg"));
        }
    }

    @Test
    void statementsRunAndARowListIsTheOutput() throws Exception {
        // preSql creates a two-row table and postSql drops it; count(rs) over the returned rows
        // gives cnt = 2.
        JSONObject report = execute(context(54, "SQL", Map.of("datasourceId", 1,
                "preSql", "create table if not exists tse_rows as select 1 as v union all select 2 as v",
                "sql", "select v as n from tse_rows", "postSql", "drop table tse_rows",
                "outputParams", List.of(new JSONObject().fluentPut("name", "cnt").fluentPut("type", "NUMBER").fluentPut("expression", "count(rs)")))));

        assertEquals("SUCCESS", status(report));
        assertEquals(2, report.getJSONObject("ctx").getJSONObject("params").getJSONObject("customParams")
                .getJSONObject("OUTPUT_PARAM_5").getIntValue("cnt"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void evictedPoolIsClosed() throws Exception {
        assertEquals("SUCCESS", status(execute(context(55, "SQL", Map.of("datasourceId", 2, "sql", "select 1")))));
        // Reads the private cache by reflection to reach the pooled HikariDataSource instances.
        Cache<Object, DatasourceWrapper> cache = (Cache<Object, DatasourceWrapper>) ReflectionTestUtils.getField(datasourceFactory, "datasourceCache");
        List<HikariDataSource> pools = cache.asMap().values().stream().map(w -> (HikariDataSource) w.getDataSource()).collect(Collectors.toList());

        // invalidateAll evicts every entry; the assertions below show that eviction closes each
        // pool.
        cache.invalidateAll();

        // The non-empty check keeps allMatch from passing trivially on an empty list.
        assertFalse(pools.isEmpty());
        assertTrue(pools.stream().allMatch(HikariDataSource::isClosed));
    }
}
