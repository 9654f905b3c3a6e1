/*
 * Keeps one downloaded resource in its own directory, named from the resource's id and code, next
 * to a version.txt marker. getContentFile with a DownLoading callback compares the marker and the
 * file length with the resource's metadata. When both match it reuses the local copy; otherwise it
 * deletes the copy, lets the callback write the file and records the new version. Every path
 * lookup goes through getResourceDir, which creates the directory on first use.
 */
package com.rallavex.tse.base.core;

import com.rallavex.tse.core.model.ResourceFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFileHandler  {
    /**
     * 日志记录器。
     */
    private static final Logger log = LoggerFactory.getLogger(ResourceFileHandler.class);

    private final ResourceFile resourceFile;

    private final File resourceBaseDir;

    public ResourceFileHandler(File resourceBaseDir,  ResourceFile resourceFile) {
        this.resourceBaseDir = resourceBaseDir;
        this.resourceFile = resourceFile;
    }

    public File getResourceDir() {
        // Example: id 12 and code abc give the subdirectory 12_abc.
        File file = new File(this.resourceBaseDir, String.format("%s_%s", this.resourceFile.getId(), this.resourceFile.getCode()));
        if(!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public String getResourceVersion() {
        File versionFile = new File(getResourceDir(), "version.txt");
        if(versionFile.exists()) {
            try (BufferedReader fileReader = new BufferedReader(new FileReader(versionFile))) {
                // Only the first line counts as the version; an unreadable file yields null, the
                // same as a missing one.
                return fileReader.readLine();
            } catch (IOException ignored) {

            }
        }
        return null;
    }

    public void writeResourceVersion(String version) throws IOException {
        File versionFile = new File(getResourceDir(), "version.txt");
        if(versionFile.exists()) {
            versionFile.delete();
        }

        try(FileWriter fileWriter = new FileWriter(versionFile)) {
            fileWriter.write(version);
            fileWriter.flush();
        }
    }

    public File getContentFile() {
        return new File(getResourceDir(), this.resourceFile.getName());
    }

    public File getContentFile(DownLoading consumer) throws IOException {
        String resourceVersion = getResourceVersion();
        File contentFile = getContentFile();
        if (contentFile.exists()) {
            // Both checks must pass: the stored text must equal String.valueOf of the versions,
            // and the file length must equal the declared size. A missing marker gives null, which
            // never equals that text, so the file is fetched again.
            if (Objects.equals(String.valueOf(resourceFile.getVersions()), resourceVersion) &&
                    resourceFile.getFileSize().intValue() == contentFile.length()){
                log.info("本地文件已经最新，使用本地文件：{}", resourceFile.getVersions());
                return contentFile;
            }
            contentFile.delete();
        }
        log.info("下载文件 : {}, version :{}" , resourceFile.getName(), resourceFile.getVersions());
        File file = new File(getResourceDir(), resourceFile.getName());
        consumer.doDownLoading(file);
        log.info("下载文件 : {} 成功, size :{}" , resourceFile.getName(), file.length());
        // The marker is updated only after the callback returns without throwing.
        writeResourceVersion( String.valueOf(resourceFile.getVersions()));
        return file;
    }

    @FunctionalInterface
    public interface DownLoading {
        void doDownLoading(File file) throws IOException;
    }
}
