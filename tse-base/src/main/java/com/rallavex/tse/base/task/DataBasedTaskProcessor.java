/*
 * Base for task processors whose per-task settings come as task data converted into a typed object
 * P. The constructor finds P from the subclass's generic declaration, and parallel and execute
 * each convert the task's data into P through fastjson. execute builds a TaskParamTransfer from
 * that object and the context, logs workflow and input parameters, and delegates to the subclass's
 * executeTask. It then logs output parameters and returns the subclass's result.
 */
package com.rallavex.tse.base.task;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.task.TaskProcessor;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.core.model.data.BaseTaskData;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据不同数据类型进行不同任务的执行
 *
 * @param <P>
 */
public abstract class DataBasedTaskProcessor<P extends BaseTaskData> implements TaskProcessor {

    private static final Logger log = LoggerFactory.getLogger(DataBasedTaskProcessor.class);
    /**
     * Type argument of the concrete subclass, used as the fastjson conversion target.
     */
    private final Type pClass;

    public DataBasedTaskProcessor() {
        // Requires a subclass that directly extends this class with a type argument: a class
        // declared as extends DataBasedTaskProcessor<SomeData> gets pClass SomeData. If the
        // generic superclass is not parameterized, this cast throws ClassCastException.
        ParameterizedType type = (ParameterizedType) this.getClass().getGenericSuperclass();
        if (type != null && type.getActualTypeArguments() != null && type.getActualTypeArguments().length >= 1) {
            pClass = type.getActualTypeArguments()[0];
        } else {
            pClass = BaseTaskData.class;
        }
    }

    @Override
    public boolean parallel(TaskExecutionContext tec) {
        P baseTaskData = new JSONObject(tec.getTask().getData()).toJavaObject(pClass);
        //判断当前任务是否是串行任务
        if (Objects.nonNull(baseTaskData) && Objects.equals(baseTaskData.getParallel(), false)) {
            return false;
        }
        return TaskProcessor.super.parallel(tec);
    }


    @Override
    public void init(TaskExecutionContext taskExecutionContext) {

    }


    @Override
    public ExecutionResult execute(TaskExecutionContext ctx) {
        // The task data is converted again here; nothing is kept from the conversion done in
        // parallel.
        P taskData = new JSONObject(ctx.getTask().getData()).toJavaObject(pClass);
        TaskParamTransfer taskParamTransfer = new TaskParamTransfer(taskData, ctx);
        Map<String, Object> processParams = taskParamTransfer.getProcessParams(ctx.getParams());

        //打印工作流参数
        if (CollectionUtils.isNotEmpty(processParams)) {
            log.info("工作流参数:");
            for (Map.Entry<String, Object> param : processParams.entrySet()) {
                log.info("{} : {}", param.getKey(), param.getValue());
            }
        }
        //获取所有输入参数
        Map<String, Object> inputParams = taskParamTransfer.getInputParams(ctx.getParams());
        if (CollectionUtils.isNotEmpty(inputParams)) {
            log.info("所有输入参数:");
            for (Map.Entry<String, Object> param : inputParams.entrySet()) {
                log.info("{} : {}", param.getKey(), param.getValue());
            }
        }
        //执行任务
        ExecutionResult result = executeTask(ctx, taskData, taskParamTransfer);

        // Output parameters are read only after executeTask returns; if it throws, the exception
        // propagates and this logging is skipped.
        Map<String, Object> taskOutputParam = taskParamTransfer.getTaskOutputParam(ctx);
        if (CollectionUtils.isNotEmpty(taskOutputParam)) {
            log.info("输出参数");
            for (Map.Entry<String, Object> param : taskOutputParam.entrySet()) {
                log.info("{} : {}", param.getKey(), param.getValue());
            }
        }
        return result;
    }


    /**
     * 执行任务
     *
     * @param ctx
     * @param taskData
     * @param taskParamTransfer
     * @return
     */
    protected abstract ExecutionResult executeTask(TaskExecutionContext ctx, P taskData,
                                                   TaskParamTransfer taskParamTransfer);


}
