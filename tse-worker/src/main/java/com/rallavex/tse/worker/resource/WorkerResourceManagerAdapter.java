/*
 * Implements ResourceManager for the worker by fetching datasource configs, tenants and resource
 * metadata from the master through MasterClient. downloadResourceFile first checks the metadata
 * response. It then asks TaskFileManager for a handler and gives it a callback that streams the
 * file content from the master into the local file the handler supplies.
 */
package com.rallavex.tse.worker.resource;

import com.rallavex.tse.base.core.ResourceFileHandler;
import com.rallavex.tse.base.core.TaskFileManager;
import com.rallavex.tse.base.resource.ResourceManager;
import com.rallavex.tse.core.model.DatasourceConfig;
import com.rallavex.tse.core.model.RemoteTaskExecuteException;
import com.rallavex.tse.core.model.ResourceFile;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.model.Tenant;
import com.rallavex.tse.worker.cluster.MasterClient;
import com.dtflys.forest.http.ForestResponse;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WorkerResourceManagerAdapter implements ResourceManager {
    private static final Logger log = LoggerFactory.getLogger(WorkerResourceManagerAdapter.class);
    @Resource
    private MasterClient masterClient;
    @Resource
    private TaskFileManager taskFileManager;
    /**
     * Entries expire 60 seconds after they are written.
     */
    private Cache<String, Tenant> tenantCache = CacheBuilder.newBuilder()
        .expireAfterWrite(60, TimeUnit.SECONDS)
        .build();

    @Override
    public DatasourceConfig getDatasourceConfig(Long datasourceId) {
        // Returns the payload of the master's response as it is, without looking at its success
        // flag.
        return masterClient.getDatasourceConfig(datasourceId).getData();
    }

    @Override
    public Tenant getTenant(String tenantId) {
        RestResult<Tenant> tenantRestResult = masterClient.getTenant(tenantId);
        // A failed tenant lookup becomes a RemoteTaskExecuteException carrying the master's error
        // message, rather than a null tenant.
        if(!tenantRestResult.isSuccess()) {
            throw new RemoteTaskExecuteException("Request Remote Tenant Config Error " + tenantRestResult.getErrorMsg());
        }
        return tenantRestResult.getData();
    }

    @Override
    public ResourceFile getResourceFile(String tenantId, String resourceCode) {
        return masterClient.getResourceFile(tenantId, resourceCode).getData();
    }

    @Override
    public File downloadResourceFile(String tenantId, String resourceCode) throws IOException {
        RestResult<ResourceFile> resourceFileRes = masterClient.getResourceFile(tenantId, resourceCode);
        // Failures are checked in order: no response at all, then an unsuccessful response with
        // its error code and message, then a missing payload further down. Each is reported as an
        // IOException.
        if(Objects.isNull(resourceFileRes)) {
            throw new IOException("Request resource file has no response");
        } else if(!resourceFileRes.isSuccess()){
            throw new IOException(String.format("Request resource file error :%s - %s", resourceFileRes.getErrorCode(), resourceFileRes.getErrorMsg()));
        } else {
            ResourceFile resourceFile = resourceFileRes.getData();
            if(resourceFile != null) {
                ResourceFileHandler resourceFileHandler = taskFileManager.createResourceHandler(resourceFile);
                // The handler decides which file to pass in. The callback opens that file for
                // writing, which truncates any existing content, and fills it from the master's
                // stream.
                return resourceFileHandler.getContentFile(file -> {
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        ForestResponse<InputStream> inputStreamRs = masterClient.getResourceFileInputStream(tenantId, resourceCode, resourceCode);
                        // Only HTTP 200 is accepted. Any other status raises an IOException with
                        // the status and the client's exception, and try-with-resources still
                        // closes the file stream.
                        if(inputStreamRs.getStatusCode() == 200) {
                            try (InputStream inputStream = inputStreamRs.getResult()) {
                                // copy the downloaded stream into the file in 5 MB chunks
                                byte[] temp = new byte[5 * 1024 * 1024];
                                int readLength;
                                // Each read returns at most 5,242,880 bytes, so a 12 MB body takes
                                // at least three reads (5, 5 and 2 MB). read returns -1 at the end
                                // of the stream, which stops the loop.
                                while((readLength = inputStream.read(temp)) > 0) {
                                    fos.write(Arrays.copyOf(temp, readLength));
                                }
                                fos.flush();
                            }
                        } else {
                            throw new IOException(String.format("Request Download failed : %s - %s", inputStreamRs.getStatusCode(), inputStreamRs.getException()));
                        }
                    }
                });
            } else {
                // A successful response with no payload means the resource does not exist, and the
                // message names the missing resourceCode.
                throw new IOException(String.format("资源文件不存在: %s", resourceCode));
            }
        }
    }
}
