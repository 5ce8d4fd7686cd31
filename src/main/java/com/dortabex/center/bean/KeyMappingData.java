package com.dortabex.center.bean;

import java.util.List;
import java.util.Map;

/**
 * 一个游戏的按键映射数据（服务器 keymapping2 / keyMouseMap / userkey 的行，也是本地模板文件的内容）。
 *
 * <p>坐标以 1920×1080 为基准保存，字段名即 JSON 键名。</p>
 */
public class KeyMappingData {

    private String packName;
    private String gameId;
    private String gameName;
    /** "1" 表示坐标已是本机尺寸，不做适配 */
    private String isDefaultSize;
    private int isShowKeyBtn;
    /** 机型 → 安全距离 */
    private Map<String, GameHelper> gameHelpers;
    private List<JoystickTemplate> joystickTemplateList;

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getIsDefaultSize() {
        return isDefaultSize;
    }

    public int getIsShowKeyBtn() {
        return isShowKeyBtn;
    }

    public Map<String, GameHelper> getGameHelpers() {
        return gameHelpers;
    }

    public void setGameHelpers(Map<String, GameHelper> gameHelpers) {
        this.gameHelpers = gameHelpers;
    }

    public List<JoystickTemplate> getJoystickTemplateList() {
        return joystickTemplateList;
    }

    public void setJoystickTemplateList(List<JoystickTemplate> joystickTemplateList) {
        this.joystickTemplateList = joystickTemplateList;
    }

    /** 一套模板：名称、适用手柄标识和按键模板 */
    public static class JoystickTemplate {
        private String templateName;
        private String handlesign;
        private KeyTemplate keyTemplate;

        public String getTemplateName() {
            return templateName;
        }

        public void setTemplateName(String templateName) {
            this.templateName = templateName;
        }

        public String getHandlesign() {
            return handlesign;
        }

        public KeyTemplate getKeyTemplate() {
            return keyTemplate;
        }

        public void setKeyTemplate(KeyTemplate keyTemplate) {
            this.keyTemplate = keyTemplate;
        }
    }

    /** 按键模板：普通键、虚拟键、摇杆，键鼠模板另有方向键、鼠标 */
    public static class KeyTemplate {
        private String packageName;
        private int delayed;
        private int isShowKeyBtn;
        private float xScale;
        private float yScale;
        private List<NormalKey> normalKeyList;
        private List<NormalKey> virtualKeyList;
        private List<Rocker> rockerList;
        private OrientationKey orientationKey;
        private Mouse mouse;
        private MouseRocker mouseRocker;
        private MouseOpenBean mouseOpenBean;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public int getDelayed() {
            return delayed;
        }

        public int getIsShowKeyBtn() {
            return isShowKeyBtn;
        }

        public void setIsShowKeyBtn(int isShowKeyBtn) {
            this.isShowKeyBtn = isShowKeyBtn;
        }

        public float getxScale() {
            return xScale;
        }

        public void setxScale(float xScale) {
            this.xScale = xScale;
        }

        public float getyScale() {
            return yScale;
        }

        public void setyScale(float yScale) {
            this.yScale = yScale;
        }

        public List<NormalKey> getNormalKeyList() {
            return normalKeyList;
        }

        public List<NormalKey> getVirtualKeyList() {
            return virtualKeyList;
        }

        public List<Rocker> getRockerList() {
            return rockerList;
        }

        public OrientationKey getOrientationKey() {
            return orientationKey;
        }

        public Mouse getMouse() {
            return mouse;
        }

        public MouseRocker getMouseRocker() {
            return mouseRocker;
        }

        public MouseOpenBean getMouseOpenBean() {
            return mouseOpenBean;
        }
    }

    /** 一个物理按键及其功能列表 */
    public static class NormalKey {
        private String keyName;
        private int keyCode;
        private List<MultiFunctionKey> multiFunctionKeyList;

        public String getKeyName() {
            return keyName;
        }

        public void setKeyName(String keyName) {
            this.keyName = keyName;
        }

        public int getKeyCode() {
            return keyCode;
        }

        public List<MultiFunctionKey> getMultiFunctionKeyList() {
            return multiFunctionKeyList;
        }
    }

    /** 复制触发按键：同一按键的第二个触点 */
    public static class CopyNormalKey {
        private String keyName;
        private int keyCode;
        private int keyMode;
        private Position position;
        private Position mappingPos;
        private int virtualSize;
        private int seriesClickTimes;
        private int seriesClickMode;
        private int releaseMouse;
        private GestureProp gestureProp;
        /** 旧版手势：平铺的事件列表 */
        private List<Gesture> gestureList;
        private int gestureMode;
        private int gestureCount;
        private int cycleInterval;
        private int longClickTime;
        private int separate;
        private RangeClickProp rangeClickProp;
        private DirectionKey directionKey;
        private SlideScreenProp slideScreenProp;
        private NomMoveRelateProp nomMoveRelateProp;

