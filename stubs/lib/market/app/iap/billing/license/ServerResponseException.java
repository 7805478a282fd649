// Stand-in of the maker's outside licensing library (lib.market.app.iap; the same library is also
// imported as lib.commons.purchase.license.api), written from the callers.
package lib.market.app.iap.billing.license;

/** The licence server's answer could not be understood. */
public class ServerResponseException extends Exception {

    public ServerResponseException(String message) {
        super(message);
    }

    public ServerResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
