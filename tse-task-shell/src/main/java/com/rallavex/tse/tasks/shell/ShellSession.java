/*
 * Runs a task's command lines on the local machine or on a remote server over SSH, within a time
 * limit. exe() hands the work to a single-thread executor and waits on its Future. Each local line
 * starts its own process, while remote lines go through a JschShellConnection that is opened on
 * first use and kept for later calls. close() stops the worker thread, the current local process
 * and the SSH session.
 */
package com.rallavex.tse.tasks.shell;

import com.rallavex.starmap.common.concurrent.DefaultThreadFactory;
import com.rallavex.tse.base.log.TaskLoggerMDC;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellSession implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ShellSession.class);

    private JschShellConnection jschShellConnection;

    private ExecutorService executorService;

    /**
     * The local line running now; close() ends it.
     */
    private volatile Process process;

    public static final Integer DEFAULT_TIME_OUT_SEC = 3600;

    private String name;

    private ShellTaskServerProperties.ServerConfig server;

    public ShellSession(String name, ShellTaskServerProperties.ServerConfig server) {
        this.name = name;
        this.server = server;
        // With one worker thread and an unbounded queue, submitted scripts run one after another
        // and never in parallel, on a thread named after the session.
        executorService = new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new DefaultThreadFactory(name + "-shell"));
    }

    /**
     * With a server whose name is web1, user deploy and host db, this gives "web1 : deploy@db"; a
     * local session returns just the name.
     */
    public String getHostName() {
        if (server != null) {
            return String.format("%s : %s@%s", name, server.getUser(), server.getHost());
        }
        return name;
    }

    public int exe(List<String> shells, Consumer<String> consoleCallback, Integer timeout) throws Exception {
        return execute(() -> {
            // Local lines stop at the first non-zero exit code and return it: for lines a, b, c
            // where b exits 2, the result is 2 and c never runs. Remote lines are all sent to one
            // shell, and that shell's exit status is returned.
            if (server == null) {
                for (String shell : shells) {
                    consoleCallback.accept(">>> " + shell);
                    // The line is split on whitespace and no shell is started, so pipes,
                    // redirects and variable expansion are not interpreted.
                    int rt = exeCommand(shell, consoleCallback);
                    if (rt != 0) {
                        return rt;
                    }
                }
                return 0;
            } else {
                initJschSession();
                return exeCommandOnRemoteServer(shells, consoleCallback);
            }
        }, timeout);
    }

    private Integer execute(Callable<Integer> callable, Integer timeout) throws ExecutionException, InterruptedException, TimeoutException {
        // 传递taskInstanceId到异步线程
        Long taskInstanceId = TaskLoggerMDC.getTaskInstanceId();
        // A Future of the executor, so cancel(true) interrupts the running command.
        Future<Integer> future = executorService.submit(() -> {
            TaskLoggerMDC.put(taskInstanceId);
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // 使用带有超时参数的get()方法
        try {
            // A null timeout means DEFAULT_TIME_OUT_SEC, 3600 seconds. The wait counts from this
            // call, not from when the worker picks up the task.
            return future.get(timeout == null ? DEFAULT_TIME_OUT_SEC : timeout, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // 取消异步操作
            future.cancel(true);
            throw e;
        }
    }

    private void initJschSession() throws Exception {
        if (jschShellConnection == null) {
            try {
                jschShellConnection = new JschShellConnection(server);
                // A false return from connect is turned into an exception, so both kinds of
                // failure take the catch path below.
                if (!jschShellConnection.connect()) {
                    throw new IllegalStateException("not connected");
                }
                log.info("success connect to :{}", getHostName());
            } catch (Exception e) {
                log.info("failed connect to :{}", getHostName());
                // Cleared so the next call connects again.
                jschShellConnection = null;
                throw e;
            }
        }
    }

    private int exeCommandOnRemoteServer(List<String> shells, Consumer<String> consoleCallback) {
        return jschShellConnection.execCommand(shells, consoleCallback);
    }

    private int exeCommand(String shell, Consumer<String> consoleCallback) throws Exception {
        process = new ProcessBuilder(shell.split("\\s+")).redirectErrorStream(true).start();

        // stderr is merged into stdout, which is forwarded to the callback. waitFor runs after
        // stdout reaches end of stream.
        try (InputStream inputStream = process.getInputStream()) {
            // 实时读取获取单条命令stdout直接返回的内容
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = reader.readLine()) != null) {
                consoleCallback.accept(line);
            }
        }
        // The returned code is the process exit value, and exe() treats only zero as success.
        return process.waitFor();
    }


    @Override
    public void close() throws Exception {
        // shutdownNow interrupts the worker before the process and the SSH session are ended.
        // Afterwards the executor accepts no new tasks, so this session cannot run further
        // commands.
        executorService.shutdownNow();
        if (process != null) {
            process.destroy();
        }
        if (jschShellConnection != null) {
            jschShellConnection.close();
        }
    }
}
