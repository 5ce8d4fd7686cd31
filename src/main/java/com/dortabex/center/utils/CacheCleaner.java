/*
 * Clears the app's cache directory and two storage directories by walking each tree recursively
 * and deleting its files. clearAppCache covers both; clearStorageCaches covers only the storage
 * ones and skips a directory that does not exist.
 */
package com.dortabex.center.utils;

import android.content.Context;

import com.dortabex.center.common.file.StorageDirs;

import java.io.File;

public class CacheCleaner {

    /**
     * 清除App的cache内容
     */
    public static void clearAppCache(Context context) {
        File cacheDir = context.getCacheDir();
        deleteFileTree(cacheDir);
        clearStorageCaches();
    }

    //递归删除文件夹内容
    private static void deleteFileTree(File deletedFile) {
        //首先判断该File是文件还是文件夹
        if (null != deletedFile && deletedFile.isDirectory()) {
            //先刪除文件夹里面的文件
            File[] files = deletedFile.listFiles();
            // Only plain files are deleted; directories, including the starting one, stay in place
            // and end up empty.
            for (int i = 0; i < files.length; i++) {
                deleteFileTree(files[i]);
            }
        } else {
            //删除该文件
            deletedFile.delete();
        }
    }

    /**
     * 清除本地存储的两个缓存目录
     */
    public static void clearStorageCaches() {
        File file = StorageDirs.getSearchHistoryDir();
        if (file.exists()) {
            deleteFileTree(file);
        }

        file = StorageDirs.getRequestDir();
        if (file.exists()) {
            deleteFileTree(file);
        }
    }

}
