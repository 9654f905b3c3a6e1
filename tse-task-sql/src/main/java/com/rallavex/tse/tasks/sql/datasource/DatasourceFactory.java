/*
 * Builds and caches one Hikari connection pool per datasource config, looked up by id through
 * ResourceManager. The driver class is loaded through the caller's class loader, which is also the
 * thread's context loader while the pool is looked up or built. A pool is created only on a cache
 * miss, checked by opening one connection, and evicted after a minute without access.
 */
package com.rallavex.tse.tasks.sql.datasource;

import com.rallavex.tse.base.resource.ResourceManager;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.core.model.DatasourceConfig;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Driver;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.annotation.Resource;
import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DatasourceFactory {
    // An evicted pool is closed, unless a running task still holds one of its connections.
    Cache<DatasourceConfig, DatasourceWrapper> datasourceCache = CacheBuilder.newBuilder()
            .expireAfterAccess(Duration.ofMinutes(1))
            .removalListener(removal -> {
                // Only the loader below fills this cache, so every value is a DatasourceWrapper
                // holding a HikariDataSource and these casts match it.
                HikariDataSource dataSource = (HikariDataSource) ((DatasourceWrapper) removal.getValue()).getDataSource();
                if (dataSource.getHikariPoolMXBean().getActiveConnections() == 0) {
                    dataSource.close();
                }
            }).build();

    @Resource
    private ResourceManager resourceManager;

    public DatasourceWrapper getDatasource(Long datasourceId, ClassLoader classLoader) {
        // The config is fetched on every call, and a null config throws before any class loading.
        DatasourceConfig datasourceConfig = resourceManager.getDatasourceConfig(datasourceId);
        if (datasourceConfig == null) {
            log.error("数据源不存在");
            throw new RuntimeException("数据源不存在:" + datasourceId);
        }

        // 获取数据源类型
        DatasourceType datasourceType = DatasourceType.valueOf(datasourceConfig.getType());
        // 用传入的classloader来加载驱动类和实例
        // The thread's own loader is set back before this returns or throws.
        ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
        // The context loader is set before the driver loads so that the driver setup and the pool
        // build run under the given loader.
        Thread.currentThread().setContextClassLoader(classLoader);
        Driver driver;
        try {
            @SuppressWarnings(value = "unchecked")
            Class<Driver> driverClass = (Class<Driver>) Class.forName(datasourceType.getDriverName(), true, classLoader);
            // This instance is only used to pass its class name to Hikari.
            driver = driverClass.newInstance();
        } catch (Exception e) {
            Thread.currentThread().setContextClassLoader(threadClassLoader);
            log.error("初始化驱动失败:{}", datasourceType.getDriverName());
            throw new RuntimeException("初始化驱动失败:" + datasourceType.getDriverName(), e);
        }

        try {
            // The cache is keyed by the config object, so an equal config reuses its pool and each
            // access restarts the one-minute expiry.
            return datasourceCache.get(datasourceConfig, () -> {
                DatasourceWrapper wrapper = new DatasourceWrapper();

                HikariConfig hikariConfig = new HikariConfig();
                hikariConfig.setJdbcUrl(datasourceConfig.getConnectionUrl());
                hikariConfig.setDriverClassName(driver.getClass().getName());
                hikariConfig.setAutoCommit(true);
                hikariConfig.setUsername(datasourceConfig.getUsername());
                hikariConfig.setPassword(datasourceConfig.getPassword());
                // Each pool holds at most two connections.
                hikariConfig.setMaximumPoolSize(2);
                Properties properties = new Properties();
                if (CollectionUtils.isNotEmpty(datasourceConfig.getProperties())) {
                    for (Map.Entry<String, Object> entry : datasourceConfig.getProperties().entrySet()) {
                        // Extra driver properties are passed on as strings through String.valueOf.
                        properties.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
                hikariConfig.setDataSourceProperties(properties);
                DataSource dataSource = new HikariDataSource(hikariConfig);
                // 校验连接可用后归还连接池
                dataSource.getConnection().close();

                wrapper.setDatasourceConfig(datasourceConfig);
                wrapper.setDataSource(dataSource);

                return wrapper;
            });
        } catch (ExecutionException e) {
            log.error("创建链接池失败:{}", datasourceConfig.getName());
            // A checked failure in the loader, such as an SQLException from the test connection,
            // arrives wrapped in ExecutionException. Its cause is kept, and its message is added
            // to the new error.
            throw new RuntimeException("创建链接池失败:" + datasourceConfig.getName() + "," + e.getMessage(), e.getCause());
        } finally {
            Thread.currentThread().setContextClassLoader(threadClassLoader);
        }
    }
}
