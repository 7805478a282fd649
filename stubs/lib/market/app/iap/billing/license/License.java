// Stand-in of the maker's outside licensing library (lib.market.app.iap; the same library is also
// imported as lib.commons.purchase.license.api), written from the callers.
package lib.market.app.iap.billing.license;

import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseState;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductId;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductType;

import java.util.Date;

/** A licence the licence server issued for one product to one licensee (device). */
public abstract class License {

    protected ProductId productId;
    protected String productCategory;
    protected String licenseeId;
    protected LicenseState licenseState;
    protected Date expiryTime;

    public ProductId getProductId() {
        return productId;
    }

    public ProductType getProductType() {
        return productId == null ? null : productId.type;
    }

    public String getProductCategory() {
        return productCategory;
    }

    public String getLicenseeId() {
        return licenseeId;
    }

    public LicenseState getLicenseState() {
        return licenseState;
    }

    public Date getExpiryTime() {
        return expiryTime;
    }
}
