/*
 * Manages the overlay windows that this app draws over a running game through WindowManager. These
 * include small key and small keyboard hints, two key editing windows, a virtual mouse cursor, a
 * short toast and a tip strip, image guides, a tip dialog, a single key settings panel and an
 * image compare panel. One shared instance keeps each overlay's view and LayoutParams in fields,
 * and a non-null view field marks that overlay as on screen. Window type, flags and position come
 * from AppState, the SDK level and the per-game Configuration in ConfigStore, and four
 * ConfigListener fields move the hint and editor windows when that configuration changes.
 * Visibility changes are reported as small JSON action messages through sendInjectAction and
 * SocketClient.
 */
package com.dortabex.center.ui.inject;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.Configuration;
import com.dortabex.center.bean.InjectGameData;
import com.dortabex.center.bean.KeyMappingData;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.ui.overlay.OverlayManager;
import com.dortabex.center.ui.widget.DengView;
import com.dortabex.center.ui.widget.GameGuideView;
import com.dortabex.center.ui.widget.GuideView;
import com.dortabex.center.ui.widget.HandleTipsView;
import com.dortabex.center.ui.widget.ImageCompareView;
import com.dortabex.center.ui.widget.KeyAdapterView;
import com.dortabex.center.ui.widget.KeyboardView;
import com.dortabex.center.ui.widget.SingleKeySettingView;
import com.dortabex.center.ui.widget.SmallKeyBoardView;
import com.dortabex.center.ui.widget.SmallKeyView;
import com.dortabex.center.ui.widget.TipDialogView;
import com.dortabex.center.utils.AppVersionUtils;
import com.dortabex.center.utils.BluetoothUtils;
import com.dortabex.center.utils.DeviceInfoUtils;
import com.dortabex.center.utils.GameSocketMessages;
import com.dortabex.center.utils.KeyTemplateUtils;
import com.dortabex.center.utils.LogUtils2;
import com.dortabex.center.utils.NotchUtils;
import com.dortabex.center.utils.PackageTemplateManager;
import com.dortabex.center.utils.ToastUtils;

import java.util.List;

/**
 * Eager singleton built on the application context, so its overlays are not tied to any activity.
 * Fields are read and written without locking. Several methods post their work through
 * ZApplication.runOnMainThread, and the rest add and remove windows on the calling thread.
 */
public class FloatWindow {

    /**
     * Created when the class loads, and the constructor reads ZApplication.getAppContext, so the
     * application context must already be available the first time this class is used.
     */
    private static final FloatWindow instance = new FloatWindow();

    private KeyMappingData.KeyTemplate currentTemplate;
    /**
     * Overlay views. Each is non-null only while its window is added or being added. The dismiss
     * methods null it after removeView, so the matching show method can build a fresh one.
     */
    private SmallKeyView smallKeyView;
    private KeyAdapterView adapterView;
    private TextView toastView;

    private FrameLayout mouseContainer;
    private ImageView mouseView;
    private GuideView guideView;
    private DengView dengView;
    private GameGuideView gameGuideView;
    private TipDialogView tipDialogView;
    /**
     * Shared by every overlay. Most show methods fetch it again from the application context,
     * while most dismiss paths fetch it only when it is still null.
     */
    private WindowManager windowManager;
    private KeyboardView keyboardView;
    private SmallKeyBoardView smallKeyboardView;
    private HandleTipsView handleTipsView;
    private View singleKeyView;
    private ImageCompareView imageCompareView;

    /**
     * Kept after addView so the config listeners and setAdapterFocusable can change x, width or
     * flags on the same object and push it again with updateViewLayout.
     */
    private WindowManager.LayoutParams smallKeyParams;
    private WindowManager.LayoutParams smallKeyboardParams;
    private WindowManager.LayoutParams adapterParams;
    private WindowManager.LayoutParams keyboardParams;
    private WindowManager.LayoutParams mouseParams;
    private WindowManager.LayoutParams toastParams;
    private WindowManager.LayoutParams singleKeyParams;

    /**
     * Cursor image, decoded on the first showMouse and reused by every later cursor window,
     * including after dismissMouse.
     */
    private Bitmap mouseBitmap;
    private Context context;
    /**
     * Opacity for the small key, small keyboard and mouse windows, so at 0.8 the game shows
     * through at 20 percent.
     */
    private float windowAlpha = 0.8f;

    private FloatWindow() {
        context = ZApplication.getAppContext();
    }

    public static FloatWindow getInstance() {
        return instance;
    }

    /**
     * True while either editing window is up. showSmallKey and showSmallKeyboard check the same
     * two fields and refuse to show a hint over an editor.
     */
    public boolean isAdapterShowing() {
        return adapterView != null || keyboardView != null;
    }

