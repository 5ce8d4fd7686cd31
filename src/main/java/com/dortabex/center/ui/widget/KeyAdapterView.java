package com.dortabex.center.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.dortabex.center.R;
import com.dortabex.center.bean.GestureHelper;
import com.dortabex.center.bean.GesturePoint;
import com.dortabex.center.bean.KeyMappingData;
import com.dortabex.center.bean.KeyMappingData.CopyNormalKey;
import com.dortabex.center.bean.KeyMappingData.KeyTemplate;
import com.dortabex.center.bean.KeyMappingData.MultiFunctionKey;
import com.dortabex.center.bean.KeyMappingData.Position;
import com.dortabex.center.ui.inject.FloatWindow;
import com.dortabex.center.ui.inject.InjectKeyManager;
import com.dortabex.center.utils.BluetoothUtils;
import com.dortabex.center.utils.PackageTemplateManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Edit window of a game's template: the user's last template for the package, or else the first
 * recommended one, drawn at its positions. A key is dragged to move it and tapped to set it in a
 * KeySettingView (gesture keys then go on to GestureSettingView). The window edits a copy: save()
 * makes it the package's last template, sends it to the injector and uploads it as the user's
 * template (act userkey); closing without save() leaves the stored templates as they were.
 */
public class KeyAdapterView extends SmallKeyView {

    /**
     * False once something was changed and not yet saved.
     */
    public boolean saved = true;
    /**
     * True while a setting panel is open.
     */
    public boolean editing;

    protected final String packageName;
    protected KeyTemplate template;
    private final FrameLayout settingLayout;
    private final int touchSlop;

