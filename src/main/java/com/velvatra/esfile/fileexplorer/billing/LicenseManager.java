/*
 * Keeps license tokens for in-app products and subscriptions, grouped by product category, and
 * stores them as string sets in the private "license" SharedPreferences. The first access through
 * getLicenseMap or getCategoryNames loads them into an in-memory map of category, then product id,
 * then token. connectBilling starts a BillingClient connection. When setup reports response 0,
 * onBillingSetupFinished runs ProcessPurchasesTask in the background: it queries the Play
 * purchases, compares each with the saved token, asks the license server to exchange or update
 * tokens, and then ends the billing connection. Query methods such as hasPremium pick one active
 * token per category and derive a status from its state, product type and expiry. init must run
 * before getInstance returns a manager, and each saveLicense sends a local status-change
 * broadcast.
 */
package com.velvatra.esfile.fileexplorer.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.DeadObjectException;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.async.LocalBroadcaster;
import com.velvatra.esfile.fileexplorer.license.components.DataTypeSerializerGsonFactory;
import com.velvatra.esfile.fileexplorer.license.components.LicenseSerializer;
import com.velvatra.esfile.fileexplorer.license.components.LicenseServerClient;
import com.velvatra.esfile.fileexplorer.license.datatypes.LicenseByCoupon;
import com.velvatra.esfile.fileexplorer.license.datatypes.ProductCatalogImpl;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.remote.StreamUtils;
import com.velvatra.esfile.fileexplorer.user.DeviceIdProvider;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseData;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseState;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseToken;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductId;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductType;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import lib.market.app.iap.billing.codes.BillingResponse;
import lib.market.app.iap.billing.exceptions.BillingException;
import lib.market.app.iap.billing.exceptions.BillingResponseException;
import lib.market.app.iap.billing.exceptions.MalformedProductIdException;
import lib.market.app.iap.billing.exceptions.NoSuchCodeException;
import lib.market.app.iap.billing.exceptions.UnknownResponseCodeException;
import lib.market.app.iap.billing.license.InvalidSignatureException;
import lib.market.app.iap.billing.license.License;
import lib.market.app.iap.billing.license.LicenseServerException;
import lib.market.app.iap.billing.license.SerializationException;
import lib.market.app.iap.billing.license.ServerResponseException;
import lib.market.app.iap.billing.license.VerifiedLicense;
import lib.market.app.iap.security.rsa.RsaLicenseVerifier;
import lib.market.app.iap.security.verifier.LicenseVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the license tokens of each product category.
 *
 * // on your main thread call
 * LicenseManager.init(getApplicationContext());
 * LicenseManager.getInstance().connectBilling();
 *
 * Connecting checks the current purchases, then exchanges or updates the licenses with the
 * license server.
 *
 * For lower-level implementation please see the LicenseServerClient, LicenseToken classes.
 */
public class LicenseManager implements BillingClientStateListener {

    /**
     * Callback for querySkuDetails: receives a billing result together with the map of product ids
     * to details collected up to that point, so on an error response the map may be partial or
     * empty.
     */
    public interface SkuDetailsCallback {
        void onSkuDetailsResult(BillingResult result, Map<ProductId, SkuDetails> details);
    }

    /**
     * Shared logger for the manager and its background task; status traces are logged at fine
     * level and mismatches at severe.
     */
    private static final Logger logger = FileLog.logFor(LicenseManager.class);

    /**
     * Category name of the premium product set, taken from the product catalog so callers can pass
     * it to hasPremium and the other per-category queries.
     */
    public static final String premiumCategory = ProductCatalogImpl.CATEGORY_PREMIUM_BASIC;

    /**
     * Singleton created by init; getInstance returns null until init has run once.
     */
    private static LicenseManager instance;

    /**
     * Category to (product id string to token). It is filled lazily by loadLicenses, and
     * getLicenseMap creates entries on demand, so looking up an unknown category adds an empty
     * inner map that getCategoryNames will then report.
     */
    private Map<String, Map<String, LicenseToken<?>>> licensesByCategory = new HashMap<String, Map<String, LicenseToken<?>>>();

    /**
     * Replaced on every connectBilling; ProcessPurchasesTask receives the same client and ends its
     * connection when processing is done.
     */
    private BillingClient billingClient;

    private Context context;

    /**
     * Created once by getVerifier from the bundled public key; stays null while key loading fails,
     * so each later call tries again.
     */
    private LicenseVerifier verifier;

    /**
     * Created once by getSerializer and used both to parse saved tokens and to read unverified
     * purchase data.
     */
    private LicenseSerializer serializer;

    /**
     * Created once by getServerClient; all exchange and update calls in ProcessPurchasesTask go
     * through it.
     */
    private LicenseServerClient serverClient;

    /**
     * Guards the single lazy call to loadLicenses. It is set to true before loading because
     * loadLicenses calls getLicenseMap, which checks this flag; setting it afterwards would
     * recurse into loadLicenses again.
     */
    private boolean loaded;

    /**
     * Derived by getLicenseStatus. PENDING is the 30-day grace window after a subscription's
     * expiry time, and hasPremium still counts it as premium.
     */
    private enum LicenseStatus {
        NOT_PURCHAED,
        VALID,
        PENDING,
        EXPIRED,
        CANCELLED,
    }

    /**
     * Package-private; other callers get the single instance through init and getInstance.
     */
    LicenseManager(Context context) {
        this.context = context;
    }

