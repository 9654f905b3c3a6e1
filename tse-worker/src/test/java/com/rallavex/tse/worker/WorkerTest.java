/*
 * Integration tests of the worker against a master stub: registration and unregistration,
 * heartbeat-driven switching of where reports go, machine status, failure of an unknown task type,
 * reading back a task log and the error code of a failing controller call. Every test shares the
 * static MASTER stub and HOME directory set up once in WorkerTestSupport. Each test uses its own
 * task instance id (11 to 14) so the reports kept in the shared stub never collide. One test
 * starts a second worker context in the same JVM and then restores the process-wide holders for
 * this one.
 */
package com.rallavex.tse.worker;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.tse.base.log.TaskLogAppender;
import com.rallavex.tse.base.log.TaskLogCollector;
import com.rallavex.tse.base.resource.TenantHolder;
import com.rallavex.tse.stub.master.MasterStub;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkerTest extends WorkerTestSupport {

    @Autowired
    private ConfigurableApplicationContext context;

    /**
     * The check does not wait, so callers expect registration to be complete when run() returns
     * and gone when close() returns.
     */
    private static boolean registered(int workerPort) {
        return MASTER.getWorkers().stream().anyMatch(w -> w.getIntValue("port") == workerPort && "WORKER".equals(w.getString("type")));
    }

    @Test
    void registersWithTheFirstMasterThatAnswersAndUnregistersOnClose() throws Exception {
        int secondPort;
        // Binding port 0 lets the OS pick a free port; the socket closes before the second worker
        // starts so it can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            secondPort = socket.getLocalPort();
        }
        ConfigurableApplicationContext second = new SpringApplicationBuilder(TseWorkerApplication.class).run("--server.port=" + secondPort,
                "--cluster.master.hosts=127.0.0.1:1,127.0.0.1:" + MASTER.getPort(), "--task.home=" + HOME.resolve("home2"));
        assertTrue(registered(secondPort));
        second.close();
        assertFalse(registered(secondPort));
        // the closed context took over the process-wide holders; hand them back to this one
        new TenantHolder().setApplicationContext(context);
        TaskLogCollector.setTaskLogAppender(context.getBean(TaskLogAppender.class));
    }

    @Test
    void heartbeatPointsTheMasterClientAtTheMasterThatSentIt() throws Exception {
        MasterStub other = new MasterStub(HOME.resolve("master").toFile(), 0);
        other.start();
        try {
            // After this heartbeat, reports go to the other stub instead of MASTER.
            post("/worker/heartbeat", Map.of("ip", "127.0.0.1", "port", other.getPort(), "type", "MASTER"));
            post("/worker/task/execute", context(11, "UNKNOWN", Map.of()));
            assertEquals("FAILED", status(awaitReport(other, 11)));
            // MASTER is checked only after the other stub has the report, so a missing key means
            // the report went solely to the other stub.
            assertFalse(MASTER.getReports().containsKey(11L));
        } finally {
            // This runs in finally so later tests report to MASTER again even when an assertion
            // above fails.
            post("/worker/heartbeat", Map.of("ip", "127.0.0.1", "port", MASTER.getPort(), "type", "MASTER"));
            other.stop();
        }
    }

    @Test
    void statusGivesThisMachinesFigures() {
        JSONObject status = rest.getForObject("/worker/status", JSONObject.class).getJSONObject("data");
        // The worker runs in this JVM, so its figures must equal the ones the test reads locally.
        assertEquals(Runtime.getRuntime().availableProcessors(), status.getJSONObject("cpu").getIntValue("cores"));
        assertTrue(status.getJSONObject("memory").getLongValue("total") > 0);
        assertEquals(System.getProperty("java.version"), status.getJSONObject("jvm").getString("version"));
        assertEquals(System.getProperty("os.name"), status.getJSONObject("sys").getString("osName"));
        assertFalse(status.getJSONArray("fileSys").isEmpty());
    }

    @Test
    void unknownTaskTypeIsReportedFailedAndCheckCompleteAgrees() throws Exception {
        // containsAll allows the worker to list more types than these five.
        assertTrue(post("/worker/task/supportTaskType", null).getJSONArray("data")
                .containsAll(List.of("HTTP", "SQL", "SHELL", "PYTHON", "JAVA")));
        JSONObject ctx = context(12, "UNKNOWN", Map.of());

        JSONObject report = execute(ctx);
        // The same context is sent again after the report arrived, so checkComplete must give the
        // stored outcome.
        JSONObject checked = post("/worker/task/checkComplete", ctx).getJSONObject("data");

        assertEquals("FAILED", status(report));
        assertEquals("unsupported task type UNKNOWN", report.getJSONObject("result").getString("errorMsg"));
        assertEquals(report.getJSONObject("result").getString("errorMsg"), checked.getString("errorMsg"));
        assertEquals("FAILED", checked.getString("taskExeStatus"));
        assertEquals(12, report.getJSONObject("ctx").getIntValue("taskInstanceId"));
    }

    @Test
    void taskLogIsReadBackAndExists() throws Exception {
        execute(context(13, "UNKNOWN", Map.of()));

        assertTrue(log(13).contains("do execute error"));
        // The current time is passed as the start time for the lookup.
        assertTrue(rest.getForObject("/task-instance/log/13/exists?taskInstanceStartTime={time}", JSONObject.class,
                System.currentTimeMillis()).getBooleanValue("data"));
    }

    @Test
    void controllerExceptionComesBackAsTaskError() {
        // Init fails for the unknown type; the failure must come back as a normal body carrying an
        // error code, not as an HTTP error.
        JSONObject answer = post("/worker/task/init", context(14, "UNKNOWN", Map.of()));

        assertFalse(answer.getBooleanValue("success"));
        assertEquals("TSE_TASK_ERROR", answer.getString("errorCode"));
    }
}
