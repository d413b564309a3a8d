package com.jalvibex.library.resourcestore;

import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Places of the library's files under <files>/jalvibex: the logcat output, the crash reports
 * that wait for the next upload, and the video fragments with their info.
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
     * videos/<session>_<time>.mp4; with createFolder, the folder is made.
     */
    public String createVideoFilePath(long time, String sessionId, boolean createFolder) {
        File folder = new File(root, "videos");
        if (createFolder) {
            folder.mkdirs();
        }
        return new File(folder, sessionId + "_" + time + ".mp4").getPath();
    }

    /**
     * Beside the video: the same name with ".json".
     */
    public String getVideoInfoPath(String videoPath) {
        return videoPath.replaceFirst("\\.mp4$", "") + ".json";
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