        public String getKeyName() {
            return keyName;
        }

        public void setKeyName(String keyName) {
            this.keyName = keyName;
        }

        public int getKeyCode() {
            return keyCode;
        }

        public void setKeyCode(int keyCode) {
            this.keyCode = keyCode;
        }

        public int getKeyMode() {
            return keyMode;
        }

        public void setKeyMode(int keyMode) {
            this.keyMode = keyMode;
        }

        public Position getPosition() {
            return position;
        }

        public void setPosition(Position position) {
            this.position = position;
        }

        public Position getMappingPos() {
            return mappingPos;
        }

        public void setMappingPos(Position mappingPos) {
            this.mappingPos = mappingPos;
        }

        public int getVirtualSize() {
            return virtualSize;
        }

        public void setVirtualSize(int virtualSize) {
            this.virtualSize = virtualSize;
        }

        public int getSeriesClickTimes() {
            return seriesClickTimes;
        }

        public int getSeriesClickMode() {
            return seriesClickMode;
        }

        public int getReleaseMouse() {
            return releaseMouse;
        }

        public GestureProp getGestureProp() {
            return gestureProp;
        }

        public void setGestureProp(GestureProp gestureProp) {
            this.gestureProp = gestureProp;
        }

        public List<Gesture> getGestureList() {
            return gestureList;
        }

        public void setGestureList(List<Gesture> gestureList) {
            this.gestureList = gestureList;
        }

        public int getGestureMode() {
            return gestureMode;
        }

        public int getGestureCount() {
            return gestureCount;
        }

        public int getCycleInterval() {
            return cycleInterval;
        }

        public int getLongClickTime() {
            return longClickTime;
        }

        public int getSeparate() {
            return separate;
        }

        public void setSeparate(int separate) {
            this.separate = separate;
        }

        public RangeClickProp getRangeClickProp() {
            return rangeClickProp;
        }

        public DirectionKey getDirectionKey() {
            return directionKey;
        }

        public SlideScreenProp getSlideScreenProp() {
            return slideScreenProp;
        }

        public void setSlideScreenProp(SlideScreenProp slideScreenProp) {
            this.slideScreenProp = slideScreenProp;
        }

        public NomMoveRelateProp getNomMoveRelateProp() {
            return nomMoveRelateProp;
        }
    }

    /** 按键的一个功能（keyMode 决定用到哪些字段） */
    public static class MultiFunctionKey extends CopyNormalKey {
        private RockerRelateProp relateProp;
        private FpsShoot fpsShoot;
        /** 1 复制触发按键，0 不复制 */
        private int isCopy;
        private CopyNormalKey copyNormalKey;

        public int getKeycode() {
            return getKeyCode();
        }

        public RockerRelateProp getRelateProp() {
            return relateProp;
        }

        public void setRelateProp(RockerRelateProp relateProp) {
            this.relateProp = relateProp;
        }

        public FpsShoot getFpsShoot() {
            return fpsShoot;
        }

        public int getIsCopy() {
            return isCopy;
        }

        public int isCopy() {
            return isCopy;
        }

        public void setIsCopy(int isCopy) {
            this.isCopy = isCopy;
        }

        public CopyNormalKey getCopyNormalKey() {
            return copyNormalKey;
        }

        public void setCopyNormalKey(CopyNormalKey copyNormalKey) {
            this.copyNormalKey = copyNormalKey;
        }
    }

    /** 屏幕坐标；keyType 为横向锚点规则（0 左 1 右 2 居中 …） */
    public static class Position {
        private float X;
        private float Y;
        private int keyType;

        public float getX() {
            return X;
        }

        public void setX(float x) {
            X = x;
        }

        public float getY() {
            return Y;
        }

        public void setY(float y) {
            Y = y;
        }

        public int getKeyType() {
            return keyType;
        }

        public void setKeyType(int keyType) {
            this.keyType = keyType;
        }
    }

    /** 手势定义 */
    public static class GestureProp {
        private List<NewGesture> gestureList;
        private long gestureDelay;

        public List<NewGesture> getGestureList() {
            return gestureList;
        }

        public void setGestureList(List<NewGesture> gestureList) {
            this.gestureList = gestureList;
        }

        public long getGestureDelay() {
            return gestureDelay;
        }

        public void setGestureDelay(long gestureDelay) {
            this.gestureDelay = gestureDelay;
        }
    }

    /** 一根手指的手势轨迹；type 2 为关联摇杆的两点手势（posList2） */
    public static class NewGesture {
        private int type;
        private int keyType;
        private List<GesturePoint> posList;
        private List<GesturePoint> posList2;
        private int relateJostick;
        private int rockerSize;
        private int opposite;

