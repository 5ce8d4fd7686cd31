/*
 * Keeps one process-wide manager that tracks which games the user has added, which server-listed
 * packages are not installed, the capture-to-1920×1080 scale, and the per-package screen
 * configuration, and that fetches key-mapping templates from the server. Call init() first: it
 * sets the scale and data directory, loads offset helpers, then rebuilds the added-game list, and
 * getAppInfos()/getMineGame() run it lazily when the list is still null. checkMapping fills the
 * static cloud lists, and refreshUninstalledPackages derives uninstalledPackages from them, which
 * getUninstalledApps and loadAppInfos then use to exclude packages. Template requests choose an
 * endpoint by controller mode and hand the rows to InjectKeyManager or KeyMappingManager, and
 * PackageTemplateManager sends the result to the game. Before the capture comparison requests its
 * template, the package's Configuration is updated from the screenshot.
 */
package com.dortabex.center.ui.inject;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.AppInfos;
import com.dortabex.center.bean.Configuration;
import com.dortabex.center.bean.DeviceInfo;
import com.dortabex.center.bean.GameAreaBean;
import com.dortabex.center.bean.GameOffsetHelper;
import com.dortabex.center.bean.InjectGameData;
import com.dortabex.center.bean.InjectGameData2;
import com.dortabex.center.bean.KeyMappingData;
import com.dortabex.center.bean.MineGameBean;
import com.dortabex.center.business.device.MineGameManager;
import com.dortabex.center.bean.PackageBean;
import com.dortabex.center.bean.PageItem;
import com.dortabex.center.bean.ResultData;
import com.dortabex.center.bean.ResultItem;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.common.bean.GameInfoList;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.FileUtils;
import com.dortabex.center.common.view.HashUtils;
import com.dortabex.center.ui.widget.ImageCompareView;
import com.dortabex.center.utils.AppUtils;
import com.dortabex.center.utils.BitmapUtils;
import com.dortabex.center.utils.BluetoothUtils;
import com.dortabex.center.utils.DeviceInfoUtils;
import com.dortabex.center.utils.KeyTemplateUtils;
import com.dortabex.center.utils.LogUtils2;
import com.dortabex.center.utils.NotchUtils;
import com.dortabex.center.utils.NotchUtils2;
import com.dortabex.center.utils.PackageTemplateManager;
import com.dortabex.center.utils.ScreenUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 游戏注入管理器，负责游戏管理、映射数据的加载与发送、
 * 应用安装状态追踪、屏幕缩放计算等核心逻辑。
 */
public class InjectGameManager {
    // ─── 常量 ───
    public static final String recommendFileSuffix =
            "/" + HashUtils.md5(ServerConfig.getPubApiUrl()) + "_recommend_img.txt";

    // ─── 静态列表 ───
    public static List<PackageBean> uninstalledPackages = new ArrayList<>();
    public static List<PackageBean> reservedPackages = new ArrayList<>();
    /**
     * Replaced as a whole by every successful mapping response, cached ones included, and only
     * read by refreshUninstalledPackages.
     */
    public static List<PackageBean> cloudPackages = new ArrayList<>();
    /**
     * Rebuilt in the same callback as cloudPackages, so both hold the same package names in the
     * same order after each success.
     */
    public static List<String> cloudPackageNames = new ArrayList<>();
    /**
     * Set to true after the first successful mapping response, including a cached one, and never
     * reset by this class.
     */
    public static boolean mappingLoaded;

    // ─── 屏幕缩放参数 ───
    public static float scaleX;
    /**
     * Both ratios are capture size over 1920×1080, so 1280×720 gives 0.6667 for each; initScale
     * rewrites them on every call.
     */
    public static float scaleY;

    // ─── 数据成员 ───
    private static final InjectGameManager instance = new InjectGameManager();
    private Gson gson = new Gson();
    private MineGameBean mineGame;
    /**
     * scaleY as a rounded percentage, for example 67 for a 720-pixel capture height.
     */
    private int scalePercent;
    /**
     * Null until initDataDir runs. The offset-helper file path is built from it, which is why init
     * calls initDataDir before loadOffsetHelpers.
     */
    private String dataDir;
    /**
     * Single calls are synchronized by the wrapper, but the clear-then-fill sequence in
     * loadKeyAreas locks on this list as its monitor, so other compound updates should lock on it
     * too.
     */
    public List<GameAreaBean> gameAreas = Collections.synchronizedList(new ArrayList<GameAreaBean>());
    /**
     * Incremented under the gameAreas lock once per keyArea response. A background load publishes
     * its areas only if the counter has not moved since it started, so an older, slower load
     * cannot overwrite a newer one.
     */
    private int areaLoadSeq;
    /**
     * Keyed by package name. loadOffsetHelpers replaces the whole map with the parsed file, and a
     * missing entry makes fillConfiguration fall back to the notch-package check.
     */
    private Map<String, GameOffsetHelper> offsetHelpers = new HashMap<>();

    /**
     * Construction does no work, so every field that depends on the app context stays unset until
     * init runs.
     */
    private InjectGameManager() {}

    public static InjectGameManager getInstance() {
        return instance;
    }

    // ─── 初始化 ───

    private void initDataDir() {
        // Resolves to filesDir/dortabex/data, which is created on first use.
        File filesDir = ZApplication.getAppContext().getFilesDir();
        File dataFolder = new File(new File(filesDir, "dortabex"), "data");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        dataDir = dataFolder.getPath();
    }

    /**
     * Order matters: the scale must exist before anything uses it, and dataDir before the offset
     * file is read. loadAppInfos filters against uninstalledPackages, which stays empty until a
     * mapping response arrives, so an early init prunes nothing for cloud packages.
     */
    public void init() {
        initScale(false);
        initDataDir();
        loadOffsetHelpers();
        loadAppInfos();
    }

    // ─── 屏幕缩放 ───

