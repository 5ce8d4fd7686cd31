package com.dortabex.center.business.device;

import com.dortabex.center.common.prefs.SettingsStore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 每个游戏由用户选定的模式：1 映射模式，2 原生模式；未选定时为 -1。
 */
public class AccelerateManager {

    private static final String KEY_INJECT_MODES = "inject_modes";
    private static final AccelerateManager instance = new AccelerateManager();
    private final Gson gson = new Gson();
    private List<InjectEntry> entries;

    /** 一个游戏的模式记录 */
    public static class InjectEntry {
        private String packageName;
        private int mode;

        public InjectEntry(String packageName, int mode) {
            this.packageName = packageName;
            this.mode = mode;
        }

        public String getPackageName() {
            return packageName;
        }

        public int getMode() {
            return mode;
        }
    }

    private AccelerateManager() {
    }

    public static AccelerateManager getInstance() {
        return instance;
    }

    public synchronized List<InjectEntry> getInjectEntries() {
        if (entries == null) {
            String json = SettingsStore.getInstance().getString(KEY_INJECT_MODES, "");
            try {
                entries = gson.fromJson(json, new TypeToken<List<InjectEntry>>() {}.getType());
            } catch (Exception e) {
                entries = null;
            }
            if (entries == null) {
                entries = new ArrayList<>();
            }
        }
        return new ArrayList<>(entries);
    }

    public synchronized int getGameMode(String packageName) {
        for (InjectEntry entry : getInjectEntries()) {
            if (entry != null && entry.getPackageName().equals(packageName)) {
                return entry.getMode();
            }
        }
        return -1;
    }

    public synchronized void setInjectMode(String packageName, int mode) {
        getInjectEntries();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getPackageName().equals(packageName)) {
                entries.remove(i);
                break;
            }
        }
        entries.add(new InjectEntry(packageName, mode));
        SettingsStore.getInstance().putString(KEY_INJECT_MODES, gson.toJson(entries));
    }
}
