// Stand-in of the maker's outside licensing library (com.socialnmobile.commons.inapppurchase.billing
// .datatypes), written from the callers.
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

import lib.market.app.iap.billing.license.License;
import lib.market.app.iap.billing.license.SerializationException;

/** Reads the library's data types from their JSON form; the app supplies the implementation. */
public interface DataTypeSerializer {

    InAppPurchaseData parsePurchaseData(String json) throws SerializationException;

    License parseLicense(String json) throws SerializationException;
}
