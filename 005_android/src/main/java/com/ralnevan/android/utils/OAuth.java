package com.ralnevan.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Parameters are kept in a TreeMap so they come out sorted by key when the base string and query
 * string are built. mParams is never cleared, so parameters build up across completeRequest calls.
 */
public class OAuth {

	private Credentials credentials;
	private static String TAG = "OAuth";
	
	private TreeMap<String, String> mParams;

	public OAuth() {
		mParams = new TreeMap<String, String>();
	}

	/**
	 * Keys and values are joined as stored, already URL-encoded. After completeRequest this
	 * includes oauth_signature.
	 */
	public String getQueryStrings() {
		String queryStrings = "";
		Set<String> keyset = mParams.keySet();
		Iterator<String> ite = keyset.iterator();
		int i = 0;
		while (ite.hasNext()) {
			if (i != 0) {
				queryStrings += "&";
			}
			String key = ite.next();
			queryStrings += key + "=" + mParams.get(key);
			i++;
		}
		return queryStrings;
	}

	/**
	 * cred must not be null, because it is read right away for logging.
	 */
	public void setCredentials(Credentials cred){
		credentials = cred;
		
		MLog.d(TAG, "############setCredentials#################");
		MLog.d(TAG, "####ConsumerKey:" + credentials.getConsumerKey() );
	}

	public void completeRequest(String method, String url, TreeMap<String, String> params){

		try {
			Set<String> keyset = params.keySet();
			Iterator<String> ite = keyset.iterator();
			
			while (ite.hasNext()) {
				String key = ite.next();
				String value = params.get(key); 
				// Sorting applies to the encoded keys. A null value throws NullPointerException,
				// which this catch does not handle.
				mParams.put(URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(value, "UTF-8"));
			}
			// Encode params.
			mParams.put("oauth_consumer_key", URLEncoder.encode(credentials.getConsumerKey(), "UTF-8"));
			mParams.put("oauth_nonce", URLEncoder.encode(getNonce(), "UTF-8"));
			mParams.put("oauth_signature_method",  URLEncoder.encode("HMAC-SHA1", "UTF-8"));
			// convert from millis to sec
			String timeStamp = Long.toString(TimeUnit.SECONDS.convert(new Date().getTime(), TimeUnit.MILLISECONDS));
			mParams.put("oauth_timestamp", URLEncoder.encode(timeStamp, "UTF-8"));
			mParams.put("oauth_token", URLEncoder.encode(credentials.getToken(), "UTF-8"));
			mParams.put("oauth_version", URLEncoder.encode("1.0", "UTF-8"));
			
			// The base string is built before oauth_signature is added, so the signature does not
			// cover itself.
			String baseStr = getBaseString(method, url, mParams );
	
			String signature = getSignature(baseStr);
			mParams.put("oauth_signature", URLEncoder.encode(signature, "UTF-8"));	
	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Parameters arrive already encoded and are encoded again as one string. For example, a value
	 * "a b" is stored as "a+b" and appears as "a%2Bb" here.
	 */
	private String getBaseString(String method, String url, TreeMap<String, String> params){

		String queryStrings = "";
		Set<String> keyset = params.keySet();
		Iterator<String> ite = keyset.iterator();
		int i=0;
		while(ite.hasNext()){
			if( i != 0 ) {
				queryStrings += "&";
			}
			String key = ite.next();
			queryStrings += key + "=" + params.get(key);
			i++;
		}
		
		String baseStr = "";
		try {
			baseStr += URLEncoder.encode(method, "UTF-8") + "&";
			baseStr += URLEncoder.encode(url, "UTF-8") + "&";
			baseStr += URLEncoder.encode(queryStrings, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		 
		return baseStr;
	}
	
	private String getSignature(String baseStr){
		// The secrets are joined with "&" without encoding.
		String strKey = credentials.getConsumerSecret() + "&" + credentials.getTokenSecret();
		
		return Crypt.hmacSHA1(strKey, baseStr);
	}
	
	private String getNonce(){
		String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		final int RandomNum = 6;

		StringBuffer result = new StringBuffer(RandomNum);
		Random rnd = new Random();

		for (int i = 0; i < RandomNum; i++) {
			// The remainder's magnitude is below 62, so Math.abs keeps the index in 0..61. The
			// nonce is 6 characters long.
			result.append(alphabet.charAt(Math.abs((int) (rnd.nextInt() % alphabet.length()))));
		}
		String ret = new String(result);

		return ret;
	}
}
