package com.dortabex.center.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dortabex.center.R;
import com.dortabex.center.application.LocaleHelper;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ThemeHelper;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.LanguageChangeEvent;
import com.dortabex.center.business.otto.ThemeChangeEvent;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.CryptoUtils;
import com.dortabex.center.common.view.FileUtils;
import com.dortabex.center.common.view.HashUtils;
import com.dortabex.center.utils.GameSocketMessages;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The foundation's rules: one preference store under all its names, the token cipher and the
 * digests the server checks, the statistics folder read whole, the server address setting, and
 * theme and language choices that persist and tell the open screens.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationRulesTest {

    @Test
    public void oneStoreUnderEveryNameKeepsTypesAndDefaults() {
        // The injector's login is stored where GameSocketMessages wrote through AppPrefs; the
        // openGame report reads it through SettingsStore and decrypts it.
        String server = setServer("http://127.0.0.1:9/");
        try {
            GameSocketMessages.handleLoginAccount("1|player 一|secret");
        } finally {
            setServer(server);
        }
        assertEquals("player 一", CryptoUtils.decrypt(SettingsStore.getInstance().getString("key_account_name", "")));

        // put keeps the value's type: an int written by FirmwareManager is read back by getInt.
        SettingsStore.getInstance().put("handlegradid", 12);
        SettingsStore.getInstance().put("splash_img_path", "u");
        SettingsStore.getInstance().put("splash_img_path", null);
        assertEquals(12, SettingsStore.getInstance().getInt("handlegradid", 0));
        assertEquals("", SettingsStore.getInstance().get("splash_img_path", ""));
    }

    @Test
    public void cipherRoundTripsAndDigestsAreStable() {
        for (String text : new String[]{"", "a||7||", "账号 name||"}) {
            String sealed = CryptoUtils.encrypt(text);
            assertNotEquals(text, sealed);
            assertEquals(text, CryptoUtils.decrypt(sealed));
            assertEquals(text, CryptoUtils.decode(CryptoUtils.encode(text)));
        }
        // Nothing stored, or damaged text, decrypts to "" so the reports are still sent.
        assertEquals("", CryptoUtils.decrypt(""));
        assertEquals("", CryptoUtils.decrypt("not a cipher text"));

        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.hash("abc"));
        assertEquals(HashUtils.hash("http://x/a.png"), HashUtils.md5("http://x/a.png"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", CryptoUtils.digest("abc"));
    }

    @Test
    public void statisticsFolderIsReadWholeThenDeleted() {
        File dir = new File(ZApplication.getAppContext().getCacheDir(), "stats");
        FileUtils.writeFile("a,", true, new File(dir, "1.txt").getPath(), false);
        FileUtils.writeFile("b,", true, new File(dir, "2.txt").getPath(), false);
        FileUtils.writeFile("c,", true, new File(dir, "2.txt").getPath(), true);
        assertEquals("a,b,c,", FileUtils.readDir(dir));
        assertTrue(FileUtils.deleteDir(dir.getPath()));
        assertFalse(dir.exists());
        assertEquals("", FileUtils.readDir(dir));
    }

    @Test
    public void serverAddressFollowsTheSetting() {
        String server = setServer("http://127.0.0.1:8088");
        try {
            assertEquals("http://127.0.0.1:8088/api", ServerConfig.getPubApiUrl());
            setServer(null);
            assertEquals("https://api.gamehub.example/", ServerConfig.getBaseUrl());
        } finally {
            setServer(server);
        }
    }

    /** Points ServerConfig at url (null: no setting) and returns the setting it replaced. */
    private static String setServer(String url) {
        String before = System.getProperty(ServerConfig.SERVER_PROPERTY);
        if (url == null) {
            System.clearProperty(ServerConfig.SERVER_PROPERTY);
        } else {
            System.setProperty(ServerConfig.SERVER_PROPERTY, url);
        }
        return before;
    }

    public static class Screen {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onTheme(ThemeChangeEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onLanguage(LanguageChangeEvent event) {
            events.add(event);
        }
    }

    @Test
    public void themeAndLanguageChoicesPersistAndTellTheScreens() {
        Context context = ZApplication.getAppContext();
        assertEquals(ThemeHelper.THEME_RED, ThemeHelper.getDefaultTheme());
        Screen screen = new Screen();
        BusProvider.register(screen);
        try {
            ThemeHelper.setTheme(ThemeHelper.THEME_WHITE_BLUE);
            LocaleHelper.setLanguage(context, LocaleHelper.LANGUAGE_CHINESE);
        } finally {
            BusProvider.unregister(screen);
        }
        assertEquals(2, screen.events.size());
        assertTrue(screen.events.get(0) instanceof ThemeChangeEvent);
        assertTrue(screen.events.get(1) instanceof LanguageChangeEvent);

        assertEquals(ThemeHelper.THEME_WHITE_BLUE, ThemeHelper.getDefaultTheme());
        assertEquals(R.style.AppTheme_WhiteBlue, ThemeHelper.getDefaultThemeStyle());
        assertEquals(1, LocaleHelper.getLanguageCode(context));
        assertEquals("zh", LocaleHelper.wrapContext(context).getResources().getConfiguration().getLocales().get(0).getLanguage());
        LocaleHelper.setLanguage(context, LocaleHelper.LANGUAGE_ENGLISH);
        assertEquals("en", LocaleHelper.wrapContext(context).getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
