/*
 * Resolves app storage directories from a kind code and a suffix, creating them if absent. init
 * stores the context and an external root path in static fields; getDir dereferences appContext,
 * so a call before init throws NullPointerException. getCacheDir, getOrCreateDir and the named
 * helpers all build on getDir. Kind 0 uses the external cache dir, with a hand-built Android/data
 * path as fallback; kind 1 uses the internal cache; kind 2 uses a fixed data folder under the
 * root. Any kind that yields no directory ends in the internal files dir.
 */
package com.dortabex.center.common.file;

import android.content.Context;

import com.dortabex.center.common.view.StorageUtils;

import java.io.File;
import java.io.IOException;

/**
 * 本类提供获取各个类型缓存目录的方法:<br>
 * <p><p>
 * 在调用方法前需要先调用init方法用来初始化存储路径
 *
 */
public class StorageDirs {


    private static Context appContext;
    private static String rootPath = "";

    public static void init(Context context, String pathSuf) {
        appContext = context;
        rootPath = pathSuf;
    }

    public static File getDir(int type, String pathSuf) {
        File cachePath = null;
        switch (type) {
            case 0:
                // 外部存储的cache路径
                if (StorageUtils.isExternalStorageAvailable(appContext)) {
                    if (appContext.getExternalCacheDir() != null)
                        cachePath = new File(appContext.getExternalCacheDir(), pathSuf);
                    // Reached when external storage is reported available but getExternalCacheDir
                    // returned null; builds rootPath/Android/data/<package>/files/pathSuf by hand.
                    if (cachePath == null) {
                        File root = new File(rootPath, "Android");
                        File data = new File(root, "data");
                        File files = new File(new File(data, appContext.getPackageName()), "files");
                        if (!files.exists()) {
                            files.mkdirs();
                        }
                        cachePath = new File(files, pathSuf);
                    }
                }
                break;
            case 1:
                // 内部存储区的缓存路径 比如 /data/data/pkgName/cache
                cachePath = new File(appContext.getCacheDir(), pathSuf);

                break;
            case 2:
                // 外部存储根目录下的专用data文件夹
                if (StorageUtils.isExternalStorageAvailable(appContext)) {
                    // Type 2 returns rootPath/dortabex/data itself and ignores pathSuf. ".nomedia"
                    // is written only when the folder is first created; it keeps media scanners
                    // out.
                    File dortabex = new File(rootPath, "dortabex");
                    File files = new File(dortabex, "data");
                    if (!files.exists()) {
                        files.mkdirs();
                        try {
                            File file = new File(files, ".nomedia");
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    cachePath = files;

                }
                break;
            default:
                break;
        }
        // Reached for unknown types or unavailable external storage.
        // The result is then the internal files dir plus pathSuf.
        if (cachePath == null) {
            File tmp = appContext.getFilesDir();
            if (tmp == null) {
                // Hard-coded internal path, used only when getFilesDir returns null.
                String filepath = "/data/data/" + appContext.getPackageName() + "/files";
                tmp = new File(filepath);
            }
            cachePath = new File(tmp, pathSuf);
        }
        // Every result is created if missing, but the boolean from mkdirs is ignored, so the
        // returned File may still not exist.
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }
        return cachePath;
    }

    public static File getOrCreateDir(int type, String path) {
        // Appends path as a raw string, so it must start with a separator: getCacheDir(1) resolves
        // to <cache>/caches, and "/search_history" makes <cache>/caches/search_history.
        String filePath = getCacheDir(type).getAbsolutePath() + path;
        File searchHistoryTargetDir = new File(filePath);
        if (!searchHistoryTargetDir.exists()) {
            searchHistoryTargetDir.mkdirs();
        }
        if (searchHistoryTargetDir.exists() && !searchHistoryTargetDir.isDirectory()) {
            searchHistoryTargetDir.mkdirs();
        }
        return searchHistoryTargetDir;
    }

    /**
     * 返回缓存目录, 类型：0代表外部存储，1代表内部存储，2代表外部存储根目录下的专用data文件夹。
     */
    public static File getCacheDir(int type) {
        return getDir(type, "caches/");
    }

    /**
     * 返回搜索历史数据的缓存目录
     */
    public static File getSearchHistoryDir() {
        return getOrCreateDir(1, "/search_history");
    }

    /**
     * 返回请求网络的缓存目录
     */
    public static File getRequestDir() {
        // Kind 0 uses the external cache when available; otherwise it falls back to the internal
        // files directory in getDir.
        return getOrCreateDir(0, "/request");
    }

    /**
     * 返回统计数据的缓存目录
     */
    public static File getStatisticsDir() {
        return getOrCreateDir(1, "/Statistics");
    }

}
