package com.dortabex.center.ui.inject;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.BaseResult;
import com.dortabex.center.bean.Configuration;
import com.dortabex.center.bean.GameOffsetHelper;
import com.dortabex.center.bean.Gesture;
import com.dortabex.center.bean.GesturePoint;
import com.dortabex.center.bean.GesturePosition;
import com.dortabex.center.bean.KeyMappingData;
import com.dortabex.center.bean.PageItem;
import com.dortabex.center.bean.SendKeysData;
import com.dortabex.center.business.network.NetWorkCode;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.MyKeyEvent;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.FileUtils;
import com.dortabex.center.common.view.HashUtils;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.widget.ImageCompareView;
import com.dortabex.center.utils.BluetoothUtils;
import com.dortabex.center.utils.KeyTemplateUtils;
import com.dortabex.center.utils.LogUtils2;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 注入按键配置管理单例。
 *
 * <p>负责管理游戏按键映射模板（{@link KeyMappingData}）：
 * 文件缓存加载、内存 Map 维护、与服务端同步、跨分辨率坐标适配，
 * 以及把模板打包为 JSON 发送出去。</p>
 *
 * <p>职责涵盖：
 * <ul>
 *   <li>多套 Map（recommend / custom / last）分别存储推荐模板、
 *       用户自定义模板和最近一次使用的模板</li>
 *   <li>single、普通与虚拟手柄三套存储</li>
 *   <li>通过 GSON 序列化将各 Map 写入应用内部存储</li>
 *   <li>与服务端通信：上传/删除用户自定义模板、拉取自定义模板列表</li>
 *   <li>根据屏幕分辨率差异调整坐标、尺寸等属性</li>
 *   <li>将模板打包为紧凑 JSON 字符串，通过 SocketClient 发送</li>
 * </ul></p>
 *
 * @see KeyMappingData 按键映射数据模型
 */
public class InjectKeyManager {

    // ========== 静态常量 ==========

    private static final InjectKeyManager instance = new InjectKeyManager();
    /**
     * One shared Gson instance serves all calls.
     */
    public static Gson gson = new Gson();
    /** The newest JSON text queued by writeData for each path. */
    private final Map<String, String> queuedWrites = new HashMap<>();

    // ========== single 模板 Map ==========

    /**
     * single 推荐模板映射：包名 → KeyMappingData。
     */
    public static Map<String, KeyMappingData> singleRecommendMappings;
    /**
     * single 自定义模板映射：包名 → KeyMappingData。
     */
    public static Map<String, KeyMappingData> singleCustomMappings;
    /**
     * single 最近一次模板映射：包名 → KeyTemplate。
     */
    public static Map<String, KeyMappingData.KeyTemplate> singleLastTemplates;

    // ========== 普通模板 Map ==========

    /**
     * 推荐模板映射：包名 → KeyMappingData。
     */
    public static Map<String, KeyMappingData> recommendMappings;
    /**
     * 用户自定义模板映射：包名 → KeyMappingData。
     */
    public static Map<String, KeyMappingData> customMappings;
    /**
     * 最近一次模板映射：包名 → KeyTemplate。
     */
    public static Map<String, KeyMappingData.KeyTemplate> lastTemplates;

    // ========== 虚拟手柄模式模板 Map ==========

    /**
     * 虚拟手柄推荐映射：包名 → KeyMappingData。
     */
    public static Map<String, KeyMappingData> virtualRecommendMappings;
    /**
     * 虚拟手柄自定义映射：包名 → KeyMappingData。
     */
    public static Map<String, KeyMappingData> virtualCustomMappings;
    /**
     * 虚拟手柄最近一次模板映射：包名 → KeyTemplate。
     */
    public static Map<String, KeyMappingData.KeyTemplate> virtualLastTemplates;

    // ========== 文件存储 ==========

    /** 数据文件根目录，由 {@link #init(Context)} 设置。 */
    private String dataDir;
    /** 自定义模板文件名（以 ServerConfig 地址的哈希为前缀）。 */
    public static final String customFilePath = "/" + HashUtils.hash(ServerConfig.getPubApiUrl()) + "_inject_key_custom.txt";
    /** 推荐模板文件名（以 ServerConfig 地址的哈希为前缀）。 */
    public static final String recommendFilePath = "/" + HashUtils.hash(ServerConfig.getPubApiUrl()) + "_inject_key_recommend.txt";
    /** 最近一次模板文件名（以 ServerConfig 地址的哈希为前缀）。 */
    public static final String lastFilePath = "/" + HashUtils.hash(ServerConfig.getPubApiUrl()) + "_inject_key_last.txt";

    // ========== 私有构造 & 初始化 ==========

    private InjectKeyManager() {
    }

    /**
     * 获取全局单例。
     */
    public static InjectKeyManager getInstance() {
        // The instance is created when the class loads, but init must still be called once before
        // any map or file method is used, since dataDir and the static maps stay null until then.
        return instance;
    }

    /**
     * 初始化注入管理器：设置数据目录并加载所有模板文件到内存。
     *
     * @param context 应用 Context
     */
    public void init(Context context) {
        // Order matters: initDataDir sets dataDir, which every loader puts in front of its file
        // name. Run the other way round, loadAllFiles would read from paths beginning with null,
        // find nothing, and leave all nine maps as empty maps.
        initDataDir(context);
        loadAllFiles();
    }

    /**
     * 在应用内部存储中创建 {@code dortabex/data} 目录。
     */
    private void initDataDir(Context context) {
        // mkdirs creates both levels when missing, giving filesDir/dortabex/data; the path is
        // stored whether or not the directory already existed, and every relative file name in
        // this class is resolved against it.
        File file = new File(new File(context.getFilesDir(), "dortabex"), "data");
        if (!file.exists()) {
            file.mkdirs();
        }
        dataDir = file.getPath();
    }

    /**
     * 将模板列表转换为 {@code Map<String, KeyMappingData>}。
     * key 为包名，value 为对应模板。
     */
    public Map<String, KeyMappingData> listToPackMap(List<KeyMappingData> list) {
        // Later list entries with the same package name overwrite earlier ones, so two entries for
        // package p1 leave only the second. A null list gives an empty map rather than null; the
        // elements themselves must be non-null because getPackName is called on each.
        HashMap<String, KeyMappingData> map = new HashMap<>();
        if (list != null) {
            for (KeyMappingData keyMappingData : list) {
                map.put(keyMappingData.getPackName(), keyMappingData);
            }
        }
        // The map is always new, but its values are the very objects from the list, so changing a
        // mapping through the map also changes it in the list.
        return map;
    }

    // ========== 文件加载 ==========

    /**
     * 批量从文件加载所有模板数据到静态 Map 中。
     *
     * <p>包括 single_* 系列、普通 *_inject_key_* 系列和 virtual_* 系列文件。</p>
     */
    private void loadAllFiles() {
        // Recommend and custom files go through two loaders with matching bodies; both return null
        // for an empty file, a read failure or unparsable JSON, while loadTemplateMap returns an
        // empty map in those cases.
        singleRecommendMappings = loadKeyMappingsFromFile("/single_inject_key_recommend.txt");
        singleCustomMappings = loadKeyMappings("/single_inject_key_custom.txt");
        singleLastTemplates = loadTemplateMap("/single_inject_key_last.txt");
        // This log runs before the null checks below, so it shows what the file yielded, not the
        // final map.
        LogUtils2.logInfo("deserializeInjectTemplateFile = single lastTemplate", new Gson().toJson(singleLastTemplates));

        // After these nine checks every map field is non-null, so later put, get and remove calls
        // on them need no null guard of their own once init has run.
        if (singleLastTemplates == null) {
            singleLastTemplates = new HashMap<>();
        }
        if (singleRecommendMappings == null) {
            singleRecommendMappings = new HashMap<>();
        }
        if (singleCustomMappings == null) {
            singleCustomMappings = new HashMap<>();
        }

        // Unlike the single and virtual files, the normal set uses names prefixed with a hash of
        // the public API URL, so each server address keeps its own normal files while the single
        // and virtual files are shared by every address.
        lastTemplates = loadTemplateMap(lastFilePath);
        recommendMappings = loadKeyMappingsFromFile(recommendFilePath);
        customMappings = loadKeyMappings(customFilePath);

        if (lastTemplates == null) {
            lastTemplates = new HashMap<>();
        }
        if (recommendMappings == null) {
            recommendMappings = new HashMap<>();
        }
        if (customMappings == null) {
            customMappings = new HashMap<>();
        }

        // The virtual set is loaded last; the order of the three sets carries no dependency, since
        // each set fills only its own three fields.
        virtualLastTemplates = loadTemplateMap("/virtual_inject_key_last.txt");
        virtualRecommendMappings = loadKeyMappingsFromFile("/virtual_inject_key_recommend.txt");
        virtualCustomMappings = loadKeyMappings("/virtual_inject_key_custom.txt");

        if (virtualLastTemplates == null) {
            virtualLastTemplates = new HashMap<>();
        }
        if (virtualRecommendMappings == null) {
            virtualRecommendMappings = new HashMap<>();
        }
        if (virtualCustomMappings == null) {
            virtualCustomMappings = new HashMap<>();
        }
    }

    // ========== 发送到硬件 ==========

    /**
     * 发送按键模板。
     *
     * <p>发送前会经过以下判断：
     * <ul>
     *   <li>{@link BluetoothUtils#isDirModeActive()} 为 true → 交给 GattManager2 发送</li>
     *   <li>注入版本在 1..266 之间或开启了 "injectnew" → 直接发送 JSON 字符串</li>
     *   <li>其他情况 → 先压缩再发送</li>
     * </ul></p>
     *
     * @param template 要发送的按键模板
     */
    public void sendTemplate(KeyMappingData.KeyTemplate template) {
        // A null template is dropped silently; no message is built or sent.
        if (template != null) {
            // In dir mode the template object goes to GattManager2 as it is, and neither
            // buildTemplateJson nor SocketClient is involved.
            if (BluetoothUtils.isDirModeActive()) {
                GattManager2.getInstance().sendJoystickDirTemplate(template);
            } else {
                SendKeysData vo;
                String json;
                SettingsStore mSettings = SettingsStore.getInstance();
                // The setting reads as true when it was never stored, so unless it has been turned
                // off the uncompressed branch is taken whatever injectVersion is.
                boolean mSwInjNewProtocol = mSettings.getBoolean("injectnew", true);

                // Plain JSON is sent when injectVersion is 1 through 266 inclusive or the setting
                // is on; otherwise the JSON first passes through KeyTemplateUtils.compressGzip.
                // With the setting off, injectVersion 200 sends plain text while 0 or 300 sends
                // the compressed form. Both branches build the same set_key envelope and differ
                // only in the keys string.
                if ((SocketClient.injectVersion > 0 && SocketClient.injectVersion <= 266) || mSwInjNewProtocol) {
                    // buildTemplateJson returns null only for a null template, which the outer
                    // check already excludes, so templateStr is non-null here.
                    String templateStr = buildTemplateJson(template);

                    vo = new SendKeysData();
                    vo.setAction("set_key");
                    vo.setKeys(templateStr);

                    // The template JSON is carried as a string value inside the outer object, so
                    // Gson escapes it rather than embedding it as a nested object.
                    json = gson.toJson(vo);
                } else {
                    // The compressed branch repeats the same build and only adds the compressGzip
                    // step before wrapping.
                    String templateStr = buildTemplateJson(template);
                    templateStr = KeyTemplateUtils.compressGzip(templateStr);

                    vo = new SendKeysData();
                    vo.setAction("set_key");
                    vo.setKeys(templateStr);

                    json = gson.toJson(vo);
                }

                // Both protocol branches end in this single call, which sends the whole envelope
                // as one JSON string.
                SocketClient.getInstance().sendDataToJava(json);
            }
        }
    }

    /**
     * 记为当前（最近使用）的模板：按当前屏幕缩放打上 xScale/yScale，
     * 按虚拟手柄 / single / 普通模式存入对应的 last 模板文件，下次进游戏优先使用。
     */
    public void setCurrentTemplate(KeyMappingData.KeyTemplate template) {
        // The package name is the key of every last-template map, so a template without one cannot
        // be stored and is ignored.
        if (template == null || TextUtils.isEmpty(template.getPackageName())) {
            return;
        }
        // Stamping the current scale means that when this template is read back,
        // adaptTemplateScale computes a ratio of current to recorded scale: on the same screen the
        // ratio is 1 and nothing moves, on another screen the coordinates are stretched to match.
        template.setxScale(InjectGameManager.scaleX);
        template.setyScale(InjectGameManager.scaleY);
        // Virtual mode wins over single mode: it is chosen when no handle name is set and
        // virtual_toggle is on, which it is by default. Only otherwise is the device subclass
        // checked, and the normal set is the fallback. Each branch replaces the previous last
        // template for the package and rewrites that whole map to its file.
        if (TextUtils.isEmpty(AppState.handleName) && SettingsStore.getInstance().getBoolean("virtual_toggle", true)) {
            virtualLastTemplates.put(template.getPackageName(), template);
            writeData(virtualLastTemplates, "/virtual_inject_key_last.txt");
        } else if (BluetoothUtils.isDeviceSubClassSupported()) {
            singleLastTemplates.put(template.getPackageName(), template);
            writeData(singleLastTemplates, "/single_inject_key_last.txt");
        } else {
            lastTemplates.put(template.getPackageName(), template);
            // The normal last file name carries the server-URL hash, so last templates saved
            // against one server are not loaded after switching to another.
            writeData(lastTemplates, lastFilePath);
        }
    }

