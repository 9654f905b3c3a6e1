package com.rallavex.tse.common.util.executor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * Runs an external command and hands every line it prints to the input listeners, read on the
 * given executor.
 */
public class RuntimeProcess {

    private final List<String> command;

    private final ExecutorService executorService;

    /**
     * Merges the error output into the output; otherwise the error output goes to this JVM's.
     */
    private final boolean redirectErrorStream;

    private final List<Consumer<String>> inputListeners = new CopyOnWriteArrayList<>();

    private Process process;

    private Future<?> outputReader;

    public RuntimeProcess(List<String> command, ExecutorService executorService, boolean redirectErrorStream) {
        this.command = command;
        this.executorService = executorService;
        this.redirectErrorStream = redirectErrorStream;
    }

    public void addInputListener(Consumer<String> inputListener) {
        inputListeners.add(inputListener);
    }

    public void start() throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(command).redirectErrorStream(redirectErrorStream);
        if (!redirectErrorStream) {
            processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
        }
        process = processBuilder.start();
        outputReader = executorService.submit(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    for (Consumer<String> inputListener : inputListeners) {
                        inputListener.accept(line);
                    }
                }
            }
            return null;
        });
    }

    /**
     * Returns the exit code once all the output has been handed on. An interrupt destroys the
     * process.
     */
    public int waitFor() throws InterruptedException, ExecutionException {
        try {
            int exitCode = process.waitFor();
            outputReader.get();
            return exitCode;
        } catch (InterruptedException e) {
            process.destroy();
            throw e;
        }
    }
}
