// Stand-in of the outside library Google Play Billing (com.android.billingclient.api), written from
// the callers. It answers "unpaid": billing is unavailable, nothing is sold, no purchase exists.
// Only a test's own call (BillingClient.setTestPurchases) can make purchases appear.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The billing client. Without a test's purchases the billing service is unavailable on this
 * build: setup answers BILLING_UNAVAILABLE and every query answers the same with empty lists.
 * Results are delivered on the main thread, as the real client does.
 */
public class BillingClient {

    /** Response codes the callers compare with (BillingClient.BillingResponseCode). */
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_UNAVAILABLE = 4;
    static final int DEVELOPER_ERROR = 5;

    private static final String UNAVAILABLE_MESSAGE = "Billing is not available in this build";

    /** Purchases a test has placed, by sku type ("inapp", "subs"); null: no test state. */
    private static Map<String, List<Purchase>> testPurchases;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Test hook (not part of the real library): makes the service available and lists the given
     * purchases for the sku type. Only tests call it; {@link #resetTestState()} undoes it.
     */
    public static synchronized void setTestPurchases(String skuType, List<Purchase> purchases) {
        if (testPurchases == null) {
            testPurchases = new HashMap<String, List<Purchase>>();
        }
        testPurchases.put(skuType, new ArrayList<Purchase>(purchases));
    }

    /** Test hook: back to "billing unavailable". */
    public static synchronized void resetTestState() {
        testPurchases = null;
    }

    private static synchronized boolean isServiceAvailable() {
        return testPurchases != null;
    }

    private static synchronized List<Purchase> purchasesOf(String skuType) {
        List<Purchase> list = testPurchases == null ? null : testPurchases.get(skuType);
        return list == null ? new ArrayList<Purchase>() : new ArrayList<Purchase>(list);
    }

    private static BillingResult availabilityResult() {
        return isServiceAvailable()
                ? new BillingResult(OK, "")
                : new BillingResult(BILLING_UNAVAILABLE, UNAVAILABLE_MESSAGE);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        final BillingResult result = availabilityResult();
        connected = result.getResponseCode() == OK;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result);
            }
        });
    }

    public void endConnection() {
        connected = false;
        mainHandler.removeCallbacksAndMessages(null);
    }

    public boolean isReady() {
        return connected;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        BillingResult result = availabilityResult();
        if (result.getResponseCode() != OK) {
            return new Purchase.PurchasesResult(result, null);
        }
        return new Purchase.PurchasesResult(result, purchasesOf(skuType));
    }

    /** No product is for sale here: the list is empty (or billing is unavailable). */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final BillingResult result = availabilityResult();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result, Collections.<SkuDetails>emptyList());
            }
        });
    }

    /** Nothing can be bought: BILLING_UNAVAILABLE, or ITEM_UNAVAILABLE when a test made billing available. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isServiceAvailable()) {
            return new BillingResult(BILLING_UNAVAILABLE, UNAVAILABLE_MESSAGE);
        }
        if (params == null || params.getSkuDetails() == null) {
            return new BillingResult(DEVELOPER_ERROR, "SKU details are required");
        }
        return new BillingResult(ITEM_UNAVAILABLE, "The item is not for sale");
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(context, listener);
        }
    }
}
