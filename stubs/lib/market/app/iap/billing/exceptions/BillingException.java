// Stand-in of the maker's outside licensing library (lib.market.app.iap; the same library is also
// imported as lib.commons.purchase.license.api), written from the callers.
package lib.market.app.iap.billing.exceptions;

/** A failure of a billing call. */
public class BillingException extends Exception {

    public BillingException(String message) {
        super(message);
    }

    public BillingException(String message, Throwable cause) {
        super(message, cause);
    }
}
