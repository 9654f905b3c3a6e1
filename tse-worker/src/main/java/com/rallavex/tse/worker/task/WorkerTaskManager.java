/*
 * Routes each task execution context to a TaskProcessor chosen by its task type, using a map built
 * once in the constructor from every injected TaskProcessor bean. The parallel, init and after
 * methods run on the caller's thread, and they rethrow failures as ExecutionException. The execute
 * method submits the work through the inherited ConcurrentTaskManager and returns a hang-up result
 * at once. The checkComplete and stop methods find that same running TaskThread by context, and
 * both stop and after clear the task home directory. When a submitted task ends, a listener sends
 * its context and result to the master and retries on a shared scheduled pool.
 */
package com.rallavex.tse.worker.task;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.exception.ExecutionException;
import com.rallavex.starmap.scheduler.task.TaskProcessor;
import com.rallavex.tse.base.core.TaskFileManager;
import com.rallavex.tse.base.task.CompleteListener;
import com.rallavex.tse.base.task.ConcurrentTaskManager;
import com.rallavex.tse.base.task.TaskThread;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.executor.TseDefaultThreadFactory;
import com.rallavex.tse.core.model.worker.WorkerTaskStatus;
import com.rallavex.tse.worker.cluster.MasterClient;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WorkerTaskManager extends ConcurrentTaskManager {

    private static final Logger log = LoggerFactory.getLogger(WorkerTaskManager.class);

    @Resource
    private MasterClient masterClient;
    @Resource
    private TaskFileManager taskFileManager;
    /**
     * 支持的任务处理器,key:taskType value:task processor
     */
    private Map<String, TaskProcessor> taskProcessorMap = new ConcurrentHashMap<>();

    /**
     * A pool sized to the number of available processors; in this class it only runs delayed
     * retries of failed completion reports.
     */
    private ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
            new TseDefaultThreadFactory("Worker-Manager"));

    public WorkerTaskManager(
            @Autowired List<TaskProcessor> taskProcessors) {
        super(new TseDefaultThreadFactory("Worker-Task"));
        if (CollectionUtils.isNotEmpty(taskProcessors)) {
            for (TaskProcessor taskProcessor : taskProcessors) {
                Set<String> types = taskProcessor.supportTaskType();
                // If two processors claim the same type, the later one in the injected list
                // replaces the earlier one, and only a warning is logged.
                for (String type : types) {
                    if (taskProcessorMap.containsKey(type)) {
                        log.warn("task type : [{}] already support by task processor :{}", type,
                                taskProcessorMap.get(type));
                    }
                    taskProcessorMap.put(type, taskProcessor);
                }
            }
        }
    }

    /**
     * Returns the field itself, so callers see the live concurrent map.
     */
    public Map<String, TaskProcessor> getTaskProcessorMap() {
        return taskProcessorMap;
    }

    /**
     * 获取任务处理器
     */
    public TaskProcessor getTaskProcessor(String type) {
        TaskProcessor taskProcessor = taskProcessorMap.get(type);
        // An unknown type fails here, and parallel, init and after wrap this failure again in
        // their own ExecutionException.
        if (taskProcessor == null) {
            throw new ExecutionException("unsupported task type " + type);
        }
        return taskProcessor;
    }

    /**
     * 支持的类型
     */
    public Set<String> supportTaskType() {
        return taskProcessorMap.keySet();
    }

    public boolean parallel(TaskExecutionContext tec) {
        try {
            TaskProcessor taskProcessor = getTaskProcessor(tec.getTaskType());
            return taskProcessor.parallel(tec);
        } catch (Exception e) {
            log.error("do init error", e);
            throw new ExecutionException("init task error:" + e.getMessage());
        }
    }

    /**
     * 尝试停止任务
     */
    public ExecutionResult stop(TaskExecutionContext tec) {
        //首先停止本地进程
        TaskThread task = getTaskThread(tec);
        // These early returns come before the try block, so the task home is not cleared when no
        // thread exists or the thread has already finished.
        if (Objects.isNull(task)) {
            log.info("no running task instance: {}", tec.getTaskInstanceId());
            return ExecutionResult.stopped().errorMsg("no running task").build();
        }
        if (task.isDone()) {
            log.info("task instance is done: {}", tec.getTaskInstanceId());
            return ExecutionResult.stopped().errorMsg("task is already stopped").build();
        }
        try {
            // Cancelling with interruption makes the listener see isCancelled and skip the
            // completion report; the processor's own stop then handles anything beyond the local
            // thread.
            task.cancel(true);
            TaskProcessor taskProcessor = getTaskProcessor(tec.getTaskType());
            return taskProcessor.stop(tec);
        } catch (Exception e) {
            log.error("do stop error", e);
            return ExecutionResult.stopped().errorMsg(e.getMessage()).build();
        } finally {
            //清理工作
            taskFileManager.clearTaskHome(tec);
        }
    }


    /**
     * 执行前准备工作,会阻塞当前进程
     */
    public void init(TaskExecutionContext tec) {
        try {
            TaskProcessor taskProcessor = getTaskProcessor(tec.getTaskType());
            taskProcessor.init(tec);
        } catch (Exception e) {
            log.error("do init error", e);
            throw new ExecutionException("init task error:" + e.getMessage());
        }
    }

    /**
     * 执行具体的任务,不会阻塞当前进程
     */
    public ExecutionResult execute(TaskExecutionContext tec) {
        // The callable turns every exception into a failed result, so the task still completes
        // normally and the listener still reports that failure to the master.
        TaskExecuteCallable<ExecutionResult> executeCallable = new TaskExecuteCallable<>(tec, () -> {
            try {
                TaskProcessor taskProcessor = getTaskProcessor(tec.getTaskType());
                Integer retryCnt = tec.getTaskInstance().getRetryCnt();
                // A count of 1 is the first attempt; any other value, including null, is logged as
                // a retry.
                if (!Objects.equals(retryCnt, 1)) {
                    log.error("retry execute task for {}th", retryCnt);
                }
                return taskProcessor.execute(tec);
            } catch (Exception e) {
                log.error("do execute error", e);
                return ExecutionResult.failed().errorMsg(e.getMessage()).build();
            }
        });
        // Each call gets a new listener, so report retry counts are kept per task.
        execute(tec, executeCallable, CollectionUtils.singletonList(new TaskCompleteReportListener()));
        // Returns at once without waiting for the task; the real result reaches the master through
        // the listener.
        return ExecutionResult.hangUp().shouldCallback(false, 0L).build();
    }

    /**
     * 检查任务是否完成
     */
    public ExecutionResult checkComplete(TaskExecutionContext tec) {
        TaskThread task = getTaskThread(tec);
        // A missing thread is treated as success, on the view that the task may have finished
        // already.
        if (Objects.isNull(task)) {
            return ExecutionResult.success().errorMsg("no running task,may be already finished").build();
        }
        try {
            if (task.isDone()) {
                // The get call does not block on a finished task, and it returns the callable's
                // result, which may be a failed result built from an exception.
                return task.get();
            }
            return ExecutionResult.hangUp().shouldCallback(false, 0L).build();
        } catch (Exception e) {
            log.error("do checkComplete error", e);
            return ExecutionResult.failed().errorMsg(e.getMessage()).build();
        }
    }

    /**
     * 任务完成后的工作
     */
    public void after(TaskExecutionContext tec, ExecutionResult executionResult) {
        TaskThread task = getTaskThread(tec);
        // A task that is still running only causes a log line; the processor's after step and the
        // directory cleanup run anyway.
        if (Objects.nonNull(task) && !task.isDone()) {
            log.error("task is running");
        }
        try {
            TaskProcessor taskProcessor = getTaskProcessor(tec.getTaskType());
            taskProcessor.after(tec, executionResult);
        } catch (Exception e) {
            log.error("do after error", e);
            throw new ExecutionException("do after task error:" + e.getMessage());
        } finally {
            //清理工作
            taskFileManager.clearTaskHome(tec);
        }
    }


    public WorkerTaskStatus getWorkTaskStatus() {
        WorkerTaskStatus workerTaskStatus = new WorkerTaskStatus();
        workerTaskStatus.setRunningTasks(listRunningTask());
        return workerTaskStatus;
    }

    /**
     * Reports one finished task to the master and counts its own failed reports so it can
     * reschedule itself.
     */
    class TaskCompleteReportListener implements CompleteListener, Runnable {

        private final AtomicInteger reportTimes = new AtomicInteger(0);

        private TaskThread taskThread;

        @Override
        public void onComplete(TaskThread taskThread) {
            // Renames whichever thread calls onComplete, and that name stays after the report.
            Thread.currentThread().setName("Work-Task-Report-" + taskThread.getExecutionContext().getTaskInstanceId());
            if (taskThread.isCancelled()) {
                return;
            }
            // The thread is stored so that run, which takes no arguments, can be rescheduled later
            // with the same task.
            this.taskThread = taskThread;
            run();
        }

        @Override
        public void run() {
            try {
                // The count shows 0 on the first try.
                log.info("report complete for the {} times", reportTimes.get());
                ExecutionResult executionResult = taskThread.get();
                JSONObject data = new JSONObject();
                data.put("ctx", taskThread.getExecutionContext());
                data.put("result", executionResult);
                masterClient.reportTaskComplete(taskThread.getExecutionContext().getTaskInstanceId(), data);
            } catch (Throwable e) {
                log.error("task has finished,but report task complete error。", e);
                // The count goes 1 and then 2, and each of those schedules another try after 30
                // seconds; at 3 it stops, so there are at most three attempts.
                int retryTimes = reportTimes.incrementAndGet();
                if (retryTimes < 3) {
                    scheduledExecutorService.schedule(this, 30L, TimeUnit.SECONDS);
                }
            }
        }
    }


}
