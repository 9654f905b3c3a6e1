/*
 * Background thread that deletes per-day task log directories more than 30 days old. It lists the
 * entries directly under the base directory and parses each name as a date with
 * FileTaskLogAppender's DATE_PATH format. It removes the whole tree for any date more than 30 days
 * before today; names that do not parse are logged and left in place.
 */
package com.rallavex.tse.base.log;

import java.io.File;
import java.time.LocalDate;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志文件清理线程
 */
public class TaskLogFileCleanThread extends Thread {

    private static final Logger log = LoggerFactory.getLogger(TaskLogFileCleanThread.class);

    private final File baseDir;

    public TaskLogFileCleanThread(File baseDir) {
        setName("TaskLogFileCleanThread");
        this.baseDir = baseDir;
    }

    @Override
    public void run() {
        log.info("start to clean expired task instance log file");
        LocalDate now = LocalDate.now();
        // listFiles returns null when baseDir is not a readable directory, and that case is
        // treated as nothing to delete.
        File[] files = baseDir.listFiles();
        if (Objects.nonNull(files)) {
            for (File file : files) {
                try {
                    // A name that does not match DATE_PATH makes the parse throw, and the entry is
                    // skipped. An entry is deleted only when it is strictly more than 30 days old:
                    // with today at epoch day 100, a directory for day 69 (difference 31) goes and
                    // one for day 70 (difference 30) stays.
                    LocalDate nameDate = LocalDate.parse(file.getName(), FileTaskLogAppender.DATE_PATH);
                    //清理超过30天的日志
                    if (now.toEpochDay() - nameDate.toEpochDay() > 30) {
                        log.info("delete expired log dir:{}", file);
                        deleteRecursively(file);
                    }
                } catch (Exception e) {
                    log.warn("this dir name {} parse error :{}", file.getName(), e.getMessage());
                }
            }
        } else {
            log.info("no log file is delete");
        }
    }

    public static void deleteRecursively(File root) {
        // Children are deleted first because File.delete does not remove a directory that still
        // has entries.
        if (root != null && root.exists()) {
            if (root.isDirectory()) {
                File[] children = root.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteRecursively(child);
                    }
                }
            }
            root.delete();
        }
    }

}
