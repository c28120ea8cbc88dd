package com.ralnevan.ww.android.network;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * One request for NetworkClient: method, path below the client's base URL, headers and body.
 */
public class HttpRequest
{
    String method = "GET";
    /**
     * Empty by default, so the request goes to the client's base URL itself.
     */
    String path = "";
    HttpEntity body;
    /**
     * Insertion-ordered, so headers go out in the order set; setting a name again replaces its
     * value.
     */
    final Map<String, String> headers = new LinkedHashMap<String, String>();

    public void setMethod(String method)
    {
        this.method = method;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setBody(HttpEntity body)
    {
        this.body = body;
    }

    public void setHeader(String name, String value)
    {
        headers.put(name, value);
    }
}
