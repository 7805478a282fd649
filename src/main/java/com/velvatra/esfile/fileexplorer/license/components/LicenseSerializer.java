/*
 * Turns JSON text into store purchase data and licence objects for the billing library, with the
 * injected Gson doing the field mapping. Both parse methods reject results that lack required
 * fields and report every parsing failure as SerializationException, so callers handle a single
 * checked type.
 */
package com.velvatra.esfile.fileexplorer.license.components;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvatra.esfile.fileexplorer.license.datatypes.LicenseByCoupon;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.DataTypeSerializer;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseData;

import lib.market.app.iap.billing.license.License;
import lib.market.app.iap.billing.license.SerializationException;
import lib.market.app.iap.billing.license.VerifiedLicense;

/**
 * Reads purchase data and licences from JSON with the given Gson. A licence that names a coupon
 * code is a LicenseByCoupon; any other is a VerifiedLicense.
 */
public class LicenseSerializer implements DataTypeSerializer {

    private final Gson gson;

    public LicenseSerializer(Gson gson) {
        this.gson = gson;
    }

    @Override
    public InAppPurchaseData parsePurchaseData(String json) throws SerializationException {
        try {
            InAppPurchaseData data = gson.fromJson(json, InAppPurchaseData.class);
            // Gson returns null for empty input, so null data and a missing product id are both
            // refused here rather than passed on.
            if (data == null || data.productId == null) {
                throw new SerializationException("purchase data without product id");
            }
            return data;
        } catch (JsonSyntaxException e) {
            throw new SerializationException("invalid purchase data", e);
        }
    }

    @Override
    public License parseLicense(String json) throws SerializationException {
        try {
            // Parsing to a tree first lets the key be inspected before a class is chosen; a top
            // level that is not an object throws IllegalStateException, which is caught below.
            JsonObject object = new JsonParser().parse(json).getAsJsonObject();
            License license;
            // Only the key's presence decides: even a null couponCode value selects
            // LicenseByCoupon.
            if (object.has("couponCode")) {
                license = gson.fromJson(object, LicenseByCoupon.class);
            } else {
                license = gson.fromJson(object, VerifiedLicense.class);
            }
            if (license.getProductId() == null || license.getLicenseState() == null
                    || license.getExpiryTime() == null) {
                throw new SerializationException("incomplete licence");
            }
            return license;
        } catch (RuntimeException e) {
            throw new SerializationException("invalid licence", e);
        }
    }
}
