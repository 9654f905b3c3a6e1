/*
 * Reads one page of a task instance's log file, found with the same date-folder and name rule the
 * appender writes with.
 */
package com.rallavex.tse.base.log;

import com.rallavex.starmap.common.entity.Page;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFileReader {

    private static final Logger log = LoggerFactory.getLogger(LogFileReader.class);


    private final File logFile;

    public LogFileReader(File baseDir, LocalDateTime dateTime, String taskInstanceId) {
        String datePath = dateTime.format(FileTaskLogAppender.DATE_PATH);
        this.logFile = FileTaskLogAppender.getLogFilePath(baseDir, datePath, taskInstanceId);
    }


    public boolean exist() {
        return logFile.exists();
    }

    /**
     * Counts lines from zero and keeps those from the page offset plus startLineNum up to, but not
     * including, that start plus the page size; a null startLineNum counts as zero.
     */
    public Page<String> read(Page<String> page, Integer startLineNum) {
        List<String> logList = new ArrayList<>();
        page.setRecords(logList);
        try (LineNumberReader reader = new LineNumberReader(new FileReader(logFile))){
            String line;
            int startOffset = Objects.isNull(startLineNum) ? 0 : startLineNum;
            while ((line = reader.readLine()) != null) {
                int toLineNum = reader.getLineNumber() - 1;
                if(toLineNum < page.getOffset() + startOffset) {
                    continue;
                } else if (toLineNum >= page.getOffset() + page.getSize() + startOffset) {
                    break;
                }
                logList.add(line);
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // On a read error, the page keeps the lines gathered so far plus one error line.
            page.getRecords().add("read log error:" + e.getMessage());
        }

        return page;
    }
}
