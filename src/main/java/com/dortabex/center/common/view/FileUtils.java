package com.dortabex.center.common.view;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * File helpers. Text is UTF-8. Failures are logged and reported by the return value.
 */
public class FileUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    public static boolean isFileExists(File file) {
        return exists(file) && file.isFile();
    }

    /** Copies src over dest; false if src is missing or the copy fails. */
    public static boolean copyFile(File src, File dest) {
        if (!isFileExists(src)) {
            return false;
        }
        byte[] data = readBytes(src);
        return data != null && write(dest, data, false);
    }

    /** The whole file, or null if it is missing or unreadable. */
    public static byte[] readBytes(File file) {
        if (!isFileExists(file)) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The file's text, or null if it is missing or unreadable. */
    public static String readFile(String path) {
        byte[] data = path == null ? null : readBytes(new File(path));
        return data == null ? null : new String(data, UTF_8);
    }

    /** The text of every file in dir, one after the other in name order; "" if there is none. */
    public static String readDir(File dir) {
        StringBuilder sb = new StringBuilder();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                byte[] data = readBytes(file);
                if (data != null) {
                    sb.append(new String(data, UTF_8));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Writes content to path, replacing the file or, with append, adding to its end. With mkdirs
     * the missing parent folders are made first.
     */
    public static boolean writeFile(String content, boolean mkdirs, String path, boolean append) {
        File file = new File(path);
        if (mkdirs && file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        return write(file, (content == null ? "" : content).getBytes(UTF_8), append);
    }

    private static boolean write(File file, byte[] data, boolean append) {
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /** Deletes the folder with everything in it. */
    public static boolean deleteDir(String path) {
        return path != null && delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
