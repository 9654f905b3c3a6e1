/*
 * Manages the on-disk layout under the configured task home: one ins_<id> working directory per
 * task instance, a shared resource directory, and helpers for writing and copying files. After
 * properties are set, it schedules a sweep that first runs after 10 minutes and then every 30. The
 * sweep lists the ins_ directories, asks the ConcurrentTaskManager bean which instances are
 * running, and recursively deletes the directories of all others. The executor is created with the
 * bean and shut down when the bean is destroyed.
 */
package com.rallavex.tse.base.core;

import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.tse.base.task.ConcurrentTaskManager;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.executor.TseDefaultThreadFactory;
import com.rallavex.tse.core.model.ResourceFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.FileSystemUtils;

@Component
public class TaskFileManager implements InitializingBean, DisposableBean, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(TaskFileManager.class);

    @Resource
    private ApplicationTaskConfig applicationTaskConfig;


    @Resource
    private ApplicationContext applicationContext;


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }


    /**
     * Pool sized to the processor count; the only task scheduled on it in this class is the sweep.
     */
    private ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
            new TseDefaultThreadFactory("File-Manager"));

    @Override
    public void afterPropertiesSet() throws Exception {
        // With scheduleAtFixedRate, an exception that escapes one run cancels all later runs,
        // which is why the sweep catches its bean-lookup and deletion failures.
        scheduledExecutorService.scheduleAtFixedRate(this::clearTaskInstanceHome, 10, 30, TimeUnit.MINUTES);
    }

    @Override
    public void destroy() {
        // The sweep looks up beans, so it ends with the context.
        scheduledExecutorService.shutdownNow();
    }

    private void clearTaskInstanceHome() {
        List<Long> taskInstanceIds = listHomeTaskInstance();

        if (CollectionUtils.isEmpty(taskInstanceIds)) {
            return;
        }
        // The manager is looked up at run time; if no such bean exists, this run is skipped and
        // nothing is deleted.
        ConcurrentTaskManager concurrentTaskManager;
        try {
            concurrentTaskManager = applicationContext.getBean(ConcurrentTaskManager.class);
        } catch (BeansException e) {
            log.error("can find bean of type: {}", ConcurrentTaskManager.class.getName());
            return;
        }
        List<TaskExecutionContext> taskExecutionContexts = concurrentTaskManager.listRunningTask();
        Set<Long> runningTaskInstanceIds = new HashSet<>();
        for (TaskExecutionContext taskExecutionContext : taskExecutionContexts) {
            runningTaskInstanceIds.add(taskExecutionContext.getTaskInstanceId());
        }
        // Example: with directories ins_5 and ins_7 and only instance 7 running, ins_5 is deleted
        // and ins_7 is kept.
        for (Long taskInstanceId : taskInstanceIds) {
            if (!runningTaskInstanceIds.contains(taskInstanceId)) {
                log.info("taskInstanceId:{} is not running, clear it", taskInstanceId);
                File file = new File(applicationTaskConfig.getTaskHome(), getTaskInstanceHomePath(taskInstanceId));
                try {
                    FileSystemUtils.deleteRecursively(file);
                } catch (Exception e) {
                    log.warn("清理文件:{}", e.getMessage());
                }
            }
        }
    }

    /**
     * Returns the absolute task home, creating it first if it is missing; createTaskHome and
     * clearTaskHome build instance paths on it.
     */
    public File getHome() {
        File home = new File(applicationTaskConfig.getTaskHome());
        if (!home.exists()) {
            home.mkdirs();
        }
        return home.getAbsoluteFile();
    }

    private String getTaskInstanceHomePath(Long taskInstanceId) {
        return "ins_" + taskInstanceId.toString();
    }

    /**
     * Names without the ins_ prefix give null. A prefix followed by non-digits, such as ins_tmp,
     * makes parseLong throw, which listHomeTaskInstance catches and logs.
     */
    private Long parseTaskInstanceId(String taskInstanceHome) {
        if (taskInstanceHome.startsWith("ins_")) {
            String taskInstanceId = taskInstanceHome.replace("ins_", "");
            return Long.parseLong(taskInstanceId);
        }
        return null;
    }

    public File getResourceDir() {
        File resourceDir = new File(applicationTaskConfig.getTaskHome(), "resource");
        if (!resourceDir.exists()) {
            resourceDir.mkdirs();
        }
        return resourceDir;
    }

    /**
     * Creates if needed and returns ins_<id> for the context's task instance, e.g. <home>/ins_42
     * for id 42. The periodic sweep may remove it once that instance no longer appears among the
     * running tasks.
     */
    public File createTaskHome(TaskExecutionContext ctx) {
        File file = new File(getHome(), getTaskInstanceHomePath(ctx.getTaskInstance().getId()));
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Deletes the instance directory recursively; failures are logged rather than thrown.
     */
    public void clearTaskHome(TaskExecutionContext ctx) {
        File file = new File(getHome(), getTaskInstanceHomePath(ctx.getTaskInstance().getId()));
        try {
            FileSystemUtils.deleteRecursively(file);
        } catch (Exception e) {
            log.warn("清理文件:{}", e.getMessage());
        }
    }

    /**
     * Collects instance ids from the home's subdirectories. Plain files and directories whose
     * names do not parse are skipped, and a home that cannot be listed yields an empty list.
     */
    public List<Long> listHomeTaskInstance() {
        File home = getHome();
        if(!home.exists()) {
            return Collections.emptyList();
        }
        List<Long> taskInstanceIds = new ArrayList<>();
        File[] files = home.listFiles();
        if(files == null) {
            return Collections.emptyList();
        }
        for (File file : files) {
            if(file.isDirectory()) {
                try {
                    Long taskInstanceId = parseTaskInstanceId(file.getName());
                    if(Objects.nonNull(taskInstanceId)) {
                        taskInstanceIds.add(taskInstanceId);
                    }
                } catch (Exception e) {
                   log.warn("{} is not a task instance dir", file.getName());
                }
            }
        }
        return taskInstanceIds;
    }


    /**
     * Throws if the target is a directory; isOverride removes an existing file first, so the
     * writer starts empty.
     */
    public void writeToFile(File file, String content, boolean isOverride) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException(String.format("file %s is a dir", file));
            } else if (isOverride) {
                file.delete();
            }
        }
        // Without isOverride the content is appended to an existing file.
        try (FileWriter fileWriter = new FileWriter(file, !isOverride)) {
            fileWriter.write(content);
            fileWriter.flush();
        }
    }

    /**
     * Each handler places its resource in its own subdirectory of the shared resource directory.
     */
    public ResourceFileHandler createResourceHandler(ResourceFile resourceFile) {
        return new ResourceFileHandler(getResourceDir(), resourceFile);
    }

    /**
     * Removes an existing target first, then copies the source, a single file or a whole directory
     * tree, to it.
     */
    public void copyFile(File contentFile, File executeJar) throws IOException {
        if(executeJar.exists()) {
            executeJar.delete();
        }
        FileSystemUtils.copyRecursively(contentFile, executeJar);
    }

}
