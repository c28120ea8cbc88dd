/*
 * Runs each request off the caller's thread. send queues one task on the executor, so setExecutor
 * must be called before the first send. The task opens a connection to the base URL plus the
 * request's path, copies the headers and body, reads the answer as UTF-8 text and reports to the
 * handler.
 */
package com.ralnevan.ww.android.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Sends requests on its executor and reports each to its handler: onStart, then onSuccess with the
 * body of a 2xx answer or onFailure, then onFinish.
 */
public class NetworkClient
{
    private ThreadPoolExecutor executor;
    private String baseUrl = "";

    public void setExecutor(ThreadPoolExecutor executor)
    {
        this.executor = executor;
    }

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public void send(final HttpRequest request, final ResponseHandler handler)
    {
        executor.execute(new Runnable() {
            public void run()
            {
                handler.onStart();
                try
                {
                    String body = null;
                    int status;
                    try
                    {
                        // The path is joined to the base URL exactly as given; no slash is added
                        // between them.
                        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + request.path).openConnection();
                        connection.setRequestMethod(request.method);
                        for (Map.Entry<String, String> header : request.headers.entrySet())
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        if (request.body != null)
                        {
                            connection.setDoOutput(true);
                            // The body's own content type is set after the request's headers, so
                            // it replaces any Content-Type header the request already carried.
                            if (request.body.getContentType() != null)
                                connection.setRequestProperty("Content-Type", request.body.getContentType().getValue());
                            OutputStream out = connection.getOutputStream();
                            request.body.writeTo(out);
                            out.close();
                        }
                        status = connection.getResponseCode();
                        // An answer from 400 up is read from the error stream, and a null error
                        // stream gives a null body. A 3xx answer is read from the input stream but
                        // is still reported as a failure below.
                        body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                    }
                    catch (Exception e)
                    {
                        // body is still null here, since it is only assigned once read returns;
                        // the return still passes through the finally block, so onFinish runs.
                        handler.onFailure(e, body);
                        return;
                    }
                    // For example, 204 goes to onSuccess, while 404 goes to onFailure with an
                    // IOException reading "HTTP 404" and the error text.
                    if (status >= 200 && status < 300)
                        handler.onSuccess(body);
                    else
                        handler.onFailure(new IOException("HTTP " + status), body);
                }
                finally
                {
                    handler.onFinish();
                }
            }
        });
    }

    /**
     * Reads the whole stream into memory, closes it and decodes the bytes as UTF-8; a null stream
     * gives null.
     */
    private static String read(InputStream in) throws IOException
    {
        if (in == null)
            return null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;)
            buffer.write(chunk, 0, n);
        in.close();
        return buffer.toString("UTF-8");
    }
}
