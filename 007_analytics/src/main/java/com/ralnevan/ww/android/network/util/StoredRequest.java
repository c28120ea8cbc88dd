/*
 * Holds the id a RequestStore gave a request and its body text; only code in this package can
 * create one.
 */
package com.ralnevan.ww.android.network.util;

/**
 * A request kept by a RequestStore.
 */
public class StoredRequest
{
    private final long id;
    private final String body;

    StoredRequest(long id, String body)
    {
        this.id = id;
        this.body = body;
    }

    public long getId()
    {
        return id;
    }

    public String getBody()
    {
        return body;
    }
}
