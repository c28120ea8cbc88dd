/*
 * Wraps one Apache DefaultHttpClient that sends GET and POST requests, carries session state
 * through the WebView CookieManager and turns each response body into a BaseType with a Parser.
 * Each request method first writes a set of SDK cookies into CookieManager through setupCookie and
 * writeCookie. It then copies the cookie string for GlobalVAR.COOKIE_DOMAIN into a Cookie header
 * and sends the request through executeHttpRequest. On a 200 or 302 it copies the client's stored
 * cookies back with saveCookie before parsing, and other status codes become a RalnevanException.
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
import org.apache.http.util.EntityUtils;

public class RalnevanHttpClient
{
  private static final String TAG = "RalnevanHttpClient";
  private static final String USER_AGENT_HEADER = "User-Agent";
  /**
   * Built once in the constructor and shared by every request method and saveCookie.
   */
  private final DefaultHttpClient mHttpClient;

  public RalnevanHttpClient() {
    this.mHttpClient = createHttpClient();
  }

  public BaseType doHttpsGet(String url, Parser<? extends BaseType> parser, String para)
  		throws RalnevanException, IOException {
	  
	HttpGet request = new HttpGet(url + "?" + para);
	request.setHeader("User-Agent", GlobalVAR.userAgent);
	
    try {
    	CookieManager cookieManager = CookieManager.getInstance();
    	// setupCookie must run before getCookie so the SDK cookies just written for COOKIE_DOMAIN
    	// are part of the header value read back.
    	setupCookie( cookieManager );
		String cookieStr = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
		MLog.d(TAG, "wdp--doHttpsGet url: " + url);
		request.setHeader("Cookie", cookieStr);	
		
		HttpResponse response = executeHttpRequest(request);
		
		MLog.d(TAG, "executed HttpsGet for: " + request.getURI().toString());
		switch (response.getStatusLine().getStatusCode()) {
			// On 200 the client's stored cookies go into CookieManager before the body is read and
			// handed to JSONUtils.consume with the caller's parser.
			case HttpStatus.SC_OK: 
					saveCookie();
					String content = EntityUtils.toString(response.getEntity());
					MLog.i(TAG, "wdp--content:"+content.replace('\n', ' '));			
					return JSONUtils.consume(parser, content);
			// A 302 arrives here rather than being followed because createHttpClient disables
			// redirects, and its body is parsed just like a 200.
			case HttpStatus.SC_MOVED_TEMPORARILY: 
					saveCookie();
					String content2 = EntityUtils.toString(response.getEntity());
					MLog.i(TAG, "wdp--content:"+content2.replace('\n', ' '));			
					return JSONUtils.consume(parser, content2);
			case HttpStatus.SC_UNAUTHORIZED: 
					MLog.d(TAG, "wdp--HTTP Code: " + HttpStatus.SC_UNAUTHORIZED);
					// Consuming the entity before throwing releases the pooled connection; the
					// exception message is the status line text, e.g. "HTTP/1.1 401 Unauthorized".
					response.getEntity().consumeContent();
					throw new RalnevanException(response.getStatusLine().toString());
			case 404: 
					MLog.d(TAG, "wdp--HTTP Code: " + HttpStatus.SC_NOT_FOUND);
					response.getEntity().consumeContent();
					throw new RalnevanException(response.getStatusLine().toString());
			// Any other status, such as a 5xx, ends the same way as 401 and 404.
			default:
					MLog.d(TAG, "wdp--Default case for status code reached: " + response.getStatusLine().toString());
					response.getEntity().consumeContent();
					throw new RalnevanException(response.getStatusLine().toString());
			}
	
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Unable to encode http parameters.");
		} finally {
		// Runs whether the call returned or threw.
		mHttpClient.getConnectionManager().shutdown();
		}
  }
  
  /**
   * Same flow as doHttpsGet but with POST; para still goes into the query string, and the request
   * has no body.
   */
  public BaseType doHttpsPost(String url, Parser<? extends BaseType> parser, String para)
  		throws RalnevanException, IOException {
	  
	HttpPost request = new HttpPost(url + "?" + para);
	request.setHeader("User-Agent", GlobalVAR.userAgent);
	
    try {
    	CookieManager cookieManager = CookieManager.getInstance();
    	setupCookie( cookieManager );
		String cookieStr = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
		MLog.d(TAG, "wdp--doHttpPost url: " + url);
		request.setHeader("Cookie", cookieStr);	
		
		HttpResponse response = executeHttpRequest(request);
		
		MLog.d(TAG, "executed HttpRequest for: " + request.getURI().toString());
		switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK: 
					saveCookie();
					String content = EntityUtils.toString(response.getEntity());
					MLog.i(TAG, "wdp--content:"+content.replace('\n', ' '));			
					return JSONUtils.consume(parser, content);
			case HttpStatus.SC_MOVED_TEMPORARILY: 
					saveCookie();
					String content2 = EntityUtils.toString(response.getEntity());
					MLog.i(TAG, "wdp--content:"+content2.replace('\n', ' '));			
					return JSONUtils.consume(parser, content2);
			case HttpStatus.SC_UNAUTHORIZED: 
					MLog.d(TAG, "wdp--HTTP Code: " + HttpStatus.SC_UNAUTHORIZED);
					response.getEntity().consumeContent();
					throw new RalnevanException(response.getStatusLine().toString());
			case 404: 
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
   * Unlike the two query-string variants, parameters go into a UTF-8 form-encoded body built by
   * createHttpPost, with null-valued pairs left out.
   */
  public BaseType doHttpPost(String url, Parser<? extends BaseType> parser, NameValuePair... parameters)
      throws RalnevanException, IOException
  {  	 

    try {
      MLog.d(TAG, "doHttpPost: " + url);
      HttpPost request = createHttpPost(url, parameters);
      CookieManager cookieManager = CookieManager.getInstance();
  	  setupCookie( cookieManager );
  	  String cookieStr = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
  	  MLog.d(TAG, "wdp--doHttpPost url: " + url);
      String params = "";
      // Only the names are joined for the log, e.g. pairs (user, x) and (pass, y) log "userpass",
      // so values are not written.
      for (int i=0; i<parameters.length; i++) {
		params = params + parameters[i].getName();
	  }
      MLog.d(TAG, "wdp--doHttpPost params: " + params);
  	  request.setHeader("Cookie", cookieStr);

      HttpResponse response = executeHttpRequest(request);

      MLog.d(TAG, "executed HttpRequest for: " + request.getURI().toString());
      
      switch (response.getStatusLine().getStatusCode()) {
	      case HttpStatus.SC_OK: 
	      	
	      	 saveCookie();
	      	 String content = EntityUtils.toString(response.getEntity());
	    	 MLog.i(TAG, "wdp--content:"+ content.replace('\n', ' '));			
	   		 return JSONUtils.consume(parser, content);
	    		  	    	
	      case HttpStatus.SC_MOVED_TEMPORARILY: 
	    	  
	    	 saveCookie();
	    	 String content2 = EntityUtils.toString(response.getEntity());
	    	 MLog.i(TAG, "wdp--content:"+ content2.replace('\n', ' '));			
	   		 return JSONUtils.consume(parser, content2);
	    	  
	      case HttpStatus.SC_UNAUTHORIZED: 
	    	  MLog.d(TAG, "wdp--HTTP Code: " + HttpStatus.SC_UNAUTHORIZED);
	    	  response.getEntity().consumeContent();
	    	  throw new RalnevanException(response.getStatusLine().toString());
	    	  
	      case 404: 
	    	  MLog.d(TAG, "wdp--HTTP Code: " + HttpStatus.SC_NOT_FOUND);
	    	  response.getEntity().consumeContent();
	    	  throw new RalnevanException(response.getStatusLine().toString());

	      default:
	    	  MLog.d(TAG, "wdp--Default case for status code reached: " + response.getStatusLine().toString());
	    	  response.getEntity().consumeContent();
	    	  throw new RalnevanException(response.getStatusLine().toString());
      }
    } finally {
      this.mHttpClient.getConnectionManager().shutdown();
    }
  }
  
  /**
   * Copies each non-null cookie in the client's store into CookieManager as "name=value" for
   * COOKIE_DOMAIN, and on SDK level 14 or higher also for API_SSL_SERVER. It then syncs so the
   * WebView side sees them; an empty store still reaches the sync.
   */
  private void saveCookie() { 
	  
	    List<Cookie> cookies = mHttpClient.getCookieStore().getCookies();
	    CookieManager cookieManager = CookieManager.getInstance();
	
	    String cookieStr;
	    if (!cookies.isEmpty()) { 
	      cookieStr = "";
	      for (int i = 0; i < cookies.size(); i++) {
	        Cookie cookie = cookies.get(i);
	        if (cookie != null) {        
	        	cookieManager.setCookie(GlobalVAR.COOKIE_DOMAIN, 
	        			cookie.getName()+"=" + cookie.getValue());
	        	if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 14 ) {
					cookieManager.setCookie(GlobalVAR.API_SSL_SERVER, cookie.getName()+"=" 
							+ cookie.getValue());
				}

	        	// cookieStr collects only names, each followed by ";", for the log line below.
	        	cookieStr = cookieStr + cookie.getName();
	        	cookieStr = cookieStr + ";";
	      	}
	      }
        
	      MLog.d(TAG, "wdp--ResponseCookie: " + cookieStr);
	      
	    } 

	    CookieSyncManager.getInstance().sync();
  }
	  
  /**
   * Writes the SDK cookies for COOKIE_DOMAIN and, on SDK level 11 or higher, writes them for
   * COOKIE_DOMAIN again and for API_SSL_SERVER.
   */
  private void setupCookie(CookieManager cookieManager) { 
	  
	    writeCookie( cookieManager, GlobalVAR.COOKIE_DOMAIN );

		if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
			writeCookie( cookieManager, GlobalVAR.COOKIE_DOMAIN );
			writeCookie( cookieManager, GlobalVAR.API_SSL_SERVER);
	    	
		}

  }
  
  /**
   * Sets each cookie with its own setCookie call, because one call takes one cookie string. When
   * Utility.isEmpty reports gameId empty, SP_SDK_GAME_ID falls back to a fixed value, while
   * GAME_ID is still written from gameId as it is.
   */
  private void writeCookie(CookieManager cookieManager, String cookieDomain) {
	  
	  if (Utility.isEmpty(GlobalVAR.gameId)) {
		  cookieManager.setCookie( cookieDomain, "SP_SDK_GAME_ID=12323" );

	    } else {
			cookieManager.setCookie( cookieDomain, "SP_SDK_GAME_ID=" + GlobalVAR.gameId );
		}
	  cookieManager.setCookie( cookieDomain, "SP_SDK_NATIVE=1" );
	  cookieManager.setCookie( cookieDomain, "AFF_CODE=" + GlobalVAR.affcode + ";");
	  cookieManager.setCookie( cookieDomain, "VER=" + GlobalVAR.appVersion + ";");
	  cookieManager.setCookie( cookieDomain, "GAME_ID=" + GlobalVAR.gameId + ";");
	  cookieManager.setCookie( cookieDomain, "SP_MBGA_SDK_VER=" + GlobalVAR.sdkVersion +";");
	  cookieManager.setCookie( cookieDomain, "SP_SDK_TYPE=Android;" );
	  cookieManager.setCookie( cookieDomain, "SP_SDK_VERSION=8;" );
	  cookieManager.setCookie( cookieDomain, "SP_AF=" + GlobalVAR.affcode + ";" );
  }

  /**
   * Closes expired pooled connections before executing. On an IOException the request is aborted
   * so its connection is released, then the exception is rethrown.
   */
  public HttpResponse executeHttpRequest(HttpRequestBase request)
      throws IOException
  {
    MLog.d(TAG, "executing HttpRequest for: " + request.getURI().toString());
    try {
      this.mHttpClient.getConnectionManager().closeExpiredConnections();
      return this.mHttpClient.execute(request); 
    } catch (IOException e) {
    	request.abort();
    	throw e;
    }
  }

  /**
   * Body is the form-encoded, non-null parameters in UTF-8, e.g. (a, 1) and (b, null) give the
   * body "a=1".
   */
  public HttpPost createHttpPost(String url, NameValuePair... parameters)
  {
    MLog.d(TAG, "creating HttpPost for: " + url);
    HttpPost request = new HttpPost(url);
	request.setHeader("User-Agent", GlobalVAR.userAgent);
  
    try {
      request.setEntity(new UrlEncodedFormEntity(stripNulls(parameters), "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException("Unable to encode http parameters.");
    }
    MLog.d(TAG, "Created: " + request);
    return request;
  }
  
  /**
   * Opens a connection set up for a multipart/form-data POST with the given boundary and 30-second
   * connect and read timeouts; the caller writes the body and must use the same boundary inside
   * it.
   */
  public HttpURLConnection createHttpURLConnectionPost(URL url, String pram_boundary)
  	  throws IOException
  {

      HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
      conn.setDoInput(true); 
      conn.setDoOutput(true);  
      conn.setUseCaches(false);  
      conn.setConnectTimeout(30000);
      conn.setReadTimeout(30000);  
      conn.setRequestMethod("POST");  
      conn.setRequestProperty("Connection", "Keep-Alive");  

      conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+pram_boundary);  

     return conn;
  }
  


  /**
   * Keeps pairs with a non-null value, in their original order; a null pair itself throws, since
   * getValue is called on each one.
   */
  private List<NameValuePair> stripNulls(NameValuePair... parameters)
  {
    List<NameValuePair> list = new ArrayList<NameValuePair>();
    for (int i = 0; i < parameters.length; i++) {
      NameValuePair p = parameters[i];
      if (p.getValue() != null) {
        MLog.d(TAG, "Param: " + p.getName());
        list.add(p);
      }
    }
    return list;
  }

  /**
   * Registers plain http on port 80 and https on 443 with the default SSL socket factory, with
   * redirects off (see the 302 cases). ThreadSafeClientConnManager pools connections so one client
   * can serve concurrent requests.
   */
  public static final DefaultHttpClient createHttpClient()
  {   
	HttpParams params; 	
	
    SchemeRegistry registry = new SchemeRegistry();
    SocketFactory plainSocketFactory = PlainSocketFactory.getSocketFactory();
    registry.register(new Scheme("http", plainSocketFactory, 80));
    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

    params = createHttpParams();
    HttpClientParams.setRedirecting(params, false);
    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, registry);
    return new DefaultHttpClient(cm, params);
  }

  /**
   * Both schemes use the SSL socket factory with the browser-compatible hostname verifier, which
   * is also installed as the process-wide HttpsURLConnection default.
   */
  private static final DefaultHttpClient createHttpsClient()
  {   
    HostnameVerifier hosVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

    SchemeRegistry registry = new SchemeRegistry();
    SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
    sslSocketFactory.setHostnameVerifier((X509HostnameVerifier)hosVerifier);
    registry.register(new Scheme("https", sslSocketFactory, 443));
    registry.register(new Scheme("http", sslSocketFactory, 80));

    HttpParams params = createHttpParams();
    HttpClientParams.setRedirecting(params, false);
    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, registry);
    DefaultHttpClient client = new DefaultHttpClient(cm, params);
    HttpsURLConnection.setDefaultHostnameVerifier(hosVerifier);

    return client;
  }

  /**
   * Shared settings: 30-second connect and socket read timeouts, 8192-byte socket buffers and
   * stale-connection checking turned off.
   */
  private static final HttpParams createHttpParams()
  {
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setStaleCheckingEnabled(params, false);
    HttpConnectionParams.setConnectionTimeout(params, 30000);
    HttpConnectionParams.setSoTimeout(params, 30000);
    HttpConnectionParams.setSocketBufferSize(params, 8192);

    return params;
  }
  
}
