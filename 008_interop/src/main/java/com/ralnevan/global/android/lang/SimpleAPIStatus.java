package com.ralnevan.global.android.lang;

/**
 * How a call that cannot be canceled ended.
 */
public enum SimpleAPIStatus
{
    /**
     * Only two outcomes; there is no CANCELED, as these calls cannot be canceled.
     */
    SUCCESS,
    ERROR
}
