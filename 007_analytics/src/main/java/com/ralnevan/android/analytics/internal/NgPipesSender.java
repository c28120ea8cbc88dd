/*
 * Posts batched event text over HTTP to a fixed bulk-record path on the configured host. It owns a
 * single-thread executor and hands it to the network client. Shutting that executor down marks the
 * sender closed: isOpen then returns false, and later send calls log and drop their data without
 * invoking the callback.
 */
package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.ResponseHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpHost;
import org.apache.http.entity.StringEntity;

/**
 * An implementation to send event entries to the server.
 */
public final class NgPipesSender implements RequestSender {
    private HttpHost host;
    private NetworkClient httpClient = new NetworkClient();
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    private Context context;
    
    NgPipesSender(final HttpHost h, Context ctx) {
    	// The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor.
    	this.httpClient.setExecutor((ThreadPoolExecutor)this.executor);
    	this.host = h;
    	this.httpClient.setBaseUrl(host.toURI());
    	this.context = ctx;
    }

    public final void send(String data, ResponseHandler callback) throws Exception {
    	synchronized (this) {
    		if (this.executor.isShutdown()) {
    			Logger.info("NGPipesSender", "Closed. Dropping message:" + data);
    			return;
    		}
    	}

        // The body is the data encoded as UTF-8, sent as a single POST with the API version
        // header.
        StringEntity entity = new StringEntity(data, "utf-8");
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setBody(entity);
        request.setPath("/pipes/r.2/bulk_record_stats");
        request.setHeader("X-Ngpipes-Api", "1.0");
        request.setHeader("If-None-Match", "0");

        this.httpClient.send(request, callback);
    }

    public final void close() throws Exception {
    	synchronized(this) {
    		this.executor.shutdown();
    	}
    }
    
    public final synchronized boolean isOpen() {
    	return !this.executor.isShutdown();
    }
}
