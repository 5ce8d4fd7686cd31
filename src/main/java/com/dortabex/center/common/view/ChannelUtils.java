package com.dortabex.center.common.view;

import android.content.Context;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the channel stamped into the installed APK as an empty entry
 * "META-INF/channel_&lt;name&gt;".
 */
public class ChannelUtils {

    private static final String PREFIX = "META-INF/channel_";

    /** The channel name, or "" when the APK carries none. */
    public static String getChannel(Context context) {
        String apk = context.getApplicationInfo().sourceDir;
        if (apk == null) {
            return "";
        }
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith(PREFIX)) {
                    return name.substring(PREFIX.length());
                }
            }
        } catch (Exception e) {
            // not a readable APK: no channel
        }
        return "";
    }
}