        public int getType() {
            return type;
        }

        public int getKeyType() {
            return keyType;
        }

        public List<GesturePoint> getPosList() {
            return posList;
        }

        public void setPosList(List<GesturePoint> posList) {
            this.posList = posList;
        }

        public List<GesturePoint> getPosList2() {
            return posList2;
        }

        public int getRelateJostick() {
            return relateJostick;
        }

        public int getRockerSize() {
            return rockerSize;
        }

        public int getOpposite() {
            return opposite;
        }
    }

    /** 某机型的安全距离（刘海/圆角偏移） */
    public static class GameHelper {
        private int safeDistance;
        private int safeDistance2;
        private int safeDistance3;
        private float yScale;
        private String imgUrl;

        public int getSafeDistance() {
            return safeDistance;
        }

        public void setSafeDistance(int safeDistance) {
            this.safeDistance = safeDistance;
        }

        public int getSafeDistance2() {
            return safeDistance2;
        }

        public void setSafeDistance2(int safeDistance2) {
            this.safeDistance2 = safeDistance2;
        }

        public int getSafeDistance3() {
            return safeDistance3;
        }

        public void setSafeDistance3(int safeDistance3) {
            this.safeDistance3 = safeDistance3;
        }

        public float getyScale() {
            return yScale;
        }

        public void setyScale(float yScale) {
            this.yScale = yScale;
        }

        public String getImgUrl() {
            return imgUrl;
        }
    }

    /** FPS 射击（keyMode 12） */
    public static class FpsShoot {
        private int moveSens;
        private int[] fpsSens;
        private int interval;
        private int relateJostick;
        private FpsSwitchKey[][] switchKeys;
        private String resetKey;
        private int seriesClickTimes;
        private int seriesClickMode;

        public int getMoveSens() {
            return moveSens;
        }

        public int[] getFpsSens() {
            return fpsSens;
        }

        public int getInterval() {
            return interval;
        }

        public int getRelateJostick() {
            return relateJostick;
        }

        public FpsSwitchKey[][] getSwitchKeys() {
            return switchKeys;
        }

        public String getResetKey() {
            return resetKey;
        }

        public int getSeriesClickTimes() {
            return seriesClickTimes;
        }

        public int getSeriesClickMode() {
            return seriesClickMode;
        }
    }

    /** FPS 副功能键 */
    public static class FpsSwitchKey {
        private String sign;
        private String key;
        private String name;
        private int[] fpsSens;
        private Position position;

        public String getSign() {
            return sign;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public int[] getFpsSens() {
            return fpsSens;
        }

        public Position getPosition() {
            return position;
        }
    }

    /** 摇杆 → 触屏摇杆；rockerMode 3 组合 4 视角 5 回弹 6 分离 */
    public static class Rocker {
        private Position position;
        private int rockerType;
        private int rockerMode;
        private int orientation;
        private int rockerSize;
        private int composite;
        private int screenRange;
        private int borderRelease;
        private int sensitivity;
        private int time;
        private String switchKey;
        private int secondSens;
        private int secondTime;
        private int resilience;
        private RockerSeparationDirection rockerSeparationDirection;

        public Position getPosition() {
            return position;
        }

        public int getRockerType() {
            return rockerType;
        }

        public int getRockerMode() {
            return rockerMode;
        }

        public int getOrientation() {
            return orientation;
        }

        public int getRockerSize() {
            return rockerSize;
        }

        public int getComposite() {
            return composite;
        }

        public int getScreenRange() {
            return screenRange;
        }

        public int getBorderRelease() {
            return borderRelease;
        }

        public int getSensitivity() {
            return sensitivity;
        }

        public int getTime() {
            return time;
        }

        public String getSwitchKey() {
            return switchKey;
        }

        public int getSecondSens() {
            return secondSens;
        }

        public int getSecondTime() {
            return secondTime;
        }

        public int getResilience() {
            return resilience;
        }

        public RockerSeparationDirection getRockerSeparationDirection() {
            return rockerSeparationDirection;
        }
    }

    /** 分离摇杆的四个方向点 */
    public static class RockerSeparationDirection {
        private int direction;
        private Position top;
        private Position bottom;
        private Position left;
        private Position right;

        public int getDirection() {
            return direction;
        }

        public Position getTop() {
            return top;
        }

        public Position getBottom() {
            return bottom;
        }

        public Position getLeft() {
            return left;
        }

        public Position getRight() {
            return right;
        }
    }

    /** 滑屏（keyMode 6） */
    public static class SlideScreenProp {
        private int relateJostick;
        private int screenRange;
        private int rockerSize;
        private int sensitivity;
        private int time;
        private int borderRelease;

        public int getRelateJostick() {
            return relateJostick;
        }

        public void setRelateJostick(int relateJostick) {
            this.relateJostick = relateJostick;
        }

