// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing): only the members this module calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
