// Stand-in of the maker's outside licensing library (lib.market.app.iap; the same library is also
// imported as lib.commons.purchase.license.api), written from the callers.
package lib.market.app.iap.billing.license;

import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseData;

/** A licence for a store purchase, carrying the purchase data the server verified. */
public class VerifiedLicense extends License {

    protected InAppPurchaseData purchaseData;

    public InAppPurchaseData getVerifiedPurchaseData() {
        return purchaseData;
    }
}
