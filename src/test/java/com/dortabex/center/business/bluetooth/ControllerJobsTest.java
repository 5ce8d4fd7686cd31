package com.dortabex.center.business.bluetooth;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.Screens;
import com.dortabex.center.application.AppState;
import com.dortabex.center.business.network.ServerRule;
import com.dortabex.center.stub.GamepadStandIn;
import com.dortabex.center.ui.activity.CheckHandlerActivity;
import com.dortabex.center.ui.activity.SubActivity;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.gatt.GattTestSupport;
import com.dortabex.center.ui.widget.DeviceView2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static com.dortabex.center.ui.gatt.GattTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Controller jobs against the gamepad stand-in: HID detection, GATT link and device panel, the
 * scan page, the pair page (bond and timeout), and the key tester.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerJobsTest {
    @Rule
    public final Screens screens = new Screens();

    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noControllerYet() {
        GattTestSupport.noControllerYet();
    }

    private GamepadStandIn connectedPad() throws Exception {
        GamepadStandIn pad = new GamepadStandIn(app, "BETOP BD3IN");
        pad.connectHid(app);
        await(() -> pad.name.equals(AppState.handleName) && "0D".equals(GattManager2.firmwareNumber));
        return pad;
    }

    @Test
    public void hidControllerIsNamedAndPanelShowsNameBatteryFirmware() throws Exception {
        connectedPad();
        await(() -> "02".equals(GattManager2.getInstance().getChipNumber()));
        Activity activity = screens.show(Robolectric.buildActivity(Activity.class));
        DeviceView2 panel = new DeviceView2(activity, activity.getWindow().getDecorView());
        activity.setContentView(panel);
        await(() -> panel.findViewById(R.id.tv_device_battery).getVisibility() == View.VISIBLE
                && ((TextView) panel.findViewById(R.id.tv_device_battery)).getCompoundDrawables()[2] != null);
        assertEquals("BD3IN gamepad", ((TextView) panel.findViewById(R.id.tv_device_name)).getText().toString());
        assertTrue(((TextView) panel.findViewById(R.id.tv_device_version)).getText().toString().contains("13.3"));
    }

    @Test
    public void panelOffersServerFirmwareWithTheDevicesHexRawVersion() throws Exception {
        GamepadStandIn pad = new GamepadStandIn(app, "BETOP BD3IN");
        pad.raw = "0A";
        pad.connectHid(app);
        await(() -> "0A".equals(GattManager2.rawVersion) && "02".equals(GattManager2.getInstance().getChipNumber()));
        Activity activity = screens.show(Robolectric.buildActivity(Activity.class));
        DeviceView2 panel = new DeviceView2(activity, activity.getWindow().getDecorView());
        activity.setContentView(panel);
        TextView offer = panel.findViewById(R.id.tv_dfu_newVersion);
        await(() -> offer.getText().toString().contains("14.10"));
    }

    @Test
    public void scanPageFindsTheControllerAndOpensTheKeyTester() throws Exception {
        GamepadStandIn pad = new GamepadStandIn(app, "BETOP BD3IN");
        Activity page = screens.show(Robolectric.buildActivity(SubActivity.class,
                new Intent(app, SubActivity.class).putExtra("fragment_type", 4161)));
        await(() -> !shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        pad.advertise(pad.name);
        ShadowActivity shadowPage = shadowOf(page);
        await(() -> shadowPage.peekNextStartedActivityForResult() != null);
        assertEquals(CheckHandlerActivity.class.getName(),
                shadowPage.getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(GamepadStandIn.ADDRESS, GattManager2.getInstance().deviceAddress);
    }

    @Test
    public void pairPageBondsTheAdvertisedControllerOrShowsItsTimeoutPanel() throws Exception {
        GamepadStandIn pad = new GamepadStandIn(app, "BETOP BD3IN");
        Intent intent = new Intent(app, SubActivity.class).putExtra("fragment_type", 4118)
                .putExtra("identification", "BD3IN").putExtra("isFinish", true);
        Activity page = screens.show(Robolectric.buildActivity(SubActivity.class, intent));
        await(() -> !shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().isEmpty());
        pad.advertise(pad.name);
        await(() -> pad.device.getBondState() == BluetoothDevice.BOND_BONDED);

        Activity second = screens.show(Robolectric.buildActivity(SubActivity.class, intent));
        View timeout = second.findViewById(R.id.connect_timeout_view);
        await(() -> timeout.getVisibility() == View.VISIBLE);
        assertNotNull(page);
    }

    @Test
    public void keyTesterLightsKeyAndDpadViews() throws Exception {
        AppState.handleName = "BETOP BD3IN";
        CheckHandlerActivity tester = screens.show(Robolectric.buildActivity(CheckHandlerActivity.class));
        View keyA = tester.findViewById(R.id.key_a);
        tester.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(keyA.isSelected());
        tester.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(!keyA.isSelected());

        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, 1f);
        coords.setAxisValue(MotionEvent.AXIS_X, 0.8f);
        MotionEvent hat = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties,
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        assertTrue(tester.dispatchGenericMotionEvent(hat));
        assertTrue(tester.findViewById(R.id.key_dpad).isSelected());
    }
}
