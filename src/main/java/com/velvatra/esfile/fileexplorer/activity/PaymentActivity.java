/*
 * Runs the premium upgrade screen. It connects a BillingClient, loads the product catalog from the
 * license server and queries SKU prices, then offers a yearly subscription, a one-time purchase, a
 * free trial or a promo code. Purchases from the billing listener, and owned purchases found by
 * restorePurchases, go through verifyPurchase into HandlePurchaseTask, which submits them to the
 * license server and saves the returned license; RedeemCouponTask does the same for promo codes.
 * Shared state includes skuDetailsSet (set only after a full SKU query), pendingPurchase (kept for
 * retry) and the discount flags that choose which SKUs are shown and bought. The order is
 * onCreate, then onBillingSetupFinished, then refreshPremiumState, which either shows the premium
 * panel or starts product loading and a silent restore. Failures at each stage become local error
 * codes that showError turns into a snackbar or the error panel.
 */
package com.velvatra.esfile.fileexplorer.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.async.LocalBroadcaster;
import com.velvatra.esfile.fileexplorer.async.PreferenceFlags;
import com.velvatra.esfile.fileexplorer.dialog.PromoCodeDialog;
import com.velvatra.esfile.fileexplorer.license.components.LicenseSerializer;
import com.velvatra.esfile.fileexplorer.license.components.LicenseServerClient;
import com.velvatra.esfile.fileexplorer.license.datatypes.LicenseByCoupon;
import com.velvatra.esfile.fileexplorer.license.datatypes.ProductCatalogImpl;
import com.velvatra.esfile.fileexplorer.billing.LicenseManager;
import com.velvatra.esfile.fileexplorer.payment.model.ProductCatalog;
import com.velvatra.esfile.fileexplorer.user.AdsConfig;
import com.velvatra.esfile.fileexplorer.user.ProStatus;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseToken;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductId;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import lib.market.app.iap.billing.exceptions.BillingException;
import lib.market.app.iap.billing.exceptions.BillingResponseException;
import lib.market.app.iap.billing.license.ServerResponseException;
import lib.market.app.iap.billing.license.InvalidSignatureException;
import lib.market.app.iap.billing.license.LicenseServerException;
import lib.market.app.iap.billing.license.SerializationException;
import lib.market.app.iap.billing.license.VerifiedLicense;
import lib.market.app.iap.billing.codes.BillingResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Implements BillingClientStateListener so onCreate can pass itself to startConnection, and
 * PromoCodeDialog.PromoCodeListener so codes typed into the promo dialog come back through
 * onPromoCodeSubmitted.
 */
