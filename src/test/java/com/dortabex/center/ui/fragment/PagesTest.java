package com.dortabex.center.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.Screens;
import com.dortabex.center.application.LocaleHelper;
import com.dortabex.center.application.ThemeHelper;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.LanguageChangeEvent;
import com.dortabex.center.business.network.ServerRule;
import com.dortabex.center.business.otto.ThemeChangeEvent;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.stub.InjectorStandIn;
import com.dortabex.center.ui.activity.CheckConnectActivity;
import com.dortabex.center.ui.activity.MainActivity;
import com.dortabex.center.ui.activity.SubActivity;
import com.dortabex.center.ui.activity.WebViewActivity;
import com.dortabex.center.ui.inject.InjectGameManager;
import com.dortabex.center.ui.inject.SocketClient;
import com.dortabex.center.ui.service.InjectService;
import com.dortabex.center.ui.widget.AddGameItemView;
import com.dortabex.center.ui.widget.MineGameItem;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.dortabex.center.ui.gatt.GattTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4-9: my games, adding and removing a game, the settings rows, theme, language and the
 * activation tutorial.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    @Rule
    public final Screens screens = new Screens();
    private static final String GAME = "com.example.racing";
    @Rule
    public ServerRule rule = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onTheme(ThemeChangeEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onLanguage(LanguageChangeEvent event) {
        events.add(event);
    }

    private void installGame() throws Exception {
        installGame(GAME, "Racing");
    }

    private void installGame(String game, String name) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = game;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = game;
        info.applicationInfo.nonLocalizedLabel = name;
        pm.installPackage(info);
        ComponentName main = new ComponentName(game, game + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private SubActivity open(int type) {
        return screens.show(Robolectric.buildActivity(SubActivity.class, PageNavigator.createIntent(app, type, null)));
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static AddGameItemView appRow(RecyclerView list) {
        layout(list);
        return (AddGameItemView) list.findViewHolderForAdapterPosition(1).itemView;
    }

    @Test
    public void addGameAddsAndRemovesAnInstalledApp() throws Exception {
        installGame();
        SubActivity page = open(4169);
        final RecyclerView list = page.findViewById(R.id.rvBaseRecycler);
        // Row 0 is the header, then one row per installed app.
        await(() -> list.getAdapter().getItemCount() == 2);
        // The page loads again 200 ms after it resumes; let that settle too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await(() -> list.getAdapter().getItemCount() == 2);
        appRow(list).addButton.performClick();
        assertTrue(InjectGameManager.getInstance().getMineGame().getInfos().containsKey(GAME));
        // the add is reported to the server, the game last
        await(() -> rule.server.calls("localGame").size() == 1);
        List<String> report = rule.server.calls("localGame").get(0).params;
        assertEquals(GAME, report.get(report.size() - 1));
        assertEquals(page.getString(R.string.remove), appRow(list).addButton.getText().toString());
        appRow(list).addButton.performClick();
        assertTrue(!InjectGameManager.getInstance().getMineGame().getInfos().containsKey(GAME));
    }

    @Test
    public void gameSearchFromTheAddPageFiltersAppsByName() throws Exception {
        installGame();
        installGame("com.example.chess", "Chess");
        SubActivity page = open(4169);
        page.findViewById(R.id.ivSearch).performClick();
        SubActivity search = screens.show(Robolectric.buildActivity(SubActivity.class, shadowOf(page).getNextStartedActivity()));
        final RecyclerView list = search.findViewById(R.id.rvBaseRecycler);
        // no header here: both apps, then the one whose name has the text
        await(() -> list.getAdapter().getItemCount() == 2);
        ((EditText) search.findViewById(R.id.etSearch)).setText("RAC");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await(() -> list.getAdapter().getItemCount() == 1);
        layout(list);
        assertEquals("Racing", ((AddGameItemView) list.findViewHolderForAdapterPosition(0).itemView).nameText.getText().toString());
    }

    @Test
    public void gamesTabListsAddedGamesAndSaysSoWhenEmpty() throws Exception {
        SettingsStore.getInstance().putBoolean("first_enter", false);
        SubActivity page = open(4163);
        final View empty = page.findViewById(R.id.tv_empty_games);
        await(() -> empty.getVisibility() == View.VISIBLE);

        installGame();
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(GAME, 0);
        InjectGameManager.getInstance().addAppInfo(info);
        page.findViewById(R.id.tv_add_game).performClick();
        assertEquals(4169, shadowOf(page).getNextStartedActivity().getIntExtra("fragment_type", 0));
        final RecyclerView list = page.findViewById(R.id.rvBaseRecycler);
        MappingFragment games = (MappingFragment) page.getCurrentFragment();
        games.onResume();
        await(() -> list.getAdapter().getItemCount() == 1);
        layout(list);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView instanceof MineGameItem);
        assertEquals(View.GONE, empty.getVisibility());
        // Open: with no controller and the virtual pad on, the game goes to the connect check
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_item_down1).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckConnectActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(GAME, opened.getStringExtra("pkg"));

        // With the injector linked, a second game is added, then its package is removed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        InjectorStandIn injector = new InjectorStandIn(InjectorStandIn.PORT, 312);
        Robolectric.buildService(InjectService.class).create().startCommand(0, 1);
        await(() -> !injector.received("Client_PkgName#").isEmpty());
        installGame("com.example.chess", "Chess");
        InjectGameManager.getInstance().addAppInfo(app.getPackageManager().getApplicationInfo("com.example.chess", 0));
        games.onResume();
        await(() -> list.getAdapter().getItemCount() == 2 && lastGames(injector).size() == 2);
        layout(list);
        shadowOf(app.getPackageManager()).removePackage("com.example.chess");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.chess")));
        await(() -> list.getAdapter().getItemCount() == 1 && lastGames(injector).equals(Collections.singletonList(GAME)));
        injector.stop();
        await(() -> !SocketClient.isConnect);
        InjectGameManager.getInstance().removeAppInfo(info);
    }

    private static List<String> lastGames(InjectorStandIn injector) {
        List<JsonObject> sent = injector.received("set_game");
        return InjectorStandIn.games(sent.get(sent.size() - 1));
    }

    @Test
    public void settingsRowsOpenTheirPages() {
        SettingsStore.getInstance().putBoolean("first_enter", false);
        // Granted at install on a device (targetSdk 28).
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        MainActivity main = screens.show(Robolectric.buildActivity(MainActivity.class));
        main.findViewById(R.id.rl_setting).performClick();
        main.getSupportFragmentManager().executePendingTransactions();

        main.findViewById(R.id.user_agreement_setting).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").startsWith("https://"));
        main.findViewById(R.id.language_setting).performClick();
        assertEquals(4177, shadowOf(main).getNextStartedActivity().getIntExtra("fragment_type", 0));
        main.findViewById(R.id.theme_setting).performClick();
        assertEquals(4176, shadowOf(main).getNextStartedActivity().getIntExtra("fragment_type", 0));
        main.findViewById(R.id.setting_usb).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());

        WebViewActivity agreement = screens.show(Robolectric.buildActivity(WebViewActivity.class, web));
        assertEquals(web.getStringExtra("url"), shadowOf((android.webkit.WebView) agreement.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(main.getText(R.string.terms_user).toString(),
                ((TextView) agreement.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void appliedThemeIsStoredAnnouncedAndUsedByNewScreens() {
        BusProvider.register(this);
        SubActivity page = open(4176);
        page.findViewById(R.id.tab3).performClick();
        page.findViewById(R.id.tv_apply).performClick();
        BusProvider.unregister(this);
        assertEquals(ThemeHelper.THEME_WHITE_BLUE, ThemeHelper.getDefaultTheme());
        assertTrue(events.get(0) instanceof ThemeChangeEvent);

        SubActivity next = open(4185);
        TypedValue primary = new TypedValue();
        next.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(next.getResources().getColor(R.color.main_primary_blue), primary.data);
    }

    @Test
    public void chosenLanguageIsStoredAnnouncedAndFollowed() {
        BusProvider.register(this);
        SubActivity page = open(4177);
        page.findViewById(R.id.language_zh).performClick();
        BusProvider.unregister(this);
        assertEquals(LocaleHelper.LANGUAGE_CHINESE, LocaleHelper.getLanguageCode(app));
        assertTrue(events.get(0) instanceof LanguageChangeEvent);
        assertEquals("我的游戏", LocaleHelper.wrapContext(app).getString(R.string.tab_games));
    }

    @Test
    public void tutorialAsksToActivateMappingWhileTheServiceIsDown() {
        SubActivity page = open(4180);
        assertEquals(page.getString(R.string.mapping_activate),
                ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
    }
}
