// Stand-in of the maker's outside licensing library (lib.market.app.iap; the same library is also
// imported as lib.commons.purchase.license.api), written from the callers.
package lib.market.app.iap.billing.exceptions;

/** The billing service answered with a code that BillingResponse does not know. */
public class UnknownResponseCodeException extends BillingException {

    public final int responseCode;

    public UnknownResponseCodeException(int responseCode) {
        super("unknown billing response code " + responseCode);
        this.responseCode = responseCode;
    }
}
