package com.ralnevan.ww.android.network.util;

/**
 * Keeps the requests that could not be sent, so that they can be sent again later. The read lock
 * lets one reader at a time go through them; it may be released on another thread.
 */
public interface RequestStore
{
    boolean acquireReadLock();

    void releaseReadLock();

    /** The oldest stored request, or null when there is none. */
    StoredRequest nextFailedRequest();

    void deleteRequest(long id) throws Exception;

    /**
     * Adds the body as the newest request, with its type.
     */
    void saveRequest(String type, String body);
}
