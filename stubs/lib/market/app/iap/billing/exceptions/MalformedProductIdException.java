// Stand-in of the maker's outside licensing library (lib.market.app.iap; the same library is also
// imported as lib.commons.purchase.license.api), written from the callers.
package lib.market.app.iap.billing.exceptions;

/** A product id that belongs to no known product of the catalog (unchecked). */
public class MalformedProductIdException extends IllegalStateException {

    public MalformedProductIdException(String productId) {
        super("malformed product id: " + productId);
    }
}
