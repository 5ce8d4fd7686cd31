package com.dortabex.center.ui.widget.keys;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.DeviceInfo;
import com.dortabex.center.bean.GesturePoint;
import com.dortabex.center.bean.KeyMappingData;
import com.dortabex.center.business.network.ServerRule;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.inject.InjectGameManager;
import com.dortabex.center.ui.inject.InjectKeyManager;
import com.dortabex.center.ui.inject.KeyMappingManager;
import com.dortabex.center.ui.widget.KeyAdapterView;
import com.dortabex.center.ui.widget.KeyboardView;
import com.dortabex.center.ui.widget.SmallKeyView;
import com.dortabex.center.utils.GameSocketMessages;
import com.dortabex.center.utils.PackageTemplateManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The key-mapping edit window and the small-key overlay, opened the way the app opens them, in
 * virtual mode (no controller), with the API server stand-in taking the uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyEditWindowTest {

    private static final String PKG = "com.example.racer";

    @Rule
    public ServerRule rule = new ServerRule();

    private Context context;

    @Before
    public void setUp() {
        context = ZApplication.getAppContext();
        // no controller, as at a process start (an earlier test of this JVM may have left one)
        AppState.handleName = "";
        GattManager2.deviceMode = 0;
        DeviceInfo.subClass = 0;
        AppState.isInGame = false;
        InjectKeyManager.getInstance().init(context);
        AppState.gamePackage = PKG;
        InjectKeyManager.virtualRecommendMappings.put(PKG, InjectKeyManager.gson.fromJson(
                "{packName:'" + PKG + "',gameId:'101',gameName:'Racer',joystickTemplateList:[{templateName:'R',"
                        + "keyTemplate:{isShowKeyBtn:1,normalKeyList:[{keyName:'A',keyCode:96,"
                        + "multiFunctionKeyList:[{keyMode:1,position:{X:100,Y:200}}]}]}}]}", KeyMappingData.class));
    }

    @Test
    public void editWindowMovesAndSetsAKeyThenSavesAndUploadsIt() throws Exception {
        KeyAdapterView window = openEditWindow();
        View key = window.findViewWithTag("A");
        drag(key, 50, 30);
        drag(key, 0, 0);  // a tap opens the key's setting panel
        assertTrue(window.editing);
        window.findViewById(R.id.mode_separate).performClick();
        window.findViewById(R.id.separate_up).performClick();
        window.findViewById(R.id.btn_save).performClick();
        window.findViewById(R.id.dialog_ok).performClick();
        idle();
        assertNull(find(KeyAdapterView.class));

        KeyMappingData.MultiFunctionKey saved = firstKey(InjectKeyManager.virtualLastTemplates.get(PKG));
        assertEquals(150f, saved.getPosition().getX(), 0.01f);
        assertEquals(230f, saved.getPosition().getY(), 0.01f);
        assertEquals(9, saved.getKeyMode());
        assertEquals(1, saved.getSeparate());
        // the user's template went to the server, and the manager kept it once the server took it
        ServerRule.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return InjectKeyManager.virtualCustomMappings.containsKey(PKG);
            }
        });
        assertEquals(1, rule.server.calls("userkey").size());
        KeyMappingData.JoystickTemplate user = InjectKeyManager.virtualCustomMappings.get(PKG).getJoystickTemplateList().get(0);
        assertEquals(context.getString(R.string.my_template), user.getTemplateName());
        assertEquals(9, firstKey(user.getKeyTemplate()).getKeyMode());
    }

    @Test
    public void keyboardWindowEditsTheServerKeyboardTemplateAndUploadsItAsTheUsers() throws Exception {
        AppState.handleType = 2;  // a keyboard/mouse controller: the start key opens the keyboard window
        try {
            KeyMappingManager.getInstance().initialize(context);
            InjectGameManager.getInstance().initScale(false);  // as at a game start
            InjectGameManager.getInstance().loadKeyMouseMap(PKG, false);
            ServerRule.await(() -> KeyMappingManager.recommendMappings.containsKey(PKG));
            float x = firstKey(PackageTemplateManager.findFirstJoystickTemplate(
                    KeyMappingManager.recommendMappings, PKG)).getPosition().getX();
            GameSocketMessages.showAdapterWindow(PKG);
            idle();
            KeyboardView window = find(KeyboardView.class);
            drag(window.findViewWithTag("W"), 40, 0);
            window.findViewById(R.id.dialog_ok).performClick();
            idle();
            assertNull(find(KeyboardView.class));
            ServerRule.await(() -> rule.server.calls("userKeyMouseKey").size() == 1);
            assertEquals(x + 40, firstKey(KeyMappingManager.lastTemplates.get(PKG)).getPosition().getX(), 0.01f);
        } finally {
            AppState.handleType = 0;
        }
    }

    @Test
    public void closingWithoutSavingLeavesTheTemplatesAsTheyWere() {
        KeyAdapterView window = openEditWindow();
        drag(window.findViewWithTag("A"), 0, 0);
        // the start key first only closes the open panel, then the window
        GameSocketMessages.hideAdapterWindow();
        idle();
        assertTrue(!window.editing && find(KeyAdapterView.class) == window);
        drag(window.findViewWithTag("A"), 300, 0);
        GameSocketMessages.hideAdapterWindow();
        idle();
        assertNull(find(KeyAdapterView.class));
        assertNull(InjectKeyManager.virtualLastTemplates.get(PKG));
        assertEquals(100f, firstKey(PackageTemplateManager.findFirstJoystickTemplate(
                InjectKeyManager.virtualRecommendMappings, PKG)).getPosition().getX(), 0.01f);
        assertTrue(rule.server.calls("userkey").isEmpty());
    }

    @Test
    public void aRecordedGestureKeepsItsStrokesTimesAndDraggedOffset() {
        KeyAdapterView window = openEditWindow();
        drag(window.findViewWithTag("A"), 0, 0);
        window.findViewById(R.id.mode_gesture).performClick();
        window.findViewById(R.id.btn_save).performClick();
        View pad = window.findViewById(R.id.gesture_view);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 450, 300, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 500, 300, 0));
        window.findViewById(R.id.btn_save).performClick();  // recording ends; the point can be dragged
        drag(((ViewGroup) window.findViewById(R.id.index_layout)).getChildAt(0), 20, 10);
        window.findViewById(R.id.btn_back).performClick();
        window.findViewById(R.id.dialog_ok).performClick();

        KeyMappingData.MultiFunctionKey key = firstKey(InjectKeyManager.virtualLastTemplates.get(PKG));
        assertEquals(3, key.getKeyMode());
        List<GesturePoint> points = key.getGestureProp().getGestureList().get(0).getPosList();
        assertEquals(3, points.size());
        int[] actions = {0, 2, 1};
        long[] times = {0, 40, 100};
        for (int i = 0; i < 3; i++) {
            assertEquals(actions[i], points.get(i).getAction());
            assertEquals(times[i], points.get(i).getTime());
        }
        assertEquals(420f, points.get(0).getX(), 0.01f);
        assertEquals(310f, points.get(0).getY(), 0.01f);
    }

    @Test
    public void smallKeyOverlayShowsTheTemplatesKeysAtTheirPositions() {
        AppState.isInGame = true;
        PackageTemplateManager.showTemplateForPackage(PKG);
        idle();
        SmallKeyView overlay = find(SmallKeyView.class);
        View key = overlay.findViewWithTag("A");
        int half = context.getResources().getDimensionPixelSize(R.dimen.small_key_size) / 2;
        assertEquals(100f - half, key.getX(), 0.01f);
        assertEquals(200f - half, key.getY(), 0.01f);
    }

    private KeyAdapterView openEditWindow() {
        GameSocketMessages.showAdapterWindow(PKG);
        idle();
        return find(KeyAdapterView.class);
    }

    private <T extends View> T find(Class<T> type) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    /** A touch that goes down, moves by dx, dy and comes up there; 0, 0 is a tap. */
    private static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, dx, dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, dx, dy, 0));
    }

    private static KeyMappingData.MultiFunctionKey firstKey(KeyMappingData.KeyTemplate template) {
        return template.getNormalKeyList().get(0).getMultiFunctionKeyList().get(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
