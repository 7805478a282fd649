// Stand-in of the outside library Google Play Billing (com.android.billingclient.api), written from
// the callers. It answers "unpaid": billing is unavailable, nothing is sold, no purchase exists.
// Only a test's own call (BillingClient.setTestPurchases) can make purchases appear.
package com.android.billingclient.api;

public class BillingFlowParams {

    private final SkuDetails skuDetails;

    BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
