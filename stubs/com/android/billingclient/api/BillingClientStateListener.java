// Stand-in of the outside library Google Play Billing (com.android.billingclient.api), written from
// the callers. It answers "unpaid": billing is unavailable, nothing is sold, no purchase exists.
// Only a test's own call (BillingClient.setTestPurchases) can make purchases appear.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
