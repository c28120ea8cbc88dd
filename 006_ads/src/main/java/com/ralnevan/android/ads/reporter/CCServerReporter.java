/*
 * Reports an app install to the ad.ralnevan.com conversion endpoint as one HTTPS URL whose query
 * string carries device identifiers, OS and locale details, the install referrer and a Facebook
 * attribution id. configure reads the app key from resources and has to succeed before
 * constructPostUrl, because the URL includes the key it stores. The inherited
 * RetriableAsyncLaunchReporter calls customDataId, tag and constructPostUrl.
 * getFacebookAttributionId is the one local helper and reads a content provider.
 */
package com.ralnevan.android.ads.reporter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;

import com.ralnevan.android.ads.AtlData;
import com.ralnevan.android.ads.log.AtlLogImpl;
import com.ralnevan.android.ads.log.IAtlLogger;
import com.ralnevan.android.ads.util.DeviceDetails;
import com.ralnevan.android.ads.util.Util;

import java.util.Locale;

/**
 * CCServer reporter.
 */
final public class CCServerReporter extends RetriableAsyncLaunchReporter {

    private static final String TAG = "CCServerReporter";
    private static final String CUSTOM_DATA_ID = "CCServerReporter";
    private static final String AD_SERVER_HOST = "ad.ralnevan.com";
    // App Key
    private String mAppKey = null;

    //---- IMPLEMENTED INTERFACE: IAdvertiser ----\\

    /**
     * {@inheritDoc}
     */
    public boolean configure(Context context, boolean autodetect, boolean shouldUseVerboseLogging) {
        // The key comes from the string resource _ad_CCServerAppKey. A null result counts as
        // missing: configuration fails and mAppKey stays null.
        mAppKey = Util.getString(context, "_ad_CCServerAppKey");
        if (mAppKey == null) {
            AtlLogImpl.getInstance().log(IAtlLogger.MessageType.ConfigProblem, TAG, "App key is missing from resources");
            return false;
        }
        AtlLogImpl.getInstance().log(IAtlLogger.MessageType.ConfigData, TAG, String.format(Locale.getDefault(), "App Key: %s", mAppKey));

        return true;
    }

    /**
     * {@inheritDoc}
     * CCServer logging is disabled.
     */
    @Override
    public boolean isLoggingEnabled() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public String getInfoString(boolean shouldIncludePluginVersion) {
        // Passing true adds a parenthesised tag after the plain name CCServer.
        return shouldIncludePluginVersion ? "CCServer (2013-06-24)" : "CCServer";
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
        // Properties
        String imei = DeviceDetails.getTelephonyDeviceId(context, "");
        String android_id = DeviceDetails.getAndroidId(context);
        String mac = DeviceDetails.getMacAddress(context);

        // The user agent is read from the settings of a newly created WebView, so this needs a
        // Context that can host one. A null value is sent as an empty string below.
        String user_agent = new WebView(context).getSettings().getUserAgentString();

        Uri.Builder b = new Uri.Builder();
        b.scheme("https")
         .authority(AD_SERVER_HOST)
         .path("conversion")
         .appendQueryParameter("imei", imei)
         .appendQueryParameter("android_id", android_id != null ? android_id : "")
         .appendQueryParameter("mac", mac)
         .appendQueryParameter("os_name", "Android")
         .appendQueryParameter("os_version", android.os.Build.VERSION.RELEASE)
         .appendQueryParameter("device_model", android.os.Build.MODEL)
         .appendQueryParameter("device_ua", user_agent != null ? user_agent : "")
         .appendQueryParameter("locale_country", Locale.getDefault().getCountry())
         .appendQueryParameter("locale_lang", Locale.getDefault().getLanguage())
         .appendQueryParameter("referrer", data.getDecodedInstallReferrer())
         .appendQueryParameter("app_version", Util.getAppVersion(context))
         .appendQueryParameter("app_key", mAppKey)
         .appendQueryParameter("atl_ver", "2.4.1")
         .appendQueryParameter("fb_attribution_id", getFacebookAttributionId(context.getContentResolver()));

        return b.build().toString();
    }

    //---- FACEBOOK ATTRIBUTION ID HELPER FUNCTIONS ----//

    private static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    private static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";

    /**
     * Reads the aid column from the first row of the Facebook attribution content provider and
     * closes the cursor before each return. A null cursor, an empty cursor or a null column value
     * each yields "".
     */
    private static String getFacebookAttributionId(ContentResolver contentResolver) {
        String[] projection = {ATTRIBUTION_ID_COLUMN_NAME};
        Cursor c = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
        // The short-circuit means moveToFirst runs only on a non-null cursor. The inner check then
        // closes an empty cursor without touching a null one.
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