    public void initScale(boolean forceRefresh) {
        // The screen is queried only when forced or when either capture dimension is still zero.
        // Otherwise the values already in AppState are reused.
        if (forceRefresh || AppState.captureWidth == 0 || AppState.captureHeight == 0) {
            int[] size = ScreenUtils.getScreenSize(forceRefresh);
            AppState.captureWidth = size[0];
            AppState.captureHeight = size[1];
        }
        scaleX = AppState.captureWidth / 1920.0f;
        scaleY = AppState.captureHeight / 1080.0f;
        LogUtils2.logInfo("initScaleValue", AppState.captureWidth + "");
        LogUtils2.logInfo("initScaleValue", AppState.captureHeight + "");
        // Only scaleX is tested. A zero capture width resets both ratios to 1.0, so later
        // divisions by the scale cannot produce infinities.
        if (scaleX == 0.0f) {
            scaleX = 1.0f;
            scaleY = 1.0f;
        }
        // Adding 0.5 before truncating rounds to the nearest percent: 720/1080 = 0.6667 gives
        // 66.67 + 0.5 = 67.17, which becomes 67.
        scalePercent = (int) (scaleY * 100.0f + 0.5f);
    }

    public int getScalePercent() {
        return scalePercent;
    }

    // ─── 游戏偏移配置 ───

    public GameOffsetHelper getOffsetHelper(String packageName) {
        // Returns null for any package that is not in the loaded file. fillConfiguration treats
        // that the same as a display status of 0.
        return offsetHelpers.get(packageName);
    }

    /**
     * The file name contains the MD5 of the public API URL, so each server URL reads its own file
     * under dataDir. A read or parse failure is only logged and leaves the previous map in place.
     * A JSON value that parses to null is replaced by an empty map below.
     */
    private void loadOffsetHelpers() {
        try {
            String content = FileUtils.readFile(dataDir + recommendFileSuffix);
            if (!TextUtils.isEmpty(content)) {
                offsetHelpers = gson.fromJson(content,
                        new TypeToken<Map<String, GameOffsetHelper>>() {}.getType());
            }
        } catch (Exception e) {
            LogUtils2.logError("InjectGameManager readGameOffsetHelperFile err " + e.toString());
        }
        if (offsetHelpers == null) {
            offsetHelpers = new HashMap<>();
        }
    }

    // ─── 云端游戏列表 ───

    public void checkMapping() {
        // The response is cached under a fixed "mapping" key, so onSuccess may first run with
        // cached data and again with fresh data, and each run rebuilds the cloud lists.
        final ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .addCommonParams()
                .withCommon();
        final String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "mapping", params);

        new ApiConfig.RequestBuilder()
                .setUrl(url)
                .setShowLoading(true)
                .setKey(HttpUtils.buildUrl("mapping"))
                .setCacheable(true)
                .build()
                .execute(new ResponseCallback<PageItem<PackageBean>>() {
                    @Override
                    public void onSuccess(PageItem<PackageBean> result, boolean isCache) {
                        // This order keeps the derived state consistent: the list is replaced, the
                        // name list is rebuilt from it, and only then is the uninstalled subset
                        // recomputed.
                        mappingLoaded = true;
                        cloudPackages = result.getData().getRows();
                        cloudPackageNames.clear();
                        for (PackageBean bean : cloudPackages) {
                            cloudPackageNames.add(bean.getPackname());
                        }
                        refreshUninstalledPackages(true);
                    }

                    @Override
                    public void onFailure(PageItem<PackageBean> result) {
                        // Failure and error both go through the retry budget. A success never
                        // refills that budget.
                        retryLoadCloudPackages();
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onError(int statusCode) {
                        super.onError(statusCode);
                        retryLoadCloudPackages();
                    }
                });
    }

    /**
     * AppState.cloudListRetries serves as the retry budget. Each failure decrements it and fires the request
     * again with no delay, and retries stop once it reaches zero.
     */
    private void retryLoadCloudPackages() {
        if (AppState.cloudListRetries > 0) {
            AppState.cloudListRetries--;
            checkMapping();
        }
    }

