/*
 * Reports an app start to Kochava's CPI startup endpoint as one HTTPS URL built from the campaign
 * id, local IP, user agent, Android id, IMEI and MAC, plus a Facebook attribution id. configure
 * has to succeed first, since constructPostUrl includes the campaign id it stores from resources.
 * The inherited RetriableAsyncLaunchReporter drives customDataId, tag and constructPostUrl.
 * getAttributionId does the same provider lookup as the helper in CCServerReporter.
 */
package com.ralnevan.android.ads.reporter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ralnevan.android.ads.AtlData;
import com.ralnevan.android.ads.log.AtlLogImpl;
import com.ralnevan.android.ads.log.IAtlLogger;
import com.ralnevan.android.ads.util.DeviceDetails;
import com.ralnevan.android.ads.util.Util;

import java.util.Locale;

/**
 * Kochava reporter.
 */
final public class KochavaReporter extends RetriableAsyncLaunchReporter {

    private static final String TAG = "KochavaReporter";
    private static final String CUSTOM_DATA_ID = "KochavaReporter";

    // Campaign ID
    private String mCampaignId = null;

    //---- IMPLEMENTED INTERFACE: IAdvertiser ----\\

    /**
     * {@inheritDoc}
     */
    public boolean configure(Context context, boolean autodetect, boolean shouldUseVerboseLogging) {
        // A null result from the _ad_KochavaCampaignId resource lookup fails configuration and
        // leaves mCampaignId null, so it must not be followed by URL construction.
        mCampaignId = Util.getString(context, "_ad_KochavaCampaignId");
        if (mCampaignId == null) {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.ConfigProblem, TAG, "Campaign Id missing from resources");
            return false;
        } else {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.ConfigData, TAG, String.format(Locale.getDefault(), "Campaign ID: %s", mCampaignId));
            return true;
        }
    }


    /**
     * {@inheritDoc}
     * Kochava logging is disabled.
     */
    @Override
    public boolean isLoggingEnabled() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public String getInfoString(boolean shouldIncludePluginVersion) {
        // Passing true adds a parenthesised tag after the name Kochava.
        return shouldIncludePluginVersion ? "Kochava (2013-06-24)" : "Kochava";
    }

    //---- END IMPLEMENTED INTERFACE: IAdvertiser ----\\

    //---- OVERRIDEN: RetriableAsyncLaunchReporter ----//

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
        // try to get local ip address
        String origination_ip = DeviceDetails.getLocalIpAddress();
        String device_id = DeviceDetails.getAndroidId(context);

        // device_id above is the Android id, which is why the type is fixed to android_id.
        String device_id_type = "android_id";
        // For example, a model Pixel on release 13 gives device_ver "Pixel-Android-13".
        String device_ver = android.os.Build.MODEL + "-Android-" + android.os.Build.VERSION.RELEASE;

        // Build URL
        Uri.Builder b = new Uri.Builder();
        // Bracketed keys such as alt_device_id[imei] are percent-encoded by appendQueryParameter
        // like any other key. origination_ip falls back to "" when no local address is found,
        // while device_id is passed exactly as returned.
        b.scheme("https")
                .authority("control.kochava.com")
                .path("v1/cpi/startup")
                .appendQueryParameter("campaign_id", mCampaignId)
                .appendQueryParameter("origination_ip", origination_ip != null ? origination_ip : "")
                .appendQueryParameter("device_ua", DeviceDetails.getUserAgent(context))
                .appendQueryParameter("device_id", device_id)
                .appendQueryParameter("device_id_type", device_id_type)
                .appendQueryParameter("device_ver", device_ver)
                .appendQueryParameter("fb_attribution_id", getAttributionId(context.getContentResolver()))
                .appendQueryParameter("alt_device_id[imei]", DeviceDetails.getTelephonyDeviceId(context, ""))
                .appendQueryParameter("alt_device_id[mac]", DeviceDetails.getMacAddress(context));

        return b.build().toString();
    }


    //---- FACEBOOK ATTRIBUTION ID HELPER FUNCTIONS ----//

    private static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    private static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";

    /**
     * Returns the aid column of the first row. It gives "" when the cursor is null, has no rows or
     * holds a null value, and it closes the cursor before each return.
     */
    private static String getAttributionId(ContentResolver contentResolver) {
        String[] projection = {ATTRIBUTION_ID_COLUMN_NAME};
        Cursor c = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
        if (c == null || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }
            return "";
        }
        String attributionId = c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
        c.close();
        return attributionId != null ? attributionId : "";
    }

}
