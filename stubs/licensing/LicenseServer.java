// Stand-in for the licence server that PurchaseHelper.requestLicense asks (an LVL-style check): there is no server here, so it contacts no address and always refuses.
package licensing;

import android.content.Context;

public final class LicenseServer {
    /** The server's "not licensed" reply. */
    public static final int NOT_LICENSED = 0x0231;

    private LicenseServer() {
    }

    /**
     * Asks whether packageName is licensed on this device. The stand-in always answers
     * NOT_LICENSED.
     */
    public static void checkAccess(Context context, String packageName, LicenseResultCallback callback) {
        callback.onLicenseRejected(NOT_LICENSED);
    }
}
