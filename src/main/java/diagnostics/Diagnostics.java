/*
 * Logs one line at start-up with the package name, its version, the device maker and model, the
 * API level and DeviceProfile's vendor code; later calls return at once.
 */
package diagnostics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import app.core.DeviceProfile;
import logging.Logger2;

/**
 * Start-up diagnostics: logs the app version, the device and the build's vendor once.
 */
public final class Diagnostics {
    private static final String TAG = "Diagnostics";
    private static boolean initialized;

    private Diagnostics() {
    }

    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        // The flag is set before the work, so a failure does not lead to another attempt.
        initialized = true;
        String version = "?";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (Throwable e) {
            Logger2.debug(TAG, "package info", e);
        }
        Logger2.info(TAG, context.getPackageName() + " " + version
                + " on " + Build.MANUFACTURER + " " + Build.MODEL
                + ", API " + Build.VERSION.SDK_INT
                + ", vendor code " + DeviceProfile.getVendorCode());
    }
}
