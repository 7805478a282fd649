// Stand-in of the maker's outside licensing library (com.socialnmobile.commons.inapppurchase.billing
// .datatypes), written from the callers.
package com.socialnmobile.commons.inapppurchase.billing.datatypes;

/** State of a licence: paid, a free trial period, or cancelled. */
public enum LicenseState {
    PAID,
    FREE,
    CANCEL
}
