// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing): only the members this module calls.
package com.android.billingclient.api;

/** Response code and debug message of one billing call. */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() { return responseCode; }

    public String getDebugMessage() { return debugMessage; }
}