    /**
     * 刷新未安装的云端游戏列表
     */
    public void refreshUninstalledPackages(boolean reload) {
        // When the cloud list is empty, uninstalledPackages is left as it was rather than cleared.
        // The reload argument does not affect this method.
        if (cloudPackages.size() > 0) {
            uninstalledPackages.clear();
            for (PackageBean pkg : cloudPackages) {
                try {
                    boolean isInstalled = AppUtils.isAppInstalled(
                            ZApplication.getAppContext(), pkg.getPackname());
                    // The contains check keeps an entry out when an equal PackageBean is already
                    // present, so duplicate cloud rows collapse according to PackageBean.equals.
                    if (!isInstalled && !uninstalledPackages.contains(pkg)) {
                        uninstalledPackages.add(pkg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ─── 已安装应用管理 ───

    /** 获取可添加的应用信息列表（不含已添加的） */
    public List<AppInfos> getAppInfos() {
        // A null list triggers a full init, which also recomputes the scale and reloads the offset
        // helpers.
        if (mineGame == null) {
            init();
        }
        // The already-added games are passed in so that buildAppInfoList leaves them out of the
        // candidates.
        return buildAppInfoList(mineGame.getInfos());
    }

    /** 获取我的游戏（已添加列表） */
    public MineGameBean getMineGame() {
        if (mineGame == null) {
            init();
        }
        return mineGame;
    }

    /** 获取已安装应用，排除未安装列表中的云端游戏 */
    public Map<String, ApplicationInfo> getUninstalledApps() {
        // Despite its name, this returns every installed app except those whose package name
        // appears in uninstalledPackages. For example, installed {a, b} with uninstalledPackages
        // [b] yields {a}. Each installed package is compared with each list entry.
        Map<String, ApplicationInfo> result = new HashMap<>();
        Map<String, ApplicationInfo> installed =
                AppUtils.getInstalledApps(ZApplication.getAppContext());

        for (String packageName : installed.keySet()) {
            boolean uninstalled = true;
            for (PackageBean cloud : uninstalledPackages) {
                if (cloud.getPackname().equals(packageName)) {
                    uninstalled = false;
                    break;
                }
            }
            if (uninstalled) {
                result.put(packageName, installed.get(packageName));
            }
        }
        return result;
    }

    /** 从持久化存储加载应用信息 */
    private void loadAppInfos() {
        // The value is used as a preference key in SettingsStore, not as a file path: saveAppInfos
        // and readAppInfos both pass it to the preference store.
        String filePath = "/appInfo.txt";
        try {
            MineGameBean loaded = readAppInfos(filePath);
            // On first run, or when the stored list cannot be read, an empty ordered bean is
            // created and saved at once, so the next read finds a stored list.
            if (loaded == null || loaded.getInfos() == null) {
                mineGame = new MineGameBean();
                mineGame.setInfos(new LinkedHashMap<String, ApplicationInfo>());
                mineGame.setLatelyAdd(new ArrayList<>());
                mineGame.setLatelyOpen(new ArrayList<>());
                saveAppInfos(mineGame, filePath);
                return;
            }

            mineGame = loaded;
            Map<String, ApplicationInfo> infos = mineGame.getInfos();

            // Three steps run for each saved entry. An unsupported package is removed. A package
            // still in the installed map gets its current ApplicationInfo, written over the same
            // key so the map keeps its structure during iteration. Then an entry that matches an
            // uninstalled cloud package is removed.
            Iterator<Map.Entry<String, ApplicationInfo>> it = infos.entrySet().iterator();
            Map<String, ApplicationInfo> uninstalled = getUninstalledApps();
            while (it.hasNext()) {
                String pkgName = it.next().getKey();
                if (!AppUtils.isSupportedApp(ZApplication.getAppContext(), pkgName)) {
                    it.remove();
                } else if (uninstalled.containsKey(pkgName)) {
                    infos.put(pkgName, uninstalled.get(pkgName));
                }
                for (PackageBean cloud : uninstalledPackages) {
                    if (cloud.getPackname().equals(pkgName)) {
                        it.remove();
                    }
                }
            }
            // The pruned list is written back, so dropped packages stay dropped at the next
            // launch.
            saveAppInfos(mineGame, filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 保存应用包名列表到持久存储 */
    public void saveAppInfos(MineGameBean game, String filePath) {
        // Only the package names are persisted, as a JSON array such as ["p1","p2"]. The
        // ApplicationInfo values are rebuilt from the installed apps when the list is read back.
        try {
            Map<String, ApplicationInfo> infos = game.getInfos();
            List<String> names = new ArrayList<>();
            for (String key : infos.keySet()) {
                names.add(key);
            }
            SettingsStore prefs = SettingsStore.getPrefs();
            prefs.putString(filePath, new Gson().toJson(names));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 从持久存储读取应用信息 */
    private MineGameBean readAppInfos(String filePath) {
        try {
            SettingsStore prefs = SettingsStore.getPrefs();
            String json = prefs.getString(filePath, "");
            List<String> names = gson.fromJson(json,
                    new TypeToken<List<String>>() {}.getType());
            // Any parse failure lands in the catch block and returns null, which loadAppInfos
            // treats like a first run.
            if (names == null || names.size() < 0) {
                return null;
            }
            MineGameBean game = new MineGameBean();
            Map<String, ApplicationInfo> infoMap = new HashMap<>();
            Map<String, ApplicationInfo> installed =
                    AppUtils.getInstalledApps(ZApplication.getAppContext());
            // Each entry is looked up by installed package, so a saved name that is no longer
            // installed disappears silently. The result is a HashMap, so the saved order is not
            // kept, unlike the LinkedHashMap used for a fresh list.
            for (String name : installed.keySet()) {
                if (names.contains(name)) {
                    infoMap.put(name, installed.get(name));
                }
            }
            game.setInfos(infoMap);
            return game;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 构建应用信息列表，过滤已添加的应用
     * @param addedApps 已添加的游戏映射
     */
    private List<AppInfos> buildAppInfoList(Map<String, ApplicationInfo> addedApps) {
        // The two branches differ only in whether games already in the added list are excluded. A
        // null or empty added map keeps every candidate.
        List<AppInfos> result = new ArrayList<>();
        Map<String, ApplicationInfo> uninstalled = getUninstalledApps();

        if (addedApps != null && addedApps.size() > 0) {
            for (String pkgName : uninstalled.keySet()) {
                ApplicationInfo info = uninstalled.get(pkgName);
                // A candidate must have the lowest flags bit clear, must not be this app itself,
                // and must have a launch entry. Each kept candidate is wrapped with its add flag
                // set to false.
                if ((info.flags & 0x0000000001) == 0
                        && !info.packageName.equals(ZApplication.getAppContext().getPackageName())
                        && AppUtils.isLaunchableApp(ZApplication.getAppContext(), info.packageName)
                        && !addedApps.containsKey(info.packageName)) {
                    AppInfos item = new AppInfos();
                    item.setAdd(false);
                    item.setApplicationInfo(info);
                    result.add(item);
                }
            }
        } else {
            for (String pkgName : uninstalled.keySet()) {
                ApplicationInfo info = uninstalled.get(pkgName);
                if ((info.flags & 0x0000000001) == 0
                        && !info.packageName.equals(ZApplication.getAppContext().getPackageName())
                        && AppUtils.isLaunchableApp(ZApplication.getAppContext(), info.packageName)) {
                    AppInfos item = new AppInfos();
                    item.setAdd(false);
                    item.setApplicationInfo(info);
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** 添加游戏到列表 */
    public synchronized void addAppInfo(ApplicationInfo info) {
        // Requires mineGame to be set by init first. An unsupported package is not stored, but the
        // list is still saved and the game refresh still runs.
        if (info == null) return;
        if (AppUtils.isSupportedApp(ZApplication.getAppContext(), info.packageName)) {
            mineGame.getInfos().put(info.packageName, info);
        }
        saveAppInfos(mineGame, "/appInfo.txt");
        // The game list is refreshed on every add, so callers do not need to trigger it
        // themselves.
        MineGameManager.getInstance().refreshGames(true, null);
    }

    /** 从列表中移除游戏 */
    public synchronized void removeAppInfo(ApplicationInfo info) {
        // Same order as addAppInfo: update the map if the package is supported, persist the names,
        // then refresh the game list.
        if (info == null) return;
        if (AppUtils.isSupportedApp(ZApplication.getAppContext(), info.packageName)) {
            mineGame.getInfos().remove(info.packageName);
        }
        saveAppInfos(mineGame, "/appInfo.txt");
        MineGameManager.getInstance().refreshGames(true, null);
    }

    /** 发送游戏列表到 Socket */
    public void sendGameList(List<GameInfoList> gameList) {
        // An item is sent unless it is cloud-flagged (cloudflag 1) and already installed. For
        // example, cloudflag 1 with the app installed is dropped, while cloudflag 0 is always
        // kept. Null items are skipped.
        List<PackageBean> packages = new ArrayList<>();
        for (GameInfoList item : gameList) {
            if (item != null
                    && (item.getCloudflag() != 1
                    || !AppUtils.isAppInstalled(ZApplication.getAppContext(), item.getPackname()))) {
                PackageBean bean = new PackageBean();
                bean.setPackname(item.getPackname());
                packages.add(bean);
            }
        }

        // The plain game array is used for inject versions 1 through 266, or when the "injectnew"
        // preference is set. Any other version, including 0, gets the list as a gzip-compressed
        // JSON string.
        boolean hasInjectNew = SettingsStore.getPrefs().getBoolean("injectnew", false);
        String sendJsonStr;
        if ((SocketClient.injectVersion > 0 && SocketClient.injectVersion <= 266) || hasInjectNew) {
            InjectGameData gameData = new InjectGameData();
            gameData.setAction("set_game");
            gameData.setGames(packages);
            sendJsonStr = gson.toJson(gameData);
        } else {
            String gamesJson = KeyTemplateUtils.compressGzip(new Gson().toJson(packages));
            InjectGameData2 gameData2 = new InjectGameData2();
            gameData2.setAction("set_game");
            gameData2.setGames(gamesJson);
            sendJsonStr = gson.toJson(gameData2);
        }
        SocketClient.getInstance().sendDataToJava(sendJsonStr);
    }

    // ─── 按键映射加载与发送 ───

    /**
     * 应用虚拟模式配置
     * @param force 是否强制加载
     */
    public void applyVirtualMode(boolean force) {
        // Here AppState.gamePackage is used as the package name. Without forcing, usage is reported
        // first, and areas and description are fetched only when a device address is known.
        if (!force) {
            reportOfficialGame(AppState.gamePackage);
            if (!TextUtils.isEmpty(AppState.handleName)) {
                loadKeyAreas(AppState.gamePackage);
                loadGameDesc(AppState.gamePackage, AppState.handleName, false);
            }
        }

        // Exactly one loader runs. With no device address, virtual keys are loaded if the toggle
        // is on, which it is by default. A known controller mode loads the key-mouse map, and
        // anything else loads keymapping2. The force flag becomes triggerSend, so the template is
        // sent right after loading only when forced.
        if (TextUtils.isEmpty(AppState.handleName)) {
            // 无物理连接设备
            SettingsStore prefs = SettingsStore.getPrefs();
            if (prefs.getBoolean("virtual_toggle", true)) {
                loadVirtualKeys(AppState.gamePackage, force);
            }
        } else if (BluetoothUtils.isKnownControllerMode()) {
            // 已知键鼠映射模式
            loadKeyMouseMap(AppState.gamePackage, force);
        } else {
            // 自定义映射模式
            loadKeyMappings2(AppState.gamePackage, force);
        }
    }

    /** 加载键位区域数据 */
    public void loadKeyAreas(String packageName) {
        // The package name is the only request-specific parameter, while the cache key is the same
        // for every package.
        final ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .addCommonParams()
                .withCommon()
                .add(packageName);
        final String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "keyArea", params);

        new ApiConfig.RequestBuilder()
                .setShowLoading(false)
                .setCacheable(true)
                .setKey(HttpUtils.buildUrl("keyArea", ""))
                .setUrl(url)
                .build()
                .execute(new ResponseCallback<PageItem<GameAreaBean>>() {
                    @Override
                    public void onSuccess(PageItem<GameAreaBean> result, boolean isCache) {
                        // The list is cleared on the callback thread but refilled on a new
                        // background thread, so readers can see it empty until that thread ends.
                        // For each area, both mapping loads run before the area is added, so any
                        // area already in the list has had them called. Only the newest response
                        // fills the list.
                        final List<GameAreaBean> rows = result.getData().getRows();
                        final int seq;
                        synchronized (gameAreas) {
                            // The sequence number is taken in the same locked block that empties
                            // the list, so each response starts from an empty list and is tagged
                            // before its thread starts.
                            seq = ++areaLoadSeq;
                            gameAreas.clear();
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The mapping loads run without holding the list's lock, so
                                // readers are not blocked during that work.
                                List<GameAreaBean> loaded = new ArrayList<>();
                                if (rows != null && rows.size() > 0) {
                                    for (GameAreaBean area : rows) {
                                        InjectKeyManager.getInstance()
                                                .loadKeyMappingsFromFile(area.getKeyselect());
                                        InjectKeyManager.getInstance()
                                                .loadTemplateMap(area.getKeyselect());
                                        loaded.add(area);
                                    }
                                }
                                synchronized (gameAreas) {
                                    if (seq == areaLoadSeq) {
                                        // The list is cleared again before filling because start,
                                        // failure or error callbacks may have touched it in the
                                        // meantime, and this way it ends up holding exactly this
                                        // response's areas.
                                        gameAreas.clear();
                                        gameAreas.addAll(loaded);
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onFailure(PageItem<GameAreaBean> result) {
                        gameAreas.clear();
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // Areas from the previous request are dropped as soon as a new one starts,
                        // and they stay empty if the request fails or errors.
                        gameAreas.clear();
                    }

                    @Override
                    public void onError(int statusCode) {
                        gameAreas.clear();
                    }
                });
    }

    /**
     * 加载游戏描述
     * @param packageName 游戏包名
     * @param deviceMac 设备地址
     * @param forceShow 是否强制显示
     */
    public void loadGameDesc(String packageName, String deviceMac, final boolean forceShow) {
        // Returns without a request when the package name is empty. The device address is sent
        // unchecked.
        if (TextUtils.isEmpty(packageName)) return;

        final ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .addCommonParams()
                .add(packageName)
                .add(deviceMac);
        final String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "gameDesc", params);

        new ApiConfig.RequestBuilder()
                .setShowLoading(false)
                .setCacheable(true)
                .setKey(HttpUtils.buildUrl("gameDesc", ""))
                .setUrl(url)
                .build()
                .execute(new ResponseCallback<ResultItem>() {
                    @Override
                    public void onSuccess(ResultItem result, boolean isCache) {
                        ResultData data = result.getData();
                        if (data != null) {
                            SettingsStore prefs = SettingsStore.getPrefs();
                            // The stored record time is per package. The gametips flag is read
                            // only when not forcing, so forceShow makes tipsShown false, and then
                            // the guide shows whenever data arrives. Example: stored "A" and
                            // server "B" shows the guide and stores "B". A later "B" is shown
                            // again unless the gametips flag is set.
                            String recordedTime = prefs.getString(
                                    packageName + "recordTime", "");
                            boolean tipsShown = false;
                            if (!forceShow) {
                                tipsShown = prefs.getBoolean(
                                        packageName + "gametips", false);
                            }

                            // 无记录时间且未显示过提示 → 显示提示图
                            if (TextUtils.isEmpty(data.getRecordTime()) && !tipsShown) {
                                FloatWindow.getInstance().showGameGuide(
                                        Collections.singletonList(data.getImgPath()), forceShow);
                            }

                            // 有记录时间且不匹配或未显示过 → 显示提示图
                            if (!TextUtils.isEmpty(data.getRecordTime())
                                    && (!recordedTime.equals(data.getRecordTime()) || !tipsShown)) {
                                FloatWindow.getInstance().showGameGuide(
                                        Collections.singletonList(data.getImgPath()), forceShow);
                                // The record time is stored only in the branch where the server
                                // sent one. A response without one leaves the stored value
                                // untouched.
                                prefs.putString(packageName + "recordTime", data.getRecordTime());
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onFailure(ResultItem result) {}

                    @Override
                    public void onError(int statusCode) {}
                });
    }

    /**
     * 加载键鼠映射模板
     * @param packageName 游戏包名
     * @param triggerSend 是否触发发送
     */
    public void loadKeyMouseMap(String packageName, final boolean triggerSend) {
        // Returns without a request when the package name is empty.
        if (TextUtils.isEmpty(packageName)) return;

        // The resolution is sent as "width*height", for example "1920*1080". The last value is 3
        // or 4, depending on isDiiDeviceActive.
        final ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .addCommonParams()
                .withCommon()
                .add(packageName)
                .add(AppState.captureWidth + "*" + AppState.captureHeight)
                .add(android.os.Build.MODEL)
                .add(BluetoothUtils.isDiiDeviceActive() ? 3 : 4);
        final String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "keyMouseMap", params);

        new ApiConfig.RequestBuilder()
                .setKey(HttpUtils.buildUrl("keyMouseMap"))
                .setCacheable(true)
                .setUrl(url)
                .build()
                .execute(new ResponseCallback<PageItem<KeyMappingData>>() {
                    @Override
                    public void onSuccess(PageItem<KeyMappingData> result, boolean isCache) {
                        // The rows go to KeyMappingManager, but the send targets
                        // AppState.gamePackage, which may differ from the packageName this request
                        // was made for.
                        KeyMappingManager.getInstance().saveRecommendMappings(result.getData().getRows());
                        if (triggerSend) {
                            PackageTemplateManager.sendTemplateForPackage(AppState.gamePackage);
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onFailure(PageItem<KeyMappingData> result) {}
                });
    }

    /**
     * 上报官方游戏活跃状态
     * @param packageName 游戏包名
     */
    private void reportOfficialGame(String packageName) {
        // Reports at most once per package per local calendar day, using the default time zone.
        // The date is recorded only on success, so a failed report is tried again on the next call
        // the same day.
        if (TextUtils.isEmpty(packageName)) return;

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String lastActive = SettingsStore.getPrefs()
                .getString("GameActive" + packageName, "");
        if (lastActive.equals(today)) return; // 今日已上报，跳过

        // If the install check throws, the package is reported as not installed.
        boolean isInstalled = false;
        try {
            isInstalled = AppUtils.isAppInstalled(ZApplication.getAppContext(), packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .addCommonParams()
                .add(packageName)
                .add(DeviceInfoUtils.getDeviceId())
                .add(DeviceInfoUtils.getOsName())
                .add(DeviceInfoUtils.getDeviceName(ZApplication.getAppContext()))
                .withCommon()
                .withCommon()
                .add(DeviceInfoUtils.getDeviceType())
                .withCommon()
                .add(isInstalled ? 1 : 0);
        final String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "officialGame", params);

        new ApiConfig.RequestBuilder()
                .setKey(HttpUtils.buildUrl("officialGame"))
                .setUrl(url)
                .build()
                .execute(new ResponseCallback<ResultItem>() {
                    @Override
                    public void onSuccess(ResultItem result, boolean isCache) {
                        // The date stored is the one computed before the request, so a report that
                        // finishes after midnight still records the earlier day.
                        SettingsStore.getPrefs().putString("GameActive" + packageName, today);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onFailure(ResultItem result) {}
                });
    }

    /**
     * 从云端加载自定义按键映射
     * @param packageName 游戏包名
     * @param triggerSend 是否触发发送
     */
    public void loadKeyMappings2(String packageName, final boolean triggerSend) {
        // The key type is 1 when the device subclass is supported and 2 otherwise. The subclass is
        // also part of the cache key, so different subclasses do not share a cached response.
        if (TextUtils.isEmpty(packageName)) return;

        final ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .addCommonParams()
                .withCommon()
                .add("")
                .add(packageName)
                .add(AppState.captureWidth + "*" + AppState.captureHeight)
                .add(android.os.Build.MODEL)
                .add(BluetoothUtils.isDeviceSubClassSupported() ? 1 : 2)
                .add(DeviceInfo.subClass);
        final String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "keymapping2", params);

        new ApiConfig.RequestBuilder()
                .setKey(HttpUtils.buildUrl("keymapping2#" + DeviceInfo.subClass))
                .setUrl(url)
                .build()
                .execute(new ResponseCallback<PageItem<KeyMappingData>>() {
                    @Override
                    public void onSuccess(PageItem<KeyMappingData> result, boolean isCache) {
                        // The rows go to InjectKeyManager's recommend list. As with the other
                        // loaders, the send uses the current AppState.gamePackage.
                        InjectKeyManager.getInstance().saveRecommendList(result.getData().getRows());
                        LogUtils2.logDebug("log_d###", "" + new Gson().toJson(result));
                        if (triggerSend) {
                            PackageTemplateManager.sendTemplateForPackage(AppState.gamePackage);
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onFailure(PageItem<KeyMappingData> result) {}
                });
    }

    /**
     * 加载虚拟按键模板
     * @param packageName 游戏包名
     * @param triggerSend 是否触发发送
     */
    public void loadVirtualKeys(String packageName, final boolean triggerSend) {
        // Uses type 3 and the same endpoint and parameters as the virtual-device branch of
        // captureAndCompare, but stores the rows as the virtual recommendation instead of
        // comparing them.
        if (TextUtils.isEmpty(packageName)) return;

        final ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .addCommonParams()
                .withCommon()
                .add("")
                .add(packageName)
                .add(AppState.captureWidth + "*" + AppState.captureHeight)
                .add(android.os.Build.MODEL)
                .add(3);
        final String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "keymapExkey", params);

        new ApiConfig.RequestBuilder()
                .setKey(HttpUtils.buildUrl("keymapExkey"))
                .setUrl(url)
                .build()
                .execute(new ResponseCallback<PageItem<KeyMappingData>>() {
                    @Override
                    public void onSuccess(PageItem<KeyMappingData> result, boolean isCache) {
                        InjectKeyManager.getInstance().saveVirtualRecommend(result.getData().getRows());
                        LogUtils2.logDebug("getVirtualKey", "" + new Gson().toJson(result));
                        if (triggerSend) {
                            PackageTemplateManager.sendTemplateForPackage(AppState.gamePackage);
                        }
                    }

                    @Override
                    public void onStart() {
                        LogUtils2.logDebug("getVirtualKey", "112");
                        super.onStart();
                    }

                    @Override
                    public void onFailure(PageItem<KeyMappingData> result) {
                        LogUtils2.logDebug("getVirtualKey1", "" + new Gson().toJson(result));
                    }

                    @Override
                    public void onError(String msg, int statusCode) {
                        LogUtils2.logDebug("getVirtualKey", msg + "113");
                        super.onError(msg, statusCode);
                    }
                });
    }

    /**
     * 进入游戏：按当前包名填好屏幕配置，供随后发送的模板使用
     * @param packageName 游戏包名
     */
    public void setCurrentPackage(String packageName) {
        // Only fills the Configuration. AppState.gamePackage, which applyVirtualMode and the
        // template sends read, is not changed here.
        fillConfiguration(packageName);
    }

    /** 游戏内状态（AppState.isInGame） */
    public void setInGame(boolean inGame) {
        AppState.isInGame = inGame;
    }

    /**
     * 有模板用模板，没模板用默认的：没有可用模板时从服务器取推荐模板，取到即发送；
     * 已发送模板时只在后台刷新推荐模板，并上报游戏、取键位区域与游戏说明
     * @param useDefault 是否使用服务器默认模板
     */
    public void setUseDefaultTemplate(boolean useDefault) {
        applyVirtualMode(useDefault);
    }

    // ─── 配置填充 ───

    /**
     * 填充游戏配置信息
     * @param packageName 游戏包名
     */
    public void fillConfiguration(String packageName) {
        // The status comes from the offset helper unless it is missing or 0. In that case it is 1
        // for a notch package and 2 otherwise. Statuses 2 and 3 subtract the notch from the width:
        // width 2340 with notch 80 gives 2260 at status 2 and 2340 at status 1. The shared
        // Configuration is changed in place, and no listeners are notified.
        Configuration config = ConfigStore.getInstance().getConfiguration(packageName);
        int notchSize = NotchUtils.getNotchSize();
        int screenWidth = AppState.captureWidth;

        int displayStatus;
        GameOffsetHelper offsetHelper = InjectGameManager.getInstance().getOffsetHelper(packageName);
        if (offsetHelper == null || offsetHelper.getDisplayStatus() == 0) {
            displayStatus = NotchUtils.isNotchPackage(packageName) ? 1 : 2;
        } else {
            displayStatus = offsetHelper.getDisplayStatus();
        }

        int finalWidth = (displayStatus == 3 || displayStatus == 2)
                ? screenWidth - notchSize : screenWidth;

        LogUtils2.logError("displayNotchStatus: " + displayStatus);
        config.setPkgName(packageName);
        config.setHeight(AppState.captureHeight);
        config.setNotchSize(notchSize);
        config.setWidth(finalWidth);
        config.setDisplayStatus(displayStatus);
    }

    // ─── 模板捕获与比对 ───

    /**
     * 捕获模板并比对屏幕区域，回传结果给外部
     * @param screenshot 当前屏幕截图
     * @param compareDirection 比对方向，为 3 时取截图右侧区域，否则取左侧
     * @param callback 比对结果回调
     */
    public void captureAndCompare(final Bitmap screenshot, final int compareDirection,
                                  final ImageCompareView.CaptureCallback callback) {
        // The callback must be non-null on this path, and it gets null at once when no game is
        // current.
        final String packageName = AppState.gamePackage;
        if (TextUtils.isEmpty(packageName)) {
            callback.onCaptureSucceeded(null);
            return;
        }

        // Runs synchronously before any request, so the package's Configuration already holds the
        // new notch size and status when the template rows are compared.
        updateDisplayStatus(screenshot, compareDirection, packageName);

        // Checked in this order: virtual device first, then known controller mode, then the
        // subclass path. Failure and error in each branch report null to the callback when one is
        // given.
        if (BluetoothUtils.isVirtualDevice()) {
            // 虚拟设备模式
            final ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                    .addCommonParams()
                    .withCommon()
                    .add("")
                    .add(packageName)
                    .add(AppState.captureWidth + "*" + AppState.captureHeight)
                    .add(android.os.Build.MODEL)
                    .add(3);
            final String url = HttpUtils.buildSignedUrl(
                    ServerConfig.getPubApiUrl(), "keymapExkey", params);

            new ApiConfig.RequestBuilder()
                    .setKey(HttpUtils.buildUrl("keymapExkey"))
                    .setUrl(url)
                    .build()
                    .execute(new ResponseCallback<PageItem<KeyMappingData>>() {
                        @Override
                        public void onSuccess(PageItem<KeyMappingData> result, boolean isCache) {
                            // The type is fixed at 3 here, matching the loadVirtualKeys request.
                            InjectKeyManager.getInstance().saveRecommendByType(
                                    screenshot, compareDirection, result.getData().getRows(), callback, 3);
                        }

                        @Override
                        public void onFailure(PageItem<KeyMappingData> result) {
                            if (callback != null) {
                                callback.onCaptureSucceeded(null);
                            }
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onError(int statusCode) {
                            super.onError(statusCode);
                            if (callback != null) {
                                callback.onCaptureSucceeded(null);
                            }
                        }
                    });
        } else if (BluetoothUtils.isKnownControllerMode()) {
            // 已知键鼠映射模式
            final ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                    .addCommonParams()
                    .withCommon()
                    .add(packageName)
                    .add(AppState.captureWidth + "*" + AppState.captureHeight)
                    .add(android.os.Build.MODEL)
                    .add(BluetoothUtils.isDiiDeviceActive() ? 3 : 4);
            final String url = HttpUtils.buildSignedUrl(
                    ServerConfig.getPubApiUrl(), "keyMouseMap", params);

            new ApiConfig.RequestBuilder()
                    .setKey(HttpUtils.buildUrl("keyMouseMap"))
                    .setCacheable(true)
                    .setUrl(url)
                    .build()
                    .execute(new ResponseCallback<PageItem<KeyMappingData>>() {
                        @Override
                        public void onSuccess(PageItem<KeyMappingData> result, boolean isCache) {
                            // The key-mouse rows go to KeyMappingManager without a type argument,
                            // unlike the other two branches.
                            KeyMappingManager.getInstance().saveFirstKeyMapping(
                                    screenshot, compareDirection, result.getData().getRows(), callback);
                        }

                        @Override
                        public void onFailure(PageItem<KeyMappingData> result) {
                            if (callback != null) {
                                callback.onCaptureSucceeded(null);
                            }
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onError(int statusCode) {
                            super.onError(statusCode);
                            if (callback != null) {
                                callback.onCaptureSucceeded(null);
                            }
                        }
                    });
        } else {
            // 自定义映射模式（设备子类）
            int keyType;
            // The key type is chosen before the request and captured by the callback, so the same
            // value is sent to the server and passed to saveRecommendByType.
            if (BluetoothUtils.isDeviceSubClassSupported()) {
                keyType = 1;
            } else {
                keyType = 2;
            }
            final ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                    .addCommonParams()
                    .withCommon()
                    .add("")
                    .add(packageName)
                    .add(AppState.captureWidth + "*" + AppState.captureHeight)
                    .add(android.os.Build.MODEL)
                    .add(keyType)
                    .add(DeviceInfo.subClass);
            final String url = HttpUtils.buildSignedUrl(
                    ServerConfig.getPubApiUrl(), "keymapping2", params);

            new ApiConfig.RequestBuilder()
                    .setKey(HttpUtils.buildUrl("keymapping2#" + DeviceInfo.subClass))
                    .setUrl(url)
                    .build()
                    .execute(new ResponseCallback<PageItem<KeyMappingData>>() {
                        @Override
                        public void onSuccess(PageItem<KeyMappingData> result, boolean isCache) {
                            InjectKeyManager.getInstance().saveRecommendByType(
                                    screenshot, compareDirection, result.getData().getRows(), callback, keyType);
                        }

                        @Override
                        public void onFailure(PageItem<KeyMappingData> result) {
                            if (callback != null) {
                                callback.onCaptureSucceeded(null);
                            }
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onError(int statusCode) {
                            super.onError(statusCode);
                            if (callback != null) {
                                callback.onCaptureSucceeded(null);
                            }
                        }
                    });
        }
    }

    /**
     * 比对结果：所得模板的游戏与示例图，截图上比对过的刘海区域及其偏移（刘海尺寸）
     * @param type 模板类型：1 single，2 普通，3 虚拟手柄，4 键鼠
     */
    public ImageCompareView.CompareResult buildCompareResult(Bitmap screenshot, int compareDirection,
                                                             int type, KeyMappingData data) {
        ImageCompareView.CompareResult result = new ImageCompareView.CompareResult();
        result.type = type;
        result.key = data.getPackName();
        result.title = data.getGameName();
        // The helper is looked up by this device's model. No helper map or no entry for the model
        // leaves imageUrl null.
        KeyMappingData.GameHelper helper = data.getGameHelpers() == null ? null
                : data.getGameHelpers().get(android.os.Build.MODEL);
        result.imageUrl = helper == null ? null : helper.getImgUrl();
        // The screenshot is copied into a mutable ARGB_8888 bitmap, so the result owns its pixels
        // apart from the caller's screenshot.
        result.bitmap = screenshot.copy(Bitmap.Config.ARGB_8888, true);
        // The notch size comes from the template package's Configuration, which
        // updateDisplayStatus has filled only when that package is the current game.
        int notchSize = ConfigStore.getInstance().getConfiguration(data.getPackName()).getNotchSize();
        ImageCompareView.CompareRect region = new ImageCompareView.CompareRect();
        // The region is a strip as wide as the notch along one edge, covering the full height.
        // Direction 3 puts it at the right edge: width 2340 with notch 80 gives x = 2260. Any
        // other direction starts it at x = 0.
        region.x = compareDirection == 3 ? screenshot.getWidth() - notchSize : 0;
        region.width = notchSize;
        region.height = screenshot.getHeight();
        region.offset = notchSize;
        if (compareDirection == 3) {
            result.rightRegion = region;
        } else {
            result.leftRegion = region;
        }
        return result;
    }

    // ─── 内部方法：更新显示状态 ───

    /**
     * 更新显示状态：华为/荣耀设备先读取刘海设置，无法确定时通过黑屏比对判断
     */
    private void updateDisplayStatus(Bitmap screenshot, int compareDirection, String packageName) {
        Configuration config = ConfigStore.getInstance().getConfiguration(packageName);
        boolean changed = false;

        int displayStatus = -1;
        // For these two brands the system notch setting is read first. A nonzero global status
        // means 2. Otherwise per-package mode 0 falls back to the notch-package check, and modes 1
        // and 2 map directly. Any other mode, or an exception, leaves -1 so the image check below
        // decides.
        if ("HUAWEI".equals(android.os.Build.BRAND)
                || "HONOR".equals(android.os.Build.BRAND)) {
            if (NotchUtils2.getNotchStatus() != 0) {
                displayStatus = 2;
            } else {
                try {
                    switch (NotchUtils2.getNotchMode(packageName)) {
                        case 0:
                            displayStatus = NotchUtils.isNotchPackage(packageName) ? 1 : 2;
                            break;
                        case 1:
                            displayStatus = 1;
                            break;
                        case 2:
                            displayStatus = 2;
                            break;
                    }
                } catch (Exception e) {
                    LogUtils2.logError(e.toString());
                }
            }
        }

        // 当无法从 NotchUtils2 获取状态时，通过黑屏比对判断
        if (displayStatus == -1) {
            // The black template is scaled to the capture height and compared with a same-size
            // crop from the top of the screenshot's left edge, or its right edge for direction 3.
            // The screenshot must be at least as large as the scaled template. A similarity of 0.9
            // or more means status 2, anything lower means 1.
            Bitmap blackTemplate = loadScaledBitmap(R.mipmap.compare_black);
            Bitmap compareRegion;
            if (compareDirection != 3) {
                compareRegion = Bitmap.createBitmap(screenshot, 0, 0,
                        blackTemplate.getWidth(), blackTemplate.getHeight());
            } else {
                compareRegion = Bitmap.createBitmap(screenshot,
                        screenshot.getWidth() - blackTemplate.getWidth(), 0,
                        blackTemplate.getWidth(), blackTemplate.getHeight());
            }

            double similarity = BitmapMatcher.similarity(blackTemplate, compareRegion);
            LogUtils2.logInfo("compareBlack: " + similarity);

            if (similarity >= 0.9f) {
                displayStatus = 2;
            } else {
                displayStatus = 1;
            }

            // Only the two bitmaps made here are recycled. The screenshot itself stays with the
            // caller.
            if (!blackTemplate.isRecycled()) {
                blackTemplate.recycle();
            }
            if (!compareRegion.isRecycled()) {
                compareRegion.recycle();
            }
        }

        int screenWidth = AppState.captureWidth;
        // A stored notch size of 0 is replaced by the system value. Only status 2 subtracts the
        // notch here, so width 2340 with notch 80 gives 2260. Status 1 keeps 2340.
        int notchSize = config.getNotchSize();
        if (notchSize == 0) {
            notchSize = NotchUtils.getNotchSize();
        }
        int finalWidth = (displayStatus == 2) ? screenWidth - notchSize : screenWidth;
        // Listeners are notified only when the status changes. A change in width, height or notch
        // alone is written but not announced.
        if (displayStatus != config.getDisplayStatus()) {
            changed = true;
        }

        config.setPkgName(packageName);
        config.setDisplayStatus(displayStatus);
        config.setWidth(finalWidth);
        config.setHeight(AppState.captureHeight);
        config.setNotchSize(notchSize);
        if (changed) {
            ConfigStore.getInstance().notifyListeners();
        }
    }

    /**
     * 加载并按需缩放位图
     * @param resId 资源ID
     */
    private Bitmap loadScaledBitmap(@IdRes int resId) {
        // The resource is taken as designed for a 1080-pixel height and used unchanged at that
        // height. At any other height both sides are scaled by the same factor, and the decoded
        // original is recycled once the scaled copy exists.
        Bitmap bitmap = BitmapFactory.decodeResource(
                ZApplication.getAppContext().getResources(), resId);
        if (AppState.captureHeight != 1080) {
            float scale = computeBitmapScale();
            int newWidth = (int) (bitmap.getWidth() * scale);
            int newHeight = (int) (bitmap.getHeight() * scale);
            Bitmap scaled = BitmapUtils.scaleBitmap(bitmap, newWidth, newHeight);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return scaled;
        }
        return bitmap;
    }

    /**
     * 计算位图缩放比例
     */
    private float computeBitmapScale() {
        // Uses the capture height when known. Otherwise it falls back to the shorter side of the
        // display metrics, which are the real metrics on API 17 and later. Example: 1440 / 1080 =
        // 1.3333. A height that is still 0 yields 1.0, so the bitmap keeps its size.
        int screenHeight = AppState.captureHeight;
        if (screenHeight == 0) {
            WindowManager wm = (WindowManager) ZApplication.getAppContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                if (android.os.Build.VERSION.SDK_INT >= 17) {
                    display.getRealMetrics(metrics);
                } else {
                    display.getMetrics(metrics);
                }
                screenHeight = metrics.heightPixels > metrics.widthPixels
                        ? metrics.widthPixels : metrics.heightPixels;
            }
        }
        float result = screenHeight / 1080.0f;
        return (result == 0.0f) ? 1.0f : result;
    }
}