    /**
     * Removes the small keyboard first, then the small key window, so neither hint is left on
     * screen. The dismissButton action is sent even when neither window was shown.
     */
    public void dismissSmallKeyView() {
        try {
            dismissSmallKeyboard();
            currentTemplate = null;

            if (smallKeyView != null) {
                // Unregistering here stops ConfigStore from calling back for a window that no
                // longer exists.
                ConfigStore.getInstance().removeListener(smallKeyListener);
                if (windowManager == null) {
                    windowManager = (WindowManager) context.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
                }
                windowManager.removeView(smallKeyView);
                smallKeyView = null;
            }

            sendInjectAction("dismissButton");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both hint windows like dismissSmallKeyView but sends no inject action.
     * dismissAllWindows and resetSmallKeyViews rely on it.
     */
    public void dismissSmallKeys() {
        try {
            currentTemplate = null;

            if (smallKeyboardView != null) {
                if (windowManager == null) {
                    ConfigStore.getInstance().removeListener(smallKeyboardListener);
                    windowManager = (WindowManager) context.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
                }
                windowManager.removeView(smallKeyboardView);
                smallKeyboardView = null;
            }

            if (smallKeyView != null) {
                ConfigStore.getInstance().removeListener(smallKeyListener);
                if (windowManager == null) {
                    windowManager = (WindowManager) context.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
                }
                windowManager.removeView(smallKeyView);
                smallKeyView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissSmallKeyboard() {
        try {
            currentTemplate = null;

            if (smallKeyboardView != null) {
                ConfigStore.getInstance().removeListener(smallKeyboardListener);
                if (windowManager == null) {
                    windowManager = (WindowManager) context.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
                }
                windowManager.removeView(smallKeyboardView);
                smallKeyboardView = null;
            }

            sendInjectAction("dismissButton");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A game counts as current whenever AppState.handleName is non-empty.
     */
    public boolean hasCurrentGame() {
        return !TextUtils.isEmpty(AppState.handleName);
    }

    /**
     * Returns true when no game package is known. Otherwise it returns false only for the two
     * package names listed, and for those showSmallKey and showSmallKeyboard show a toast instead
     * of a hint.
     */
    public boolean isSupportedGame() {
        return TextUtils.isEmpty(AppState.gamePackage) ||
                (!AppState.gamePackage.equals("com.netease.sljy.uc") && !AppState.gamePackage.equals("com.digitalsky.ghoul.cn"));
    }

    /**
     * Swaps the template of a visible small keyboard in place. It does nothing when that window is
     * not shown, so callers need no check.
     */
    public void updateSmallKeyBoard(KeyMappingData.KeyTemplate template) {
        if (smallKeyboardView != null) {
            smallKeyboardView.updateTemplate(template);
        }
    }

    /**
     * Shows the compact key hint for a template. The guards run in order: the small keyboard is
     * removed first so the two hints never coexist, then the call stops for an unsupported game
     * with a toast, an open editor, a known controller mode or a null template. It also stops when
     * there is no current game and the virtual_toggle setting is off, and that setting defaults to
     * on.
     */
    public void showSmallKey(KeyMappingData.KeyTemplate template) {
        LogUtils2.logDebug("520####520", "10003");

        try {
            dismissSmallKeyboard();
            if (!isSupportedGame()) {
                showToast(KeyTemplateUtils.getString(R.string.no_show_small_key));
                return;
            }
            if (adapterView != null || keyboardView != null) {
                return;
            }
            if (BluetoothUtils.isKnownControllerMode()) {
                return;
            }
            if (template == null) {
                return;
            }
            if (!hasCurrentGame() && !SettingsStore.getInstance().getBoolean("virtual_toggle", true)) {
                return;
            }

            // Any previous hint is removed before the new one is built, which also unregisters its
            // listener and sends the dismiss action.
            if (smallKeyView != null) {
                dismissSmallKeyView();
            }

            currentTemplate = template;
            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
            smallKeyView = new SmallKeyView(context, template);

            smallKeyParams = new WindowManager.LayoutParams();
            NotchUtils.applyNotch(smallKeyParams);
            // Window type by platform. TYPE_APPLICATION_OVERLAY is used when the AppState flag and
            // the SDK level both say O or later, which the platform requires for app overlays
            // there. Before that, TYPE_PHONE is used on SDK levels above M unless the device brand
            // contains one checked string or AppVersionUtils asks for the priority type, and
            // TYPE_PRIORITY_PHONE otherwise. Most show methods repeat this tree.
            if (AppState.isAndroidOreoOrLater) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    smallKeyParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    smallKeyParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                }
            } else {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    if (!DeviceInfoUtils.getDeviceBrand().contains("vivo") && !AppVersionUtils.requiresPriorityPhoneType()) {
                        smallKeyParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                    } else {
                        smallKeyParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                    }
                } else {
                    smallKeyParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                }
            }

            smallKeyParams.format = PixelFormat.TRANSPARENT;
            // Not focusable and not touchable, so keys and touches pass through to the game
            // underneath. The layout flags let the window cover the status bar area and extend
            // past the screen edges.
            smallKeyParams.flags = FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS | FLAG_FULLSCREEN;
            smallKeyParams.alpha = windowAlpha;

            Configuration configuration = ConfigStore.getInstance().getConfiguration(AppState.gamePackage);
            int displayStatus = configuration.getDisplayStatus();

            smallKeyParams.gravity = Gravity.START | Gravity.TOP;
            // Seeds the listener's last status with the current one before registering, so the
            // first config event counts as a change only when the status has really moved.
            smallKeyListener.onIndexChanged(displayStatus);
            ConfigStore.getInstance().addListener(smallKeyListener);
            // Status 1 or 3 pins the window to the top-left corner. Any other status offsets x by
            // the configured notch size, unless AppState.screenRotation is 3. The same rule is used
            // by every configured overlay and by the listeners that move them later.
            if (displayStatus == 1 || displayStatus == 3) {
                smallKeyParams.x = 0;
                smallKeyParams.y = 0;
            } else {
                if (AppState.screenRotation == 3) {
                    smallKeyParams.x = 0;
                    smallKeyParams.y = 0;
                } else {
                    smallKeyParams.x = configuration.getNotchSize();
                    smallKeyParams.y = 0;
                }
            }

            // Width is the configured width plus 50 pixels, so a width of 1920 becomes 1970.
            // Height is the configured height unchanged.
            smallKeyParams.width = configuration.getWidth() + 50;
            smallKeyParams.height = configuration.getHeight();

            // addView is the step most likely to throw, for example when overlay permission is
            // missing. The catch then unregisters the listener, clears the view field and shows a
            // toast.
            windowManager.addView(smallKeyView, smallKeyParams);
        } catch (Exception e) {
            e.printStackTrace();
            ConfigStore.getInstance().removeListener(smallKeyListener);
            smallKeyView = null;
            ToastUtils.showToast(KeyTemplateUtils.getString(R.string.no_permission_window));
        }
    }

    /**
     * Shows the full small keyboard hint. The flow matches showSmallKey, but it removes the small
     * key window first, needs a current game whatever the virtual_toggle setting says, and does
     * not check the controller mode.
     */
    public void showSmallKeyboard(KeyMappingData.KeyTemplate template) {
        try {
            dismissSmallKeyView();
            if (!isSupportedGame()) {
                showToast(KeyTemplateUtils.getString(R.string.no_show_small_key));
                return;
            }
            if (adapterView != null || keyboardView != null) {
                return;
            }
            if (!hasCurrentGame()) {
                return;
            }
            if (template == null) {
                return;
            }

            if (smallKeyboardView != null) {
                dismissSmallKeyboard();
            }

            currentTemplate = template;
            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
            smallKeyboardView = new SmallKeyBoardView(context, template);

            smallKeyboardParams = new WindowManager.LayoutParams();
            NotchUtils.applyNotch(smallKeyboardParams);
            if (AppState.isAndroidOreoOrLater) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    smallKeyboardParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    smallKeyboardParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                }
            } else {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    if (!DeviceInfoUtils.getDeviceBrand().contains("vivo") && !AppVersionUtils.requiresPriorityPhoneType()) {
                        smallKeyboardParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                    } else {
                        smallKeyboardParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                    }
                } else {
                    smallKeyboardParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                }
            }

            smallKeyboardParams.format = PixelFormat.TRANSPARENT;
            smallKeyboardParams.flags = FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS | FLAG_FULLSCREEN;
            smallKeyboardParams.alpha = windowAlpha;

            Configuration configuration = ConfigStore.getInstance().getConfiguration(AppState.gamePackage);
            int displayStatus = configuration.getDisplayStatus();

            smallKeyboardParams.gravity = Gravity.START | Gravity.TOP;
            smallKeyboardListener.onIndexChanged(displayStatus);
            ConfigStore.getInstance().addListener(smallKeyboardListener);
            if (displayStatus == 1 || displayStatus == 3) {
                smallKeyboardParams.x = 0;
                smallKeyboardParams.y = 0;
            } else {
                if (AppState.screenRotation == 3) {
                    smallKeyboardParams.x = 0;
                    smallKeyboardParams.y = 0;
                } else {
                    smallKeyboardParams.x = configuration.getNotchSize();
                    smallKeyboardParams.y = 0;
                }
            }

            // Unlike the small key window, the width here is the configured width with no extra
            // margin.
            smallKeyboardParams.width = configuration.getWidth();
            smallKeyboardParams.height = configuration.getHeight();

            windowManager.addView(smallKeyboardView, smallKeyboardParams);
        } catch (Exception e) {
            e.printStackTrace();
            ConfigStore.getInstance().removeListener(smallKeyboardListener);
            smallKeyboardView = null;
            ToastUtils.showToast(KeyTemplateUtils.getString(R.string.no_permission_window));
        }
    }

    /**
     * Shows centered text as its own overlay for 2000 ms. While one is on screen, further calls
     * return at once and their message is dropped, not queued.
     */
    public void showToast(String message) {
        try {
            if (toastView != null) {
                return;
            }

            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
            toastView = new TextView(context);
            toastView.setText(message);
            toastView.setTextColor(Color.WHITE);
            // Text size and all four paddings use the px15 dimension. The size is given in raw
            // pixels, so no further text scaling applies.
            toastView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.px15));
            toastView.setPadding(
                    context.getResources().getDimensionPixelSize(R.dimen.px15),
                    context.getResources().getDimensionPixelSize(R.dimen.px15),
                    context.getResources().getDimensionPixelSize(R.dimen.px15),
                    context.getResources().getDimensionPixelSize(R.dimen.px15)
            );
            toastView.setBackgroundResource(R.drawable.mode_toast_bg);
            toastView.setGravity(Gravity.CENTER);

            toastParams = new WindowManager.LayoutParams();
            NotchUtils.applyNotch(toastParams);
            if (AppState.isAndroidOreoOrLater) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    toastParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    toastParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                }
            } else {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    if (!DeviceInfoUtils.getDeviceBrand().contains("vivo") && !AppVersionUtils.requiresPriorityPhoneType()) {
                        toastParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                    } else {
                        toastParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                    }
                } else {
                    toastParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                }
            }

            toastParams.format = PixelFormat.TRANSPARENT;
            // Only not focusable and not touchable, with no full-screen layout flags, so the toast
            // stays inside the normal display area.
            toastParams.flags = FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE;

            toastParams.x = 0;
            toastParams.y = 0;
            toastParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            toastParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            toastParams.gravity = Gravity.CENTER;

            windowManager.addView(toastView, toastParams);

            // Removal runs once, 2000 ms after the window is added. removeViewImmediate takes the
            // view off synchronously before the field is cleared.
            ZApplication.runDelayed(new Runnable() {
                @Override
                public void run() {
                    if (toastView != null) {
                        windowManager.removeViewImmediate(toastView);
                        toastView = null;
                    }
                }
            }, 2000L);
        } catch (Exception e) {
            e.printStackTrace();
            toastView = null;
            ToastUtils.showToast(KeyTemplateUtils.getString(R.string.no_permission_window));
        }
    }

    /**
     * Converts a dimension resource to whole pixels through the application resources.
     */
    public int getPixelSize(int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    /**
     * Shows or updates a full-width tip strip at the top of the screen, hidden 1500 ms after the
     * latest call. The work is posted to the main thread, and each call first cancels the pending
     * hide, so tips at 0 ms and 1000 ms keep the strip up until 2500 ms.
     */
    public void showHandleTips(String tips) {
        try {
            ZApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ZApplication.cancelTask(hideTipsRunnable);
                    // An existing strip only gets its text replaced and a new hide scheduled, and
                    // no second window is added.
                    if (handleTipsView != null) {
                        handleTipsView.setTips(tips);
                        ZApplication.runDelayed(hideTipsRunnable, 1500L);
                        return;
                    }

                    windowManager = (WindowManager) context.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
                    handleTipsView = new HandleTipsView(context);
                    handleTipsView.setTips(tips);

                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    NotchUtils.applyNotch(params);
                    if (AppState.isAndroidOreoOrLater) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        } else {
                            params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            if (!DeviceInfoUtils.getDeviceBrand().contains("vivo") && !AppVersionUtils.requiresPriorityPhoneType()) {
                                params.type = WindowManager.LayoutParams.TYPE_PHONE;
                            } else {
                                params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                            }
                        } else {
                            params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                        }
                    }
                    params.format = PixelFormat.TRANSPARENT;
                    params.flags = FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE;

                    params.x = 0;
                    params.y = 0;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.gravity = Gravity.START | Gravity.TOP;

                    // A failed addView clears the field and returns before any hide is scheduled.
                    // Together with the cancel at the start, this means hideTipsRunnable never
                    // runs for a window that was not added.
                    try {
                        windowManager.addView(handleTipsView, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handleTipsView = null;
                        ToastUtils.showToast(KeyTemplateUtils.getString(R.string.no_permission_window));
                        return;
                    }

                    ZApplication.runDelayed(hideTipsRunnable, 1500L);
                }
            });
        } catch (Exception e) {
            // This outer catch covers only posting the runnable. Failures inside it are handled by
            // the inner catch around addView.
            e.printStackTrace();
            handleTipsView = null;
            ToastUtils.showToast(KeyTemplateUtils.getString(R.string.no_permission_window));
        }
    }

    /**
     * Removes the tip strip if present, and it is also the body of hideTipsRunnable. It does not
     * cancel a pending hide, which later finds the field null and does nothing.
     */
    public void dismissHandleTips() {
        if (handleTipsView != null) {
            if (windowManager == null) {
                windowManager = (WindowManager) context.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
            }
            windowManager.removeView(handleTipsView);
            handleTipsView = null;
        }
    }

    /**
     * Opens the key adapter editor for a package. It first clears the small key hint, the tip
     * strip and the game guide, then returns if an adapter window is already up. The window takes
     * touches but is not focusable until setAdapterFocusable clears that flag.
     */
    public void showKeyAdapter(String adapterPackageName) {
        try {
            dismissSmallKeyView();
            dismissHandleTips();
            dismissGameGuide();

            if (adapterView != null) {
                return;
            }

            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);

            adapterParams = new WindowManager.LayoutParams();
            NotchUtils.applyNotch(adapterParams);
            if (AppState.isAndroidOreoOrLater) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    adapterParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    adapterParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                }
            } else {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    if (!DeviceInfoUtils.getDeviceBrand().contains("vivo") && !AppVersionUtils.requiresPriorityPhoneType()) {
                        adapterParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                    } else {
                        adapterParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                    }
                } else {
                    adapterParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                }
            }

            adapterParams.format = PixelFormat.TRANSPARENT;
            adapterParams.flags = FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS | FLAG_FULLSCREEN;

            // Position follows the same display status rule as the hint windows, and
            // adapterListener keeps it current while the editor is open.
            Configuration configuration = ConfigStore.getInstance().getConfiguration(AppState.gamePackage);
            int displayStatus = configuration.getDisplayStatus();

            adapterParams.gravity = Gravity.START | Gravity.TOP;
            adapterListener.onIndexChanged(displayStatus);
            ConfigStore.getInstance().addListener(adapterListener);
            if (displayStatus == 1 || displayStatus == 3) {
                adapterParams.x = 0;
                adapterParams.y = 0;
            } else {
                if (AppState.screenRotation == 3) {
                    adapterParams.x = 0;
                    adapterParams.y = 0;
                } else {
                    adapterParams.x = configuration.getNotchSize();
                    adapterParams.y = 0;
                }
            }

            adapterParams.width = configuration.getWidth();
            adapterParams.height = configuration.getHeight();

            // The view is built after the listener is registered, so a constructor failure also
            // reaches the catch, which unregisters the listener.
            adapterView = new KeyAdapterView(context, adapterPackageName);
            windowManager.addView(adapterView, adapterParams);

            // The OK button saves unsaved edits, leaves editing mode and then asks for the adapter
            // window to be hidden. Because editing is cleared first, hideKeyAdapter removes the
            // window instead of only cancelling edits.
            TextView dialogOk = (TextView) adapterView.findViewById(R.id.dialog_ok);
            dialogOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (adapterView != null) {
                            if (!adapterView.saved) {
                                adapterView.save();
                            }
                            adapterView.editing = false;
                        }
                        GameSocketMessages.hideAdapterWindow();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The show action is sent only after addView and the OK wiring have succeeded.
            sendInjectAction("adapterWindowShow");
        } catch (Exception e) {
            LogUtils2.logError("FloatWindow createHandlerInjectView err=" + e);
            ConfigStore.getInstance().removeListener(adapterListener);
            adapterView = null;
            ToastUtils.showToast(KeyTemplateUtils.getString(R.string.no_permission_window));
        }
    }

    /**
     * Keyboard variant of the editor, with the same layout and OK handling as showKeyAdapter. It
     * clears the small keyboard hint instead of the small key hint, and it returns early only when
     * a keyboard window is already up.
     */
    public void showKeyboard(String adapterPackageName) {
        try {
            dismissSmallKeyboard();
            dismissGameGuide();
            dismissHandleTips();

            if (keyboardView != null) {
                return;
            }

            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);

            keyboardParams = new WindowManager.LayoutParams();
            NotchUtils.applyNotch(keyboardParams);
            if (AppState.isAndroidOreoOrLater) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    keyboardParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    keyboardParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                }
            } else {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    if (!DeviceInfoUtils.getDeviceBrand().contains("vivo") && !AppVersionUtils.requiresPriorityPhoneType()) {
                        keyboardParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                    } else {
                        keyboardParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                    }
                } else {
                    keyboardParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                }
            }

            keyboardParams.format = PixelFormat.TRANSPARENT;
            keyboardParams.flags = FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS | FLAG_FULLSCREEN;

            Configuration configuration = ConfigStore.getInstance().getConfiguration(AppState.gamePackage);
            int displayStatus = configuration.getDisplayStatus();

            keyboardParams.gravity = Gravity.START | Gravity.TOP;
            keyboardListener.onIndexChanged(displayStatus);
            ConfigStore.getInstance().addListener(keyboardListener);
            if (displayStatus == 1 || displayStatus == 3) {
                keyboardParams.x = 0;
                keyboardParams.y = 0;
            } else {
                if (AppState.screenRotation == 3) {
                    keyboardParams.x = 0;
                    keyboardParams.y = 0;
                } else {
                    keyboardParams.x = configuration.getNotchSize();
                    keyboardParams.y = 0;
                }
            }

            keyboardParams.width = configuration.getWidth();
            keyboardParams.height = configuration.getHeight();

            keyboardView = new KeyboardView(context, adapterPackageName);
            windowManager.addView(keyboardView, keyboardParams);

            TextView dialogOk = (TextView) keyboardView.findViewById(R.id.dialog_ok);
            dialogOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (keyboardView != null) {
                        if (!keyboardView.saved) {
                            keyboardView.save();
                        }
                        keyboardView.editing = false;
                    }
                    GameSocketMessages.hideAdapterWindow();
                }
            });

            sendInjectAction("adapterWindowShow");
        } catch (Exception e) {
            LogUtils2.logError("FloatWindow createKeyboardInjectView err=" + e);
            ConfigStore.getInstance().removeListener(keyboardListener);
            keyboardView = null;
            ToastUtils.showToast(KeyTemplateUtils.getString(R.string.no_permission_window));
        }
    }

    /**
     * Handles a hide request for both editors, each on its own. A window still in editing mode
     * only has its edits cancelled and stays open. Otherwise it is removed, adapterWindowDismiss
     * is sent, and the key template for packageName is shown again.
     */
    public void hideKeyAdapter(String packageName) {
        if (adapterView != null) {
            if (adapterView.editing) {
                adapterView.cancelEditing();
            } else {
                ConfigStore.getInstance().removeListener(adapterListener);
                windowManager.removeView(adapterView);
                adapterView = null;
                sendInjectAction("adapterWindowDismiss");
                LogUtils2.logDebug("520####520", "10006");
                PackageTemplateManager.showTemplateForPackage(packageName);
            }
        }

        if (keyboardView != null) {
            if (keyboardView.editing) {
                keyboardView.cancelEditing();
            } else {
                ConfigStore.getInstance().removeListener(keyboardListener);
                windowManager.removeView(keyboardView);
                keyboardView = null;
                sendInjectAction("adapterWindowDismiss");
                LogUtils2.logDebug("520####520", "10007");
                PackageTemplateManager.showTemplateForPackage(packageName);
            }
        }
    }

    /**
     * Removes both editors at once, without the editing check in hideKeyAdapter. The dismiss
     * action is sent first, even when neither editor is open, and windowManager is the one set
     * when the editor was shown.
     */
    public void dismissAdapterWindows() {
        sendInjectAction("adapterWindowDismiss");

        if (adapterView != null) {
            ConfigStore.getInstance().removeListener(adapterListener);
            windowManager.removeView(adapterView);
            adapterView = null;
        }

        if (keyboardView != null) {
            ConfigStore.getInstance().removeListener(keyboardListener);
            windowManager.removeView(keyboardView);
            keyboardView = null;
        }
    }

    /**
     * Wraps the action name in an InjectGameData object, serializes it with a new Gson instance
     * and passes the JSON string to SocketClient. The actions sent in this class are
     * dismissButton, adapterWindowShow, adapterWindowDismiss, showMouse and closeMouse.
     */
    public void sendInjectAction(String action) {
        InjectGameData injectGameData = new InjectGameData();
        injectGameData.setAction(action);
        String json = new Gson().toJson(injectGameData);
        SocketClient.getInstance().sendDataToJava(json);
    }

    /**
     * Same as dismissSmallKeys, so no inject action is sent.
     */
    public void resetSmallKeyViews() {
        dismissSmallKeys();
    }

    /**
     * Draws a drawable at its intrinsic size. The drawable must report a positive intrinsic width
     * and height, because Bitmap.createBitmap rejects zero or negative sizes. Non-opaque drawables
     * get ARGB_8888 to keep alpha, and opaque ones get RGB_565, which uses half the memory per
     * pixel.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Shows the virtual mouse cursor at (x, y). If a cursor is already up, it only sends showMouse
     * again and does not move it, because moving is done by moveMouse.
     */
    public void showMouse(int x, int y) {
        try {
            if (mouseView != null) {
                sendInjectAction("showMouse");
                return;
            }

            // Outside a known controller mode, a tip is posted alongside the cursor.
            if (!BluetoothUtils.isKnownControllerMode()) {
                showHandleTips(context.getString(R.string.virtual_mouse_only));
            }

            windowManager = (WindowManager) context.getSystemService(Service.WINDOW_SERVICE);
            mouseParams = new WindowManager.LayoutParams();
            NotchUtils.applyNotch(mouseParams);
            // The window is a full-screen transparent container, and the cursor image is placed
            // inside it with setX and setY. So x and y are pixels from the container's top-left
            // corner, and moving the cursor never needs updateViewLayout.
            mouseContainer = new FrameLayout(context);
            mouseView = new ImageView(context);

            if (mouseBitmap == null) {
                mouseBitmap = drawableToBitmap(context.getResources().getDrawable(R.mipmap.ic_mouse));
            }
            mouseView.setImageBitmap(mouseBitmap);
            FrameLayout.LayoutParams mouseViewParams = new FrameLayout.LayoutParams(
                    mouseBitmap.getWidth(),
                    mouseBitmap.getHeight()
            );
            mouseContainer.addView(mouseView, mouseViewParams);

            // On O or later, the overlay type is used together with not touchable, so touches
            // reach the game. Older versions use the system overlay type without that flag. This
            // branch checks only the AppState flag, not the SDK level.
            if (AppState.isAndroidOreoOrLater) {
                mouseParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                mouseParams.flags = FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS | FLAG_FULLSCREEN;
            } else {
                mouseParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                mouseParams.flags = FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS | FLAG_FULLSCREEN;
            }

            mouseParams.format = PixelFormat.TRANSPARENT;
            mouseParams.alpha = windowAlpha;
            mouseParams.gravity = Gravity.START | Gravity.TOP;
            mouseParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mouseParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            windowManager.addView(mouseContainer, mouseParams);

            // The position is applied after addView, and the AppState flag is set only once the
            // window is up.
            mouseView.setX(x);
            mouseView.setY(y);
            AppState.isMouseShown = true;

            sendInjectAction("showMouse");
        } catch (Exception e) {
            e.printStackTrace();
            mouseContainer = null;
            mouseView = null;
            ToastUtils.showToast(KeyTemplateUtils.getString(R.string.no_permission_window));
        }
    }

    /**
     * Shows an image guide for the given URLs, plus a collapsed button that can bring it back. It
     * returns at once for null or empty input.
     */
    public void showGuide(String[] imageUrls) {
        try {
            if (imageUrls == null || imageUrls.length < 1) {
                return;
            }

            windowManager = (WindowManager) context.getSystemService(Service.WINDOW_SERVICE);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            NotchUtils.applyNotch(params);

            guideView = new GuideView(context, imageUrls);
            guideView.closeButtonSecond.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissGuide();
                }
            });

            // Before O this uses the toast window type, unlike the phone types used by most other
            // overlays.
            if (AppState.isAndroidOreoOrLater) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
            }

            params.format = PixelFormat.TRANSPARENT;
            // The flags are OR-ed into those of a new LayoutParams. With BOTTOM and RIGHT gravity,
            // x and y count inward from the right and bottom edges, so both windows sit px55 from
            // the right and px100 from the bottom.
            params.flags |= FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS | FLAG_FULLSCREEN;
            params.x = getPixelSize(R.dimen.px55);
            params.y = getPixelSize(R.dimen.px100);
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;

            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            // Collapsed button that brings the guide back once it is minimized
            dengView = new DengView(ZApplication.getAppContext());
            dengView.setVisibility(View.GONE);
            dengView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (guideView != null) {
                        guideView.setVisibility(View.VISIBLE);
                        guideView.show();
                    }
                    if (dengView != null) {
                        dengView.setVisibility(View.GONE);
                    }
                }
            });

            // Both windows share one params object. The collapsed button is added first and starts
            // gone, so only the guide shows until minimizeGuide swaps them.
            windowManager.addView(dengView, params);
            windowManager.addView(guideView, params);
        } catch (Exception e) {
            e.printStackTrace();
            guideView = null;
            dengView = null;
            ToastUtils.showToast(KeyTemplateUtils.getString(R.string.no_permission_window));
        }
    }

    /**
     * Hides the guide and reveals the collapsed button. Both windows stay added, so the button's
     * click handler can bring the guide back without rebuilding it.
     */
    public void minimizeGuide() {
        if (guideView != null && dengView != null) {
            guideView.setVisibility(View.GONE);
            dengView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the guide and its collapsed button, each only if still present. Because both
     * removals share one try block, a failure in the first leaves the second window added.
     */
    public void dismissGuide() {
        try {
            if (guideView != null) {
                windowManager.removeView(guideView);
                guideView = null;
            }
            if (dengView != null) {
                windowManager.removeView(dengView);
                dengView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a full-screen game guide. It returns when one is already shown, when no game package
     * is known, or when the URL list is null or empty.
     */
    public void showGameGuide(List<String> imageUrls, boolean isGlobalDialog) {
        LogUtils2.logDebug("520####520", "10004");

        try {
            if (gameGuideView != null || TextUtils.isEmpty(AppState.gamePackage)) {
                return;
            }
            if (imageUrls == null || imageUrls.size() < 1) {
                return;
            }

            windowManager = (WindowManager) context.getSystemService(Service.WINDOW_SERVICE);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            NotchUtils.applyNotch(params);

            gameGuideView = new GameGuideView(context, imageUrls, isGlobalDialog);
            // For a non-global guide, the checkbox state is saved under the game package name
            // followed by gametips, so package p gives the key pgametips. A global guide instead
            // shows the package's key template. In both cases the guide is then dismissed.
            gameGuideView.confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (gameGuideView != null) {
                        if (!isGlobalDialog) {
                            boolean selectState = gameGuideView.getSelectState();
                            SettingsStore.getInstance().putBoolean(AppState.gamePackage + "gametips", selectState);
                        } else {
                            LogUtils2.logDebug("520####520", "10005");
                            PackageTemplateManager.showTemplateForPackage(AppState.gamePackage);
                        }

                        dismissGameGuide();
                    }
                }
            });

            if (AppState.isAndroidOreoOrLater) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                }
            } else {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    if (!DeviceInfoUtils.getDeviceBrand().contains("vivo") && !AppVersionUtils.requiresPriorityPhoneType()) {
                        params.type = WindowManager.LayoutParams.TYPE_PHONE;
                    } else {
                        params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                    }
                } else {
                    params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                }
            }

            params.format = PixelFormat.TRANSPARENT;
            params.flags |= FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS | FLAG_FULLSCREEN;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

            windowManager.addView(gameGuideView, params);
        } catch (Exception e) {
            e.printStackTrace();
            gameGuideView = null;
            ToastUtils.showToast(KeyTemplateUtils.getString(R.string.no_permission_window));
        }
    }

    /**
     * Removes the game guide if present, and fetches the window manager first only when no other
     * overlay has set it.
     */
    public void dismissGameGuide() {
        if (gameGuideView != null) {
            if (windowManager == null) {
                windowManager = (WindowManager) context.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
            }
            windowManager.removeView(gameGuideView);
            gameGuideView = null;
        }
    }

    /**
     * Moves an existing cursor by setting the image's position inside its full-screen container.
     * With no cursor, it creates one at the same point, unless BluetoothUtils.isE1OrK1Mode returns
     * true, in which case the call does nothing.
     */
    public void moveMouse(int x, int y) {
        if (mouseView != null) {
            mouseView.setX(x);
            mouseView.setY(y);
        } else {
            if (!BluetoothUtils.isE1OrK1Mode()) {
                showMouse(x, y);
            }
        }
    }

    /**
     * Removes the cursor window and clears both cursor fields and the AppState flag, keeping the
     * cached bitmap for the next showMouse. closeMouse is sent even when no cursor was shown.
     */
    public void dismissMouse() {
        if (mouseContainer != null) {
            if (windowManager == null) {
                windowManager = (WindowManager) context.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
            }
            windowManager.removeView(mouseContainer);
            mouseContainer = null;
            mouseView = null;
            AppState.isMouseShown = false;
        }
        sendInjectAction("closeMouse");
    }

    /**
     * Splits the argument on # and posts the second part to the small key view on the main thread.
     * The argument must contain at least one #: a#b gives b, and a#b#c also gives b.
     */
    public void updateSmallKeyText(String prefix) {
        final String[] parts = prefix.split("#");
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (smallKeyView != null) {
                    smallKeyView.updateKeyText(parts[1]);
                }
            }
        });
    }

    /**
     * Builds full-screen overlay params from the given flags, which replace the defaults instead
     * of being OR-ed in. It uses the same window type tree and display status position as the show
     * methods, except that the oldest branch picks TYPE_PHONE. No listener is attached, so windows
     * built with it keep the position they had when shown.
     */
    public static WindowManager.LayoutParams createOverlayParams(int uiFlags) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        NotchUtils.applyNotch(layoutParams);
        layoutParams.format = PixelFormat.TRANSPARENT;
        if (AppState.isAndroidOreoOrLater) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
            }
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                if (!DeviceInfoUtils.getDeviceBrand().contains("vivo") && !AppVersionUtils.requiresPriorityPhoneType()) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                }
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
        }
        layoutParams.flags = uiFlags;
        Configuration configuration = ConfigStore.getInstance().getConfiguration(AppState.gamePackage);
        int displayStatus = configuration.getDisplayStatus();

        if (displayStatus == 1 || displayStatus == 3) {
            layoutParams.x = 0;
            layoutParams.y = 0;
        } else {
            if (AppState.screenRotation == 3) {
                layoutParams.x = 0;
                layoutParams.y = 0;
            } else {
                layoutParams.x = configuration.getNotchSize();
                layoutParams.y = 0;
            }
        }

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // Focusable windows hide the system bars in immersive mode
        if ((uiFlags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
            layoutParams.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        return layoutParams;
    }

    /**
     * Toggles only FLAG_NOT_FOCUSABLE on the stored adapter params and pushes them, leaving the
     * other flags alone. A focusable editor can take key and text input. It does nothing when the
     * adapter editor is not shown.
     */
    public void setAdapterFocusable(boolean focusable) {
        if (adapterView != null) {
            if (focusable) {
                adapterParams.flags &= ~FLAG_NOT_FOCUSABLE;
            } else {
                adapterParams.flags |= FLAG_NOT_FOCUSABLE;
            }
            windowManager.updateViewLayout(adapterView, adapterParams);
        }
    }

    /**
     * Shows the single key settings panel, and while one is up later calls are ignored. Its flags
     * omit FLAG_NOT_FOCUSABLE, so createOverlayParams also adds the immersive UI flags and the
     * panel takes both focus and touches. windowManager must already be set by an earlier show
     * call, because this method does not fetch it. A failure clears the field without a toast.
     */
    public void showSingleKeySetting(@NonNull SingleKeySettingView.Listener listener, String keyName) {
        if (singleKeyView == null) {
            try {
                singleKeyParams = createOverlayParams(FLAG_LAYOUT_IN_SCREEN | FLAG_FULLSCREEN);

                singleKeyView = new SingleKeySettingView(context, listener, keyName);
                windowManager.addView(singleKeyView, singleKeyParams);
            } catch (Exception e) {
                e.printStackTrace();
                singleKeyView = null;
            }
        }
    }

    public void dismissSingleKeySetting() {
        if (singleKeyView != null) {
            windowManager.removeView(singleKeyView);
            singleKeyView = null;
        }
    }

    /**
     * Shows the screenshot compare panel over the current game, taking touches like the editing
     * windows. It is hidden while the screen is captured, so it is not in the frame, and shown
     * again for the compare steps.
     */
    public void showImageCompare() {
        if (imageCompareView != null) {
            return;
        }
        try {
            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
            // The capture callbacks toggle visibility instead of removing the window, so the
            // window and its params stay in place through a capture. onDismiss removes the panel
            // through dismissImageCompare.
            imageCompareView = new ImageCompareView(context, new ImageCompareView.CompareListener() {
                @Override
                public void onDismiss() {
                    dismissImageCompare();
                }

                @Override
                public void onStartCapture() {
                    imageCompareView.setVisibility(View.GONE);
                }

                @Override
                public void onCaptureFinished() {
                    imageCompareView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onCompareFinished() {
                    imageCompareView.setVisibility(View.VISIBLE);
                }
            });
            // Not focusable but touchable, full screen, and placed by the display status rule in
            // force when it is shown.
            windowManager.addView(imageCompareView, createOverlayParams(FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS | FLAG_FULLSCREEN));
        } catch (Exception e) {
            e.printStackTrace();
            imageCompareView = null;
            ToastUtils.showToast(KeyTemplateUtils.getString(R.string.no_permission_window));
        }
    }

    /**
     * Removes the compare panel if present. The panel's onDismiss callback also calls this.
     */
    public void dismissImageCompare() {
        if (imageCompareView != null) {
            windowManager.removeView(imageCompareView);
            imageCompareView = null;
        }
    }

    /**
     * Posts a teardown of most overlays to the main thread, in this order. Each dismiss checks its
     * own field, so overlays that are not up are skipped, although dismissAdapterWindows and
     * dismissMouse still send their actions. The image guide, tip dialog and single key panel are
     * not in this list.
     */
    public void dismissAllWindows() {
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dismissGameGuide();
                dismissAdapterWindows();
                dismissSmallKeys();
                dismissMouse();
                dismissHandleTips();
                dismissImageCompare();
                OverlayManager.getInstance().dismiss();
            }
        });
    }

    /**
     * Shows a full-screen, centered tip dialog on the main thread; the dialog's click listener
     * removes it. Failures are handled as in showHandleTips, with an inner catch around addView
     * and an outer one around posting.
     */
    public void showTipDialog() {
        try {
            ZApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (tipDialogView != null) {
                        return;
                    }

                    windowManager = (WindowManager) context.getSystemService(Service.WINDOW_SERVICE);

                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    NotchUtils.applyNotch(params);

                    tipDialogView = new TipDialogView(context);
                    tipDialogView.setTipDialogClickListener(new TipDialogView.TipDialogClickListener() {
                        @Override
                        public void onClick() {
                            dismissTipDialog();
                        }
                    });

                    if (AppState.isAndroidOreoOrLater) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        } else {
                            params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            if (!DeviceInfoUtils.getDeviceBrand().contains("vivo") && !AppVersionUtils.requiresPriorityPhoneType()) {
                                params.type = WindowManager.LayoutParams.TYPE_PHONE;
                            } else {
                                params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                            }
                        } else {
                            params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                        }
                    }

                    params.format = PixelFormat.TRANSPARENT;
                    params.flags |= FLAG_NOT_FOCUSABLE | FLAG_LAYOUT_IN_SCREEN | FLAG_LAYOUT_NO_LIMITS | FLAG_FULLSCREEN;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.gravity = Gravity.CENTER;

                    try {
                        windowManager.addView(tipDialogView, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                        tipDialogView = null;
                        ToastUtils.showToast(KeyTemplateUtils.getString(R.string.no_permission_window));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            tipDialogView = null;
            ToastUtils.showToast(KeyTemplateUtils.getString(R.string.no_permission_window));
        }
    }

    /**
     * Removes the tip dialog if present, and fetches the window manager only when it was never
     * set.
     */
    public void dismissTipDialog() {
        if (tipDialogView != null) {
            if (windowManager == null) {
                windowManager = (WindowManager) context.getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
            }
            windowManager.removeView(tipDialogView);
            tipDialogView = null;
        }
    }

    /**
     * Kept as a single instance so that ZApplication.cancelTask in showHandleTips can find and
     * cancel the pending hide.
     */
    private Runnable hideTipsRunnable = new Runnable() {
        @Override
        public void run() {
            dismissHandleTips();
        }
    };

    // Each listener moves its overlay when the display status changes and unregisters itself once the overlay is gone
    private ConfigStore.ConfigListener smallKeyListener = new ConfigStore.ConfigListener() {
        // Last display status this listener acted on. onIndexChanged seeds it when the window is
        // shown.
        private int lastDisplayStatus;

        @Override
        public void onConfigChanged(Configuration configuration) {
            // When the window is gone, the listener removes itself. The removal is posted with
            // zero delay, so it runs after this callback returns instead of during it.
            if (smallKeyView == null || windowManager == null) {
                ZApplication.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConfigStore.getInstance().removeListener(smallKeyListener);
                    }
                }, 0L);
                return;
            }
            // On a status change, the width is reset to the configured width without the 50 pixel
            // margin added at show time, so a window shown at 1970 for a 1920 width becomes 1920.
            // Status 1 or 3 pins the window and pushes the layout at once, while other statuses
            // fall through.
            if (configuration.getDisplayStatus() != lastDisplayStatus) {
                lastDisplayStatus = configuration.getDisplayStatus();
                smallKeyParams.width = configuration.getWidth();
                if (lastDisplayStatus == 1 || lastDisplayStatus == 3) {
                    smallKeyParams.x = 0;
                    smallKeyParams.y = 0;
                    windowManager.updateViewLayout(smallKeyView, smallKeyParams);
                    return;
                }
            }

            // Status 2 re-applies the notch offset on every config event, changed or not, so a new
            // notch size takes effect without a status change. For example, a notch size of 80
            // puts the window at x = 80, unless AppState.screenRotation is 3, which keeps it at 0.
            if (lastDisplayStatus == 2) {
                if (AppState.screenRotation == 3) {
                    smallKeyParams.x = 0;
                    smallKeyParams.y = 0;
                } else {
                    smallKeyParams.x = configuration.getNotchSize();
                    smallKeyParams.y = 0;
                }
                // Pushed on every status 2 event, even when x has not changed.
                windowManager.updateViewLayout(smallKeyView, smallKeyParams);
            }
        }

        @Override
        public void onIndexChanged(int index) {
            lastDisplayStatus = index;
        }
    };

    /**
     * Same logic as smallKeyListener, applied to the small keyboard window, whose width at show
     * time already equals the configured width.
     */
    private ConfigStore.ConfigListener smallKeyboardListener = new ConfigStore.ConfigListener() {
        private int lastDisplayStatus;

        @Override
        public void onConfigChanged(Configuration configuration) {
            if (smallKeyboardView == null || windowManager == null) {
                ZApplication.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConfigStore.getInstance().removeListener(smallKeyboardListener);
                    }
                }, 0L);
                return;
            }

            // A status other than 1, 2 or 3 updates the stored width but pushes no layout, so that
            // width appears only at the next updateViewLayout.
            if (configuration.getDisplayStatus() != lastDisplayStatus) {
                lastDisplayStatus = configuration.getDisplayStatus();
                smallKeyboardParams.width = configuration.getWidth();
                if (lastDisplayStatus == 1 || lastDisplayStatus == 3) {
                    smallKeyboardParams.x = 0;
                    smallKeyboardParams.y = 0;
                    windowManager.updateViewLayout(smallKeyboardView, smallKeyboardParams);
                    return;
                }
            }

            // For example, if the status moves from 1 to 2 with notch size 80 and rotation 0, the
            // width is updated above, then x becomes 80 here and the layout is pushed once.
            if (lastDisplayStatus == 2) {
                if (AppState.screenRotation == 3) {
                    smallKeyboardParams.x = 0;
                    smallKeyboardParams.y = 0;
                } else {
                    smallKeyboardParams.x = configuration.getNotchSize();
                    smallKeyboardParams.y = 0;
                }
                windowManager.updateViewLayout(smallKeyboardView, smallKeyboardParams);
            }
        }

        @Override
        public void onIndexChanged(int index) {
            lastDisplayStatus = index;
        }
    };

    /**
     * Moves the adapter editor on config changes by the same rule. Only width and position are
     * updated here, never height.
     */
    private ConfigStore.ConfigListener adapterListener = new ConfigStore.ConfigListener() {
        private int lastDisplayStatus;

        @Override
        public void onConfigChanged(Configuration configuration) {
            if (adapterView == null || windowManager == null) {
                ZApplication.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConfigStore.getInstance().removeListener(adapterListener);
                    }
                }, 0L);
                return;
            }
            if (configuration.getDisplayStatus() != lastDisplayStatus) {
                lastDisplayStatus = configuration.getDisplayStatus();
                adapterParams.width = configuration.getWidth();
                if (lastDisplayStatus == 1 || lastDisplayStatus == 3) {
                    adapterParams.x = 0;
                    adapterParams.y = 0;
                    windowManager.updateViewLayout(adapterView, adapterParams);
                    return;
                }
            }
            if (lastDisplayStatus == 2) {
                if (AppState.screenRotation == 3) {
                    adapterParams.x = 0;
                    adapterParams.y = 0;
                } else {
                    adapterParams.x = configuration.getNotchSize();
                    adapterParams.y = 0;
                }
                windowManager.updateViewLayout(adapterView, adapterParams);
            }
        }

        @Override
        public void onIndexChanged(int index) {
            lastDisplayStatus = index;
        }
    };

    /**
     * Moves the keyboard editor by the same rule as adapterListener.
     */
    private ConfigStore.ConfigListener keyboardListener = new ConfigStore.ConfigListener() {
        private int lastDisplayStatus;

        @Override
        public void onConfigChanged(Configuration configuration) {
            if (keyboardView == null || windowManager == null) {
                ZApplication.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConfigStore.getInstance().removeListener(keyboardListener);
                    }
                }, 0L);
                return;
            }
            if (configuration.getDisplayStatus() != lastDisplayStatus) {
                lastDisplayStatus = configuration.getDisplayStatus();
                keyboardParams.width = configuration.getWidth();
                if (lastDisplayStatus == 1 || lastDisplayStatus == 3) {
                    keyboardParams.x = 0;
                    keyboardParams.y = 0;
                    windowManager.updateViewLayout(keyboardView, keyboardParams);
                    return;
                }
            }

            if (lastDisplayStatus == 2) {
                if (AppState.screenRotation == 3) {
                    keyboardParams.x = 0;
                    keyboardParams.y = 0;
                } else {
                    keyboardParams.x = configuration.getNotchSize();
                    keyboardParams.y = 0;
                }
                windowManager.updateViewLayout(keyboardView, keyboardParams);
            }
        }

        @Override
        public void onIndexChanged(int index) {
            lastDisplayStatus = index;
        }
    };
}
