// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing): only the members this module calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A store listing, read from its Play JSON form. Optional fields answer null when absent. */
public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        json = new JSONObject(jsonSkuDetails);
    }

    private String optional(String key) { return json.has(key) ? json.optString(key) : null; }

    public String getOriginalJson() { return originalJson; }

    public String getSku() { return json.optString("productId"); }

    public String getType() { return json.optString("type"); }

    public String getTitle() { return json.optString("title"); }

    public String getDescription() { return json.optString("description"); }

    public String getPrice() { return json.optString("price"); }

    public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }

    public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }

    /** The price before any discount; the price itself when there is none. */
    public String getOriginalPrice() { return json.has("original_price") ? json.optString("original_price") : getPrice(); }

    public long getOriginalPriceAmountMicros() {
        return json.has("original_price_micros") ? json.optLong("original_price_micros") : getPriceAmountMicros();
    }

    public String getSubscriptionPeriod() { return optional("subscriptionPeriod"); }

    public String getFreeTrialPeriod() { return optional("freeTrialPeriod"); }

    public String getIntroductoryPrice() { return optional("introductoryPrice"); }

    public long getIntroductoryPriceAmountMicros() { return json.optLong("introductoryPriceAmountMicros"); }

    public int getIntroductoryPriceCycles() { return json.optInt("introductoryPriceCycles"); }

    public String getIntroductoryPricePeriod() { return optional("introductoryPricePeriod"); }

    public String getIconUrl() { return optional("iconUrl"); }
}
