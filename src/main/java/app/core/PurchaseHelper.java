package app.core;

import android.content.pm.PackageManager;

import com.velderex.receiver.app.VeldeRexAppImpl;

import licensing.LicenseResultCallback;
import licensing.LicenseServer;

/**
 * The in-app product, whether Play billing can be used on this device, and the licence check
 * against the licence server.
 */
public class PurchaseHelper {
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";
    private final VeldeRexAppImpl app;

    public PurchaseHelper(VeldeRexAppImpl app) {
        this.app = app;
    }

    /**
     * The in-app product that unlocks the full version.
     */
    public static String getSku(VeldeRexAppImpl app) {
        return app.getPackageName() + ".full";
    }

    /**
     * Billing goes through the Play Store: only store builds, and only when the Play Store app is
     * installed.
     */
    public static boolean isBillingAvailable(VeldeRexAppImpl app) {
        if (!DeviceProfile.isGooglePlay()) {
            return false;
        }
        try {
            app.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks the licence server whether this package is licensed; the answer goes to callback.
     */
    public void requestLicense(VeldeRexAppImpl context, LicenseResultCallback callback) {
        LicenseServer.checkAccess(context, context.getPackageName(), callback);
    }
}
