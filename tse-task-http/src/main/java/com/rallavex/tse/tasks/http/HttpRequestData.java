package com.rallavex.tse.tasks.http;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * 一次HTTP请求的定义; url, body and String header and query values may hold ${name} placeholders.
 */
@Data
public class HttpRequestData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String method;

    private String url;

    private Map<String, Object> headers;

    private Map<String, Object> params;

    private String body;
}
