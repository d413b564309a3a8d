package com.jalvibex.library.resourcestore;

import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Places of the library's files under <files>/jalvibex: the logcat output and the crash reports
 * that wait for the next upload.
 */
public class FileManager {

    private final File root;

    public FileManager(File root) {
        this.root = root;
    }

    public String getLogcatFilePath() {
        return new File(root, "logcat/logcat.txt").getPath();
    }

    /**
     * Writes at once, as the process may end right after.
     */
    public void saveCrashReport(CrashInfo info) throws IOException {
        File folder = new File(root, "crashes");
        folder.mkdirs();
        FileUtils.writeText(File.createTempFile("crash_" + info.timestamp + "_", ".json", folder), JsonUtils.toJsonString(info.toJsonObject()));
    }

    /**
     * Never null.
     */
    public File[] getCrashReports() {
        File[] reports = new File(root, "crashes").listFiles();
        return reports == null ? new File[0] : reports;
    }
}
