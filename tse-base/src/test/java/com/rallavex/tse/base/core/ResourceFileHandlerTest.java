/*
 * Checks, by counting calls to the download callback, that ResourceFileHandler keeps a downloaded
 * resource on disk and downloads again only when versions or fileSize changes.
 */
package com.rallavex.tse.base.core;

import com.rallavex.tse.core.model.ResourceFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ResourceFileHandlerTest {

    @TempDir
    Path resourceDir;

    @Test
    void currentCopyIsReusedAndStaleOneDownloadedAgain() throws Exception {
        ResourceFile resourceFile = new ResourceFile();
        resourceFile.setId(1L);
        resourceFile.setCode("code");
        resourceFile.setName("app.jar");
        resourceFile.setVersions(1L);
        resourceFile.setFileSize(3L);
        AtomicInteger downloads = new AtomicInteger();
        // Each call writes three bytes, which matches fileSize 3.
        ResourceFileHandler.DownLoading download = file -> {
            downloads.incrementAndGet();
            Files.write(file.toPath(), "abc".getBytes());
        };

        File first = new ResourceFileHandler(resourceDir.toFile(), resourceFile).getContentFile(download);
        // This is a new handler over the same folder, so the reuse has to come from the file on
        // disk and not from handler state.
        new ResourceFileHandler(resourceDir.toFile(), resourceFile).getContentFile(download);
        assertEquals(1, downloads.get());
        // The copy lives at <folder>/<id>_<code>/<name>, here 1_code/app.jar.
        assertEquals(new File(resourceDir.toFile(), "1_code/app.jar"), first);

        resourceFile.setVersions(2L);
        new ResourceFileHandler(resourceDir.toFile(), resourceFile).getContentFile(download);
        assertEquals(2, downloads.get());

        // The callback still writes three bytes, yet a size change alone is expected to count as a
        // new download.
        resourceFile.setFileSize(4L);
        new ResourceFileHandler(resourceDir.toFile(), resourceFile).getContentFile(download);
        assertEquals(3, downloads.get());
    }
}
