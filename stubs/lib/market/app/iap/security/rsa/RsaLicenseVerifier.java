// Stand-in of the maker's outside licensing library (lib.market.app.iap; the same library is also
// imported as lib.commons.purchase.license.api), written from the callers.
package lib.market.app.iap.security.rsa;

import java.security.PublicKey;

import lib.market.app.iap.billing.license.InvalidSignatureException;
import lib.market.app.iap.security.verifier.LicenseVerifier;

/**
 * Verifier for licences signed with the licence server's RSA key. In this build it accepts no
 * licence at all: every signature is refused.
 */
public class RsaLicenseVerifier implements LicenseVerifier {

    private final PublicKey publicKey;

    public RsaLicenseVerifier(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public void verify(byte[] data, byte[] signature) throws InvalidSignatureException {
        throw new InvalidSignatureException("licence signature refused: this build's "
                + (publicKey == null ? "" : publicKey.getAlgorithm() + " ") + "verifier accepts no licence");
    }
}
