package com.ralnevan.android.iab;

/**
 * Names and codes of the Android Market in-app billing (version 2) protocol used by
 * {@link BillingService}, {@link BillingReceiver} and {@link ResponseHandler}.
 */
public class Consts {

    /**
     * Response codes the Market returns for a billing request, in the Market's order.
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * Maps the Market's integer code by position, so the constants must stay in the Market's
         * order. Any code outside the range becomes RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    /**
     * States of a purchase in the signed data, in the Market's order.
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /**
         * An unknown state becomes CANCELED, so an unexpected number is never reported as
         * PURCHASED. The constants must keep the Market's order.
         */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }

    /** The Market's package and the action that binds its billing service. */
    public static final String MARKET_PACKAGE = "com.android.vending";
    /**
     * Intent action used to bind the Market's billing service. The Market's side defines it, so it
     * must match exactly.
     */
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

    /** Actions the SDK sends to its own billing service. */
    public static final String ACTION_CONFIRM_NOTIFICATION = "com.ralnevan.android.iab.CONFIRM_NOTIFICATION";
    public static final String ACTION_GET_PURCHASE_INFORMATION = "com.ralnevan.android.iab.GET_PURCHASE_INFORMATION";

    /** Actions the Market broadcasts. */
    public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    /** Intent extras. */
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String INAPP_SIGNATURE = "inapp_signature";
    public static final String INAPP_REQUEST_ID = "request_id";
    public static final String INAPP_RESPONSE_CODE = "response_code";

    /** Keys of the request and response bundles of sendBillingRequest. */
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
    public static final String BILLING_REQUEST_NONCE = "NONCE";
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
    public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
    /**
     * The long that marks a request id as invalid.
     */
    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
