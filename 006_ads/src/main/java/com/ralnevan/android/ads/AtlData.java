/*
 * Keeps per-app analytics state (install referrer, counts of install intents and app launches, and
 * grouped custom values) in one cached instance per package, backed by a private SharedPreferences
 * file. load builds the instance from stored values on its first call and returns the same object
 * afterwards, so every caller in the process shares and changes it. Nothing reaches storage until
 * save writes all four keys at once. Custom values live in a JSONObject of JSONObjects, keyed
 * first by a caller-chosen id and then by name, and are stored as one JSON string. Setters return
 * this so they can be chained, as load does.
 */
package com.ralnevan.android.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.ads.log.AtlLogImpl;
import com.ralnevan.android.ads.log.IAtlLogger.MessageType;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores Analytics-related data strings.
 */
public class AtlData
{
    private static final String TAG = "AtlData";

    // Persistent key names
    private static final String PREFS_PACKAGE_PREFIX = "com.ralnevan.ads.";
    /**
     * Keys inside the preference file; load and save must use the same names, or stored values are
     * read back as defaults.
     */
    private static final String KEY_INSTALL_REFERRER = "install_referrer";
    private static final String KEY_INSTALL_INTENTS_RECEIVED = "install_intents_received";
    private static final String KEY_NUMBER_OF_APP_LAUNCHES = "num_app_launches";
    private static final String KEY_CUSTOM_DATA = "custom_data";

    // Default values
    private static String DEFAULT_INSTALL_REFERRER = "";
    private static int DEFAULT_NUM_INSTALL_INTENTS_RECEIVED = 0;
    private static int DEFAULT_NUMBER_OF_APP_LAUNCHES = 0;

    // Instance variables
    private String mRawInstallReferrer = DEFAULT_INSTALL_REFERRER;
    private int mNumInstallIntentsReceived = DEFAULT_NUM_INSTALL_INTENTS_RECEIVED;
    private int mNumAppLaunches = DEFAULT_NUMBER_OF_APP_LAUNCHES;
    /**
     * Maps each custom-data id to a JSONObject of name/value pairs, e.g. {"level":{"score":5}};
     * setCustomDataObject replaces it as a whole.
     */
    private JSONObject mCustomData;

    /*
     * Constructor
     */
    private AtlData()
    {
        // Starts empty so the custom getters and reportData work even before any stored JSON is
        // applied.
        mCustomData = new JSONObject();
    }

    /*
     * Raw Install Referrer
     */
    public synchronized AtlData setRawInstallReferrer(String rawInstallReferrer)
    {
        // A null referrer leaves the previous value in place, so the value from load or the field
        // default survives.
        if (rawInstallReferrer == null)
        {
            AtlLogImpl.getInstance().log(MessageType.GeneralWarning, TAG, "Ignore setting null raw install referrer.");
        }
        else
        {
            AtlLogImpl.getInstance().log(MessageType.GeneralDebug, TAG, "Set raw install referrer: " + rawInstallReferrer);
            mRawInstallReferrer = rawInstallReferrer;
        }

        return this;
    }
    public String getRawInstallReferrer()
    {
        return mRawInstallReferrer;
    }
    public String getDecodedInstallReferrer()
    {
        // Uses the deprecated one-argument decode, which relies on the platform default charset; a
        // malformed escape such as a lone '%' leaves the referrer as received.
        try {
            return URLDecoder.decode(mRawInstallReferrer);
        } catch (IllegalArgumentException e) {
            return mRawInstallReferrer;
        }
    }

