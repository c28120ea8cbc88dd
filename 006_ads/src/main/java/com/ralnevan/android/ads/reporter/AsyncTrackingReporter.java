package com.ralnevan.android.ads.reporter;

import java.util.HashMap;
import java.util.Observable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Abstract class for reporters that send tracking information asynchronously.
 * Provides a utility function, sendTracking().
 */
public abstract class AsyncTrackingReporter extends Observable implements IAdvertiser {

    public interface ISendTrackingCallback {
        abstract public void onComplete(boolean success, HashMap<String, Object> data);
    }

    /**
     * Sends tracking data to an ad server asynchronously by ping url.
     * @param url  The url to ping.
     */
    public void sendTracking(String url) {
        sendTracking(url, null);
    }

    /**
     * Sends tracking data to ad server asynchronously by ping url.
     * @param uri  The url to ping.
     * @param callback  Callback to invoke upon completion of reporting. May be null. Observers are notified
     *                  of the result in either case.
     */
    public void sendTracking(final String uri, final ISendTrackingCallback callback) {
        // Each call starts its own thread, so this returns at once. Observers and the callback run
        // on that background thread, not on the caller's.
        new Thread() {
            @Override
            public void run() {
                boolean successStatus = false;
                HashMap<String, Object> data = new HashMap<String, Object>();
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet req = new HttpGet(uri);
                    HttpResponse resp = httpclient.execute(req);
                    Integer responseStatusCode = resp.getStatusLine().getStatusCode();

                    data.put("status", responseStatusCode);

                    String body = EntityUtils.toString(resp.getEntity(), "UTF-8");
                    data.put("body", body);

                    // Only a 2xx status counts as success, for example 204 succeeds while 302 or
                    // 404 fails. The body is already read and stored in both cases.
                    successStatus = (responseStatusCode >= 200 && responseStatusCode < 300);
                } catch (Exception e) {
                    successStatus = false;
                    // Any exception, such as a bad URI or a network failure, ends here. "status"
                    // and "body" may then be missing from the map.
                    data.put("error", e.getMessage());
                } finally {
                    // The finally block runs on every path, so "success" and "url" are always in
                    // the map.
                    data.put("success", successStatus);
                    data.put("url", uri);
                    // Observers are notified before the callback, and both get the same map, which
                    // by then also holds "name".
                    reportToObserver(data);

                    if (callback != null) {
                        callback.onComplete(successStatus, data);
                    }
                }
            }
        }.start();
    }

    // Tied to Observer stuff.
    private void reportToObserver(HashMap<String, Object> data) {
        data.put("name", tag());
        // Without setChanged(), notifyObservers() does nothing.
        setChanged();
        notifyObservers(data);
    }

    // User-defined tag to identify this reporter.
    protected abstract String tag();

}
