// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing): only the members this module calls.
package com.android.billingclient.api;

public final class BillingFlowParams {
    SkuDetails skuDetails;
    String oldSku;
    String oldPurchaseToken;
    int prorationMode;

    public static Builder newBuilder() { return new Builder(); }

    public static final class ProrationMode {
        public static final int IMMEDIATE_WITH_TIME_PRORATION = 1;

        private ProrationMode() {}
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        /** The subscription being replaced, by its SKU and purchase token. */
        public Builder setOldSku(String oldSku, String purchaseToken) {
            params.oldSku = oldSku;
            params.oldPurchaseToken = purchaseToken;
            return this;
        }

        public Builder setReplaceSkusProrationMode(int prorationMode) {
            params.prorationMode = prorationMode;
            return this;
        }

        public BillingFlowParams build() { return params; }
    }
}
