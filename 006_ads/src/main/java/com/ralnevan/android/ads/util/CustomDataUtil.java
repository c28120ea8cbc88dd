package com.ralnevan.android.ads.util;

import android.content.Context;

import com.ralnevan.android.ads.AtlData;

/**
 * Utility class for managing the Custom Data Map, with standard keys and use cases.
 */
public abstract class CustomDataUtil
{
    ////////////////////////////////////////////////////////////////////////
    // Constants
    //

    private final static String CUSTOM_DATA_KEY_LAST_PING_SENT_SUCCESSFULLY = "last-ping-successfully-sent";
    /**
     * All three keys are stored under requestedDataId, so each data ID keeps its own last-result
     * flag and its own success and failure counters.
     */
    private final static String CUSTOM_DATA_KEY_TOTAL_SUCCESSFUL_PINGS_COUNT = "total-successful-pings";
    private final static String CUSTOM_DATA_KEY_TOTAL_FAILED_PINGS_COUNT = "total-failed-pings";

    ////////////////////////////////////////////////////////////////////////
    // Methods
    //

    /**
     * Store and save the data for the request just made.  Also updates the
     * successful or failed ping count.
     * @param context The context of the current running thread.
     * @param customData The custom data object to operate on.
     * @param requestedDataId The requested data ID.
     * @param success Was the request successful or not?
     */
    public static void storeDataForResult(Context context, AtlData customData, String requestedDataId, boolean success)
    {
        // Set the success of the current ping.
        customData.setCustomBoolean(requestedDataId, CustomDataUtil.CUSTOM_DATA_KEY_LAST_PING_SENT_SUCCESSFULLY, success);

        // Increment the count for total pings made.
        if (success)
        {
            // A counter that has never been set reads as 0, so the first success stores 1. The
            // pre-increment means the stored value is the incremented one.
            int pingCount = customData.getCustomInt(requestedDataId, CustomDataUtil.CUSTOM_DATA_KEY_TOTAL_SUCCESSFUL_PINGS_COUNT, 0);
            customData.setCustomInt(requestedDataId, CustomDataUtil.CUSTOM_DATA_KEY_TOTAL_SUCCESSFUL_PINGS_COUNT, ++pingCount);
        }
        else
        {
            // The failure counter works the same way as the success counter, starting from 0 and
            // storing 1 on the first failure.
            int pingCount = customData.getCustomInt(requestedDataId, CustomDataUtil.CUSTOM_DATA_KEY_TOTAL_FAILED_PINGS_COUNT, 0);
            customData.setCustomInt(requestedDataId, CustomDataUtil.CUSTOM_DATA_KEY_TOTAL_FAILED_PINGS_COUNT, ++pingCount);
        }

        // Saving happens once, after both the flag and one counter are updated, so both changes
        // are persisted together in a single save.
        customData.save(context);
    }

}
