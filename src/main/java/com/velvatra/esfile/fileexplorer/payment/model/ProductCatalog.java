package com.velvatra.esfile.fileexplorer.payment.model;

import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductId;

/**
 * The products offered for premium. A getter returns null when the catalog has no such product.
 */
public interface ProductCatalog {

    ProductId getPremiumBasicYearly();

    ProductId getPremiumBasicYearlyDiscount();

    ProductId getPremiumBasicOnetime();

    ProductId getPremiumBasicOnetimeDiscount();
}
