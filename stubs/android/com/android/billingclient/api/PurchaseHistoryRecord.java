// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing): only the members this module calls.
package com.android.billingclient.api;

/** The most recent purchase of a SKU, kept after it is consumed. */
public class PurchaseHistoryRecord {
    final String type;
    private final String sku;
    private final String purchaseToken;
    private final long purchaseTime;

    PurchaseHistoryRecord(Purchase purchase) {
        type = purchase.type;
        sku = purchase.getSku();
        purchaseToken = purchase.getPurchaseToken();
        purchaseTime = purchase.getPurchaseTime();
    }

    public String getSku() { return sku; }

    public String getPurchaseToken() { return purchaseToken; }

    public long getPurchaseTime() { return purchaseTime; }

    public String getDeveloperPayload() { return ""; }
}
