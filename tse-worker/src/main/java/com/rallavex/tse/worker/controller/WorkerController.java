/*
 * Exposes the worker's cluster endpoints, both delegating to WorkerClusterManager. The heartbeat
 * hands the posted NodeInfo to setConnectingMasterIp, and the status endpoint returns the
 * manager's current NodeStatus.
 */
package com.rallavex.tse.worker.controller;

import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.model.cluster.NodeInfo;
import com.rallavex.tse.core.model.cluster.NodeStatus;
import com.rallavex.tse.worker.cluster.WorkerClusterManager;
import com.rallavex.tse.worker.task.WorkerTaskManager;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("worker")
public class WorkerController {
    @Resource
    private WorkerClusterManager workerClusterManager;
    @Resource
    private WorkerTaskManager workerTaskManager;

    /**
     * Passes the posted NodeInfo to the manager as the connecting master and answers with an empty
     * success result. Anything the manager throws goes to ControllerExceptionAdvice instead.
     */
    @PostMapping("/heartbeat")
    public RestResult heartbeat(@RequestBody NodeInfo nodeInfo) {
        workerClusterManager.setConnectingMasterIp(nodeInfo);
        return RestResult.success();
    }

    @GetMapping("/status")
    public RestResult<NodeStatus> getWorkStatus() {
        return RestResult.success(workerClusterManager.getWorkStatus());
    }
}
