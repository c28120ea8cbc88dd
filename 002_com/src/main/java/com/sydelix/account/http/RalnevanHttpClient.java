/*
 * Sends HTTP GET and POST requests through one Apache DefaultHttpClient per instance and turns
 * each response body into a BaseType with JSONUtils.consume and the caller's parser. Before each
 * request, setupCookie and writeCookie put fixed values and values taken from GlobalVAR into the
 * Android WebView CookieManager. The cookie string that CookieManager holds for
 * GlobalVAR.COOKIE_DOMAIN then becomes the request's Cookie header, and the request runs through
 * executeHttpRequest. A 200 or 302 reply copies the client's cookie store back into CookieManager
 * through saveCookie before parsing, while any other status drains the body and throws
 * RalnevanException. doHttpsGet, doHttpsPost and doHttpPost each shut down the client's connection
 * manager in their finally block.
 */
package com.sydelix.account.http;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sydelix.account.model.BaseType;
import com.sydelix.account.parsers.Parser;
import com.sydelix.account.utils.RalnevanException;
import com.sydelix.account.utils.Utility;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class RalnevanHttpClient {
	private static final String TAG = "RalnevanHttpClient";
	private static final String USER_AGENT_HEADER = "User-Agent";
	/**
	 * Given in seconds; createHttpParams multiplies it by 1000, so both the connect timeout and
	 * the socket read timeout are 10000 ms.
	 */
	private final static int TIMEOUT = 10;
	/**
	 * Built once in the constructor by createHttpClient. Its cookie store collects Set-Cookie
	 * values from responses, and saveCookie reads that store, so server cookies reach
	 * CookieManager only through this client.
	 */
	private final DefaultHttpClient mHttpClient;

	public RalnevanHttpClient() {
		mHttpClient = createHttpClient();
	}

	public BaseType doHttpsGet(String url, Parser<? extends BaseType> parser, String params) throws RalnevanException, IOException{
		HttpGet httpGet = null;
			httpGet = new HttpGet(url + "?" + params);
			httpGet.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);
			try {
				// setupCookie runs before getCookie so that the cookies it has just written are
				// part of the header value read next.
				CookieManager cookieManger = CookieManager.getInstance();
				setupCookie(cookieManger);
				String cookieStr = cookieManger.getCookie(GlobalVAR.COOKIE_DOMAIN);
				MLog.d(TAG, "wdp--doHttpsGet url: " + url);
				// The header comes from CookieManager rather than from the client's own store, so
				// cookies set on the WebView side are sent as well.
				httpGet.setHeader("Cookie",cookieStr);
				HttpResponse response = this.executeHttpRequest(httpGet);
				MLog.d(TAG, "executed HttpsGet for: " + url);
				// 200 and 302 are handled the same way. Redirects are disabled in
				// createHttpClient, so a 302 is not followed, and its body is parsed as the
				// result.
				switch (response.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
						saveCookie();
						String content  = EntityUtils.toString(response.getEntity()) ;
						MLog.i(TAG, "wdp--content length:" + content.length());
						return JSONUtils.consume(parser, content);
					case HttpStatus.SC_MOVED_TEMPORARILY:// redirects are turned off, so a 302 arrives here
						saveCookie();
						String content2  = EntityUtils.toString(response.getEntity()) ;
						MLog.i(TAG, "wdp--content length:" + content2.length());
						return JSONUtils.consume(parser, content2);
					case HttpStatus.SC_UNAUTHORIZED:
						MLog.d(TAG, "wdp--HTTP Code: " + HttpStatus.SC_UNAUTHORIZED);
						// The entity is consumed before the exception is thrown, so the pooled
						// connection is released.
						response.getEntity().consumeContent();
						throw new RalnevanException(response.getStatusLine().toString());
					case HttpStatus.SC_NOT_FOUND:
						MLog.d(TAG, "wdp--HTTP Code: " + HttpStatus.SC_NOT_FOUND);
						response.getEntity().consumeContent();
						throw new RalnevanException(response.getStatusLine().toString());
					default:
						MLog.d(TAG, "wdp--Default case for status code reached: " + response.getStatusLine().toString());
						response.getEntity().consumeContent();
						throw new RalnevanException(response.getStatusLine().toString());
				}
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException("Unable to encode http parameters.");
			} finally {
				// Runs after a parsed result and after every thrown exception alike.
				mHttpClient.getConnectionManager().shutdown();
			}
	}
	/**
	 * Makes an HttpPost call to the given url with the params appended as query string.
	 * @param url
	 * @param parser
	 * @param params
	 * @return
	 * @throws RalnevanException
	 * @throws IOException
	 */
	public BaseType doHttpsPost(String url,Parser<? extends BaseType> parser,String params) throws RalnevanException, IOException{
		HttpPost httpPost = null;
		// The parameters go only into the query string in the same way as doHttpsGet, and no
		// entity is set, so the POST body is empty.
		httpPost = new HttpPost(url + "?" +params);
		httpPost.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);
		try {
				CookieManager cookieManger = CookieManager.getInstance();
				setupCookie(cookieManger);
				String cookieStr = cookieManger.getCookie(GlobalVAR.COOKIE_DOMAIN);
				MLog.d(TAG, "wdp--doHttpPost url: " + url);
				httpPost.setHeader("Cookie",cookieStr);
				HttpResponse response = this.executeHttpRequest(httpPost);
				MLog.d(TAG, "executed HttpRequest for: " + url);
				switch (response.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
						saveCookie();
						String content  = EntityUtils.toString(response.getEntity()) ;
						MLog.i(TAG, "wdp--content length:" + content.length());
						return JSONUtils.consume(parser,content);
					case HttpStatus.SC_MOVED_TEMPORARILY:// redirects are turned off, so a 302 arrives here
						saveCookie();
						String content2  = EntityUtils.toString(response.getEntity()) ;
						MLog.i(TAG, "wdp--content length:" + content2.length());
						return JSONUtils.consume(parser, content2);
					case HttpStatus.SC_UNAUTHORIZED:
						MLog.d(TAG, "wdp--HTTP Code: " + HttpStatus.SC_UNAUTHORIZED);
						response.getEntity().consumeContent();
						throw new RalnevanException(response.getStatusLine().toString());
					case HttpStatus.SC_NOT_FOUND:
						MLog.d(TAG, "wdp--HTTP Code: " + HttpStatus.SC_NOT_FOUND);
						response.getEntity().consumeContent();
						throw new RalnevanException(response.getStatusLine().toString());
					default:
						MLog.d(TAG, "wdp--Default case for status code reached: " + response.getStatusLine().toString());
						response.getEntity().consumeContent();
						throw new RalnevanException(response.getStatusLine().toString());
				}
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException("Unable to encode http parameters.");
			} finally {
				mHttpClient.getConnectionManager().shutdown();
			}
	}
	

	
	/**
	 * Make an HttpPost call to a given url with given parameters. 
	 * @param url
	 * @param parser
	 * @param params
	 * @return
	 * @throws RalnevanException
	 * @throws IOException
	 */
	public BaseType doHttpPost(String url, Parser<? extends BaseType> parser, NameValuePair... params) throws RalnevanException, IOException{
			// Unlike doHttpsPost, the parameters are form-encoded into the request body by
			// createHttpPost, and the url is used without a query string.
			try {
				MLog.d(TAG, "doHttpPost: " + url);
				HttpPost httpPost = createHttpPost(url, params);
				CookieManager cookieManger = CookieManager.getInstance();
				setupCookie(cookieManger);
				String cookieStr = cookieManger.getCookie(GlobalVAR.COOKIE_DOMAIN);
				MLog.d(TAG, "wdp--doHttpPost url: " + url);
				String paramsStr = "";
				// Only parameter names are logged, never their values, with "null" written for a
				// null pair.
				for(int i =0; i<params.length;i++){
					paramsStr += (params[i] == null ? "null" : params[i].getName()) + ";";
				}
				MLog.d(TAG, "wdp--doHttpPost params: " + paramsStr);
				httpPost.setHeader("Cookie",cookieStr);
				HttpResponse response = this.executeHttpRequest(httpPost);
				MLog.d(TAG, "executed HttpRequest for: " + url);
				switch (response.getStatusLine().getStatusCode()) {
				case HttpStatus.SC_OK:
					saveCookie();
					String content  = EntityUtils.toString(response.getEntity()) ;
					MLog.i(TAG, "wdp--content length:" + content.length());
					return JSONUtils.consume(parser, content);
				case HttpStatus.SC_MOVED_TEMPORARILY:// redirects are turned off, so a 302 arrives here
					saveCookie();
					String content2  = EntityUtils.toString(response.getEntity()) ;
					MLog.i(TAG, "wdp--content length:" + content2.length());
					return JSONUtils.consume(parser, content2);
				case HttpStatus.SC_UNAUTHORIZED:
					MLog.d(TAG, "wdp--HTTP Code: " + HttpStatus.SC_UNAUTHORIZED);
					response.getEntity().consumeContent();
					throw new RalnevanException(response.getStatusLine().toString());
				case HttpStatus.SC_NOT_FOUND:
					MLog.d(TAG, "wdp--HTTP Code: " + HttpStatus.SC_NOT_FOUND);
					response.getEntity().consumeContent();
					throw new RalnevanException(response.getStatusLine().toString());
				default:
					MLog.d(TAG, "wdp--Default case for status code reached: " + response.getStatusLine().toString());
					response.getEntity().consumeContent();
					throw new RalnevanException(response.getStatusLine().toString());
				}
			} finally {
				mHttpClient.getConnectionManager().shutdown();
			}
	}

	/**
	 * Copies the cookies of the HttpClient into the CookieManager.
	 */
	private void saveCookie() {
		// Holds every cookie this client has received so far, not only those from the latest
		// response.
		List<Cookie> cookies = mHttpClient.getCookieStore().getCookies();
		CookieManager cookieManager = CookieManager.getInstance();
		String cookieStr = "";
		if (!cookies.isEmpty()) {
			for (int i = 0; i < cookies.size(); i++) {
		        Cookie sessionCookie = cookies.get(i);
				if (sessionCookie != null) {
					// Only "name=value" is copied, so the domain, path and expiry attributes of
					// the received cookie are not carried into CookieManager.
					cookieManager.setCookie(GlobalVAR.COOKIE_DOMAIN, sessionCookie.getName() + "=" + sessionCookie.getValue());
					// Build.VERSION.SDK is a string and is parsed to an int here. On API 14 and
					// above, each cookie is also stored under API_SSL_SERVER.
					if(Integer.parseInt(Build.VERSION.SDK)>=14){
						cookieManager.setCookie(GlobalVAR.API_SSL_SERVER, sessionCookie.getName() + "=" + sessionCookie.getValue());
					}
					//print received cookie
					cookieStr += sessionCookie.getName();
					cookieStr += ";";
				}
			}
			MLog.d(TAG,"wdp--ResponseCookie: " + cookieStr);
		}
		// Runs even when the store is empty, so CookieManager is synced after every successful
		// response.
		CookieSyncManager.getInstance().sync();
	}
	/**
     * Sets up the request cookies, depending on the SDK version.
     * @param cookieManger
     */
    private void setupCookie(CookieManager cookieManger) {
    	// Below API 11 only COOKIE_DOMAIN receives the cookies. From API 11 on, COOKIE_DOMAIN is
    	// written again and API_SSL_SERVER is written as well.
    	writeCookie(cookieManger, GlobalVAR.COOKIE_DOMAIN);
		if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
			writeCookie(cookieManger, GlobalVAR.COOKIE_DOMAIN);
			writeCookie(cookieManger, GlobalVAR.API_SSL_SERVER);
		}
	}

	private void writeCookie(CookieManager cookieManger,String domain) {
		// When Utility.isEmpty reports gameId as empty, SP_SDK_GAME_ID gets a fixed fallback value
		// instead.
		if (Utility.isEmpty(GlobalVAR.gameId)) {
			cookieManger.setCookie(domain,"SP_SDK_GAME_ID=12323");
		}else{
			cookieManger.setCookie(domain,"SP_SDK_GAME_ID="+ GlobalVAR.gameId);
		}
		cookieManger.setCookie(domain, "SP_SDK_NATIVE=1");
		// The trailing ';' is part of the string passed to setCookie, and CookieManager parses it
		// as a cookie string.
		cookieManger.setCookie(domain, "AFF_CODE=" + GlobalVAR.affcode + ";");
		cookieManger.setCookie(domain, "VER=" + GlobalVAR.appVersion + ";");
		// Uses GlobalVAR.gameId directly with no fallback, unlike SP_SDK_GAME_ID above.
		cookieManger.setCookie(domain,"GAME_ID=" + GlobalVAR.gameId + ";");
		cookieManger.setCookie(domain, "SP_SDK_TYPE=Android;");
		cookieManger.setCookie(domain, "SP_SDK_VERSION=8;");
		cookieManger.setCookie(domain,"SP_AF=" + GlobalVAR.affcode + ";");
	}
	

	/**
	 * Executes an http request.  Used by doHttpsGet, doHttpsPost and doHttpPost for the actual http calls.
	 * @param httpRequest - can either be an HttpPost or HttpGet.
	 * @return HttpResponse
	 * @throws IOException
	 */
	public HttpResponse executeHttpRequest(HttpRequestBase httpRequest) throws IOException {
		// Only the host and path are logged, so the query string is left out.
		MLog.d(TAG, "executing HttpRequest for: " + httpRequest.getURI().getHost() + httpRequest.getURI().getPath());
				try {
					// Stale checking is turned off in createHttpParams, so expired pooled
					// connections are closed here before each request instead.
					mHttpClient.getConnectionManager().closeExpiredConnections();
					return mHttpClient.execute(httpRequest);
				} catch (IOException e) {
					// On an I/O failure the request is aborted so that its connection is released,
					// and the original exception is then rethrown unchanged.
					httpRequest.abort();
					throw e;
				}
	}

	/**
	 * Creates an HttpPost object that is filled with the given url and parameters.
	 * @param url
	 * @param params
	 * @return
	 */
	public HttpPost createHttpPost(String url, NameValuePair... params) {
		MLog.d(TAG, "creating HttpPost for: " + url);
		// Each pair is UTF-8 form-encoded into the body, so the pairs (a, "x y") and (b, "1")
		// become "a=x+y&b=1".
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(stripNulls(params), HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Unable to encode http parameters.");
		}
		MLog.d(TAG, "Created: " + httpPost);
		return httpPost;
	}
	
	/**
	 * Returns a configured connection that is not yet connected. The caller must write a multipart
	 * body that uses the same boundary string passed in here.
	 */
	public HttpURLConnection createHttpURLConnectionPost(URL url, String boundary) throws IOException{
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		// Only a 10000 ms connect timeout is set. No read timeout is set on this connection.
		conn.setConnectTimeout(10000);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+ boundary);
		return conn;
	}

	/**
	 * Strips out any params that have a null value.
	 * @param nameValuePairs
	 * @return
	 */
	private List<NameValuePair> stripNulls(NameValuePair... nameValuePairs) {
		// Drops the pairs whose value is null, keeps pairs with an empty value and preserves the
		// order of the rest. A null element itself is not checked before getValue is called on it.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < nameValuePairs.length; i++) {
			NameValuePair param = nameValuePairs[i];
			if (param.getValue() != null) {
				MLog.d(TAG, "Param: " + param.getName());
				params.add(param);
			}
		}
		return params;
	}

	/**
	 * Creates a DefaultHttpClient with the default SSL socket factory and redirects turned off.
	 * @return
	 */
	public final static DefaultHttpClient createHttpClient() {
		// Port 80 plain sockets serve "http", and port 443 with SSLSocketFactory's default factory
		// serves "https". Any url passed to the request methods may use either scheme.
		SchemeRegistry supportedSchemes = new SchemeRegistry();

		// Register the "http" protocol scheme, it is required
		// by the default operator to look up socket factories.
		SocketFactory sf = PlainSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("http", sf, 80));
		supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		HttpParams httpParams = createHttpParams();
		// With redirecting off, a 302 reaches the status switch of the request methods instead of
		// being followed.
		HttpClientParams.setRedirecting(httpParams, false);

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
		DefaultHttpClient httpclient = new DefaultHttpClient(ccm, httpParams);

		return httpclient;
	}
	
	private final static DefaultHttpClient createHttpsClient() {
		// The variable is typed as the javax HostnameVerifier so that it can also be given to
		// HttpsURLConnection. The cast below holds because this constant is an
		// X509HostnameVerifier.
		HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		SchemeRegistry registry = new SchemeRegistry(); 
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
		registry.register(new Scheme("https", socketFactory, 443));
		// Both schemes are registered with the same SSL socket factory, so "http" on port 80 is
		// also opened with SSL sockets.
		registry.register(new Scheme("http", socketFactory, 80));
		
		HttpParams httpParams = createHttpParams();
		HttpClientParams.setRedirecting(httpParams, false);

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ClientConnectionManager mgr = new ThreadSafeClientConnManager(httpParams, registry);
		DefaultHttpClient httpClient = new DefaultHttpClient(mgr, httpParams);

		// Changes the default hostname verifier for every HttpsURLConnection in the process,
		// including any that createHttpURLConnectionPost opens afterwards.
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier); 
		return httpClient;
	}
	private final static HttpParams createHttpParams() {
		HttpParams params = new BasicHttpParams();

		// Turn off stale checking.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// Default connection and socket timeout of 10 seconds.
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT * 1000);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT * 1000);
		// Each socket uses an 8192-byte buffer.
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		return params;
	}
}
