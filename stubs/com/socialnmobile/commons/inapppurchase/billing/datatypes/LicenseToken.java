// Stand-in of the maker's outside licensing library (com.socialnmobile.commons.inapppurchase.billing
// .datatypes), written from the callers.
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

import android.util.Base64;

import java.nio.charset.Charset;

import lib.market.app.iap.billing.license.InvalidSignatureException;
import lib.market.app.iap.billing.license.License;
import lib.market.app.iap.billing.license.SerializationException;
import lib.market.app.iap.security.verifier.LicenseVerifier;

/**
 * A licence in its signed, stored form "&lt;payload&gt;.&lt;signature&gt;" (both URL-safe Base64)
 * together with the licence read from it. Tokens are only made by {@link #fromString}, which
 * verifies the signature first: with this build's verifier no token is ever accepted.
 */
public final class LicenseToken<T extends License> {

    private final String token;
    private final T license;

    private LicenseToken(String token, T license) {
        this.token = token;
        this.license = license;
    }

    public String getToken() {
        return token;
    }

    public T getLicense() {
        return license;
    }

    public static LicenseToken<License> fromString(LicenseVerifier verifier, DataTypeSerializer serializer,
                                                   String token) throws InvalidSignatureException, SerializationException {
        if (token == null) {
            throw new SerializationException("no licence token");
        }
        int dot = token.indexOf('.');
        if (dot <= 0 || dot == token.length() - 1) {
            throw new SerializationException("malformed licence token");
        }
        byte[] payload;
        byte[] signature;
        try {
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            payload = Base64.decode(token.substring(0, dot), flags);
            signature = Base64.decode(token.substring(dot + 1), flags);
        } catch (IllegalArgumentException e) {
            throw new SerializationException("malformed licence token", e);
        }
        if (verifier == null) {
            throw new InvalidSignatureException("no licence verifier");
        }
        verifier.verify(payload, signature);
        License license = serializer.parseLicense(new String(payload, Charset.forName("UTF-8")));
        return new LicenseToken<License>(token, license);
    }
}
