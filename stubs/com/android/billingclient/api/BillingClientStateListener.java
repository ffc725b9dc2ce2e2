// Stand-in for the Google Play Billing Library 4.x (com.android.billingclient.api), which is not available here: it answers unpaid (no purchases, no products, purchase flows end with BILLING_UNAVAILABLE).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
