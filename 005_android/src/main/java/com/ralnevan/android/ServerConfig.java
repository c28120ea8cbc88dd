/*
 * Holds the one process-wide server configuration that callers such as Platform.isJP read.
 * getInstance throws SDKException until setInstance registers a subclass, and subclasses supply
 * the server mode, hosts, URLs and region.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

public abstract class ServerConfig{
	private static ServerConfig sInstance = null;

	public static ServerConfig getInstance() throws SDKException {
        if (sInstance == null) {
            throw new SDKException("ServerConfig is not initialized yet.");
        }
        return sInstance;
	}

	/**
	 * Passing null returns to the unset state, so getInstance throws again.
	 */
	public static void setInstance(final ServerConfig config) {
		sInstance = config;
	}

	public abstract Ralnevan.ServerMode getServerMode();
	public abstract String getWebHost();
	public abstract String getWebUrl();
	public abstract String getSslWebUrl();
    public abstract String getIabApiUrl();
	public abstract Ralnevan.Region getRegion();
	public abstract void refresh();
}
