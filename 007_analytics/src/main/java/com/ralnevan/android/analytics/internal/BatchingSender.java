package com.ralnevan.android.analytics.internal;

/**
 * Represents a request sender that can be flushed to the server.
 */
public interface BatchingSender extends RequestSender {

    /**
     * Flush requests to server.
     */
    void flush();
}
