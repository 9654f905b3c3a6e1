/*
 * Shared setup for the worker tests. When the class loads, the static block creates a temp
 * directory, sets the log path and starts one MasterStub on a random port. This all happens before
 * Spring builds the context, so the dynamic properties can point the worker at that stub and home
 * directory. The helpers build task contexts in the master's format and post them. They also poll
 * a stub until the worker's report arrives and read a task's log back over HTTP.
 */
package com.rallavex.tse.worker;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.tse.stub.master.MasterStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The worker's Spring context against the master stand-in, which the tests start; a task runs
 * through /worker/task/execute as the master sends it.
 */
@SpringBootTest(classes = TseWorkerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class WorkerTestSupport {

    protected static final Path HOME;

    protected static final MasterStub MASTER;

    static {
        try {
            HOME = Files.createTempDirectory("tse-worker-test");
            // This system property must be set before the Spring context starts so that task logs
            // are written under HOME.
            System.setProperty("log.path", HOME.resolve("logs").toString());
            // Port 0 lets the stub take a free port; getPort() then gives the real one, used in
            // properties().
            MASTER = new MasterStub(HOME.resolve("master").toFile(), 0);
            MASTER.start();
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so any failure here stops the
            // class from initializing.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // the first master does not answer, so the worker registers with the second
        registry.add("cluster.master.hosts", () -> "127.0.0.1:1,127.0.0.1:" + MASTER.getPort());
        registry.add("task.home", () -> HOME.resolve("home").toString());
    }

    @Autowired
    protected TestRestTemplate rest;

    protected JSONObject post(String path, Object body) {
        return rest.postForObject(path, body, JSONObject.class);
    }

    /**
     * A TaskExecutionContext as the master sends it, for tenant1; data holds the task data.
     */
    protected static JSONObject context(long id, String taskType, Map<String, Object> data) {
        // taskId is id / 10 by integer division, so id 13 gives taskId 1.
        JSONObject instance = new JSONObject().fluentPut("id", id).fluentPut("taskId", id / 10).fluentPut("processId", 1)
                .fluentPut("processInstanceIds", List.of(1)).fluentPut("gmtCreate", System.currentTimeMillis()).fluentPut("retryCnt", 1);
        // The outer id is the string form of the id, while taskInstanceId keeps it as a number;
        // awaitReport and the tests look it up as a long.
        return new JSONObject().fluentPut("id", String.valueOf(id)).fluentPut("taskId", id / 10).fluentPut("taskInstanceId", id)
                .fluentPut("taskType", taskType).fluentPut("taskInstance", instance)
                .fluentPut("task", new JSONObject().fluentPut("tenantId", "tenant1").fluentPut("data", data));
    }

    protected static JSONObject param(String name, String defaultValue) {
        // Builds one STRING-typed parameter entry with a default value.
        return new JSONObject().fluentPut("name", name).fluentPut("type", "STRING").fluentPut("defaultValue", defaultValue);
    }

    /**
     * Executes the task, which answers hang-up at once, and waits for its report to the master.
     */
    protected JSONObject execute(JSONObject ctx) throws InterruptedException {
        JSONObject answer = post("/worker/task/execute", ctx);
        // The HTTP answer must be HANG_UP; the outcome arrives only later, as a report to the
        // master.
        assertEquals("HANG_UP", answer.getJSONObject("data").getString("taskExeStatus"));
        return awaitReport(MASTER, ctx.getLong("taskInstanceId"));
    }

    protected static JSONObject awaitReport(MasterStub master, long taskInstanceId) throws InterruptedException {
        // Polls every 100 ms, up to 600 times (about 60 s), and stops as soon as the stub holds a
        // report under that id.
        for (int i = 0; i < 600 && !master.getReports().containsKey(taskInstanceId); i++) {
            Thread.sleep(100);
        }
        // The result is null if no report arrived within the polling limit.
        return master.getReports().get(taskInstanceId);
    }

    protected static String status(JSONObject report) {
        return report.getJSONObject("result").getString("taskExeStatus");
    }

    /**
     * The task's log, read back through the worker's log endpoint.
     */
    protected String log(long taskInstanceId) {
        // The current time is passed as the start time, and size=1000 asks for up to 1000 log
        // records in one page.
        JSONObject page = rest.getForObject("/task-instance/log/{id}?taskInstanceStartTime={time}&size=1000",
                JSONObject.class, taskInstanceId, System.currentTimeMillis());
        // The records are joined with newlines so that callers can search the log as one string.
        return String.join("\n", page.getJSONObject("data").getJSONArray("records").toJavaList(String.class));
    }
}
