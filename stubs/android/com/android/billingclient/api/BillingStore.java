// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing): only the members this module calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-memory Play store behind the stand-in BillingClient, and its test-facing API. Empty until
 * a test adds listings or purchases; a billing flow buys only a SKU a test has let through.
 */
public final class BillingStore {
    private static final Map<String, SkuDetails> listings = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Map<String, PurchaseHistoryRecord> history = new LinkedHashMap<>();
    private static final Set<String> allowed = new HashSet<>();
    private static int count;

    private BillingStore() {}

    /** Lists a SKU from its Play JSON form (productId, type, price, price_amount_micros, ...). */
    public static synchronized SkuDetails addSkuDetails(String json) throws JSONException {
        SkuDetails details = new SkuDetails(json);
        listings.put(details.getSku(), details);
        return details;
    }

    /** Lists a SKU; subscriptionPeriod (e.g. "P1M") may be null for an in-app item. */
    public static SkuDetails addSkuDetails(String sku, String type, String price, long priceAmountMicros,
                                           String subscriptionPeriod) {
        try {
            return addSkuDetails(new JSONObject().put("productId", sku).put("type", type).put("title", sku)
                    .put("price", price).put("price_amount_micros", priceAmountMicros)
                    .put("price_currency_code", "USD").putOpt("subscriptionPeriod", subscriptionPeriod).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Lets billing flows for this SKU end in a purchase instead of USER_CANCELED. */
    public static synchronized void allowPurchase(String sku) {
        allowed.add(sku);
    }

    /** Adds an owned, unacknowledged purchase, as one made earlier on this account. */
    public static synchronized Purchase addPurchase(String sku, String type) {
        count++;
        Purchase purchase = new Purchase(sku, type, "token." + sku + "." + count, "GPA.0000-" + count,
                System.currentTimeMillis());
        owned.add(purchase);
        history.put(sku, new PurchaseHistoryRecord(purchase));
        return purchase;
    }

    /** Empties listings, purchases, history and allowed SKUs. */
    public static synchronized void clear() {
        listings.clear();
        owned.clear();
        history.clear();
        allowed.clear();
    }

    static synchronized List<SkuDetails> listings(String type, List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : listings.values()) {
            if (details.getType().equals(type) && skus.contains(details.getSku())) found.add(details);
        }
        return found;
    }

    static synchronized List<Purchase> owned(String type) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.type.equals(type)) found.add(purchase);
        }
        return found;
    }

    static synchronized List<PurchaseHistoryRecord> history(String type) {
        List<PurchaseHistoryRecord> found = new ArrayList<>();
        for (PurchaseHistoryRecord record : history.values()) {
            if (record.type.equals(type)) found.add(record);
        }
        return found;
    }

    /** Runs a billing flow: the response code, and the new purchase on OK. */
    static synchronized BillingResult buy(BillingFlowParams params, List<Purchase> out) {
        String sku = params.skuDetails.getSku();
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku)) {
                return new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            }
        }
        if (!allowed.contains(sku)) {
            return new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "User canceled.");
        }
        if (params.oldPurchaseToken != null) remove(params.oldPurchaseToken);
        out.add(addPurchase(sku, params.skuDetails.getType()));
        return new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }

    static synchronized boolean remove(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) return owned.remove(purchase);
        }
        return false;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase.acknowledged = true;
        }
        return false;
    }
}
