/*
 * End-to-end tests of the HTTP task type, run through the worker harness against a JDK HttpServer
 * on a random loopback port. The server records each request's URI, X-Proc header and body, and
 * answers {"got":"ok"}, with status 500 for the /fail path. The tests check placeholder
 * substitution in URL, header, query and body, and capture of the response as output. They also
 * check the order and failure handling of the pre-request, the request and the post-request.
 */
package com.rallavex.tse.worker;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpTaskTest extends WorkerTestSupport {

    private HttpServer server;

    /**
     * Thread-safe because the server handler adds entries on the server's threads while the test
     * thread reads them.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the OS choose a free port; request reads the real one back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each entry is "uri header body"; getFirst gives null when X-Proc is absent, so
            // requests without it read "null".
            received.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Proc") + " " + body);
            byte[] answer = "{\"got\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            // Only the /fail path gets 500; the body is the same either way.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private JSONObject request(String method, String path) {
        return new JSONObject().fluentPut("method", method).fluentPut("url", "http://127.0.0.1:" + server.getAddress().getPort() + path)
                .fluentPut("body", "");
    }

    @Test
    void placeholdersReachTheServerAndTheResponseIsTheOutput() throws Exception {
        // The query map q=${in} is appended after the existing a=1, and X-Proc carries ${proc}.
        JSONObject main = request("POST", "/main?a=1").fluentPut("headers", Map.of("X-Proc", "${proc}"))
                .fluentPut("params", Map.of("q", "${in}")).fluentPut("body", "{\"v\":\"${in}\"}");
        JSONObject ctx = context(41, "HTTP", Map.of("request", main,
                "inputParams", List.of(param("in", "input-value"), param("proc", null)),
                "outputParams", List.of(param("answer", null))));
        // proc has no input default, so it takes process-value from process param p1, while in
        // uses its default input-value.
        ctx.put("params", Map.of("processParams", Map.of("p1", Map.of("proc", "process-value"))));

        JSONObject report = execute(ctx);

        assertEquals("SUCCESS", status(report));
        // Shows every placeholder was replaced before sending: the URI gained &q=input-value, the
        // header became process-value, and the body was filled in.
        assertEquals(List.of("/main?a=1&q=input-value process-value {\"v\":\"input-value\"}"), received);
        // The whole response body becomes the single declared output answer in the reported
        // context's customParams.
        assertEquals("{\"got\":\"ok\"}", report.getJSONObject("ctx").getJSONObject("params").getJSONObject("customParams")
                .getJSONObject("OUTPUT_PARAM_4").getString("answer"));
        assertTrue(log(41).contains("请求结束, 状态: 200"));
    }

    @Test
    void failingPreRequestFailsTheTaskBeforeTheMainRequest() throws Exception {
        JSONObject report = execute(context(42, "HTTP", Map.of("preRequest", request("GET", "/fail"), "request", request("GET", "/main"))));

        assertEquals("FAILED", status(report));
        assertEquals("前置请求失败", report.getJSONObject("result").getString("errorMsg"));
        // Only /fail was received, so the main request never ran after the failed pre-request.
        assertEquals(1, received.size());
        assertTrue(received.get(0).startsWith("/fail "));
    }

    @Test
    void failingRequestFailsTheTaskAfterThePostRequest() throws Exception {
        JSONObject report = execute(context(43, "HTTP", Map.of("request", request("GET", "/fail"), "postRequest", request("GET", "/post"),
                "outputParams", List.of(param("answer", null)))));

        assertEquals("FAILED", status(report));
        assertEquals("请求失败", report.getJSONObject("result").getString("errorMsg"));
        // The post-request still runs after the failed main request, and it arrives second.
        assertEquals(2, received.size());
        assertTrue(received.get(1).startsWith("/post "));
    }
}
