// Stand-in for the device activation portal server that ActivationHelper talks to: there is no portal here, so it contacts no address and always refuses (never activated, not licensed).
package activation;

public final class ActivationPortal {
    /** Status reply: the device holds no licence. */
    public static final int STATUS_NOT_LICENSED = -1;

    private ActivationPortal() {
    }

    /**
     * Asks the portal at url to activate product for this device. The stand-in always refuses.
     */
    public static boolean activate(String url, String product, int vendorCode, String model, int licenseType) {
        return false;
    }

    /**
     * Asks the portal at url for the licence status of this device. The stand-in always answers
     * STATUS_NOT_LICENSED.
     */
    public static int queryStatus(String url, String product, int vendorCode, String model) {
        return STATUS_NOT_LICENSED;
    }
}
