// Stand-in of the maker's outside licensing library (com.socialnmobile.commons.inapppurchase.billing
// .datatypes), written from the callers.
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

import lib.market.app.iap.billing.license.SerializationException;

/** A purchase as the store hands it over: its JSON and the store's signature of it. */
public class InAppPurchaseDataSigned {

    public String purchaseData;
    public String signature;
    /** The product id, once the data was read. */
    public String item;

    /** Reads the purchase JSON without checking the signature (the licence server checks it). */
    public InAppPurchaseData getUnverifiedPurchaseData(DataTypeSerializer serializer) throws SerializationException {
        if (purchaseData == null) {
            throw new SerializationException("no purchase data");
        }
        InAppPurchaseData data = serializer.parsePurchaseData(purchaseData);
        item = data.productId;
        return data;
    }
}
