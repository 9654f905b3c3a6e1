/*
 * Executes a SHELL task: it picks the target by the task's server name, cleans the script into
 * command lines, runs them through a ShellSession and turns the outcome into an ExecutionResult.
 * The name localhost means the local machine; any other name must match a configured server, or
 * the task fails. Command output is written to this class's log line by line. A non-zero exit
 * code, a timeout or an exception each give a failed result with its own message.
 */
package com.rallavex.tse.tasks.shell;

import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.tse.base.task.DataBasedTaskProcessor;
import com.rallavex.tse.base.task.TaskParamTransfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

/**
 * 脚本任务执行器
 */
@Component
public class ShellTaskProcessor extends DataBasedTaskProcessor<ShellTaskData> {

    private static final Logger log = LoggerFactory.getLogger(ShellTaskProcessor.class);

    public static final String SHELL_TASK_TYPE = "SHELL";

    public static final String LOCALHOST = "localhost";

    @Resource
    private ShellTaskServerProperties shellTaskServerProperties;

    public Set<String> supportTaskType() {
        return Collections.singleton(SHELL_TASK_TYPE);
    }

    @Override
    protected ExecutionResult executeTask(TaskExecutionContext ctx, ShellTaskData shellTaskData, TaskParamTransfer paramTransfer) {
        String serverName = shellTaskData.getName();
        ShellSession shellSession = null;
        // The comparison is exact, so LOCALHOST written in another case is looked up among the
        // configured servers instead.
        if (LOCALHOST.equals(serverName)) {
            shellSession = new ShellSession(serverName, null);
        } else {
            ShellTaskServerProperties.ServerConfig serverConfig = null;
            if (CollectionUtils.isNotEmpty(shellTaskServerProperties.getServers())) {
                // When several configs share the name, the first one in the list is used.
                serverConfig = shellTaskServerProperties.getServers().stream().filter(s -> Objects.equals(s.getName(), serverName)).findFirst().orElse(null);
            }
            if (serverConfig != null) {
                shellSession = new ShellSession(serverName, serverConfig);
            }
        }

        if (shellSession == null) {
            log.error("server {} 不存在", serverName);
            return ExecutionResult.failed().errorMsg(String.format("server %s 不存在。", serverName)).build();
        }

        log.info("目标Server:{} ", shellSession.getHostName());

        if (StringUtils.isBlank(shellTaskData.getShell())) {
            log.info("执行脚本为空!");
            return ExecutionResult.failed().errorMsg("执行脚本为空").build();
        }
        //去除#开头的注释行
        String[] split = shellTaskData.getShell().split("\n");
        List<String> effectiveShell = new ArrayList<>();
        for (String s : split) {
            if (s.startsWith("#") || StringUtils.isBlank(s.trim())) {
                continue;
            }
            // Placeholders are filled from the context params, per kept line, after trimming.
            effectiveShell.add(paramTransfer.replaceHolder(s.trim(), ctx.getParams()));
        }
        if (CollectionUtils.isEmpty(effectiveShell)) {
            log.info("无有效脚本:{}", shellTaskData.getShell());
            return ExecutionResult.failed().errorMsg("无有效脚本:" + shellTaskData.getShell()).build();
        }

        log.info("执行脚本为:{}", String.join("\n", effectiveShell));

        log.info("开始执行......");

        StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();
            // log::info receives each output line; a remote run also reports its exit status as a
            // final line.
            int exeRs = shellSession.exe(effectiveShell, log::info, shellTaskData.getTimeout());
            if (exeRs != 0) {
                log.info("执行脚本失败，退出码:{}", exeRs);
                return ExecutionResult.failed().errorMsg("执行脚本失败:" + exeRs).build();
            }
        } catch (TimeoutException e) {
            // The watch is stopped here so the elapsed time can be logged. The finally block
            // checks isRunning because Spring's StopWatch throws when stop is called on a watch
            // that is not running.
            stopWatch.stop();
            log.error("执行脚本超时,耗时：{} 秒", stopWatch.getTotalTimeSeconds());
            return ExecutionResult.failed().errorMsg("执行脚本超时").build();
        } catch (Exception e) {
            log.error("执行脚本出错:", e);
            return ExecutionResult.failed().errorMsg("执行脚本错误:" + e.getMessage()).build();
        } finally {
            if (stopWatch.isRunning()) {
                stopWatch.stop();
            }
            // Closed on every outcome; a failure to close is only logged and does not change the
            // result.
            try {
                shellSession.close();
            } catch (Exception e) {
                log.warn("关闭 shell session 失败:{}", e.getMessage());
            }
        }

        return ExecutionResult.success().build();
    }
}
