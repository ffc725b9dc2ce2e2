/*
 * Reads the installed package's version name and code once, in get, and formats them on request;
 * the build type decides whether the code is appended to the name.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Version of the installed package, read from its PackageInfo.
 */
public class BuildInfo {

    public enum BuildType {
        /** versionName followed by the versionCode, e.g. "1.0 (1)". */
        DEBUG,
        /** versionName alone. */
        RELEASE
    }

    private final String versionName;
    private final long versionCode;

    private BuildInfo(String versionName, long versionCode) {
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    public static BuildInfo get(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is read; older releases only offer the int field.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            return new BuildInfo(info.versionName, code);
        } catch (PackageManager.NameNotFoundException e) {
            // Package not found: the name is null and the code 0, so getVersion gives "" or, for
            // DEBUG, " (0)".
            return new BuildInfo(null, 0);
        }
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getVersion(BuildType type) {
        // A missing name is shown as empty text rather than "null".
        String name = versionName != null ? versionName : "";
        if (type == BuildType.DEBUG) {
            return name + " (" + versionCode + ")";
        }
        return name;
    }
}