    /**
     * 将完整的 KeyTemplate 对象转换为精简 JSON 字符串。
     *
     * <p>遍历按键模板中的所有组件（普通键、多功能键、副功能、手势、摇杆、
     * 滑屏、区域点击等），仅序列化各模式所需的字段，并按 yScale 缩放尺寸。</p>
     *
     * @param keyTemplate 按键模板
     * @return 紧凑 JSON 字符串
     */
    private String buildTemplateJson(KeyMappingData.KeyTemplate keyTemplate) {
        // A null template skips everything below and returns null at the end.
        if (keyTemplate != null) {
            // yScale is read once for the whole build. Every size field (rockerSize, virtualSize,
            // rangeSize, radiusSize) is multiplied by it and truncated to int, while key positions
            // are written unscaled; for example rockerSize 333 at scaleY 0.75 gives 249.75 and is
            // sent as 249.
            float yScale = InjectGameManager.scaleY;
            LogUtils2.logInfo("InjectKetManager yScale=" + yScale);
            JsonObject rootObj = new JsonObject();
            rootObj.addProperty("delayed", keyTemplate.getDelayed());
            //添加从 ConfigStore 读取的刘海屏偏移参数
            Configuration configuration = ConfigStore.getInstance().getConfiguration(keyTemplate.getPackageName());
            // Only display status 2 or 3 sends the stored notch size; every other status sends 0,
            // so the receiver always finds a notchSize field.
            if (configuration.getDisplayStatus() == 3 || configuration.getDisplayStatus() == 2) {
                rootObj.addProperty("notchSize", configuration.getNotchSize());
            } else {
                rootObj.addProperty("notchSize", 0);
            }
            // teammode comes from global state rather than from the template, so the same template
            // can serialize differently depending on the team mode at send time.
            rootObj.addProperty("teammode", AppState.teamMode);

            // 普通按键列表（NormalKey）列表
            List<KeyMappingData.NormalKey> normalKeys = keyTemplate.getNormalKeyList();
            // packageName is added only inside this branch, so a template whose normal key list is
            // null or empty goes out without a packageName field.
            if (null != normalKeys && normalKeys.size() > 0) {
                JsonArray normalKeyArr = new JsonArray();
                rootObj.addProperty("packageName", keyTemplate.getPackageName());
                rootObj.add("normalKeyList", normalKeyArr);
                for (KeyMappingData.NormalKey normalKey : normalKeys) {
                    if (null != normalKey) {
                        JsonObject normalKeyObj = new JsonObject();
                        // The object is appended before its fields are filled; the array holds the
                        // reference, so fields added afterwards still appear, and a key with
                        // nothing else to write still leaves an empty object in the array.
                        normalKeyArr.add(normalKeyObj);
                        //按键名称
                        if (!TextUtils.isEmpty(normalKey.getKeyName())) {
                            normalKeyObj.addProperty("keyName", normalKey.getKeyName());
                        }
                        //情况1.普通按键类型(多功能按键)
                        List<KeyMappingData.MultiFunctionKey> multiFunctionKeys = normalKey.getMultiFunctionKeyList();
                        // A normal key without multi-function keys serializes as at most its
                        // keyName.
                        if (null != multiFunctionKeys && multiFunctionKeys.size() > 0) {
                            JsonArray multiFunctionalArr = new JsonArray();
                            normalKeyObj.add("multiFunctionKeyList", multiFunctionalArr);
                            for (KeyMappingData.MultiFunctionKey multiFunKey : multiFunctionKeys) {
                                if (null != multiFunKey) {
                                    JsonObject multiFunctionalObj = new JsonObject();
                                    multiFunctionalArr.add(multiFunctionalObj);
                                    // keyMode is written for every entry before the switch, so
                                    // modes with no case below, such as 4, 5 and 7, still send
                                    // keyMode, position and isCopy.
                                    multiFunctionalObj.addProperty("keyMode", multiFunKey.getKeyMode());
                                    // 当前按键布局的位置
                                    KeyMappingData.Position currentPos = multiFunKey.getPosition();
                                    // The position is optional; when present it goes out as float
                                    // X and Y through positionJson, with neither scaling nor
                                    // truncation.
                                    if (null != currentPos) {
                                        multiFunctionalObj.add("position", positionJson(currentPos.getX(), currentPos.getY()));
                                    }
                                    switch (multiFunKey.getKeyMode()) {
                                        case 0:
                                        case 1:           //普通单击 点按 连续点击模式
                                            //连续点击次数
                                            if (multiFunKey.getSeriesClickTimes() > 0) {
                                                multiFunctionalObj.addProperty("seriesClickTimes", multiFunKey.getSeriesClickTimes());
                                                //连续点击模式
                                                multiFunctionalObj.addProperty("seriesClickMode", multiFunKey.getSeriesClickMode());
                                            }
                                            break;
                                        case 2:           //按键关联（绑定）
                                            // Mode 2 sends relateProp only when present;
                                            // rockerSize is scaled by yScale while the joystick
                                            // id, synchro and opposite values go out unchanged.
                                            KeyMappingData.RockerRelateProp keyRelate = multiFunKey.getRelateProp();
                                            if (keyRelate != null) {
                                                //关联摇杆ID
                                                JsonObject adaptivity = new JsonObject();
                                                multiFunctionalObj.add("relateProp", adaptivity);
                                                adaptivity.addProperty("relateJostick", keyRelate.getRelateJostick());
                                                adaptivity.addProperty("synchro", keyRelate.getSynchro());
                                                adaptivity.addProperty("rockerSize", (int) (keyRelate.getRockerSize() * yScale));
                                                adaptivity.addProperty("opposite", keyRelate.getOpposite());
                                            }
                                            break;
                                        case 3:           //手势模式
                                            KeyMappingData.GestureProp gestureProp = multiFunKey.getGestureProp();
                                            if (gestureProp != null) {
                                                List<Gesture> gestureList = new ArrayList<>();
                                                // collectGestures turns the nested NewGesture lists
                                                // into one flat, sorted list with a single position
                                                // per Gesture, which is the shape the loop below
                                                // reads.
                                                collectGestures(gestureProp, gestureList);

                                                JsonArray newGestureArr = new JsonArray();
                                                for (Gesture gesture : gestureList) {
                                                    // Each Gesture built by collectGestures holds
                                                    // exactly one position, so reading index 0 loses
                                                    // nothing; the sid ties the point back to the
                                                    // gesture it came from.
                                                    JsonObject gPosObj = new JsonObject();
                                                    List<GesturePosition> gesturePositions = gesture.getGesturePositionList();
                                                    // Gesture coordinates are written unscaled under
                                                    // lower-case x and y keys, unlike the upper-case X
                                                    // and Y of key positions.
                                                    gPosObj.addProperty("x", gesturePositions.get(0).getX());
                                                    gPosObj.addProperty("y", gesturePositions.get(0).getY());
                                                    gPosObj.addProperty("sid", gesturePositions.get(0).getSid());
                                                    JsonArray obj = new JsonArray();
                                                    obj.add(gPosObj);

                                                    JsonObject adaptivity = new JsonObject();
                                                    adaptivity.addProperty("action", gesture.getAction());
                                                    adaptivity.addProperty("time", gesture.getTime());
                                                    adaptivity.add("gesturePositionList", obj);
                                                    // collectGestures marks type 2 only on the first
                                                    // point of each two-point pair, so the joystick
                                                    // fields travel on that entry. For main keys they
                                                    // are written for any action; the copy-key branches
                                                    // below also require action 0.
                                                    if (gesture.getType() == 2) {
                                                        adaptivity.addProperty("type", 2);
                                                        adaptivity.addProperty("relateJostick", gesture.getRelateJostick());
                                                        adaptivity.addProperty("rockerSize", (int) (gesture.getRockerSize() * yScale));
                                                        adaptivity.addProperty("opposite", gesture.getOpposite());
                                                    }

                                                    newGestureArr.add(adaptivity);
                                                }

                                                // Mode, repeat count and cycle interval come from
                                                // the key itself while the delay comes from
                                                // gestureProp, so both objects feed one gesture
                                                // block.
                                                multiFunctionalObj.addProperty("gestureMode", multiFunKey.getGestureMode());
                                                multiFunctionalObj.addProperty("gestureCount", multiFunKey.getGestureCount());              //手势重复次数
                                                multiFunctionalObj.addProperty("cycleInterval", multiFunKey.getCycleInterval());            //循环间隔
                                                multiFunctionalObj.addProperty("gestureDelay", gestureProp.getGestureDelay());       //手势延迟
                                                multiFunctionalObj.add("gestureList", newGestureArr);
                                            }
                                            break;
                                        case 6:           //滑屏模式
                                            // Mode 6 reads slideScreenProp only; templates that
                                            // still hold this data in relateProp get it moved here
                                            // by rescaleMappings or applyTemplateAdapt, and until
                                            // then send just keyMode, position and isCopy.
                                            KeyMappingData.SlideScreenProp slideScreenProp = multiFunKey.getSlideScreenProp();
                                            if (slideScreenProp != null) {
                                                JsonObject adaptivity = new JsonObject();
                                                multiFunctionalObj.add("slideScreenProp", adaptivity);
                                                adaptivity.addProperty("relateJostick", slideScreenProp.getRelateJostick());
                                                adaptivity.addProperty("screenRange", slideScreenProp.getScreenRange());
                                                adaptivity.addProperty("rockerSize", (int) (slideScreenProp.getRockerSize() * yScale));
                                                adaptivity.addProperty("sensitivity", slideScreenProp.getSensitivity());
                                                adaptivity.addProperty("time", slideScreenProp.getTime());
                                                adaptivity.addProperty("borderRelease", slideScreenProp.getBorderRelease());
                                            }
                                            break;
                                        case 8:           //长按模式
                                            // Long-click time here and the separate value in mode
                                            // 9 are written with no presence check, so a default
                                            // value is still sent.
                                            multiFunctionalObj.addProperty("longClickTime", multiFunKey.getLongClickTime());
                                            break;
                                        case 9:           //分离模式
                                            multiFunctionalObj.addProperty("separate", multiFunKey.getSeparate());
                                            break;
                                        case 10:          //区域点击
                                            KeyMappingData.RangeClickProp rangeClickProp = multiFunKey.getRangeClickProp();
                                            if (rangeClickProp != null) {
                                                JsonObject adaptivity = new JsonObject();
                                                multiFunctionalObj.add("rangeClickProp", adaptivity);
                                                // Only the range size is sent, taken from the prop's
                                                // rockerSize and scaled; 400 at scaleY 1.25 becomes
                                                // 500.
                                                adaptivity.addProperty("rangeSize", (int) (rangeClickProp.getRockerSize() * yScale));
                                            }
                                            break;
                                        case 11:          //方向键
                                            KeyMappingData.DirectionKey directionKey = multiFunKey.getDirectionKey();
                                            if (directionKey != null) {
                                                JsonObject adaptivity = new JsonObject();
                                                multiFunctionalObj.add("directionKey", adaptivity);
                                                adaptivity.addProperty("direction", directionKey.getDirection());
                                                // Direction and move speed go out as stored; only
                                                // the radius is scaled.
                                                adaptivity.addProperty("radiusSize", (int) (directionKey.getRadiusSize() * yScale));
                                                adaptivity.addProperty("moveSpeed", directionKey.getMoveSpeed());
                                            }
                                            break;
                                        case 12:
                                            // Key mode 12 is skipped when AppState.gamePackage
                                            // equals the package string in this test. The key then
                                            // goes out with keyMode 12 and isCopy but no fpsShoot
                                            // object.
                                            if (!"com.tencent.tmgp.sgame".equals(AppState.gamePackage)) {
                                                /*FPS射击*/
                                                KeyMappingData.FpsShoot fpsShoot = multiFunKey.getFpsShoot();
                                                if (fpsShoot != null) {
                                                    JsonObject adaptivity = new JsonObject();
                                                    multiFunctionalObj.add("fpsShoot", adaptivity);
                                                    adaptivity.addProperty("moveSens", fpsShoot.getMoveSens());//移动灵敏度
                                                    // fpsSens must be non-null here; its values are
                                                    // copied in order into a JSON array.
                                                    int[] fpsSens = fpsShoot.getFpsSens();//灵敏度
                                                    JsonArray adaptivitySens = new JsonArray();
                                                    for (int sen : fpsSens) {
                                                        adaptivitySens.add(sen);
                                                    }
                                                    adaptivity.add("fpsSens", adaptivitySens);
                                                    adaptivity.addProperty("interval", fpsShoot.getInterval());
                                                    adaptivity.addProperty("relateJostick", fpsShoot.getRelateJostick());//关联摇杆ID

                                                    KeyMappingData.FpsSwitchKey[][] switchKeysArr = fpsShoot.getSwitchKeys();//副功能
                                                    if (switchKeysArr != null) {
                                                        JsonArray adaptivitySwitch = new JsonArray();
                                                        // gId and cId are indices in the stored arrays, not
                                                        // in the output, so skipped entries leave gaps: a
                                                        // group [A, null, C] sends A with cId 0 and C with
                                                        // cId 2. Each inner array must be non-null, since
                                                        // its length is read.
                                                        for (int i = 0; i < switchKeysArr.length; i++) {
                                                            KeyMappingData.FpsSwitchKey[] switchKeys = switchKeysArr[i];//每一组
                                                            JsonArray fpsSwitchKeyJsonArray = new JsonArray();
                                                            for (int j = 0; j < switchKeys.length; j++) {
                                                                KeyMappingData.FpsSwitchKey fpsSwitchKey = switchKeys[j];
                                                                //第一个为空 或者 sign 为空 直接跳过本组后边数据
                                                                if (j == 0 && (fpsSwitchKey == null || TextUtils.isEmpty(fpsSwitchKey.getSign())))
                                                                    break;//跳过本组后续
                                                                //本组有效时才加入结果
                                                                if (j == 0) {
                                                                    // The group's array is attached once, when its first
                                                                    // entry has passed the check above, so the output
                                                                    // holds only groups that start with a signed entry.
                                                                    adaptivitySwitch.add(fpsSwitchKeyJsonArray);
                                                                }
                                                                //去除空
                                                                if (fpsSwitchKey == null || TextUtils.isEmpty(fpsSwitchKey.getSign()))
                                                                    continue;
                                                                JsonObject fpsSwitchKeyJsonObject = new JsonObject();
                                                                fpsSwitchKeyJsonObject.addProperty("sign", fpsSwitchKey.getSign());
                                                                fpsSwitchKeyJsonObject.addProperty("key", fpsSwitchKey.getKey());
                                                                fpsSwitchKeyJsonObject.addProperty("name", fpsSwitchKey.getName());
                                                                fpsSwitchKeyJsonObject.addProperty("gId", i);
                                                                fpsSwitchKeyJsonObject.addProperty("cId", j);

                                                                int[] fpsSwitchKeySens = fpsSwitchKey.getFpsSens();//副功能灵敏度
                                                                JsonArray adaptivityFpsSwitchKeySens = new JsonArray();
                                                                // Every switch key that is kept must carry a
                                                                // non-null fpsSens array.
                                                                for (int sen : fpsSwitchKeySens) {
                                                                    adaptivityFpsSwitchKeySens.add(sen);
                                                                }
                                                                fpsSwitchKeyJsonObject.add("fpsSens", adaptivityFpsSwitchKeySens);

                                                                KeyMappingData.Position position = fpsSwitchKey.getPosition();
                                                                if (position != null) {
                                                                    // Switch-key positions, like main positions, are
                                                                    // sent unscaled as floats.
                                                                    fpsSwitchKeyJsonObject.add("position", positionJson(position.getX(), position.getY()));
                                                                }
                                                                fpsSwitchKeyJsonArray.add(fpsSwitchKeyJsonObject);
                                                            }
                                                        }
                                                        // If no group survived, switchKeys is left out
                                                        // instead of being sent as an empty array.
                                                        if (adaptivitySwitch.size() > 0) {
                                                            adaptivity.add("switchKeys", adaptivitySwitch);
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // isCopy is sent for every key, and the copy block follows
                                    // only for value 1 with a non-null copy key.
                                    int isCopy = multiFunKey.getIsCopy();   //1 复制触发按键 0 不复制
                                    multiFunctionalObj.addProperty("isCopy", isCopy);

                                    // Any value other than 1, not only 0, sends isCopy alone.
                                    if (isCopy == 1) {
                                        KeyMappingData.CopyNormalKey copyNormalKey = multiFunKey.getCopyNormalKey();  //复制触发按键
                                        if (copyNormalKey != null) {
                                            JsonObject CopyempFunctionalObj = new JsonObject();
                                            multiFunctionalObj.add("copyNormalKey", CopyempFunctionalObj);

                                            // keyName and keyMode are written even when empty or
                                            // 0, unlike the main key's optional keyName.
                                            CopyempFunctionalObj.addProperty("keyName", copyNormalKey.getKeyName());
                                            CopyempFunctionalObj.addProperty("keyMode", copyNormalKey.getKeyMode());
                                            // 当前按键布局的位置
                                            currentPos = copyNormalKey.getPosition();
                                            if (null != currentPos) {
                                                // Copy positions are truncated to int before
                                                // positionJson widens them back to float, so the
                                                // fraction is dropped: X 512.7 is sent as 512.0,
                                                // while a main key at the same spot keeps 512.7.
                                                int x = (int) currentPos.getX();
                                                int y = (int) currentPos.getY();
                                                CopyempFunctionalObj.add("position", positionJson(x, y));
                                            }
                                            // The copy-key switch covers fewer modes than the main
                                            // key: modes 0 and 1 always send both series fields
                                            // even when the count is 0, and modes 2, 6 and 12 add
                                            // nothing.
                                            switch (copyNormalKey.getKeyMode()) {
                                                case 0:
                                                case 1:           //普通单击 点按 连续点击模式
                                                    //连续点击次数
                                                    CopyempFunctionalObj.addProperty("seriesClickTimes", copyNormalKey.getSeriesClickTimes());
                                                    //连续点击模式
                                                    CopyempFunctionalObj.addProperty("seriesClickMode", copyNormalKey.getSeriesClickMode());
                                                    break;
                                                case 3:           //手势模式
                                                    KeyMappingData.GestureProp gestureProp = copyNormalKey.getGestureProp();
                                                    if (gestureProp != null) {
                                                        List<Gesture> gestureList = new ArrayList<>();
                                                        // The copy key's gestures are flattened and sorted
                                                        // the same way as the main key's.
                                                        collectGestures(gestureProp, gestureList);

                                                        JsonArray newGestureArr = new JsonArray();
                                                        for (Gesture gesture : gestureList) {
                                                            JsonObject gPosObj = new JsonObject();
                                                            List<GesturePosition> gesturePositions = gesture.getGesturePositionList();
                                                            gPosObj.addProperty("x", gesturePositions.get(0).getX());
                                                            gPosObj.addProperty("y", gesturePositions.get(0).getY());
                                                            gPosObj.addProperty("sid", gesturePositions.get(0).getSid());
                                                            JsonArray obj = new JsonArray();
                                                            obj.add(gPosObj);

                                                            JsonObject adaptivity = new JsonObject();
                                                            adaptivity.addProperty("action", gesture.getAction());
                                                            adaptivity.addProperty("time", gesture.getTime());
                                                            adaptivity.add("gesturePositionList", obj);

                                                            // For copy keys the joystick fields go only on
                                                            // type-2 entries whose action is 0.
                                                            if (gesture.getType() == 2 && gesture.getAction() == 0) {
                                                                adaptivity.addProperty("type", 2);
                                                                adaptivity.addProperty("relateJostick", gesture.getRelateJostick());
                                                                adaptivity.addProperty("rockerSize", (int) (gesture.getRockerSize() * yScale));
                                                                adaptivity.addProperty("opposite", gesture.getOpposite());
                                                            }

                                                            newGestureArr.add(adaptivity);
                                                        }
                                                        CopyempFunctionalObj.addProperty("gestureMode", copyNormalKey.getGestureMode());
                                                        CopyempFunctionalObj.addProperty("gestureCount", copyNormalKey.getGestureCount());//手势重复次数
                                                        CopyempFunctionalObj.addProperty("cycleInterval", copyNormalKey.getCycleInterval());//循环间隔
                                                        CopyempFunctionalObj.addProperty("gestureDelay", gestureProp.getGestureDelay());       //手势延迟
                                                        CopyempFunctionalObj.add("gestureList", newGestureArr);
                                                    }
                                                    break;
                                                case 8:           //长按模式
                                                    CopyempFunctionalObj.addProperty("longClickTime", copyNormalKey.getLongClickTime());
                                                    break;
                                                case 9:           //分离模式
                                                    CopyempFunctionalObj.addProperty("separate", copyNormalKey.getSeparate());
                                                    break;
                                                case 10:          //区域点击
                                                    KeyMappingData.RangeClickProp copyRangeClickProp = copyNormalKey.getRangeClickProp();
                                                    if (copyRangeClickProp != null) {
                                                        JsonObject adaptivity = new JsonObject();
                                                        adaptivity.addProperty("rangeSize", (int) (copyRangeClickProp.getRockerSize() * yScale));
                                                        CopyempFunctionalObj.add("rangeClickProp", adaptivity);
                                                    }
                                                    break;
                                                case 11:          //方向键
                                                    KeyMappingData.DirectionKey copyDirectionKey = copyNormalKey.getDirectionKey();
                                                    if (copyDirectionKey != null) {
                                                        JsonObject adaptivity = new JsonObject();
                                                        adaptivity.addProperty("direction", copyDirectionKey.getDirection());
                                                        adaptivity.addProperty("radiusSize", (int) (copyDirectionKey.getRadiusSize() * yScale));
                                                        adaptivity.addProperty("moveSpeed", copyDirectionKey.getMoveSpeed());
                                                        CopyempFunctionalObj.add("directionKey", adaptivity);
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // 虚拟按键列表（VirtualKey）列表
            List<KeyMappingData.NormalKey> virtualKeys = keyTemplate.getVirtualKeyList();
            // Virtual keys use the same per-key layout as normal keys but with fewer modes, a
            // mappingPos beside each position and an optional scaled virtualSize; no packageName
            // is added here.
            if (null != virtualKeys && virtualKeys.size() > 0) {
                JsonArray virtualKeyArr = new JsonArray();
                rootObj.add("virtualKeyList", virtualKeyArr);
                for (KeyMappingData.NormalKey normalKey : virtualKeys) {
                    if (null != normalKey) {
                        JsonObject normalKeyObj = new JsonObject();
                        virtualKeyArr.add(normalKeyObj);
                        //按键名称
                        if (!TextUtils.isEmpty(normalKey.getKeyName())) {
                            normalKeyObj.addProperty("keyName", normalKey.getKeyName());
                        }
                        //情况1.普通按键类型(多功能按键)
                        List<KeyMappingData.MultiFunctionKey> multiFunctionKeys = normalKey.getMultiFunctionKeyList();
                        if (null != multiFunctionKeys && multiFunctionKeys.size() > 0) {
                            JsonArray multiFunctionalArr = new JsonArray();
                            normalKeyObj.add("multiFunctionKeyList", multiFunctionalArr);
                            for (KeyMappingData.MultiFunctionKey multiFunKey : multiFunctionKeys) {
                                if (null != multiFunKey) {
                                    JsonObject multiFunctionalObj = new JsonObject();
                                    multiFunctionalArr.add(multiFunctionalObj);
                                    multiFunctionalObj.addProperty("keyMode", multiFunKey.getKeyMode());
                                    // 当前按键布局的位置
                                    KeyMappingData.Position currentPos = multiFunKey.getPosition();
                                    // mappingPos is sent only together with position, and falls
                                    // back to the position itself when no separate mapping point
                                    // is stored.
                                    if (null != currentPos) {
                                        multiFunctionalObj.add("position", positionJson(currentPos.getX(), currentPos.getY()));

                                        KeyMappingData.Position mappingPos = multiFunKey.getMappingPos();
                                        if (null != mappingPos) {
                                            multiFunctionalObj.add("mappingPos", positionJson(mappingPos.getX(), mappingPos.getY()));
                                        } else {
                                            multiFunctionalObj.add("mappingPos", positionJson(currentPos.getX(), currentPos.getY()));
                                        }
                                    }
                                    // virtualSize is sent only when positive and is scaled like
                                    // the other sizes: 180 at scaleY 0.75 is sent as 135.
                                    int virtualSize = multiFunKey.getVirtualSize();  //虚拟圆的大小
                                    if (virtualSize > 0) {
                                        multiFunctionalObj.addProperty("virtualSize", (int) (virtualSize * yScale));
                                        Log.d("InjectKetManager", "virtualSize:" + virtualSize + "##" + yScale);
                                    }

                                    // Virtual keys handle only modes 1 and 3; mode 0, which normal
                                    // keys treat like 1, gets no series fields here.
                                    switch (multiFunKey.getKeyMode()) {
                                        case 1:           //普通单击
                                            //连续点击次数
                                            if (multiFunKey.getSeriesClickTimes() > 0) {
                                                multiFunctionalObj.addProperty("seriesClickTimes", multiFunKey.getSeriesClickTimes());
                                                //连续点击模式
                                                multiFunctionalObj.addProperty("seriesClickMode", multiFunKey.getSeriesClickMode());
                                            }
                                            break;
                                        case 3:           //手势模式
                                            KeyMappingData.GestureProp gestureProp = multiFunKey.getGestureProp();       //手势定义
                                            if (gestureProp != null) {
                                                List<Gesture> gestureList = new ArrayList<>();
                                                collectGestures(gestureProp, gestureList);

                                                JsonArray newGestureArr = new JsonArray();
                                                for (Gesture gesture : gestureList) {
                                                    JsonObject gPosObj = new JsonObject();
                                                    List<GesturePosition> gesturePositions = gesture.getGesturePositionList();
                                                    gPosObj.addProperty("x", gesturePositions.get(0).getX());
                                                    gPosObj.addProperty("y", gesturePositions.get(0).getY());
                                                    gPosObj.addProperty("sid", gesturePositions.get(0).getSid());
                                                    JsonArray obj = new JsonArray();
                                                    obj.add(gPosObj);

                                                    JsonObject adaptivity = new JsonObject();
                                                    adaptivity.addProperty("action", gesture.getAction());
                                                    adaptivity.addProperty("time", gesture.getTime());
                                                    adaptivity.add("gesturePositionList", obj);
                                                    if (gesture.getType() == 2) {
                                                        adaptivity.addProperty("type", 2);
                                                        adaptivity.addProperty("relateJostick", gesture.getRelateJostick());
                                                        adaptivity.addProperty("rockerSize", (int) (gesture.getRockerSize() * yScale));
                                                        adaptivity.addProperty("opposite", gesture.getOpposite());
                                                    }

                                                    newGestureArr.add(adaptivity);
                                                }

                                                multiFunctionalObj.addProperty("gestureMode", multiFunKey.getGestureMode());
                                                multiFunctionalObj.addProperty("gestureCount", multiFunKey.getGestureCount());//手势重复次数
                                                multiFunctionalObj.addProperty("cycleInterval", multiFunKey.getCycleInterval());//循环间隔
                                                multiFunctionalObj.addProperty("gestureDelay", gestureProp.getGestureDelay());       //手势延迟
                                                multiFunctionalObj.add("gestureList", newGestureArr);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // As for normal keys, isCopy is written for every virtual
                                    // entry.
                                    int isCopy = multiFunKey.getIsCopy();   //1 复制触发按键 0 不复制
                                    multiFunctionalObj.addProperty("isCopy", isCopy);

                                    if (isCopy == 1) {
                                        KeyMappingData.CopyNormalKey copyNormalKey = multiFunKey.getCopyNormalKey();  //复制触发按键
                                        if (copyNormalKey != null) {
                                            JsonObject CopyempFunctionalObj = new JsonObject();
                                            multiFunctionalObj.add("copyNormalKey", CopyempFunctionalObj);

                                            CopyempFunctionalObj.addProperty("keyName", copyNormalKey.getKeyName());
                                            CopyempFunctionalObj.addProperty("keyMode", copyNormalKey.getKeyMode());
                                            // 当前按键布局的位置
                                            currentPos = copyNormalKey.getPosition();
                                            if (null != currentPos) {
                                                KeyMappingData.Position mappingPos = copyNormalKey.getMappingPos();
                                                if (null != mappingPos) {
                                                    CopyempFunctionalObj.add("mappingPos", positionJson(mappingPos.getX(), mappingPos.getY()));
                                                } else {
                                                    CopyempFunctionalObj.add("mappingPos", positionJson(currentPos.getX(), currentPos.getY()));
                                                }
                                            }
                                            // Only modes 1 and 3 add fields for virtual copy keys.
                                            switch (copyNormalKey.getKeyMode()) {
                                                case 1:           //普通单击 点按 连续点击模式
                                                    //连续点击次数
                                                    CopyempFunctionalObj.addProperty("seriesClickTimes", copyNormalKey.getSeriesClickTimes());
                                                    //连续点击模式
                                                    CopyempFunctionalObj.addProperty("seriesClickMode", copyNormalKey.getSeriesClickMode());
                                                    break;
                                                case 3:           //手势模式
                                                    KeyMappingData.GestureProp gestureProp = copyNormalKey.getGestureProp();
                                                    if (gestureProp != null) {
                                                        List<Gesture> gestureList = new ArrayList<>();
                                                        collectGestures(gestureProp, gestureList);

                                                        JsonArray newGestureArr = new JsonArray();
                                                        for (Gesture gesture : gestureList) {
                                                            JsonObject gPosObj = new JsonObject();
                                                            List<GesturePosition> gesturePositions = gesture.getGesturePositionList();
                                                            gPosObj.addProperty("x", gesturePositions.get(0).getX());
                                                            gPosObj.addProperty("y", gesturePositions.get(0).getY());
                                                            gPosObj.addProperty("sid", gesturePositions.get(0).getSid());
                                                            JsonArray obj = new JsonArray();
                                                            obj.add(gPosObj);

                                                            JsonObject adaptivity = new JsonObject();
                                                            adaptivity.addProperty("action", gesture.getAction());
                                                            adaptivity.addProperty("time", gesture.getTime());
                                                            adaptivity.add("gesturePositionList", obj);

                                                            if (gesture.getType() == 2 && gesture.getAction() == 0) {
                                                                adaptivity.addProperty("type", 2);
                                                                adaptivity.addProperty("relateJostick", gesture.getRelateJostick());
                                                                adaptivity.addProperty("rockerSize", (int) (gesture.getRockerSize() * yScale));
                                                                adaptivity.addProperty("opposite", gesture.getOpposite());
                                                            }

                                                            newGestureArr.add(adaptivity);
                                                        }
                                                        CopyempFunctionalObj.addProperty("gestureMode", copyNormalKey.getGestureMode());
                                                        CopyempFunctionalObj.addProperty("gestureCount", copyNormalKey.getGestureCount());//手势重复次数
                                                        CopyempFunctionalObj.addProperty("cycleInterval", copyNormalKey.getCycleInterval());//循环间隔
                                                        CopyempFunctionalObj.addProperty("gestureDelay", gestureProp.getGestureDelay());       //手势延迟
                                                        CopyempFunctionalObj.add("gestureList", newGestureArr);
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // 摇杆列表（Rocker）摇杆
            List<KeyMappingData.Rocker> rockers = keyTemplate.getRockerList();
            // Rockers are written after all keys; each gets its truncated center, type, mode,
            // orientation and scaled size, then mode-specific fields.
            if (null != rockers && rockers.size() > 0) {
                JsonArray rockerArr = new JsonArray();
                rootObj.add("rockerList", rockerArr);
                for (KeyMappingData.Rocker rocker : rockers) {
                    if (null != rocker) {
                        JsonObject rockerObj = new JsonObject();
                        rockerArr.add(rockerObj);
                        //摇杆中心位置
                        KeyMappingData.Position position = rocker.getPosition();
                        if (null != position) {
                            // The center is truncated to int, so X 850.6 is sent as 850.0.
                            rockerObj.add("position", positionJson((int) position.getX(), (int) position.getY()));
                        }
                        rockerObj.addProperty("rockerType", rocker.getRockerType());
                        rockerObj.addProperty("rockerMode", rocker.getRockerMode());
                        rockerObj.addProperty("orientation", rocker.getOrientation());
                        rockerObj.addProperty("rockerSize", (int) (rocker.getRockerSize() * yScale));           //摇杆大小

                        // Mode 3 sends composite, mode 4 sends the screen-range settings, mode 5
                        // sends resilience and mode 6 sends the four separation points; other
                        // modes send only the common fields.
                        switch (rocker.getRockerMode()) {
                            case 3:
                                rockerObj.addProperty("composite", rocker.getComposite());
                                break;
                            case 4:
                                rockerObj.addProperty("screenRange", rocker.getScreenRange());
                                rockerObj.addProperty("borderRelease", rocker.getBorderRelease());
                                rockerObj.addProperty("sensitivity", rocker.getSensitivity());
                                rockerObj.addProperty("time", rocker.getTime());
                                // The second sensitivity and time are sent only together with a
                                // non-empty switchKey.
                                if (!TextUtils.isEmpty(rocker.getSwitchKey())) {
                                    rockerObj.addProperty("switchKey", rocker.getSwitchKey());
                                    rockerObj.addProperty("secondSens", rocker.getSecondSens());
                                    rockerObj.addProperty("secondTime", rocker.getSecondTime());
                                }
                                break;
                            case 5:
                                rockerObj.addProperty("resilience", rocker.getResilience());                    //回弹
                                break;
                            case 6:         //分离模式
                                KeyMappingData.RockerSeparationDirection rockerSeparationDirection = rocker.getRockerSeparationDirection();
                                if (rockerSeparationDirection != null) {
                                    JsonObject adaptivity = new JsonObject();
                                    rockerObj.add("rockerSeparationDirection", adaptivity);
                                    adaptivity.addProperty("direction", rockerSeparationDirection.getDirection());

                                    // Each of the four separation points is optional and truncated
                                    // to int like the rocker center.
                                    KeyMappingData.Position topPosition = rockerSeparationDirection.getTop();
                                    KeyMappingData.Position bottomPosition = rockerSeparationDirection.getBottom();
                                    KeyMappingData.Position leftPosition = rockerSeparationDirection.getLeft();
                                    KeyMappingData.Position rightPosition = rockerSeparationDirection.getRight();
                                    if (null != topPosition) {
                                        adaptivity.add("top", positionJson((int) topPosition.getX(), (int) topPosition.getY()));
                                    }
                                    if (null != bottomPosition) {
                                        adaptivity.add("bottom", positionJson((int) bottomPosition.getX(), (int) bottomPosition.getY()));
                                    }
                                    if (null != leftPosition) {
                                        adaptivity.add("left", positionJson((int) leftPosition.getX(), (int) leftPosition.getY()));
                                    }
                                    if (null != rightPosition) {
                                        adaptivity.add("right", positionJson((int) rightPosition.getX(), (int) rightPosition.getY()));
                                    }
                                }
                                break;
                        }
                    }
                }
            }
            // toString gives compact JSON with no extra whitespace; the same string is logged,
            // written to the log file after the real screen size, and returned.
            String templateStr = rootObj.toString();
            LogUtils2.logInfo("InjectKetManager template=" + templateStr);
            LogUtils2.writeToLogFile("screen width=" + AppState.screenRealWidth + ", height=" + AppState.screenRealHeight);
            LogUtils2.writeToLogFile(templateStr);
            return templateStr;
        }
        return null;
    }

    /**
     * 构建坐标 JSON 对象。
     *
     * @param x X 坐标
     * @param y Y 坐标
     * @return 包含 X、Y 字段的 JsonObject
     */
    private static JsonObject positionJson(float x, float y) {
        // The keys are upper-case X and Y, and the receiver gets whatever precision the caller
        // passed, truncated or not.
        JsonObject ret = new JsonObject();
        ret.addProperty("X", x);
        ret.addProperty("Y", y);
        return ret;
    }

    // ========== 手势模式转换（模板 ↔ 运行时） ==========

    private void collectGestures(KeyMappingData.GestureProp gestureProp, List<Gesture> gestureList) {
        // gestureProp's gesture list must be non-null. The index i of each NewGesture becomes the
        // sid of every point it produces, so points of one gesture stay identifiable after
        // sorting; convertGestureProp regroups a flat list by the same sid.
        List<KeyMappingData.NewGesture> newGestureList = gestureProp.getGestureList();

        for (int i = 0; i < newGestureList.size(); i++) {
            KeyMappingData.NewGesture newGesture = newGestureList.get(i);
            // Type 2 expands to exactly two entries from posList2, indices 0 and 1, so posList2
            // must hold at least two points and any further points are ignored. Only the first
            // entry gets type 2 and the joystick fields.
            if (newGesture.getType() == 2) {
                List<GesturePoint> gesturePosList2 = newGesture.getPosList2();
                GesturePoint gesturePoint1 = gesturePosList2.get(0);
                List<GesturePosition> upGesturePositionList = new ArrayList<>();
                upGesturePositionList.add(new GesturePosition(gesturePoint1.getX(), gesturePoint1.getY(), i));
                Gesture upJustify = new Gesture(gesturePoint1.getAction(),
                        gesturePoint1.getTime(), upGesturePositionList, i);
                upJustify.setType(2);
                upJustify.setRelateJostick(newGesture.getRelateJostick());
                // The rocker size is stored unscaled; buildTemplateJson multiplies it by scaleY
                // when writing it.
                upJustify.setRockerSize(newGesture.getRockerSize());
                upJustify.setOpposite(newGesture.getOpposite());

                gestureList.add(upJustify);
                // The second point becomes a plain entry with the same sid and no type or joystick
                // data.
                GesturePoint gesturePoint2 = gesturePosList2.get(1);
                List<GesturePosition> downGesturePositionList = new ArrayList<>();
                downGesturePositionList.add(new GesturePosition(gesturePoint2.getX(), gesturePoint2.getY(), i));
                gestureList.add(new Gesture(gesturePoint2.getAction(),
                        gesturePoint2.getTime(), downGesturePositionList, i));
            } else {
                // Other types produce one entry per point of posList, each keeping its own action
                // and time.
                List<GesturePoint> gesturePosList = newGesture.getPosList();

                for (int j = 0; j < gesturePosList.size(); j++) {
                    GesturePoint gesturePoint = gesturePosList.get(j);
                    List<GesturePosition> gesturePositionList = new ArrayList<>();
                    gesturePositionList.add(new GesturePosition(gesturePoint.getX(), gesturePoint.getY(), i));
                    gestureList.add(new Gesture(gesturePoint.getAction(), gesturePoint.getTime(), gesturePositionList, i));
                }
            }

        }

        // Sorting uses the Gesture type's own ordering and mixes entries from all gestures into
        // one list, so the grouping per gesture survives only through sid.
        Collections.sort(gestureList);
    }

    // ========== 文件 I/O 方法 ==========

    /**
     * 从文件加载 KeyTemplate 映射 Map。
     *
     * @param path 文件相对路径（相对于 dataDir）
     * @return 包名 → KeyTemplate 的 Map；路径为空时返回 null，文件为空或解析失败时返回空 Map
     */
    public Map<String, KeyMappingData.KeyTemplate> loadTemplateMap(String path) {
        // Unlike the KeyMappingData loaders, this one returns an empty map for an empty file or
        // any exception, including a null path, which fails at trim.
        Map<String, KeyMappingData.KeyTemplate> retMap = new HashMap<>();
        try {
            path = path.trim();
            if (TextUtils.isEmpty(path)) {
                // A path that is blank after trimming returns null here, the one case where this
                // loader gives no map.
                return null;
            }
            // Relative names gain a separating slash and names starting with a slash or backslash
            // are appended directly: a.txt and /a.txt both resolve to dataDir/a.txt, while \a.txt
            // becomes dataDir\a.txt.
            if (!path.startsWith("/") && !path.startsWith("\\")) {
                path = dataDir + "/" + path;
            } else {
                path = dataDir + path;
            }
            String json;
            // Reading under this instance's lock keeps the read from overlapping a write by
            // writeData's task, which writes under the same lock.
            synchronized (this) {
                json = FileUtils.readFile(path);
            }
            if (!TextUtils.isEmpty(json)) {
                Type type = new TypeToken<Map<String, KeyMappingData.KeyTemplate>>() {
                }.getType();
                // The TypeToken keeps the generic map type, so values are parsed as KeyTemplate
                // objects rather than generic maps.
                return gson.fromJson(json, type);
            }
        } catch (Exception e) {
            // A read failure or malformed JSON yields the empty map created at the top.
            return retMap;
        }
        return retMap;
    }

    /**
     * 将数据写入文件（异步执行）。
     *
     * @param t    要序列化的对象
     * @param path 文件相对路径（相对于 dataDir）
     */
    public void writeData(final Object t, final String path) {
        // The object is serialized now, on the calling thread, and the file is written later on a
        // low-priority task; of several writes queued for one path only the newest is written.
        final String json = gson.toJson(t);
        synchronized (this) {
            // Under the lock this string replaces any older pending string for the same path; the
            // task scheduled below checks against this map.
            queuedWrites.put(path, json);
        }
        // Each call schedules its own task; the tasks for one path settle among themselves,
        // through queuedWrites, which one actually writes.
        ZApplication.runTaskLow(new Runnable() {
            @Override
            public void run() {
                // Path resolution matches the loaders, so a file written under a name is read back
                // under the same name.
                String filePath = path.trim();
                if (TextUtils.isEmpty(filePath)) {
                    return;
                }
                if (!filePath.startsWith("/") && !filePath.startsWith("\\")) {
                    filePath = dataDir + "/" + filePath;
                } else {
                    filePath = dataDir + filePath;
                }
                LogUtils2.logInfo("InjectKetManager writeData=" + json);
                synchronized (InjectKeyManager.this) {
                    // The check compares references on purpose: only the task holding the exact
                    // string last queued for the path goes on, and earlier tasks see a newer
                    // string and return. Two writes with equal text are still separate objects, so
                    // only the later one writes. For writes A then B to one path, task A finds B
                    // and returns, and task B writes B.
                    if (queuedWrites.get(path) != json) {
                        return;
                    }
                    // The entry is removed before writing, so a writeData arriving after this
                    // point queues a fresh entry and schedules another write.
                    queuedWrites.remove(path);
                    FileUtils.writeFile(json, true, filePath, false);
                }
            }
        });
    }

    /**
     * 从文件加载包名列表。
     *
     * @param path 文件相对路径
     * @return 包名字符串列表，失败则返回 null
     */
    public List<String> loadPackNames(String path) {
        // A null or empty path gives null, and so does every other failure, an empty file
        // included.
        try {
            if (TextUtils.isEmpty(path)) {
                return null;
            }
            if (BluetoothUtils.isDeviceSubClassSupported()) {
                // On subclass-supporting devices single is appended to the end of the whole path,
                // after any extension: /packs.txt becomes /packs.txtsingle.
                path += "single";
            }
            path = path.trim();
            if (TextUtils.isEmpty(path)) {
                return null;
            }
            if (!path.startsWith("/") && !path.startsWith("\\")) {
                path = dataDir + "/" + path;
            } else {
                path = dataDir + path;
            }
            String json;
            synchronized (this) {
                json = FileUtils.readFile(path);
            }
            if (!TextUtils.isEmpty(json)) {
                Type type = new TypeToken<List<String>>() {
                }.getType();
                return gson.fromJson(json, type);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * 从文件加载 KeyMappingData 映射 Map。
     *
     * @param path 文件相对路径（相对于 dataDir）
     * @return 包名 → KeyMappingData 的 Map，失败则返回 null
     */
    public Map<String, KeyMappingData> loadKeyMappings(String path) {
        // Returns null, not an empty map, for a missing or empty file and for any read or parse
        // error; loadAllFiles turns that null into an empty map.
        try {
            path = path.trim();
            if (TextUtils.isEmpty(path)) {
                return null;
            }
            if (!path.startsWith("/") && !path.startsWith("\\")) {
                path = dataDir + "/" + path;
            } else {
                path = dataDir + path;
            }
            String json;
            synchronized (this) {
                json = FileUtils.readFile(path);
            }
            if (!TextUtils.isEmpty(json)) {
                Type type = new TypeToken<Map<String, KeyMappingData>>() {
                }.getType();
                return gson.fromJson(json, type);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * 从文件加载 KeyMappingData 映射 Map（与 {@link #loadKeyMappings(String)} 逻辑相同，命名区分）。
     *
     * @param path 文件相对路径（相对于 dataDir）
     * @return 包名 → KeyMappingData 的 Map，失败则返回 null
     */
    public Map<String, KeyMappingData> loadKeyMappingsFromFile(String path) {
        // Same resolution, locking and results as loadKeyMappings; loadAllFiles uses this one for
        // recommend files and the other for custom files.
        try {
            path = path.trim();
            if (TextUtils.isEmpty(path)) {
                return null;
            }
            if (!path.startsWith("/") && !path.startsWith("\\")) {
                path = dataDir + "/" + path;
            } else {
                path = dataDir + path;
            }
            String json;
            synchronized (this) {
                json = FileUtils.readFile(path);
            }
            if (!TextUtils.isEmpty(json)) {
                Type type = new TypeToken<Map<String, KeyMappingData>>() {
                }.getType();
                return gson.fromJson(json, type);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    // ========== 数据 Map 管理方法 ==========

    /**
     * 准备模板数据：只保留首个元素，为其填充 GameHelper 信息并做屏幕适配。
     *
     * @param mappings 待处理的模板列表
     * @return 处理后的列表
     */
    public List<KeyMappingData> prepareMappings(List<KeyMappingData> mappings) {
        // The list passed in is changed in place: [A, B, C] becomes [A], so the caller's list also
        // holds only A afterwards. A null or empty list is returned unchanged.
        if (mappings != null && mappings.size() > 0) {
            // The first element is taken before clear, which would otherwise lose it.
            KeyMappingData keyMappingData = mappings.get(0);

            if (mappings.size() > 1) {//只保留第一个
                mappings.clear();
                mappings.add(keyMappingData);
            }

            //准备数据
            for (KeyMappingData mapping : mappings) {
                // fillGameHelper must run first: it creates the GameHelper for Build.MODEL and
                // sets its safe distances and yScale, which adaptJoystickTemplates reads.
                fillGameHelper(mapping);
                adaptJoystickTemplates(mapping);
            }
        }
        return mappings;
    }

    /**
     * 为 KeyMappingData 填充 GameHelper 信息。
     *
     * <p>根据当前设备型号查找或创建 GameHelper 条目，并从 GameOffsetHelper 中换算
     * 安全距离（safeDistance/safeDistance2/safeDistance3）。</p>
     *
     * @param mapping 要填充的模板
     */
    public void fillGameHelper(KeyMappingData mapping) {
        // GameHelpers are kept per device model, so one template can carry values for several
        // devices; only the entry for this model is created or updated.
        if (mapping != null) {
            Map<String, KeyMappingData.GameHelper> gameHelpers = mapping.getGameHelpers();
            if (null == gameHelpers) {
                gameHelpers = new HashMap<>();
                mapping.setGameHelpers(gameHelpers);
            }
            // Build.MODEL is the key here and in adaptJoystickTemplates, so both work on the same
            // helper entry.
            KeyMappingData.GameHelper gameHelper = gameHelpers.get(Build.MODEL);
            if (null == gameHelper) {
                gameHelper = new KeyMappingData.GameHelper();
                gameHelpers.put(Build.MODEL, gameHelper);
            }
            // yScale is refreshed on every call, whether or not an offset exists; adaptPosition
            // multiplies every Y coordinate by it.
            gameHelper.setyScale(InjectGameManager.scaleY);
            // Without an offset for the package, the helper keeps whatever safe distances it
            // already held.
            GameOffsetHelper offset = InjectGameManager.getInstance().getOffsetHelper(mapping.getPackName());
            if (offset != null) {
                // The stored offset values are rescaled from the scale they were recorded at to
                // the current scaleY. For example, an offset recorded at yScale 1.0 with value 30,
                // at current scaleY 1.5, gives safeDistance 45. The offset's yScale is overwritten
                // right after, so its values are stored at that scale too, and a later call for
                // the same package gets ratio 1.0 and the same distances.
                float ratio = InjectGameManager.scaleY / offset.getyScale();
                offset.setyScale(InjectGameManager.scaleY);
                // The int casts truncate, and the truncated values are written back to the offset:
                // value 25 with ratio 1.5 gives 37.5, stored as 37 on both objects.
                gameHelper.setSafeDistance((int) (ratio * offset.getValue()));
                gameHelper.setSafeDistance2((int) (ratio * offset.getValue2()));
                gameHelper.setSafeDistance3((int) (ratio * offset.getValue3()));
                offset.setValue(gameHelper.getSafeDistance());
                offset.setValue2(gameHelper.getSafeDistance2());
                offset.setValue3(gameHelper.getSafeDistance3());
            }
        }
    }

    /**
     * 适配摇杆模板：根据当前设备的安全距离和缩放比例，调整所有模板中各按键的坐标。
     *
     * <p>仅在 isDefaultSize 不为 "1" 时才执行坐标调整。
     * 同时处理普通按键、虚拟按键和摇杆。</p>
     *
     * @param mapping 要适配的按键模板
     */
    public void adaptJoystickTemplates(KeyMappingData mapping) {
        if (mapping != null) {
            try {
                // isDefaultSize 1 turns off every position change, but applyTemplateAdapt still
                // runs for each template to stamp the scale, copy isShowKeyBtn and convert old
                // slide and gesture data.
                boolean isNeedAdapter = true;
                if ("1".equals(mapping.getIsDefaultSize())) {
                    isNeedAdapter = false;//默认尺寸,无需适配
                }
                // The helper for this model must exist; if fillGameHelper has not run, the lookup
                // or the log line below throws and the catch skips every template of this mapping.
                KeyMappingData.GameHelper gameHelper = mapping.getGameHelpers().get(Build.MODEL);
                // One ratio, taken from the real screen size, serves every template of the
                // mapping.
                float ratio = getScaleFactor();
                Log.e("screen adapter", "safeDistance: " + gameHelper.getSafeDistance()
                        + "   safeDistance2: " + gameHelper.getSafeDistance2() + "   safeDistance3: " + gameHelper.getSafeDistance3() + "  isNeedAdapter;" + isNeedAdapter);
                // A mapping without a template list is left as it is apart from the helper filled
                // earlier.
                List<KeyMappingData.JoystickTemplate> templates = mapping.getJoystickTemplateList();
                if (templates != null) {
                    for (KeyMappingData.JoystickTemplate joystickTemplate : templates) {
                        if (null != joystickTemplate) {
                            KeyMappingData.KeyTemplate keyTemplate = joystickTemplate.getKeyTemplate();
                            // The mapping-level isShowKeyBtn is copied into each template, so all
                            // templates of a package share it.
                            applyTemplateAdapt(keyTemplate, mapping.getIsShowKeyBtn(), isNeedAdapter, gameHelper, ratio);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 对每个 KeyMappingData 按当前缩放比例重新计算坐标。
     *
     * @param list 要适配的模板列表
     * @return 适配后的列表
     */
    public List<KeyMappingData> adaptAllMappings(List<KeyMappingData> list) {
        // Each mapping is rescaled in place and the same list is returned; null comes back as
        // null.
        if (list != null) {
            for (KeyMappingData data : list) {
                rescaleMappings(data);
            }
        }
        return list;
    }

    /**
     * 根据当前缩放比例重新计算模板中所有按键的坐标。
     *
     * <p>遍历 {@link KeyMappingData.KeyTemplate} 中每个 {@code NormalKey}（普通按键）、
     * {@code MultiFunctionKey}（多功能按键）、{@code VirtualKey}（虚拟按键）、
     * {@code Rocker}（摇杆）等的坐标字段，按新旧 scale 比率重新计算。</p>
     *
     * @param mapping 要重新缩放的按键模板
     */
    public void rescaleMappings(KeyMappingData mapping) {
        // Coordinates are multiplied per axis by current scale over recorded scale, and the
        // template then records the current scale. Recorded 1.0 and current 1.5 move X 400 to 600;
        // a template with no recorded scale (0) gets ratio 1 and is only stamped.
        try {
            if (mapping != null && mapping.getJoystickTemplateList() != null) {
                List<KeyMappingData.JoystickTemplate> joystickTemplates = mapping.getJoystickTemplateList();
                if (joystickTemplates != null) {
                    for (KeyMappingData.JoystickTemplate joystickTemplate : joystickTemplates) {
                        if (null != joystickTemplate) {
                            KeyMappingData.KeyTemplate keyTemplate = joystickTemplate.getKeyTemplate();

                            if (keyTemplate != null) {          //记录模板坐标使用的Scale
                                float xScaleTemp = keyTemplate.getxScale();         //模板记录的原尺寸倍数
                                float yScaleTemp = keyTemplate.getyScale();
                                if (xScaleTemp == 0 || yScaleTemp == 0) {
                                    xScaleTemp = InjectGameManager.scaleX;
                                    yScaleTemp = InjectGameManager.scaleY;
                                }
                                // The new scale is recorded before the positions move, so a second
                                // call on the same template computes ratio 1 and changes nothing.
                                keyTemplate.setxScale(InjectGameManager.scaleX); //记录为当前的尺寸倍数
                                keyTemplate.setyScale(InjectGameManager.scaleY);

                                float ratiox = InjectGameManager.scaleX / xScaleTemp;
                                float ratioy = InjectGameManager.scaleY / yScaleTemp;
                                //普通按键
                                List<KeyMappingData.NormalKey> normalKeyList = keyTemplate.getNormalKeyList();
                                if (normalKeyList != null) {
                                    for (KeyMappingData.NormalKey normalKey : normalKeyList) {
                                        if (null != normalKey) {
                                            List<KeyMappingData.MultiFunctionKey> multiFunctionKeyList = normalKey.getMultiFunctionKeyList();
                                            if (null != multiFunctionKeyList && multiFunctionKeyList.size() > 0) {
                                                for (KeyMappingData.MultiFunctionKey mf : multiFunctionKeyList) {
                                                    /*多功能按键*/
                                                    if (null != mf) {
                                                        //主键位置
                                                        KeyMappingData.Position position = mf.getPosition();
                                                        if (position != null) {
                                                            position.setX(position.getX() * ratiox);
                                                            position.setY(position.getY() * ratioy);
                                                        }
                                                        //副功能
                                                        KeyMappingData.CopyNormalKey copyNormalKey = mf.getCopyNormalKey();
                                                        // Copy positions are scaled whenever present,
                                                        // whatever isCopy is; adaptTemplateScale scales them
                                                        // only when isCopy is 1.
                                                        if (copyNormalKey != null) {
                                                            if (copyNormalKey.getPosition() != null) {
                                                                KeyMappingData.Position position1 = copyNormalKey.getPosition();
                                                                position1.setX(position1.getX() * ratiox);
                                                                position1.setY(position1.getY() * ratioy);
                                                            }
                                                        }

                                                        KeyMappingData.RockerRelateProp rockerRelateProp = mf.getRelateProp();
                                                        // Mode 6 data held in relateProp is moved into a new
                                                        // SlideScreenProp and relateProp is cleared, so
                                                        // buildTemplateJson, which reads slideScreenProp for
                                                        // mode 6, finds it there.
                                                        if (mf.getKeyMode() == 6) {
                                                            if (rockerRelateProp != null) {
                                                                KeyMappingData.SlideScreenProp slideScreenProp = new KeyMappingData.SlideScreenProp();
                                                                slideScreenProp.setRelateJostick(rockerRelateProp.getRelateJostick());
                                                                slideScreenProp.setRockerSize(rockerRelateProp.getRockerSize());
                                                                slideScreenProp.setScreenRange(rockerRelateProp.getScreenRange());
                                                                slideScreenProp.setSensitivity(rockerRelateProp.getSensitivity());
                                                                slideScreenProp.setTime(rockerRelateProp.getTime());
                                                                mf.setSlideScreenProp(slideScreenProp);
                                                                mf.setRelateProp(null);
                                                            }
                                                        } else if (mf.getKeyMode() == 12) {
                                                            KeyMappingData.FpsShoot fpsShoot = mf.getFpsShoot();
                                                            if (fpsShoot != null) {
                                                                KeyMappingData.FpsSwitchKey[][] switchKeysArr = fpsShoot.getSwitchKeys();//副功能
                                                                if (switchKeysArr != null) {
                                                                    for (KeyMappingData.FpsSwitchKey[] switchKeys : switchKeysArr) {//每一组
                                                                        // Only the first switch key of each group is moved,
                                                                        // and only when its sign is 1; the other entries of
                                                                        // the group keep their coordinates.
                                                                        if (switchKeys != null && switchKeys[0] != null) {
                                                                            KeyMappingData.FpsSwitchKey fpsSwitchKey = switchKeys[0];
                                                                            if ("1".equals(fpsSwitchKey.getSign())) {
                                                                                KeyMappingData.Position fpsPosition = switchKeys[0].getPosition();
                                                                                if (fpsPosition != null) {
                                                                                    fpsPosition.setX(fpsPosition.getX() * ratiox);
                                                                                    fpsPosition.setY(fpsPosition.getY() * ratioy);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                /*虚拟按键*/
                                List<KeyMappingData.NormalKey> virtualKeyList = keyTemplate.getVirtualKeyList();
                                // Virtual keys get their position and copy position scaled in this
                                // pass.
                                if (virtualKeyList != null) {
                                    for (KeyMappingData.NormalKey virtualKey : virtualKeyList) {
                                        if (null != virtualKey) {
                                            List<KeyMappingData.MultiFunctionKey> multiFunctionKeyList = virtualKey.getMultiFunctionKeyList();
                                            if (null != multiFunctionKeyList) {
                                                for (KeyMappingData.MultiFunctionKey mf : multiFunctionKeyList) {
                                                    /*多功能按键*/
                                                    if (null != mf) {
                                                        //主键位置
                                                        KeyMappingData.Position position = mf.getPosition();
                                                        if (position != null) {
                                                            position.setX(position.getX() * ratiox);
                                                            position.setY(position.getY() * ratioy);
                                                        }
                                                        //副功能
                                                        KeyMappingData.CopyNormalKey copyNormalKey = mf.getCopyNormalKey();
                                                        if (copyNormalKey != null) {
                                                            if (copyNormalKey.getPosition() != null) {
                                                                KeyMappingData.Position position1 = copyNormalKey.getPosition();
                                                                position1.setX(position1.getX() * ratiox);
                                                                position1.setY(position1.getY() * ratioy);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                /*摇杆*/
                                List<KeyMappingData.Rocker> rockerList = keyTemplate.getRockerList();
                                // Only the rocker center is scaled in this pass.
                                if (rockerList != null) {
                                    for (KeyMappingData.Rocker rocker : rockerList) {
                                        if (rocker != null) {
                                            KeyMappingData.Position position = rocker.getPosition();
                                            if (position != null) {
                                                position.setX(position.getX() * ratiox);
                                                position.setY(position.getY() * ratioy);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends the pass for the whole mapping; templates and keys handled before
            // it stay rescaled.
            e.printStackTrace();
        }
    }

    /**
     * 按安全距离适配单个按键模板中的坐标，并把旧格式的滑屏、手势数据转换为新格式。
     *
     * @param keyTemplate   要适配的按键模板
     * @param isShowKeyBtn  写入模板的 isShowKeyBtn
     * @param isNeedAdapter 是否调整坐标
     * @param gameHelper    游戏辅助信息（含安全距离和屏幕缩放）
     * @param ratio         粗粒度缩放因子
     */
    private void applyTemplateAdapt(KeyMappingData.KeyTemplate keyTemplate, int isShowKeyBtn, boolean isNeedAdapter,
                                    KeyMappingData.GameHelper gameHelper, float ratio) {
        // The template is stamped with the current scale first, so later adaptTemplateScale calls
        // treat its adapted coordinates as already matching this screen.
        if (keyTemplate != null) {
            keyTemplate.setIsShowKeyBtn(isShowKeyBtn);
            keyTemplate.setxScale(InjectGameManager.scaleX);
            keyTemplate.setyScale(InjectGameManager.scaleY);
            //普通按键
            List<KeyMappingData.NormalKey> normalKeyList = keyTemplate.getNormalKeyList();
            if (normalKeyList != null) {
                for (KeyMappingData.NormalKey normalKey : normalKeyList) {
                    if (null != normalKey) {
                        List<KeyMappingData.MultiFunctionKey> multiFunctionKeyList = normalKey.getMultiFunctionKeyList();
                        if (null != multiFunctionKeyList && multiFunctionKeyList.size() > 0) {
                            for (KeyMappingData.MultiFunctionKey mf : multiFunctionKeyList) {
                                if (null != mf) {
                                    if (isNeedAdapter) {
                                        // adaptPosition ignores null positions, so keys without
                                        // one pass through.
                                        adaptPosition(mf.getPosition(), ratio, gameHelper);
                                        // A copy key's position is adapted only when isCopy is 1.
                                        if (mf.getIsCopy() == 1 && mf.getCopyNormalKey() != null) {
                                            adaptPosition(mf.getCopyNormalKey().getPosition(), ratio, gameHelper);
                                        }
                                    }
                                    KeyMappingData.RockerRelateProp rockerRelateProp = mf.getRelateProp();
                                    // Mode 6 data in relateProp, borderRelease included, is moved
                                    // into a new SlideScreenProp and relateProp is cleared, so the
                                    // conversion happens at most once per key.
                                    if (rockerRelateProp != null && mf.getKeyMode() == 6) {
                                        KeyMappingData.SlideScreenProp slideScreenProp = new KeyMappingData.SlideScreenProp();
                                        slideScreenProp.setRelateJostick(rockerRelateProp.getRelateJostick());
                                        slideScreenProp.setRockerSize(rockerRelateProp.getRockerSize());
                                        slideScreenProp.setBorderRelease(rockerRelateProp.getBorderRelease());
                                        slideScreenProp.setScreenRange(rockerRelateProp.getScreenRange());
                                        slideScreenProp.setSensitivity(rockerRelateProp.getSensitivity());
                                        slideScreenProp.setTime(rockerRelateProp.getTime());
                                        mf.setSlideScreenProp(slideScreenProp);
                                        mf.setRelateProp(null);
                                    } else if (mf.getKeyMode() == 3) {
                                        // Converts a legacy flat gesture list into GestureProp and
                                        // then drops the old list. This runs whatever
                                        // isNeedAdapter is. A key that already has a GestureProp
                                        // has its gesture points moved through adaptPosition
                                        // only when isNeedAdapter is true.
                                        if (isNeedAdapter || mf.getGestureProp() == null) {
                                            mf.setGestureProp(convertGestureProp(mf.getGestureProp(), mf.getGestureList(), ratio, gameHelper));
                                        }
                                        mf.setGestureList(null);
                                    } else if (mf.getKeyMode() == 12) {
                                        KeyMappingData.FpsShoot fpsShoot = mf.getFpsShoot();
                                        if (fpsShoot != null && fpsShoot.getSwitchKeys() != null) {
                                            for (KeyMappingData.FpsSwitchKey[] switchKeys : fpsShoot.getSwitchKeys()) {//每一组
                                                // Only the first entry of a group, with sign 1 and a
                                                // position, is adapted.
                                                if (switchKeys != null && switchKeys[0] != null
                                                        && "1".equals(switchKeys[0].getSign())
                                                        && switchKeys[0].getPosition() != null) {
                                                    adaptPosition(switchKeys[0].getPosition(), ratio, gameHelper);
                                                }
                                            }
                                        }
                                    }
                                    //副功能手势
                                    KeyMappingData.CopyNormalKey copyNormalKey = mf.getCopyNormalKey();
                                    // Copy-key gestures are converted whatever isCopy is, as long
                                    // as the copy key has a position and mode 3; a copy key
                                    // without a position keeps its old gesture list.
                                    if (copyNormalKey != null && copyNormalKey.getPosition() != null
                                            && copyNormalKey.getKeyMode() == 3) {
                                        if (isNeedAdapter || copyNormalKey.getGestureProp() == null) {
                                            copyNormalKey.setGestureProp(convertGestureProp(copyNormalKey.getGestureProp(),
                                                    copyNormalKey.getGestureList(), ratio, gameHelper));
                                        }
                                        copyNormalKey.setGestureList(null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            /*虚拟按键*/
            List<KeyMappingData.NormalKey> virtualKeyList = keyTemplate.getVirtualKeyList();
            // Virtual keys get the same position adaptation as normal keys but convert only
            // gestures.
            if (virtualKeyList != null) {
                for (KeyMappingData.NormalKey virtualKey : virtualKeyList) {
                    if (null != virtualKey) {
                        List<KeyMappingData.MultiFunctionKey> multiFunctionKeyList = virtualKey.getMultiFunctionKeyList();
                        if (null != multiFunctionKeyList && multiFunctionKeyList.size() > 0) {
                            for (KeyMappingData.MultiFunctionKey mf : multiFunctionKeyList) {
                                if (null != mf) {
                                    if (isNeedAdapter) {
                                        adaptPosition(mf.getPosition(), ratio, gameHelper);
                                        if (mf.getIsCopy() == 1 && mf.getCopyNormalKey() != null) {
                                            adaptPosition(mf.getCopyNormalKey().getPosition(), ratio, gameHelper);
                                        }
                                    }
                                    // Only mode-3 gestures are converted for virtual keys; no
                                    // slide-screen or FPS handling runs for them.
                                    if (mf.getKeyMode() == 3) {
                                        if (isNeedAdapter || mf.getGestureProp() == null) {
                                            mf.setGestureProp(convertGestureProp(mf.getGestureProp(), mf.getGestureList(), ratio, gameHelper));
                                        }
                                        mf.setGestureList(null);
                                    }
                                    KeyMappingData.CopyNormalKey copyNormalKey = mf.getCopyNormalKey();
                                    if (copyNormalKey != null && copyNormalKey.getPosition() != null
                                            && copyNormalKey.getKeyMode() == 3) {
                                        if (isNeedAdapter || copyNormalKey.getGestureProp() == null) {
                                            copyNormalKey.setGestureProp(convertGestureProp(copyNormalKey.getGestureProp(),
                                                    copyNormalKey.getGestureList(), ratio, gameHelper));
                                        }
                                        copyNormalKey.setGestureList(null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            /*摇杆*/
            List<KeyMappingData.Rocker> rockerList = keyTemplate.getRockerList();
            if (rockerList != null) {
                for (KeyMappingData.Rocker rocker : rockerList) {
                    // When no adaptation is wanted, rockers are left as they are. For mode 6 the
                    // four separation points are adapted before the center.
                    if (rocker != null && isNeedAdapter) {
                        if (rocker.getRockerMode() == 6) {
                            KeyMappingData.RockerSeparationDirection rockerSeparationDirection = rocker.getRockerSeparationDirection();
                            if (rockerSeparationDirection != null) {
                                adaptPosition(rockerSeparationDirection.getTop(), ratio, gameHelper);
                                adaptPosition(rockerSeparationDirection.getBottom(), ratio, gameHelper);
                                adaptPosition(rockerSeparationDirection.getLeft(), ratio, gameHelper);
                                adaptPosition(rockerSeparationDirection.getRight(), ratio, gameHelper);
                            }
                        }
                        adaptPosition(rocker.getPosition(), ratio, gameHelper);
                    }
                }
            }
        }
    }

// ========== 按键类型转换辅助方法 ==========

    /**
     * 将手势数据转换为 GestureProp（NewGesture 列表）格式。
     *
     * <p>当 {@code oldGestureProp} 为 null 时，从传入的 {@link Gesture} 列表构建新的 GestureProp；
     * 否则对已有 NewGesture 列表中的每个点做坐标适配。</p>
     */
    private KeyMappingData.GestureProp convertGestureProp(KeyMappingData.GestureProp oldGestureProp,
                                                          List<Gesture> oldGestureList,
                                                          float ratio,
                                                          KeyMappingData.GameHelper gameHelper) {
        KeyMappingData.GestureProp newGestureProp;
        // Without a GestureProp one is built from the flat list: an action-0 entry starts a new
        // gesture and records its sid, and any other action appends a point to the gesture last
        // started with that sid. Points are copied unadapted in this branch. Entries [sid0 down,
        // sid1 down, sid0 up] give two gestures, the first with two points and the second with
        // one.
        if (oldGestureProp == null) {
            newGestureProp = new KeyMappingData.GestureProp();
            List<KeyMappingData.NewGesture> gestureList = new ArrayList<>();
            // The new prop always gets a list, empty when there are no old gestures, so later code
            // can iterate it.
            newGestureProp.setGestureList(gestureList);

            if (oldGestureList != null && oldGestureList.size() > 0) {
                SparseArray<Integer> sidIndex = new SparseArray<>();
                int gestureIndex = 0;

                for (Gesture gesture : oldGestureList) {
                    // Only the first position of each entry is read, so entries must hold at least
                    // one.
                    GesturePosition gesturePosition = gesture.getGesturePositionList().get(0);
                    int sid = gesturePosition.getSid();

                    if (gesture.getAction() == 0) {
                        // A second action 0 for a sid already seen points the sid at the newer
                        // gesture, so later points join that one; a non-zero action whose sid was
                        // never started is dropped.
                        sidIndex.put(sid, gestureIndex);

                        KeyMappingData.NewGesture newGesture = new KeyMappingData.NewGesture();
                        List<GesturePoint> posList = new ArrayList<>();
                        newGesture.setPosList(posList);
                        // The starting point's action is stored as 0.
                        posList.add(new GesturePoint(gesturePosition.getX(), gesturePosition.getY(), 0, gesture.getTime()));
                        gestureList.add(newGesture);
                        gestureIndex++;
                    } else {
                        Integer currentIndex = sidIndex.get(sid);
                        if (currentIndex != null) {
                            KeyMappingData.NewGesture newGesture = gestureList.get(currentIndex);
                            newGesture.getPosList().add(new GesturePoint(gesturePosition.getX(), gesturePosition.getY(),
                                    gesture.getAction(), gesture.getTime()));
                        }
                    }
                }
            }
        } else {
            List<KeyMappingData.NewGesture> gestureList = oldGestureProp.getGestureList();
            // One scratch Position is reused for every point; it takes the gesture's keyType so
            // adaptPosition picks that gesture's X rule, and the adapted X and Y are copied back.
            // The existing GestureProp is changed in place and returned.
            KeyMappingData.Position position = new KeyMappingData.Position();
            for (KeyMappingData.NewGesture newGesture : gestureList) {
                List<GesturePoint> posList = newGesture.getPosList();
                position.setKeyType(newGesture.getKeyType());
                for (GesturePoint point : posList) {
                    position.setX(point.getX());
                    position.setY(point.getY());
                    adaptPosition(position, ratio, gameHelper);
                    point.setX(position.getX());
                    point.setY(position.getY());
                }
            }
            newGestureProp = oldGestureProp;
        }
        return newGestureProp;
    }

    /**
     * 按新旧 scale 之比缩放模板所有按键坐标。
     *
     * <p>若模板记录的 scale 与当前相同则不做处理；否则逐层缩放 NormalKey、VirtualKey、Rocker 的坐标。</p>
     */
    public void adaptTemplateScale(KeyMappingData.KeyTemplate keyTemplate) {
        // Like rescaleMappings this scales by current over recorded scale, but it returns early
        // when the scales already match and moves a copy key only when isCopy() is 1.
        if (keyTemplate != null) {
            try {
                LogUtils2.logInfo("adapterKeyTemplateFromCustomOrLast = xScale", InjectGameManager.scaleX + "");
                LogUtils2.logInfo("adapterKeyTemplateFromCustomOrLast = yScale", InjectGameManager.scaleY + "");
                float xScaleTemp = keyTemplate.getxScale();
                float yScaleTemp = keyTemplate.getyScale();
                // A recorded scale of 0 on either axis counts as the current scale, so such a
                // template is stamped and left unmoved.
                if (xScaleTemp == 0 || yScaleTemp == 0) {
                    xScaleTemp = InjectGameManager.scaleX;
                    yScaleTemp = InjectGameManager.scaleY;
                }
                keyTemplate.setxScale(InjectGameManager.scaleX);
                keyTemplate.setyScale(InjectGameManager.scaleY);

                // Exact float comparison: only identical scales skip the work. Recorded 0.75 and
                // current 1.0 give ratio 1.333, moving X 300 to 400.
                if (xScaleTemp != InjectGameManager.scaleX || yScaleTemp != InjectGameManager.scaleY) {
                    float ratiox = InjectGameManager.scaleX / xScaleTemp;
                    float ratioy = InjectGameManager.scaleY / yScaleTemp;
                    //普通按键
                    List<KeyMappingData.NormalKey> normalKeyList = keyTemplate.getNormalKeyList();
                    if (normalKeyList != null) {
                        for (KeyMappingData.NormalKey normalKey : normalKeyList) {
                            if (null != normalKey) {
                                List<KeyMappingData.MultiFunctionKey> multiFunctionKeyList = normalKey.getMultiFunctionKeyList();
                                if (null != multiFunctionKeyList && multiFunctionKeyList.size() > 0) {
                                    for (KeyMappingData.MultiFunctionKey mf : multiFunctionKeyList) {
                                        // A null key throws here. The catch leaves earlier keys
                                        // rescaled while the template already records the new
                                        // scale, so a retry will not finish the rest.
                                        KeyMappingData.Position position = mf.getPosition();
                                        if (position != null) {
                                            position.setX(position.getX() * ratiox);
                                            position.setY(position.getY() * ratioy);
                                        }
                                        //FPS射击
                                        if (mf.getKeyMode() == 12) {
                                            KeyMappingData.FpsShoot fpsShoot = mf.getFpsShoot();
                                            if (fpsShoot != null) {
                                                KeyMappingData.FpsSwitchKey[][] switchKeysArr = fpsShoot.getSwitchKeys();//副功能
                                                if (switchKeysArr != null) {
                                                    for (KeyMappingData.FpsSwitchKey[] switchKeys : switchKeysArr) {//每一组
                                                        if (switchKeys != null && switchKeys[0] != null) {
                                                            KeyMappingData.FpsSwitchKey fpsSwitchKey = switchKeys[0];
                                                            if ("1".equals(fpsSwitchKey.getSign())) {
                                                                KeyMappingData.Position fpsPosition = switchKeys[0].getPosition();
                                                                if (fpsPosition != null) {
                                                                    fpsPosition.setX(fpsPosition.getX() * ratiox);
                                                                    fpsPosition.setY(fpsPosition.getY() * ratioy);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (mf.isCopy() == 1 && mf.getCopyNormalKey() != null) {
                                            KeyMappingData.CopyNormalKey copyNormalKey = mf.getCopyNormalKey();
                                            if (copyNormalKey.getPosition() != null) {
                                                KeyMappingData.Position position1 = copyNormalKey.getPosition();
                                                position1.setX(position1.getX() * ratiox);
                                                position1.setY(position1.getY() * ratioy);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    List<KeyMappingData.NormalKey> virtualKeyList = keyTemplate.getVirtualKeyList();
                    if (virtualKeyList != null) {
                        for (KeyMappingData.NormalKey virtualKey : virtualKeyList) {
                            if (null != virtualKey) {
                                List<KeyMappingData.MultiFunctionKey> multiFunctionKeyList = virtualKey.getMultiFunctionKeyList();
                                if (null != multiFunctionKeyList && multiFunctionKeyList.size() > 0) {
                                    for (KeyMappingData.MultiFunctionKey mf : multiFunctionKeyList) {
                                        // Virtual keys get their position and, for isCopy 1, the
                                        // copy position scaled; there is no FPS handling here.
                                        KeyMappingData.Position position = mf.getPosition();
                                        if (position != null) {
                                            position.setX(position.getX() * ratiox);
                                            position.setY(position.getY() * ratioy);
                                        }
                                        if (mf.isCopy() == 1 && mf.getCopyNormalKey() != null) {
                                            KeyMappingData.CopyNormalKey copyNormalKey = mf.getCopyNormalKey();
                                            if (copyNormalKey.getPosition() != null) {
                                                KeyMappingData.Position position1 = copyNormalKey.getPosition();
                                                position1.setX(position1.getX() * ratiox);
                                                position1.setY(position1.getY() * ratioy);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Rocker centers are scaled last.
                    List<KeyMappingData.Rocker> rockerList = keyTemplate.getRockerList();
                    if (rockerList != null) {
                        for (KeyMappingData.Rocker rocker : rockerList) {
                            if (rocker != null) {
                                KeyMappingData.Position position = rocker.getPosition();
                                if (position != null) {
                                    position.setX(position.getX() * ratiox);
                                    position.setY(position.getY() * ratioy);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ========== 数据获取与上传 ==========

    /**
     * 刷新远程数据：依次拉取虚拟手柄和普通的自定义模板。
     */
    public void refreshFromServer() {
        // Two independent requests are issued, virtual first; each merges into its own set of maps
        // when its response arrives.
        fetchRemote(true);   // 虚拟手柄
        fetchRemote(false);  // 实体手柄
    }

    /**
     * 从服务端拉取用户自定义模板列表，并与本地 Map 合并。
     *
     * <p>本地 Map 为 null 时直接用远程数据替换并写入文件；否则按包名合并：
     * <ul>
     *   <li>本地不存在该包名 → 直接添加</li>
     *   <li>本地存在但其模板列表为空 → 用远程数据替换</li>
     *   <li>本地存在且有模板 → 把远程中本地没有的同名模板补入本地列表</li>
     * </ul>
     * 合并后把本地自定义模板上传；非虚拟模式请求失败时也会上传本地自定义模板。</p>
     *
     * @param isVirtualMode true 表示虚拟手柄模式
     */
    public void fetchRemote(final boolean isVirtualMode) {
        // The request carries common and user parameters followed by positional values; the last
        // is 2 for the virtual request and 1 otherwise, matching the value used when uploading.
        ApiConfig.RequestParams vo = new ApiConfig.RequestParams().addCommonParams()
                .addUserParams()
                .withCommon()
                .add("")
                .add("")
                .add("")
                .add("")
                .add("")
                .add("")
                .add(isVirtualMode ? 2 : 1);
        // The URL is signed over the parameters, unlike uploads, which post their parameters to
        // the plain API URL.
        String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(),
                "userkey",
                vo);

        // The request key differs by mode, so virtual and normal requests are told apart.
        new ApiConfig.RequestBuilder()
                .setShowLoading(false)
                .setCacheable(true)
                .setKey(HttpUtils.buildUrl("userkey", isVirtualMode ? "virtual_key" : "key"))
                .setUrl(url).build()
                .execute(new ResponseCallback<PageItem<KeyMappingData>>() {
                    @Override
                    public void onSuccess(PageItem<KeyMappingData> listPageItem, boolean isSuccess) {
                        // The rows list must be non-null. Remote templates are rescaled to the
                        // current screen by adaptAllMappings before any merge, so merged and local
                        // templates share one scale.
                        List<KeyMappingData> list = listPageItem.getData().getRows();
                        list = adaptAllMappings(list);

                        if (isVirtualMode) {
                            // This loop only logs template names; each mapping in the virtual
                            // response must have a non-null template list.
                            for (KeyMappingData data : list) {
                                List<KeyMappingData.JoystickTemplate> templates = data.getJoystickTemplateList();
                                for (int i = 0; i < templates.size(); i++) {
                                    Log.d("VVVVVVVV!", templates.get(i).getTemplateName());
                                }
                            }
                            mergeVirtualRemote(list);
                        } else if (BluetoothUtils.isDeviceSubClassSupported()) {
                            // A still-null map is replaced by the remote data and written to file.
                            // After loadAllFiles the maps are non-null, so normally the merge
                            // branch runs.
                            if (isNull(singleCustomMappings)) {//如果原有数据是空，则直接取新数据
                                singleCustomMappings = listToPackMap(list);
                                InjectKeyManager.getInstance().writeData(singleCustomMappings, "/single_inject_key_custom.txt");
                            } else {//否则按包名合并，把远程中本地没有的模板补入本地
                                Map<String, KeyMappingData> temp = listToPackMap(list);
                                // Merging goes by package, then by template name: local templates
                                // stay as they are and remote ones with new names are appended.
                                // Local [A, B] with remote [B, C] ends as [A, B, C], keeping the
                                // local B.
                                for (Map.Entry<String, KeyMappingData> entry : temp.entrySet()) {
                                    String key = entry.getKey();
                                    KeyMappingData data = entry.getValue();
                                    if (singleCustomMappings.containsKey(key)) {
                                        KeyMappingData mappings = singleCustomMappings.get(key);
                                        List<KeyMappingData.JoystickTemplate> joystickTemplateList = mappings.getJoystickTemplateList();
                                        if (joystickTemplateList == null || joystickTemplateList.size() == 0) {
                                            //当前无任何自定义的模板，直接保存远程模板
                                            singleCustomMappings.put(key, data);
                                            continue;
                                        }

                                        List<KeyMappingData.JoystickTemplate> newTemplateList = new ArrayList<>();
                                        // The local list is copied, so the merge builds a new list
                                        // rather than appending to the stored one, and local order
                                        // comes first.
                                        newTemplateList.addAll(joystickTemplateList);
                                        // Local template names are the match key; the value 1 only
                                        // marks presence.
                                        Map<String, Integer> oldTemplateListMap = new HashMap<>();
                                        for (KeyMappingData.JoystickTemplate jt : joystickTemplateList) {
                                            oldTemplateListMap.put(jt.getTemplateName(), 1);
                                        }

                                        //获取远程模板
                                        List<KeyMappingData.JoystickTemplate> templateList = data.getJoystickTemplateList();
                                        // Remote templates are indexed by name, so of several
                                        // remote templates with one name only the last listed
                                        // survives, and appended templates follow HashMap
                                        // iteration order rather than the server's order.
                                        Map<String, KeyMappingData.JoystickTemplate> templateListMap = new HashMap<>();//存储新模板的List
                                        for (KeyMappingData.JoystickTemplate jt : templateList) {
                                            templateListMap.put(jt.getTemplateName(), jt);
                                        }

                                        //将新模板与旧模板对比，添加不同模板
                                        for (Map.Entry<String, KeyMappingData.JoystickTemplate> en : templateListMap.entrySet()) {
                                            if (!oldTemplateListMap.containsKey(en.getKey())) {
                                                //当前原模板中不包含这个新模板，则添加新模板
                                                newTemplateList.add(en.getValue());
                                            }
                                        }

                                        // The merged list is set on the local object already in
                                        // the map, so no put is needed.
                                        mappings.setJoystickTemplateList(newTemplateList);
                                    } else {
                                        singleCustomMappings.put(key, data);
                                    }
                                }

                                //以本地数据为主，上传到远程服务器
                                for (Map.Entry<String, KeyMappingData> entry : singleCustomMappings.entrySet()) {
                                    KeyMappingData value = entry.getValue();
                                    if (!TextUtils.isEmpty(value.getGameId())
                                            && !TextUtils.isEmpty(value.getGameName())
                                            && (value.getJoystickTemplateList() != null
                                            && value.getJoystickTemplateList().size() != 0)) {
                                        // Each qualifying package is uploaded separately, with the
                                        // whole mapping as JSON and no callback.
                                        uploadMapping(false, value.getPackName(), value.getGameId(), value.getGameName(), gson.toJson(value), null);
                                    }
                                }
                            }
                        } else {
                            if (isNull(customMappings)) {//如果原有数据是空，则直接取新数据
                                customMappings = listToPackMap(list);
                                InjectKeyManager.getInstance().writeData(customMappings, customFilePath);
                            } else {//否则按包名合并，把远程中本地没有的模板补入本地
                                Map<String, KeyMappingData> temp = listToPackMap(list);
                                for (Map.Entry<String, KeyMappingData> entry : temp.entrySet()) {
                                    String key = entry.getKey();
                                    KeyMappingData data = entry.getValue();
                                    if (customMappings.containsKey(key)) {
                                        // Same merge as the single branch above, applied to the
                                        // normal map.
                                        KeyMappingData mappings = customMappings.get(key);
                                        List<KeyMappingData.JoystickTemplate> joystickTemplateList = mappings.getJoystickTemplateList();
                                        if (joystickTemplateList == null || joystickTemplateList.size() == 0) {
                                            //当前无任何自定义的模板，直接保存远程模板
                                            customMappings.put(key, data);
                                            continue;
                                        }

                                        List<KeyMappingData.JoystickTemplate> newTemplateList = new ArrayList<>();
                                        newTemplateList.addAll(joystickTemplateList);
                                        Map<String, Integer> oldTemplateListMap = new HashMap<>();
                                        for (KeyMappingData.JoystickTemplate jt : joystickTemplateList) {
                                            oldTemplateListMap.put(jt.getTemplateName(), 1);
                                        }

                                        //获取远程模板
                                        List<KeyMappingData.JoystickTemplate> templateList = data.getJoystickTemplateList();
                                        Map<String, KeyMappingData.JoystickTemplate> templateListMap = new HashMap<>();//存储新模板的List
                                        for (KeyMappingData.JoystickTemplate jt : templateList) {
                                            templateListMap.put(jt.getTemplateName(), jt);
                                        }

                                        //将新模板与旧模板对比，添加不同模板
                                        for (Map.Entry<String, KeyMappingData.JoystickTemplate> en : templateListMap.entrySet()) {
                                            if (!oldTemplateListMap.containsKey(en.getKey())) {
                                                //当前原模板中不包含这个新模板，则添加新模板
                                                newTemplateList.add(en.getValue());
                                            }
                                        }

                                        mappings.setJoystickTemplateList(newTemplateList);
                                    } else {
                                        customMappings.put(key, data);
                                    }
                                }

                                //以本地数据为主，上传到远程服务器
                                for (Map.Entry<String, KeyMappingData> entry : customMappings.entrySet()) {
                                    KeyMappingData value = entry.getValue();
                                    if (!TextUtils.isEmpty(value.getGameId())
                                            && !TextUtils.isEmpty(value.getGameName())
                                            && (value.getJoystickTemplateList() != null
                                            && value.getJoystickTemplateList().size() != 0)) {
                                        uploadMapping(false, value.getPackName(), value.getGameId(), value.getGameName(), gson.toJson(value), null);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(PageItem<KeyMappingData> entity) {
                        try {
                            if (BluetoothUtils.isDeviceSubClassSupported()) {
                                // A null or empty local map uploads nothing.
                                if (singleCustomMappings != null && singleCustomMappings.size() > 0) {
                                    for (Map.Entry<String, KeyMappingData> entry : singleCustomMappings.entrySet()) {
                                        KeyMappingData value = entry.getValue();
                                        if (!TextUtils.isEmpty(value.getGameId())
                                                && !TextUtils.isEmpty(value.getGameName())
                                                && (value.getJoystickTemplateList() != null
                                                && value.getJoystickTemplateList().size() != 0)) {
                                            uploadMapping(false, value.getPackName(), value.getGameId(), value.getGameName(), gson.toJson(value), null);
                                        }
                                    }
                                }
                            } else {
                                if (customMappings != null && customMappings.size() > 0) {
                                    for (Map.Entry<String, KeyMappingData> entry : customMappings.entrySet()) {
                                        KeyMappingData value = entry.getValue();
                                        if (!TextUtils.isEmpty(value.getGameId())
                                                && !TextUtils.isEmpty(value.getGameName())
                                                && (value.getJoystickTemplateList() != null
                                                && value.getJoystickTemplateList().size() != 0)) {
                                            uploadMapping(false, value.getPackName(), value.getGameId(), value.getGameName(), gson.toJson(value), null);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int error) {
                        super.onError(error);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });

    }

    /**
     * 将远程下载的虚拟手柄模板与本地缓存合并。
     *
     * @param list 服务端返回的虚拟手柄模板列表
     */
    private void mergeVirtualRemote(List<KeyMappingData> list) {
        // Same merge as fetchRemote's branches, applied to the virtual maps, with uploads marked
        // virtual so their success callbacks write the virtual custom file.
        if (isNull(virtualCustomMappings)) {
            virtualCustomMappings = listToPackMap(list);
            InjectKeyManager.getInstance().writeData(virtualCustomMappings, "/virtual_inject_key_custom.txt");
        } else {
            Map<String, KeyMappingData> temp = listToPackMap(list);
            for (Map.Entry<String, KeyMappingData> entry : temp.entrySet()) {
                String key = entry.getKey();
                KeyMappingData data = entry.getValue();
                if (virtualCustomMappings.containsKey(key)) {
                    KeyMappingData mappings = virtualCustomMappings.get(key);
                    List<KeyMappingData.JoystickTemplate> joystickTemplateList = mappings.getJoystickTemplateList();
                    if (joystickTemplateList == null || joystickTemplateList.size() == 0) {
                        //当前无任何自定义的模板，直接保存远程模板
                        virtualCustomMappings.put(key, data);
                        continue;
                    }

                    List<KeyMappingData.JoystickTemplate> newTemplateList = new ArrayList<>();
                    newTemplateList.addAll(joystickTemplateList);
                    Map<String, Integer> oldTemplateListMap = new HashMap<>();
                    for (KeyMappingData.JoystickTemplate jt : joystickTemplateList) {
                        oldTemplateListMap.put(jt.getTemplateName(), 1);
                    }

                    //获取远程模板
                    List<KeyMappingData.JoystickTemplate> templateList = data.getJoystickTemplateList();
                    Map<String, KeyMappingData.JoystickTemplate> templateListMap = new HashMap<>();//存储新模板的List
                    for (KeyMappingData.JoystickTemplate jt : templateList) {
                        templateListMap.put(jt.getTemplateName(), jt);
                    }

                    //将新模板与旧模板对比，添加不同模板
                    for (Map.Entry<String, KeyMappingData.JoystickTemplate> en : templateListMap.entrySet()) {
                        if (!oldTemplateListMap.containsKey(en.getKey())) {
                            //当前原模板中不包含这个新模板，则添加新模板
                            newTemplateList.add(en.getValue());
                        }
                    }

                    mappings.setJoystickTemplateList(newTemplateList);
                } else {
                    virtualCustomMappings.put(key, data);
                }
            }

            //以本地数据为主，上传到远程服务器
            for (Map.Entry<String, KeyMappingData> entry : virtualCustomMappings.entrySet()) {
                KeyMappingData value = entry.getValue();
                if (!TextUtils.isEmpty(value.getGameId())
                        && !TextUtils.isEmpty(value.getGameName())
                        && (value.getJoystickTemplateList() != null
                        && value.getJoystickTemplateList().size() != 0)) {
                    uploadMappingWithVirtual(false, value.getPackName(), value.getGameId(), value.getGameName(), gson.toJson(value), null, true);
                }
            }
        }
    }

    /**
     * 上传或删除单个自定义按键映射到服务端。
     */
    public void uploadMapping(final boolean del, final String packName, String gameid, String gamename, String value, final InjectCallback callback) {
        // Uploads and deletes through this method go to the non-virtual sets; the single or normal
        // map is chosen later, by device subclass.
        uploadMappingWithVirtual(del, packName, gameid, gamename, value, callback, false);
    }

    /**
     * 上传或删除自定义按键映射到服务端（带虚拟手柄标识）。
     *
     * <p>成功后更新对应的 Map 并写入本地文件。删除操作会从 Map 中移除并更新文件。</p>
     *
     * @param del     true 为删除，false 为上传
     * @param packName 包名
     * @param gameid  游戏 ID
     * @param gamename 游戏名
     * @param value   JSON 格式的映射数据
     * @param callback 操作回调
     * @param isVirtual 是否虚拟手柄模式
     */
    public void uploadMappingWithVirtual(final boolean del, final String packName, String gameid, String gamename, String value, final InjectCallback callback, final boolean isVirtual) {
        try {
            // Only null counts as missing here; empty gameId or gameName strings still go to the
            // server. Missing values end in onFailed and no request is made.
            if (isNull(gameid) || isNull(gamename)) {
                if (callback != null) {
                    callback.onFailed();
                }
                return;
            }
            ApiConfig.RequestParams vo = new ApiConfig.RequestParams();
            Log.d("vvvvv", "isVirtual:" + isVirtual);
            // A delete sends the game id and the del marker but no mapping; a save sends id, name
            // and the mapping JSON. Both end with the mode value, 2 for virtual and 1 otherwise.
            if (del) {
                vo.addCommonParams()
                        .addUserParams()
                        .withCommon()
                        .add(gameid)
                        .add("")
                        .add("")
                        .add("")
                        .add("")
                        .add("del")
                        .add(isVirtual ? 2 : 1);
                Log.d("vvvvv", "isVirtual1:" + isVirtual);
            } else {
                vo.addCommonParams()
                        .addUserParams()
                        .withCommon()
                        .add(gameid)
                        .add(gamename)
                        .add(value)
                        .add("")
                        .add("")
                        .add("")
                        .add(isVirtual ? 2 : 1);
                Log.d("vvvvv", "isVirtual2:" + isVirtual);
            }
            // The parameters are built into a map and sent as request parameters to the plain API
            // URL, instead of being encoded into a signed URL as in fetchRemote.
            HashMap<String, String> params = HttpUtils.getRequestParams("userkey", vo);
            Log.d("vvvvv11", params.toString());
            new ApiConfig.RequestBuilder()
                    .setKey(HttpUtils.buildUrl("userkey", isVirtual ? "virtual_key" : "key"))
                    .setUrl(ServerConfig.getPubApiUrl())
                    .setMethod(1)
                    .setParams(params)
                    .setShowLoading(false).build()
                    .execute(new ResponseCallback<BaseResult>() {
                        @Override
                        public void onSuccess(BaseResult result, boolean isSuccess) {
                            // Success updates the map chosen by isVirtual first and then by device
                            // subclass, rewrites that whole map to its file, and reports through
                            // the callback.
                            if (isVirtual) {
                                Log.d("vvvvv", "isVirtual3:" + isVirtual);
                                if (del) {
                                    // Removing a package that is not in the map still rewrites the
                                    // file and calls onDeleted.
                                    virtualCustomMappings.remove(packName);
                                    InjectKeyManager.getInstance().writeData(virtualCustomMappings, "/virtual_inject_key_custom.txt");
                                    if (callback != null) {
                                        callback.onDeleted();
                                    }
                                } else {
                                    // The stored object is parsed fresh from the JSON that was
                                    // sent, so it is a separate object from whatever the caller
                                    // serialized.
                                    virtualCustomMappings.put(packName, gson.fromJson(value, KeyMappingData.class));
                                    InjectKeyManager.getInstance().writeData(virtualCustomMappings, "/virtual_inject_key_custom.txt");
                                    if (callback != null) {
                                        callback.onSaved();
                                    }
                                }
                            } else if (del) {
                                // For non-virtual calls the map is chosen by device subclass when
                                // the response arrives, not when the request was made.
                                if (BluetoothUtils.isDeviceSubClassSupported()) {
                                    singleCustomMappings.remove(packName);
                                    InjectKeyManager.getInstance().writeData(singleCustomMappings, "/single_inject_key_custom.txt");
                                } else {
                                    customMappings.remove(packName);
                                    InjectKeyManager.getInstance().writeData(customMappings, customFilePath);
                                }
                                if (callback != null) {
                                    callback.onDeleted();
                                }
                            } else {
                                if (BluetoothUtils.isDeviceSubClassSupported()) {
                                    singleCustomMappings.put(packName, gson.fromJson(value, KeyMappingData.class));
                                    InjectKeyManager.getInstance().writeData(singleCustomMappings, "/single_inject_key_custom.txt");
                                } else {
                                    customMappings.put(packName, gson.fromJson(value, KeyMappingData.class));
                                    InjectKeyManager.getInstance().writeData(customMappings, customFilePath);
                                }
                                if (callback != null) {
                                    callback.onSaved();
                                }
                            }
                            // Every success path, including a failure code handled as success,
                            // posts a MyKeyEvent and sets isCalibrating to true.
                            BusProvider.post(new MyKeyEvent());
                            AppState.isCalibrating = true;
                        }

                        @Override
                        public void onFailure(BaseResult entity) {

                            //返回 DATA_HANDLE_ERROR 时按成功处理
                            if (NetWorkCode.DATA_HANDLE_ERROR.getReturnCode().equals(entity.getCode())) {
                                onSuccess(entity, true);
                            } else {
                                if (callback != null) {
                                    callback.onFailed();
                                }
                                // Other failure codes leave maps and files untouched, report
                                // onFailed and reset isCalibrating.
                                AppState.isCalibrating = false;
                            }
                        }

                        @Override
                        public void onError(String url, int error) {
                            Log.d("vvvvv", url + "");
                            super.onError(url, error);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ========== 保存与缓存方法 ==========

    /**
     * 保存虚拟手柄推荐模板列表到内存和文件。
     */
    public void saveVirtualRecommend(List<KeyMappingData> list) {
        // prepareMappings trims the list to its first element and adapts it in place; the whole
        // virtual recommend map is then replaced, so entries for other packages are dropped. A map
        // holding P and Q, saved with a list for R, ends holding only R.
        List<KeyMappingData> fixList = prepareMappings(list);
        virtualRecommendMappings = listToPackMap(fixList);
        writeData(virtualRecommendMappings, "/virtual_inject_key_recommend.txt");
    }

    /**
     * 保存推荐模板列表到内存和文件。
     *
     * <p>根据 {@link BluetoothUtils#isDeviceSubClassSupported()} 区分 single 和普通模板。</p>
     */
    public void saveRecommendList(List<KeyMappingData> list) {
        // Same flow as the virtual version; only the map and file chosen by device subclass are
        // replaced.
        List<KeyMappingData> fixmappings = prepareMappings(list);
        if (BluetoothUtils.isDeviceSubClassSupported()) {
            singleRecommendMappings = listToPackMap(fixmappings);
            writeData(singleRecommendMappings, "/single_inject_key_recommend.txt");
        } else {
            recommendMappings = listToPackMap(fixmappings);
            writeData(recommendMappings, recommendFilePath);
        }
    }

    /**
     * 按模式类型保存推荐模板到对应的 Map 和文件。
     *
     * @param bitmap 比对用的截图
     * @param k      比对方向（3 为右侧）
     * @param list   模板列表
     * @param callback 比对结果回调
     * @param type   模式类型：1=single，2=普通，3=虚拟手柄
     */
    public void saveRecommendByType(Bitmap bitmap, int k, List<KeyMappingData> list, ImageCompareView.CaptureCallback callback, int type) {
        // Unlike saveRecommendList, no GameHelper filling or adaptation happens here; the first
        // template is stored as received.
        if (list != null && list.size() > 0) {
            List<KeyMappingData> mappings = list;
            KeyMappingData keyMappingData = mappings.get(0);
            // The caller's list is cut in place to its first element.
            if (mappings.size() > 1) {//只保留第一个模板
                mappings.clear();
                mappings.add(keyMappingData);
            }
            // Types other than 1, 2 and 3 store nothing, but the callback below still runs.
            if (type == 1) {
                singleRecommendMappings = listToPackMap(mappings);
                writeData(singleRecommendMappings, "/single_inject_key_recommend.txt");
            } else if (type == 2) {
                recommendMappings = listToPackMap(mappings);
                writeData(recommendMappings, recommendFilePath);
            } else if (type == 3) {
                virtualRecommendMappings = listToPackMap(mappings);
                writeData(virtualRecommendMappings, "/virtual_inject_key_recommend.txt");
            }
        }
        if (callback != null) {
            // A null or empty list reports null; otherwise the first template, the only one left
            // after trimming, is compared against the bitmap.
            callback.onCaptureSucceeded(list == null || list.isEmpty() ? null
                    : InjectGameManager.getInstance().buildCompareResult(bitmap, k, type, list.get(0)));
        }
    }

    /**
     * 缓存单个模板到推荐 Map（不写入文件）。
     */
    public void cacheMapping(KeyMappingData mapping) {
        // The mapping must be non-null. It goes into memory only and reaches a file when the map
        // is next passed to writeData; virtual maps are not touched, and an empty package name
        // stores nothing.
        String packName = mapping.getPackName();
        if (!TextUtils.isEmpty(packName)) {
            if (BluetoothUtils.isDeviceSubClassSupported()) {
                singleRecommendMappings.put(packName, mapping);
            } else {
                recommendMappings.put(packName, mapping);
            }
        }
    }

    // ========== 辅助方法 ==========

    /**
     * 适配坐标：根据 keyType、GameHelper 中的安全距离和缩放，调整按键位置。
     *
     * @param position    要调整的坐标
     * @param ratio       粗粒度缩放因子
     * @param gameHelper  游戏辅助信息（含安全距离和屏幕缩放）
     */
    private void adaptPosition(KeyMappingData.Position position, float ratio, KeyMappingData.GameHelper gameHelper) {
        // X follows one of eleven rules chosen by keyType, and Y is always multiplied by the
        // helper's yScale. Key types outside 0 to 10 keep their X and only Y changes.
        if (position != null) {
            // The framebuffer width comes from the configuration stored under AppState.gamePackage,
            // not from the template's package name. getConfiguration must return a non-null value
            // here, or every adaptation throws.
            Configuration config = ConfigStore.getInstance().getConfiguration(AppState.gamePackage);
            // framebufferwidth anchors the right-side and center rules, while the safe distances
            // push left-side keys right and right-side keys left.
            int framebufferwidth = config.getWidth();
            // X 以 1920 宽为基准：左侧类型从左边计算，右侧类型从右边计算
            switch (position.getKeyType()) {
                case 0:
                    // Left-anchored: X 200 at scaleY 0.75 with safe distance 40 gives 190.
                    position.setX(position.getX() * InjectGameManager.scaleY + gameHelper.getSafeDistance());
                    break;
                case 1:
                    // Right-anchored: the gap to the right edge of the 1920 reference is scaled,
                    // padded and subtracted from the width. Width 2400, X 1800, scaleY 1.25, safe
                    // distance 40: gap 120 becomes 190, giving 2210.
                    position.setX(framebufferwidth - ((1920.0F - position.getX()) * InjectGameManager.scaleY + gameHelper.getSafeDistance()));
                    break;
                case 2:     //中间
                    // Centered: the offset from 960 is scaled around half the width, with
                    // framebufferwidth / 2 in integer division. Width 2400, X 1060, scaleY 1.25
                    // gives 125 + 1200 = 1325.
                    position.setX((position.getX() - 960) * InjectGameManager.scaleY + framebufferwidth / 2);
                    break;
                case 3:
                    // Like type 0 but also multiplied by ratio and with no safe distance: X 200 at
                    // scaleY 0.75 and ratio 1.25 gives 187.5.
                    position.setX(position.getX() * InjectGameManager.scaleY * ratio);
                    break;
                case 4:
                    // Like type 1 with the extra ratio factor and no padding: width 2400, X 1800,
                    // scaleY 1.0, ratio 1.25 gives 2400 minus 150, which is 2250.
                    position.setX(framebufferwidth - (1920.0F - position.getX()) * InjectGameManager.scaleY * ratio);

                    break;
                case 5:
                    // Types 5 and 6 combine the ratio factor with the first safe distance.
                    position.setX(position.getX() * InjectGameManager.scaleY * ratio + gameHelper.getSafeDistance());
                    break;
                case 6:
                    position.setX(framebufferwidth - ((1920.0F - position.getX()) * InjectGameManager.scaleY * ratio + gameHelper.getSafeDistance()));
                    break;
                case 7:
                    // Types 7 and 8 use the second safe distance, without ratio.
                    position.setX(position.getX() * InjectGameManager.scaleY + gameHelper.getSafeDistance2());
                    break;
                case 8:
                    position.setX(framebufferwidth - ((1920.0F - position.getX()) * InjectGameManager.scaleY + gameHelper.getSafeDistance2()));

                    break;
                case 9:
                    // Types 9 and 10 use the third safe distance, without ratio.
                    position.setX(position.getX() * InjectGameManager.scaleY + gameHelper.getSafeDistance3());
                    break;
                case 10:
                    position.setX(framebufferwidth - ((1920.0F - position.getX()) * InjectGameManager.scaleY + gameHelper.getSafeDistance3()));
                    break;
            }
            //Y 按 GameHelper 的 yScale 缩放
            position.setY(position.getY() * gameHelper.getyScale());
        }
    }

    /**
     * 计算粗粒度缩放因子（按屏幕高度选择 2560 / 1920 / 1280 作为宽度基准）。
     *
     * @return 缩放因子
     */
    private float getScaleFactor() {
        float ratio;
        // The height picks the reference width: 1440 and above uses 2560, 1080 and above 1920,
        // anything lower 1280. A 2400x1080 screen gives 1.25, 3200x1440 gives 1.25, and 1600x720
        // also gives 1.25.
        if (AppState.screenRealHeight >= 1440) {
            ratio = AppState.screenRealWidth / 2560f;
        } else if (AppState.screenRealHeight >= 1080) {
            ratio = AppState.screenRealWidth / 1920f;
        } else {
            // Screens lower than 1080 fall back to the 1280 reference.
            ratio = AppState.screenRealWidth / 1280f;
        }
        return ratio;
    }

    /**
     * 判断对象是否为 null。
     *
     * @param object 待检查的对象
     * @return true 表示 null
     */
    private boolean isNull(Object object) {
        // Only null counts; empty strings and empty maps are not null, so they pass every check
        // that uses this.
        return object == null;
    }


}
