/*
 * Opens an append-mode writer on one task instance's log file and writes lines ending in CRLF,
 * flushing after each one so readers see it at once.
 */
package com.rallavex.tse.base.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFileWriter {
    /**
     * 日志记录器。
     */
    private static final Logger log = LoggerFactory.getLogger(LogFileWriter.class);

    private final FileWriter fileWriter;

    public static final String WRAP_SPLIT = "\r\n";

    /**
     * Example: for a dateTime on day D, a file already present in day D-1's folder is appended to;
     * otherwise D's folder and file are created if absent and used.
     */
    public LogFileWriter(File baseDir, LocalDateTime dateTime, String taskInstanceId) throws IOException {
        LocalDate localDate = dateTime.toLocalDate();
        String lastDayPath = localDate.minusDays(1).format(FileTaskLogAppender.DATE_PATH);
        String datePath = localDate.format(FileTaskLogAppender.DATE_PATH);

        File lastDayFile = FileTaskLogAppender.getLogFilePath(baseDir, lastDayPath, taskInstanceId);

        // 跨天运行的任务继续写入前一天的日志文件
        if(lastDayFile.exists()) {
            this.fileWriter = new FileWriter(lastDayFile, true);
        } else {
            File currentDateFile = FileTaskLogAppender.getLogFilePath(baseDir, datePath, taskInstanceId);

            if (!currentDateFile.exists()) {
                File dateDir = new File(baseDir.getAbsolutePath(), datePath);
                // mkdir creates only the date folder, so baseDir must already exist; if the folder
                // cannot be made, createNewFile throws IOException out of the constructor.
                dateDir.mkdir();
                currentDateFile.createNewFile();
            }

            this.fileWriter = new FileWriter(currentDateFile, true);
        }
    }


    /**
     * Flushes, then closes; an IOException is logged, not rethrown.
     */
    public void close() {
        try {
            if (Objects.nonNull(fileWriter)) {
                fileWriter.flush();
                fileWriter.close();
            }
        } catch (IOException e) {
            log.error("close error", e);
        }
    }

    public void writeLog(String log) throws IOException {
        this.fileWriter.write(log + LogFileWriter.WRAP_SPLIT);
        this.fileWriter.flush();
    }

}
