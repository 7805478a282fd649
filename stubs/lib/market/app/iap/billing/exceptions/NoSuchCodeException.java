// Stand-in of the maker's outside licensing library (lib.market.app.iap; the same library is also
// imported as lib.commons.purchase.license.api), written from the callers.
package lib.market.app.iap.billing.exceptions;

/** No constant has the given code. */
public class NoSuchCodeException extends Exception {

    public NoSuchCodeException(int code) {
        super("no such code: " + code);
    }
}