    /**
     * Triggers the same lazy load as getLicenseMap, then returns the live key set of the category
     * map. Loading is not retried after the first call, even if it found nothing.
     */
    private Set<String> getCategoryNames() {
        if (!loaded) {
            loaded = true;
            loadLicenses();
        }
        return licensesByCategory.keySet();
    }

    /**
     * Only the first call creates the instance; later calls keep the first context and ignore the
     * one passed.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new LicenseManager(context);
        }
    }

    /**
     * Adds an order id to the persisted invalid-order set, which ProcessPurchasesTask reads so
     * that later runs skip purchases with that order id. apply writes asynchronously, unlike the
     * commit in saveTokens.
     */
    private void saveInvalidOrderId(String orderId) {
        SharedPreferences prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE);
        // copy: the set returned by SharedPreferences must not be modified
        Set<String> invalidOrderIds = new HashSet<String>(getInvalidOrderIds());
        invalidOrderIds.add(orderId);
        prefs.edit().putStringSet("invalid_order_id", invalidOrderIds).apply();
    }

    /**
     * Rewrites a category's whole persisted set from the in-memory map, storing only each token's
     * string form under "license_token" plus the category. For example, category "x" is stored
     * under the key "license_tokenx", which is the prefix loadLicenses scans for. commit writes
     * synchronously.
     */
    private void saveTokens(String category, Map<String, LicenseToken<?>> licenses) {
        Set<String> tokens = new HashSet<String>();
        Collection<LicenseToken<?>> values = licenses.values();
        for (LicenseToken<?> token : values) {
            tokens.add(token.getToken());
        }

        SharedPreferences prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE);
        // An empty map removes the key instead of storing an empty set, so the next load finds
        // nothing for that category.
        if (tokens.size() > 0) {
            prefs.edit().putStringSet("license_token" + category, tokens).commit();
        } else {
            prefs.edit().remove("license_token" + category).commit();
        }
    }

    /**
     * Synchronous query of one purchase type, "inapp" or "subs". Each purchase's original JSON and
     * signature are wrapped as they are, with no verification here. Any other response code
     * becomes an exception, so one failed type yields no list at all rather than a partial one.
     */
    private ArrayList<InAppPurchaseDataSigned> queryPurchases(BillingClient client, String infoType)
            throws BillingException {
        ArrayList<InAppPurchaseDataSigned> purchases = new ArrayList<InAppPurchaseDataSigned>();

        Purchase.PurchasesResult result;
        result = client.queryPurchases(infoType);
        int code = result.getBillingResult().getResponseCode();
        // 0 is BillingResponseCode.OK in the Play Billing library.
        if (code == 0) {
            List<Purchase> list = result.getPurchasesList();
            for (Purchase purchase : list) {
                String dataPurchase = purchase.getOriginalJson();
                String signature = purchase.getSignature();
                InAppPurchaseDataSigned iap = new InAppPurchaseDataSigned();
                iap.purchaseData = dataPurchase;
                iap.signature = signature;
                purchases.add(iap);
            }
        } else {
            BillingResponse billingCode;
            try {
                // Codes that BillingResponse knows become BillingResponseException; unknown ones
                // become UnknownResponseCodeException carrying the raw code, which
                // ProcessPurchasesTask inspects.
                billingCode = BillingResponse.fromCode(code);
            } catch (NoSuchCodeException e) {
                throw new UnknownResponseCodeException(code);
            }
            // ERROR EXCEPTION
            throw new BillingResponseException(billingCode);
        }
        return purchases;
    }

    public static LicenseManager getInstance() {
        return instance;
    }

    /**
     * Returns the stored set itself when present, so callers must not modify it;
     * saveInvalidOrderId copies it for that reason. A missing key yields a new empty set.
     */
    private Set<String> getInvalidOrderIds() {
        SharedPreferences prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE);
        Set<String> ids = prefs.getStringSet("invalid_order_id", null);
        if (ids == null) {
            ids = new HashSet<String>();
        }
        return ids;
    }

    /**
     * Returns the saved token for the product only when its license is a VerifiedLicense; any
     * other license kind yields null, which getLicenseStatus maps to NOT_PURCHAED.
     */
    private LicenseToken<VerifiedLicense> getSavedLicense(String productCategory, String productId) {
        LicenseToken<?> token = getLicenseMap(productCategory).get(productId);
        if (token != null && token.getLicense() instanceof VerifiedLicense) {
            @SuppressWarnings("unchecked")
            LicenseToken<VerifiedLicense> returnToken = (LicenseToken<VerifiedLicense>) token;
            return returnToken;
        }
        return null;
    }

    /**
     * The checks run in order. Null gives NOT_PURCHAED. A cancel state gives CANCELLED whatever
     * the product type. A managed product gives VALID without looking at any expiry. Only the
     * remaining licenses are compared against the current time.
     */
    private LicenseStatus getLicenseStatus(LicenseToken<?> token) {
        if (token == null) {
            return LicenseStatus.NOT_PURCHAED;
        }
        if (token.getLicense().getLicenseState() == LicenseState.CANCEL) {
            return LicenseStatus.CANCELLED;
        }
        if (ProductType.MANAGED == token.getLicense().getProductType()) {
            return LicenseStatus.VALID;
        }
        Date expiryTime = token.getLicense().getExpiryTime();
        long now = System.currentTimeMillis();
        // Example: an expiry 10 days ago is past but within 30 days, giving PENDING; 31 days ago
        // gives EXPIRED; any future expiry gives VALID.
        if (expiryTime.getTime() < now) {
            // 1000L * 60 * 60 * 24 * 30 = 2,592,000,000 ms (30 days). The long literal keeps the
            // product from overflowing int.
            if (expiryTime.getTime() + (1000L * 60 * 60 * 24 * 30) < now) {
                return LicenseStatus.EXPIRED;
            } else {
                return LicenseStatus.PENDING;
            }
        } else {
            return LicenseStatus.VALID;
        }

    }

    /**
     * Picks the token that governs a category. The first non-cancelled managed token found returns
     * at once, in HashMap iteration order. Otherwise the loop keeps the non-cancelled token with
     * the latest expiry, and a cancelled token survives only if it was the first one seen and
     * nothing non-cancelled follows. An empty category gives null.
     */
    private LicenseToken<?> getActiveLicense(String productCagegory) {
        LicenseToken<?> active = null;
        Map<String, LicenseToken<?>> licenses = getLicenseMap(productCagegory);
        for (LicenseToken<?> token : licenses.values()) {
            if (ProductType.MANAGED == token.getLicense().getProductType()) {
                if (LicenseState.CANCEL != token.getLicense().getLicenseState()) {
                    return token;
                }
            }
            // Replace the candidate when there is none yet, or when this token is not cancelled
            // and either the candidate is cancelled or this token expires later. Example: A is
            // cancelled and expires on day 20, B is active and expires on day 10; B replaces A
            // because A is cancelled, even though A expires later.
            if (active == null
                    || ((LicenseState.CANCEL == active.getLicense().getLicenseState()
                    || token.getLicense().getExpiryTime().after(active.getLicense().getExpiryTime()))
                    && LicenseState.CANCEL != token.getLicense().getLicenseState())) {
                active = token;
            }
        }
        return active;
    }

    /**
     * Loads lazily on first use, then returns the live map for the category, creating and
     * registering an empty one when it is missing. Callers change it directly and must call
     * saveTokens to persist the change.
     */
    private Map<String, LicenseToken<?>> getLicenseMap(String category) {
        if (!loaded) {
            loaded = true;
            loadLicenses();
        }
        Map<String, LicenseToken<?>> map = licensesByCategory.get(category);
        if (map == null) {
            map = new HashMap<String, LicenseToken<?>>();
            licensesByCategory.put(category, map);
        }
        return map;
    }

    /**
     * Builds the RSA verifier once from the bundled key. On failure it sends an important report
     * and returns null without caching, so the next call retries.
     */
    public LicenseVerifier getVerifier() {
        if (verifier == null) {
            PublicKey publicKey;
            try {
                publicKey = loadPublicKey();
            } catch (NoSuchAlgorithmException | IOException | InvalidKeySpecException e) {
                ErrorReport report = Reporter.create();
                report.markImportant();
                report.subject("PAYMENT INVALID PUBLIC KEY");
                report.exception(e);
                report.send();

                return null;
            }
            verifier = new RsaLicenseVerifier(publicKey);
        }
        return verifier;
    }

    /**
     * Returns the product id string of the active license only when that license is a
     * subscription; a managed product gives null.
     */
    public String getSubscriptionProductId(String productCategory) {
        LicenseToken<?> token = getActiveLicense(productCategory);
        if (token.getLicense().getProductType() == ProductType.SUBSCRIPTION) {
            return token.getLicense().getProductId().id;
        } else {
            return null;
        }
    }

    /**
     * VALID and PENDING both count, so a subscription keeps premium for 30 days past its expiry
     * time. A category with no token gives NOT_PURCHAED and therefore false.
     */
    public boolean hasPremium(String productCategory) {
        LicenseToken<?> token = getActiveLicense(productCategory);
        LicenseStatus status = getLicenseStatus(token);
        if (status == LicenseStatus.VALID || status == LicenseStatus.PENDING) {
            return true;
        }
        return false;
    }

    /**
     * A missing token is reported as an important error and gives false. The report's extra info
     * calls hasPremium, which cannot be true here because no token exists.
     */
    public boolean hasManagedLicense(String productCategory) {
        LicenseToken<?> token = getActiveLicense(productCategory);
        if (token == null) {
            ErrorReport report = Reporter.create();
            report.markImportant();
            report.message("LICENSETOKEN IS NULL");
            report.withDetails();
            report.extraInfo("has premium:" + hasPremium(productCategory) + ",category:" + productCategory);
            report.send();

            return false;
        }
        if (ProductType.MANAGED == token.getLicense().getProductType()) {
            return true;
        }
        return false;
    }

    /**
     * True only when the active token's license is a VerifiedLicense.
     */
    public boolean hasVerifiedLicense(String productCategory) {
        LicenseToken<?> token = getActiveLicense(productCategory);
        if (token.getLicense() instanceof VerifiedLicense) {
            return true;
        }
        return false;
    }

    /**
     * True only for a subscription whose license state is FREE; managed products are never a
     * trial.
     */
    public boolean isFreeTrial(String productCategory) {
        LicenseToken<?> token = getActiveLicense(productCategory);
        License license = token.getLicense();
        if (license.getProductType() != ProductType.SUBSCRIPTION) {
            return false;
        }
        if (license.getLicenseState() == LicenseState.FREE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads every key starting with "license_token" (one per category, written by saveTokens) and
     * parses each token string with the verifier and serializer. Each token is filed under the
     * category its own license reports, not the category in the key. Tokens that fail the licensee
     * check, the signature check or parsing are reported and skipped in memory, but stay in
     * preferences until the category is rewritten.
     */
    public void loadLicenses() {
        SharedPreferences prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE);
        Map<String, ?> prefsMap = prefs.getAll();
        Set<String> keys = prefsMap.keySet();
        for (String key : keys) {
            if (key.startsWith("license_token")) {
                // Unchecked cast: keys with this prefix are written only by saveTokens, as string
                // sets.
                Set<String> tokens = (Set<String>) prefsMap.get(key);
                if (tokens == null) {
                    continue;
                }
                for (String tokenValue : tokens) {

                    try {
                        LicenseToken<?> token;
                        token = LicenseToken.fromString(getVerifier(), getSerializer(), tokenValue);
                        // Either form of the device identity is accepted: getDeviceId may be the
                        // Uri-encoded form of getDeviceKey, so a token issued for either spelling
                        // is kept.
                        if (!getDeviceId().equals(token.getLicense().getLicenseeId()) && !getDeviceKey().equals(token.getLicense().getLicenseeId())) {
                            logger.severe("License device id does not match!!");

                            String prefix = "id:" + token.getLicense().getProductId() + ","
                                    + "coupon:" + (token.getLicense() instanceof LicenseByCoupon);
                            ErrorReport report = Reporter.create();
                            report.markImportant();
                            report.subject("LICENSE : LICENSEE ID DOES NOT MATCH!!!");
                            report.extraInfo(prefix);
                            report.send();

                            continue;
                        }
                        // getLicenseMap here does not reload, because the loaded flag was already
                        // set before this method was called lazily.
                        String productCategory = token.getLicense().getProductCategory();
                        Map<String, LicenseToken<?>> map = getLicenseMap(productCategory);
                        map.put(token.getLicense().getProductId().id, token);
                        logger.fine("LICENSE TOKEN LOADED : STATUS = " + getLicenseStatus(token));
                    } catch (InvalidSignatureException e1) {
                        ErrorReport report = Reporter.create();
                        report.markImportant();
                        report.subject("LOAD LICENSE TOKEN ERROR 1");
                        report.exception(e1);
                        report.send();
                    } catch (SerializationException e3) {
                        ErrorReport report = Reporter.create();
                        report.markImportant();
                        report.subject("LOAD LICENSE TOKEN ERROR 2");
                        report.exception(e3);
                        report.send();
                    }
                }
            }
        }

    }

    /**
     * Decodes the raw resource as an X.509-encoded RSA public key. The stream is closed in
     * finally, even when reading or key decoding throws.
     */
    PublicKey loadPublicKey() throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        InputStream stream = context.getResources().openRawResource(
                R.raw.license_server_public_key);
        try {
            byte[] keydata;
            keydata = StreamUtils.readBytes(stream, 1024);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keydata);
            return keyFactory.generatePublic(x509KeySpec);
        } finally {
            stream.close();
        }
    }

    /**
     * Splits the ids into subscription and managed lists, ignoring other types, and throws
     * IllegalArgumentException when both are empty. It then issues two asynchronous queries,
     * "subs" and "inapp", which fill one shared map. pendingRequests starts at the number of
     * non-empty lists; each successful response decrements it, and the one that reaches zero calls
     * the callback with the merged map. A non-zero response code calls the callback at once with
     * the map as it stands.
     */
    public void querySkuDetails(BillingClient billingClient,
                                Collection<ProductId> idList, final SkuDetailsCallback callback) {
        final Map<ProductId, SkuDetails> skuDetailsMap = new HashMap<ProductId, SkuDetails>();

        List<String> managedIds = new ArrayList<String>();
        List<String> subscriptionIds = new ArrayList<String>();
        for (ProductId id : idList) {
            if (id.type.equals(ProductType.SUBSCRIPTION)) {
                subscriptionIds.add(id.id);
            } else if (id.type.equals(ProductType.MANAGED)) {
                managedIds.add(id.id);
            }
        }

        if (managedIds.size() == 0 && subscriptionIds.size() == 0) {
            throw new IllegalArgumentException();
        }

        // counts the queries still running, so the callback is called once all have answered
        final AtomicInteger pendingRequests = new AtomicInteger(0);

        // Example: one managed id and two subscription ids set the counter to 2, so the callback
        // fires after the second successful response.
        if (managedIds.size() > 0) {
            pendingRequests.incrementAndGet();
        }
        if (subscriptionIds.size() > 0) {
            pendingRequests.incrementAndGet();
        }

        SkuDetailsParams.Builder subParams = SkuDetailsParams.newBuilder();
        subParams.setType("subs");
        subParams.setSkusList(subscriptionIds);
        billingClient.querySkuDetailsAsync(subParams.build(), new SkuDetailsResponseListener() {

            @Override
            public void onSkuDetailsResponse(BillingResult responseCode,
                          List<SkuDetails> list) {
                // A failed response reports immediately and does not decrement, so the counter
                // cannot reach zero through this listener any more.
                if (responseCode.getResponseCode() != 0) {
                    callback.onSkuDetailsResult(responseCode, skuDetailsMap);
                    return;
                }

                // Subscription details are keyed as SUBSCRIPTION product ids, matching the
                // ProductId form the caller passed in.
                for (SkuDetails detail : list) {
                    ProductId productId = new ProductId(
                            ProductType.SUBSCRIPTION, detail.getSku());
                    skuDetailsMap.put(productId, detail);
                }
                if (pendingRequests.decrementAndGet() == 0) {
                    callback.onSkuDetailsResult(responseCode, skuDetailsMap);
                }
            }
        });

        SkuDetailsParams.Builder papams = SkuDetailsParams.newBuilder();
        papams.setType("inapp");
        papams.setSkusList(managedIds);
        billingClient.querySkuDetailsAsync(papams.build(), new SkuDetailsResponseListener() {

            @Override
            public void onSkuDetailsResponse(BillingResult responseCode,
                          List<SkuDetails> list) {
                // Same error handling as the subscription listener: callback with the partial map
                // and no decrement.
                if (responseCode.getResponseCode() != 0) {
                    callback.onSkuDetailsResult(responseCode, skuDetailsMap);
                    return;
                }

                // Managed details are keyed with ProductType.MANAGED, so the same sku string under
                // the two types stays as two entries.
                for (SkuDetails detail : list) {
                    ProductId productId = new ProductId(
                            ProductType.MANAGED, detail.getSku());
                    skuDetailsMap.put(productId, detail);
                }
                if (pendingRequests.decrementAndGet() == 0) {
                    callback.onSkuDetailsResult(responseCode, skuDetailsMap);
                }
            }
        });

    }

    /**
     * Removes the token from memory and rewrites the category's persisted set; unlike saveLicense,
     * no broadcast is sent.
     */
    public void removeLicense(String productCagegory, String productId) {
        Map<String, LicenseToken<?>> licenses = getLicenseMap(productCagegory);
        licenses.remove(productId);
        saveTokens(productCagegory, licenses);
    }

    /**
     * Files the token under the category and product id taken from its own license, replacing any
     * earlier token for that product, persists the whole category, then broadcasts the change.
     */
    public void saveLicense(LicenseToken<?> token) {
        String productCategory = token.getLicense().getProductCategory();
        Map<String, LicenseToken<?>> licenses = getLicenseMap(productCategory);
        licenses.put(token.getLicense().getProductId().id, token);
        saveTokens(productCategory, licenses);
        notifyLicenseChanged(productCategory, true);
    }

    /**
     * Neither parameter is used: every change sends the same local intent, so receivers have to
     * query the manager again for the new state.
     */
    public void notifyLicenseChanged(String category, boolean reserved) {
        Intent intent = new Intent("local.intent.action.LICENSE_STATUS_CHANGED");
        LocalBroadcaster.getInstance().sendBroadcast(intent);
    }

    /**
     * True for any non-cancelled subscription, whatever its expiry time; managed products give
     * false.
     */
    public boolean isSubscriptionActive(String productCagegory) {
        LicenseToken<?> token = getActiveLicense(productCagegory);
        License license = token.getLicense();
        if (license.getProductType() != ProductType.SUBSCRIPTION) {
            return false;
        }
        if (license.getLicenseState() != LicenseState.CANCEL) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a new client on each call and replaces the field. The purchases-updated listener does
     * nothing, so purchases reach the license logic through ProcessPurchasesTask after setup.
     */
    public void connectBilling() {
        BillingClient.Builder builder = BillingClient
                .newBuilder(context);
        // Recent Play Billing library versions require this call before build, or build fails.
        builder.enablePendingPurchases();

        builder.setListener(new PurchasesUpdatedListener() {

            @Override
            public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> list) {
            }
        });
        billingClient = builder.build();
        // The setup result arrives in onBillingSetupFinished on this manager.
        billingClient.startConnection(this);
    }

    /**
     * Queries the in-app and the subscription purchases.
     */
    public ArrayList<InAppPurchaseDataSigned> getPurchases(BillingClient billingClient) throws BillingException {

        // In-app purchases first, then subscriptions. A failure of either query throws and
        // discards the whole list.
        ArrayList<InAppPurchaseDataSigned> purchases = new ArrayList<InAppPurchaseDataSigned>();
        purchases.addAll(queryPurchases(billingClient, "inapp"));
        purchases.addAll(queryPurchases(billingClient, "subs"));

        return purchases;
    }

    /**
     * Created once with the shared Gson configuration from DataTypeSerializerGsonFactory.
     */
    public LicenseSerializer getSerializer() {
        if (serializer == null) {
            com.google.gson.Gson gson = DataTypeSerializerGsonFactory.create();
            serializer = new LicenseSerializer(gson);
        }
        return serializer;
    }

    /**
     * Returns getDeviceKey unchanged when DisplayUtils.isUriSafe accepts it, and otherwise its
     * Uri.encode form. It is used as the license server user id and as one of the two licensee ids
     * accepted in loadLicenses.
     */
    public String getDeviceId() {
        String id = getDeviceKey();
        if (DisplayUtils.isUriSafe(id)) {
            return id;
        }
        return Uri.encode(id);
    }

    /**
     * Response 0 is OK and starts purchase processing off the main thread; the task ends the
     * connection when done. Other codes are only logged and there is no retry here.
     */
    @Override
    public void onBillingSetupFinished(BillingResult responseCode) {
        int responseCd = responseCode.getResponseCode();

        if (responseCd == 0) {
            // billing is ready, query some initial purchases.
            new ProcessPurchasesTask(billingClient).execute();
        } else {
            logger.log(Level.WARNING, "onBillingSetupFinished : responseCode " + responseCd);
        }
    }

    /**
     * Nothing reconnects here; the connection is ended after processing in any case.
     */
    @Override
    public void onBillingServiceDisconnected() {
    }

    /**
     * Null when the category has no token at all; for managed licenses the stored expiry time is
     * returned as it is.
     */
    public Date getExpiryDate(String productCategory) {
        LicenseToken<?> token = getActiveLicense(productCategory);
        if (token == null) {
            return null;
        }
        return token.getLicense().getExpiryTime();
    }

    /**
     * An empty string when there is no expiry date; otherwise the millisecond time is formatted by
     * DisplayUtils.formatDate with the manager's context.
     */
    public String getExpiryText(String productCategory) {
        Date date = getExpiryDate(productCategory);
        if (date == null) {
            return "";
        }
        return DisplayUtils.formatDate(context, date.getTime());
    }

    /**
     * Built once with its own Gson and serializer, the current verifier, and getDeviceId as the
     * user id, read through the singleton.
     */
    public LicenseServerClient getServerClient() {
        if (serverClient == null) {
            com.google.gson.Gson gson = DataTypeSerializerGsonFactory.create();
            LicenseSerializer serializer = new LicenseSerializer(gson);
            String userId = LicenseManager.getInstance().getDeviceId();
            serverClient = new LicenseServerClient("https://license-server.example/com.velvatra.esfile.fileexplorer/", getVerifier(), gson, serializer, userId);
        }
        return serverClient;
    }

    /**
     * Joins manufacturer, model and the provider's device id with colons; for example
     * "Maker:ModelX:abc123". getDeviceId may encode this value further.
     */
    public String getDeviceKey() {
        String id = DeviceIdProvider.getDeviceId(context);
        return Build.MANUFACTURER + ":" + Build.MODEL + ":" + id;
    }

    /**
     * Background job started from onBillingSetupFinished. As an inner class it works on the
     * manager's maps, preferences and server client directly.
     */
    class ProcessPurchasesTask extends
            BackgroundTask<Void, Integer, Object> {

        /**
         * The connected client: it is queried in doInBackground and ended in onPostExecute.
         */
        BillingClient billingClient;

        ProcessPurchasesTask(BillingClient billingClient) {
            // Runs with BackgroundTask's high priority so that license state is refreshed early.
            super(TaskPriority.HIGH);
            this.billingClient = billingClient;
        }

        /**
         * Runs after doInBackground returns, including its early null return when the query fails,
         * so the connection is closed in both cases.
         */
        @Override
        protected void onPostExecute(Object result) {
            // BillpingClient releases connection.
            billingClient.endConnection();
        }

        /**
         * Works in two passes. First, each Play purchase is matched against its saved token and
         * exchanged with the server where needed. Second, each saved token whose product id did
         * not appear among the Play purchases is updated or removed. The result is always null.
         */
        @Override
        protected Object doInBackground(Void... params) {

            ArrayList<InAppPurchaseDataSigned> signedDatas;
            try {
                signedDatas = getPurchases(billingClient);
            } catch (BillingException e) {
                logger.severe("Process purchase exception!");
                e.printStackTrace();
                if (e instanceof BillingResponseException) {
                    BillingResponseException billingError = (BillingResponseException) e;
                    BillingResponse code = billingError.responseCode;
                    // Unavailable billing and generic errors are expected outcomes and are not
                    // reported; any other known code is.
                    if (code == BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            || code == BillingResponse.BILLING_RESPONSE_RESULT_ERROR) {
                    } else {
                        ErrorReport r = Reporter.create();
                        r.markImportant();
                        r.subject("PROCESS PURCHASE 1-1");
                        r.exception(e);
                        r.extraInfo("code:" + billingError.responseCode);
                        r.send();
                    }
                    signedDatas = null;
                } else if (e instanceof UnknownResponseCodeException) {
                    UnknownResponseCodeException errorResponse = (UnknownResponseCodeException) e;
                    // Only the raw code -2 is reported; other unknown codes stop quietly.
                    if (errorResponse.responseCode == -2) {
                        ErrorReport r = Reporter.create();
                        r.markImportant();
                        r.subject("PROCESS PURCHASE 1-2");
                        r.exception(e);

                        r.send();
                    }

                    signedDatas = null;
                } else if (e.getCause() instanceof DeadObjectException) {
                    // The connection to the Google Play service was lost: try once more.

                    try {
                        signedDatas = getPurchases(billingClient);
                    } catch (BillingException e1) {
                        // failed.
                        signedDatas = null;
                    }

                } else {
                    ErrorReport r = Reporter.create();
                    r.markImportant();
                    r.subject("PROCESS PURCHASE 2");
                    r.exception(e);
                    r.send();
                    signedDatas = null;
                }

                // Every branch except a successful retry leaves signedDatas null, which ends the
                // task here; onPostExecute still ends the connection.
                if (signedDatas == null) {
                    // stops
                    return null;
                }
            }



            // Read once before the loop; orders marked invalid by exchangeLicense during this run
            // are checked only on later runs.
            Set<String> invalidOrderIds = getInvalidOrderIds();
            // Every purchase's product id is recorded, even for skipped or non-purchased ones, so
            // the second pass treats those products as present in Play and leaves their tokens
            // alone.
            ArrayList<String> googleProductIds = new ArrayList<String>();
            for (InAppPurchaseDataSigned dataSigned : signedDatas) {
                try {
                    // Parsed without signature verification; only exchangeLicense passes the
                    // signed data on.
                    InAppPurchaseData data = dataSigned.getUnverifiedPurchaseData(getSerializer());
                    String productId = data.productId;

                    googleProductIds.add(productId);

                    // The catalog lookup can throw MalformedProductIdException, which is caught
                    // below, so an unknown product is reported and skipped.
                    String productCategory = ProductCatalogImpl.getProductCategoryStatic(productId);
                    // Only VerifiedLicense tokens count; any other saved license for the product
                    // looks like NOT_PURCHAED and leads to an exchange.
                    LicenseToken<VerifiedLicense> savedToken = getSavedLicense(productCategory, productId);
                    LicenseStatus status = getLicenseStatus(savedToken);
                    // Checked after the product id was recorded, so an invalid order still keeps
                    // its saved license out of the second pass.
                    if (invalidOrderIds.contains(data.orderId)) {
                        continue;
                    }

                    // 0 is the purchased state in Play purchase data. Other states are reported
                    // and never exchanged, and an existing saved token is refreshed through
                    // updateLicense first.
                    if (data.purchaseState != 0) {
                        if (savedToken != null) {
                            updateLicense(productCategory, savedToken, status);
                            AssertHelper.failWithMessage("PurchaseState != PURCHASED but has savedtoken");
                        }

                        ErrorReport r = Reporter.create();
                        r.markImportant();
                        r.subject("PurchaseState != PURCHASED!!!");
                        r.extraInfo(dataSigned.purchaseData);
                        r.send();

                        continue;
                    }

                    // For a VALID saved license, a difference in purchase time, state or purchase
                    // token against the data embedded in it triggers an exchange; otherwise
                    // nothing changes.
                    if (status == LicenseStatus.VALID) {

                        // COMPARE SAVED AND PURCHASE
                        InAppPurchaseData purchasedData = savedToken.getLicense().getVerifiedPurchaseData();
                        if (data.purchaseTime != purchasedData.purchaseTime
                                || data.purchaseState != purchasedData.purchaseState
                                || !data.purchaseToken.equals(purchasedData.purchaseToken)) {
                            // save is invalid. need update

                            // the same order with changed purchase data:
                            // report for information gathering.
                            if (data.orderId != null && data.orderId.equals(purchasedData.orderId)) {
                                String debugCompare = "saved:" + purchasedData.orderId + ","
                                        + purchasedData.purchaseTime + ","
                                        + purchasedData.purchaseState
                                        + " unverified:" + data.orderId + ","
                                        + data.purchaseTime + ","
                                        + data.purchaseState;
                                ErrorReport r = Reporter.create();
                                r.markImportant();
                                r.message("!!! LICENSE DOUBLE CHARGE? !!!");
                                r.extraInfo(debugCompare);
                                r.send();
                            }

                            logger.fine("LICENSE VALID BUT CHANGED NEED UPDATE : "
                                    + new Date(purchasedData.purchaseTime));
                            // Passing VALID makes a failed exchange report as a renew error
                            // instead of going through the invalid-order handling.
                            exchangeLicense(productId, dataSigned, status);
                        } else {
                            logger.fine("CURRENT LICENSE IS OK : "
                                    + new Date(purchasedData.purchaseTime) + ","
                                    + savedToken.getLicense().getExpiryTime());
                        }

                    } else if (status == LicenseStatus.CANCELLED) {
                        // A cancelled license with the same order id means this purchase already
                        // produced it, so nothing is done. A different or null order id triggers a
                        // new exchange.
                        InAppPurchaseData purchasedData = savedToken.getLicense().getVerifiedPurchaseData();
                        if (data.orderId != null && data.orderId.equals(purchasedData.orderId)) {
                            logger.fine("Cancelled Order Id : skip");
                        } else {
                            logger.fine("License Exchange Required different order id : "
                                    + status);
                            exchangeLicense(productId, dataSigned, status);
                        }
                    } else {
                        // NOT_PURCHAED, PENDING and EXPIRED all lead to an exchange of the current
                        // Play purchase.
                        logger.fine("LICENSE EXCHANGE REQUIRED : " + status);
                        exchangeLicense(productId, dataSigned, status);
                    }
                } catch (SerializationException e) {
                    // Serialize error.
                    e.printStackTrace();

                    // Parsing failures are reported per purchase with the raw data, and the loop
                    // goes on with the next purchase.
                    logger.fine("Serializer Error " + dataSigned.purchaseData);
                    ErrorReport r = Reporter.create();
                    r.markImportant();
                    r.subject("LICENSE : PROCESS PURCHASES DATA SERIALIZE ERROR");
                    r.exception(e);
                    r.extraInfo(dataSigned.purchaseData);
                    r.send();

                } catch (MalformedProductIdException e) {
                    e.printStackTrace();
                    logger.fine("Unknown ProductId " + dataSigned.item);

                    ErrorReport r = Reporter.create();
                    r.markImportant();
                    r.subject("LICENSE : PROCESS PURCHASES MALFORMED PRODUCT ID");
                    r.exception(e);
                    r.extraInfo(dataSigned.purchaseData);
                    r.send();


                }
            }
            // Second pass: saved licenses whose product was not among this run's Play purchases.
            Set<String> names = getCategoryNames();
            for (String categoryName : names) {
                Map<String, LicenseToken<?>> map = getLicenseMap(categoryName);
                if (map.size() > 0) {
                    // check the saved licenses that are not in the google play
                    // purchases.
                    ArrayList<LicenseToken<?>> tokens = new ArrayList<LicenseToken<?>>(map.values());
                    for (LicenseToken<?> token : tokens) {
                        License license = token.getLicense();

                        if (!googleProductIds.contains(license.getProductId().id)) {

                            // CACHED SERVER LICENSE  - NEED CHECK ITS STATE.
                            LicenseStatus status = getLicenseStatus(token);

                            // Coupon licenses are never sent to the server; they are kept only
                            // while VALID, and anything else, including the 30-day PENDING window,
                            // removes them.
                            if (license instanceof LicenseByCoupon) {

                                logger.fine("Coupon license : " + status + "," + license.getExpiryTime());

                                if (status != LicenseStatus.VALID) {
                                    removeLicense(categoryName, license.getProductId().id);
                                    continue;
                                }

                            } else {

                                // update paid subscription
                                logger.fine("Update token not in purchase :" + status);
                                // Any other license missing from Play is refreshed or dropped by
                                // updateLicense according to its status.
                                updateLicense(categoryName, token, status);
                            }
                        }
                    }
                } else {
                    logger.fine("THERE IS NO LICENSE");
                }
            }

            return null;
        }

        /**
         * For VALID, PENDING and EXPIRED it asks the server to update the token. The result is
         * kept if it is VALID or PENDING, through saveLicense, which also broadcasts; otherwise
         * the token is removed. Server, signature and IO failures are only printed, leaving the
         * saved token as it was. CANCELLED removes the token at once, and NOT_PURCHAED is
         * reported.
         */
        private void updateLicense(String productCagegory, LicenseToken<?> savedToken,
                                   LicenseStatus status) {

            if (status == LicenseStatus.VALID || status == LicenseStatus.PENDING
                    || status == LicenseStatus.EXPIRED) {
                try {
                    LicenseToken<VerifiedLicense> updatedLicense = getServerClient()
                            .update(savedToken.getToken());
                    LicenseStatus updatedStatus = getLicenseStatus(updatedLicense);
                    if (updatedStatus == LicenseStatus.VALID || updatedStatus == LicenseStatus.PENDING) {
                        LicenseManager.getInstance().saveLicense(updatedLicense);
                        logger.fine("License updated : " + updatedStatus);
                    } else {
                        // THE LICENSE IS UPDATED BUT NOT VALID
                        // IT MIGHT BE EXPIRED?
                        logger.fine("Updated license is not valid :" + updatedStatus);
                        removeLicense(productCagegory, savedToken.getLicense().getProductId().id);
                    }

                } catch (LicenseServerException | ServerResponseException | InvalidSignatureException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (status == LicenseStatus.CANCELLED) {
                // product not in verified purchase but cancelled status.
                // it means that cached license is not useful anymore. remove it.

                removeLicense(productCagegory, savedToken.getLicense().getProductId().id);

            } else {
                // save license status is NOTPURCHASED... it never happens
                ErrorReport report = Reporter.create();
                // Reached only with NOT_PURCHAED, which callers never pass for an existing token;
                // the token string is attached to the report.
                report.message("Saved license status it not normal");
                report.extraInfo(savedToken.getToken());
                report.send();

                logger.fine("SAVED LICENSE STATUS IS NOT NORMAL?!!");
            }
        }

        /**
         * Sends the signed Play purchase with the catalog's billing type to the server and saves
         * the returned token even when its status is not VALID. Failures send one of two reports,
         * chosen by whether the earlier status was VALID.
         */
        private void exchangeLicense(String productId, InAppPurchaseDataSigned dataSigned,
                                     LicenseStatus status) {
            // Renew the license to the server.
            try {
                ProductType productType = ProductCatalogImpl.getProductTypeStatic(productId);
                LicenseToken<VerifiedLicense> renewedLicense = getServerClient().exchange(
                        productType.billingType, dataSigned);
                LicenseManager.getInstance().saveLicense(renewedLicense);

                LicenseStatus newStatus = LicenseManager.this.getLicenseStatus(renewedLicense);
                logger.fine("License exchanged: new status :" + newStatus);

                // If new status is not valid. this is an unexpected error!!!
                if (newStatus != LicenseStatus.VALID) {
                    logger.severe("Unexpected exchange license result :" + newStatus);
                }
            } catch (LicenseServerException | ServerResponseException | InvalidSignatureException | IOException e) {
                logger.severe("Exchange license exception :" + e.getMessage());
                e.printStackTrace();
                if (status == LicenseStatus.VALID) {
                    ErrorReport report = Reporter.create();
                    report.markImportant();
                    report.subject("PURCHASE IS UPDATED BUT RENEW ERROR");
                    report.exception(e);
                    report.send();

                } else {
                    ErrorReport report = Reporter
                            .create();
                    report.markImportant();
                    report.message("LICENSE EXCHANGE ERROR");
                    report.exception(e);
                    report.send();
                    // On a non-VALID exchange that fails with server error code 40001, the order
                    // id is stored when the LocalManager flag is enabled or
                    // DisplayUtils.isCompromised returns true, so later runs skip that purchase.
                    if (e instanceof LicenseServerException) {
                        if (((LicenseServerException) e).errorCode == 40001) {
                            if (LocalManager.getInstance().isFlagEnabled()
                                    || DisplayUtils
                                    .isCompromised(context)) {
                                // Remember the order id, so this purchase is skipped from now on.
                                try {
                                    // Despite the name, this holds the purchase's order id, read
                                    // again from the unverified data.
                                    String prodId = dataSigned.getUnverifiedPurchaseData(getSerializer()).orderId;
                                    if (prodId != null) {
                                        // A null order id cannot be stored, so such a purchase is
                                        // tried again on the next run.
                                        saveInvalidOrderId(prodId);
                                    }

                                } catch (SerializationException e1) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
