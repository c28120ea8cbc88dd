package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Credentials;

/**
 * Abstract singleton class for LoginController that provides APIs for login session management.
 */
public abstract class LoginController {
    
    /**
     * One process-wide instance, supplied by the implementing class through setInstance.
     */
    private static LoginController sInstance = null;
    
    /**
     * Returns an instance of the LoginController.
     * @return Instance of LoginController.
     * @throws SDKException Thrown when LoginController is not initialized yet.
     */
    public static LoginController getInstance() throws SDKException {
        // Callers must handle SDKException until an implementation has been registered.
        if (sInstance == null) {
            throw new SDKException("LoginController is not initialized yet.");
        }
        return sInstance;
    }
    
    /**
     * Sets an instance of the LoginController.
     * @param instance An instance of the LoginController extending class.
     */
    public static void setInstance(LoginController instance) {
        // Replaces any previous instance. Passing null makes getInstance throw again.
        sInstance = instance;
    }
    
    public abstract void checkLoginStatus() throws SDKException;
    public abstract void showLoginDialog() throws SDKException;
    public abstract void handleSessionResponse(String jsonStr) throws SDKException;
    public abstract void handleSsoLoginResponse(String jsonStr) throws SDKException;
    public abstract void handleLoginCancelResponse(String jsonStr) throws SDKException;
    public abstract void handleTokenUpdateResponse(String jsonStr);
    public abstract void handleLaunchingResponse(String jsonStr);
    public abstract void handleOutgoingResponse(String jsonStr);
    public abstract void setConsumerInfo(String consumerKey, String consumerSecret);
    public abstract void setAuthToken(String authKey, String authSecret, int expires);
    public abstract Credentials getCredentials();
    public abstract void setSDKCookies();

    public abstract void showSplashScreen();
    public abstract void showSplashScreen(int resourceId);
    public abstract void hideSplashScreen();

    public abstract void logout();
    
    public abstract void onPause();
    public abstract void onResume();

    public abstract void onLoginComplete(String jsonStr);
}
