/*
 * Holds the settings for one HTTP request, which HttpUtils reads when it builds and sends that
 * request: the URL, HTTP method, sync or async mode, body format and payload, headers, cookies,
 * and whether the body comes back as a string or a stream. The constructor fixes the URL and three
 * of the modes. Request params, headers and cookies are set afterwards, and the URL can be
 * replaced later, which HttpUtils does when it follows a redirect. The inner HttpResponse carries
 * the result back in whichever of its two fields the response mode selects.
 */
package com.ralnevan.android.utils;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

public class HttpConfig {
	public enum HttpMethod {
		GET, POST
    }
	public enum ParamMethod {
		NONE, JSON, PLAIN
    }
	public enum ResponseMethod {
		RP_STREAM, RP_STRING
    }
	public enum CookieMethod {
		COOKIE_STRING, COOKIE_MAP
    }
	public enum NetMethod {
		SYNC, ASYNC
    }
	
	private String mUrl = null;
	/**
	 * These defaults apply until changed: ParamMethod NONE sends no body, and COOKIE_MAP is the
	 * cookie mode even before addCookie is called.
	 */
	private NetMethod mNetMethod = NetMethod.SYNC;
	private HttpMethod mHttpMethod = HttpMethod.GET;
	private ParamMethod mParamMethod = ParamMethod.NONE;
	private ResponseMethod mResponseMethod = ResponseMethod.RP_STRING;
	private CookieMethod mCookieMethod = CookieMethod.COOKIE_MAP;
	
	/**
	 * Of these payload fields, setRequestParams sets only the one that matches mParamMethod; the
	 * other keeps whatever it already held.
	 */
	private List<BasicNameValuePair> mRequestMap = null;
	private String mRequestJson = null;
	private Map<String, String> mHeaderMap = null;
	
	private Map<String, String> mCookieMap = null;
	private String mCookieString = null;
	
	/**
	 * Leaves the param and cookie modes at their defaults; a null URL is accepted here but makes
	 * HttpUtils return null without sending anything.
	 */
	public HttpConfig(String url, NetMethod netmethod, HttpMethod httpmethod, ResponseMethod responsemethod) {
		mUrl = url;
		mNetMethod = netmethod;
		mHttpMethod = httpmethod;
		mResponseMethod = responsemethod;
	}
	
	public NetMethod getNetMethod() {
		return mNetMethod;
	}
	
	public HttpMethod getHttpMethod() {
		return mHttpMethod;
	}
	
	public ResponseMethod getResponseMethod() {
		return mResponseMethod;
	}
	
