/*
 * Reads an app key and a login target from the "ralnevan_alliance" XML resource, then uses
 * reflection to query an account library for the login state. If the user is logged out or still
 * in the initial state, it launches a login screen. Otherwise it asks for a token and, on success,
 * stores the returned credential strings in fields. Any exception on the reflection path is logged
 * and leaves those fields null. getYunInfo later serialises the fields as one JSON string.
 */
package com.sydelix.aliyun;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ralnevan.android.cn.RalnevanResource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class YunUtility {

	private final static String TAG = "YunUtility";
	
	/**
	 * Set from the "yun" tag's appkey attribute or by setAppKey. A null value makes the
	 * constructor skip the whole account lookup.
	 */
	private String appKey = null;
	private String tyidId = null;
	/**
	 * kp, token, secret, aliyunId and nickName are filled only when the token result code equals
	 * CODE_OK. In every other case they stay null.
	 */
	private String kp = null;
	private String token = null;
	private String secret = null;
	private String aliyunId = null;
	private String nickName = null;
	/**
	 * packageName and className come from the same "yun" tag. They name the activity that the
	 * login screen is handed as its pending intent, and doLogin does nothing if either is null.
	 */
	private String packageName = null;
	private String className = null;
	
	
	public YunUtility(Activity activity)
	{
		Log.i(TAG, "@@YUNYunUtility");
		initAppKey(activity);
		// An early return here leaves every credential field null, so getYunInfo reports them as
		// empty strings.
		if(appKey==null){
			Log.i(TAG, "@@YUNYunUtility appkey is null");
			return;
		}
		try{
			// Each library class is loaded by name through this class's loader, so the code builds
			// without the library. A missing class throws ClassNotFoundException, which the catch
			// at the end logs.
			Class TYIDConstants_clazz = getClass().getClassLoader().loadClass("com.aliyun.ams.tyid.TYIDConstants");
			getClass().getClassLoader().loadClass("com.aliyun.ams.tyid.TYIDException");
			Class TYIDManager_clazz = getClass().getClassLoader().loadClass("com.aliyun.ams.tyid.TYIDManager");
			Class TYIDManagerFuture_clazz = getClass().getClassLoader().loadClass("com.aliyun.ams.tyid.TYIDManagerFuture");
			Class TYIDManagerCallback_clazz = getClass().getClassLoader().loadClass("com.aliyun.ams.tyid.TYIDManagerCallback");
			
			Method get = TYIDManager_clazz.getDeclaredMethod("get", Context.class);
			// get(Context) is invoked with the Class object as receiver. For a static method,
			// Method.invoke ignores the receiver.
			Object tyid = get.invoke(TYIDManager_clazz,activity);
			Log.i(TAG,""+tyid);
			if(tyid != null){
				Method getLoginState = TYIDManager_clazz.getMethod("getLoginState");
				// Passing null as the varargs array means no arguments. The boxed Integer result
				// is unboxed into status.
				int status = (Integer) getLoginState.invoke(tyid, null);
				Field CODE_ACCOUNT_LOGOUT = TYIDConstants_clazz.getDeclaredField("CODE_ACCOUNT_LOGOUT");
				Field CODE_ACCOUNT_INITIAL = TYIDConstants_clazz.getDeclaredField("CODE_ACCOUNT_INITIAL");
				Log.i(TAG,"@@YUNstatus"+status);
				Log.i(TAG,"@@YUNCODE_ACCOUNT_INITIAL.getInt(TYIDConstants_clazz)"+CODE_ACCOUNT_INITIAL.getInt(TYIDConstants_clazz));
				Log.i(TAG,"@@YUNCODE_ACCOUNT_LOGOUT.getInt(TYIDConstants_clazz)"+CODE_ACCOUNT_LOGOUT.getInt(TYIDConstants_clazz));
				// The constants are read reflectively; for static fields, getInt ignores its
				// argument. If doLogin returns early because the target is missing, the fields
				// simply stay null.
				if((status == CODE_ACCOUNT_LOGOUT.getInt(TYIDConstants_clazz))
						|| (status == CODE_ACCOUNT_INITIAL.getInt(TYIDConstants_clazz))) {
					Log.i(TAG, "@@YUNnot login");
					doLogin(activity);
				}else{
					
					Field SERVICE_ALIYUN = TYIDConstants_clazz.getDeclaredField("SERVICE_ALIYUN");
					//getToken(String service, String clientId,TYIDManagerCallback callback, Handler handler)
					Method getToken = TYIDManager_clazz.getDeclaredMethod("getToken",  new Class[]{String.class,String.class,TYIDManagerCallback_clazz, Handler.class});
					// The callback and handler are both null, and the result bundle is read back
					// from the returned future through getResult.
					Object tyidMF=getToken.invoke(tyid, SERVICE_ALIYUN.get(TYIDConstants_clazz),appKey,null,null);
					Method getResult = TYIDManagerFuture_clazz.getDeclaredMethod("getResult");
					Bundle bundle = (Bundle)getResult.invoke(tyidMF, null);
					if(bundle != null){
						Field KEY_CODE = TYIDConstants_clazz.getDeclaredField("KEY_CODE");
						Field CODE_OK = TYIDConstants_clazz.getDeclaredField("CODE_OK");
						Field KEY_KP = TYIDConstants_clazz.getDeclaredField("KEY_KP");
						Field KEY_OAUTH_TOKEN = TYIDConstants_clazz.getDeclaredField("KEY_OAUTH_TOKEN");
						Field KEY_OAUTH_SECRET = TYIDConstants_clazz.getDeclaredField("KEY_OAUTH_SECRET");
						Field KEY_ALIYUNID = TYIDConstants_clazz.getDeclaredField("KEY_ALIYUNID");
						Field KEY_NICKNAME = TYIDConstants_clazz.getDeclaredField("KEY_NICKNAME");
						int code = bundle.getInt((String)KEY_CODE.get(TYIDConstants_clazz));
						// This result code sends the user through the same login path as the
						// logged-out states.
						if (code == 40112) {
							doLogin(activity);
						}else if (code == CODE_OK.getInt(TYIDConstants_clazz))
						{
							// Each value is read from the bundle under the key name that the
							// matching constant holds.
							kp = bundle.getString((String)KEY_KP.get(TYIDConstants_clazz));
							token = bundle.getString((String)KEY_OAUTH_TOKEN.get(TYIDConstants_clazz));
							secret = bundle.getString((String)KEY_OAUTH_SECRET.get(TYIDConstants_clazz));
							aliyunId = bundle.getString((String)KEY_ALIYUNID.get(TYIDConstants_clazz));
							nickName = bundle.getString((String)KEY_NICKNAME.get(TYIDConstants_clazz));
							Log.i(TAG,"@@YUNkp present:" + (kp != null));
							Log.i(TAG,"@@YUNtoken present:" + (token != null));
							Log.i(TAG,"@@YUNsecret present:" + (secret != null));
							Log.i(TAG,"@@YUNaliyunId:" + aliyunId);
							Log.i(TAG,"@@YUNnickName:" + nickName);
						}
					}else{
						Log.i(TAG, "@@YUNbundle is null");
					}
				}
			}else{
				Log.i(TAG, "@@YUNtyid is null");
			}			
		}catch(Exception e)
		{
			Log.i(TAG, "@@YUN "+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the login activity with the action and URI below. Its "pending_intent" extra is an
	 * ACTION_MAIN intent aimed at packageName/className. After starting it, the method finishes
	 * the calling activity and exits the process, so the constructor's caller never continues past
	 * this call.
	 */
	private void doLogin(Activity activity)
	{
		Log.i(TAG, "@@YUNdo login");
		if(packageName==null || className==null)
			return;
		
		final String ACTION = "com.aliyun.xiaoyunmi.action.AYUN_LOGIN";
		String URL = "yunmi://login/";
		Intent loginIntent = new Intent(ACTION, Uri.parse(URL));
		Intent intent = new Intent();
		intent.setClassName(packageName, className);
		intent.setAction(Intent.ACTION_MAIN);
		loginIntent.putExtra("pending_intent", intent);
		activity.startActivity(loginIntent);
		activity.finish();	
		System.exit(0);
		ActivityManager mActivityManager = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
		mActivityManager.killBackgroundProcesses(activity.getPackageName());
	}
	
	/**
	 * Scans the "ralnevan_alliance" XML for the first "yun" start tag and stops there; any later
	 * "yun" tags are ignored.
	 */
	private void initAppKey(Context context)
	{
		Log.i(TAG, "@@YUNdo initAppKey");
		RalnevanResource R = RalnevanResource.getInstance();
		// The parser is walked event by event with next() until END_DOCUMENT. getAttributeValue
		// returns null for a missing attribute, so a "yun" tag without appkey leaves appKey null.
		// Parse or IO errors are only logged.
		XmlResourceParser xrp = R.getXmlForParser("ralnevan_alliance");
		try{
			while( xrp.getEventType() != xrp.END_DOCUMENT ){
				if( xrp.getEventType() == xrp.START_TAG ){
					String tagName = xrp.getName();
					if (tagName.equals("yun"))
					{
						appKey = xrp.getAttributeValue(null, "appkey");
						packageName = xrp.getAttributeValue(null, "packagename");
						className = xrp.getAttributeValue(null, "classname");
						Log.i(TAG,"@@YUNappkey:" + appKey);
						Log.i(TAG,"@@YUNpackageName:" + packageName);
						Log.i(TAG,"@@YUNclassName:" + className);
						return;
					}
				}
				xrp.next();
			}
		}catch(XmlPullParserException e)
		{
			Log.e(TAG,"@@YUNdo initAppKey"+e.toString());
			e.printStackTrace();
		}catch(IOException e)
		{
			Log.e(TAG,"@@YUNdo initAppKey"+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a JSON object with six keys, each passed through filterEmptyString. For example, a
	 * null secret becomes "" and a nickName of " Ann " becomes "Ann". Returns "" if a put throws
	 * JSONException.
	 */
	public String getYunInfo()
	{
		JSONObject yunJson = null;
		try{
			yunJson = new JSONObject();
			yunJson.put("kp", filterEmptyString(kp));
			yunJson.put("token", filterEmptyString(token));
			yunJson.put("secret", filterEmptyString(secret));
			yunJson.put("aliyunid", filterEmptyString(aliyunId));
			yunJson.put("nickname", filterEmptyString(nickName));
			yunJson.put("appkey", filterEmptyString(appKey));
		}catch(JSONException e)
		{
			return "";
		}
		return yunJson.toString();
	}

	public String getKp()
	{
		return kp;
	}
	
	public String getToken()
	{
		return token;
	}
	
	public String getSecret()
	{
		return secret;
	}
	
	public String getAliyunId()
	{
		return aliyunId;
	}
	
	public String getNickName()
	{
		return nickName;
	}
	
	public String getAppKey()
	{
		return appKey;
	}
	
	/**
	 * Changing the key after construction only affects getAppKey and getYunInfo, because the
	 * account lookup already ran in the constructor.
	 */
	public void setAppKey(String appKey)
	{
		this.appKey = appKey;
	}

	public void setAliyunId(String aliyunId)
	{
		this.aliyunId = aliyunId;
	}

	/**
	 * Maps null to "" and otherwise trims surrounding whitespace, so "   " also becomes "".
	 */
	public String filterEmptyString(String str){
		if (str == null)
			return "";
		
		String strFiltered = str.trim();
		return strFiltered;
	}
}
