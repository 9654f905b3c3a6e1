/*
 * Writes each task instance's log lines to
 * <log.path>/logs/tse/task_instance/<yyyy-MM-dd>/<taskInstanceId>.log and reads them back page by
 * page. On startup it registers itself with TaskLogCollector, creates the base directory and
 * schedules a daily cleanup starting just after the next midnight. Writers are kept in a Guava
 * cache keyed by instance id. The removal listener closes each writer when its entry expires 30
 * seconds after creation, so a busy instance reopens its file in append mode about every half
 * minute.
 */
package com.rallavex.tse.base.log;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.tse.common.util.executor.CustomExecutorService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class FileTaskLogAppender extends TaskLogAppender implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(FileTaskLogAppender.class);

    public static final String LOG_PATH_PROPERTIES_NAME = "log.path";

    public static final String DEFAULT_LOG_PATH = "/data";

    public static final String LOG_FILE_SUFFIX = ".log";

    public static final String[] TASK_LOG_PATH = new String[]{"logs", "tse"};

    public static final String TASK_INSTANCE_LOG_PATH = "task_instance";

    /**
     * Assigned in afterPropertiesSet; appendLog, readerLog and existsLog expect it to be set.
     */
    private File baseDir;

    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    public static final DateTimeFormatter DATE_PATH = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @Resource
    private CustomExecutorService customExecutorService;

    /**
     * Expiry counts from creation, not last use: a writer created at 12:00:00 expires at 12:00:30
     * even if used every second, and the next line then opens a new writer.
     */
    private final Cache<String, LogFileWriter> logFileWriterCache = CacheBuilder.newBuilder()
            .expireAfterWrite(Duration.ofSeconds(30))
            .initialCapacity(10)
            .removalListener(removalWriter -> {
                ((LogFileWriter) removalWriter.getValue()).close();
            })
            .build();

    @Override
    public void appendLog(String taskInstanceId, Instant instant, String threadName, Level level, String loggerName, String formattedMessage) {
        try {
            // If the base directory is missing, the line is dropped with an error log; the
            // directory is not recreated here.
            if (!baseDir.exists()) {
                log.error("baseDir :{} not exist , because baseDir mkdirs failed when application startup", baseDir.getAbsolutePath());
                return;
            }
            LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
            // Lines look like "<date time with millis> INFO <name from getLoggerClassSimpleName> -
            // <message>".
            String logLine = String.format("%s %s %s - %s", dateTime.format(DATE_TIME_FORMATTER),
                    level,
                    getLoggerClassSimpleName(loggerName),
                    formattedMessage);
            // The cache is only used here and closes evicted writers only while it is used, so its
            // lock keeps a writer open until this line is written.
            synchronized (logFileWriterCache) {
                // The instant's date picks the file only when a new writer is created; a cached
                // writer keeps writing to the file it already opened.
                LogFileWriter cachedLogFileWriter = logFileWriterCache.get(taskInstanceId,
                        () -> new LogFileWriter(baseDir, dateTime, taskInstanceId));
                cachedLogFileWriter.writeLog(logLine);
            }
        } catch (Exception e) {
            // Write failures, including I/O errors raised while creating the writer, are logged
            // and swallowed, so the caller never sees them.
            log.error("写入日志文件失败: {}", e.getMessage());
        }
    }

    @Override
    public Page<String> readerLog(String taskInstanceId, Instant instant, Integer startLineNum, Page<String> pageCond) {
        LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        LogFileReader logFileReader = new LogFileReader(baseDir, dateTime, taskInstanceId);
        // When the file is absent, the page holds a single message line instead of an empty record
        // list.
        if (!logFileReader.exist()) {
            pageCond.setRecords(new ArrayList<>());
            pageCond.getRecords().add("readLog fail, logFile not found");
            return pageCond;
        }

        return logFileReader.read(pageCond, startLineNum);
    }

    @Override
    public boolean existsLog(String taskInstanceId, Instant instant) {
        LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        return new LogFileReader(baseDir, dateTime, taskInstanceId).exist();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // 注册为任务日志输出器
        TaskLogCollector.setTaskLogAppender(this);

        // 验证并规范化日志路径
        String logPath = validateAndNormalizePath(System.getProperty(LOG_PATH_PROPERTIES_NAME));

        // 使用 Path 安全地构建路径
        Path taskLogPath = createSecurePath(logPath, "logs", "tse", "task_instance");
        this.baseDir = taskLogPath.toFile();
        log.info("task instance log path : {}", taskLogPath);
        createDirectorySecurely(this.baseDir);

        // 从次日零点起每天清理一次日志文件
        LocalDate nowDate = LocalDate.now();
        // Example: at 23:59:00 the first run comes 61 seconds later, just past midnight, then
        // every 86400 seconds.
        long epochSecond = nowDate.plusDays(1)
                .atStartOfDay()
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .getEpochSecond();
        customExecutorService.scheduleAtFixedRate(new TaskLogFileCleanThread(baseDir),
                epochSecond - Instant.now().getEpochSecond() + 1,
                TimeUnit.DAYS.toSeconds(1),
                TimeUnit.SECONDS);
    }

    /**
     * Only a newly created directory gets rwxr-x---. Files.setPosixFilePermissions throws on
     * non-POSIX file systems; that error is rethrown as IOException and fails bean initialization.
     */
    private void createDirectorySecurely(File directory) throws IOException {
        if (!directory.exists()) {
            try {
                // 使用 Files.createDirectories 而不是 mkdirs
                Files.createDirectories(directory.toPath());

                // 设置目录权限
                Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwxr-x---");
                Files.setPosixFilePermissions(directory.toPath(), permissions);
            } catch (Exception e) {
                log.error("Error creating directory: " + directory.getAbsolutePath(), e);
                throw new IOException("Failed to create directory securely", e);
            }
        }
    }

    /**
     * Resolves each part under the base in turn and rejects any part containing ".." or "~"; the
     * base itself is only normalized.
     */
    private Path createSecurePath(String basePath, String... subPaths) {
        Path path = Paths.get(basePath);
        for (String subPath : subPaths) {
            // 验证子路径不包含危险字符
            if (subPath.contains("..") || subPath.contains("~")) {
                throw new SecurityException("Invalid path component: " + subPath);
            }
            path = path.resolve(subPath);
        }
        return path.normalize();
    }

    /**
     * A blank or unset log.path system property falls back to /data, so logs go under
     * /data/logs/tse/task_instance.
     */
    private String validateAndNormalizePath(String path) {
        if (StringUtils.isBlank(path)) {
            path = DEFAULT_LOG_PATH;
        }

        // 规范化路径
        Path normalizedPath = Paths.get(path).normalize();
        return normalizedPath.toString();
    }

    // 构建日志文件路径
    public static File getLogFilePath(File baseDir, String datePath, String instanceId) {
        // datePath is a yyyy-MM-dd folder under baseDir, and the file name is the instance id plus
        // .log, e.g. <base>/<date>/17.log for instance 17.
        return new File(baseDir.getAbsolutePath() + File.separator + datePath, instanceId + LOG_FILE_SUFFIX);
    }
}
