package com.jalvibex.library.data;

/**
 * How much disk space is left for recording. Below Low, only internal logs, system general events
 * and system traces are kept; at Critical, none of them but the disk_memory_level trace.
 */
public class DiskMemoryLevel {

    public static final int Normal = 0;
    public static final int Low = 1;
    public static final int Critical = 2;

    private static final long LOW_BYTES = 100L * 1024 * 1024;
    private static final long CRITICAL_BYTES = 20L * 1024 * 1024;

    public static boolean isNormal(int level) {
        return level == Normal;
    }

    public static int fromAvailableBytes(long availableBytes) {
        if (availableBytes < CRITICAL_BYTES) {
            return Critical;
        }
        return availableBytes < LOW_BYTES ? Low : Normal;
    }

    private DiskMemoryLevel() {}
}
