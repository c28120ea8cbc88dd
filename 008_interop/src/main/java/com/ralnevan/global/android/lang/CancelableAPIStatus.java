package com.ralnevan.global.android.lang;

/**
 * How a call that the player can cancel ended.
 */
public enum CancelableAPIStatus
{
    SUCCESS,
    /**
     * Separate from ERROR, so a player's cancel is not reported as a failure.
     */
    CANCELED,
    ERROR
}
