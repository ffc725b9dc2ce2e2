/*
 * Handles the billing client's connection events for a LicenseThread, reading and writing that
 * thread's billingClient, licensed flag and settings directly. When setup finishes, it queries
 * in-app purchases and hands the matching one to handlePurchase, or stores a purchase state of -1
 * if none matches. When the connection drops, it clears the client so that
 * LicenseThread.startBillingConnection builds a new one on the next check.
 */
package app.core;

import android.util.Log;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

class BillingSetupListener implements BillingClientStateListener {

    final LicenseThread thread;

    BillingSetupListener(LicenseThread thread) {
        this.thread = thread;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        try {
            Log.d("x", "onBillingSetupFinished: " + result);

            // The client is null after a disconnect; the check is then marked finished without a
            // purchase query.
            if (thread.billingClient == null) {
                thread.licensed = true;
                return;
            }

            final BillingSetupListener listener = BillingSetupListener.this;
            listener.thread.billingClient.queryPurchasesAsync("inapp", (billingResult, purchases) -> {
                Purchase purchase = listener.thread.findOwnedPurchase(purchases);

                if (purchase != null) {
                    listener.thread.handlePurchase(purchase);
                } else {
                    listener.thread.settings.setPurchaseState(-1);
                }

                // Set only after the purchase state has been stored, whether or not a purchase
                // matched.
                listener.thread.licensed = true;
            });
        } catch (Throwable e) {
            // Any failure falls back to the no-purchase state of -1 and still marks the check
            // finished.
            Log.e("x", "", e);
            thread.settings.setPurchaseState(-1);
            thread.licensed = true;
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d("x", "onBillingServiceDisconnected: ");
        thread.billingClient = null;
    }
}
