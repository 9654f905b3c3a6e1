/*
 * Gathers figures about this machine and this JVM into fresh string-keyed maps, one method per
 * area, each reading the JDK's management beans or system properties at call time, with nothing
 * cached between calls. Values are boxed numbers or strings, and HashMap gives no fixed key order.
 */
package com.rallavex.tse.common.util;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Figures of this machine and this JVM, read from the JDK.
 */
public class OsUtils {

    /**
     * The cast needs the JDK's extended bean; on a runtime whose bean is not of that type it
     * throws ClassCastException.
     */
    private static com.sun.management.OperatingSystemMXBean os() {
        return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    }

    public static Map<String, Object> getCpu() {
        Map<String, Object> cpu = new HashMap<>();
        cpu.put("cores", Runtime.getRuntime().availableProcessors());
        // Negative when the platform cannot report a load average.
        cpu.put("systemLoadAverage", os().getSystemLoadAverage());
        // Both loads are fractions from 0.0 to 1.0, so 0.25 means a quarter of capacity; a
        // negative value means no figure was available.
        cpu.put("systemCpuLoad", os().getCpuLoad());
        cpu.put("processCpuLoad", os().getProcessCpuLoad());
        return cpu;
    }

    public static Map<String, Object> getMemory() {
        // Each figure is read once, so used is total minus free as reported.
        long total = os().getTotalMemorySize();
        long free = os().getFreeMemorySize();
        Map<String, Object> memory = new HashMap<>();
        memory.put("total", total);
        memory.put("free", free);
        // Sizes are in bytes; for example, 16 GiB total and 4 GiB free give 12 GiB used.
        memory.put("used", total - free);
        return memory;
    }

    public static Map<String, Object> getJvm() {
        Runtime runtime = Runtime.getRuntime();
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        Map<String, Object> jvm = new HashMap<>();
        jvm.put("total", runtime.totalMemory());
        // Long.MAX_VALUE when the heap has no set limit.
        jvm.put("max", runtime.maxMemory());
        jvm.put("free", runtime.freeMemory());
        jvm.put("version", System.getProperty("java.version"));
        jvm.put("home", System.getProperty("java.home"));
        // Start time is in milliseconds since the epoch; uptime is in milliseconds since that
        // start.
        jvm.put("startTime", runtimeMXBean.getStartTime());
        jvm.put("uptime", runtimeMXBean.getUptime());
        return jvm;
    }

    public static Map<String, Object> getSys() {
        Map<String, Object> sys = new HashMap<>();
        sys.put("osName", System.getProperty("os.name"));
        sys.put("osArch", System.getProperty("os.arch"));
        sys.put("osVersion", System.getProperty("os.version"));
        sys.put("ip", IpUtils.getLocalAddress());
        sys.put("userDir", System.getProperty("user.dir"));
        return sys;
    }

    public static List<Map<String, Object>> listFileSystem() {
        List<Map<String, Object>> fileSystems = new ArrayList<>();
        for (FileStore store : FileSystems.getDefault().getFileStores()) {
            try {
                Map<String, Object> fileSys = new HashMap<>();
                fileSys.put("name", store.toString());
                fileSys.put("type", store.type());
                fileSys.put("total", store.getTotalSpace());
                // Usable space counts only what this JVM may write, so it can be lower than the
                // store's free space.
                fileSys.put("usable", store.getUsableSpace());
                fileSystems.add(fileSys);
            } catch (IOException ignored) {
                // a store that cannot be read is left out
            }
        }
        return fileSystems;
    }
}
