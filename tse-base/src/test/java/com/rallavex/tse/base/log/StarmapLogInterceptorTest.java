/*
 * Checks that the interceptor exposes the task instance id through TaskLoggerMDC while the task
 * body runs. It also checks that the interceptor records this host's address under INSTANCE_IP in
 * an instance created with no params, and that the MDC is empty again once onAfter has run.
 */
package com.rallavex.tse.base.log;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.tse.common.util.IpUtils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class StarmapLogInterceptorTest {

    @Test
    void taskInstanceWithoutParamsEndsWithItsIpAndTheMdcIsClearedAfter() {
        TaskExecutionContext tec = new TaskExecutionContext();
        tec.setTaskInstance(new TaskInstance());
        tec.getTaskInstance().setId(5L);
        StarmapLogInterceptor interceptor = new StarmapLogInterceptor();

        // The hooks are called in lifecycle order: beforeExecute, execute, onComplete, then
        // onAfter, and the final MDC check comes after onAfter.
        interceptor.beforeExecute(tec);
        ExecutionResult result = interceptor.execute(ctx -> {
            assertEquals(5L, TaskLoggerMDC.getTaskInstanceId());
            return ExecutionResult.success().build();
        }, tec);
        interceptor.onComplete(tec, result);
        interceptor.onAfter(tec, result);

        assertEquals(IpUtils.getLocalAddress(), tec.getTaskInstance().getParam().get(StarmapLogInterceptor.INSTANCE_IP));
        assertNull(TaskLoggerMDC.getTaskInstanceId());
    }
}
