package com.dortabex.center.ui.inject;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.Configuration;
import com.dortabex.center.bean.KeyMappingData;
import com.dortabex.center.common.view.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按包名缓存配置信息，并通知监听者配置变化
 */
public class ConfigStore {
    /**
     * Read once, on a background thread started by the constructor.
     */
    private static final String configPath = ZApplication.getAppContext().getFilesDir() + File.separator + "dortabex" + File.separator + "data" + File.separator + "config.txt";
    private static ConfigStore INSTANCE = new ConfigStore();

    private ConfigStore(){
        loadConfigs();
    }

    public static ConfigStore getInstance(){
        return INSTANCE;
    }

    private Map<String, Configuration> configs = new HashMap<>();
    private Configuration currentConfig = new Configuration();

    /**
     * Until the thread finishes, configs is the empty map; entries created by getConfiguration
     * meanwhile are kept when the loaded map replaces it.
     */
    private void loadConfigs(){
        if(new File(configPath).exists()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String content = FileUtils.readFile(configPath);
                    if(!TextUtils.isEmpty(content)) {
                        Gson gson = new Gson();
                        TypeToken<Map<String, Configuration>> token = new TypeToken<Map<String, Configuration>>() {
                        };
                        Map<String, Configuration> loaded = gson.fromJson(content, token.getType());
                        synchronized (ConfigStore.this) {
                            if (loaded != null) {
                                loaded.putAll(configs);
                                configs = loaded;
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * An empty name returns the current configuration. A name not in the map gets a new
     * Configuration stored under it, which also becomes current.
     */
    public synchronized Configuration getConfiguration(String pkgName){
        if(TextUtils.isEmpty(pkgName)){
            return currentConfig;
        }

        if(pkgName.equals(currentConfig.getPkgName())){
            return currentConfig;
        }

        currentConfig = configs.get(pkgName);
        if(currentConfig == null){
            currentConfig = new Configuration();
            configs.put(pkgName, currentConfig);
        }
        return currentConfig;
    }

    /**
     * Not synchronized; notifyListeners iterates it on the main thread.
     */
    private final List<ConfigListener> listeners = new ArrayList<>();

    public void addListener(ConfigListener listener){
        // Adding the same listener twice has no effect.
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    public void removeListener(ConfigListener listener){
        listeners.remove(listener);
    }

    public void notifyListeners(){
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ConfigListener listener : listeners){
                    listener.onConfigChanged(currentConfig);
                }
            }
        });
    }

    public interface ConfigListener{
        void onConfigChanged(Configuration configuration);

        void onIndexChanged(int index);
    }
}