    /*
     * Number of install intents received
     */
    public synchronized AtlData setNumberOfInstallIntentsReceived(int numberOfInstallIntentsReceived)
    {
        AtlLogImpl.getInstance().log(MessageType.GeneralDebug, TAG, "Set number of install intents received: " + numberOfInstallIntentsReceived);
        mNumInstallIntentsReceived = numberOfInstallIntentsReceived;
        return this;
    }
    public synchronized AtlData incNumberOfInstallIntentsReceived(int amountToIncrementBy)
    {
        AtlLogImpl.getInstance().log(MessageType.GeneralDebug, TAG,
            "Increment number of install intents received by " + amountToIncrementBy +
            " (from " + mNumInstallIntentsReceived + " to " + (mNumInstallIntentsReceived + amountToIncrementBy) + ")");
        // Plain int addition, so a negative amount decreases the count.
        mNumInstallIntentsReceived += amountToIncrementBy;
        return this;
    }
    public int getNumberOfInstallIntentsReceived()
    {
        return mNumInstallIntentsReceived;
    }

    /*
     * Number of app launches
     */
    public synchronized AtlData setNumberOfAppLaunches(int numberOfAppLaunches)
    {
        AtlLogImpl.getInstance().log(MessageType.GeneralDebug, TAG, "Set number of app launches: " + numberOfAppLaunches);
        mNumAppLaunches = numberOfAppLaunches;
        return this;
    }
    public synchronized AtlData incNumberOfAppLaunches(int amountToIncrementBy)
    {
        AtlLogImpl.getInstance().log(MessageType.GeneralDebug, TAG,
            "Increment number of app launches by " + amountToIncrementBy +
            " (from " + mNumAppLaunches + " to " + (mNumAppLaunches + amountToIncrementBy) + ")");
        mNumAppLaunches += amountToIncrementBy;
        return this;
    }
    public int getNumberOfAppLaunches()
    {
        return mNumAppLaunches;
    }
    public boolean isFirstAppLaunch()
    {
        // True while no launch has been counted: a count of 0 gives true, and after
        // incNumberOfAppLaunches(1) the count is 1 and this gives false; negative counts also give
        // true.
        return (mNumAppLaunches < 1);
    }

    /*
     * Custom data
     */
    private JSONObject getCustomData(String customDataUniqueId)
    {
        JSONObject customDataSet = null;
        try
        {
            // getJSONObject throws JSONException both when the id is absent and when its value is
            // not an object, so either case falls through to a fresh object.
            customDataSet = mCustomData.getJSONObject(customDataUniqueId);

            // There was already a stored object for that id; return it
            AtlLogImpl.getInstance().atld(TAG, "Returning stored data object for " + customDataUniqueId);
        }
        catch (JSONException e)
        {
            // No stored custom data with that uniqueId; create new object
            customDataSet = new JSONObject();

            // The fresh object is not stored here, so getters read defaults without adding the id;
            // only setCustomDataItem stores it, through setCustomData.
            AtlLogImpl.getInstance().atld(TAG, "Returning fresh data object for " + customDataUniqueId);
        }

        return customDataSet;
    }

    private AtlData setCustomData(String customDataUniqueId, JSONObject customDataSet)
    {
        try
        {
            // Replaces any earlier group for this id; a null id makes put throw, which is logged
            // and otherwise ignored.
            mCustomData.put(customDataUniqueId, customDataSet);
        }
        catch (JSONException e)
        {
            AtlLogImpl.getInstance().log(MessageType.GeneralError, TAG, "Error setting custom data for " + customDataUniqueId, e);
        }
        return this;
    }

    private synchronized AtlData setCustomDataObject(String customDataSetJson)
    {
        try
        {
            // Null (no custom JSON saved yet) yields an empty map; on invalid JSON the catch keeps
            // whatever mCustomData held before, which in load is the constructor's empty object.
            mCustomData = (customDataSetJson == null) ? new JSONObject() : new JSONObject(customDataSetJson);
        }
        catch (JSONException e)
        {
            AtlLogImpl.getInstance().log(MessageType.GeneralError, TAG, "Ignoring invalid custom JSON data", e);
        }
        return this;
    }

