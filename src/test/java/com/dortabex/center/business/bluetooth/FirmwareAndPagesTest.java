package com.dortabex.center.business.bluetooth;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.Screens;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.business.device.FirmwareManager;
import com.dortabex.center.business.network.ServerRule;
import com.dortabex.center.stub.GamepadStandIn;
import com.dortabex.center.ui.activity.FirmwareUpdateActivity;
import com.dortabex.center.ui.activity.PCHandleWebViewActivity;
import com.dortabex.center.ui.activity.SubActivity;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.gatt.GattTestSupport;
import com.dortabex.center.ui.service.DfuService;

import no.nordicsemi.android.dfu.DfuBaseService;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;

import static com.dortabex.center.ui.gatt.GattTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Firmware update through Nordic DFU, the controller lists from "handlelist", and the PC
 * controller page.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareAndPagesTest {
    @Rule
    public final Screens screens = new Screens();

    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noControllerYet() {
        GattTestSupport.noControllerYet();
    }

    @Test
    public void updateChecksDownloadsAndStartsDfuServiceWithTheFile() throws Exception {
        GamepadStandIn pad = new GamepadStandIn(app, "BETOP BD3IN");
        pad.connectHid(app);
        await(() -> "0D".equals(GattManager2.firmwareNumber) && "02".equals(GattManager2.chipNumber));
        Bundle args = new Bundle();
        args.putString("handleName", pad.name);
        args.putInt("connectType", 0);
        Activity page = screens.show(Robolectric.buildActivity(SubActivity.class, new Intent(app, SubActivity.class)
                .putExtra("fragment_type", 4183).putExtra("args", args)));
        // newbdn3 waits for the user to put the controller into update mode and press update.
        await(() -> page.findViewById(R.id.btn_retry_again).isEnabled()
                && page.findViewById(R.id.btn_retry_again).getVisibility() == android.view.View.VISIBLE);
        ShadowApplication shadowApp = shadowOf(app);
        // the app's start already started InjectService
        shadowApp.clearStartedServices();
        page.findViewById(R.id.btn_retry_again).performClick();
        await(() -> {
            pad.advertise("BETOP BD3IN OTA");
            return shadowApp.peekNextStartedService() != null;
        });
        Intent started = shadowApp.getNextStartedService();
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        Uri file = started.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI);
        assertTrue(new File(file.getPath()).length() > 0);
        assertEquals(GamepadStandIn.ADDRESS, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void bd3UpdateDownloadsTheCyacdAndRunsTheBootloaderSession() throws Exception {
        GamepadStandIn pad = new GamepadStandIn(app, "BETOP BD3IN");
        pad.chip = "03";
        pad.connectHid(app);
        // the link's own queries end with the mode; a user opens the update page later
        await(() -> "03".equals(GattManager2.getInstance().getChipNumber()) && GattManager2.deviceMode == pad.mode);
        // as DeviceView2 opens it for a BD3IN whose hardware version is neither "01" nor "02"
        Activity page = screens.show(Robolectric.buildActivity(FirmwareUpdateActivity.class,
                new Intent(app, FirmwareUpdateActivity.class).putExtra("handlerType", "bdn3")));
        TextView status = page.findViewById(R.id.tv_update_status);
        page.findViewById(R.id.btn_start_update).performClick();
        await(() -> !page.getString(R.string.ota_downloading).contentEquals(status.getText())
                && !FirmwareUpdateActivity.mFileupgradeStarted);
        assertEquals(page.getString(R.string.dfu_update_success), status.getText().toString());
        ProgressBar progress = page.findViewById(R.id.update_progress);
        assertEquals(100, progress.getProgress());
        // the same file with one data byte damaged: the device's row checksum no longer matches
        File cached = FirmwareManager.getInstance().getFirmwareFile("").listFiles((dir, n) -> n.endsWith(".cyacd"))[0];
        Files.write(cached.toPath(), "04A611930000\n:000000000401020305F2\n".getBytes());
        page.findViewById(R.id.btn_start_update).performClick();
        await(() -> !page.getString(R.string.ota_downloading).contentEquals(status.getText())
                && !FirmwareUpdateActivity.mFileupgradeStarted);
        assertEquals(page.getString(R.string.dfu_err_tips), status.getText().toString());
    }

    @Test
    public void controllerListComesFromHandlelist() throws Exception {
        Activity page = screens.show(Robolectric.buildActivity(SubActivity.class,
                new Intent(app, SubActivity.class).putExtra("fragment_type", 4182)));
        RecyclerView list = page.findViewById(R.id.rvBaseRecycler);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        // the type held back from the grid is offered below it
        RecyclerView.Adapter adapter = list.getAdapter();
        int footer = adapter.getItemCount() - 1;
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(footer));
        adapter.bindViewHolder(holder, footer);
        LinearLayout more = holder.itemView.findViewById(R.id.ll_secrows_more);
        assertEquals(1, more.getChildCount());
        assertEquals("Asura X1 gamepad", ((TextView) more.getChildAt(0).findViewById(R.id.tv_secrows_name)).getText().toString());
    }

    @Test
    public void pcControllerPageLoadsItsWebPage() throws Exception {
        AppState.handleName = "BEITONG T9 BFM";
        Activity page = screens.show(Robolectric.buildActivity(PCHandleWebViewActivity.class));
        WebView web = page.findViewById(R.id.pc_handle_webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(ServerConfig.handleUrl));
        // the page asks for the status before any controller has linked
        GattManager2.getInstance().statusCharacteristic = null;
        ((PCHandleWebViewActivity.JsBridge) shadowOf(web).getJavascriptInterface("JsOperation"))
                .pcHandleSendData("7320", "00");
    }
}
