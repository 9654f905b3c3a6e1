/*
 * Holds the worker's cluster settings read from Spring properties: a comma-separated host:port
 * list of masters, the heartbeat timeout and register retry interval in milliseconds, and this
 * server's port.
 */
package com.rallavex.tse.worker.cluster;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Data
public class ClusterConfig {
    @Value("${cluster.master.hosts:127.0.0.1:8086}")
    private String masterHosts;

    @Value("${cluster.connection.timeoutMs:30000}")
    private int connectionTimeout;
    @Value("${cluster.connection.registerRetryIntervalMs:120000}")
    private int connectionRegisterRetryIntervalMs;
    @Value("${server.port}")
    private Integer port;
}
