package com.dortabex.center.ui.gatt;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.robolectric.RuntimeEnvironment;

import com.dortabex.center.application.AppState;
import com.dortabex.center.bean.DeviceInfo;
import com.dortabex.center.Screens;
import com.dortabex.center.business.network.ServerRule;
import com.dortabex.center.stub.GamepadStandIn;
import com.dortabex.center.ui.activity.SubActivity;
import com.dortabex.center.ui.fragment.DfuUpdateFragment;
import com.dortabex.center.utils.ByteUtils;
import com.dortabex.center.utils.HandshakeProtocol;
import com.dortabex.center.utils.PacketSender;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dortabex.center.ui.gatt.GattTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The GATT protocol's parsing rules (replies on 7313, the PC handles' packet chunking) and the
 * custom OTA transfer of the update page against the gamepad stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GattProtocolTest {

    @Rule
    public ServerRule serverRule = new ServerRule();
    @Rule
    public final Screens screens = new Screens();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noControllerYet() {
        GattTestSupport.noControllerYet();
    }

    private void link(GamepadStandIn pad) throws Exception {
        pad.connectHid(app);
        await(() -> pad.name.equals(AppState.handleName) && GattManager2.getInstance().isConnected()
                && !TextUtils.isEmpty(GattManager2.serialNumber));
    }

    @Test
    public void repliesSetSubClassModeDeadZoneAndHardware() throws Exception {
        GamepadStandIn pad = new GamepadStandIn(app, "BETOP BD3IN");
        pad.mode = 4;
        pad.deadZone = -127;
        link(pad);
        // "PKL": byte 5 the sub class, bytes 6-9 the little-endian key mask.
        pad.send(new byte[]{0x12, 'P', 'K', 'L', 5, 3, 0x01, 0x00, 0x00, (byte) 0x80});
        pad.send(new byte[]{0x12, 'I', 'N', 'F', 5, 0, 1, 0, 0x0B, 0x01});
        // the dead zone is reset to 0.2 on link until the pad's reply comes
        await(() -> DeviceInfo.subClass == 3 && GattManager2.deviceMode == 4 && "0B".equals(GattManager2.hardwareNumber)
                && AppState.joystickDeadzone != 0.2f);
        assertEquals(0x80000001, DeviceInfo.supportKeys);
        assertEquals(-1f, AppState.joystickDeadzone, 0.001f);
        assertEquals("0B", GattManager2.getInstance().getHardwareNumber());
        assertEquals("01", GattManager2.getInstance().getChipNumber());
    }

    @Test
    public void longPacketsAreChunkedAndOnlyIntactOnesReassembled() {
        List<byte[]> sent = new ArrayList<>();
        List<byte[]> results = new ArrayList<>();
        PacketSender sender = new PacketSender();
        sender.setListener(new PacketSender.PacketListener() {
            @Override
            public void onSend(String tag, byte[] data) {
                sent.add(data);
            }

            @Override
            public void onResult(String tag, byte[] data) {
                results.add(data);
            }
        });
        byte[] payload = new byte[40];
        for (int i = 1; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        sender.send("7312", payload);
        assertEquals(3, sent.size());
        assertEquals(41, sent.get(0)[4]);
        for (byte[] chunk : sent) {
            sender.onReceive("7313", chunk);
        }
        assertEquals(1, results.size());
        assertArrayEquals(Arrays.copyOfRange(payload, 1, 40), Arrays.copyOfRange(results.get(0), 1, 40));

        sender.send("7312", payload);
        sent.get(4)[6] ^= 1;
        for (int i = 3; i < 6; i++) {
            sender.onReceive("7313", sent.get(i));
        }
        assertEquals("a damaged packet is dropped", 1, results.size());
        sender.onReceive("7312", new byte[]{1, 2});
        assertEquals("only 7313 is read", 1, results.size());
    }

    @Test
    public void customOtaTransferFromTheUpdatePageRunsAgainstTheStandIn() throws Exception {
        GamepadStandIn pad = new GamepadStandIn(app, "BEITONG A1N2 BFM");
        link(pad);
        // the link's own queries end with the mode; a user opens the update page later
        await(() -> GattManager2.deviceMode == pad.mode);
        byte[] firmware = new byte[512 * 1024 + 38 + 128];
        firmware[2] = (byte) 128;
        firmware[512 * 1024 + 2] = 64;
        File file = new File(app.getCacheDir(), "a1n2.bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(firmware);
        out.close();
        Bundle args = new Bundle();
        args.putString("handleName", pad.name);
        SubActivity page = screens.show(Robolectric.buildActivity(SubActivity.class, new Intent(app, SubActivity.class)
                .putExtra("fragment_type", 4183).putExtra("args", args)));
        // as the page does once the downloaded firmware is ready
        ((DfuUpdateFragment) page.getCurrentFragment()).onFirmwareFileReady(file);
        await(() -> pad.ota.finished);
        assertEquals(128, pad.ota.offsets[0]);
        assertEquals(64, pad.ota.offsets[1]);
    }

    @Test(timeout = 20000)
    public void otaTransferGivesUpWhenTheDeviceFallsSilent() {
        HandshakeProtocol transfer = new HandshakeProtocol();
        List<byte[]> sent = new ArrayList<>();
        transfer.setListener(new HandshakeProtocol.ProgressListener() {
            @Override
            public void onSend(String channel, byte[] data) {
                sent.add(data);
                // the device acknowledges both segment headers and the start, then answers nothing
                if (sent.size() <= 3) {
                    byte[] ack = {0x22, data[1], data[2], 76, 0x30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    byte[] body = Arrays.copyOfRange(ack, 1, 20);
                    ByteUtils.appendCrc(body, 18);
                    ack[19] = body[18];
                    transfer.onPacketReceived(ack);
                }
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        assertFalse(transfer.performHandshake(new byte[512 * 1024 + 38]));
        assertEquals("ten unanswered status polls", 13, sent.size());
    }
}
