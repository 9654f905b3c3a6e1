/*
 * Runs an HTTP task as up to three calls in a fixed order: the pre-request, then the main request,
 * then the post-request. Before each call is sent, executeTask runs replaceHolder on it, which
 * fills placeholders from the context params and rewrites the HttpTaskData's request objects in
 * place. doRequest then logs the call and hands its fields to the static doHttpRequest, which
 * builds and runs a Forest request. Only the main response's content is passed on as the task's
 * output parameter.
 */
package com.rallavex.tse.tasks.http;

import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.tse.base.task.DataBasedTaskProcessor;
import com.rallavex.tse.base.task.TaskParamTransfer;
import com.rallavex.tse.common.util.CollectionUtils;
import com.dtflys.forest.config.ForestConfiguration;
import com.dtflys.forest.http.ForestRequest;
import com.dtflys.forest.http.ForestRequestType;
import com.dtflys.forest.http.ForestResponse;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HttpTaskProcessor extends DataBasedTaskProcessor<HttpTaskData> {

    private static final Logger log = LoggerFactory.getLogger(HttpTaskProcessor.class);
    public static final String HTTP_TASK_TYPE = "HTTP";

    /**
     * Claims only the "HTTP" task type.
     */
    public Set<String> supportTaskType() {
        return Collections.singleton(HTTP_TASK_TYPE);
    }

    @Override
    protected ExecutionResult executeTask(TaskExecutionContext ctx, HttpTaskData httpTaskData, TaskParamTransfer paramTransfer) {
        HttpRequestData preRequest = httpTaskData.getPreRequest();
        // A failed pre-request ends the task at once, so the main request and the post-request are
        // never sent.
        if (preRequest != null) {
            log.info("执行前置请求");
            // 参数替换
            replaceHolder(preRequest, ctx, paramTransfer);
            if (!doRequest(preRequest).isSuccess()) {
                return ExecutionResult.failed().errorMsg("前置请求失败").build();
            }
        }

        log.info("执行请求");
        replaceHolder(httpTaskData.getRequest(), ctx, paramTransfer);
        ForestResponse<?> response = doRequest(httpTaskData.getRequest());
        // On a non-success response no output parameter is set, the post-request still runs and
        // the task fails.
        if (response.isSuccess()) {
            // 设置输出参数
            paramTransfer.setOutputParam(response.getContent(), ctx);
        }

        HttpRequestData postRequest = httpTaskData.getPostRequest();
        // The post-request runs whether or not the main request succeeded.
        if (postRequest != null) {
            log.info("执行后置请求");
            replaceHolder(postRequest, ctx, paramTransfer);
            if (!doRequest(postRequest).isSuccess()) {
                return ExecutionResult.failed().errorMsg("后置请求失败").build();
            }
        }
        // If the post-request fails, its error is reported even when the main request also failed.
        // For example, a main 500 with a post 200 gives "请求失败", while a main 500 with a failed
        // post gives "后置请求失败".
        if (!response.isSuccess()) {
            return ExecutionResult.failed().errorMsg("请求失败").build();
        }
        return ExecutionResult.success().build();
    }

    /**
     * Rewrites the url, the body and every String-valued header and param using ctx.getParams().
     * Values that are not Strings are left unchanged. Each put reuses a key that is already in the
     * map, so the maps gain no entries while they are iterated. An empty params map passes the
     * null check and simply has nothing to loop over.
     */
    private void replaceHolder(HttpRequestData requestData, TaskExecutionContext ctx, TaskParamTransfer paramTransfer) {
        requestData.setUrl(paramTransfer.replaceHolder(requestData.getUrl(), ctx.getParams()));
        requestData.setBody(paramTransfer.replaceHolder(requestData.getBody(), ctx.getParams()));
        if (CollectionUtils.isNotEmpty(requestData.getHeaders())) {
            for (Map.Entry<String, Object> header : requestData.getHeaders().entrySet()) {
                if (header.getValue() instanceof String) {
                    requestData.getHeaders().put(header.getKey(),
                            paramTransfer.replaceHolder((String) header.getValue(), ctx.getParams()));
                }
            }
        }

        if (Objects.nonNull(requestData.getParams())) {
            for (Map.Entry<String, Object> param : requestData.getParams().entrySet()) {
                if (param.getValue() instanceof String) {
                    requestData.getParams().put(param.getKey(),
                            paramTransfer.replaceHolder((String) param.getValue(), ctx.getParams()));
                }
            }
        }
    }


    /**
     * Builds a log line of the form "METHOD:url", followed by the headers, params and body, then
     * sends the request. The response is returned whatever its status, so callers judge success
     * with isSuccess.
     */
    public ForestResponse<?> doRequest(HttpRequestData requestData) {
        StringBuilder requestDataString = new StringBuilder();
        requestDataString.append(requestData.getMethod()).append(":").append(requestData.getUrl()).append("\n")
                .append("headers:").append(requestData.getHeaders()).append("\n")
                .append("params:").append(requestData.getParams()).append("\n")
                .append("body:").append(requestData.getBody());
        log.info("执行请求:{}", requestDataString);
        ForestResponse<?> result = doHttpRequest(requestData.getUrl(), requestData.getMethod(),
                requestData.getHeaders(), requestData.getParams(),
                requestData.getBody()
        );
        log.info("请求结束, 状态: {} {}, 响应结果:{} ", result.getStatusCode(), result.getReasonPhrase(), result.getContent());
        return result;
    }


    public static ForestResponse<?> doHttpRequest(String url,
                                 String requestMethod,
                                 Map<String, Object> headerMap,
                                 Map<String, Object> queryMap,
                                 String body) {
        // Both timeouts are set in milliseconds, so 60 * 1000 gives 60 000 ms, which is 60
        // seconds.
        ForestConfiguration forestConfiguration = ForestConfiguration.configuration();
        forestConfiguration.setConnectTimeout(60 * 1000); // 连接超时时间
        forestConfiguration.setReadTimeout(60 * 1000); // 等待调用返回数据的最长时间
        ForestRequest<?> request = forestConfiguration.request();
        request.setUrl(url);
        // The method string is mapped to a Forest request type through findType.
        request.setType(ForestRequestType.findType(requestMethod));
        // Empty header and query maps and a blank body are not added to the request at all.
        if (CollectionUtils.isNotEmpty(headerMap)) {
            request.addHeader(headerMap);
        }
        if (CollectionUtils.isNotEmpty(queryMap)) {
            request.addQuery(queryMap);
        }
        if (StringUtils.isNotBlank(body)) {
            request.addBody(body);
        }
        // 未指定 Content-Type 时默认使用 JSON
        if (request.getHeader("Content-Type") == null) {
            request.headers().addHeader("Content-Type", "application/json");
        }
        // The response is read as a raw ForestResponse, so getContent carries no declared type.
        return request.execute(ForestResponse.class);
    }

}