public class PaymentActivity extends AppCompatActivity
        implements BillingClientStateListener, PromoCodeDialog.PromoCodeListener {
    private final static Logger LOG = FileLog.logFor(PaymentActivity.class);

    /**
     * Local error codes passed to showError. The values only need to be distinct switch labels;
     * ERROR_NONE makes showError do nothing.
     */
    private static final int ERROR_NONE = 0;
    private static final int ERROR_UNKNOWN = 1;
    private static final int ERROR_NETWORK = 10;
    private static final int ERROR_PAYMENT = 20;
    private static final int ERROR_PAYMENT_PAYED_BUT_LICENSE_BROKEN_SIGNATURE = 30;
    private static final int ERROR_PAYMENT_WITH_CAUSE = 40;
    private static final int ERROR_PAYMENT_SERVER_RETRY_LATER = 50;
    private static final int ERROR_PAYED_BUT_LICENSE_MESSED = 60;
    private static final int ERROR_PROMO_CODE_INVALID = 70;
    private static final int ERROR_PROMO_CODE_NOT_FOUND = 80;
    private static final int ERROR_PAYMENT_ALREADY_OWNED = 90;
    private static final int ERROR_BILLING_UNAVAILABLE = 100;

    private TextView premiumExpiresOnView;
    private View retryButton;
    private View manageSubscriptionView;
    private BillingClient billingClient;

    /**
     * Assigned only in the SKU query callback, and only when all four SkuDetails are present, so
     * it is null until prices are shown. buyOneTime, buySubscription and applyDiscount read it.
     */
    private SkuDetailsSet skuDetailsSet;
    /**
     * The last purchase handed to verifyPurchase. HandlePurchaseTask reads this field rather than
     * execute parameters, and retryPurchase resubmits it.
     */
    private InAppPurchaseDataSigned pendingPurchase;
    /**
     * Held so redeemCoupon can ignore a new code while the previous redemption is still running.
     */
    private RedeemCouponTask couponTask;
    /**
     * Together with subscriptionDiscount, selects the discounted SKU both for the price display
     * and for the purchase. Both start from the AdsConfig discount setting in onCreate, and
     * applyDiscount sets both to true.
     */
    private boolean oneTimeDiscount;
    private boolean subscriptionDiscount;
    /**
     * Set by HandlePurchaseTask when the server rejects a purchase with 40001 on a device that
     * DisplayUtils.isCompromised or PreferenceFlags.isRooted flags. Nothing in this activity
     * clears it, so later purchase tasks return null at once and show ERROR_PAYMENT_WITH_CAUSE.
     */
    private boolean purchaseBlocked;

    private Toolbar toolbar;
    private Button subscriptionBuyButton;
    private Button subscriptionPromoButton;
    private Button subscriptionFreeTrialButton;
    private TextView subscriptionDescText;
    private Button onetimeBuyButton;
    private Button onetimePromoButton;
    private Button onetimeFreeTrialButton;

    private TextView errorMessageText;
    private TextView errorSubmessageText;
    private View progressView;
    private View paymentContainer;
    private View subscriptionContainer;
    private View onetimeContainer;
    private View payExpireContainer;
    private TextView payExpireTitleText;
    private View errorContainer;
    private TextView subscriptionPriceText;
    private TextView subscriptionOriginalPriceText;
    private TextView onetimePriceText;
    private TextView onetimeOriginalPriceText;

    /**
     * Receives the outcome of billing flows started by startPurchase. Code 7 shows a message and
     * then calls restorePurchases with warn=true, so a purchase the store already holds is
     * verified with the license server. Any other failure goes through toErrorCode.
     */
    private final PurchasesUpdatedListener purchaseListener =
            new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult result, List<Purchase> results) {
                    int responseCode = result.getResponseCode();
                    // user canceled
                    if (responseCode == 1) {
                        return;
                    }

                    // item already owned
                    if (responseCode == 7) {
                        showError(ERROR_PAYMENT_ALREADY_OWNED, null, false);
                        restorePurchases(true);
                        return;
                    }

                    // Code 1 has already returned above, so ERROR_NONE here means the result was
                    // OK (0).
                    int error = toErrorCode(result, "PurchasesUpdatedListener");
                    if (error != ERROR_NONE) {
                        LOG.warning("onPurchasesUpdated: ResponseCode=" + responseCode);
                        showError(error, null, false);
                        return;
                    }
                    // An OK result can still carry a null list; there is then nothing to verify.
                    if (results == null) {
                        return;
                    }

                    LOG.warning("onPurchasesUpdated: " + results.size());
                    for (Purchase purchase : results) {
                        LOG.warning("on purchase updated: " + purchase);
                        // Each purchase is copied into the signed form the license server takes:
                        // its raw JSON plus the store signature.
                        InAppPurchaseDataSigned data = new InAppPurchaseDataSigned();
                        data.purchaseData = purchase.getOriginalJson();
                        data.signature = purchase.getSignature();

                        // will be confirmed by a server and get a new license
                        verifyPurchase(data, true);
                    }
                }
            };

    /**
     * Exact, case-sensitive match. This one code is handled locally by applyDiscount and never
     * reaches the license server; null returns false.
     */
    private boolean isDiscountCoupon(String code) {
        return "FILE-PLUS-DISC-OUNT".equals(code);
    }

    /**
     * launchBillingFlow only reports whether the flow could start; the purchase outcome arrives
     * later in purchaseListener. An already-owned item is handled here the same way the listener
     * handles it.
     */
    private void startPurchase(SkuDetails skuDetails) {
        BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
        flowBuilder.setSkuDetails(skuDetails);
        BillingFlowParams flowParams = flowBuilder.build();
        BillingResult responseCode = billingClient.launchBillingFlow(this, flowParams);
        // item already owned
        if (responseCode.getResponseCode() == 7) {
            showError(ERROR_PAYMENT_ALREADY_OWNED, null, false);
            restorePurchases(true);
            return;
        }

        int error = toErrorCode(responseCode, "proceedBuy");
        if (error != ERROR_NONE) {
            showError(error, null, false);
            return;
        }
    }

    /**
     * Does nothing unless AdsConfig enables one-time purchases. With the discount, the discounted
     * price is the main text and the regular price is shown struck through; without it the
     * original-price view becomes INVISIBLE, so it keeps its layout space. Both SkuDetails must be
     * non-null, which the SKU callback checks before calling.
     */
    private void updateOneTimePrices(SkuDetailsSet skuDetailsSet) {
        if (AdsConfig.getInstance().isOnetimePurchaseEnabled()) {
            if (oneTimeDiscount) {
                onetimePriceText.setText(skuDetailsSet.onetimeDiscount.getPrice());
                onetimeOriginalPriceText.setText(skuDetailsSet.onetime.getPrice());
                // ORs the strike-through flag into the existing paint flags so other flags are
                // kept; calling it again has no further effect.
                onetimeOriginalPriceText.setPaintFlags(
                        onetimeOriginalPriceText.getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);
                onetimeOriginalPriceText.setVisibility(View.VISIBLE);
            } else {
                onetimePriceText.setText(skuDetailsSet.onetime.getPrice());
                onetimeOriginalPriceText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Same pattern as the one-time prices, but always applied, and it also formats the description
     * string with whichever yearly price is shown.
     */
    private void updateSubscriptionPrices(SkuDetailsSet skuDetailsSet) {
        if (subscriptionDiscount) {
            final String priceText = getString(R.string.payment_subscription_description,
                    skuDetailsSet.yearlyDiscount.getPrice());
            subscriptionDescText.setText(priceText);
            subscriptionPriceText.setText(skuDetailsSet.yearlyDiscount.getPrice());
            subscriptionOriginalPriceText.setText(skuDetailsSet.yearly.getPrice());
            subscriptionOriginalPriceText.setPaintFlags(
                    subscriptionOriginalPriceText.getPaintFlags()
                            | Paint.STRIKE_THRU_TEXT_FLAG);
            subscriptionOriginalPriceText.setVisibility(View.VISIBLE);
        } else {
            final String priceText = getString(R.string.payment_subscription_description,
                    skuDetailsSet.yearly.getPrice());
            subscriptionDescText.setText(priceText);
            subscriptionPriceText.setText(skuDetailsSet.yearly.getPrice());
            subscriptionOriginalPriceText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handles the local discount coupon. The flags are set before either early return, so buy
     * methods pick the discounted SKUs even when the method returns early. If SKU details are not
     * loaded yet, the SKU callback reads the flags later and shows discounted prices then.
     */
    private void applyDiscount() {
        oneTimeDiscount = true;
        subscriptionDiscount = true;
        long now = System.currentTimeMillis();
        // Dec 31, 2018 12:00:00 UTC
        if (now > 1546257600000L) {
            return;
        }
        // applied at LoadProductsTask.onPostExecute()
        if (skuDetailsSet == null) {
            return;
        }

        // The analytics event and report only fire when prices are refreshed here, not when the
        // discount is applied before loading.
        Analytics.getInstance().newEvent("general", "show_discount").send();
        final ErrorReport error = Reporter.newReport();
        error.prepare();
        error.setEvent("showDiscount");
        error.send();

        // already queried
        updateSubscriptionPrices(skuDetailsSet);
        updateOneTimePrices(skuDetailsSet);
    }

    /**
     * Maps a BillingResult code to a local error code. Feature-not-supported, billing-unavailable
     * and unlisted codes also send a report tagged with the caller's source string and the debug
     * message, so reports show which call path failed. Example: -3 gives ERROR_NETWORK, 8 gives
     * ERROR_PAYMENT_WITH_CAUSE, and 1 gives ERROR_NONE, so a cancel counts as no error.
     */
    private int toErrorCode(BillingResult result, String source) {
        final int responseCode = result.getResponseCode();
        final String debugMessage = result.getDebugMessage();
        switch (responseCode) {
            case -3: // SERVICE_TIMEOUT
            case 2: // SERVICE_UNAVAILABLE
                return ERROR_NETWORK;
            case -2: { // FEATURE_NOT_SUPPORTED
                final ErrorReport error = Reporter.newReport();
                error.prepare();
                error.setMessage("PAYMENT FEATURE NOT SUPPORTED");
                error.setDetail(source + " : " + debugMessage);
                error.send();
                return ERROR_UNKNOWN;
            }
            case -1: // SERVICE_DISCONNECTED
                return ERROR_PAYMENT;
            case 0: // OK
            case 1: // USER_CANCELED
                return ERROR_NONE;
            case 3: { // BILLING_UNAVAILABLE
                final ErrorReport error = Reporter.newReport();
                error.prepare();
                error.setMessage("BILLING_UNAVAILABLE ERROR");
                error.setDetail(source + " : " + debugMessage);
                error.send();
                return ERROR_BILLING_UNAVAILABLE;
            }
            case 4: // ITEM_UNAVAILABLE
            case 5: // DEVELOPER_ERROR
                return ERROR_UNKNOWN;
            case 6: // ERROR
                return ERROR_PAYMENT;
            case 7: // ITEM_ALREADY_OWNED
                return ERROR_PAYMENT_ALREADY_OWNED;
            case 8: // ITEM_NOT_OWNED
                return ERROR_PAYMENT_WITH_CAUSE;
        }
        // Codes not listed in the switch reach this report and fall back to the generic unknown
        // message.
        final ErrorReport error = Reporter.newReport();
        error.prepare();
        error.setMessage("UNKNOWN BILLING RESPONSE ERROR");
        error.setDetail(source + " : " + debugMessage);
        error.send();
        return ERROR_UNKNOWN;
    }

    /**
     * proceedOnError becomes the task's isRestore flag, which only controls the purchase analytics
     * event. It is true from purchaseListener and retryPurchase and false from restorePurchases.
     * pendingPurchase is assigned before execute, so the task submits this purchase.
     */
    void verifyPurchase(InAppPurchaseDataSigned data, boolean proceedOnError) {
        // kept for the retry button
        pendingPurchase = data;

        HandlePurchaseTask task = new HandlePurchaseTask(proceedOnError);
        task.execute();
    }

    /**
     * A lost connection only shows a generic non-fatal message; no reconnect is attempted here.
     */
    @Override
    public void onBillingServiceDisconnected() {
        showError(ERROR_UNKNOWN, null, false);
    }

    /**
     * Opens the store's subscription page. When the ProStatus remote flag is set, the package and
     * the remote SKU string are added as query parameters. The intent is tried first pinned to the
     * store package, then with any VIEW handler, and a toast appears if neither resolves.
     */
    void openSubscriptionManagement() {
        Uri uri;
        if (ProStatus.isRemoteFlagSet()) {
            uri = Uri.parse("https://play.google.com/store/account/subscriptions"
                    + "?package=com.velvatra.esfile.fileexplorer"
                    + "&sku=" + ProStatus.getRemoteStringValue());
        } else {
            uri = Uri.parse("https://play.google.com/store/account/subscriptions");
        }

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.vending");
        try {
            startActivity(intent);
            return;
        } catch (ActivityNotFoundException e) {
            // use fallback
        }

        // A fresh intent without setPackage, so any app that handles the URI, such as a browser,
        // can open it.
        intent = new Intent("android.intent.action.VIEW");
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs no billing connection. It resets the trial start in ProStatus, redraws through
     * refreshPremiumState, and broadcasts LICENSE_STATUS_CHANGED locally so listeners elsewhere in
     * the app can update.
     */
    void startFreeTrial() {
        ProStatus.resetStartTime(this);
        refreshPremiumState();
        Intent intent = new Intent("local.intent.action.LICENSE_STATUS_CHANGED");
        LocalBroadcaster.getInstance().sendBroadcast(intent);

        Analytics.getInstance().newEvent("payment", "payment_free_trial").send();
    }

    /**
     * Picks the discounted or regular one-time SKU from oneTimeDiscount. skuDetailsSet is assigned
     * before the one-time container becomes visible, so its button only appears once the details
     * exist.
     */
    void buyOneTime() {
        startPurchase(oneTimeDiscount ?
                skuDetailsSet.onetimeDiscount:
                skuDetailsSet.onetime);
    }

    /**
     * A second code submitted while the current task is running is dropped silently; otherwise a
     * new task replaces the held one.
     */
    void redeemCoupon(String code) {
        if (BackgroundTask.isRunning(couponTask)) {
            return;
        }
        couponTask = new RedeemCouponTask(code);
        couponTask.execute();
    }

    /**
     * Same selection as buyOneTime, driven by subscriptionDiscount.
     */
    void buySubscription() {
        startPurchase(subscriptionDiscount ?
                skuDetailsSet.yearlyDiscount :
                skuDetailsSet.yearly);
    }

    /**
     * Reached from the retry button, which only becomes visible in the
     * ERROR_PAYED_BUT_LICENSE_MESSED state after verifyPurchase has set pendingPurchase.
     */
    void retryPurchase() {
        verifyPurchase(pendingPurchase, true);
    }

    /**
     * Turns a local error code into UI. Most codes show a snackbar, and fatal makes it stay. With
     * debug enabled, the unknown, network, payment-with-cause and broken-signature messages append
     * the throwable's class and message. ERROR_NONE and any unlisted value show nothing.
     */
    void showError(int errorCode, Throwable t, boolean fatal) {
        switch (errorCode) {
            case ERROR_NONE:
                break;
            case ERROR_UNKNOWN: {
                String msg = getString(R.string.error_unknown_try_later);
                if (UserPrefs.isDebugEnabled(this) && t != null) {
                    msg += " : " + t.getClass().getSimpleName() + " : " + t.getMessage();
                }
                showSnackbar(msg, fatal);
                break;
            }
            case ERROR_NETWORK: {
                String msg = getString(R.string.error_network);
                if (UserPrefs.isDebugEnabled(this) && t != null) {
                    msg += " : " + t.getClass().getSimpleName() + " : " + t.getMessage();
                }
                showSnackbar(msg, fatal);
                break;
            }
            case ERROR_PAYMENT_ALREADY_OWNED:
                showSnackbarResource(R.string.error_payment_already_owned, fatal);
                LOG.fine("payment already owned");
                break;
            case ERROR_PROMO_CODE_NOT_FOUND:
                showSnackbarResource(R.string.error_promo_code_not_found, fatal);
                break;
            case ERROR_PROMO_CODE_INVALID:
                showSnackbarResource(R.string.error_promo_code_invalid, fatal);
                break;
            case ERROR_PAYMENT:
                showSnackbarResource(R.string.error_payment, fatal);
                break;
            case ERROR_PAYMENT_WITH_CAUSE: {
                String msg = getString(R.string.error_payment);
                if (UserPrefs.isDebugEnabled(this) && t != null) {
                    msg += " : " + t.getClass().getSimpleName() + " : " + t.getMessage();
                }
                showSnackbar(msg, fatal);
                break;
            }
            case ERROR_PAYMENT_SERVER_RETRY_LATER:
                showSnackbarResource(R.string.error_payment_server_down, fatal);
                break;
            case ERROR_BILLING_UNAVAILABLE:
                showSnackbarResource(R.string.error_billing_unavailable, fatal);
                break;
            case ERROR_PAYED_BUT_LICENSE_MESSED: {
                // The purchase went through but no license came back, so the retry button lets
                // retryPurchase resubmit the same pendingPurchase. The payment options are swapped
                // for the error panel.
                retryButton.setVisibility(View.VISIBLE);

                paymentContainer.setVisibility(View.GONE);
                errorContainer.setVisibility(View.VISIBLE);

                String msg = getString(R.string.error_payment_ok_but_failed);
                if (UserPrefs.isDebugEnabled(this) && t != null) {
                    msg += "\n" + t.getClass().getSimpleName() + " : " + t.getMessage();
                }
                errorMessageText.setText(msg);
                // An IOException adds a network hint, and a LicenseServerException shows its
                // server code. Any other throwable leaves the submessage unchanged.
                if (t instanceof IOException) {
                    errorSubmessageText.setText(R.string.error_network);
                    errorSubmessageText.setVisibility(View.VISIBLE);
                } else if (t instanceof LicenseServerException) {
                    String submsg = getString(
                            R.string.error_payment_server,
                            String.valueOf(((LicenseServerException) t).errorCode)
                    );
                    errorSubmessageText.setText(submsg);
                    errorSubmessageText.setVisibility(View.VISIBLE);
                }
                break;
            }
            // Used for the 40001 and 40002 server results, so the user sees the server's numeric
            // code.
            case ERROR_PAYMENT_PAYED_BUT_LICENSE_BROKEN_SIGNATURE: {
                // Shows code 0 when t is null or not a LicenseServerException.
                String msg = getString(R.string.error_payment_server,
                        String.valueOf(t instanceof LicenseServerException ? ((LicenseServerException) t).errorCode : 0));
                if (UserPrefs.isDebugEnabled(this) && t != null) {
                    msg += " : " + t.getClass().getSimpleName() + " : " + t.getMessage();
                }
                showSnackbar(msg, fatal);
                break;
            }
        }
    }

    /**
     * Both snackbar helpers pick the length the same way and pass it to DisplayUtils.makeSnackbar,
     * anchored to the content root; they differ only in taking a resource id or a string.
     */
    void showSnackbarResource(int messageId, boolean fatal) {
        // fatal messages stay until dismissed
        int length = fatal ? -2 : 0;
        DisplayUtils.makeSnackbar(findViewById(android.R.id.content), messageId, length).show();
    }

    void showSnackbar(String msg, boolean fatal) {
        // fatal messages stay until dismissed
        int length = fatal ? -2 : 0;
        DisplayUtils.makeSnackbar(findViewById(android.R.id.content), msg, length).show();
    }

    /**
     * Central redraw. If premium is active, it shows the expiry panel and hides the purchase
     * options and progress, then sets the title and the manage link from the trial, subscription
     * and feature flags. If not, it starts LoadProductsTask to show offers and a silent
     * restorePurchases(false). It is called after billing setup, after a free-trial start and
     * after each saved license.
     */
    void refreshPremiumState() {
        if (ProStatus.isPremiumActive()) {
            setTitle(R.string.title_premium);

            paymentContainer.setVisibility(View.VISIBLE);
            payExpireContainer.setVisibility(View.VISIBLE);
            payExpireTitleText.setText(R.string.title_premium);
            subscriptionContainer.setVisibility(View.GONE);
            onetimeContainer.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);

            // one-time licenses show no expiration
            if (ProStatus.isSubscriptionActive()) {
                payExpireTitleText.setVisibility(View.GONE);
                premiumExpiresOnView.setVisibility(View.GONE);
            } else {
                // For non-subscription premium, the expiry text comes from
                // ProStatus.getRemoteString.
                premiumExpiresOnView
                        .setText(getString(R.string.premium_expires_on, ProStatus.getRemoteString(this)));
            }

            // An open trial window overrides the title and label set above and hides the manage
            // link.
            if (ProStatus.isTrialWindowOpen()) {
                setTitle(R.string.payment_free_trial);
                payExpireTitleText.setText(R.string.payment_free_trial);
                manageSubscriptionView.setVisibility(View.GONE);
            } else {
                // The manage link is shown only when the feature flag is set and no subscription
                // is active; in that case isPromoEnabled also relabels the title as a free trial.
                if (ProStatus.isFeatureFlagEnabled()) {
                    if (ProStatus.isSubscriptionActive()) {
                        manageSubscriptionView.setVisibility(View.GONE);
                    } else {
                        if (ProStatus.isPromoEnabled()) {
                            payExpireTitleText.setText(R.string.payment_free_trial);
                        }
                        manageSubscriptionView.setVisibility(View.VISIBLE);
                    }
                } else {
                    manageSubscriptionView.setVisibility(View.GONE);
                }
            }
        } else {
            setTitle(R.string.upgrade_to_premium);

            // Runs alongside the restore. If the restore's license is saved first,
            // LoadProductsTask.onPostExecute sees premium active and stops before querying SKUs.
            LoadProductsTask task = new LoadProductsTask();
            task.execute();

            restorePurchases(false);
        }
    }

    /**
     * The code the user submits comes back through onPromoCodeSubmitted, because this activity
     * implements the dialog's listener.
     */
    void showPromoDialog() {
        PromoCodeDialog dlg = new PromoCodeDialog();
        DisplayUtils.showDialog(getSupportFragmentManager(), dlg, "promo", true);
    }

    /**
     * Binds the views, seeds the discount flags and wires the buttons. It then either redraws
     * directly inside the trial window or builds a BillingClient and starts connecting; in the
     * billing case, onBillingSetupFinished continues the flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        subscriptionBuyButton = (Button) findViewById(R.id.subscription_buy);
        subscriptionPromoButton = (Button) findViewById(R.id.subscription_promo_code);
        subscriptionFreeTrialButton = (Button) findViewById(R.id.subscription_free_trial);
        subscriptionDescText = (TextView) findViewById(R.id.subscription_desc);
        onetimeBuyButton = (Button) findViewById(R.id.onetime_buy);
        onetimePromoButton = (Button) findViewById(R.id.onetime_promo_code);
        onetimeFreeTrialButton = (Button) findViewById(R.id.onetime_free_trial);

        errorMessageText = (TextView) findViewById(R.id.error_message);
        errorSubmessageText = (TextView) findViewById(R.id.error_submessage);

        progressView = findViewById(R.id.progress);

        subscriptionPriceText = (TextView) findViewById(R.id.subscription_price);
        subscriptionOriginalPriceText =  (TextView) findViewById(R.id.subscription_original_price);
        onetimePriceText = (TextView) findViewById(R.id.onetime_price);
        onetimeOriginalPriceText =  (TextView) findViewById(R.id.onetime_original_price);
        paymentContainer = findViewById(R.id.payment_container);
        retryButton = findViewById(R.id.retry_button);
        errorContainer = findViewById(R.id.error_container);
        subscriptionContainer = findViewById(R.id.subscription_container);
        onetimeContainer = findViewById(R.id.onetime_container);
        payExpireContainer = findViewById(R.id.payment_expire_container);
        payExpireTitleText = (TextView) findViewById(R.id.payment_expire_title);
        premiumExpiresOnView = (TextView) findViewById(R.id.payment_expired_on);
        manageSubscriptionView = findViewById(R.id.manage_subscription);
        // Both discount flags start from the same config value; applyDiscount can later turn both
        // on.
        subscriptionDiscount = AdsConfig.getInstance().isPremiumDiscountEnabled();
        oneTimeDiscount = subscriptionDiscount;

        setSupportActionBar(toolbar);
        if (ProStatus.isPremiumActive()) {
            setTitle(R.string.title_premium);
        } else {
            setTitle(R.string.upgrade_to_premium);
        }
        toolbar.setNavigationIcon(R.drawable.ic_clear_material);
        toolbar.setNavigationOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });

        // set payment container invisible until it's prepared
        paymentContainer.setVisibility(View.GONE);

        subscriptionBuyButton.setOnClickListener(new ClickListener(1000) {
            @Override
            public void onSingleClick(View v) {
                buySubscription();
            }
        });
        subscriptionPromoButton.setOnClickListener(new ClickListener(1000) {
            @Override
            public void onSingleClick(View v) {
                showPromoDialog();
            }
        });
        subscriptionFreeTrialButton.setOnClickListener(new ClickListener(1000) {
            @Override
            public void onSingleClick(View v) {
                startFreeTrial();
            }
        });
        onetimeBuyButton.setOnClickListener(new ClickListener(1000) {
            @Override
            public void onSingleClick(View v) {
                buyOneTime();
            }
        });
        onetimePromoButton.setOnClickListener(new ClickListener(1000) {
            @Override
            public void onSingleClick(View v) {
                showPromoDialog();
            }
        });
        onetimeFreeTrialButton.setOnClickListener(new ClickListener(1000) {
            @Override
            public void onSingleClick(View v) {
                startFreeTrial();
            }
        });
        retryButton.setOnClickListener(new ClickListener(1000) {
            @Override
            public void onSingleClick(View v) {
                retryPurchase();
            }
        });
        manageSubscriptionView.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                openSubscriptionManagement();
            }
        });

        // Inside the trial window no BillingClient is created, so billingClient stays null.
        // restorePurchases and the SKU query then return early, and onDestroy skips endConnection.
        if (ProStatus.isTrialWindowOpen()) {
            refreshPremiumState();
        } else {
            BillingClient.Builder builder = BillingClient.newBuilder(this);
            // Registers purchaseListener so both completed and pending purchases from billing
            // flows reach it.
            builder.enablePendingPurchases();
            builder.setListener(purchaseListener);

            billingClient = builder.build();
            billingClient.startConnection(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling the field after ending the connection lets restorePurchases and LoadProductsTask
        // see the null and stop instead of using a closed client.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }

        super.onDestroy();
    }

    /**
     * Only an OK result continues to refreshPremiumState, so product loading and restore wait for
     * the connection. Code 3 shows the billing-unavailable message. Other codes show a generic
     * fatal message, and every one except 6 also sends a report with a stack trace.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        if (responseCode != 0) {
            LOG.severe("BillingClient Setup Error : (" + responseCode + ") " + debugMessage);
            // billing unavailable
            if (responseCode == 3) {
                showError(ERROR_BILLING_UNAVAILABLE, null, true);
            } else {
                // general billing error is not reported
                if (responseCode != 6) {
                    final ErrorReport error = Reporter.newReport();
                    error.setTitle("BillingClient Setup");
                    error.setDetail("(" + responseCode + ") " + debugMessage);
                    error.withStackTrace();
                    error.send();
                }
                showError(ERROR_UNKNOWN, null, true);
            }
            return;
        }

        refreshPremiumState();
    }

    /**
     * Maps license server errors for coupon redemption. 50300 becomes retry-later, 40401
     * not-found, and 40003 or 40004 invalid; any other code is reported with its detail code and
     * shown as unknown. Example: 40004 gives ERROR_PROMO_CODE_INVALID and the invalid-code
     * snackbar.
     */
    int mapCouponError(LicenseServerException exception) {
        int errorCode;
        if (exception.errorCode == 50300) {
            errorCode = ERROR_PAYMENT_SERVER_RETRY_LATER;
        } else if (exception.errorCode == 40401) {
            errorCode = ERROR_PROMO_CODE_NOT_FOUND;
        } else if (exception.errorCode == 40003 || exception.errorCode == 40004) {
            errorCode = ERROR_PROMO_CODE_INVALID;
        } else {
            final ErrorReport error = Reporter.newReport();
            error.prepare();
            error.setTitle("COUPON LICENSE SERVICE EXCEPTION UNKNOWN");
            error.setThrowable(exception);
            error.setDetailCode(exception.errorCode);
            error.send();
            errorCode = ERROR_UNKNOWN;
        }
        return errorCode;
    }

    /**
     * Maps license server errors for the product catalog. 40001 and 40002 are each reported under
     * their own title and both map to the broken-signature code, whose message shows the server
     * code. Codes other than 50300 are reported and shown as unknown.
     */
    int mapPaymentError(LicenseServerException exception) {
        int errorCode;
        if (exception.errorCode == 50300) {
            // server down, try again later
            errorCode = ERROR_PAYMENT_SERVER_RETRY_LATER;
        } else if (exception.errorCode == 40001) {
            final ErrorReport error = Reporter.newReport();
            error.prepare();
            error.setTitle("PAYMENT BAD SIGNATURE");
            error.setThrowable(exception);
            error.send();

            errorCode = ERROR_PAYMENT_PAYED_BUT_LICENSE_BROKEN_SIGNATURE;
        } else if (exception.errorCode == 40002) {
            final ErrorReport error = Reporter.newReport();
            error.prepare();
            error.setTitle("PAYMENT ALREADY REVOKED");
            error.setThrowable(exception);
            error.send();

            errorCode = ERROR_PAYMENT_PAYED_BUT_LICENSE_BROKEN_SIGNATURE;
        } else {
            final ErrorReport error = Reporter.newReport();
            error.prepare();
            error.setTitle("PAYMENT LIST EXCEPTION");
            error.setThrowable(exception);
            error.send();

            errorCode = ERROR_UNKNOWN;
        }
        return errorCode;
    }

    /**
     * The one local discount code is handled on the device; every other code goes to the license
     * server.
     */
    @Override
    public void onPromoCodeSubmitted(String promoCode) {
        if (isDiscountCoupon(promoCode)) {
            applyDiscount();
        } else {
            redeemCoupon(promoCode);
        }
    }

    /**
     * Fetches owned purchases through LicenseManager and verifies the first whose unverified data
     * has purchaseState 0, then stops, so each call verifies at most one. Purchases whose data
     * fails to parse are reported and skipped. With warn true, an empty list is reported, since
     * the store has just said the item is owned. A BillingResponseException for
     * billing-unavailable is ignored silently; other billing errors are reported.
     */
    void restorePurchases(boolean warn) {
        // Reads the field once so the null check and the getPurchases call use the same client.
        BillingClient billingClient = this.billingClient;
        if (billingClient == null) {
            return;
        }

        try {
            LicenseManager lm = LicenseManager.getInstance();
            ArrayList<InAppPurchaseDataSigned> purchases = lm.getPurchases(billingClient);
            if (purchases.size() > 0) {
                for (InAppPurchaseDataSigned purchase: purchases) {
                    try {
                        // purchase state 0: purchased
                        if (purchase.getUnverifiedPurchaseData(lm.getSerializer()).purchaseState == 0) {
                            verifyPurchase(purchase, false);
                            return;
                        }
                    } catch (SerializationException e) {
                        final ErrorReport error = Reporter.newReport();
                        error.prepare();
                        error.setTitle("PAYMENT ALREADY PAYED : SERIALIZE ");
                        error.setThrowable(e);
                        error.setDetail(purchase.purchaseData);
                        error.send();
                    }
                }
            } else {
                if (warn) {
                    final ErrorReport error = Reporter.newReport();
                    error.prepare();
                    error.setTitle("PAYMENT ALREADY OWNED BUT PURCHASES 0");
                    error.withStackTrace();
                    error.send();
                }
            }
        } catch (BillingException e1) {
            if (e1 instanceof BillingResponseException) {
                if (((BillingResponseException) e1).responseCode ==
                        BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                    return;
                }
            }

            final ErrorReport error = Reporter.newReport();
            error.prepare();
            error.setTitle("PAYMENT ALREADY PAYED : BILLING");
            error.setThrowable(e1);
            error.send();
        }
    }

    /**
     * Holds the four SkuDetails; once assigned to skuDetailsSet, all four are non-null.
     */
    private static class SkuDetailsSet {
        SkuDetails yearly;
        SkuDetails yearlyDiscount;
        SkuDetails onetime;
        SkuDetails onetimeDiscount;
    }

    /**
     * Fetches the product catalog in the background, then on completion queries SkuDetails for its
     * product IDs and shows the offers once all four resolve. errorCode and error carry a failure
     * from doInBackground to onPostExecute, because doInBackground returns only null on failure.
     */
    private class LoadProductsTask extends BackgroundTask<Void, Integer, ProductCatalog> {
        int errorCode;
        Throwable error;

        LoadProductsTask() {
            super(TaskPriority.HIGHER);
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected ProductCatalog doInBackground(Void... params) {
            LicenseServerClient server = LicenseManager.getInstance()
                    .getServerClient();
            // Without a server client there is no throwable, so showError shows the plain payment
            // message.
            if (server == null) {
                errorCode = ERROR_PAYMENT_WITH_CAUSE;
                return null;
            }

            // IOException maps to network, ServerResponseException to unknown,
            // LicenseServerException through mapPaymentError, and anything else to unknown; each
            // failure keeps its throwable for the debug text.
            try {
                return server.fetchProductCatalog();
            } catch (IOException e) {
                errorCode = ERROR_NETWORK;
                error = e;
                return null;
            } catch (ServerResponseException e1) {
                errorCode = ERROR_UNKNOWN;
                error = e1;
                return null;
            } catch (LicenseServerException e) {
                errorCode = mapPaymentError(e);
                error = e;
                return null;
            } catch (Exception e) {
                errorCode = ERROR_UNKNOWN;
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(ProductCatalog productCatalog) {
            progressView.setVisibility(View.GONE);
            if (ProStatus.isPremiumActive()) {
                // already purchased, just get out of here
                return;
            }

            // A catalog failure is shown as a fatal snackbar, because the offers cannot be drawn.
            if (productCatalog == null) {
                showError(errorCode, error, true);
                return;
            }

            // Product IDs missing from the catalog are left out of the query; the four-SKU check
            // below still requires each one.
            final List<ProductId> iapId = new ArrayList<>();
            final ProductId yearly = productCatalog.getPremiumBasicYearly();
            final ProductId yearlyDiscount = productCatalog.getPremiumBasicYearlyDiscount();
            if (yearly != null) iapId.add(yearly);
            if (yearlyDiscount != null) iapId.add(yearlyDiscount);

            final ProductId onetime = productCatalog.getPremiumBasicOnetime();
            final ProductId onetimeDiscount = productCatalog.getPremiumBasicOnetimeDiscount();
            if (onetime != null) iapId.add(onetime);
            if (onetimeDiscount != null) iapId.add(onetimeDiscount);

            // This is the path taken inside the trial window, or after onDestroy has cleared the
            // client.
            if (billingClient == null) {
                LOG.warning("No BillingClient");
                return;
            }

            LicenseManager lm = LicenseManager.getInstance();
            // The progress view is shown again for the SKU query and hidden first thing in its
            // callback.
            progressView.setVisibility(View.VISIBLE);
            lm.querySkuDetails(billingClient, iapId, new LicenseManager.SkuDetailsCallback() {
                @Override
                public void onSkuDetailsResult(BillingResult result, Map<ProductId, SkuDetails> metadata) {
                    progressView.setVisibility(View.GONE);

                    result.getResponseCode();
                    // Any non-OK SKU result is fatal, because prices cannot be shown.
                    int errorCode = toErrorCode(result, "skuDetailsListener");
                    if (errorCode != ERROR_NONE) {
                        showError(errorCode, null, true);
                        return;
                    }

                    SkuDetailsSet set = new SkuDetailsSet();
                    set.yearly = metadata.get(yearly);
                    set.yearlyDiscount = metadata.get(yearlyDiscount);
                    set.onetime = metadata.get(onetime);
                    set.onetimeDiscount = metadata.get(onetimeDiscount);
                    // All four SKUs are required even when one-time purchases are disabled. The
                    // report marks which are missing, e.g.
                    // "yearly:false,yearlydc:true,onetime:false,onetimedc:false" when only the
                    // discounted yearly SKU is absent.
                    if (set.yearly == null || set.yearlyDiscount == null
                            || set.onetime == null || set.onetimeDiscount == null) {
                        String msg = ("yearly:" + (set.yearly == null) + ","
                                + "yearlydc:" + (set.yearlyDiscount == null) + ","
                                + "onetime:" + (set.onetime == null) + ","
                                + "onetimedc:" + (set.onetimeDiscount == null));
                        final ErrorReport error = Reporter.newReport();
                        error.setMessage("Get SkuDetails Error");
                        error.setDetail(msg);
                        error.send();

                        showError(ERROR_PAYMENT_WITH_CAUSE, null, true);
                        return;
                    }
                    // Stored before the containers are made visible, so the buy buttons always
                    // find valid details.
                    skuDetailsSet = set;
                    paymentContainer.setVisibility(View.VISIBLE);
                    payExpireContainer.setVisibility(View.GONE);
                    subscriptionContainer.setVisibility(View.VISIBLE);
                    if (AdsConfig.getInstance().isOnetimePurchaseEnabled()) {
                        onetimeContainer.setVisibility(View.VISIBLE);
                    } else {
                        onetimeContainer.setVisibility(View.GONE);
                    }

                    // Prices follow the current discount flags, so a discount applied before
                    // loading finished shows here.
                    updateSubscriptionPrices(set);
                    updateOneTimePrices(set);
                }
            });
        }
    }

    /**
     * Submits pendingPurchase to the license server and, on success, saves the returned license
     * and redraws. Each failure type is printed, stored in error for showError, and reported under
     * its own numbered title.
     */
    class HandlePurchaseTask extends BackgroundTask<InAppPurchaseDataSigned,
            Integer, LicenseToken<VerifiedLicense>> {
        Throwable error;
        boolean isRestore;
        HandlePurchaseTask(boolean isRestore) {
            super(TaskPriority.HIGHER);
            this.isRestore = isRestore;
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected LicenseToken<VerifiedLicense> doInBackground(InAppPurchaseDataSigned... params) {
            // blocked after a bad signature on a compromised device
            if (purchaseBlocked) {
                return null;
            }
            LicenseServerClient server = LicenseManager.getInstance().getServerClient();
            try {
                // The product type id is looked up from the purchase's own unverified productId
                // and sent along with the signed purchase.
                LicenseSerializer ls = LicenseManager.getInstance().getSerializer();
                return server.submitPurchase(
                        ProductCatalogImpl.getProductTypeStatic(
                                pendingPurchase.getUnverifiedPurchaseData(ls).productId).typeId,
                        pendingPurchase);
            } catch (IOException e) {
                e.printStackTrace();
                error = e;
                final ErrorReport error = Reporter.newReport();
                error.setTitle("HANDLE PURCHASE ERROR 1");
                error.setThrowable(e);
                error.send();
            } catch (ServerResponseException e1) {
                e1.printStackTrace();
                error = e1;
                final ErrorReport error = Reporter.newReport();
                error.setTitle("HANDLE PURCHASE ERROR 2");
                error.setThrowable(e1);
                error.send();
            } catch (InvalidSignatureException e2) {
                e2.printStackTrace();
                error = e2;
                final ErrorReport error = Reporter.newReport();
                error.setTitle("HANDLE PURCHASE ERROR 3");
                error.setThrowable(e2);
                error.send();
            } catch (LicenseServerException e3) {
                e3.printStackTrace();
                error = e3;
                String verbose = null;
                // For 40001, the device check may block later purchases, and the report detail
                // records the root flag and the app's signing-certificate strings joined with
                // ":::". If reading the signatures fails, the detail keeps only its prefix.
                if (e3.errorCode == 40001) {
                    if (DisplayUtils.isCompromised(getApplicationContext()) || PreferenceFlags.isRooted()) {
                        purchaseBlocked = true;
                    }
                    verbose = "rooted:" + PreferenceFlags.isRooted() + ","
                            + "sign:";
                    try {
                        PackageManager pm = getPackageManager();
                        PackageInfo pi = pm.getPackageInfo(getPackageName(),
                                PackageManager.GET_SIGNATURES);
                        for (Object s: DisplayUtils.signaturesToStrings(pi.signatures)) {
                            verbose += (String) s + ":::";
                        }
                    } catch (Exception ignore) {
                    }
                }
                final ErrorReport error = Reporter.newReport();
                error.setTitle("HANDLE PURCHASE ERROR 4");
                error.setThrowable(e3);
                error.setDetail(verbose);
                error.send();
            } catch (SerializationException e4) {
                error = e4;
                e4.printStackTrace();
                final ErrorReport error = Reporter.newReport();
                error.setTitle("HANDLE PURCHASE ERROR 5");
                error.setThrowable(e4);
                error.send();
            } catch (IllegalStateException e5) {
                error = e5;
                e5.printStackTrace();
                final ErrorReport error = Reporter.newReport();
                error.setTitle("HANDLE PURCHASE ERROR 6");
                error.setThrowable(e5);
                error.send();
            }
            // Every caught failure reaches here with error set; onPostExecute then picks the
            // message.
            return null;
        }

        /**
         * On success, the payment_purchased event is sent only when the task was built with true
         * and premium is now active. Its type is "promocode" when the feature flag is off;
         * otherwise "onetime" if isSubscriptionActive, else "subscription".
         */
        @Override
        protected void onPostExecute(LicenseToken<VerifiedLicense> license) {
            progressView.setVisibility(View.GONE);
            if (license != null) {
                LicenseManager.getInstance().saveLicense(license);
                refreshPremiumState();

                // analytics
                if (isRestore && ProStatus.isPremiumActive()) {
                    String type;
                    if (ProStatus.isFeatureFlagEnabled()) {
                        if (ProStatus.isSubscriptionActive()) {
                            type = "onetime";
                        } else {
                            type = "subscription";
                        }
                    } else {
                        type = "promocode";
                    }

                    Analytics.EventBuilder event =
                            Analytics.getInstance().newEvent("payment", "payment_purchased");
                    event.addParam("type", type);
                    event.send();
                }
            } else {
                // A blocked device gets the plain payment message; other failures open the error
                // panel with its retry button.
                if (purchaseBlocked) {
                    showError(ERROR_PAYMENT_WITH_CAUSE, error, false);
                } else {
                    showError(ERROR_PAYED_BUT_LICENSE_MESSED, error, false);
                }
            }
        }
    }

    /**
     * Redeems a promo code at the license server.
     */
    class RedeemCouponTask extends BackgroundTask<Void,
            Integer, LicenseToken<LicenseByCoupon>> {
        /**
         * Set only on failure paths in doInBackground and read in onPostExecute.
         */
        int errorCode;
        String couponCode;
        RedeemCouponTask(String couponCode) {
            super(TaskPriority.HIGHER);
            this.couponCode = couponCode;
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected LicenseToken<LicenseByCoupon> doInBackground(Void... params) {
            LicenseServerClient server = LicenseManager.getInstance()
                    .getServerClient();
            if (server == null) {
                errorCode = ERROR_PAYMENT_WITH_CAUSE;
                return null;
            }

            // IOException maps to network, ServerResponseException and InvalidSignatureException
            // to unknown, and LicenseServerException through mapCouponError. Other exception types
            // are not caught here.
            try {
                return server.fetchCouponLicense(couponCode);
            } catch (IOException e) {
                e.printStackTrace();
                errorCode = ERROR_NETWORK;
            } catch (ServerResponseException e1) {
                e1.printStackTrace();
                errorCode = ERROR_UNKNOWN;
            } catch (InvalidSignatureException e2) {
                e2.printStackTrace();
                errorCode = ERROR_UNKNOWN;
            } catch (LicenseServerException e3) {
                e3.printStackTrace();
                errorCode = mapCouponError(e3);
            }
            return null;
        }

        @Override
        protected void onPostExecute(LicenseToken<LicenseByCoupon> license) {
            progressView.setVisibility(View.GONE);
            // A saved license triggers a redraw, which shows the premium panel if ProStatus now
            // reports premium active. Failures use a non-fatal snackbar with no throwable, so
            // debug detail is never appended.
            if (license != null) {
                LicenseManager.getInstance().saveLicense(license);
                refreshPremiumState();
            } else {
                showError(errorCode, null, false);
            }
        }
    }
}
