// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing): only the members this module calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the in-memory BillingStore. Like the real client, every listener is called on the main
 * looper; queryPurchases answers at once.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {}
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing, and build does not require it, unlike Google Play Billing 3.x, whose
         * build throws when enablePendingPurchases was not called.
         */
        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    private static BillingResult ok() { return new BillingResult(BillingResponseCode.OK, ""); }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready.");
    }

    public boolean isReady() { return ready; }

    /**
     * The connection always succeeds on the next main-looper turn and never reports a disconnect,
     * unlike the real client, which binds to the Play service and can fail.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(ok());
        });
    }

    /** Answers whether the flow started; its outcome goes to the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown and the activity is ignored: BillingStore decides the
        // outcome at once.
        if (!ready) return disconnected();
        if (params.skuDetails == null) return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "SKU details are required.");
        final List<Purchase> bought = new ArrayList<>();
        final BillingResult result = BillingStore.buy(params, bought);
        main.post(() -> listener.onPurchasesUpdated(result, bought.isEmpty() ? null : bought));
        return ok();
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final BillingResult result = ready ? ok() : disconnected();
        final List<SkuDetails> found = ready ? BillingStore.listings(params.type, params.skus) : null;
        main.post(() -> responseListener.onSkuDetailsResponse(result, found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(disconnected(), null);
        return new Purchase.PurchasesResult(ok(), BillingStore.owned(skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener responseListener) {
        final BillingResult result = ready ? ok() : disconnected();
        final List<PurchaseHistoryRecord> found = ready ? BillingStore.history(skuType) : null;
        main.post(() -> responseListener.onPurchaseHistoryResponse(result, found));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final BillingResult result = !ready ? disconnected() : BillingStore.remove(params.purchaseToken) ? ok()
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        main.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult result = !ready ? disconnected() : BillingStore.acknowledge(params.purchaseToken) ? ok()
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }
}
