package licensing;

/**
 * Result of a licence check. The codes are those of the licence server's reply.
 */
public interface LicenseResultCallback {
    void onLicenseGranted(int responseCode);

    void onLicenseError(int responseCode);

    void onLicenseRejected(int responseCode);
}
