/*
 * Serves a task instance's log over HTTP by handing TaskLogAppender the path id as a string and
 * the start time as an Instant built from epoch milliseconds. Both read endpoints call readerLog
 * with identical arguments. The exists endpoint asks the same appender whether the log is present.
 */
package com.rallavex.tse.worker.controller;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.tse.base.log.TaskLogAppender;
import com.rallavex.tse.core.model.RestResult;

import java.time.Instant;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/task-instance/log")
public class TaskInstanceLogController {
    private static final Logger log = LoggerFactory.getLogger(TaskInstanceLogController.class);
    @Resource
    private TaskLogAppender taskLogAppender;

    /**
     * When startLineNum and taskInstanceStartTime are omitted they default to 0, so the start time
     * becomes Instant.ofEpochMilli(0), the epoch itself. pageCond is bound from the remaining
     * query parameters.
     */
    @GetMapping("/{taskInstanceId}")
    public RestResult<?> pageLog(
            @PathVariable("taskInstanceId") Long taskInstanceId,
            @RequestParam(required = false, defaultValue = "0") Integer startLineNum,
            @RequestParam(required = false, defaultValue = "0") Long taskInstanceStartTime, Page<String> pageCond) {
        return RestResult.success(taskLogAppender.readerLog(String.valueOf(taskInstanceId),
            Instant.ofEpochMilli(taskInstanceStartTime), startLineNum, pageCond));
    }

    /**
     * Behaves exactly like pageLog: it makes the same appender call with the same argument
     * conversions and differs only in its path.
     */
    @GetMapping("/{taskInstanceId}/local")
    public RestResult<?> localLog(
            @PathVariable("taskInstanceId") Long taskInstanceId,
            @RequestParam(required = false, defaultValue = "0") Integer startLineNum,
            @RequestParam(required = false, defaultValue = "0") Long taskInstanceStartTime, Page<String> pageCond) {
        return RestResult.success(taskLogAppender.readerLog(String.valueOf(taskInstanceId),
            Instant.ofEpochMilli(taskInstanceStartTime), startLineNum, pageCond));
    }

    /**
     * Returns only a Boolean. With no start time given, the lookup uses the epoch instant, just as
     * the read endpoints do.
     */
    @GetMapping("/{taskInstanceId}/exists")
    public RestResult<Boolean> existsLog(@PathVariable("taskInstanceId") Long taskInstanceId,
                                         @RequestParam(required = false, defaultValue = "0") Long taskInstanceStartTime) {
        return RestResult.success(
            taskLogAppender.existsLog(String.valueOf(taskInstanceId), Instant.ofEpochMilli(taskInstanceStartTime)));
    }
}
