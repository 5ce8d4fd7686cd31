package com.dortabex.center.business.otto;

/**
 * An app was installed.
 */
public class PackageInstallEvent extends BaseEvent {

    public final String packageName;

    public PackageInstallEvent(String packageName) {
        this.packageName = packageName;
    }
}
