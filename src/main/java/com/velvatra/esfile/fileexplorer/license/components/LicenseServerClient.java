package com.velvatra.esfile.fileexplorer.license.components;

import com.google.gson.Gson;
import com.velvatra.esfile.fileexplorer.license.datatypes.LicenseByCoupon;
import com.velvatra.esfile.fileexplorer.payment.model.ProductCatalog;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseToken;

import java.io.IOException;

import lib.market.app.iap.billing.license.InvalidSignatureException;
import lib.market.app.iap.billing.license.LicenseServerException;
import lib.market.app.iap.billing.license.SerializationException;
import lib.market.app.iap.billing.license.ServerResponseException;
import lib.market.app.iap.billing.license.VerifiedLicense;
import lib.market.app.iap.security.verifier.LicenseVerifier;

/**
 * Client of the licence server: the product catalog, licences for purchases and promo codes, and
 * licence updates. This build has no licence service: the client contacts nothing and refuses
 * every request with the server's error codes, so no licence is ever issued.
 */
public class LicenseServerClient {

    /** The server's code for an unknown promo code. */
    static final int ERROR_COUPON_NOT_FOUND = 40401;
    /** The server's code for "service unavailable, try later". */
    static final int ERROR_SERVICE_UNAVAILABLE = 50300;

    private final String baseUrl;
    private final LicenseVerifier verifier;
    private final Gson gson;
    private final LicenseSerializer serializer;
    private final String userId;

    public LicenseServerClient(String baseUrl, LicenseVerifier verifier, Gson gson,
                               LicenseSerializer serializer, String userId) {
        this.baseUrl = baseUrl;
        this.verifier = verifier;
        this.gson = gson;
        this.serializer = serializer;
        this.userId = userId;
    }

    private LicenseServerException unavailable(String request) {
        return new LicenseServerException(ERROR_SERVICE_UNAVAILABLE,
                "licence service unavailable: " + request + " refused");
    }

    public ProductCatalog fetchProductCatalog() throws IOException, ServerResponseException,
            LicenseServerException {
        throw unavailable("product catalog");
    }

    /**
     * A licence for a store purchase of the given type. The purchase data is read first, so
     * unreadable data fails as such before the request is refused.
     */
    public LicenseToken<VerifiedLicense> submitPurchase(String typeId, InAppPurchaseDataSigned purchase)
            throws IOException, ServerResponseException, InvalidSignatureException,
            LicenseServerException, SerializationException {
        purchase.getUnverifiedPurchaseData(serializer);
        throw unavailable("purchase " + typeId);
    }

    /** A licence for a promo code: no code is known to this server. */
    public LicenseToken<LicenseByCoupon> fetchCouponLicense(String couponCode) throws IOException,
            ServerResponseException, InvalidSignatureException, LicenseServerException {
        throw new LicenseServerException(ERROR_COUPON_NOT_FOUND, "promo code not found");
    }

    /** A new licence for a purchase whose saved licence is missing or out of date. */
    public LicenseToken<VerifiedLicense> exchange(String billingType, InAppPurchaseDataSigned purchase)
            throws LicenseServerException, ServerResponseException, InvalidSignatureException, IOException {
        throw unavailable("licence exchange " + billingType);
    }

    /** The current state of a saved licence. */
    public LicenseToken<VerifiedLicense> update(String token)
            throws LicenseServerException, ServerResponseException, InvalidSignatureException, IOException {
        throw unavailable("licence update");
    }
}
