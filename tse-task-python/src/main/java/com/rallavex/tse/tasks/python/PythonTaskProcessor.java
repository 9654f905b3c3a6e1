/*
 * Runs a Python task as a child process. executeTask rejects blank code, then executePython writes
 * the placeholder-replaced code into pythonCode.py in a per-task home directory. It then starts
 * the interpreter with -u, the script path and the replaced arguments, and sends each output line
 * to the log. A non-zero exit code, an interruption or an exception becomes a failed result. Once
 * executePython has been called, executeTask's finally block calls clearTaskHome on every outcome.
 */
package com.rallavex.tse.tasks.python;

import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.tse.base.core.TaskFileManager;
import com.rallavex.tse.base.log.TaskLogCollectExecutorService;
import com.rallavex.tse.base.task.DataBasedTaskProcessor;
import com.rallavex.tse.base.task.TaskParamTransfer;
import com.rallavex.tse.common.util.executor.RuntimeProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

@Component
public class PythonTaskProcessor extends DataBasedTaskProcessor<PythonTaskData> {

    private static final Logger log = LoggerFactory.getLogger(PythonTaskProcessor.class);

    /**
     * 任务类型
     */
    public static final String PYTHON_TASK_TYPE = "PYTHON";

    @Resource
    private TaskFileManager taskFileManager;

    @Resource
    private TaskLogCollectExecutorService taskLogCollectExecutorService;

    @Override
    public Set<String> supportTaskType() {
        return Collections.singleton(PYTHON_TASK_TYPE);
    }

    @Override
    public boolean parallel(TaskExecutionContext tec) {
        // Returns true for every context, whatever the task data.
        return true;
    }

    @Override
    protected ExecutionResult executeTask(TaskExecutionContext ctx, PythonTaskData pythonTaskData,
            TaskParamTransfer paramTransfer) {
        //要执行的代码为空
        if (StringUtils.isBlank(pythonTaskData.getCode())) {
            log.info("执行脚本为空!");
            // Blank code (null, empty or whitespace only) returns before the try, so clearTaskHome
            // is not called here and no task home has been created.
            return ExecutionResult.failed().errorMsg("执行脚本为空").build();
        }

        try {

            return executePython(ctx, pythonTaskData, paramTransfer);

        } catch (Exception e) {
            // Catches exceptions that escape executePython, such as one from createTaskHome, and
            // keeps only their message.
            return ExecutionResult.failed().errorMsg(e.getMessage()).build();
        } finally {
            // Runs after success, failure returns and caught exceptions alike, once executePython
            // has been entered.
            taskFileManager.clearTaskHome(ctx);
        }
    }

    private ExecutionResult executePython(TaskExecutionContext ctx, PythonTaskData pythonTaskData,
            TaskParamTransfer paramTransfer) {

        File taskHome = taskFileManager.createTaskHome(ctx);

        log.info("工作空间:{}", taskHome);
        File pythonCodeFile = new File(taskHome, "pythonCode.py");

        try {

            String replacedCode = paramTransfer.replaceHolder(pythonTaskData.getCode(), ctx.getParams());
            // The coding line declares UTF-8 source, which Python 2 needs before it accepts
            // non-ASCII characters in the script.
            String encodeCode = "# -*- coding: utf-8 -*-" + "\n" + replacedCode;
            taskFileManager.writeToFile(pythonCodeFile, encodeCode, true);
            log.info("创建py脚本:{},内容:" + "\n" + "{}", pythonCodeFile.getName(), encodeCode);

        } catch (IOException e) {
            // A write failure returns before any interpreter process starts.
            return ExecutionResult.failed().errorMsg(String.format("将代码写入到文件失败:%s", e.getMessage())).build();
        }

        // Falls back to "python", looked up on the PATH. Because isNotEmpty is used, a
        // whitespace-only startCmd is still taken as given.
        String startCmd = "python";
        if (StringUtils.isNotEmpty(pythonTaskData.getStartCmd())) {
            startCmd = pythonTaskData.getStartCmd();
        }

        // Starts a separate process, and its failure is only logged.
        printPythonVersion(startCmd);

        StopWatch stopWatch = new StopWatch();
        try {

            stopWatch.start();

            List<String> cmds = new ArrayList<>();
            cmds.add(startCmd);
            // -u turns off Python's output buffering, so lines reach the listener as they are
            // printed rather than when a buffer fills.
            cmds.add("-u");
            cmds.add(pythonCodeFile.getAbsolutePath());

            // 替换格式参数
            if (StringUtils.isNotEmpty(pythonTaskData.getExeParams())) {
                // A single-space split means "--n 10" yields "--n" and "10", while "a  b" yields
                // "a", "" and "b". Quoted values that contain spaces are also split apart.
                String[] params = pythonTaskData.getExeParams().split(" ");
                for (String param : params) {
                    cmds.add(paramTransfer.replaceHolder(param, ctx.getParams()));
                }
            }

            log.info("执行命令：{}", Arrays.toString(cmds.toArray()));

            RuntimeProcess runtimeProcess = new RuntimeProcess(cmds, taskLogCollectExecutorService, true);
            runtimeProcess.addInputListener(logLine -> log.info(logLine));
            runtimeProcess.start();

            // Blocks until the script exits. Only exit code 0 counts as success.
            int exeRs = runtimeProcess.waitFor();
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
            // Stops the timer on every outcome, so the elapsed time is logged for failed runs too.
            stopWatch.stop();
            log.info("执行脚本,耗时：{} 秒", stopWatch.getTotalTimeSeconds());
        }

        return ExecutionResult.success().build();
    }

    /**
     * Reads only standard output, line by line, then waits for the process to exit. An
     * IOException, for example from a missing command, or an interruption is logged and swallowed,
     * so the task carries on.
     */
    public static void printPythonVersion(String startCmd) {
        try {
            ProcessBuilder pb = new ProcessBuilder(startCmd, "--version");
            Process p = pb.start();

            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = in.readLine()) != null) {
                log.info(line);
            }
            in.close();
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            log.info("get python version error: {}", e.getMessage());
        }
    }
}
