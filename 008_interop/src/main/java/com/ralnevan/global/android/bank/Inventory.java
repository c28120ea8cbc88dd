package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

/**
 * The completion callbacks of the Inventory calls: each reports the call's status and error, then its results if it has any.
 */
public class Inventory
{
    public interface IGetItemForIdCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, ItemData result);
    }

    /**
     * Same status and error as the single form, with a list of ItemData as the result.
     */
    public interface IGetItemsForIdsCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, List<ItemData> result);
    }
}
