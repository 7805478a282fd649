package com.velvatra.esfile.fileexplorer.license.datatypes;

import lib.market.app.iap.billing.license.License;

/**
 * A licence the licence server issued for a promo code (coupon) instead of a store purchase.
 */
public class LicenseByCoupon extends License {

    protected String couponCode;

    public String getCouponCode() {
        return couponCode;
    }
}
