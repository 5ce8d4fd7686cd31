package com.dortabex.center.ui.inject;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.Configuration;
import com.dortabex.center.bean.KeyMappingData;
import com.dortabex.center.business.network.ServerRule;
import com.dortabex.center.ui.widget.ImageCompareView;
import com.dortabex.center.utils.KeyTemplateUtils;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The template rules the injector jobs rest on: coordinate adaptation, the gzip form, the merge
 * of local and server user templates, and the notch calibration of a screenshot compare.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateRulesTest {

    static final String GAME = "com.example.racer";

    @Rule
    public ServerRule rule = new ServerRule();

    private static KeyMappingData mapping(String templateName, float x, float y, int keyType) {
        String json = "{\"packName\":\"" + GAME + "\",\"gameId\":\"101\",\"gameName\":\"Racer\","
                + "\"joystickTemplateList\":[{\"templateName\":\"" + templateName + "\",\"keyTemplate\":{"
                + "\"packageName\":\"" + GAME + "\",\"normalKeyList\":[{\"keyName\":\"A\",\"multiFunctionKeyList\":"
                + "[{\"keyMode\":1,\"position\":{\"X\":" + x + ",\"Y\":" + y + ",\"keyType\":" + keyType + "}}]}]}}]}";
        return new Gson().fromJson(json, KeyMappingData.class);
    }

    private static KeyMappingData.Position position(KeyMappingData data) {
        return data.getJoystickTemplateList().get(0).getKeyTemplate().getNormalKeyList().get(0)
                .getMultiFunctionKeyList().get(0).getPosition();
    }

    @Test
    public void positionsAdaptToTheScreenByTheirAnchor() throws Exception {
        InjectKeyManager.getInstance().init(ZApplication.getAppContext());
        AppState.gamePackage = GAME;
        InjectGameManager.scaleY = 1440 / 1080f;
        Configuration config = ConfigStore.getInstance().getConfiguration(GAME);
        config.setWidth(3200);
        // left (0), right (1) and centre (2) anchors on a 3200x1440 screen
        float[][] cases = {{0, 100, 100 * 4 / 3f}, {1, 1820, 3200 - 100 * 4 / 3f}, {2, 960, 1600}};
        for (float[] c : cases) {
            KeyMappingData data = mapping("T", c[1], 540, (int) c[0]);
            InjectKeyManager.getInstance().prepareMappings(new ArrayList<>(Collections.singletonList(data)));
            assertEquals(c[2], position(data).getX(), 0.01f);
            assertEquals(720, position(data).getY(), 0.01f);
            assertEquals(InjectGameManager.scaleY, data.getJoystickTemplateList().get(0).getKeyTemplate().getyScale(), 0);
        }
        // the game's safe distance, 30 recorded at scale 1, moves a left-anchored key by 40 each time
        File offsets = new File(ZApplication.getAppContext().getFilesDir(), "dortabex/data" + InjectGameManager.recommendFileSuffix);
        Files.write(offsets.toPath(), ("{\"" + GAME + "\":{\"value\":30,\"yScale\":1.0}}").getBytes());
        InjectGameManager.getInstance().init();
        InjectGameManager.scaleY = 1440 / 1080f;
        for (int i = 0; i < 2; i++) {
            KeyMappingData data = mapping("T", 100, 540, 0);
            InjectKeyManager.getInstance().prepareMappings(new ArrayList<>(Collections.singletonList(data)));
            assertEquals(100 * 4 / 3f + 40, position(data).getX(), 0.01f);
        }
        Files.write(offsets.toPath(), "{}".getBytes());
        InjectGameManager.getInstance().init();
        // a default-size template keeps its coordinates, gesture points too
        KeyMappingData fixed = new Gson().fromJson(new Gson().toJson(mapping("T", 100, 540, 0))
                .replace("{\"packName\"", "{\"isDefaultSize\":\"1\",\"packName\""), KeyMappingData.class);
        List<KeyMappingData.MultiFunctionKey> keys = fixed.getJoystickTemplateList().get(0).getKeyTemplate()
                .getNormalKeyList().get(0).getMultiFunctionKeyList();
        keys.add(new Gson().fromJson("{\"keyMode\":3,\"gestureProp\":{\"gestureList\":[{\"keyType\":0,"
                + "\"posList\":[{\"x\":100,\"y\":540}]}]}}", KeyMappingData.MultiFunctionKey.class));
        InjectKeyManager.getInstance().prepareMappings(new ArrayList<>(Collections.singletonList(fixed)));
        assertEquals(100, position(fixed).getX(), 0.01f);
        assertEquals(100, keys.get(1).getGestureProp().getGestureList().get(0).getPosList().get(0).getX(), 0.01f);
    }

    @Test
    public void gzipFormCarriesUtf8TextOneBytePerChar() throws Exception {
        String text = "{\"gameName\":\"赛车\"}";
        String packed = KeyTemplateUtils.compressGzip(text);
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(packed.getBytes(StandardCharsets.ISO_8859_1)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            out.write(b);
        }
        assertEquals(text, new String(out.toByteArray(), StandardCharsets.UTF_8));
        assertEquals("", KeyTemplateUtils.compressGzip(""));
    }

    @Test
    public void savedUserTemplateComesBackAndMergesWithTheLocalOne() throws Exception {
        // as InjectService.onCreate: the screen scale first, then the templates
        InjectGameManager.getInstance().init();
        final InjectKeyManager keys = InjectKeyManager.getInstance();
        keys.init(ZApplication.getAppContext());
        KeyMappingData uploaded = mapping("Cloud", 100, 100, 0);
        final List<String> results = new ArrayList<>();
        InjectCallback callback = new InjectCallback() {
            @Override
            public void onSaved() {
                results.add("saved");
            }

            @Override
            public void onDeleted() {
                results.add("deleted");
            }

            @Override
            public void onFailed() {
                results.add("failed");
            }
        };
        keys.uploadMappingWithVirtual(false, GAME, "101", "Racer", new Gson().toJson(uploaded), callback, true);
        ServerRule.await(() -> results.contains("saved"));
        // locally the user has another template under another name
        InjectKeyManager.virtualCustomMappings.put(GAME, mapping("Mine", 200, 200, 0));
        final int uploads = rule.server.calls("userkey").size();
        keys.fetchRemote(true);
        ServerRule.await(() -> InjectKeyManager.virtualCustomMappings.get(GAME).getJoystickTemplateList().size() == 2
                && rule.server.calls("userkey").size() >= uploads + 2);
        List<KeyMappingData.JoystickTemplate> merged = InjectKeyManager.virtualCustomMappings.get(GAME).getJoystickTemplateList();
        assertEquals("Mine", merged.get(0).getTemplateName());
        assertEquals("Cloud", merged.get(1).getTemplateName());
        // deleted twice: the server's "nothing to delete" (1003) counts as deleted too
        for (int i = 1; i <= 2; i++) {
            final int replies = results.size() + 1;
            keys.uploadMappingWithVirtual(true, GAME, "101", "Racer", null, callback, true);
            ServerRule.await(() -> results.size() == replies);
            assertEquals("deleted", results.get(replies - 1));
        }
        assertTrue(!InjectKeyManager.virtualCustomMappings.containsKey(GAME));
    }

    @Test
    public void screenshotCompareSetsTheNotchStatusAndReturnsAResult() throws Exception {
        InjectKeyManager.getInstance().init(ZApplication.getAppContext());
        AppState.gamePackage = GAME;
        AppState.captureWidth = 1920;
        AppState.captureHeight = 1080;
        final List<Object> results = new ArrayList<>();
        ImageCompareView.CaptureCallback callback = new ImageCompareView.CaptureCallback() {
            @Override
            public void onCaptureStarted() {
            }

            @Override
            public void onCaptureSucceeded(ImageCompareView.CompareResult result) {
                results.add(result == null ? "none" : result);
            }
        };
        // a black corner: the system blacks out the notch (status 2); a lit one: status 1
        int[] colours = {Color.BLACK, Color.WHITE};
        int[] statuses = {2, 1};
        for (int i = 0; i < 2; i++) {
            Bitmap screen = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
            screen.eraseColor(colours[i]);
            final int expected = i + 1;
            InjectGameManager.getInstance().captureAndCompare(screen, 0, callback);
            assertEquals(statuses[i], ConfigStore.getInstance().getConfiguration(GAME).getDisplayStatus());
            ServerRule.await(() -> results.size() == expected);
        }
        // the game's template came from the server: the panel gets a result to mark
        assertTrue(results.get(1) instanceof ImageCompareView.CompareResult);
        // a keyboard controller and no server: the keyMouseMap request ends with no result
        AppState.handleName = "K1";
        System.setProperty(ServerConfig.SERVER_PROPERTY, "http://127.0.0.1:1/");
        try {
            InjectGameManager.getInstance().captureAndCompare(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888), 0, callback);
            ServerRule.await(() -> "none".equals(results.get(results.size() - 1)));
        } finally {
            AppState.handleName = "";
        }
    }
}
