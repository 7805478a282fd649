// Stand-in of the maker's outside licensing library (lib.market.app.iap; the same library is also
// imported as lib.commons.purchase.license.api), written from the callers.
package lib.market.app.iap.security.verifier;

import lib.market.app.iap.billing.license.InvalidSignatureException;

/** Checks the licence server's signature over a licence. */
public interface LicenseVerifier {

    /** Returns normally only for a valid signature; throws otherwise. */
    void verify(byte[] data, byte[] signature) throws InvalidSignatureException;
}
