package com.jalvibex.library.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Creates the file and its missing parent folders. With overwrite, an existing file is
     * replaced by an empty one. Returns whether the file exists afterwards.
     */
    public static boolean createFile(File file, boolean overwrite) {
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            if (overwrite) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) { /* reported by the result */ }

        return file.exists();
    }

    /**
     * Makes the file ready to be written: its folders exist and, with overwrite, it is empty.
     */
    public static void prepareFile(File file, boolean overwrite) throws IOException {
        if (!createFile(file, overwrite)) {
            throw new IOException("Cannot create " + file);
        }
    }

    /**
     * Accepts null; close errors are ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) { /* ignore */ }
        }
    }

    public static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            closeQuietly(in);
        }
    }

    public static void writeText(File file, String text) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            closeQuietly(out);
        }
    }

    private FileUtils() {}
}
