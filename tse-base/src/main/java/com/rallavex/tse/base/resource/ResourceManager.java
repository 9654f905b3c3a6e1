/*
 * Lookup contract for tenant-scoped resources: datasource configs by id, tenants by id, and
 * resource files by tenant and name, plus a download that yields a local File.
 */
package com.rallavex.tse.base.resource;

import com.rallavex.tse.core.model.DatasourceConfig;
import com.rallavex.tse.core.model.ResourceFile;
import com.rallavex.tse.core.model.Tenant;

import java.io.File;
import java.io.IOException;

public interface ResourceManager {

    DatasourceConfig getDatasourceConfig(Long datasourceConfigId);

    Tenant getTenant(String tenantId);

    ResourceFile getResourceFile(String tenantId, String fileName);

    File downloadResourceFile(String tenantId, String fileName) throws IOException;
}
