package com.ralnevan.android.ads.reporter;

import android.content.Context;

import com.ralnevan.android.ads.AtlData;
import com.ralnevan.android.ads.log.AtlLogImpl;
import com.ralnevan.android.ads.log.IAtlLogger;

import java.util.HashMap;

/**
 * Base class for a reporter that asynchronously reports launch event in a way that allows for retries until successful.
 * Use customDataId() to address specified section within AtlData for storing launch success/fail data.
 */
public abstract class RetriableAsyncLaunchReporter extends AsyncTrackingReporter implements ILaunchReporter {

    /**
     * These keys are stored inside the section named by customDataId(). Renaming one loses the
     * saved state it addressed.
     */
    private static final String CUSTOM_DATA_KEY_PING_SENT = "ping-successfully-sent";
    private static final String CUSTOM_DATA_KEY_FAILED_PINGS_IN_RUN = "failed-pings-in-run";
    private static final String CUSTOM_DATA_KEY_TOTAL_FAILED_PINGS_COUNT = "total-failed-pings";

    /**
     * Gets the ping URL. The url constructed should have closure over all it needs to build anything.
     * @param context is Android application context
     * @return Ping url accepted by sendTracking(). If null is returned, then error will be reported.
     */
    protected abstract String constructPostUrl(Context context, AtlData data);

    /**
     * Retrieve a custom data ID to address a specified section within AtlData to store
     * ping success data.
     * @return
     */
    protected abstract String customDataId();

    /**
     * Implementation of ILaunchReporter.onAppLaunch.
     *
     * {@inheritDoc}
     */
    public void onAppLaunch(final Context context, final AtlData data) {
        String TAG = tag() + " RetriableAsyncLaunchReporter";

        final String CUSTOM_DATA_ID = customDataId();
        if (CUSTOM_DATA_ID == null) {
            // A null section ID throws before anything is sent or saved.
            throw new RuntimeException("Custom data ID is not set for " + tag());
        }

        // Check if ping already sent successfully.
        boolean pingAlreadySent = data.getCustomBoolean(CUSTOM_DATA_ID, CUSTOM_DATA_KEY_PING_SENT, false);
        // Once success has been stored, no further ping is sent for this AtlData until reset
        // clears the flag.
        if (pingAlreadySent) {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.GeneralDebug, TAG, "Ping was previously sent successfully. Not re-pinging.");
            return;
        }

        // Have we already unsuccessfully attempted to ping before?
        int failedPings = data.getCustomInt(CUSTOM_DATA_ID, CUSTOM_DATA_KEY_TOTAL_FAILED_PINGS_COUNT, 0);
        // The total failure count carries over across launches and is only used for logging here.
        if (failedPings > 0) {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.Event, TAG, "Sending ping. (Tried and failed " + failedPings + " times before.)");
        } else {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.Event, TAG, "Sending ping.");
        }

        // Now construct URL to hit.
        String url = constructPostUrl(context, data);
        AtlLogImpl.getInstance().atld(TAG, "Hitting url: " + url);

        // This callback runs on sendTracking's background thread, so AtlData is read, changed and
        // saved off the caller's thread. data is the AtlData and data_ is the response map.
        sendTracking(url, new ISendTrackingCallback() {
            @Override
            public void onComplete(boolean success, HashMap<String, Object> data_) {
                if (success) {
                    // Report success.
                    AtlLogImpl.getInstance().log(IAtlLogger.MessageType.RequestResponseStatus, TAG, "Ping sent successfully.");

                    // Mark ping as sent to avoid any retries for this app instance.
                    data.setCustomBoolean(CUSTOM_DATA_ID, CUSTOM_DATA_KEY_PING_SENT, true);
                    // On success only the in-run counter is cleared. The total failure count is
                    // kept.
                    data.setCustomInt(CUSTOM_DATA_ID, CUSTOM_DATA_KEY_FAILED_PINGS_IN_RUN, 0);
                    data.save(context);
                } else {
                    // Report failure.
                    // Increment custom properties.
                    int failedCountInRun = data.getCustomInt(CUSTOM_DATA_ID, CUSTOM_DATA_KEY_FAILED_PINGS_IN_RUN, 0);
                    int totalFailedCount = data.getCustomInt(CUSTOM_DATA_ID, CUSTOM_DATA_KEY_TOTAL_FAILED_PINGS_COUNT, 0);
                    // After a failure, for example, a total of 2 and an in-run count of 0 become 3
                    // and 1.
                    data.setCustomInt(CUSTOM_DATA_ID, CUSTOM_DATA_KEY_TOTAL_FAILED_PINGS_COUNT, totalFailedCount + 1);
                    data.setCustomInt(CUSTOM_DATA_ID, CUSTOM_DATA_KEY_FAILED_PINGS_IN_RUN, failedCountInRun + 1);
                    data.save(context);

                    AtlLogImpl.getInstance().log(IAtlLogger.MessageType.RequestResponseError, TAG, "Ping failed. Retry on next launch.");
                    AtlLogImpl.getInstance().atld(TAG, "Data: " + data_.toString());
                }
            }
        });
    }

    /**
     * Resets saved RetriableAsyncLaunchReporter data.
     */
    protected void reset(Context context, AtlData data, String customDataId) {
        String TAG = tag() + " RetriableAsyncLaunchReporter";
        AtlLogImpl.getInstance().atld(TAG, "Resetting.");
        // Clears the sent flag and the in-run count but keeps the total failure count, so the next
        // onAppLaunch pings again. The caller supplies the section ID.
        data.setCustomBoolean(customDataId, CUSTOM_DATA_KEY_PING_SENT, false);
        data.setCustomInt(customDataId, CUSTOM_DATA_KEY_FAILED_PINGS_IN_RUN, 0);
        data.save(context);
    }

}
