/*
 * Exercises the file-based task log. FileTaskLogAppender is started in a Spring context, with its
 * directory taken from a system property. Events logged while TaskLoggerMDC holds a task id land
 * in that task's file, and readerLog reads them back in pages. TaskLogFileCleanThread removes date
 * folders past the retention window. Both tests use a JUnit temporary directory as the log root.
 */
package com.rallavex.tse.base.log;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.tse.common.util.executor.CustomExecutorService;

import java.io.File;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskLogTest {

    private static final Logger log = LoggerFactory.getLogger(TaskLogTest.class);

    @TempDir
    Path logPath;

    @Test
    void eventsWithTheMdcIdAreWrittenToTheTaskLogAndReadBackInPages() {
        // Set before the context is built and cleared in finally, so the temporary path does not
        // carry over into other tests.
        System.setProperty(FileTaskLogAppender.LOG_PATH_PROPERTIES_NAME, logPath.toString());
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                FileTaskLogAppender.class, CustomExecutorService.class)) {
            TaskLoggerMDC.put(42L);
            for (int i = 0; i < 5; i++) {
                log.info("line {}", i);
            }
            TaskLoggerMDC.remove();
            // Logged after remove, so it must stay out of task 42's file; the count of five lines
            // asserted below depends on that.
            log.info("not a task line");

            TaskLogAppender appender = context.getBean(TaskLogAppender.class);
            Page<String> page = new Page<>();
            page.setOffset(1);
            page.setSize(2);
            Page<String> read = appender.readerLog("42", Instant.now(), 1, page);
            assertEquals(Arrays.asList("line 2", "line 3"), Arrays.asList(
                    read.getRecords().get(0).replaceAll(".* - ", ""), read.getRecords().get(1).replaceAll(".* - ", "")));
            assertTrue(read.getRecords().get(0).contains("INFO TaskLogTest"));
            // A fresh Page returns all five task lines.
            assertEquals(5, appender.readerLog("42", Instant.now(), 0, new Page<>()).getRecords().size());
            assertTrue(appender.existsLog("42", Instant.now()));
            assertFalse(appender.existsLog("43", Instant.now()));
            // A missing file comes back as a single message record rather than an exception.
            assertEquals(Collections.singletonList("readLog fail, logFile not found"),
                    appender.readerLog("43", Instant.now(), 0, new Page<>()).getRecords());
        } finally {
            System.clearProperty(FileTaskLogAppender.LOG_PATH_PROPERTIES_NAME);
        }
    }

    @Test
    void cleanDeletesDateFoldersOlderThanThirtyDays() {
        File baseDir = logPath.toFile();
        LocalDate today = LocalDate.now();
        // A folder 31 days old must be deleted while one exactly 30 days old survives, so only
        // folders strictly older than 30 days go; the non-date folder "other" is left alone.
        File old = new File(baseDir, today.minusDays(31).format(FileTaskLogAppender.DATE_PATH));
        File kept = new File(baseDir, today.minusDays(30).format(FileTaskLogAppender.DATE_PATH));
        File other = new File(baseDir, "other");
        assertTrue(new File(old, "1.log").mkdirs() && kept.mkdirs() && other.mkdirs());

        new TaskLogFileCleanThread(baseDir).run();

        assertFalse(old.exists());
        assertTrue(kept.exists() && other.exists());
    }
}