    private synchronized void setCustomDataItem(String customDataUniqueId, String name, Object value)
    {
        try
        {
            // put returns the same group object, so storing it back changes nothing for an
            // existing group and adds a fresh one. For example, setCustomInt("level","score",5) on
            // an empty map gives {"level":{"score":5}}. put throws for a null name or a NaN or
            // infinite double, and a null value removes the name.
            setCustomData(customDataUniqueId, getCustomData(customDataUniqueId).put(name, value));
        }
        catch (JSONException e)
        {
            AtlLogImpl.getInstance().log(MessageType.GeneralError, TAG, "Unable to set " + name + " in custom data " + customDataUniqueId, e);
        }
    }

    /**
     * Not synchronized itself; the lock is taken in setCustomDataItem.
     */
    public AtlData setCustomBoolean(String customDataUniqueId, String name, boolean value)
    {
        setCustomDataItem(customDataUniqueId, name, value);
        return this;
    }
    public synchronized boolean getCustomBoolean(String customDataUniqueId, String name, boolean defaultValue)
    {
        // optBoolean returns defaultValue when the id or name is missing or the value cannot be
        // read as a boolean; a missing id leaves mCustomData unchanged.
        boolean result = getCustomData(customDataUniqueId).optBoolean(name, defaultValue);
        return result;
    }

    public AtlData setCustomDouble(String customDataUniqueId, String name, double value)
    {
        setCustomDataItem(customDataUniqueId, name, value);
        return this;
    }
    public synchronized double getCustomDouble(String customDataUniqueId, String name, double defaultValue)
    {
        double result = getCustomData(customDataUniqueId).optDouble(name, defaultValue);
        return result;
    }

    public AtlData setCustomInt(String customDataUniqueId, String name, int value)
    {
        setCustomDataItem(customDataUniqueId, name, value);
        return this;
    }
    public synchronized int getCustomInt(String customDataUniqueId, String name, int defaultValue)
    {
        // optInt also coerces other numbers and numeric strings, so a stored double 2.9 reads back
        // as 2.
        int result = getCustomData(customDataUniqueId).optInt(name, defaultValue);
        return result;
    }

    public AtlData setCustomLong(String customDataUniqueId, String name, long value)
    {
        setCustomDataItem(customDataUniqueId, name, value);
        return this;
    }
    public synchronized long getCustomLong(String customDataUniqueId, String name, long defaultValue)
    {
        long result = getCustomData(customDataUniqueId).optLong(name, defaultValue);
        return result;
    }

    public AtlData setCustomString(String customDataUniqueId, String name, String value)
    {
        setCustomDataItem(customDataUniqueId, name, value);
        return this;
    }
    public synchronized String getCustomString(String customDataUniqueId, String name, String defaultValue)
    {
        // optString turns a non-string value into text, e.g. a stored int 5 reads back as "5".
        String result = getCustomData(customDataUniqueId).optString(name, defaultValue);
        return result;
    }

    /*
     * Static methods
     */

    // Cached atl data
    private static HashMap<String, AtlData> mAtlDataCache = new HashMap<String, AtlData>();

