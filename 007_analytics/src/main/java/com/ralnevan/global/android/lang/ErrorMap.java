package com.ralnevan.global.android.lang;

/**
 * The codes an Error is built from.
 */
public enum ErrorMap
{
    /**
     * Error uses these names as messages, so renaming a constant changes them.
     */
    SERVER_UNEXPECTED_RESPONSE,
    BAD_REQUEST
}
