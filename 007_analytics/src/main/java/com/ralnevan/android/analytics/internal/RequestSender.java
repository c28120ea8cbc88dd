package com.ralnevan.android.analytics.internal;

import com.ralnevan.ww.android.network.ResponseHandler;

/**
 * Represents a simple request interface.
 */
public interface RequestSender extends ClosableSender {
    /**
     * Sends a new request.
     */
    public void send(String requestData, ResponseHandler callback) throws Exception;
}
