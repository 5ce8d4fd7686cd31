/*
 * Maps a connected device's name to a firmware type key, asks the "handleupgrade" endpoint whether
 * newer firmware exists for that type, and stores firmware packages in a folder on external
 * storage. checkUpgrade builds a signed request from the version fields that GattManager2 holds
 * statically, compares the server's number with the device's hex firmware number and answers
 * through CheckCallback. A single-row answer is also cached under its type, where
 * getCachedFirmware can read it. downloadFirmware queries the same endpoint by type alone, derives
 * a file name, and either returns an existing file or passes the URL to downloadFile, which writes
 * a ".tmp" file and renames it on success.
 */
package com.dortabex.center.business.device;

import android.content.Context;
import android.text.TextUtils;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.FirmwareBean;
import com.dortabex.center.bean.PageItem;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.HashUtils;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.utils.BluetoothUtils;
import com.dortabex.center.utils.LogUtils2;

import java.io.File;

public class FirmwareManager {
    /**
     * Folder path ending in a separator; set by createFirmwareDir, either from init or lazily from
     * getFirmwareFile.
     */
    private String firmwareDir;
    /**
     * Guards cachedVersion and cachedFirmware together, so a reader never sees a type paired with
     * the bean of another type.
     */
    private static final Object cacheLock = new Object();
    private static final FirmwareManager INSTANCE = new FirmwareManager();
    /**
     * Holds the device type key, not a version number, of the last single-row upgrade answer.
     */
    private static String cachedVersion;
    private static FirmwareBean cachedFirmware;
    private static final String TAG = FirmwareManager.class.getName();

    private FirmwareManager() {
    }

    public static FirmwareManager getInstance() {
        return INSTANCE;
    }

    /**
     * Tests substrings in a fixed order and the first match wins, so the order of the branches
     * matters. Returns "" when nothing matches. For the BD3NH and BD3IN branches, the chip number
     * currently reported by GattManager2 also picks the variant.
     */
    public String resolveDeviceType(String deviceName) {
        String type = "";
        if (deviceName.contains("W1")) {
            type = BluetoothUtils.isFirmware0B() ? "lowpowerw1" : "w1";
        } else if (deviceName.contains("BD3NH")) {
            type = "01".equals(GattManager2.getInstance().getChipNumber()) ? "newp1" : "p1";
        } else if (deviceName.contains("BD3IN")) {
            // Chip "02" gives newbdn3, chip "01" gives oldtwobdn3, and any other value gives bdn3.
            type = "02".equals(GattManager2.getInstance().getChipNumber()) ? "newbdn3" : "01".equals(GattManager2.getInstance().getChipNumber()) ? "oldtwobdn3" : "bdn3";
        } else if (deviceName.contains("G1")) {
            type = "g1";
        } else if (deviceName.contains("H1")) {
            type = "h1";
        } else if (deviceName.contains("K1")) {
            type = "k1";
        } else if (deviceName.contains("E1")) {
            type = "e1";
        } else if (deviceName.contains("2585N2")) {
            // The two longer 2585N2S names are tested before plain 2585N2. The second of them
            // yields "", meaning no type.
            type = deviceName.contains("BETOP 2585N2S") ? "2585N2S" : deviceName.contains("BTP 2585N2S") ? "" : "2585N2";
        } else if (deviceName.contains("BTP-H2")) {
            type = "h2";
        } else if (deviceName.contains("A1N2")) {
            type = "a1n2";
        } else if (deviceName.contains("2650NS")) {
            type = "2650ns";
        } else if (deviceName.contains("BTP-G2")) {
            type = "g2";
        } else if (deviceName.contains("BTP-T1")) {
            type = "t1";
        } else if (deviceName.contains("BD3S")) {
            type = "bd3s";
        }
        return type;
    }

    /**
     * Only builds the path; it neither creates nor checks the file itself.
     */
    public File getFirmwareFile(String fileName) {
        if (TextUtils.isEmpty(firmwareDir))
            createFirmwareDir();
        return new File(firmwareDir, fileName);
    }

    public void init(Context context) {
        createFirmwareDir();
    }

    /**
     * Returns a bean only if type equals the type stored by the last single-row success of
     * checkUpgrade, otherwise null. Two-row answers are never cached here.
     */
    public static FirmwareBean getCachedFirmware(String type) {
        synchronized (cacheLock) {
            if (!TextUtils.isEmpty(cachedVersion) && cachedVersion.equals(type)) {
                return cachedFirmware;
            }
            return null;
        }
    }

    private void createFirmwareDir() {
        firmwareDir = ZApplication.getExternalStoragePath() + File.separator + "dortabex/firmware/";
        File file = new File(firmwareDir);
        // The result of mkdirs is not checked, so callers only find out later whether the folder
        // exists.
        if (!file.exists()) file.mkdirs();
    }

