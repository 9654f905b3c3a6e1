/*
 * Stand-in for the master scheduler, which commands workers and is not rebuilt here. It answers
 * what the worker's MasterClient calls, from a data folder and from what workers send:
 *   <data>/tenants.json      {"<tenantId>": {"globalConfig": {...}}}
 *   <data>/datasources.json  {"<datasourceId>": {"name", "type", "connectionUrl", "username", "password", "properties"}}
 *   <data>/resources/<tenantId>/<code>/<one file>; its id is computed from "<tenantId>/<code>"
 * Usage: java -jar master-stub-exec.jar <data folder> [port, 8086 by default]
 */
package com.rallavex.tse.stub.master;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MasterStub {

    private static final Pattern REPORT = Pattern.compile("/task-instance/(\\d+)/reportComplete");
    private static final Pattern DATASOURCE = Pattern.compile("/resource/datasource/([^/]+)");
    private static final Pattern RESOURCE_FILE = Pattern.compile("/resource-file/([^/]+)/([^/]+)");
    private static final Pattern DOWNLOAD = Pattern.compile("/resource-file/download/([^/]+)/([^/]+)/[^/]+");

    private final File dataDir;

    private final HttpServer server;

    private final List<JSONObject> workers = new CopyOnWriteArrayList<>();

    private final Map<Long, JSONObject> reports = new ConcurrentHashMap<>();

    public MasterStub(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        MasterStub master = new MasterStub(new File(args.length > 0 ? args[0] : "data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8086);
        master.start();
        System.out.println("master stand-in on 127.0.0.1:" + master.getPort() + ", data " + master.dataDir.getAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The registered workers, as /cluster/nodes returns them.
     */
    public List<JSONObject> getWorkers() {
        return workers;
    }

    /**
     * The reports received, by task instance id: {"ctx": ..., "result": ...}.
     */
    public Map<Long, JSONObject> getReports() {
        return reports;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            Matcher matcher;
            if (path.equals("/cluster/nodes")) {
                reply(exchange, workers);
            } else if (path.equals("/cluster/registerWorker")) {
                JSONObject node = JSON.parseObject(body);
                workers.remove(node);
                workers.add(node);
                reply(exchange, null);
            } else if (path.equals("/cluster/unregisterWorker")) {
                workers.remove(JSON.parseObject(body));
                reply(exchange, null);
            } else if ((matcher = REPORT.matcher(path)).matches()) {
                System.out.println("reportComplete " + matcher.group(1) + ": " + body);
                reports.put(Long.valueOf(matcher.group(1)), JSON.parseObject(body));
                reply(exchange, null);
            } else if (path.equals("/tenant/getByTenantId")) {
                String query = exchange.getRequestURI().getQuery();
                reply(exchange, readJson("tenants.json").get(query == null ? "" : query.replaceFirst("^tenantId=", "")));
            } else if ((matcher = DATASOURCE.matcher(path)).matches()) {
                reply(exchange, readJson("datasources.json").get(matcher.group(1)));
            } else if ((matcher = DOWNLOAD.matcher(path)).matches()) {
                File file = resourceFile(matcher.group(1), matcher.group(2));
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : Files.readAllBytes(file.toPath()));
            } else if ((matcher = RESOURCE_FILE.matcher(path)).matches()) {
                File file = resourceFile(matcher.group(1), matcher.group(2));
                JSONObject resource = null;
                if (file != null) {
                    resource = new JSONObject().fluentPut("id", Integer.toUnsignedLong((matcher.group(1) + "/" + matcher.group(2)).hashCode()))
                            .fluentPut("code", matcher.group(2)).fluentPut("name", file.getName())
                            .fluentPut("versions", file.lastModified()).fluentPut("fileSize", file.length());
                }
                reply(exchange, resource);
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject readJson(String name) throws IOException {
        File file = new File(dataDir, name);
        return file.isFile() ? JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }

    private File resourceFile(String tenantId, String code) {
        File[] files = new File(dataDir, "resources/" + tenantId + "/" + code).listFiles(File::isFile);
        return files == null || files.length == 0 ? null : files[0];
    }

    private void reply(HttpExchange exchange, Object data) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        JSONObject result = new JSONObject().fluentPut("success", true).fluentPut("data", data);
        send(exchange, 200, result.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
