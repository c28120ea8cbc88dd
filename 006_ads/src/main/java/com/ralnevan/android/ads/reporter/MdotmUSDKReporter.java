package com.ralnevan.android.ads.reporter;

import android.content.Context;
import android.net.Uri;

import com.ralnevan.android.ads.AtlData;
import com.ralnevan.android.ads.log.AtlLogImpl;
import com.ralnevan.android.ads.log.IAtlLogger;
import com.ralnevan.android.ads.util.DeviceDetails;

import java.util.Locale;

/**
 * MdotM's Universal SDK reporter.
 */
final public class MdotmUSDKReporter extends RetriableAsyncLaunchReporter {

    private static final String TAG = "MdotMUSDKReporter";
    private static final String CUSTOM_DATA_ID = "MdotMUSDKReporter";

    // App ID can be anything from developer, but we set our unique App ID as the package name.
    private String mAppId = null;

    //---- IMPLEMENTED INTERFACE: IAdvertiser ----\\

    /**
     * {@inheritDoc}
     */
    public boolean configure(Context context, boolean autodetect, boolean shouldUseVerboseLogging) {
        mAppId = context.getPackageName();
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.ConfigData, TAG, String.format(Locale.getDefault(), "App ID: %s", mAppId));
        return true;
    }

    /**
     * {@inheritDoc}
     * MdotM logging is disabled.
     */
    @Override
    public boolean isLoggingEnabled() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public String getInfoString(boolean shouldIncludePluginVersion) {
        // If verbose, add date of latest update to returned string.
        return shouldIncludePluginVersion ? "MdotM Universal SDK (2013-06-23)" : "MdotM Universal SDK";
    }

    //---- END IMPLEMENTED INTERFACE: IAdvertiser ----\\

    //---- OVERRIDEN: RetriableAsyncLaunchReporter ----\\

    @Override
    protected String customDataId() {
        return CUSTOM_DATA_ID;
    }

    @Override
    protected String tag() {
        return TAG;
    }

    @Override
    protected String constructPostUrl(Context context, AtlData data) {
        String referrer = data.getDecodedInstallReferrer();
        if (referrer == null) {
            referrer = "null_referrer_found";
        } else if ("".equals(referrer)){
            referrer = "exception_found_retrieving_referrer";
        }

        // Build URL
        Uri.Builder b = new Uri.Builder();
        b.scheme("https")
         .authority("ads.mdotm.com")
         .path("ads/receiver.php")
         .appendQueryParameter("referrer", referrer)
         .appendQueryParameter("package", mAppId)
         .appendQueryParameter("deviceid", DeviceDetails.getTelephonyDeviceIdElseAndroidId(context))
         .appendQueryParameter("androidid", DeviceDetails.getAndroidId(context));

        return b.build().toString();
    }

}
