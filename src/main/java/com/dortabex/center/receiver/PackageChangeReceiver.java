/*
 * Turns package install, replace and uninstall broadcasts into bus events carrying the package
 * name. An install or replace also makes MineGameManager refresh its game list.
 */
package com.dortabex.center.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortabex.center.business.device.MineGameManager;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.PackageInstallEvent;
import com.dortabex.center.business.otto.PackageUninstallEvent;

/**
 * 监听针对APP的安装和卸载监听
 */

public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry a "package:" URI, so the scheme-specific part is the bare
        // package name.
        final String packageName = intent.getData().getSchemeSpecificPart();
        final String action = intent.getAction();

        // 安装广播
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)
                || action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            MineGameManager.getInstance().refreshGames(true, null);
            BusProvider.post(new PackageInstallEvent(packageName));
        }

        // 卸载广播
        if (action.equals(Intent.ACTION_PACKAGE_REMOVED)
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            BusProvider.post(new PackageUninstallEvent(packageName));
        }

    }
}
