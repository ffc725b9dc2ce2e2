/*
 * Runs the license and purchase check on its own looper thread. requestLicenseCheck posts message
 * 100, and the handler then takes one of three paths. OEM devices try activation and read a
 * license state, which can disable features and exit the process. Devices with billing connect a
 * BillingClient, whose BillingSetupListener queries purchases. All other devices go through
 * startLicenseCheck, which branches on the build type. Results are stored in AppSettings and in
 * the licensed flag, which BillingSetupListener and the callbacks share; that flag means a check
 * has completed, since error paths set it too. The thread must be started before
 * requestLicenseCheck, because getHandler needs its looper.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.velderex.receiver.app.ActivationActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.lite.R;
import activation.ActivationHelper;
import licensing.LicenseResultCallback;

import java.util.ArrayList;
import java.util.List;

public class LicenseThread extends HandlerThread {
    /**
     * Both build flags are read once, when the class loads, and never change afterwards.
     */
    private static final boolean freeBuild = DeviceProfile.isFreeBuild();
    private static final boolean iapBuild = DeviceProfile.isDroidActivator();
    final AppSettings settings;
    /**
     * Package-private so that BillingSetupListener can set it. It becomes true on every completed
     * outcome, including errors, not only when a license is valid.
     */
    boolean licensed = false;
    private final VeldeRexAppImpl appContext;
    private final PurchaseHelper purchaseHelper;
    private final LicenseCallback licenseCallback;
    /**
     * Package-private so that BillingSetupListener can null it on disconnect, which lets
     * startBillingConnection build a fresh client.
     */
    BillingClient billingClient;
    private Handler handler;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener = (result, purchases) -> onPurchasesUpdated(result, purchases);
    private final BillingClientStateListener billingStateListener = new BillingSetupListener(this);

    public LicenseThread(Context context) {
        super("");
        appContext = (VeldeRexAppImpl) context.getApplicationContext();
        settings = appContext.getPrefs();
        purchaseHelper = new PurchaseHelper(appContext);
        licenseCallback = new LicenseCallback();
        ActivationHelper.setup(appContext, "http://www.activation-portal.example", "AirReceiver", DeviceProfile.getVendorCode());
        ActivationHelper.setEnabled(false);
    }

    /**
     * Called by the billing client after a purchase flow. A response code of 7 with no matching
     * purchase still stores a purchase state of 1, treating the item as owned.
     */
    private void onPurchasesUpdated(BillingResult result, List purchases) {
        Log.d("x", "onPurchasesUpdated: " + result);

        try {
            Purchase purchase = findOwnedPurchase(purchases);

            if (purchase != null) {
                handlePurchase(purchase);
            } else if (result.getResponseCode() == 7) {
                Log.d("x", "item already owned");
                settings.setPurchaseState(1);
            }
        } catch (Throwable e) {
            Log.e("x", "", e);
        }
    }

    /**
     * Activation is attempted until it succeeds once; after that, the saved flag skips it.
     */
    private void grantLicenseIfNeeded() {
        if (!settings.isActivationSaved() && ActivationHelper.tryActivate(100, DeviceProfile.getModelName())) {
            settings.setActivationSaved(true);
        }
    }

    /**
     * Shows the activation screen only when nothing is purchased, except in IAP builds, where it
     * is shown regardless. The new-task flag is needed because it is started from the application
     * context. Any launch error is ignored.
     */
    private void openActivation() {
        if (!settings.isPurchased() || iapBuild) {
            try {
                Intent intent = new Intent("com.velderex.receiver.ACTIVATION");
                intent.setClass(appContext, ActivationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appContext.startActivity(intent);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * A device without the vendor feature has its services and features switched off, and then the
     * process exits. Otherwise a reported status of 0 falls back to the stored one, and any other
     * status is saved. For example, a reported 0 with a stored -1 still leads to
     * startLicenseCheck.
     */
    private void checkOemVersion() {
        if (!DeviceProfile.hasVendorFeature()) {
            Log.e("x", "!!!AirReceiver OEM Version For " + DeviceProfile.getModelName() + " Invalid!!!");
            resetLicenseState();
            System.exit(-1);
        } else {
            int licenseState = ActivationHelper.getLicenseStatus(DeviceProfile.getModelName());
            // 0: no status reported, fall back to the stored one
            if (licenseState == 0) {
                licenseState = settings.getLicenseState();
            } else {
                settings.setLicenseState(licenseState);
            }

            if (licenseState == -1) {
                startLicenseCheck();
            }
        }
    }

    /**
     * Builds at most one client while the field is non-null. After a disconnect, the next check
     * builds and connects a new one.
     */
    private void startBillingConnection() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(appContext).enablePendingPurchases().setListener(purchasesListener).build();
            billingClient.startConnection(billingStateListener);
        }
    }

    private void onLicenseTick() {
    }

    /**
     * Free builds are licensed outright. IAP builds enter free mode and ask for activation if it
     * is missing. Other builds ask PurchaseHelper, whose answer arrives through LicenseCallback.
     */
    private void startLicenseCheck() {
        if (freeBuild) {
            settings.setLicensed(true);
        } else if (iapBuild) {
            ActivationHelper.startFreeMode();
            licensed = true;
            if (!ActivationHelper.isActivated()) {
                openActivation();
            }
        } else {
            purchaseHelper.requestLicense(appContext, licenseCallback);
        }
    }

    /**
     * Creates the handler lazily under a lock, so only one is ever made. HandlerThread.getLooper
     * blocks until the started thread has its looper ready.
     */
    private synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(getLooper(), messageCallback);
        }
        return handler;
    }

    /**
     * Returns the first purchase where any listed SKU equals the app's SKU, ignoring case; a SKU
     * of "pro" matches ["PRO"], for example. Returns null for a null list or when nothing matches.
     */
    final Purchase findOwnedPurchase(List purchases) {
        String sku = PurchaseHelper.getSku(appContext);

        if (purchases == null) {
            return null;
        }

        for (Object _purchase : purchases) {
            Purchase purchase = (Purchase) _purchase;
            ArrayList skus = purchase.getSkus();
            int size = skus.size();

            for (int i = 0; i < size; i++) {
                if (sku.equalsIgnoreCase((String) skus.get(i))) {
                    return purchase;
                }
            }
        }

        return null;
    }

    /**
     * Matches SKU details to the app's SKU the same way findOwnedPurchase does, ignoring case and
     * returning null when none match.
     */
    private SkuDetails findOwnedSku(List skuDetailsList) {
        String sku = PurchaseHelper.getSku(appContext);

        if (skuDetailsList == null) {
            return null;
        }

        for (Object _skuDetails : skuDetailsList) {
            SkuDetails skuDetails = (SkuDetails) _skuDetails;

            if (sku.equalsIgnoreCase(skuDetails.getSku())) {
                return skuDetails;
            }
        }

        return null;
    }

    /**
     * Does nothing without a client or a purchase. A completed purchase (state 1) that has not
     * been acknowledged gets acknowledged, as the Play billing library requires; the result of
     * that call is ignored. Any other state, such as a pending one, stores 0.
     */
    final void handlePurchase(Purchase purchase) {
        Log.d("x", "handlePurchase: " + purchase);
        if (billingClient != null && purchase != null) {
            if (!purchase.isAcknowledged() && purchase.getPurchaseState() == 1) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(params, result -> {

                });
            }

            if (purchase.getPurchaseState() == 1) {
                settings.setPurchaseState(1);
            } else {
                settings.setPurchaseState(0);
            }
        }
    }

    public boolean isLicensed() {
        return licensed;
    }

    /**
     * IAP builds report activation status; all other builds report the stored purchase flag.
     */
    public boolean isPurchased() {
        if (iapBuild) {
            return ActivationHelper.isActivated();
        }

        return settings.isPurchased();
    }

    /**
     * Works only after a check has completed and while a client exists. The client is checked
     * again inside the callback because a disconnect may null it meanwhile. A launch response of 7
     * is stored as already purchased.
     */
    public void purchaseProduct(Activity activity) {
        if (billingClient != null && licensed) {
            String sku = PurchaseHelper.getSku(appContext);
            List skuList = new ArrayList();
            skuList.add(sku);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType("inapp");
            billingClient.querySkuDetailsAsync(params.build(), (result, skuDetailsList) -> {
                if (billingClient != null) {
                    SkuDetails skuDetails = findOwnedSku(skuDetailsList);

                    if (skuDetails != null) {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        if (billingClient.launchBillingFlow(activity, flowParams).getResponseCode() == 7) {
                            Log.d("x", "item already owned");
                            settings.setPurchaseState(1);
                        }
                    }
                }
            });
        }
    }

    /**
     * Only queues the check; all the work runs on this thread's looper.
     */
    public void requestLicenseCheck() {
        getHandler().sendEmptyMessage(100);
    }

    /**
     * Stops the receiver service and turns off auto-start and every streaming feature in settings.
     */
    public void resetLicenseState() {
        appContext.stopAirReceiverService();
        settings.setAutoStartEnabled(false);
        settings.setAirPlayEnabled(false);
        settings.setDlnaRendererEnabled(false);
        settings.setMirroringEnabled(false);
        settings.setChromecastEnabled(false);
    }

    public boolean isIapBuild() {
        return iapBuild;
    }

    /**
     * Acts only on message 100, and swallows every exception so the looper keeps running.
     * Returning true marks each message as handled.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                if (msg.what == 100) {
                    onLicenseTick();

                    if (DeviceProfile.isOemDevice()) {
                        grantLicenseIfNeeded();
                        checkOemVersion();
                    } else {
                        if (PurchaseHelper.isBillingAvailable(appContext)) {
                            startBillingConnection();
                        } else {
                            startLicenseCheck();
                        }
                    }
                }
            } catch (Throwable ignore) {

            }

            return true;
        }
    };

    /**
     * Each outcome marks the check finished. The response code decides whether the stored license
     * flag is cleared and the user is told.
     */
    private class LicenseCallback implements LicenseResultCallback {
        @Override
        public void onLicenseGranted(int responseCode) {
            licensed = true;
            settings.setLicensed(true);
        }

        @Override
        public void onLicenseError(int responseCode) {
            licensed = true;

            // A response code of 4 leaves the stored license state as it was.
            if (responseCode != 4) {
                settings.setLicensed(false);
                Toast.makeText(appContext, R.string.license_invalid, Toast.LENGTH_LONG).show();

                if (!settings.isPurchased()) {
                    openActivation();
                }
            }
        }

        @Override
        public void onLicenseRejected(int responseCode) {
            licensed = true;

            // Code 291 with retries allowed leaves the state unchanged; any other rejection clears
            // the license and may open activation.
            if (responseCode != 291
                    || !settings.isRetryAllowed()) {
                settings.setLicensed(false);
                Toast.makeText(appContext, R.string.license_invalid, Toast.LENGTH_LONG).show();

                if (!settings.isPurchased()) {
                    openActivation();
                }
            }
        }
    }
}
