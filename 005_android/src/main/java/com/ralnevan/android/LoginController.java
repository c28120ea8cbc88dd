/*
 * Abstract login front end held as one static instance, which setInstance must install before
 * getInstance, or getInstance throws SDKException. Subclasses check login status and show the
 * login dialog and splash screen. They take string responses for session, SSO login, cancel, token
 * update, launch and outgoing events, hold consumer info, the auth token and credentials, and
 * react to pause, resume and login completion.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Credentials;

public abstract class LoginController {
	private static LoginController sInstance = null;

	/**
	 * Returns the stored instance only; nothing here creates one, and setInstance(null) makes
	 * later calls throw again.
	 */
	public static LoginController getInstance() throws SDKException {
		if (sInstance == null)
			throw new SDKException("LoginController is not initialized yet.");
		return sInstance;
	}
	
        public static void setInstance(LoginController _instance) {
            sInstance = _instance;
        }
        
	abstract public void checkLoginStatus() throws SDKException;
	abstract public void showLoginDialog() throws SDKException;
	

	abstract public void handleSessionResponse(String response) throws SDKException;
	abstract public void handleSsoLoginResponse(String response) throws SDKException;
	abstract public void handleLoginCancelResponse(String response) throws SDKException;
	abstract public void handleTokenUpdateResponse(String response);
	abstract public void handleLaunchingResponse(String response);
	abstract public void handleOutgoingResponse(String response);

	abstract public void setConsumerInfo(String p1, String p2);
	abstract public void setAuthToken(String p1, String p2, int p3);
	abstract public Credentials getCredentials();
	abstract public void setSDKCookies();
	abstract public void showSplashScreen(int p1);
	abstract public void hideSplashScreen();
	abstract public void logout();
    abstract public void onPause();
    abstract public void onResume();
    abstract public void onLoginComplete(String p1);
}
