// Stand-in of the maker's outside licensing library (lib.market.app.iap; the same library is also
// imported as lib.commons.purchase.license.api), written from the callers.
package lib.market.app.iap.billing.license;

/** The licence server refused a request with an error code (for example 40401, 50300). */
public class LicenseServerException extends Exception {

    public final int errorCode;

    public LicenseServerException(int errorCode, String message) {
        super(message + " (" + errorCode + ")");
        this.errorCode = errorCode;
    }
}