    public KeyAdapterView(Context context, String packageName) {
        super(context, null);
        this.packageName = packageName;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        LayoutInflater.from(context).inflate(R.layout.key_adapter_view, this);
        settingLayout = (FrameLayout) findViewById(R.id.setting_layout);
        findViewById(R.id.tv_image_compare).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatWindow.getInstance().showImageCompare();
            }
        });
        KeyTemplate source = PackageTemplateManager.findTemplate(lastTemplates(), packageName);
        if (source == null) {
            source = PackageTemplateManager.findFirstJoystickTemplate(recommendMappings(), packageName);
        }
        template = source == null ? new KeyTemplate() : copyOf(source, KeyTemplate.class);
        showTemplate(template);
    }

    protected static <T> T copyOf(Object source, Class<T> type) {
        return InjectKeyManager.gson.fromJson(InjectKeyManager.gson.toJson(source), type);
    }

    private static boolean isVirtual() {
        return BluetoothUtils.isVirtualDevice();
    }

    private static boolean isSingle() {
        return BluetoothUtils.isDeviceSubClassSupported();
    }

    protected Map<String, KeyTemplate> lastTemplates() {
        return isVirtual() ? InjectKeyManager.virtualLastTemplates
                : isSingle() ? InjectKeyManager.singleLastTemplates : InjectKeyManager.lastTemplates;
    }

    protected Map<String, KeyMappingData> recommendMappings() {
        return isVirtual() ? InjectKeyManager.virtualRecommendMappings
                : isSingle() ? InjectKeyManager.singleRecommendMappings : InjectKeyManager.recommendMappings;
    }

    protected Map<String, KeyMappingData> customMappings() {
        return isVirtual() ? InjectKeyManager.virtualCustomMappings
                : isSingle() ? InjectKeyManager.singleCustomMappings : InjectKeyManager.customMappings;
    }

    /**
     * Stores the saved template as the last one of the package, sends it, and uploads the user's
     * mapping; the manager keeps it among the custom mappings once the server took it.
     */
    protected void store(KeyTemplate keyTemplate, KeyMappingData user) {
        InjectKeyManager manager = InjectKeyManager.getInstance();
        manager.setCurrentTemplate(keyTemplate);
        manager.sendTemplate(keyTemplate);
        manager.uploadMappingWithVirtual(false, packageName, user.getGameId(), user.getGameName(),
                InjectKeyManager.gson.toJson(user), null, isVirtual());
    }

    protected KeySettingView createSettingView(String label, CopyNormalKey key) {
        return new KeySettingView(getContext(), label, null, key, R.drawable.small_key_bg,
                R.drawable.small_key_copy_bg, false, false) {
            @Override
            void hideUnusedViews(String keyName) {
            }
        };
    }

    public void save() {
        template.setPackageName(packageName);
        KeyTemplate keyTemplate = copyOf(template, KeyTemplate.class);

        // The user's mapping of the game holds this template under one name, in place of the
        // one saved before; the game's id and name come from its recommended mapping.
        Map<String, KeyMappingData> custom = customMappings();
        KeyMappingData user = custom != null && custom.get(packageName) != null
                ? copyOf(custom.get(packageName), KeyMappingData.class) : new KeyMappingData();
        user.setPackName(packageName);
        KeyMappingData recommend = recommendMappings() != null ? recommendMappings().get(packageName) : null;
        if (user.getGameId() == null && recommend != null) {
            user.setGameId(recommend.getGameId());
            user.setGameName(recommend.getGameName());
        }
        List<KeyMappingData.JoystickTemplate> list = user.getJoystickTemplateList() != null
                ? user.getJoystickTemplateList() : new ArrayList<KeyMappingData.JoystickTemplate>();
        String name = getContext().getString(R.string.my_template);
        for (Iterator<KeyMappingData.JoystickTemplate> it = list.iterator(); it.hasNext(); ) {
            if (name.equals(it.next().getTemplateName())) {
                it.remove();
            }
        }
        KeyMappingData.JoystickTemplate joystickTemplate = new KeyMappingData.JoystickTemplate();
        joystickTemplate.setTemplateName(name);
        joystickTemplate.setKeyTemplate(keyTemplate);
        list.add(0, joystickTemplate);
        user.setJoystickTemplateList(list);

        store(keyTemplate, user);
        saved = true;
    }

    /**
     * Closes the open setting panel without applying it.
     */
    public void cancelEditing() {
        View view = settingLayout.getChildCount() > 0 ? settingLayout.getChildAt(0) : null;
        if (view instanceof KeySettingView) {
            ((KeySettingView) view).release();
        }
        settingLayout.removeAllViews();
        editing = false;
    }

    private void showSetting(View view, int width, int height) {
        cancelEditing();
        settingLayout.addView(view, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        editing = true;
    }

    @Override
    protected View addKey(final String label, final Position position, final CopyNormalKey key) {
        View view = super.addKey(label, position, key);
        if (view != null) {
            view.setOnTouchListener(new OnTouchListener() {
                private float lastX, lastY;
                private boolean moved;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            lastX = event.getRawX();
                            lastY = event.getRawY();
                            moved = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float dx = event.getRawX() - lastX;
                            float dy = event.getRawY() - lastY;
                            if (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                                moved = true;
                                position.setX(position.getX() + dx);
                                position.setY(position.getY() + dy);
                                lastX = event.getRawX();
                                lastY = event.getRawY();
                                place(v, position);
                                saved = false;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (!moved && key != null) {
                                openSetting(label, key);
                            }
                            break;
                    }
                    return true;
                }
            });
        }
        return view;
    }

    private void openSetting(final String label, final CopyNormalKey key) {
        KeySettingView view = createSettingView(key.getKeyName() != null ? key.getKeyName() : label, key);
        view.setOnSettingListener(new KeySettingView.OnSettingListener() {
            @Override
            public void onSettingAction(KeySettingView view, int action) {
                if (action == R.id.btn_save) {
                    view.applyTo();
                    saved = false;
                    if (view.getKeyMode() == 3) {
                        openGesture(key);
                        return;
                    }
                } else if (action == R.id.edit_position_view) {
                    // the key's mapping position is shown beside the keys, to be dragged
                    view.applyTo();
                    if (key.getMappingPos() == null) {
                        key.setMappingPos(copyOf(key.getPosition(), Position.class));
                    }
                    saved = false;
                } else if (action == R.id.key_setting_copy) {
                    toggleCopy(label, key);
                } else if (action == R.id.key_setting_delete) {
                    removeKey(key);
                }
                cancelEditing();
                showTemplate(template);
            }
        });
        showSetting(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Records the key's gesture on a copy; going back moves each stroke by the offset its point
     * was dragged by and puts the result on the key.
     */
    private void openGesture(final CopyNormalKey key) {
        KeyMappingData.GestureProp prop = key.getGestureProp() != null
                ? copyOf(key.getGestureProp(), KeyMappingData.GestureProp.class) : new KeyMappingData.GestureProp();
        if (prop.getGestureList() == null) {
            prop.setGestureList(new ArrayList<KeyMappingData.NewGesture>());
        }
        List<GestureHelper> helpers = new ArrayList<>();
        for (int i = 0; i < prop.getGestureList().size(); i++) {
            helpers.add(new GestureHelper());
        }
        GestureSettingView view = new GestureSettingView(getContext(), prop, helpers, false);
        view.setGoBackListener(new GestureSettingView.GoBackListener() {
            @Override
            public void goBack(KeyMappingData.GestureProp prop, List<GestureHelper> helpers) {
                List<KeyMappingData.NewGesture> gestures = prop.getGestureList();
                for (int i = 0; i < gestures.size() && i < helpers.size(); i++) {
                    for (GesturePoint point : gestures.get(i).getPosList()) {
                        point.setX(point.getX() + helpers.get(i).getOffsetX());
                        point.setY(point.getY() + helpers.get(i).getOffsetY());
                    }
                }
                key.setGestureProp(prop);
                saved = false;
                cancelEditing();
            }
        });
        showSetting(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * A main key gets a copy beside it (code + 4000, name + "copy"), or loses the one it has; a
     * copy is removed.
     */
    private void toggleCopy(String label, CopyNormalKey key) {
        if (!(key instanceof MultiFunctionKey)) {
            removeKey(key);
            return;
        }
        MultiFunctionKey main = (MultiFunctionKey) key;
        if (main.isCopy() == 1) {
            main.setIsCopy(0);
            main.setCopyNormalKey(null);
            return;
        }
        CopyNormalKey copy = new CopyNormalKey();
        copy.setKeyName(label + "copy");
        copy.setKeyCode(main.getKeycode() + 4000);
        copy.setKeyMode(1);
        Position position = new Position();
        position.setKeyType(main.getPosition().getKeyType());
        position.setX(main.getPosition().getX() + getResources().getDimensionPixelSize(R.dimen.small_key_size));
        position.setY(main.getPosition().getY());
        copy.setPosition(position);
        main.setCopyNormalKey(copy);
        main.setIsCopy(1);
    }

    private void removeKey(CopyNormalKey key) {
        for (List<KeyMappingData.NormalKey> keys : new List[]{template.getNormalKeyList(), template.getVirtualKeyList()}) {
            if (keys == null) {
                continue;
            }
            for (Iterator<KeyMappingData.NormalKey> it = keys.iterator(); it.hasNext(); ) {
                List<MultiFunctionKey> functions = it.next().getMultiFunctionKeyList();
                if (functions == null) {
                    continue;
                }
                for (MultiFunctionKey function : functions) {
                    if (function.getCopyNormalKey() == key) {
                        function.setIsCopy(0);
                        function.setCopyNormalKey(null);
                    }
                }
                if (functions.remove(key) && functions.isEmpty()) {
                    it.remove();
                }
            }
        }
    }
}
