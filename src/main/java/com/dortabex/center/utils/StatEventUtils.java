package com.dortabex.center.utils;

import com.google.gson.Gson;
import com.dortabex.center.business.device.StatisticsHelper;
import com.dortabex.center.common.file.StorageDirs;
import com.dortabex.center.common.view.FileUtils;

import java.io.File;

/**
 * Records an event with one attribute locally, in StatisticsHelper.logBuffer and in the statistics
 * folder that StatisticsService uploads as "cinfo" of act=click and then deletes.
 */
public class StatEventUtils {

    public static synchronized void onEvent(String id, String key, String value) {
        // One JSON array per event, each followed by the two characters ", " that the upload cuts
        // from the end, e.g. ["active","active_connect","1"], ["active","active_success","1"]
        String record = new Gson().toJson(new String[]{id, key, value}) + ", ";
        if (StatisticsHelper.logBuffer == null) {
            StatisticsHelper.logBuffer = new StringBuffer();
        }
        StatisticsHelper.logBuffer.append(record);
        FileUtils.writeFile(record, true, new File(StorageDirs.getStatisticsDir(), "events.txt").getPath(), true);
    }
}
