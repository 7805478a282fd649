package com.velvatra.esfile.fileexplorer.license.datatypes;

import com.velvatra.esfile.fileexplorer.payment.model.ProductCatalog;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductId;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductType;

import lib.market.app.iap.billing.exceptions.MalformedProductIdException;

/**
 * The product catalog as the licence server sends it: the product id of each premium slot.
 * Every product id starts with its category, and its type is fixed by the slot, so the static
 * lookups work from a product id alone.
 */
public class ProductCatalogImpl implements ProductCatalog {

    public static final String CATEGORY_PREMIUM_BASIC = "premium_basic";

    /** Ids of subscription products contain this part; all others are managed (one-time). */
    private static final String SUBSCRIPTION_MARK = "_yearly";

    String premiumBasicYearly;
    String premiumBasicYearlyDiscount;
    String premiumBasicOnetime;
    String premiumBasicOnetimeDiscount;

    /**
     * The category is the id's prefix up to the category name, e.g. "premium_basic_yearly_2"
     * belongs to premium_basic. An id of no known category throws.
     */
    public static String getProductCategoryStatic(String productId) {
        if (productId != null && productId.startsWith(CATEGORY_PREMIUM_BASIC + "_")) {
            return CATEGORY_PREMIUM_BASIC;
        }
        throw new MalformedProductIdException(productId);
    }

    public static ProductType getProductTypeStatic(String productId) {
        getProductCategoryStatic(productId);
        if (productId.contains(SUBSCRIPTION_MARK)) {
            return ProductType.SUBSCRIPTION;
        }
        return ProductType.MANAGED;
    }

    private static ProductId toProductId(String productId) {
        if (productId == null) {
            return null;
        }
        return new ProductId(getProductTypeStatic(productId), productId);
    }

    @Override
    public ProductId getPremiumBasicYearly() {
        return toProductId(premiumBasicYearly);
    }

    @Override
    public ProductId getPremiumBasicYearlyDiscount() {
        return toProductId(premiumBasicYearlyDiscount);
    }

    @Override
    public ProductId getPremiumBasicOnetime() {
        return toProductId(premiumBasicOnetime);
    }

    @Override
    public ProductId getPremiumBasicOnetimeDiscount() {
        return toProductId(premiumBasicOnetimeDiscount);
    }
}
