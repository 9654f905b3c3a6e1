/*
 * Runs PYTHON tasks through the worker harness. It checks that placeholders in both the code and
 * exeParams are replaced and that printed lines reach the task log. It also checks that a non-zero
 * exit fails the task with the exit code in the message.
 */
package com.rallavex.tse.worker;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PythonTaskTest extends WorkerTestSupport {

    @Test
    void printedLinesLandInTheTaskLog() throws Exception {
        JSONObject report = execute(context(61, "PYTHON", Map.of("code", "import sys\nprint('hello ${who}')\nprint('arg', sys.argv[1])",
                "exeParams", "${who}-arg", "inputParams", List.of(param("who", "world")))));

        assertEquals("SUCCESS", status(report));
        String log = log(61);
        assertTrue(log.contains(" - hello world"));
        // exeParams "${who}-arg" arrives as sys.argv[1], already replaced.
        assertTrue(log.contains(" - arg world-arg"));
    }

    @Test
    void nonZeroExitFailsTheTask() throws Exception {
        JSONObject report = execute(context(62, "PYTHON", Map.of("code", "import sys\nsys.exit(1)")));

        assertEquals("FAILED", status(report));
        assertEquals("执行脚本失败:1", report.getJSONObject("result").getString("errorMsg"));
    }
}
