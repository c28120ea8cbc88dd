/*
 * Stand-in for the Amazon In-App Purchasing v1 API (com.amazon.inapp.purchasing, not on Maven
 * Central): only the members the SDK calls.
 */
package com.amazon.inapp.purchasing;

public class Item {
    public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

    private final String mSku;
    private final ItemType mItemType;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;

    Item(String sku, ItemType itemType, String price, String title, String description) {
        mSku = sku;
        mItemType = itemType;
        mPrice = price;
        mTitle = title;
        mDescription = description;
    }

    public String getSku() { return mSku; }
    public ItemType getItemType() { return mItemType; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
}
