package com.ralnevan.global.android.lang;

/**
 * How a screen that the player dismisses ended.
 */
public enum DismissableAPIStatus
{
    /**
     * No SUCCESS: closing the screen is the normal end, reported as DISMISSED.
     */
    DISMISSED,
    ERROR
}
