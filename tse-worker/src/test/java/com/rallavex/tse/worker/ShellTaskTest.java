/*
 * End-to-end tests of SHELL tasks, run locally and over SSH. Scripts run line by line, skipping #
 * comments, with ${who} taken from the shared input parameter. A failing line stops the script and
 * its exit code goes into the error message, a timeout ends the running line, and the server name
 * must be localhost or a configured entry in ShellTaskServerProperties. The SSH test starts an
 * Apache MINA SSHD server on a random port and points user.home at a temporary directory holding a
 * known_hosts entry for its generated key.
 */
package com.rallavex.tse.worker;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.tse.tasks.shell.ShellTaskServerProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShellTaskTest extends WorkerTestSupport {

    @Autowired
    private ShellTaskServerProperties shellTaskServerProperties;

    /**
     * Every script gets the input parameter who=world; a null timeout is passed through as a JSON
     * null.
     */
    private static Map<String, Object> shell(String server, String script, Integer timeout) {
        JSONObject data = new JSONObject().fluentPut("name", server).fluentPut("shell", script).fluentPut("timeout", timeout);
        return data.fluentPut("inputParams", List.of(param("who", "world")));
    }

    @Test
    void localLinesRunAndTheirOutputIsLogged() throws Exception {
        JSONObject report = execute(context(81, "SHELL", shell("localhost", "echo one\n# a comment\necho two ${who}", null)));

        assertEquals("SUCCESS", status(report));
        String log = log(81);
        assertTrue(log.contains(" - one") && log.contains(" - two world"));
        // The # line is neither run nor written to the log.
        assertFalse(log.contains("a comment"));
    }

    @Test
    void failingLineStopsAndFailsTheTask() throws Exception {
        JSONObject report = execute(context(82, "SHELL", shell("localhost", "ls /nonexistent-dir\necho after", null)));

        assertEquals("FAILED", status(report));
        assertEquals("执行脚本失败:2", report.getJSONObject("result").getString("errorMsg"));
        // ls on a missing directory exits 2, which becomes the message; the next line never
        // starts, so its ">>> " log entry is absent.
        assertFalse(log(82).contains(">>> echo after"));
    }

    @Test
    void errorOutputIsLoggedAndTheSessionThreadEnds() throws Exception {
        // more than a pipe holds, on stderr
        Path script = Files.writeString(HOME.resolve("stderr.sh"), "printf '%0100000d\\n' 0 >&2\necho done\n");
        // Success shows the large stderr output was read and logged while the script ran, within
        // the 10 second timeout.
        JSONObject report = execute(context(87, "SHELL", shell("localhost", "sh " + script, 10)));

        assertEquals("SUCCESS", status(report));
        assertTrue(log(87).contains(" - " + "0".repeat(100000)));
        // Polls for up to 50 × 100 ms, five seconds, for threads named localhost-shell to finish
        // before asserting that none remain.
        for (int i = 0; i < 50 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("localhost-shell")); i++) {
            Thread.sleep(100);
        }
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("localhost-shell")));
    }

    @Test
    void timeoutFailsTheTaskAndEndsItsLine() throws Exception {
        Path marker = HOME.resolve("after-timeout");
        // sleep 2 exceeds the 1 second timeout; after two more seconds there is still no marker,
        // showing the timed-out line was ended and the touch line never ran.
        JSONObject report = execute(context(83, "SHELL", shell("localhost", "sleep 2\ntouch " + marker, 1)));

        assertEquals("执行脚本超时", report.getJSONObject("result").getString("errorMsg"));
        Thread.sleep(2000);
        assertFalse(Files.exists(marker));
    }

    @Test
    void configuredServerRunsTheLinesOverSsh() throws Exception {
        Path userHome = Files.createTempDirectory("ssh-home");
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider(userHome.resolve("host.key"));
        sshd.setKeyPairProvider(hostKeys);
        // Accepts only tester/secret, matching the ServerConfig registered below.
        sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
        // Each shell channel gets a /bin/sh process on this machine, so the "remote" lines run
        // locally.
        sshd.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh"));
        sshd.start();
        String userHomeBefore = System.getProperty("user.home");
        try {
            Files.createDirectories(userHome.resolve(".ssh"));
            Files.writeString(userHome.resolve(".ssh/known_hosts"), "[127.0.0.1]:" + sshd.getPort() + " "
                    + PublicKeyEntry.toString(hostKeys.loadKeys(null).iterator().next().getPublic()) + "\n");
            System.setProperty("user.home", userHome.toString());
            ShellTaskServerProperties.ServerConfig server = new ShellTaskServerProperties.ServerConfig();
            server.setName("ssh-test");
            server.setHost("127.0.0.1");
            server.setPort(sshd.getPort());
            server.setUser("tester");
            server.setPassword("secret");
            // Added at runtime to the injected properties bean; the name ssh-test is what the task
            // data refers to.
            shellTaskServerProperties.getServers().add(server);

            // cd carries over to the next line, so pwd prints /tmp, which shows the lines share
            // one shell session.
            JSONObject report = execute(context(84, "SHELL", shell("ssh-test", "cd /tmp\necho remote ${who} in $(pwd)", 30)));

            assertEquals("SUCCESS", status(report));
            assertTrue(log(84).contains("remote world in /tmp"));

            report = execute(context(88, "SHELL", shell("ssh-test", "exit 3", 30)));
            assertEquals("执行脚本失败:3", report.getJSONObject("result").getString("errorMsg"));
            // Polls for up to five seconds for the server to see every session closed after the
            // exit 3 script.
            for (int i = 0; i < 50 && !sshd.getActiveSessions().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertTrue(sshd.getActiveSessions().isEmpty());

            // a server that opens no channel
            sshd.setChannelFactories(List.of());
            report = execute(context(89, "SHELL", shell("ssh-test", "echo x", 30)));
            assertEquals("执行脚本失败:-1", report.getJSONObject("result").getString("errorMsg"));
        } finally {
            System.setProperty("user.home", userHomeBefore);
            sshd.stop();
        }
    }

    @Test
    void unknownServerFailsTheTask() throws Exception {
        JSONObject report = execute(context(85, "SHELL", shell("nowhere", "echo x", null)));

        assertEquals("server nowhere 不存在。", report.getJSONObject("result").getString("errorMsg"));
    }

    @Test
    void stoppedTaskIsNotReported() throws Exception {
        JSONObject ctx = context(86, "SHELL", shell("localhost", "sleep 3", null));
        // Posted without waiting for the report, so the stop request arrives while sleep 3 is
        // still running.
        post("/worker/task/execute", ctx);
        Thread.sleep(500);

        assertEquals("STOPPED", post("/worker/task/stop", ctx).getJSONObject("data").getString("taskExeStatus"));
        Thread.sleep(3500);
        // After the sleep would have ended, the mock master still holds no report for instance 86.
        assertFalse(MASTER.getReports().containsKey(86L));
    }
}
