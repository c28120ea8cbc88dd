package com.ralnevan.android.us;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Credentials;

/**
 * Login controller whose operations all do nothing.
 */
public class USLoginController extends LoginController {

	/**
	 * Every override is a no-op, so dialogs, login, session, token and lifecycle calls made
	 * through this controller have no effect.
	 */
	@Override
	public void showLoginDialog() throws SDKException {
		//do nothing	
	}

	@Override
	public void checkLoginStatus() throws SDKException {
		//do nothing	
	}

    @Override
    public void setConsumerInfo(String consumer_key, String consumer_secret) {
        //do nothing
    }

	@Override
	public void handleSessionResponse(String sessionJsonResonse) throws SDKException {
		//do nothing
	}
	
	@Override
	public void handleLaunchingResponse(String launchingJsonResonse) {
		//do nothing
	}
	
	@Override
	public void handleOutgoingResponse(String expand) {
		//do nothing
	}
	
	@Override
	public void handleTokenUpdateResponse(String updateJsonResponse) {
		//do nothing
	}

	@Override
	public void handleLoginCancelResponse(String loginCancelResponse) {
		//do nothing
	}

    @Override
    public void handleSsoLoginResponse(String sso) {
        //do nothing
    }


    @Override
    public void setAuthToken(String token, String tokenSecret, int expiresIn) {
        //do nothing
    }

	@Override
	public void logout() {
		//do nothing
	}

	@Override
	public void onLoginComplete(String jsonResponse) {
		//do nothing
	}

	@Override
	public Credentials getCredentials() {
		// Always returns null, so callers must check the result before using it.
		return null;
	}

	@Override
	public void setSDKCookies() {
		//do nothing
	}

	@Override
	public void showSplashScreen(int layoutXmlId) {
		//do nothing	
	}

	@Override
	public void hideSplashScreen() {
		//do nothing	
	}
	
	@Override
	public void onPause(){
		//do nothing
	}
	
	@Override
	public void onResume(){
		//do nothing
	}
	
}
