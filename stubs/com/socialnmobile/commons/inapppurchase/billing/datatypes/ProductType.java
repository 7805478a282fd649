// Stand-in of the maker's outside licensing library (com.socialnmobile.commons.inapppurchase.billing
// .datatypes), written from the callers.
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

/** Kind of product: bought once (managed) or a subscription. */
public enum ProductType {
    MANAGED("inapp", "managed"),
    SUBSCRIPTION("subs", "subscription");

    /** The store's sku type ("inapp", "subs"). */
    public final String billingType;
    /** The licence server's name of the type. */
    public final String typeId;

    ProductType(String billingType, String typeId) {
        this.billingType = billingType;
        this.typeId = typeId;
    }
}
