// Stand-in of the outside library Google Play Billing (com.android.billingclient.api), written from
// the callers. It answers "unpaid": billing is unavailable, nothing is sold, no purchase exists.
// Only a test's own call (BillingClient.setTestPurchases) can make purchases appear.
package com.android.billingclient.api;

/** Response code and debug message of a billing call. */
public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "BillingResult(" + responseCode + ", " + debugMessage + ")";
    }
}
