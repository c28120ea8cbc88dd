package com.ralnevan.ww.android.network;

/**
 * The steps of one request as NetworkClient reports them; each does nothing unless overridden.
 */
public class ResponseHandler
{
    /**
     * NetworkClient calls these on its executor's thread, not the thread that sent the request.
     */
    public void onStart()
    {
    }

    public void onSuccess(String responseContent)
    {
    }

    public void onFailure(Throwable error, String responseContent)
    {
    }

    public void onFinish()
    {
    }
}
