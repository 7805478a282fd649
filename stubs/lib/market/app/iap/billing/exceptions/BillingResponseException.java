// Stand-in of the maker's outside licensing library (lib.market.app.iap; the same library is also
// imported as lib.commons.purchase.license.api), written from the callers.
package lib.market.app.iap.billing.exceptions;

import lib.market.app.iap.billing.codes.BillingResponse;

/** The billing service answered with a known error code. */
public class BillingResponseException extends BillingException {

    public final BillingResponse responseCode;

    public BillingResponseException(BillingResponse responseCode) {
        super("billing response " + responseCode + " (" + responseCode.code + ")");
        this.responseCode = responseCode;
    }
}
