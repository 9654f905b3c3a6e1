/*
 * Keeps this worker registered with one of the configured masters and tracks whether that link is
 * alive. At startup it parses the master list and tries each master in order until one accepts
 * registration. Every 10 seconds it re-registers if disconnected and the retry interval has
 * passed, and it marks the link down when no heartbeat has come within the timeout. A call to
 * setConnectingMasterIp counts as a heartbeat and also retargets MasterClient. On shutdown the
 * scheduler stops and the worker unregisters.
 */
package com.rallavex.tse.worker.cluster;

import com.rallavex.starmap.common.utils.AssertUtils;
import com.rallavex.tse.common.util.IpUtils;
import com.rallavex.tse.common.util.OsUtils;
import com.rallavex.tse.common.util.executor.TseDefaultThreadFactory;
import com.rallavex.tse.core.model.cluster.NodeInfo;
import com.rallavex.tse.core.model.cluster.NodeStatus;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class WorkerClusterManager implements InitializingBean, DisposableBean {

    @Resource
    private ClusterConfig clusterConfig;
    @Resource
    private MasterClient masterClient;
    /**
     * Master last registered with or heard from; stays null until the first success, which
     * onDisconnected checks before logging.
     */
    private final AtomicReference<NodeInfo> connectingMasterIp = new AtomicReference<>();
    private final AtomicReference<ConnectionState> connectState = new AtomicReference<>();
    /**
     * Both hold epoch milliseconds; lastHeartTime starts at 0, so if the first registration fails,
     * the first timeout check already treats the link as timed out.
     */
    private final AtomicLong lastHeartTime = new AtomicLong();
    private final AtomicLong lastRegisterTime = new AtomicLong();
    private final List<NodeInfo> configMasterIps = new CopyOnWriteArrayList<>();
    private final ScheduledThreadPoolExecutor executorService =
            new ScheduledThreadPoolExecutor(1, new TseDefaultThreadFactory("Worker-Cluster"));

    enum ConnectionState {
        // 已经断开
        DISCONNECTED,
        // 已经连接或正在连接
        CONNECTING
    }

    /**
     * Any exception, including a timeout, counts as failure; the returned RestResult is not
     * inspected, so any response that comes back counts as success.
     */
    private boolean registerWorker(NodeInfo nodeInfo) {
        try {
            masterClient.registerWorker(nodeInfo);
            return true;
        } catch (Exception e) {
            log.error("register worker to master {} failed", connectingMasterIp.get());
            log.error("register error", e);
            return false;
        }
    }

    /**
     * Builds the same WORKER identity as refreshConnectionState, local IP plus server port;
     * failures are logged and swallowed so shutdown carries on.
     */
    private void unRegisterWorker() {
        String localAddress = IpUtils.getLocalAddress();
        NodeInfo nodeInfo = new NodeInfo();
        nodeInfo.setType(NodeInfo.Type.WORKER);
        nodeInfo.setIp(localAddress);
        nodeInfo.setPort(clusterConfig.getPort());

        try {
            masterClient.unregisterWorker(nodeInfo);
            log.info("unregister worker {} to master {}", localAddress, connectingMasterIp.get());
        } catch (Exception e) {
            log.error("unregister worker {} to master {} failed", localAddress, connectingMasterIp.get());
            log.error("unregister error", e);
        }
    }

    public void setConnectingMasterIp(NodeInfo nodeInfo) {
        onHeartBeat(nodeInfo);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        connectState.set(ConnectionState.DISCONNECTED);

        String masterHosts = clusterConfig.getMasterHosts();
        // 格式: host:port,host:port
        String[] masterIps = masterHosts.split(",");
        for (String masterIp : masterIps) {
            String[] ipPort = masterIp.split(":");
            AssertUtils.isTrue(ipPort.length == 2, "Invalid master IP configuration: " + masterIp);
            configMasterIps.add(new NodeInfo(ipPort[0], Integer.parseInt(ipPort[1]), NodeInfo.Type.MASTER));
        }

        // Registers once synchronously before scheduling, so the first attempt has already
        // happened when startup finishes.
        refreshConnectionState();

        // Runs every 10 s after a 10 s delay. lastRegisterTime is the last registration attempt,
        // so a failed registration is retried once the retry interval has passed.
        executorService.scheduleAtFixedRate(() -> {
            long currentTime = System.currentTimeMillis();
            // With the defaults, an attempt that failed at time T is retried on the first tick
            // after T+120 s. A heartbeat older than 30 s marks the link DISCONNECTED, and a later
            // tick re-registers once the interval has passed.
            if (Objects.equals(ConnectionState.DISCONNECTED, connectState.get())
                    && (currentTime - lastRegisterTime.get() > clusterConfig.getConnectionRegisterRetryIntervalMs())) {
                refreshConnectionState();
            }
            // Runs even while already DISCONNECTED, so onDisconnected sets the state again and
            // logs again on each such tick.
            if ((currentTime - lastHeartTime.get()) > clusterConfig.getConnectionTimeout()) {
                onDisconnected();
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    public void refreshConnectionState() {
        String localAddress = IpUtils.getLocalAddress();
        NodeInfo nodeInfo = new NodeInfo();
        nodeInfo.setType(NodeInfo.Type.WORKER);
        nodeInfo.setIp(localAddress);
        nodeInfo.setPort(clusterConfig.getPort());
        // Stamped before any master is tried, so the retry interval counts from the start of the
        // attempt even when every master fails.
        lastRegisterTime.set(System.currentTimeMillis());

        for (NodeInfo configMasterIp : configMasterIps) {
            // Retargets the shared address before each attempt; if all attempts fail, MasterClient
            // stays pointed at the last configured master.
            masterClient.setMaster(configMasterIp);
            log.info("register worker {} to master {}", localAddress, configMasterIp);
            if (registerWorker(nodeInfo)) {
                // 注册成功，更新连接状态
                connectState.set(ConnectionState.CONNECTING);
                connectingMasterIp.set(configMasterIp);
                lastHeartTime.set(System.currentTimeMillis());
                log.info("register to master {} ,success", configMasterIp.getIp());
                return;
            }
        }
    }

    /**
     * A heartbeat from any master marks the link up, resets the timeout clock and repoints
     * MasterClient at that node.
     */
    private void onHeartBeat(NodeInfo nodeInfo) {
        if (connectState.get() == ConnectionState.DISCONNECTED) {
            // 断开 -> 连接
            log.info("master is reconnected : {}", nodeInfo);
        }
        connectState.set(ConnectionState.CONNECTING);
        lastHeartTime.set(System.currentTimeMillis());
        masterClient.setMaster(nodeInfo);
        connectingMasterIp.set(nodeInfo);
    }

    /**
     * Only flips the state; connectingMasterIp and the client address are kept, so requests still
     * go to the old master until a heartbeat or re-registration changes them.
     */
    private void onDisconnected() {
        connectState.set(ConnectionState.DISCONNECTED);
        if (connectingMasterIp.get() != null) {
            log.info("master is disconnected : {}", connectingMasterIp.get());
        }
    }

    /**
     * Collects fresh host metrics on each call and does not touch connection state.
     */
    public NodeStatus getWorkStatus() {
        NodeStatus workerStatus = new NodeStatus();
        workerStatus.setCpu(OsUtils.getCpu());
        workerStatus.setFileSys(OsUtils.listFileSystem());
        workerStatus.setJvm(OsUtils.getJvm());
        workerStatus.setMemory(OsUtils.getMemory());
        workerStatus.setSys(OsUtils.getSys());
        return workerStatus;
    }

    @Override
    public void destroy() throws Exception {
        // Stops the periodic checks before unregistering, so no queued tick can register the
        // worker again afterwards.
        executorService.shutdownNow();
        unRegisterWorker();
    }
}
