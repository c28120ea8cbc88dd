/*
 * Fulfils the LoginController contract with empty bodies: every override here returns without
 * doing anything, so login, splash, lifecycle, token, cookie and response-handling calls routed to
 * this controller have no effect.
 */
package com.ralnevan.android.us;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Credentials;

public class USLoginController extends LoginController {

	@Override
	public void logout() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void showLoginDialog() throws SDKException {
	}

	@Override
	public void handleLaunchingResponse(String response) {
	}

	@Override
	public void onLoginComplete(String msg) {
	}

	@Override
	public void showSplashScreen(int splashLayout) {

	}

	@Override
	public void hideSplashScreen() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void showSplashScreen() {

	}

	@Override
	public void handleOutgoingResponse(String jsonString) {

	}

	@Override
	public void setConsumerInfo(String consumerKey, String consumerSecret) {

	}

	@Override
	public void setAuthToken(String token, String tokenSecret, int expires) {

	}

	@Override
	public Credentials getCredentials() {
		// No credentials object exists here, so any caller must handle a null result.
		return null;
	}

	@Override
	public void checkLoginStatus() throws SDKException {

	}

	@Override
	public void setSDKCookies() {

	}

	@Override
	public void handleTokenUpdateResponse(String jsonString) {

	}

	@Override
	public void handleSsoLoginResponse(String jsonString) {

	}

	@Override
	public void handleSessionResponse(String jsonString) throws SDKException {

	}

	@Override
	public void handleLoginCancelResponse(String jsonString) {

	}

}
