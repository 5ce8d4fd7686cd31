package com.dortabex.center.business.otto;

/**
 * An app was removed.
 */
public class PackageUninstallEvent extends BaseEvent {

    public final String packageName;

    public PackageUninstallEvent(String packageName) {
        this.packageName = packageName;
    }
}
