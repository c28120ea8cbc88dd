/*
 * Supplies the CN server settings by asking the native library for each URL. Each getter sends a
 * JSON request naming a NativeFunctions ordinal, caches the returned string and reuses it on later
 * calls. refresh clears the four cached URLs so the next getter call queries native code again.
 * The region is fixed at construction, and the server mode stays SANDBOX until setServerMode
 * changes it.
 */
package com.ralnevan.android.cn;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CNServerConfig extends ServerConfig {
    private static final String TAG = "CNServerConfig";
    
    private Ralnevan.ServerMode mServerMode = Ralnevan.ServerMode.SANDBOX;
    private Ralnevan.Region mTrueRegion = null;
    
    private String mWebHost = null;
    private String mWebUrl = null;
    private String mSslUrl = null;
    private String mIabApiUrl = null;
    
    /**
     * CNServerConfig Constructor.
     * @param region Region.
     */
    public CNServerConfig(final Ralnevan.Region region) {
        mTrueRegion = region;
    }
    
    public void setServerMode(final Ralnevan.ServerMode serverMode) {
        mServerMode = serverMode;
    }
    
    @Override
    public Ralnevan.ServerMode getServerMode() {
        return mServerMode;
    }
    
    /**
     * If putting the method fails, the stack trace is printed and the request still goes out as an
     * empty JSON object.
     */
    private String getConfigFromLib(final JNIProxy.NativeFunctions func) {
        MLog.d(TAG, "##############CNServerConfig::getConfigFromLib##############");
        JSONObject json = new JSONObject();
        try {
            json.put("method", func.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JNIProxy.callNative(json.toString());
    }
    
    @Override
    public String getWebHost() {
        MLog.d(TAG, "##############CNServerConfig::getWebHost##############");
        // A null cache means "not yet fetched", so a null reply from native code is requested
        // again on every call.
        if (mWebHost == null) {
            mWebHost = getConfigFromLib(JNIProxy.NativeFunctions.GET_WEB_HOST);
        }
        return mWebHost;
    }

    @Override
    public String getWebUrl() {
        MLog.d(TAG, "##############CNServerConfig::getWebUrl##############");
        if (mWebUrl == null) {
            mWebUrl = getConfigFromLib(JNIProxy.NativeFunctions.GET_WEB_URL);
        }
        return mWebUrl;
    }
    
    @Override
    public String getSslWebUrl() {
        if (mSslUrl == null) {
            mSslUrl = getConfigFromLib(JNIProxy.NativeFunctions.GET_SSL_WEB_URL);
        }
        return mSslUrl;
    }

    @Override
    public String getIabApiUrl() {
        if (mIabApiUrl == null) {
            mIabApiUrl = getConfigFromLib(JNIProxy.NativeFunctions.GET_IAB_API_URL);
        }
        return mIabApiUrl;
    }
    
    @Override
    public Ralnevan.Region getRegion() {
        return mTrueRegion;
    }
    
    @Override
    public void refresh() {
        // Only the cached URLs are reset; the region and server mode keep their values.
        mWebHost = null;
        mWebUrl = null;
        mSslUrl = null;
        mIabApiUrl = null;
    }
}
