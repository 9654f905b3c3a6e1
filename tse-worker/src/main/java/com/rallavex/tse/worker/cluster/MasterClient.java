/*
 * Declares the Forest HTTP calls a worker makes to the master: listing cluster nodes, registering
 * and unregistering itself, reporting task completion, and fetching datasource configs, resource
 * files and tenants. Every request is sent to whatever address MasterAddressSource holds at that
 * moment, and a request made before setMaster has no address from that source.
 */
package com.rallavex.tse.worker.cluster;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.tse.base.log.CustomLogHandler;
import com.rallavex.tse.core.model.DatasourceConfig;
import com.rallavex.tse.core.model.ResourceFile;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.model.Tenant;
import com.rallavex.tse.core.model.cluster.NodeInfo;
import com.dtflys.forest.annotation.Address;
import com.dtflys.forest.annotation.BaseRequest;
import com.dtflys.forest.annotation.Body;
import com.dtflys.forest.annotation.Get;
import com.dtflys.forest.annotation.GetRequest;
import com.dtflys.forest.annotation.LogHandler;
import com.dtflys.forest.annotation.Post;
import com.dtflys.forest.annotation.Var;
import com.dtflys.forest.http.ForestResponse;

import java.io.InputStream;
import java.util.List;

/**
 * 2 * 60 * 1000 is 120000 ms, two minutes, applied alike to the overall, read and connect
 * timeouts.
 */
@BaseRequest(timeout = 2 * 60 * 1000, readTimeout = 2 * 60 * 1000, connectTimeout = 2 * 60 * 1000)
@LogHandler(CustomLogHandler.class)
@Address(source = MasterAddressSource.class)
public interface MasterClient {

    /**
     * Writes the static address shared by all clients, so it redirects every later request, not
     * only those of this proxy.
     */
    default void setMaster(NodeInfo nodeInfo) {
        MasterAddressSource.setAddress(nodeInfo);
    }

    @Get(url = "/cluster/nodes", contentType = "application/json")
    RestResult<List<NodeInfo>> listAllNode();

    @Post(url = "/cluster/registerWorker", contentType = "application/json")
    RestResult registerWorker(@Body NodeInfo nodeInfo);

    @Post(url = "/task-instance/{taskInstanceId}/reportComplete", contentType = "application/json")
    void reportTaskComplete(@Var("taskInstanceId") Long taskInstanceId, @Body JSONObject report);

    /**
     * Sent as a POST although it only names an id in the path and carries no body.
     */
    @Post(url = "/resource/datasource/{datasourceId}", contentType = "application/json")
    RestResult<DatasourceConfig> getDatasourceConfig(@Var("datasourceId") Long datasourceId);

    @Get(url = "/resource-file/{tenantId}/{code}", contentType = "application/json")
    RestResult<ResourceFile> getResourceFile(@Var("tenantId") String tenantId, @Var("code") String code);

    /**
     * Returns the raw ForestResponse so the caller receives the file as a stream rather than
     * inside a RestResult wrapper.
     */
    @GetRequest("/resource-file/download/{tenantId}/{code}/{fileName}")
    ForestResponse<InputStream> getResourceFileInputStream(@Var("tenantId") String tenantId,
                                                           @Var("code") String code, @Var("fileName") String fileName);

    @Post(url = "/cluster/unregisterWorker", contentType = "application/json")
    RestResult unregisterWorker(@Body NodeInfo nodeInfo);

    /**
     * The tenant id goes into the query string, not the path.
     */
    @Get(url = "/tenant/getByTenantId?tenantId={tenantId}", contentType = "application/json")
    RestResult<Tenant> getTenant(@Var("tenantId") String tenantId);
}
