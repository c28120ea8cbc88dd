/*
 * Holds one purchase's local order details and converts them to and from a single
 * underscore-joined string, which is stored in preferences under requestId.
 */
package com.ralnevan.android.iab.amazon;

public class AmazonReceipt {
    
    public String requestId;
    public String userId;
    public String appId;
    public String orderId;
    public String type;
    public String unitPrice;

    public AmazonReceipt(String requestId, String userId, String appId, String orderId, String type, String unitPrice) {
        this.requestId = requestId;
        this.userId = userId;
        this.appId = appId;
        this.orderId = orderId;
        this.type = type;
        this.unitPrice = unitPrice;
    }

    /**
     * Example: "r1", "u7", "a2", "o9", "t", "0.99" become "r1_u7_a2_o9_t_0.99".
     */
    public String concatenate() {
        return new StringBuilder(requestId).append("_").append(userId).append("_").append(appId).append("_").append(orderId).append("_").append(type).append("_").append(unitPrice).toString();
    }

    public static AmazonReceipt split(String value) {
        String[] requestInfo = value.split("_");
        // Any part count other than six, for instance when a field itself contains an underscore,
        // gives null instead of a receipt.
        if (requestInfo.length != 6) {
            return null;
        }
        return new AmazonReceipt(requestInfo[0], requestInfo[1], requestInfo[2], requestInfo[3], requestInfo[4], requestInfo[5]);
    }
}