	public ParamMethod getmParamMethod() {
		return mParamMethod;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	/**
	 * 
	 * @param method 如果传入method和parammap,那么就会以key-value的形式来传参数
	 * @param parammap 
	 * @param paramstring 如果传入method和paramstring,那么就会以字符串来传参数
	 */
	public void setRequestParams(ParamMethod method, List<BasicNameValuePair> parammap, String paramstring) {
		// NONE changes only the mode: a JSON string or pair list stored by an earlier call stays
		// set, though HttpUtils reads neither for NONE. JSON keeps paramstring and ignores
		// parammap; PLAIN does the reverse.
		mParamMethod = method;
		
		if (mParamMethod == ParamMethod.JSON) {
			mRequestJson = paramstring;
		} else if (mParamMethod == ParamMethod.PLAIN) {
			mRequestMap = parammap;
		}
	}
	
	public String getRequestString() {
		return mRequestJson;
	}	
	
	public List<BasicNameValuePair> getRequestMap() {
		return mRequestMap;
	}
	
	/**
	 * 设置头
	 * @param headerparams
	 */
	public void setHeader(Map<String, String> headerparams) {
		mHeaderMap = headerparams;
	}
	
	/**
	 * 得到头参数
	 */
	public Map<String, String> getHeader() {
		return mHeaderMap;
	}
	
	/**
	 * 带上cookie
	 * @param method 要么是map或者string
	 * @param cookiemap
	 * @param cookiestring
	 */
	public void addCookie(CookieMethod method, Map<String, String> cookiemap, String cookiestring) {
		// Only the argument that matches the mode is stored and nothing is cleared, so calling
		// with COOKIE_MAP and then COOKIE_STRING leaves both set, and HttpUtils then sends both.
		mCookieMethod = method;
		if (mCookieMethod == CookieMethod.COOKIE_MAP) {
			mCookieMap = cookiemap;
		} else if (mCookieMethod == CookieMethod.COOKIE_STRING) {
			mCookieString = cookiestring;
		}
	}
	
	
	/**
	 * 返回字符串类型的cookie
	 */
	public String getCookiesString() {
		return mCookieString;
	}
	
	/**
	 * 返回map类型的cookie
	 */
	public Map<String, String> getCookieMap() {
		return mCookieMap;
	}
	
	@Override
	public String toString() {
		// Appends only the non-null parts; map entries are written as key=value followed by &, so
		// a map holding a=1 gives a=1&.
		StringBuilder stringb = new StringBuilder();
		if(mUrl != null) {
			stringb.append("url is  ==== > " + mUrl);
		}
		
		if(mHttpMethod != null) {
			stringb.append("mHttpMethod is  ==== > " + mHttpMethod);
		}
		
		if(mParamMethod != null) {
			stringb.append("mParamMethod is  ==== > " + mParamMethod);
		}
		
		if(mResponseMethod != null) {
			stringb.append("mResponseMethod is  ==== > " + mResponseMethod);
		}
		
		if(mCookieMethod != null) {
			stringb.append("mCookieMethod is  ==== > " + mCookieMethod);
		}
		
		if(mHttpMethod != null) {
			stringb.append("mHttpMethod is  ==== > " + mHttpMethod);
		}
		
		if(mHeaderMap != null) {
			stringb.append("mHeaderMap is  ==== >  as bellow");
			Set<Map.Entry<String, String>> setnodes = mHeaderMap.entrySet();
	        for(Map.Entry<String, String> entry : setnodes){  
	        	stringb.append(entry.getKey() + "=" + entry.getValue()+"&"); 
	        }  
		}
		
		if(mRequestMap != null) {
			stringb.append("requestMap is  ==== >  as bellow");
			Iterator<BasicNameValuePair> iterator = mRequestMap.iterator();
	        while(iterator.hasNext()){
	        	BasicNameValuePair nameValuePair = iterator.next();
	        	stringb.append("key is  ==== > " + nameValuePair.getName());
	        	stringb.append("value is  ==== > " + nameValuePair.getValue());
	        }  
		}

        if(mRequestJson != null) {
        	stringb.append("mRequestJson is  ==== > " + mRequestJson);
        }
        
        if(mCookieMap != null) {
        	stringb.append("mCookieMap is  ==== >  as bellow");
        	Set<Map.Entry<String, String>> setnodes = mCookieMap.entrySet();
	        for(Map.Entry<String, String> entry : setnodes){  
	        	stringb.append(entry.getKey() + "=" + entry.getValue()+"&"); 
	        }  
		}
        
        if(mCookieString != null) {
        	stringb.append("mCookieString is  ==== > " + mCookieString);
        }
		return stringb.toString();
	}
	
	/**
	 * This is an inner, non-static class, so each instance is tied to an HttpConfig and must be
	 * created as config.new HttpResponse(). The config's ResponseMethod decides which field is
	 * filled; the other stays null.
	 */
	public class HttpResponse {
		private InputStream inputStream;
		private String responseString;
		
		public String getResponseString() {
			return responseString;
		}
		public void setResponseString(String responseString) {
			this.responseString = responseString;
		}
		public InputStream getInputStream() {
			return inputStream;
		}
		public void setInputStream(InputStream inputStream) {
			this.inputStream = inputStream;
		}
		
	}
}
