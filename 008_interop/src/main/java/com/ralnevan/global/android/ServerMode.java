package com.ralnevan.global.android;

/**
 * The servers the SDK is initialized against.
 */
public enum ServerMode
{
    /**
     * A switch over these two constants covers every mode.
     */
    SANDBOX,
    PRODUCTION
}
