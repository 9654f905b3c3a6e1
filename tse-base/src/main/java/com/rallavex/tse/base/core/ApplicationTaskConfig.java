/*
 * Spring bean that, once the container hands it the application context, resolves the task home
 * directory from the "task.home" environment property and exposes both that directory and the
 * context to other beans.
 */
package com.rallavex.tse.base.core;

import java.io.File;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationTaskConfig implements ApplicationContextAware {
    public static final String DEFAULT_TASK_HOME = "/data/tse/home";

    private String taskHome;

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        String runningPath = new File(DEFAULT_TASK_HOME).getAbsolutePath();
        // When task.home is unset, the default path made absolute against the working directory is
        // used.
        this.taskHome = applicationContext.getEnvironment().getProperty("task.home", runningPath);
    }

    public String getTaskHome() {
        return taskHome;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
