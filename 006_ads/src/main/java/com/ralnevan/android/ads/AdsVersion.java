package com.ralnevan.android.ads;

/**
 * Version information for this SDK.
 */
public interface AdsVersion
{
    /**
     * Kept as a plain string constant so callers can log or report the SDK version without any
     * lookup.
     */
    public static final String VERSION = "2.4.1";
    public static final String BUILD = "20130905-1159";
}
