/*
 * Maps each task operation (init, execute, parallel, checkComplete, after, stop) and the status
 * and supported-type queries onto WorkerTaskManager, passing the TaskExecutionContext taken from
 * the JSON request body. Results come back wrapped in a success RestResult. For execute,
 * checkComplete and stop, any throwable in the result is first replaced by a
 * RemoteTaskExecuteException that holds only its message.
 */
package com.rallavex.tse.worker.controller;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.tse.core.model.RemoteTaskExecuteException;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.model.worker.WorkerTaskStatus;
import com.rallavex.tse.worker.task.WorkerTaskManager;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("worker/task")
public class WorkerTaskController {
    @Resource
    private WorkerTaskManager workerTaskManager;

    @GetMapping("/status")
    public RestResult<WorkerTaskStatus> getWorkTasksStatus(){
        return RestResult.success(workerTaskManager.getWorkTaskStatus());
    }

    /**
     * Although it is mapped to POST, this endpoint only reads the set of task type names that the
     * manager reports as supported.
     */
    @PostMapping("/supportTaskType")
    public RestResult<Set<String>> supportTaskType() {
        return RestResult.success(workerTaskManager.supportTaskType());
    }

    @PostMapping("init")
    public RestResult init(@RequestBody TaskExecutionContext taskExecutionContext) {
        workerTaskManager.init(taskExecutionContext);
        return RestResult.success();
    }

    /**
     * Expects the manager not to return null here. A null result would throw on getThrowable and
     * reach ControllerExceptionAdvice, which reports it as a generic TASK_ERROR.
     */
    @PostMapping("execute")
    public RestResult<ExecutionResult> execute(@RequestBody TaskExecutionContext taskExecutionContext) {
        ExecutionResult executionResult = workerTaskManager.execute(taskExecutionContext);
        // Replacing the throwable keeps only its message. The original exception class, cause and
        // stack trace are not sent back, so the caller sees a RemoteTaskExecuteException with the
        // same text.
        if (Objects.nonNull(executionResult.getThrowable())) {
            RemoteTaskExecuteException remote = new RemoteTaskExecuteException(executionResult.getThrowable().getMessage());
            executionResult.setThrowable(remote);
        }
        return RestResult.success(executionResult);
    }

    @PostMapping("parallel")
    public RestResult<Boolean> parallel(@RequestBody TaskExecutionContext taskExecutionContext) {
        return RestResult.success(workerTaskManager.parallel(taskExecutionContext));
    }

    @PostMapping("checkComplete")
    public RestResult<ExecutionResult> checkComplete(@RequestBody TaskExecutionContext tec) {
        ExecutionResult executionResult = workerTaskManager.checkComplete(tec);
        // Applies the same message-only wrapping as execute to the completion check result.
        if (Objects.nonNull(executionResult.getThrowable())) {
            RemoteTaskExecuteException remote = new RemoteTaskExecuteException(executionResult.getThrowable().getMessage());
            executionResult.setThrowable(remote);
        }
        return RestResult.success(executionResult);
    }

    @PostMapping("after")
    public RestResult after(@RequestBody JSONObject data) {
        // The body must be a JSON object that carries the context under tec and the prior
        // ExecutionResult under result. Each is converted to its own type separately before both
        // are passed to after.
        TaskExecutionContext tec = data.getObject("tec", TaskExecutionContext.class);
        ExecutionResult executionResult = data.getObject("result", ExecutionResult.class);
        workerTaskManager.after(tec, executionResult);
        return RestResult.success();
    }

    @PostMapping("stop")
    public RestResult<ExecutionResult> stop(@RequestBody TaskExecutionContext tec) {
        ExecutionResult executionResult = workerTaskManager.stop(tec);
        if (Objects.nonNull(executionResult.getThrowable())) {
            RemoteTaskExecuteException remote = new RemoteTaskExecuteException(executionResult.getThrowable().getMessage());
            executionResult.setThrowable(remote);
        }
        return RestResult.success(executionResult);
    }
}
