/*
 * Tests how TaskParamTransfer resolves ${name} placeholders and parameter values from several
 * sources: system values, input defaults, process params, tenant global config and upstream task
 * outputs. A static Spring context with a mocked ResourceManager is installed through
 * TenantHolder, so tenant lookups work without a real resource store. Helpers build parameter
 * definitions, a context for task 7 and instance 70, and task data. Output values are then
 * computed from a task result and written back into the context's custom params.
 */
package com.rallavex.tse.base.task;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.tse.base.resource.ResourceManager;
import com.rallavex.tse.base.resource.TenantHolder;
import com.rallavex.tse.core.model.Tenant;
import com.rallavex.tse.core.model.data.BaseTaskData;
import com.rallavex.tse.core.model.data.ParamDefinition;
import com.rallavex.tse.core.model.data.ParamDefinitionType;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class TaskParamTransferTest {

    @BeforeAll
    static void tenants() {
        // The mock knows only tenant t1; any other id gets Mockito's default null from getTenant,
        // which is how the "none" contexts run with no tenant config.
        ResourceManager resourceManager = mock(ResourceManager.class);
        Tenant tenant = new Tenant();
        tenant.setGlobalConfig(new JSONObject().fluentPut("t", "tenant-t").fluentPut("k", "tenant-k"));
        when(resourceManager.getTenant("t1")).thenReturn(tenant);
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(ResourceManager.class, () -> resourceManager);
        // A GenericApplicationContext serves beans only after refresh, so refresh comes before the
        // context is handed to TenantHolder.
        context.refresh();
        new TenantHolder().setApplicationContext(context);
    }

    /**
     * Builds a definition with no expression; callers set one where an output must be computed.
     */
    static ParamDefinition def(String name, ParamDefinitionType type, String defaultValue) {
        ParamDefinition definition = new ParamDefinition();
        definition.setName(name);
        definition.setType(type);
        definition.setDefaultValue(defaultValue);
        return definition;
    }

    static TaskExecutionContext ctx(String tenantId, String gmtCreate) throws Exception {
        TaskExecutionContext ctx = new TaskExecutionContext();
        ctx.setTaskId(7L);
        Task task = new Task();
        task.setTenantId(tenantId);
        ctx.setTask(task);
        TaskInstance instance = new TaskInstance();
        instance.setId(70L);
        instance.setTaskId(7L);
        // The ids are given as 9 then 3, and the expected system.processInstance.id value "3,9"
        // shows they come out sorted and comma-joined.
        instance.setProcessInstanceIds(Arrays.asList(9L, 3L));
        // gmtCreate supplies the system date used by DATE defaults: 2024-03-10 makes yyyyMMdd-1
        // resolve to 20240309.
        instance.setGmtCreate(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(gmtCreate));
        ctx.setTaskInstance(instance);
        return ctx;
    }

    static BaseTaskData data(List<ParamDefinition> input, List<ParamDefinition> output) {
        BaseTaskData data = new BaseTaskData();
        data.setInputParams(input);
        data.setOutputParams(output);
        return data;
    }

    @Test
    void valuesTakeSystemThenInputThenProcessThenTenant() throws Exception {
        TaskExecutionContext ctx = ctx("t1", "2024-03-10 12:00");
        // Beside the plain entry p1, the PROCESS_DATA entry carries process-level input
        // definitions under PROCESS_INPUT_PARAMS.
        ctx.getParams().getProcessParams().put("p1", new JSONObject().fluentPut("k", "proc-k"));
        ctx.getParams().getProcessParams().put(TaskParamTransfer.PROCESS_DATA, new JSONObject().fluentPut(
                TaskParamTransfer.PROCESS_INPUT_PARAMS, Collections.singletonList(def("a", ParamDefinitionType.STRING, "proc-a"))));
        List<ParamDefinition> input = Arrays.asList(def("a", ParamDefinitionType.STRING, "in-a"),
                def("b", ParamDefinitionType.STRING, "in-b"), def("t", ParamDefinitionType.STRING, "in-t"),
                def("k", ParamDefinitionType.STRING, null));

        TaskParamTransfer transfer = new TaskParamTransfer(data(input, null), ctx);

        // Traced result: a takes the process-level default proc-a over its own in-a, and b has
        // only in-b. t takes tenant-t from the tenant config over in-t. k has no default and takes
        // proc-k from p1 rather than tenant-k. The task id is 7, and the process instance ids give
        // 3,9.
        assertEquals("proc-a/in-b/tenant-t/proc-k/7/3,9",
                transfer.replaceHolder("${a}/${b}/${t}/${k}/${system.task.id}/${system.processInstance.id}", ctx.getParams()));
    }

    @Test
    void datePlaceholdersResolveAgainstSystemDateOrNow() throws Exception {
        // d1 is relative to the system date, d2 in $[...] form is relative to now, and d3 is not a
        // pattern, so it is kept as written.
        List<ParamDefinition> input = Arrays.asList(def("d1", ParamDefinitionType.DATE, "yyyyMMdd-1"),
                def("d2", ParamDefinitionType.DATE, "$[yyyy-MM-dd+1]"), def("d3", ParamDefinitionType.DATE, "plain"));
        TaskExecutionContext ctx = ctx("none", "2024-03-10 12:00");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        Map<String, Object> params = new TaskParamTransfer(data(input, null), ctx).getParams(ctx.getParams());
        assertEquals("20240309", params.get("d1"));
        // The expected d2 is computed from the clock, since it does not follow gmtCreate.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()), params.get("d2"));
        assertEquals("plain", params.get("d3"));

        // A system.datetime.override entry in the process params replaces the base date:
        // 2024-01-01 minus one day gives 20231231.
        ctx.getParams().getProcessParams().put("p1", new JSONObject().fluentPut("system.datetime.override", "2024-01-01"));
        params = new TaskParamTransfer(data(input, null), ctx).getParams(ctx.getParams());
        assertEquals("20231231", params.get("d1"));
    }

    @Test
    void upstreamOutputsAreInputsAndOutputsAreExtracted() throws Exception {
        TaskExecutionContext ctx = ctx("none", "2024-03-10 12:00");
        ctx.getParams().getProcessParams().put("p1", new JSONObject().fluentPut("up", "from-process"));
        // String.format(OUTPUT_PARAM, 1) builds the key an upstream task writes; its value
        // from-upstream wins over from-process for the input up.
        ctx.getParams().getCustomParams().put(String.format(TaskParamTransfer.OUTPUT_PARAM, 1), new JSONObject().fluentPut("up", "from-upstream"));
        ctx.getParams().getCustomParams().put("OTHER", new JSONObject().fluentPut("other", "x"));
        ParamDefinition total = def("total", ParamDefinitionType.NUMBER, null);
        total.setExpression("rs.total + 1");
        TaskParamTransfer transfer = new TaskParamTransfer(data(Collections.singletonList(
                def("up", ParamDefinitionType.STRING, null)), Arrays.asList(total, def("raw", ParamDefinitionType.STRING, null))), ctx);

        assertEquals("from-upstream", transfer.getParams(ctx.getParams()).get("up"));
        // Only the declared input, up, is returned here.
        assertEquals(Collections.singletonMap("up", "from-upstream"), transfer.getInputParams(ctx.getParams()));

        transfer.setOutputParam(new JSONObject().fluentPut("total", 2), ctx);
        // rs is the result {total: 2}, so rs.total + 1 gives 3 as a Long; raw, which has no
        // expression, is absent from this map.
        assertEquals(Collections.singletonMap("total", 3L), transfer.getTaskOutputParam(ctx));
        transfer = new TaskParamTransfer(data(null, Collections.singletonList(def("raw", ParamDefinitionType.STRING, null))), ctx);
        transfer.setOutputParam("text", ctx);
        // A plain String result fills the single output definition directly, and outputs are
        // stored in customParams under OUTPUT_PARAM_ plus the task id 7.
        assertEquals(Collections.singletonMap("raw", "text"), ctx.getParams().getCustomParams().get("OUTPUT_PARAM_7"));
    }
}
