// Stand-in of the maker's outside licensing library (lib.market.app.iap; the same library is also
// imported as lib.commons.purchase.license.api), written from the callers.
package lib.market.app.iap.billing.codes;

import lib.market.app.iap.billing.exceptions.NoSuchCodeException;

/** The response codes of the store's billing service. */
public enum BillingResponse {
    BILLING_RESPONSE_RESULT_OK(0),
    BILLING_RESPONSE_RESULT_USER_CANCELED(1),
    BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE(2),
    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE(3),
    BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE(4),
    BILLING_RESPONSE_RESULT_DEVELOPER_ERROR(5),
    BILLING_RESPONSE_RESULT_ERROR(6),
    BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED(7),
    BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED(8);

    public final int code;

    BillingResponse(int code) {
        this.code = code;
    }

    public static BillingResponse fromCode(int code) throws NoSuchCodeException {
        for (BillingResponse response : values()) {
            if (response.code == code) {
                return response;
            }
        }
        throw new NoSuchCodeException(code);
    }
}