    /**
     * 检查设备固件更新
     *
     * @param type 设备类型
     * @param cb 回调
     */
    public static void checkUpgrade(final String type, final boolean force, final CheckCallback cb) {
        // Without a firmware number read from the device, no request is sent and the caller gets
        // onNoUpdate at once.
        if (!TextUtils.isEmpty(GattManager2.firmwareNumber)) {
            // When a raw version is known, k1 and e1 send eight fields: the type twice and the
            // decimal raw version. All other types send the type followed by three blanks. Hex
            // device numbers are sent as decimal, e.g. "1A" becomes "26".
            ApiConfig.RequestParams r = !TextUtils.isEmpty(GattManager2.rawVersion) && (type.equals("k1") || type.equals("e1")) ? new ApiConfig.RequestParams().begin().add(GattManager2.hardwareNumber).add(GattManager2.chipNumber)//硬件版本
                .add
                (GattManager2.projectNumber).add("" + Integer.valueOf(GattManager2.firmwareNumber, 16)).add(type).add(type).add("" + Integer.valueOf(GattManager2.rawVersion, 16)).add("").end() : new ApiConfig.RequestParams().begin().add(GattManager2.hardwareNumber).add(GattManager2.chipNumber)//硬件版本
                .add(GattManager2.projectNumber)//型号
                .add("" + Integer.valueOf(GattManager2.firmwareNumber, 16))
                .add(type)
                .add("")
                .add("")
                .add("").end();
            String requestUrl = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "handleupgrade", r);
            System.out.println("RequestUrl = " + requestUrl);
            ApiConfig.RequestBuilder b = new ApiConfig.RequestBuilder().setUrl(requestUrl).setShowLoading(false);
            b.build().execute(new ResponseCallback<PageItem<FirmwareBean>>() {
                @Override
                public void onSuccess(PageItem<FirmwareBean> item, boolean cached) {
                    System.out.println("Response:" + item.getData().toString());
                    // A null or empty row list means no update. A list of more than two rows
                    // matches neither branch below and calls back nothing.
                    if (item.getData().getRows() != null) {
                        if (item.getData().getRows().size() > 0) {
                            if (item.getData().getRows().size() == 1) {
                                FirmwareBean bean = item.getData().getRows().get(0);
                                // A row counts as an upgrade only if it has both a download path
                                // and a firmware number; the cache is filled only in that case.
                                if (bean != null && !TextUtils.isEmpty(bean.getDownPath()) && !TextUtils.isEmpty(bean.getFirmwareNum())) {//可以升级
                                    synchronized (cacheLock) {
                                        cachedVersion = type;
                                        cachedFirmware = bean;
                                    }
                                    AppState.serverFirmwareNum = bean.getFirmwareNum();
                                    AppState.rawFirmwareVersion = GattManager2.rawVersion;
                                    // The grad id is persisted under "handlegradid" for later use
                                    // elsewhere.
                                    SettingsStore.getInstance().put("handlegradid", bean.getGradId());
                                    //防止越降越低
                                    if (!TextUtils.isEmpty(bean.getFirmwareNum()) && !TextUtils.isEmpty(GattManager2.firmwareNumber) && (Integer.valueOf(bean.getFirmwareNum()) > Integer.valueOf(GattManager2.firmwareNumber, 16) || force)) {
                                        if (null != cb)
                                            cb.onUpdateAvailable(bean);
                                    } else {
                                        if (null != cb)
                                            cb.onNoUpdate();
                                    }
                                } else {
                                    if (null != cb)
                                        cb.onNoUpdate();
                                }
                            } else if (item.getData().getRows().size() == 2) {
                                FirmwareBean bean = item.getData().getRows().get(0);
                                if (bean != null && !TextUtils.isEmpty(bean.getDownPath()) && !TextUtils.isEmpty(bean.getFirmwareNum())) {//可以升级
                                    AppState.serverFirmwareNum = bean.getFirmwareNum();
                                    SettingsStore.getInstance().put("handlegradid", bean.getGradId());
                                }
                                FirmwareBean bean1 = item.getData().getRows().get(1);
                                if (bean1 != null) {
                                    AppState.rawFirmwareVersion = bean1.getUsbFirmwareNum();
                                }
                                if (null != cb)
                                    cb.onUpdateAvailable(bean);
                            }
                        } else {
                            if (null != cb)
                                cb.onNoUpdate();
                        }
                    } else {
                        if (null != cb)
                            cb.onNoUpdate();
                    }
                }

                @Override
                public void onFailure(PageItem<FirmwareBean> item) {
                    // Failure and error both end in onNoUpdate, so callers cannot tell them apart
                    // from "up to date".
                    System.out.println("Response:" + item.getData().toString());
                    if (null != cb)
                        cb.onNoUpdate();
                }

                @Override
                public void onError(int errCode) {
                    System.out.println("Response:" + errCode);
                    super.onError(errCode);
                    if (null != cb)
                        cb.onNoUpdate();
                }
            });
        } else {
            if (null != cb)
                cb.onNoUpdate();
        }
    }

    /**
     * 检查更新
     *
     * @param type     设备类型
     * @param callback 回调
     */
    public void downloadFirmware(final String firmwarenum, final String type, final DownloadCallback callback) {
        // A null callback returns before any request is sent, so the callback is never null below.
        if (null == callback)
            return;
        callback.onCheckStart();
        // Only the fifth field, the type, is filled. The answer therefore depends on the type
        // alone, not on the device's current version.
        ApiConfig.RequestParams r = new ApiConfig.RequestParams()
            .begin()
            .add("")
            .add("")
            .add("")
            .add("")
            .add(type)
            .add("")
            .add("")
            .add("")
            .end();
        String signedUrl = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "handleupgrade", r);
        ApiConfig.RequestBuilder b = new ApiConfig.RequestBuilder().setUrl(signedUrl).setShowLoading(false);
        b.build().execute(new ResponseCallback<PageItem<FirmwareBean>>() {
            @Override
            public void onSuccess(PageItem<FirmwareBean> item, boolean cached) {
                try {//特殊处理
                    // A missing item or data returns silently, without calling the callback.
                    if (item == null || item.getData() == null) return;
                    // An empty row list throws here; the catch below turns that into onError.
                    FirmwareBean bean = item.getData().getRows().get(0);
                    String url = bean.getDownPath();
                    AppState.serverFirmwareNum = bean.getFirmwareNum();
                    if (!TextUtils.isEmpty(url)) {
                        String suffix = "";
                        // the keyboard DFU package keeps a fixed file name
                        String name = null;
                        // Types that take .zip are listed explicitly, yet any unlisted type also
                        // falls through to .zip; only the four listed types get .cyacd.
                        if ("e1".equals(type) || "h1".equals(type) || "g1".equals(type) || "lowpowerw1".equals(type) || "w1".equals(type) || "newbdn3".equals(type) || "2585N2S".equals(type) || "t1".equals(type))
                            suffix = ".zip";
                        else if ("newp1".equals(type) || "p1".equals(type) || "bdn3".equals(type) || "oldtwobdn3".equals(type)) {
                            suffix = ".cyacd";
                        } else if ("k1".equals(type)) {
                            // For k1 firmware "05" or "5", the fixed name means the same stored
                            // file is reused whatever the URL.
                            if (!TextUtils.isEmpty(firmwarenum) && (firmwarenum.equals("05") || firmwarenum.equals("5"))) {
                                name = "keyboard_dfu.zip";
                            } else {
                                suffix = ".zip";
                            }
                        } else
                            suffix = ".zip";
                        if (name == null)
                            name = HashUtils.hash(type + url) + suffix;
                        File cache = getFirmwareFile(name);
                        // An existing file is handed back as-is; its contents are not verified.
                        if (cache.exists()) {
                            callback.onCached(cache);
                        } else {
                            downloadFile(url, name, callback);
                        }
                    } else {
                        callback.onNoFirmware();
                    }
                } catch (Exception e) {
                    callback.onError();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(PageItem<FirmwareBean> item) {
                callback.onNoFirmware();
            }

            @Override
            public void onError(int errCode) {
                super.onError(errCode);
                callback.onError();
            }
        });
    }

    /**
     * 下载文件
     *
     * @param url      地址
     * @param fileName 文件名
     * @param callback 回调
     */
    public void downloadFile(String url, final String fileName, final DownloadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            callback.onNoFirmware();
            return;
        }
        LogUtils2.logDebug("downFile:  url = " + url);
        if (null != callback) callback.onDownloadStart();
        // Downloads into fileName + ".tmp", so an interrupted transfer never carries the final
        // name that downloadFirmware checks with exists().
        OkHttpUtils.get().url(url).build().execute(new FileCallBack(firmwareDir, fileName + ".tmp") {
            @Override
            public void onError(okhttp3.Call call, Exception e, int id) {
                callback.onError();
            }

            @Override
            public void onResponse(File response, int id) {
                File target = getFirmwareFile(fileName);
                // Only a successful rename to the final name reports onDownloaded. If the rename
                // fails, the .tmp file is left in place and onError is called.
                if (response != null && response.renameTo(target)) {
                    callback.onDownloaded(target);
                } else {
                    callback.onError();
                }
            }

            @Override
            public void inProgress(float progress, long total, int id) {
                // Progress is not passed on to DownloadCallback.
                super.inProgress(progress, total, id);
            }
        });
    }

    /**
     * Receives the outcome of checkUpgrade. onUpdateAvailable carries the server row that
     * describes the firmware to install.
     */
    public interface CheckCallback {
        void onNoUpdate();

        void onUpdateAvailable(FirmwareBean item);
    }

    /**
     * Flow through downloadFirmware: onCheckStart first, then onNoFirmware, onError, onCached, or
     * onDownloadStart followed by either onDownloaded or onError.
     */
    public interface DownloadCallback {
        void onCheckStart();

        void onDownloadStart();

        void onDownloaded(File file);

        void onCached(File file);

        void onNoFirmware();

        void onError();
    }
}