        public int getScreenRange() {
            return screenRange;
        }

        public void setScreenRange(int screenRange) {
            this.screenRange = screenRange;
        }

        public int getRockerSize() {
            return rockerSize;
        }

        public void setRockerSize(int rockerSize) {
            this.rockerSize = rockerSize;
        }

        public int getSensitivity() {
            return sensitivity;
        }

        public void setSensitivity(int sensitivity) {
            this.sensitivity = sensitivity;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public int getBorderRelease() {
            return borderRelease;
        }

        public void setBorderRelease(int borderRelease) {
            this.borderRelease = borderRelease;
        }
    }

    /** 按键关联摇杆（keyMode 2） */
    public static class RockerRelateProp {
        private int relateJostick;
        private int synchro;
        private int rockerSize;
        private int opposite;
        private int borderRelease;
        private int screenRange;
        private int sensitivity;
        private int time;

        public int getRelateJostick() {
            return relateJostick;
        }

        public int getSynchro() {
            return synchro;
        }

        public int getRockerSize() {
            return rockerSize;
        }

        public int getOpposite() {
            return opposite;
        }

        public int getBorderRelease() {
            return borderRelease;
        }

        public int getScreenRange() {
            return screenRange;
        }

        public int getSensitivity() {
            return sensitivity;
        }

        public int getTime() {
            return time;
        }
    }

    /** 区域点击（keyMode 10），发送时为 rangeSize */
    public static class RangeClickProp {
        private int rockerSize;

        public int getRockerSize() {
            return rockerSize;
        }
    }

    /** 方向键（keyMode 11） */
    public static class DirectionKey {
        private int direction;
        private int radiusSize;
        private int moveSpeed;

        public int getDirection() {
            return direction;
        }

        public int getRadiusSize() {
            return radiusSize;
        }

        public int getMoveSpeed() {
            return moveSpeed;
        }
    }

    /** 键盘方向键（WASD 等） */
    public static class OrientationKey {
        private String keyName;
        private Position position;
        private int radiusSize;
        private int moveSpeed;
        private String topKeyName;
        private String bottomKeyName;
        private String leftKeyName;
        private String rightKeyName;

        public String getKeyName() {
            return keyName;
        }

        public Position getPosition() {
            return position;
        }

        public int getRadiusSize() {
            return radiusSize;
        }

        public int getMoveSpeed() {
            return moveSpeed;
        }

        public String getTopKeyName() {
            return topKeyName;
        }

        public void setTopKeyName(String topKeyName) {
            this.topKeyName = topKeyName;
        }

        public String getBottomKeyName() {
            return bottomKeyName;
        }

        public void setBottomKeyName(String bottomKeyName) {
            this.bottomKeyName = bottomKeyName;
        }

        public String getLeftKeyName() {
            return leftKeyName;
        }

        public void setLeftKeyName(String leftKeyName) {
            this.leftKeyName = leftKeyName;
        }

        public String getRightKeyName() {
            return rightKeyName;
        }

        public void setRightKeyName(String rightKeyName) {
            this.rightKeyName = rightKeyName;
        }
    }

    /** 鼠标视角 */
    public static class Mouse {
        private String keyName;
        private Position position;
        private int mouseMode;
        private int radiusSize;
        private int borderRelease;
        private int firstSens;
        private int secondSens;
        private String switchKey;

        public String getKeyName() {
            return keyName;
        }

        public Position getPosition() {
            return position;
        }

        public int getMouseMode() {
            return mouseMode;
        }

        public int getRadiusSize() {
            return radiusSize;
        }

        public void setRadiusSize(int radiusSize) {
            this.radiusSize = radiusSize;
        }

        public int getBorderRelease() {
            return borderRelease;
        }

        public int getFirstSens() {
            return firstSens;
        }

        public int getSecondSens() {
            return secondSens;
        }

        public String getSwitchKey() {
            return switchKey;
        }
    }

    /** 鼠标摇杆 */
    public static class MouseRocker {
        private Position position;
        private int radiusSize;
        private int mouseSpeed;

        public Position getPosition() {
            return position;
        }

        public int getRadiusSize() {
            return radiusSize;
        }

        public int getMouseSpeed() {
            return mouseSpeed;
        }
    }

    /** 键盘移动（keyMode 7） */
    public static class NomMoveRelateProp {
        private int screenRange;
        private int radiusSize;
        private int sensitivity;
        private int opposite;
        private int continuity;
        private int borderRelease;

        public int getScreenRange() {
            return screenRange;
        }

        public int getRadiusSize() {
            return radiusSize;
        }

        public int getSensitivity() {
            return sensitivity;
        }

        public int getOpposite() {
            return opposite;
        }

        public int getContinuity() {
            return continuity;
        }

        public int getBorderRelease() {
            return borderRelease;
        }
    }
}
