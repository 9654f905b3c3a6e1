/*
 * Runs a jar-based Java task as an external process and reports the outcome as an ExecutionResult.
 * executeTask checks that a resource code is set, delegates to executeJava, turns any exception
 * into a failure, and always tries to clear the task home afterwards. executeJava downloads the
 * jar resource for the task's tenant and copies it into the task home. It then builds a shell
 * command line, writes it to start.sh and runs that script with sh. Only a zero exit code counts
 * as success.
 */
package com.rallavex.tse.tasks.java;

import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.tse.base.core.ApplicationTaskConfig;
import com.rallavex.tse.base.core.TaskFileManager;
import com.rallavex.tse.base.log.TaskLogCollectExecutorService;
import com.rallavex.tse.base.resource.ResourceManager;
import com.rallavex.tse.base.task.DataBasedTaskProcessor;
import com.rallavex.tse.base.task.TaskParamTransfer;
import com.rallavex.tse.common.util.executor.RuntimeProcess;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

@Component
public class JavaTaskProcessor extends DataBasedTaskProcessor<JavaTaskData> {

    private static final Logger log = LoggerFactory.getLogger(JavaTaskProcessor.class);

    public static final String JAVA_TASK_TYPE = "JAVA";

    @Resource
    private ApplicationTaskConfig applicationTaskConfig;

    @Resource
    private TaskFileManager taskFileManager;

    @Resource
    private ResourceManager resourceManager;

    @Resource
    private TaskLogCollectExecutorService taskLogCollectExecutorService;

    /**
     * Ties this processor to the "JAVA" task type string, which is separate from the JAVA value of
     * JavaTaskType.
     */
    public Set<String> supportTaskType() {
        return Collections.singleton(JAVA_TASK_TYPE);
    }

    /**
     * Returns true for every context, whatever it holds.
     */
    public boolean parallel(TaskExecutionContext tec) {
        return true;
    }

    @Override
    protected ExecutionResult executeTask(TaskExecutionContext ctx, JavaTaskData javaTaskData, TaskParamTransfer paramTransfer) {

        ExecutionResult executionResult ;

        // A blank resource code fails before any files are created in the task home.
        if (StringUtils.isBlank(javaTaskData.getResourceCode())) {
            log.info("执行jar为空!");
            return ExecutionResult.failed().errorMsg("执行脚本为空").build();
        }

        log.info("当前工作空间: {}", taskFileManager.getHome());

        try {
            executionResult = executeJava(ctx, javaTaskData, paramTransfer);
        } catch (Exception e) {
            executionResult = ExecutionResult.failed().errorMsg(e.getMessage()).build();
        } finally {
            // Clean-up errors are logged and swallowed, so they never replace the result computed
            // above.
            try {
                taskFileManager.clearTaskHome(ctx);
            } catch (Exception e) {
                log.warn("清理文件:{}", e.getMessage());
            }
        }

        return executionResult;
    }

    private ExecutionResult executeJava(TaskExecutionContext ctx, JavaTaskData javaTaskData, TaskParamTransfer paramTransfer) {

        // Only the JAR type is accepted; a null type fails here too, because Objects.equals(null,
        // JAR) is false.
        if (!Objects.equals(javaTaskData.getType(), JavaTaskData.JavaTaskType.JAR)) {
            return ExecutionResult.failed().errorMsg("不支持java 任务类型" + javaTaskData.getType()).build();
        }

        File executeJar = null;
        try {
            File contentFile = this.resourceManager.downloadResourceFile(ctx.getTask().getTenantId(), javaTaskData.getResourceCode());
            if (contentFile == null) {
                log.error("资源文件[{}]不存在", javaTaskData.getResourceCode());
                return ExecutionResult.failed().errorMsg(String.format("资源文件[%s]不存在", javaTaskData.getResourceCode())).build();
            }

            // The jar keeps its downloaded file name but sits inside the task home, so the
            // clean-up in executeTask removes this copy.
            executeJar = new File(taskFileManager.createTaskHome(ctx), contentFile.getName());
            this.taskFileManager.copyFile(contentFile, executeJar);
        } catch (IOException e) {
            log.error("资源文件下载失败:", e);
            return ExecutionResult.failed().errorMsg(String.format("资源文件下载失败: %s , %s", javaTaskData.getResourceCode(), e.getMessage())).build();
        }

        File taskHome = this.taskFileManager.createTaskHome(ctx);

        log.info("工作目录：{}", taskHome);

        StringBuilder shCmd = new StringBuilder();

        // A non-null start command is used as given, even when it is empty; only null falls back
        // to plain "java".
        if (Objects.nonNull(javaTaskData.getStartCmd())) {
            shCmd.append(javaTaskData.getStartCmd());
        } else {
            shCmd.append("java");
        }

        // Example: vmParam "-Xmx512m" with no placeholders and javaParam "a b" give "java -Xmx512m
        // -jar /abs/app.jar a b". The doubled space before -jar does not matter to sh.
        if (StringUtils.isNotEmpty(javaTaskData.getVmParam())) {
            // Placeholders are resolved against the context params before the text goes into the
            // command line.
            String replacedVm = paramTransfer.replaceHolder(javaTaskData.getVmParam(), ctx.getParams());
            shCmd.append(" ").append(replacedVm).append(" ");
        }

        shCmd.append(" -jar ").append(executeJar.getAbsolutePath());

        if (StringUtils.isNotEmpty(javaTaskData.getJavaParam())) {
            String replacedParam = paramTransfer.replaceHolder(javaTaskData.getJavaParam(), ctx.getParams());
            shCmd.append(" ").append(replacedParam);
        }

        log.info("执行脚本为:{}", shCmd);

        log.info("开始执行......");

        StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();
            File javaStartShell = new File(taskHome, "start.sh");
            if (javaStartShell.exists()) {
                javaStartShell.delete();
            }

            try {
                this.taskFileManager.writeToFile(javaStartShell, shCmd.toString(), true);
            } catch (IOException e) {
                return ExecutionResult.failed().errorMsg(String.format("将代码写入到文件失败:%s", e.getMessage())).build();
            }

            // The command runs through sh so that the argument strings are split by the shell
            // rather than passed as one argument.
            final RuntimeProcess process = new RuntimeProcess(Arrays.asList("sh", javaStartShell.getAbsolutePath()), this.taskLogCollectExecutorService, true);
            // Each output line of the child process is copied into this logger.
            process.addInputListener(logLine -> log.info(logLine));
            process.start();
            final int exeRs = process.waitFor();
            // The exit code is reported in the error message so that a failing jar can be told
            // apart from a script that failed to start.
            if (exeRs != 0) {
                log.info("执行脚本失败，退出码:{}", exeRs);
                return ExecutionResult.failed().errorMsg("执行脚本失败:" + exeRs).build();
            }
        } catch (InterruptedException ie) {
            log.error("执行脚本被中断");
            return ExecutionResult.failed().errorMsg("执行脚本被中断").build();
        } catch (Exception e) {
            log.error("执行脚本出错:", e);
            return ExecutionResult.failed().errorMsg("执行脚本错误:" + e.getMessage()).build();
        } finally {
            // The elapsed time is logged on every path through this block, including the failure
            // returns.
            stopWatch.stop();
            log.info("执行结束,耗时：{} 秒", stopWatch.getTotalTimeSeconds());
        }

        return ExecutionResult.success().build();

    }

}
