// Stand-in of the outside library Google Play Billing (com.android.billingclient.api), written from
// the callers. It answers "unpaid": billing is unavailable, nothing is sold, no purchase exists.
// Only a test's own call (BillingClient.setTestPurchases) can make purchases appear.
package com.android.billingclient.api;

import java.util.List;

/** One purchase: the store's signed JSON and its signature. */
public class Purchase {

    private final String originalJson;
    private final String signature;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    /** The result of BillingClient.queryPurchases. */
    public static class PurchasesResult {

        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }
    }
}
