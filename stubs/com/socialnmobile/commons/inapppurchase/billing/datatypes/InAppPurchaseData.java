// Stand-in of the maker's outside licensing library (com.socialnmobile.commons.inapppurchase.billing
// .datatypes), written from the callers.
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

/** The store's purchase record (the fields of its purchase JSON). */
public class InAppPurchaseData {

    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    /** 0 purchased, 1 cancelled, 2 refunded. */
    public int purchaseState;
    public String purchaseToken;
}
