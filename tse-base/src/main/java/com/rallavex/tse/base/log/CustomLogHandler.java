/*
 * Forest HTTP client log handler that sends request lines and response status lines to an SLF4J
 * logger named after the interface declaring the called method, so each client's traffic appears
 * under its own logger. Requests log their type, URI and body. Responses log either a network
 * error message or the status and elapsed time. Raw content and response body logging do nothing.
 */
package com.rallavex.tse.base.log;

import com.dtflys.forest.http.ForestResponse;
import com.dtflys.forest.logging.ForestLogHandler;
import com.dtflys.forest.logging.ForestLogger;
import com.dtflys.forest.logging.RequestLogMessage;
import com.dtflys.forest.logging.ResponseLogMessage;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomLogHandler implements ForestLogHandler {

    @Override
    public void logContent(String content) {

    }

    @Override
    public ForestLogger getLogger() {
        return null;
    }

    @Override
    public void setLogger(ForestLogger logger) {

    }

    @Override
    public void logRequest(RequestLogMessage requestLogMessage) {
        Logger logger = LoggerFactory.getLogger(requestLogMessage.getRequest().getMethod().getMethod().getDeclaringClass());
        logger.info("{} {} {}",
                requestLogMessage.getType(),
                requestLogMessage.getUri(),
                Objects.isNull(requestLogMessage.getBody().getBodyString()) ? "" : requestLogMessage.getBody().getBodyString()
        );

    }

    @Override
    public void logResponseStatus(ResponseLogMessage responseLogMessage) {
        Logger logger = LoggerFactory.getLogger(responseLogMessage.getResponse().getRequest().getMethod().getMethod().getDeclaringClass());
        logger.info(responseLoggingContent(responseLogMessage));
    }

    /**
     * A response carrying an exception reports that exception's message. Otherwise a non-negative
     * status gives e.g. "Status = 200, Time = 35ms", and a negative status is reported as an
     * unknown network error.
     */
    protected String responseLoggingContent(ResponseLogMessage responseLogMessage) {
        ForestResponse response = responseLogMessage.getResponse();
        if (response != null && response.getException() != null) {
            return "[Network Error]: " +  response.getException().getMessage();
        }
        int status = responseLogMessage.getStatus();
        if (status >= 0) {
            return "Status = " + responseLogMessage.getStatus() + ", Time = " + responseLogMessage.getTime() + "ms";
        }
        return "[Network Error]: Unknown Network Error!";
    }

    @Override
    public void logResponseContent(ResponseLogMessage responseLogMessage) {

    }

}
