/*
 * Sends one HTTP GET or POST described by an HttpConfig through Apache HttpClient and returns the
 * body as a string or a stream, either on the calling thread or through an AsyncTask that reports
 * to a ResponseListener. Each instance wraps its own DefaultHttpClient, and with it its own cookie
 * store, but all instances draw connections from one static thread-safe pool built once in the
 * static block. The start methods store the config and listener in instance fields before
 * networkProcessor reads them, so each instance should carry one request at a time.
 * networkProcessor turns caught I/O and parse failures, and any status other than 200 or 302, into
 * a null result.
 */
package com.ralnevan.android.utils;

import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.HttpConfig.HttpMethod;
import com.ralnevan.android.utils.HttpConfig.ParamMethod;
import com.ralnevan.android.utils.HttpConfig.ResponseMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
	/**
	 * Runs networkProcessor off the UI thread; onPostExecute then runs on the UI thread, so
	 * listener callbacks arrive there.
	 */
	private class NetAsyncTask extends AsyncTask<Void, Integer, HttpConfig.HttpResponse>{
		@Override
		protected HttpConfig.HttpResponse doInBackground(Void... params) {
	        return networkProcessor();
		}
		
		@Override
		protected void onPostExecute(HttpConfig.HttpResponse result) {
			// 如果返回的值为空，表示网络错误
			if (result != null) {
				// A non-null result goes to the onSuccess overload that matches the config's
				// response method; for a 302 with no Location header the result holds neither
				// field, so onSuccess receives null.
				if (mResponseListener != null) {
					if(mHttpConfig.getResponseMethod() == HttpConfig.ResponseMethod.RP_STREAM) {
						mResponseListener.onSuccess(result.getInputStream());
					} else if (mHttpConfig.getResponseMethod() == HttpConfig.ResponseMethod.RP_STRING){
						mResponseListener.onSuccess(result.getResponseString());
					} 
				}
				super.onPostExecute(result);
			} else {
				// Null covers every failure that networkProcessor reports, non-200 statuses
				// included, so the listener only ever sees this one message.
				if (mResponseListener != null) {
					mResponseListener.onFail("network error");
				}
			}
		}
	}
	
	public interface ResponseListener {
		void onSuccess(InputStream result);
		void onSuccess(String result);
		void onFail(String msg);
	}
	
	public static String TAG = HttpUtils.class.getSimpleName();
	public static String ContentTypeJson = "application/json"; 
	public static String ContentTypeUrl = "application/x-www-form-urlencoded"; 

    public static final int MAX_TOTAL_CONNECTIONS = 800;
    public static final int WAIT_TIMEOUT = 1000 * 10;
    public static final int MAX_ROUTE_CONNECTIONS = 400;
    public static final int CONNECT_TIMEOUT = 1000 * 10;
    public static final int READ_TIMEOUT = 1000 * 10;
    
	/**
	 * Shared by every HttpUtils instance; built once in the static block and passed into each new
	 * DefaultHttpClient.
	 */
	private static HttpParams httpParams;
    private static ClientConnectionManager connectionManager = null;
    
    private DefaultHttpClient mHttpClient = null;
	/**
	 * Request state read by networkProcessor and overwritten by each start call, so a second call
	 * on the same instance before an async task runs changes what that task sends.
	 */
	private HttpConfig mHttpConfig = null;
	private ResponseListener mResponseListener = null;

	static {
		// 对http相关参数进行配置
        httpParams = new BasicHttpParams();

        // 协议管理
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only http (default port 80) and https (default port 443) are registered with the pool.
        schemeRegistry.register(new Scheme(
                "http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme(
                "https", SSLSocketFactory.getSocketFactory(), 443));


        // 设置连接数上限和锁定等待时间
        ConnManagerParams.setMaxTotalConnections(httpParams, MAX_TOTAL_CONNECTIONS);
        // A request waits up to WAIT_TIMEOUT, 10 000 ms, for a free pooled connection.
        ConnManagerParams.setTimeout(httpParams, WAIT_TIMEOUT);
        // Caps connections to any one host route at 400, inside the overall cap of 800.
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(MAX_ROUTE_CONNECTIONS);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRoute);

        // 设置连接超时和 Socket 超时
        HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
        // Connect and socket-read timeouts are both 30 000 ms, set here directly rather than from
        // CONNECT_TIMEOUT or READ_TIMEOUT.
        HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);

        // 关闭自动重定向，302 由 networkProcessor 自行处理
        HttpClientParams.setRedirecting(httpParams, false);

        // 创建 ClientConnectionManager 实例
        connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
    }

	public HttpUtils() {
		// Each instance gets its own client object and cookie store but shares the static pool and
		// parameters.
		mHttpClient = new DefaultHttpClient(connectionManager, httpParams);
	}
	
	/**
	 * 异步http处理
	 * @param mHttpConfig
	 * @param mResponseListener
	 */
	public void startAsync(HttpConfig mHttpConfig, ResponseListener mResponseListener) {
		// Only stores the state and starts the task; results come back later through the listener,
		// or through onFail if the task returns null.
		this.mHttpConfig = mHttpConfig;
		this.mResponseListener = mResponseListener;
		NetAsyncTask mNetAsyncTask = new NetAsyncTask();
		mNetAsyncTask.execute();
	}
	
	/**
	 * 同步http处理，直接返回字符串
	 * @param mHttpConfig
	 */
	public String startSyncForString(HttpConfig mHttpConfig) {
		this.mHttpConfig = mHttpConfig;
		this.mResponseListener = null;
		// Blocks the calling thread for the whole exchange, redirects included, so it belongs off
		// the Android main thread; null means a failure, a status other than 200 or 302, or a 302
		// without a Location header.
		HttpConfig.HttpResponse response = networkProcessor(); 
		if (response != null && response.getResponseString() != null) {
			return response.getResponseString();
		} else {
			return null;
		}
	}
	
	/**
	 * 同步http处理，直接返回数据流
	 * @param mHttpConfig
	 */
	public InputStream startSyncForStream(HttpConfig mHttpConfig) {
		this.mHttpConfig = mHttpConfig;
		this.mResponseListener = null;
		HttpConfig.HttpResponse response = networkProcessor(); 
		// The returned stream is the live entity content; the caller must read and close it so its
		// connection goes back to the shared pool.
		if (response != null && response.getInputStream() != null) {
			return response.getInputStream();
		} else {
			return null;
		}
	}
	
	/**
	 * 执行处理网络的操作
	 */
	private HttpConfig.HttpResponse networkProcessor(){
		String url = mHttpConfig.getUrl();
		HttpGet mGet = null;
		HttpPost mPost = null;
		
		HttpMethod method = mHttpConfig.getHttpMethod();
		// A null URL ends the request with null before anything is sent.
		if (method == HttpMethod.GET) {
			if (url != null) {
				mGet = new HttpGet(url);
			} else {
				return null;
			}
		} else if (method == HttpMethod.POST) {
			if (url != null) {
				mPost = new HttpPost(url);
			} else {
				return null;
			}
		}
		//add header
		if (method == HttpMethod.GET) {
			// Keep-Alive and the global user agent are added first, so config headers with the
			// same names are added as extra headers rather than replacing them.
			mGet.addHeader("Connection", "Keep-Alive");
            mGet.addHeader("User-Agent", GlobalVAR.userAgent);
		} else if (method == HttpMethod.POST) {
			mPost.addHeader("Connection", "Keep-Alive");
            mPost.addHeader("User-Agent", GlobalVAR.userAgent);
		}
		
		Map<String, String> headerparams = mHttpConfig.getHeader();
		if (headerparams != null) {
			for(Map.Entry<String, String> entry : headerparams.entrySet()){
				if(method == HttpMethod.GET) {
	        		mGet.addHeader(entry.getKey(),entry.getValue());
	        	} else if(method == HttpMethod.POST) {
	        		mPost.addHeader(entry.getKey(),entry.getValue());
	        	}
	        }    
		}
		
		// 将 cookie 加入到 httpclient 请求中
		CookieStore mCookieStore = mHttpClient.getCookieStore();
		Map<String, String> cookiemap = mHttpConfig.getCookieMap();
		if (cookiemap != null) {
			for(Map.Entry<String, String> entry : cookiemap.entrySet()){
				BasicClientCookie cookie = new BasicClientCookie(entry.getKey(), entry.getValue());		
				Uri uri =  Uri.parse(mHttpConfig.getUrl());
				cookie.setDomain(uri.getHost());
				cookie.setPath(uri.getPath());	
				mCookieStore.addCookie(cookie);					
			}
		}
		// A cookie string is sent unchanged as a Cookie header, alongside any cookies from the
		// store that match.
		String cookiestring = mHttpConfig.getCookiesString();
		if (method == HttpMethod.GET) {
			if (cookiestring != null) {
				mGet.addHeader("Cookie", cookiestring);
			}			
		} else if (method == HttpMethod.POST) {
			if (cookiestring != null) {
				mPost.addHeader("Cookie", cookiestring);
			}
		}
			
		// 打印 cookie
		List<Cookie> mCookies = mCookieStore.getCookies();
		if (mCookies != null ) {
			for (Cookie mCookie : mCookies) {
				MLog.d(TAG, "Cookie domain is " + mCookie.getDomain());	
				MLog.d(TAG, "Cookie path is " + mCookie.getPath());	
				MLog.d(TAG, "Cookie key is " + mCookie.getName());	
			}
		}
		//add property to the post
		if (method == HttpMethod.POST) {
			ParamMethod parammethod = mHttpConfig.getmParamMethod();
			HttpEntity requestParam = null;
			if (parammethod.equals(ParamMethod.JSON)) {
				MLog.d(TAG, "请求参数格式为json");
				String paramstring = mHttpConfig.getRequestString();
				if (paramstring != null) {
					StringEntity stringEntity = null;
					try {
						stringEntity = new StringEntity(paramstring,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return null;
					}
					stringEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, ContentTypeJson));  
					mPost.setEntity(stringEntity); 
				}			
			} else if (parammethod.equals(ParamMethod.PLAIN)) {
				MLog.d(TAG, "请求参数格式为key-value");
				if (mHttpConfig.getRequestMap() != null) {
					try {
						// Form-encodes the pairs in UTF-8; for example, the pairs a=1 and b=x y
						// become a=1&b=x+y.
						requestParam = new UrlEncodedFormEntity(mHttpConfig.getRequestMap(), "UTF-8");	
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return null;
					}			
					mPost.setEntity(requestParam); 
				}			
			} else if (parammethod.equals(ParamMethod.NONE)) {
				MLog.d(TAG, "无请求参数");
			}
		}
		
		//添加好各种参数后开始调用网络处理函数
		HttpResponse response = null;
		// Redirects are turned off in the params, so a 302 arrives here unchanged and is handled
		// below.
		if (method == HttpMethod.GET) {
			try {
				response = mHttpClient.execute(mGet);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else if (method == HttpMethod.POST) {
			try {
				response = mHttpClient.execute(mPost);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} 
		
		// The inner HttpResponse needs an enclosing HttpConfig instance, hence the qualified new.
		HttpConfig.HttpResponse httpresp = mHttpConfig.new HttpResponse();
		// On a 302, the first Location header (matched case-insensitively) replaces the config's
		// URL, and the whole request is rebuilt and sent again by recursion; the caller's
		// HttpConfig therefore ends up holding the last redirect target. Other 3xx codes fall
		// through to the error branch.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) { // 分析重定向
            Header[] heads = response.getAllHeaders(); 
	        for (Header head : heads) {
	        	if(head.getName().toLowerCase().equals("location")) {
	        		MLog.i(TAG, "Location: " + head.getValue());
	        		mHttpConfig.setUrl(head.getValue());
	        		return networkProcessor();
	        	}
		    }
			// A 302 with no Location header returns an empty response object, not null.
			return httpresp;
        } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        	HttpEntity entity = response.getEntity();        	
        	// RP_STREAM hands back the open entity stream unread, which keeps the connection in
        	// use until the caller consumes it; RP_STRING reads the whole body, decoding with the
        	// entity's charset or UTF-8 when none is given.
        	if (mHttpConfig.getResponseMethod() == ResponseMethod.RP_STREAM) {
				try {
					InputStream inputstream = entity.getContent();
					httpresp.setInputStream(inputstream);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}				
			} else if (mHttpConfig.getResponseMethod() == ResponseMethod.RP_STRING) {
				StringBuffer result = new StringBuffer();
		        try {
		        	result.append(EntityUtils.toString(entity,"utf-8"));
		        	httpresp.setResponseString(result.toString());
		        } catch (ParseException e) {
					e.printStackTrace();
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
        	return httpresp;
        } else {
        	// Any other status is logged and its body drained, so the connection returns to the
        	// pool before null is returned.
        	int errorid = response.getStatusLine().getStatusCode();
        	MLog.d(TAG, "network error id "+errorid);
        	HttpEntity errorEntity = response.getEntity();
        	if (errorEntity != null) {
        		try {
        			errorEntity.consumeContent();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        	return null;
        }
		
	}
}
