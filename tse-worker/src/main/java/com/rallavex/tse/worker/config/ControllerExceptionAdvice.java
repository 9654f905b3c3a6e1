/*
 * Converts exceptions escaping the worker's REST handlers into RestResult error bodies, logging
 * the request URI and stack trace each time. A RallavexException keeps its own error code and
 * message, while any other exception is reported under TASK_ERROR's code with its own message.
 */
package com.rallavex.tse.worker.config;

import com.rallavex.tse.common.util.exception.RallavexException;
import com.rallavex.tse.common.util.exception.TseErrorCode;
import com.rallavex.tse.core.model.RestResult;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class ControllerExceptionAdvice {

    private static final Logger log = LoggerFactory.getLogger(ControllerExceptionAdvice.class);

    @ExceptionHandler(RallavexException.class)
    public RestResult<Object> handleRallavexException(HttpServletRequest request, RallavexException e) {
        log.error("request :" + request.getRequestURI(), e);
        return RestResult.error(e.getErrorCode(), e.getMessage());
    }

    /**
     * Spring prefers the most specific matching handler, so this catch-all receives only
     * exceptions that are not a RallavexException.
     */
    @ExceptionHandler(Exception.class)
    public RestResult<Object> handleException(HttpServletRequest request, Exception e) {
        log.error("request :" + request.getRequestURI(), e);
        return RestResult.error(TseErrorCode.TASK_ERROR.getCode(), e.getMessage());
    }
}
