/*
 * Gives static code access to each tenant's global config map. Spring calls setApplicationContext,
 * which stores the ResourceManager bean in a static field. Lookups go through a Guava cache with a
 * 30-second write expiry, so changes to a tenant show up within that window.
 */
package com.rallavex.tse.base.resource;

import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.core.model.Tenant;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class TenantHolder implements ApplicationContextAware {

    /**
     * Null until Spring has initialised this bean, and getTenantGlobalConfig throws before then.
     */
    private static ResourceManager STATIC_RESOURCE_MANAGER;

    private final static Cache<String, Optional<Tenant>> TENANT_CACHE = CacheBuilder.newBuilder()
            //因为有缓存，所以修改部分信息后，需要过一段时间才能生效
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .build();


    public static Map<String, Object> getTenantGlobalConfig(String tenantId) {
        if (Objects.isNull(STATIC_RESOURCE_MANAGER)) {
            throw new RuntimeException("Resource Manager is null");
        }
        try {
            // Guava caches cannot hold null, so the lookup result is wrapped in Optional; an
            // unknown tenant is then cached as empty and is not fetched again for 30 seconds.
            Optional<Tenant> tenant = TENANT_CACHE.get(tenantId, () -> Optional.ofNullable(STATIC_RESOURCE_MANAGER.getTenant(tenantId)));
            if (!tenant.isPresent() || CollectionUtils.isEmpty(tenant.get().getGlobalConfig())) {
                // A missing tenant and a tenant with an empty or null global config both return an
                // empty map, never null.
                return CollectionUtils.emptyMap();
            }
            return tenant.get().getGlobalConfig();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        STATIC_RESOURCE_MANAGER = applicationContext.getBean(ResourceManager.class);
    }
}
