// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing): only the members this module calls.
package com.android.billingclient.api;

import java.util.List;

/** An owned purchase in the stand-in store. */
public class Purchase {
    final String type;
    private final String sku;
    private final String purchaseToken;
    private final String orderId;
    private final long purchaseTime;
    boolean acknowledged;

    Purchase(String sku, String type, String purchaseToken, String orderId, long purchaseTime) {
        this.sku = sku;
        this.type = type;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() { return sku; }

    public String getPurchaseToken() { return purchaseToken; }

    public String getOrderId() { return orderId; }

    public long getPurchaseTime() { return purchaseTime; }

    /** No payload is ever set through this module, so it is empty. */
    public String getDeveloperPayload() { return ""; }

    public boolean isAcknowledged() { return acknowledged; }

    /** The answer of BillingClient.queryPurchases. */
    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() { return billingResult; }

        public int getResponseCode() { return billingResult.getResponseCode(); }

        public List<Purchase> getPurchasesList() { return purchasesList; }
    }
}
