/*
 * Holds the three HTTP calls of one task: an optional pre-request, the main request and an
 * optional post-request.
 */
package com.rallavex.tse.tasks.http;

import com.rallavex.tse.core.model.data.BaseTaskData;
import lombok.Data;

@Data
public class HttpTaskData extends BaseTaskData {

    private static final long serialVersionUID = 1671860319968500297L;

    private HttpRequestData preRequest;

    private HttpRequestData request;

    private HttpRequestData postRequest;

}
