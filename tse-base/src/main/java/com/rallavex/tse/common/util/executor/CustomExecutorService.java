package com.rallavex.tse.common.util.executor;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.springframework.stereotype.Component;

/**
 * Shared scheduler for background housekeeping, such as the daily task log cleanup.
 */
@Component
public class CustomExecutorService extends ScheduledThreadPoolExecutor {

    public CustomExecutorService() {
        super(1, new TseDefaultThreadFactory("Custom-Executor"));
    }
}
