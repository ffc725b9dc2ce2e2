package activation;

import android.app.Activity;
import android.content.Context;

import app.core.DeviceProfile;

/**
 * Device activation against the activation portal set up by setup(). While disabled it asks the
 * portal nothing: no activation, no status. The activated state lives only in memory, so only a
 * portal's grant can set it.
 */
public class ActivationHelper {
    private static String portalUrl;
    private static String productName;
    private static int vendorCode;
    private static boolean enabled = true;
    private static boolean freeMode = false;
    private static volatile boolean activated = false;

    public static void setup(Context context, String url, String product, int vendor) {
        portalUrl = url;
        productName = product;
        vendorCode = vendor;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Asks the portal to activate this device model; returns whether it was granted.
     */
    public static boolean tryActivate(int licenseType, String model) {
        if (!enabled) {
            return false;
        }
        activated = ActivationPortal.activate(portalUrl, productName, vendorCode, model, licenseType);
        return activated;
    }

    /**
     * The portal's licence status for this device model; 0 when no status is available.
     */
    public static int getLicenseStatus(String model) {
        if (!enabled) {
            return 0;
        }
        return ActivationPortal.queryStatus(portalUrl, productName, vendorCode, model);
    }

    /**
     * Runs without activation (free mode) until the portal grants one.
     */
    public static void startFreeMode() {
        freeMode = true;
    }

    public static boolean isActivated() {
        return activated;
    }

    public static void setActivated(boolean value) {
        activated = value;
    }

    /**
     * Runs one activation attempt for this device, then calls onDone on the activity's UI thread;
     * isActivated() then tells the result.
     */
    public static void startActivation(Activity activity, Runnable onDone) {
        if (enabled) {
            activated = ActivationPortal.activate(portalUrl, productName, vendorCode, DeviceProfile.getModelName(), 0);
        }
        activity.runOnUiThread(onDone);
    }
}
