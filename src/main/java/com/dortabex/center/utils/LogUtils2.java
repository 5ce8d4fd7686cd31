/*
 * Wraps logcat so that every message is tagged and prefixed with the file, line and method of the
 * code that called the public log method. It also keeps an append-only text file at a fixed path
 * through one shared static writer. That writer is opened lazily, dropped to null after any write
 * error, and the file is deleted once it passes 2 MB. Debug, exception and long-message output
 * obey the enabled flag, while info, warn and error always go to logcat. writeToNamedLogFile opens
 * a separate writer on each call.
 */
package com.dortabex.center.utils;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dortabex.center.application.ZApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogUtils2 {
    private static final String TAG = "ZyouHaiwai";
    /**
     * It stays null until the first file write and is set back to null after a close, so the next
     * call reopens the file.
     */
    public static FileWriter logFileWriter;
    /* 是否输出debug级别的日志 */
    public static boolean enabled = true;
    private static void writeLog(int level, String tag, String content) {
        if (tag == null) {
            tag = "";
        }
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // The fixed depth finds the frame that called the public log method. Through
        // logLongMessage, that frame is logLongMessage itself, because it calls logInfo.
        StackTraceElement element = elements[4];
        String msg = tag + "(" + element.getFileName() + ":" + element.getLineNumber() + ") " + element.getMethodName() + ":[" + content + "]";
        // Only these five levels produce output; any other level writes nothing.
        switch (level) {
            case Log.DEBUG:
                Log.d(TAG, msg);
                break;
            case Log.INFO:
                Log.i(TAG, msg);
                break;
            case Log.WARN:
                Log.w(TAG, msg);
                break;
            case Log.ERROR:
                Log.e(TAG, msg);
                break;
            case Log.VERBOSE:
                Log.v(TAG, msg);
                break;
        }
    }

    /**
     * Only debug output checks enabled; logInfo, logWarn and logError always write.
     */
    public static void logDebug(String tag, String msg) {
        if (enabled) {
            writeLog(Log.DEBUG, tag, msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        writeLog(Log.INFO, tag, msg);
    }

    public static void logWarn(String tag, String msg) {
        writeLog(Log.WARN, tag, msg);
    }

    public static void logError(String tag, String msg) {
        writeLog(Log.ERROR, tag, msg);
    }

    public static void logDebug(String msg) {
        if (enabled) {
            writeLog(Log.DEBUG, "", msg);
        }
    }

    public static void logInfo(String msg) {
        writeLog(Log.INFO, "", msg);
    }

    public static void logWarn(String msg) {
        writeLog(Log.WARN, "", msg);
    }

    public static void logError(String msg) {
        writeLog(Log.ERROR, "", msg);
    }

    public static void logException(Throwable e) {
        if (enabled) {
            e.printStackTrace();
        }
    }

    /**
     * 按maxLen分段输出长日志
     *
     * @param message
     * @param maxLen
     */
    public static void logLongMessage(String tag, String message, final int maxLen) {
        if (enabled) {
            // maxLen must be positive. Example with length 2500 and maxLen 1000: the first 1000
            // characters are logged, the remaining 1500 exceed 1000 so the method recurses, logs
            // 1000 more, then logs the final 500.
            if (message.length() > maxLen) {
                logInfo(tag, "" + message.substring(0, maxLen));
                if (message.length() - maxLen > maxLen) {
                    logLongMessage(tag, message.substring(maxLen, message.length()), maxLen);
                } else {
                    logInfo(tag, "" + message.substring(maxLen, message.length()));
                }
            } else {
                logInfo(tag, "" + message);
            }
        }
    }

    /**
     * 输出msg到log文件
     *
     * @param msg
     */
    public static void writeToLogFile(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        File currentFile = new File("/sdcard/Dortabex/Log/" + "mapping_haiwaiApp" + ".txt");
        // File.length returns 0 when the file does not exist yet, so a first write never triggers
        // the rollover.
        long currentFileSize = currentFile.length();
        // 2097152 bytes is 2 × 1024 × 1024, which is 2 MB.
        if (currentFileSize > 2097152L) {
            //当前日志文件超过2M，就先关闭现有的记录，然后删除此文件，再重新创建新文件
            if (logFileWriter != null) {
                try {
                    logFileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                logFileWriter = null;
            }

            currentFile.delete();
            // After the delete, the size reads 0, so this call reopens the writer and writes msg
            // to a new file.
            writeToLogFile(msg);        //重新写入当前消息
            return;
        }

        //输出的日志直接添加到指定文件尾部
        if (logFileWriter == null) {
            try {
                ensureDirectory(currentFile.getParentFile());
                logFileWriter = new FileWriter("/sdcard/Dortabex/Log/" + "mapping_haiwaiApp" + ".txt", true);
                // The header is written only when a writer is opened: on the first write, after a
                // rollover, or after an error.
                logFileWriter.write("\n\n    =======  LOG   =======\n");
            } catch (IOException e) {
                logError("create log file err" + e);
                return;
            }
        }

        try {
            logFileWriter.write(TimeUtils.formatDate("yyyy-MM-dd HH:mm:ss.SSS"));
            logFileWriter.write(" ");
            logFileWriter.write(msg);
            logFileWriter.write("\n");
            // Each message is flushed at once, so the file is current even if the app stops.
            logFileWriter.flush();
        } catch (IOException e) {
            logError("write msg to log file err" + e);
            try {
                logFileWriter.close();
            } catch (IOException closeErr) {
                closeErr.printStackTrace();
            }
            // Dropping the writer makes the next call try to reopen the file instead of reusing a
            // failed stream.
            logFileWriter = null;
        }
    }

    public static void ensureDirectory(File dir) {
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    /**
     * Writes under getExternalStoragePath and "dortabex", a different directory from writeToLogFile.
     * Each call opens its own writer and repeats the device header.
     */
    public static void writeToNamedLogFile(String fileName, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        FileWriter currentFile = null;
        //输出的日志直接添加到指定文件尾部
        String fullFileName = ZApplication.getExternalStoragePath() + "/dortabex/Log/" + fileName + ".txt";
        File file = new File(fullFileName);
        try {
            ensureDirectory(file.getParentFile());
            currentFile = new FileWriter(fullFileName, true);
            currentFile.write("\n\n    =======  LOG   =======\n");
            // Each call repeats the phone model, Android version and UI version before its
            // message.
            currentFile.write("Phone device=" + Build.MANUFACTURER + " " + Build.MODEL + "\n");
            currentFile.write("Android version=" + DeviceInfoUtils.getAndroidVersion() + "\n");
            currentFile.write("UI version=" + AppVersionUtils.getUiVersion() + "\n");
            currentFile.write(msg);
            currentFile.write("\n");
            currentFile.flush();
            currentFile.close();
        } catch (IOException e) {
            logError("create log file err" + e);
            if (currentFile != null) {
                try {
                    currentFile.close();
                } catch (IOException closeErr) {
                    closeErr.printStackTrace();
                }
            }
        }
    }
}
