/*
 * Reads an app key, package name and class name from the "yun" element of the alliance XML
 * resource. Only when an app key was found does it query the TYID account classes, entirely
 * through reflection. If the login state is logged out or initial, or the token request returns
 * code 40112, doLogin starts a login intent and exits the process. If the request returns CODE_OK,
 * kp, token, secret, id and nickname are kept in fields. The getters and getYunInfo read these
 * fields later; any reflection failure is logged and leaves them null.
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

	private String appKey = null;
	private String tyidId = null;
	private String kp = null;
	private String token = null;
	private String secret = null;
	private String aliyunId = null;
	private String nickName = null;
	private String packageName = null;
	private String className = null;
	private RalnevanResource R ;
	/**
	 * All lookups run in this constructor, so callers read results through the getters only after
	 * it returns.
	 */
	public YunUtility(Activity activity) {
		Log.i("TAG", "@@YUNYunUtility");
		R = RalnevanResource.getInstance();
		initAppKey(activity);
		if(null == appKey)
		{
			Log.i("TAG", "@@YUNYunUtility appkey is null");
			return ;
		}
		try {
			// Classes are loaded by name, so this compiles without the library. If they are absent
			// at run time, the exception lands in the catch below and the token fields stay null.
			Class TYIDConstants_clazz = getClass().getClassLoader().loadClass("com.aliyun.ams.tyid.TYIDConstants");
            getClass().getClassLoader().loadClass("com.aliyun.ams.tyid.TYIDException");
            Class TYIDManager_clazz = getClass().getClassLoader().loadClass("com.aliyun.ams.tyid.TYIDManager");
            Class TYIDManagerFuture_clazz = getClass().getClassLoader().loadClass("com.aliyun.ams.tyid.TYIDManagerFuture");
            Class TYIDManagerCallback_clazz = getClass().getClassLoader().loadClass("com.aliyun.ams.tyid.TYIDManagerCallback");
            Method get = TYIDManager_clazz.getDeclaredMethod("get", Context.class);
            // get is invoked as a static method, so the class object passed as receiver is
            // ignored.
            Object tyid = get.invoke(TYIDManager_clazz, activity);
            Log.i("jzf", tyid+"");
            if (tyid != null) {
            	Method getLoginState = TYIDManager_clazz.getMethod("getLoginState");
                int status = (Integer) getLoginState.invoke(tyid);
                Field CODE_ACCOUNT_LOGOUT = TYIDConstants_clazz.getDeclaredField("CODE_ACCOUNT_LOGOUT");
                Field CODE_ACCOUNT_INITIAL = TYIDConstants_clazz.getDeclaredField("CODE_ACCOUNT_INITIAL");
                Log.i("TAG","@@YUNstatus"+status);
                Log.i("TAG","@@YUNCODE_ACCOUNT_INITIAL.getInt(TYIDConstants_clazz)"+CODE_ACCOUNT_INITIAL.getInt(TYIDConstants_clazz));
                Log.i("TAG","@@YUNCODE_ACCOUNT_LOGOUT.getInt(TYIDConstants_clazz)"+CODE_ACCOUNT_LOGOUT.getInt(TYIDConstants_clazz));
                if (status == CODE_ACCOUNT_LOGOUT.getInt(TYIDConstants_clazz) || status == CODE_ACCOUNT_INITIAL.getInt(TYIDConstants_clazz)) {
                    Log.i("TAG","@@YUNnot login");
                	doLogin(activity);
                } else {
                    Field SERVICE_ALIYUN = TYIDConstants_clazz.getDeclaredField("SERVICE_ALIYUN");
                    Method getToken = TYIDManager_clazz.getDeclaredMethod("getToken", String.class, String.class,
                    		TYIDManagerCallback_clazz, Handler.class);
                    // Null callback and handler are passed, and the result is then read through
                    // the returned future's getResult.
                    Object future = getToken.invoke(tyid, SERVICE_ALIYUN.get(TYIDConstants_clazz), appKey, null, null);
                    Method getResult = TYIDManagerFuture_clazz.getDeclaredMethod("getResult");
                    Bundle bundle = (Bundle) getResult.invoke(future);
                    if (bundle != null) {
                    	Field KEY_CODE = TYIDConstants_clazz.getDeclaredField("KEY_CODE");
                        Field CODE_OK = TYIDConstants_clazz.getDeclaredField("CODE_OK");
                    	Field KEY_KP = TYIDConstants_clazz.getDeclaredField("KEY_KP");
                    	Field KEY_OAUTH_TOKEN = TYIDConstants_clazz.getDeclaredField("KEY_OAUTH_TOKEN");
                    	Field KEY_OAUTH_SECRET = TYIDConstants_clazz.getDeclaredField("KEY_OAUTH_SECRET");
                    	Field KEY_ALIYUNID = TYIDConstants_clazz.getDeclaredField("KEY_ALIYUNID");
                    	Field KEY_NICKNAME = TYIDConstants_clazz.getDeclaredField("KEY_NICKNAME");
                    	// Bundle keys and codes come from the library's constants. Code 40112
                    	// restarts login, and any code other than it and CODE_OK leaves every
                    	// token field null.
                    	int code = bundle.getInt((String)KEY_CODE.get(TYIDConstants_clazz));
                        if (code == 40112) {
                        	doLogin(activity);
                        } else if (code == CODE_OK.getInt(TYIDConstants_clazz)) {
                            kp = bundle.getString((String)KEY_KP.get(TYIDConstants_clazz));
                            token = bundle.getString((String)KEY_OAUTH_TOKEN.get(TYIDConstants_clazz));
                            secret = bundle.getString((String)KEY_OAUTH_SECRET.get(TYIDConstants_clazz));
                            aliyunId = bundle.getString((String)KEY_ALIYUNID.get(TYIDConstants_clazz));
                            nickName = bundle.getString((String)KEY_NICKNAME.get(TYIDConstants_clazz));
                            Log.i("TAG","@@YUNkp:"+kp);
                            Log.i("TAG","@@YUNaliyunId:"+aliyunId);
                            Log.i("TAG","@@YUNnickName:"+nickName);
                        }
                    }else 
                    {
                    	Log.i("TAG","@@YUNbundle is null");
                    }
                }
            }else 
            {
            	Log.i("TAG","@@YUNtyid is null");
            }
		} catch (Exception e) {
			Log.i("TAG","@@YUN "+e.toString());
			e.printStackTrace();
		}
	}

	private void doLogin(Activity activity) {
		 Log.i("TAG","@@YUNdo login");
		 // Login runs only when packagename and classname were both read from the XML; otherwise
		 // this does nothing.
		 if (null != packageName && null != className) {
		   	 Intent intent = new Intent("com.aliyun.xiaoyunmi.action.AYUN_LOGIN", Uri.parse("yunmi://login/"));
		   	 Intent componentIntent = new Intent();
		   	 componentIntent.setClassName(packageName, className);
		   	 componentIntent.setAction(Intent.ACTION_MAIN);
		   	 // The login intent carries an ACTION_MAIN intent for the configured package and class
		   	 // under "pending_intent".
		   	 intent.putExtra("pending_intent", componentIntent);
		   	 activity.startActivity(intent);
		   		// After the login intent is started, this activity is finished and the process
		   		// exits.
		   		activity.finish();
		   		 System.exit(0);
		   		 
		   		 ActivityManager am=(ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);   
		   		    am.killBackgroundProcesses(activity.getPackageName());
		 }
	}
	private void initAppKey(Context context) {
		Log.i("TAG","@@YUNdo initAppKey");
		// Walks pull-parser events up to the first START_TAG named yun. Attributes missing from
		// that tag stay null. With no such tag, all three fields stay null and the constructor
		// returns early.
		XmlResourceParser xrp = context.getResources().getXml(R.xml.get("alliance"));  
		try {
			while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {  
			    if (xrp.getEventType() == XmlResourceParser.START_TAG) {  
			        if (xrp.getName().equals("yun")) {  
			        	appKey = xrp.getAttributeValue(null, "appkey"); 
			        	packageName = xrp.getAttributeValue(null, "packagename");
			        	className = xrp.getAttributeValue(null, "classname");
			        	Log.i("TAG","@@YUNappkey:"+appKey);
			        	Log.i("TAG","@@YUNpackageName:"+packageName);
			        	Log.i("TAG","@@YUNclassName:"+className);
			            break;  
			        }  
			    }  
			    xrp.next();  
			}
		} catch (XmlPullParserException e) {
			Log.i("TAG","@@YUNdo initAppKey"+e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.i("TAG","@@YUNdo initAppKey"+e.toString());
			e.printStackTrace();
		}  
	}
	
	/**
	 * Null values become "" through filterEmptyString, so the JSON carries all six keys; for
	 * example, before login only appkey may be non-empty. A JSONException returns "".
	 */
	public String getYunInfo()
	{
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("kp", filterEmptyString(kp));
			json.put("token", filterEmptyString(token));
			json.put("secret", filterEmptyString(secret));
			json.put("aliyunid", filterEmptyString(aliyunId));
			json.put("nickname", filterEmptyString(nickName));
			json.put("appkey", filterEmptyString(appKey));
		} catch (JSONException e) {
			return "";
		}
		return json.toString();
	}
	public String getKp() {
		return kp;
	}
	public String getToken() {
		return token;
	}
	public String getSecret() {
		return secret;
	}
	public String getAliyunId() {
		return aliyunId;
	}
	public String getNickName() {
		return nickName;
	}
	public String getAppKey() {
		return appKey;
	}
	/**
	 * Changing the key after construction affects only getAppKey and getYunInfo, because the token
	 * request has already run with the old value.
	 */
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public void setAliyunId(String aliyunId) {
		this.aliyunId = aliyunId;
	}

	/**
	 * Returns "" for null and otherwise trims, so " a " becomes "a".
	 */
	public String filterEmptyString(String str) {
		if(null == str)
		{
			return "";
		}
		str = str.trim();
		return str;
	}
}
