/*
 * Provides the server mode, the region and the server URLs. Each URL is fetched once from native
 * code through JNIProxy and cached in its field until refresh() clears all four.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class JPServerConfig extends ServerConfig {

    private static final String TAG = "JPServerConfig";

    /**
     * Stays SANDBOX until setServerMode is called.
     */
    private Ralnevan.ServerMode mServerMode = Ralnevan.ServerMode.SANDBOX;

    private String mWebHost = null;

    private String mWebUrl = null;

    private String mSslUrl = null;

    private String mIabApiUrl = null;

    private Ralnevan.Region mTrueRegion;

    public JPServerConfig(Ralnevan.Region region) {
        mTrueRegion = region;
    }

    public void setServerMode(Ralnevan.ServerMode serverMode) {
        mServerMode = serverMode;
    }

    @Override
    public Ralnevan.ServerMode getServerMode() {
        return mServerMode;
    }

    /**
     * Sends {"method": n}, where n is the enum constant's position, not its name, so reordering
     * NativeFunctions changes the number sent. If the put fails, "{}" is sent instead.
     */
    private String getConfigFromLib(JNIProxy.NativeFunctions nativeFunctions) {
        JSONObject param = new JSONObject();
        try {
            param.put("method", nativeFunctions.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JNIProxy.callNative(param.toString());
    }

    @Override
    public String getWebHost() {
        // Null means not fetched yet; if the native call returns null, the next call fetches
        // again.
        if (mWebHost == null) {
            mWebHost = getConfigFromLib(JNIProxy.NativeFunctions.GET_WEB_HOST);
        }

        return mWebHost;
    }

    @Override
    public String getWebUrl() {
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
        mWebHost = null;
        mWebUrl = null;
        mSslUrl = null;
        mIabApiUrl = null;
    }

}
