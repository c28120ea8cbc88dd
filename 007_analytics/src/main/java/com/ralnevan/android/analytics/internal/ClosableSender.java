package com.ralnevan.android.analytics.internal;

/**
 * Represents a simple request interface.
 */
public interface ClosableSender {
	/**
     * Closes the sender, after all pending sends have completed
     */
    void close() throws Exception;
    
    /**
     * Checks if the sender is open and able to send.
     */
    boolean isOpen();
}
