/*
 * Runs task executions on a thread pool and tracks them while they run. execute wraps the work in
 * a Guava ListenableFutureTask, records a TaskThread under the context id, registers any caller
 * listeners plus an internal one, then submits the task. When the future finishes, the listeners
 * run on the same pool, and the internal one drops the map entry three seconds later.
 * listRunningTask and getTaskThread read that map, so a finished task stays visible for about
 * three seconds.
 */
package com.rallavex.tse.base.task;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.tse.base.log.TaskLoggerMDC;
import com.rallavex.tse.common.util.CollectionUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程池管理器
 */
public class ConcurrentTaskManager {


    private static final Logger log = LoggerFactory.getLogger(ConcurrentTaskManager.class);

    private final ExecutorService executorService;

    /**
     * Keyed by TaskExecutionContext id; a new execute with an id already present replaces the
     * older entry.
     */
    private Map<String, TaskThread> runningTaskMap = new ConcurrentHashMap<>();


    public ConcurrentTaskManager(ThreadFactory threadFactory) {
        // With a SynchronousQueue nothing waits in a queue: each submission goes to an idle thread
        // or starts a new one, up to Integer.MAX_VALUE. The zero keep-alive lets threads beyond
        // the core count of one per processor end as soon as they are idle.
        this.executorService = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), Integer.MAX_VALUE,
                0L, TimeUnit.MILLISECONDS,
                new SynchronousQueue<>(),
                threadFactory);
    }


    public List<TaskExecutionContext> listRunningTask() {
        return runningTaskMap.values().stream().map(TaskThread::getExecutionContext).collect(Collectors.toList());
    }

    public TaskThread getTaskThread(TaskExecutionContext tec) {
        // Returns null if the id never ran here or its entry has already been removed, about three
        // seconds after completion.
        return  runningTaskMap.get(tec.getId());
    }

    /**
     * 执行任务
     *
     * @param tec      Context
     * @param callable 执行的具体任务
     * @return TaskThread
     */
    public TaskThread execute(TaskExecutionContext tec, TaskExecuteCallable<ExecutionResult> callable) {
        return execute(tec, callable, CollectionUtils.emptyList());
    }

    /**
     * 执行任务
     *
     * @param tec      Context
     * @param callable 执行的具体任务
     * @return TaskThread 返回的线程信息
     */
    public TaskThread execute(TaskExecutionContext tec, TaskExecuteCallable<ExecutionResult> callable,
                              List<CompleteListener> listeners) {
        ListenableFutureTask<ExecutionResult> listenableFutureTask = ListenableFutureTask.create(callable);
        TaskThread taskThread = new TaskThread(tec, listenableFutureTask);
        // The entry is added before submission, so the task is listed even before a pool thread
        // picks it up.
        runningTaskMap.put(tec.getId(), taskThread);
        if (CollectionUtils.isNotEmpty(listeners)) {
            // Listeners fire when the future completes normally, fails or is cancelled. Each is
            // handed to the pool separately, so caller listeners and the removal listener may run
            // concurrently and in no fixed order.
            for (CompleteListener listener : listeners) {
                //具体任务执行完后需要执行的方法
                listenableFutureTask.addListener(new CompleteListenerWrapper(taskThread, listener), executorService);
            }
        }
        //具体任务执行完后需要执行的方法
        listenableFutureTask.addListener(new TaskCompleteListener(tec), executorService);
        executorService.submit(listenableFutureTask);
        return taskThread;
    }

    /**
     * CompleteListener工具类
     */
    class CompleteListenerWrapper implements Runnable {

        private final TaskThread taskThread;

        private final CompleteListener completeListener;

        public CompleteListenerWrapper(TaskThread taskThread, CompleteListener completeListener) {
            this.taskThread = taskThread;
            this.completeListener = completeListener;
        }

        @Override
        public void run() {
            completeListener.onComplete(taskThread);
        }
    }


    /**
     * TaskCompleteListener工具类
     */
    public class TaskCompleteListener implements Runnable {

        private TaskExecutionContext tec;

        public TaskCompleteListener(TaskExecutionContext tec) {
            this.tec = tec;
        }

        @Override
        public void run() {
            // 延时3000毫秒后再从运行中任务里移除
            try {
                // The sleep holds a pool thread; if it is interrupted, the entry is removed at
                // once.
                Thread.sleep(3000);
            } catch (InterruptedException ignore) {
            }
            // Only this run's entry is removed, not that of a newer task with the same id.
            ConcurrentTaskManager.this.runningTaskMap.computeIfPresent(tec.getId(),
                    (id, taskThread) -> taskThread.getExecutionContext() == tec ? null : taskThread);
        }
    }


    /**
     * 执行任务的时候，存在中断掉任务的场景，会抛出异常，所以加try catch
     *
     * @param <T>
     */
    public static class TaskExecuteCallable<T> implements Callable<T> {

        private TaskExecutionContext tec;


        private Callable<T> internalCallable;

        public TaskExecuteCallable(TaskExecutionContext tec, Callable<T> internalCallable) {
            this.tec = tec;
            this.internalCallable = internalCallable;
        }

        @Override
        public T call() throws Exception {
            try {
                //线程名称设置为Work-Task-xxx
                Thread.currentThread().setName("Work-Task-" + tec.getTaskInstanceId());
                // Binding the id here makes every log line the task writes on this thread pass
                // through TaskLogFilter into the task log.
                TaskLoggerMDC.put(tec.getTaskInstance().getId());
                return internalCallable.call();
            } catch (Exception e) {
                log.error("do execute error", e);
                // Rethrown after logging so the future completes exceptionally and its listeners
                // still run.
                throw e;
            } finally {
                // Removed on success and failure alike, so a reused pool thread does not keep
                // tagging logs with this id.
                TaskLoggerMDC.remove();
            }
        }
    }

}