    /**
     * Load the Analytics data associated with the given Context.
     *
     * @param context Android context corresponding to a particular app
     * @return Analytics-related data associated with that Context
     */
    public static synchronized AtlData load(Context context)
    {
        // For example, package "com.example.game" gives the preference file
        // "com.ralnevan.ads.com.example.game".
        String prefsName = PREFS_PACKAGE_PREFIX + context.getPackageName();

        // Look for cached atl data
        AtlData atlData = mAtlDataCache.get(prefsName);
        // On a cache hit the same instance is returned, including changes not yet saved, and the
        // preferences are not reread.
        if (atlData != null)
        {
            AtlLogImpl.getInstance().log(MessageType.GeneralInfo, TAG, "Return cached data for " + prefsName);
            return atlData;
        }

        // Read only on a cache miss; MODE_PRIVATE keeps the file to this app.
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        AtlLogImpl.getInstance().log(MessageType.GeneralInfo, TAG, "Load data for " + prefsName);

        // Each setter logs its value; setCustomDataObject runs last and receives null when no
        // custom JSON has been saved yet.
        atlData = new AtlData()
            .setRawInstallReferrer(prefs.getString(KEY_INSTALL_REFERRER, DEFAULT_INSTALL_REFERRER))
            .setNumberOfInstallIntentsReceived(prefs.getInt(KEY_INSTALL_INTENTS_RECEIVED, DEFAULT_NUM_INSTALL_INTENTS_RECEIVED))
            .setNumberOfAppLaunches(prefs.getInt(KEY_NUMBER_OF_APP_LAUNCHES, DEFAULT_NUMBER_OF_APP_LAUNCHES))
            .setCustomDataObject(prefs.getString(KEY_CUSTOM_DATA, null))
            ;

        // Cache the loaded data
        mAtlDataCache.put(prefsName, atlData);

        // Log the loaded data
        reportData("Loaded data:", atlData);

        return atlData;
    }

    /**
     * Stores the Analytics-related data in the app's shared preferences.
     *
     * @param context Android context corresponding to a particular app
     */
    public synchronized void save(Context context)
    {
        String prefsName = PREFS_PACKAGE_PREFIX + context.getPackageName();

        AtlLogImpl.getInstance().log(MessageType.GeneralInfo, TAG, "Save data for " + prefsName);

        // Logs the in-memory values before they are written.
        reportData("Saving data:", this);

        // All four values go through one editor so they are written together; commit writes
        // synchronously on the calling thread.
        SharedPreferences.Editor editor = context.getSharedPreferences(
            PREFS_PACKAGE_PREFIX +
            context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(KEY_INSTALL_REFERRER, mRawInstallReferrer)
                .putInt(KEY_INSTALL_INTENTS_RECEIVED, mNumInstallIntentsReceived)
                .putInt(KEY_NUMBER_OF_APP_LAUNCHES, mNumAppLaunches)
                .putString(KEY_CUSTOM_DATA, mCustomData.toString())
                ;
        editor.commit();
    }

    /**
     * Logs each field through atld; custom groups are listed from the last name to the first, and
     * an entry whose value is not a JSONObject prints as "(bad data)".
     */
    private static synchronized void reportData(String heading, AtlData atlData)
    {
        AtlLogImpl.getInstance().atld(TAG, heading);
        AtlLogImpl.getInstance().atld(TAG, "   [" + KEY_INSTALL_REFERRER + "] = " + atlData.getRawInstallReferrer());
        AtlLogImpl.getInstance().atld(TAG, "   [" + KEY_INSTALL_REFERRER + " decoded] = " + atlData.getDecodedInstallReferrer());
        AtlLogImpl.getInstance().atld(TAG, "   [" + KEY_INSTALL_INTENTS_RECEIVED + "] = " + atlData.getNumberOfInstallIntentsReceived());
        AtlLogImpl.getInstance().atld(TAG, "   [" + KEY_NUMBER_OF_APP_LAUNCHES + "] = " + atlData.getNumberOfAppLaunches());

        JSONObject customData = atlData.mCustomData;
        JSONArray customDataNames = customData.names();
        // names() returns null for an empty map, so no custom lines are printed then.
        if (customDataNames != null)
        {
            for (int i = customDataNames.length() - 1; i >= 0; i--)
            {
                String customDataName = "?";
                String customDataValue = "(bad data)";

                try
                {
                    customDataName = customDataNames.getString(i);
                    customDataValue = customData.getJSONObject(customDataName).toString();
                }
                catch (JSONException e)
                {
                    // Ignore exceptions here (shouldn't happen anyway)
                }

                AtlLogImpl.getInstance().atld(TAG, "   [" + KEY_CUSTOM_DATA + ":" + customDataName + "] = " + customDataValue);
            }
        }
    }
}
