// Stand-in of the maker's outside licensing library (lib.market.app.iap; the same library is also
// imported as lib.commons.purchase.license.api), written from the callers.
package lib.market.app.iap.billing.license;

/** A licence or its signature did not verify. */
public class InvalidSignatureException extends Exception {

    public InvalidSignatureException(String message) {
        super(message);
    }
}
