/*
 * Hosts one fragment in the subContent container, chosen by the launch intent's "fragment_type"
 * and given either the "args" bundle or all intent extras. Back presses, activity results,
 * permission results and new intents are forwarded to the current fragment, and a BaseFragment can
 * intercept Back. A ThemeChangeEvent on the bus recreates the activity. The FloatWindow guide is
 * dismissed on resume and whenever the system closes dialogs.
 */
package com.dortabex.center.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import com.squareup.otto.Subscribe;
import com.dortabex.center.R;
import com.dortabex.center.application.LocaleHelper;
import com.dortabex.center.application.ThemeHelper;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.ThemeChangeEvent;
import com.dortabex.center.ui.fragment.FragmentFactory;
import com.dortabex.center.ui.fragment.base.BaseFragment;
import com.dortabex.center.ui.inject.FloatWindow;
import com.dortabex.center.utils.LogUtils2;

public class SubActivity extends FragmentActivity {

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private SystemDialogReceiver receiver;
    private String pageTag;
    private View bgLayout;

    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= 24) {
            super.attachBaseContext(LocaleHelper.wrapContext(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    public void setPageTag(String pageTag) {
        this.pageTag = pageTag;
    }

    public String getPageTag() {
        return pageTag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                // Dropping the saved support-fragment state keeps FragmentActivity from restoring
                // old fragments; handleLaunchIntent then builds a fresh one from the intent.
                savedInstanceState.remove("android:support:fragments");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onCreate(savedInstanceState);
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the navigation bar colour set later to
        // take effect.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The theme must be applied before setContentView inflates the layout, or the style would
        // not reach the views.
        applyTheme();
        setTransparentStatusBar();
        BusProvider.register(this);
        setContentView(R.layout.activity_sub);
        Intent intent = getIntent();
        handleLaunchIntent(intent);
        receiver = new SystemDialogReceiver();
        IntentFilter filter2 = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(receiver, filter2);
        initBgLayout();
        setNavigationBarColor();
    }

    private void initBgLayout() {
        bgLayout = findViewById(R.id.bglayout);
    }

    private void setNavigationBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.parseColor("#000000"));//底部导航栏设为黑色
        }
    }

    private void applyTheme() {
        setTheme(ThemeHelper.getDefaultThemeStyle());
    }

    /**
     * theme has been changed
     */
    @Subscribe
    public void refreshThemeSetting(ThemeChangeEvent event) {
        // recreate runs onCreate again, where applyTheme reads the new default theme.
        recreate();
    }

    protected void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.subContent);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFragment) {
            if (((BaseFragment) fragment).isInterceptBack()) {
                return;
            }
        }
        // showFragment never adds to the back stack, so with zero or one entry the activity
        // finishes instead of popping.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            // Exceptions from the default back handling are logged instead of crashing.
            try {
                super.onBackPressed();
            } catch (Exception e) {
                LogUtils2.logException(e);
            }
        }
    }

    /**
     * For example, fragment_type 5 with args {anim: true} shows fragment type 5 with slide
     * animations. Without "args", all extras are copied and the animation stays off. A missing
     * type defaults to 0.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        setIntent(intent);
        int fragmentType = intent.getIntExtra("fragment_type", 0);
        boolean isNeedAnim = false;
        Bundle param = intent.getBundleExtra("args");
        if (param != null) {
            isNeedAnim = param.getBoolean("anim");
        } else {
            param = new Bundle();
            //没有args时使用intent的全部extras
            if (intent.getExtras() != null) {
                param.putAll(intent.getExtras());
            }
        }
        showFragment(fragmentType, param, R.id.subContent, isNeedAnim);//显示fragment
    }

    protected void showFragment(int type, Bundle param, int container, boolean isNeedAnim) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (isNeedAnim) {
            ft.setCustomAnimations(R.anim.open_slide_in, R.anim.open_slide_out,
                    R.anim.close_slide_in, R.anim.close_slide_out);
        }
        // If the factory returns the instance already in the container, nothing is committed. A
        // null result commits an empty transaction.
        Fragment fo = FragmentFactory.getInstance().createFragment(type);
        Fragment fragWithId = fm.findFragmentById(container);
        if (fo == fragWithId) {
            return;
        }
        if (fo != null) {
            if (param != null) {
                fo.setArguments(param);
            }
            // The fragment tag is the type as a string, for example "5".
            ft.replace(container, fo, String.valueOf(type));
        }
        // commitAllowingStateLoss lets this run after state has been saved, at the cost of the
        // transaction not being restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            // Results are passed explicitly to whichever fragment currently occupies subContent.
            fragment.onActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Fragment fragment = getCurrentFragment();
        // Only a BaseFragment receives the new intent; it is not passed to setIntent here.
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).handleIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FloatWindow.getInstance().dismissGuide();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        BusProvider.unregister(this);
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS carries a "reason" extra. Any non-null reason dismisses the
     * FloatWindow guide, and the home key, recent apps and assist reasons get no further handling.
     */
    class SystemDialogReceiver extends BroadcastReceiver {
        final String reasonExtraKey = "reason";

        final String recentAppsReason = "recentapps";
        final String homeKeyReason = "homekey";
        final String assistReason = "assist";

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                final String systemDialogReason = intent.getStringExtra(reasonExtraKey);
                if (systemDialogReason != null) {
                    FloatWindow.getInstance().dismissGuide();
                    if (systemDialogReason.equals(homeKeyReason)) {// press HOME key to home

                    } else if (systemDialogReason.equals(recentAppsReason)) { // press long HOME key

                    } else if (assistReason.equals(systemDialogReason)) {

                    }
                }
            }
        }
    }

}
