/*
 * Stand-in for the Amazon In-App Purchasing v1 API (com.amazon.inapp.purchasing, not on Maven
 * Central): only the members the SDK calls.
 */
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String mSku;
    private final Item.ItemType mItemType;
    private final String mPurchaseToken;

    Receipt(String sku, Item.ItemType itemType, String purchaseToken) {
        mSku = sku;
        mItemType = itemType;
        mPurchaseToken = purchaseToken;
    }

    public String getSku() { return mSku; }
    public Item.ItemType getItemType() { return mItemType; }
    /** Only subscriptions have a period; the stand-in sells consumables. */
    public SubscriptionPeriod getSubscriptionPeriod() { return null; }

    @Override
    public String toString() {
        return "{\"sku\":\"" + mSku + "\",\"itemType\":\"" + mItemType + "\",\"purchaseToken\":\"" + mPurchaseToken + "\"}";
    }
}
