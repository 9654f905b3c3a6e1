/*
 * Hooks into the starmap scheduler's task lifecycle to tag each task run for logging. Before
 * execution, on completion and after the run, it writes this host's address into the task
 * instance's parameter map. It binds the task instance id into the logging MDC when a task starts
 * or resumes through a callback, and clears it when the task hangs up or finishes. While the id is
 * bound, TaskLogFilter sees it on each log event from that thread and passes the event to
 * TaskLogCollector.
 */
package com.rallavex.tse.base.log;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.interceptor.Interceptor;
import com.rallavex.starmap.scheduler.interceptor.Invoker;
import com.rallavex.tse.common.util.IpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StarmapLogInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(StarmapLogInterceptor.class);

    /**
     * Parameter key under which the local address is stored in the task instance's param map.
     */
    public static final String INSTANCE_IP = "instanceIp";

    /**
     * 将本机IP放入到任务实例参数中
     *
     * @param executeContext 执行任务上下文
     */
    private void setIpToParam(TaskExecutionContext executeContext) {
        Map<String, Object> param = executeContext.getTaskInstance().getParam();
        // A task instance may arrive without a param map, so a new one is attached and the address
        // is not lost; otherwise the existing map is updated in place.
        if (Objects.isNull(param)) {
            param = new HashMap<>();
            executeContext.getTaskInstance().setParam(param);
        }
        param.put(INSTANCE_IP, IpUtils.getLocalAddress());
    }

    @Override
    public boolean beforeExecute(TaskExecutionContext executeContext) {
        setIpToParam(executeContext);
        return Interceptor.super.beforeExecute(executeContext);
    }

    @Override
    public ExecutionResult execute(Invoker invoker, TaskExecutionContext tec) {
        // The id is bound before the start message is logged, so this line itself carries the id
        // and lands in the task's log.
        TaskLoggerMDC.put(tec.getTaskInstance().getId());
        log.info("start to execute task id: {} , instanceId : {} tec : {}", tec.getTaskInstance().getId(), tec.getTaskId(), tec);
        return Interceptor.super.execute(invoker, tec);
    }

    @Override
    public void onHangUp(TaskExecutionContext executeContext) {
        // MDC is per thread, so clearing it when the task hangs up keeps this thread from tagging
        // later unrelated log lines with the task's id.
        TaskLoggerMDC.remove();
    }

    @Override
    public void onCallBack(TaskExecutionContext executeContext) {
        // Unlike execute, this hook tolerates a missing task instance, and then nothing is bound.
        if (Objects.nonNull(executeContext.getTaskInstance())) {
            TaskLoggerMDC.put(executeContext.getTaskInstance().getId());
        }
    }

    @Override
    public void onComplete(TaskExecutionContext tec, ExecutionResult executionResult) {
        setIpToParam(tec);
        log.info("task execute complete: {} , instanceId : {} , state :{} , tec : {}", tec.getTaskInstance().getId(), tec.getTaskId()
                , executionResult.getTaskExeStatus(), executionResult);
    }

    @Override
    public void onAfter(TaskExecutionContext executeContext, ExecutionResult executionResult) {
        setIpToParam(executeContext);
        // Cleared after the final hook so later work on this thread is not attributed to this
        // task.
        TaskLoggerMDC.remove();
    }
}
