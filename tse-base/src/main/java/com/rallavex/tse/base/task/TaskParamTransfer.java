/*
 * Resolves the parameters a task run sees and records what the task produces. The constructor
 * gathers task input and output definitions plus process-level input definitions, and fixes system
 * values and tenant global config once. getParams later layers these over the execution param's
 * process and custom maps, and replaceHolder substitutes the result into text. setOutputParam
 * extracts values from a task result into the custom params under a per-task key, where
 * getInputParams finds them by prefix.
 */
package com.rallavex.tse.base.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskExecutionParam;
import com.rallavex.tse.base.resource.TenantHolder;
import com.rallavex.tse.common.util.DateFormatUtil;
import com.rallavex.tse.common.util.DatePlaceHoldUtils;
import com.rallavex.tse.core.model.data.BaseTaskData;
import com.rallavex.tse.core.model.data.ParamDefinition;
import com.rallavex.tse.core.model.data.ParamDefinitionType;
import com.rallavex.tse.core.model.param.ParamExtractor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskParamTransfer {

    private static final Logger log = LoggerFactory.getLogger(TaskParamTransfer.class);

    /**
     * Formatted with a task id to key each task's output map in the custom params, e.g. task 42
     * gives OUTPUT_PARAM_42.
     */
    public static final String OUTPUT_PARAM = "OUTPUT_PARAM_%s";

    public static final String PROCESS_DATA = "PROCESS_DATA";

    public static final String PROCESS_INPUT_PARAMS = "inputParams";

    /**
     * Filled once by initSystemParam and copied as the lowest layer of every getParams result; the
     * map itself is mutable and public.
     */
    public final Map<String, Object> systemParams;

    /**
     * Process-level definitions gathered in the constructor; they are resolved after inputParams
     * in getParams, so they win on equal names.
     */
    private final List<ParamDefinition> processInputParams;

    private final List<ParamDefinition> inputParams;

    private final List<ParamDefinition> outputParams;

    /**
     * Loaded per tenant in initSystemParam; getParams iterates it without a null check, so it must
     * be non-null.
     */
    private Map<String, Object> tenantGlobalConfig;

    public TaskParamTransfer(BaseTaskData baseTaskData, TaskExecutionContext ctx) {
        this.inputParams = new ArrayList<>();
        this.outputParams = new ArrayList<>();
        this.processInputParams = new ArrayList<>();
        this.systemParams = new HashMap<>();
        // 初始化系统预置参数
        initSystemParam(ctx);
        if (CollectionUtils.isNotEmpty(baseTaskData.getInputParams())) {
            inputParams.addAll(baseTaskData.getInputParams());
        }
        if (CollectionUtils.isNotEmpty(baseTaskData.getOutputParams())) {
            outputParams.addAll(baseTaskData.getOutputParams());
        }

        // Process-level definitions come in two shapes: each process map may hold a PROCESS_DATA
        // object with an inputParams array, and a process map keyed PROCESS_DATA may hold
        // inputParams directly; both feed the same list, so duplicates are kept.
        Map<String, Map<String, Object>> processParams = ctx.getParams().getProcessParams();
        for (Map.Entry<String, Map<String, Object>> processParam : processParams.entrySet()) {
            Object processInputParams = processParam.getValue().get(PROCESS_DATA);
            if (Objects.nonNull(processInputParams)) {
                // Converting through toJSON lets the entry be a bean or a map; the cast expects it
                // to become an object, not an array.
                JSONObject processData = (JSONObject)JSONObject.toJSON(processInputParams);
                JSONArray inputParamArray = processData.getJSONArray(PROCESS_INPUT_PARAMS);
                if (CollectionUtils.isNotEmpty(inputParamArray)) {
                    List<ParamDefinition> paramDefinitions = inputParamArray.toJavaList(ParamDefinition.class);
                    this.processInputParams.addAll(paramDefinitions);
                }
            }
        }
        Map<String, Object> processData = processParams.get(PROCESS_DATA);
        if (CollectionUtils.isNotEmpty(processData)) {
            Object processInputParams = processData.get(PROCESS_INPUT_PARAMS);
            if (Objects.nonNull(processInputParams)) {
                // Round-trips through a JSON string so any list form of the value parses into
                // ParamDefinition objects.
                List<ParamDefinition> paramDefinitions = JSONObject.parseArray(JSONObject.toJSONString(processInputParams),
                    ParamDefinition.class);
                this.processInputParams.addAll(paramDefinitions);
            }
        }
    }

    private void initSystemParam(TaskExecutionContext ctx) {
        // system.datetime is the override date from the process params when one exists, else the
        // task instance creation time; DATE placeholders resolve against it.
        Date overrideSystemDate = getOverrideSystemDate(ctx);
        if (Objects.isNull(overrideSystemDate)) {
            systemParams.put("system.datetime", ctx.getTaskInstance().getGmtCreate());
        } else {
            systemParams.put("system.datetime", overrideSystemDate);
        }
        systemParams.put("system.task.id", ctx.getTaskInstance().getTaskId());
        systemParams.put("system.taskInstance.id", ctx.getTaskInstance().getId());
        systemParams.put("system.process.id", ctx.getTaskInstance().getProcessId());
        // Ids are sorted before joining so the value is stable, e.g. ids 7 and 3 give "3,7".
        systemParams.put("system.processInstance.id",
            ctx.getTaskInstance().getProcessInstanceIds().stream()
            .sorted()
            .map(String::valueOf)
            .collect(Collectors.joining(",")));
        this.tenantGlobalConfig = TenantHolder.getTenantGlobalConfig(ctx.getTask().getTenantId());
    }

    private Date getOverrideSystemDate(TaskExecutionContext ctx) {
        // Returns the override from the first process map, in iteration order, whose
        // system.datetime.override reads as a date; null if none does.
        for (Map.Entry<String, Map<String, Object>> processParam : ctx.getParams().getProcessParams().entrySet()) {
            JSONObject params = new JSONObject(processParam.getValue());
            if (CollectionUtils.isNotEmpty(params)) {
                Date overrideDate = params.getDate("system.datetime.override");
                if (Objects.nonNull(overrideDate)) {
                    return overrideDate;
                }
            }
        }
        return null;
    }

    /**
     * Each ${name} in content is replaced by the value from getParams; dates use the
     * YYYYMMDD_HHMMSS_3 format and other values String.valueOf, so a null value becomes the text
     * null. Placeholders with no matching key stay as they are.
     */
    public String replaceHolder(String content, TaskExecutionParam taskExecutionParam) {
        Map<String, Object> params = getParams(taskExecutionParam);
        String placer;
        for (Map.Entry<String, Object> p : params.entrySet()) {
            if (p.getValue() instanceof Date) {
                placer = DateFormatUtil.Format.YYYYMMDD_HHMMSS_3.format((Date)p.getValue());
            } else {
                placer = String.valueOf(p.getValue());
            }
            content = content.replace(String.format("${%s}", p.getKey()), placer);
        }
        return content;
    }

    /**
     * Merges every process map into one object; when two maps share a key, the one iterated last
     * wins.
     */
    public JSONObject getProcessParams(TaskExecutionParam taskExecutionParam) {
        JSONObject processParam = new JSONObject();
        for (Map.Entry<String, Map<String, Object>> processParamEntry : taskExecutionParam.getProcessParams()
            .entrySet()) {
            processParam.putAll(processParamEntry.getValue());
        }
        return processParam;
    }

    public JSONObject getInputParams(TaskExecutionParam taskExecutionParam) {
        Map<String, Map<String, Object>> customParams = taskExecutionParam.getCustomParams();
        JSONObject jsonObject = new JSONObject();
        // 输出参数的键是 OUTPUT_PARAM 按任务id格式化后的结果，这里按其公共前缀匹配
        String outputParamPrefix = String.format(OUTPUT_PARAM, "");
        for (Map.Entry<String, Map<String, Object>> params : customParams.entrySet()) {
            // Empty output maps are skipped; matching maps are merged, so equal names from
            // different tasks overwrite each other in iteration order.
            if (params.getKey().startsWith(outputParamPrefix) && CollectionUtils.isNotEmpty(params.getValue())) {
                jsonObject.putAll(params.getValue());
            }
        }
        return jsonObject;
    }

    /**
     * Layers, lowest to highest: system params, task input definitions, process input definitions,
     * then tenant global config for any key absent from the merged process params. For example a
     * global key region overrides a defined region unless region also appears in the process
     * params.
     */
    public Map<String, Object> getParams(TaskExecutionParam taskExecutionParam) {
        JSONObject processParam = new JSONObject();
        for (Map.Entry<String, Map<String, Object>> processParamEntry : taskExecutionParam.getProcessParams()
            .entrySet()) {
            processParam.putAll(processParamEntry.getValue());
        }
        JSONObject deliverParams = getInputParams(taskExecutionParam);

        Map<String, Object> definedParam = new HashMap<>(systemParams);

        //先设置任务输入的参数
        definedParam.putAll(parseParamFromParamDefinitions(inputParams, deliverParams, processParam));
        //再设置发布计划的参数
        definedParam.putAll(parseParamFromParamDefinitions(processInputParams, deliverParams, processParam));
        for (Map.Entry<String, Object> globalConfig : tenantGlobalConfig.entrySet()) {
            if (!processParam.containsKey(globalConfig.getKey())) {
                definedParam.put(globalConfig.getKey(), globalConfig.getValue());
            }
        }
        return definedParam;
    }

    public Map<String, Object> parseParamFromParamDefinitions(List<ParamDefinition> paramDefinitions,
        JSONObject deliverParams, JSONObject processParam) {
        // Definitions whose value resolves to null are left out, so a lower layer in getParams
        // keeps its value for that name.
        Map<String, Object> definedParams = new HashMap<>(paramDefinitions.size());
        for (ParamDefinition paramDefinition : paramDefinitions) {
            // A value from upstream task output wins over one from the process parameters, which
            // are then not looked up.
            Object value = Optional.ofNullable(parseParam(deliverParams, paramDefinition))
                .orElseGet(() -> parseParam(processParam, paramDefinition));
            // 如果参数没有值，则用默认值。
            if (value == null && StringUtils.isNotEmpty(paramDefinition.getDefaultValue())) {
                // The default is the stored string, so a DATE default can still be an expression
                // evaluated below.
                value = paramDefinition.getDefaultValue();
            }
            if (value != null) {
                // DATE strings are evaluated in two ways: a bare date placeholder is resolved
                // against system.datetime, while one wrapped as $[...] is resolved against the
                // current clock; other strings pass through unchanged.
                if (paramDefinition.getType() == ParamDefinitionType.DATE && value instanceof String) {
                    if (DatePlaceHoldUtils.matchDatePlace((String)value)) {
                        value = DatePlaceHoldUtils.getFormatBizDate((Date)systemParams.get("system.datetime"),
                            (String)value);
                    } else {
                        String currentDateTimeExpr = getCurrentDateTimeExpr((String)value);
                        if (currentDateTimeExpr != null) {
                            // 如果这里发现是date类型，且使用表达式来计算，那么就转像一个表达式，然后把表达式结果返回。
                            value = DatePlaceHoldUtils.getFormatBizDate(new Date(), currentDateTimeExpr);
                        }
                    }
                }
                definedParams.put(paramDefinition.getName(), value);
            }
        }
        return definedParams;
    }

    /**
     * Strips a $[ and ] wrapper, e.g. "$[x]" gives "x", and returns the inner text only if it is a
     * date placeholder; otherwise null.
     */
    private String getCurrentDateTimeExpr(String value) {
        if (value.startsWith("$[") && value.endsWith("]")) {
            String substring = value.substring(2, value.length() - 1);
            if (DatePlaceHoldUtils.matchDatePlace(substring)) {
                return substring;
            }
        }
        return null;
    }

    private Object parseParam(JSONObject outputParam, ParamDefinition paramDefinition) {
        // Reads the named value converted to the definition's type; an absent name gives null,
        // which lets the caller fall back.
        return outputParam.getObject(paramDefinition.getName(), paramDefinition.getType().getType());
    }

    public Map<String, Object> getSystemParams() {
        return systemParams;
    }

    /**
     * Caches one extractor per output name, so the expression first seen for a name is reused on
     * later calls of this instance.
     */
    private final Map<String, ParamExtractor> paramExtractorMap = new HashMap<>();

    /**
     * Builds this task's output map and stores it under OUTPUT_PARAM_<taskId> in the custom
     * params, replacing any earlier one; with no output definitions nothing is stored.
     */
    public void setOutputParam(Object object, TaskExecutionContext ctx) {
        Map<String, Object> outputParam = new JSONObject();

        // 这里请求结果是多样化的：可能是JSON，可能是字符串，也有可能是文件。
        Object param = JSONObject.toJSON(object);

        // 如果没有定义输出参数，则直接返回
        if (CollectionUtils.isEmpty(outputParams)) {
            return;
        }

        //如果返回结果是个JSON对象，那么使用outputParams中的定义配置去获取
        if (param instanceof JSON) {
            for (ParamDefinition pd : outputParams) {
                //任务定义了抽取表达式，则走抽取表达式的逻辑
                if (StringUtils.isNotBlank(pd.getExpression())) {
                    ParamExtractor paramExtractor = paramExtractorMap.computeIfAbsent(pd.getName(),
                        s -> new ParamExtractor(pd.getExpression()));
                    Object extract = paramExtractor.extract(param);
                    outputParam.put(pd.getName(), extract);
                }
            }
        } else {    //如果不是JSON，则根据输出参数定义配置的名称，后续取用的时候需要根据名称来取用
            for (ParamDefinition pd : outputParams) {
                //任务定义了抽取表达式，则走抽取表达式的逻辑
                if (StringUtils.isNotBlank(pd.getExpression())) {
                    ParamExtractor paramExtractor = paramExtractorMap.computeIfAbsent(pd.getName(),
                        s -> new ParamExtractor(pd.getExpression()));
                    Object extract = paramExtractor.extract(param);
                    outputParam.put(pd.getName(), extract);
                } else {
                    // Without an expression the whole raw result, not its JSON form, is stored
                    // under the name.
                    outputParam.put(pd.getName(), object);
                }
            }
        }
        ctx.getParams().getCustomParams().put(String.format(OUTPUT_PARAM, ctx.getTaskId()), outputParam);
    }

    /**
     * Reads back the map stored by setOutputParam; null before it runs or when there are no output
     * definitions.
     */
    public Map<String, Object> getTaskOutputParam(TaskExecutionContext ctx) {
        return ctx.getParams().getCustomParams().get(String.format(OUTPUT_PARAM, ctx.getTaskId()));
    }
}
