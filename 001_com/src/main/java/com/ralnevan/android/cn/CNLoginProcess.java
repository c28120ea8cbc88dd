/*
 * Drives a login web page inside a JavaScript-enabled WebView and reports page results to the rest
 * of the SDK. loadUrl applies the per-load options to the nested client and then lets the client
 * load the page. The client hands each recognised response URL to the LoginController singleton.
 * Page errors and load timeouts both end in onError, which sends a JSON call to native code
 * through JNIProxy. The host must forward onResume, onPause and onDestroy; onDestroy clears both
 * the WebView and its client.
 */
package com.ralnevan.android.cn;

import android.content.Context;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.cn.widget.CNWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class CNLoginProcess {
    private static final String TAG = "CNLoginProcess";
    
    public static final String SMS_SEND_PREFIX = "sms:";
    public static final String SMSD_SEND_PREFIX = "smsd:";
        
    private Context mContext;
    private WebView mWebView;
    /**
     * Set in createWebView and cleared in onDestroy. The null guards below turn the option setters
     * into no-ops once it is null, and make isWaitingForNgCommand return false.
     */
    private CNLoginWebViewClient mWebViewClient = null; 
    
    public CNLoginProcess(Context context) throws SDKException {
        mContext = context;
        createWebView();
    }
    
    /**
     * The client is built around this WebView, so the WebView must exist before the client is
     * created and installed.
     */
    private void createWebView() throws SDKException {
        mWebView = new WebView(mContext);
                
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);        

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        
        mWebViewClient = new CNLoginWebViewClient(mWebView);
        mWebView.setWebViewClient(mWebViewClient);
    }
    
    /**
     * With a null option, the timeout, progress and waiting settings left by earlier calls stay in
     * force. The page is loaded through the client, not directly on the WebView.
     */
    public void loadUrl(String url, LoadUrlOption option) {
        if(option != null) {
            if(option.checkTimeout) {
                // A positive value, so setTimeout also installs the handler that reports a timeout
                // error.
                setTimeout(30000);
            }
            toggleProgressDialog(option.showProgress);
            setWaitingForNgCommand(option.waitingForNgCommand);
        }
                
        mWebViewClient.loadUrl(url);
    }
    
    protected void toggleProgressDialog(boolean isDisplay) {
        if(mWebViewClient != null) {
            mWebViewClient.toggleProgressDialog(isDisplay);
        }
    }
    
    protected void setWaitingForNgCommand(boolean value) {
        if(mWebViewClient != null) {
            mWebViewClient.setWaitingForNgCommand(value);
        }
    }
    
    protected boolean isWaitingForNgCommand() {
        if(mWebViewClient != null) {
            return mWebViewClient.isWaitingForNgCommand();
        }
        return false;
    }
   
    /**
     * The value is passed to the client whatever its sign, but a timeout handler is attached only
     * when it is positive.
     */
    public void setTimeout(int timeout) {
       if(mWebViewClient != null) {
           mWebViewClient.setTimeout(timeout);
           if(timeout > 0) {
               mWebViewClient.setTimeoutHandler(new CNWebViewClient.TimeoutHandler() {
                   @Override
                   public void onTimeout() {
                       // Stays empty when the WebView has already been released by onDestroy.
                       String urlString = "";
                       if(mWebView != null) {
                           urlString = mWebView.getUrl();
                       }
    
                       MLog.e(TAG, "WebView is timeout!:" + urlString);
                       com.ralnevan.android.Error error = new com.ralnevan.android.Error();
                       // Timeouts are reported with code 500, so the native side gets them in the
                       // same shape as page errors from onReceivedError.
                       error.setCode( 500  );
                       error.setDescription("Error.  Request timeout.");
    
                       // The timeout can fire after onDestroy has cleared the client, so the
                       // report is then dropped.
                       if(mWebViewClient != null) {
                           mWebViewClient.onError(error);
                       }
                   }
               });
           }
       }
   }
    
    /**
     * WebView.onResume is looked up and called by reflection. Any reflection failure is printed
     * and swallowed, so this method never throws one of the caught exceptions.
     */
    public void onResume() {
       try {
           Method method = null;
           method = WebView.class.getMethod("onResume");
           method.invoke(mWebView);
       } catch (IllegalArgumentException e) {
           e.printStackTrace();
       } catch (SecurityException e) {
           e.printStackTrace();
       } catch (IllegalAccessException e) {
           e.printStackTrace();
       } catch (InvocationTargetException e) {
           e.printStackTrace();
       } catch (NoSuchMethodException e) {
           e.printStackTrace();
       }
    }
    
    /**
     * The client is paused before the WebView. The method is looked up on the WebView's runtime
     * class, and failures are only printed.
     */
    public void onPause() {
       if(mWebViewClient != null) {
           mWebViewClient.onPause();
       }
    
       if(mWebView != null) {
           try {
               Class<?> cls = mWebView.getClass();
               Method method = null;
               method = cls.getMethod("onPause");
               method.invoke(mWebView);
           } catch (IllegalArgumentException e) {
               e.printStackTrace();
           } catch (SecurityException e) {
               e.printStackTrace();
           } catch (IllegalAccessException e) {
               e.printStackTrace();
           } catch (InvocationTargetException e) {
               e.printStackTrace();
           } catch (NoSuchMethodException e) {
               e.printStackTrace();
           }
       }
    }
    
    /**
     * stopLoading runs before destroy, and the field is nulled so later calls skip the WebView.
     * CookieSyncManager.getInstance throws IllegalStateException unless createInstance was called
     * earlier in the process.
     */
    public void onDestroy() {
       if (mWebView != null) {
           mWebView.stopLoading();
           mWebView.destroy();
           mWebView = null;
       }        
    
       CookieSyncManager.getInstance().stopSync();
    
       mWebViewClient.onDestroy();
       mWebViewClient = null;
    }
    
    /**
     * Inner (non-static) class, so the timeout handler can reach the outer WebView. Each handleXxx
     * method logs and forwards the URL to the matching LoginController method. In-app billing is
     * only logged as a warning, and users-picked and Amazon IAP URLs are ignored.
     */
    public class CNLoginWebViewClient extends CNWebViewClient {
        public CNLoginWebViewClient(WebView webView) throws SDKException {
            super(webView);
        }
        
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = super.shouldOverrideUrlLoading(view, url);
            return result;
        }
        
        @Override
        protected void handleSessionResponse(String url) throws SDKException {
            MLog.d(TAG, "##########CNLoginDialog::handleSessionResponse"+url);
            LoginController.getInstance().handleSessionResponse(url);
        }

        @Override
        protected void handleTokenUpdateResponse(String url) throws SDKException {
            MLog.d(TAG, "##########CNLoginDialog::handleTokenUpdateResponse"+url);
            LoginController.getInstance().handleTokenUpdateResponse(url);
        }

        @Override
        protected void handleSsoLoginResponse(String url) throws SDKException {
            MLog.d(TAG, "##########CNLoginDialog::handleSsoLoginResponse"+url);
            LoginController.getInstance().handleSsoLoginResponse(url);
        }

        @Override
        protected void handleLoginCancelResponse(String url) throws SDKException {
            MLog.d(TAG, "##########CNLoginDialog::handleLoginCancelResponse"+url);
            LoginController.getInstance().handleLoginCancelResponse(url);
        }

        @Override
        protected void handleOutgoingResponse(String url) throws SDKException {
            MLog.d(TAG, "##########CNLoginDialog::handleOutgoingResponse"+url);
            LoginController.getInstance().handleOutgoingResponse(url);
        }

        @Override
        protected void handleLaunchingResponse(String url) throws SDKException {
            MLog.d(TAG, "##########CNLoginDialog::handleLaunchingResponse"+url);
            LoginController.getInstance().handleLaunchingResponse(url);
        }

        @Override
        protected void handleInAppBillingResponse(String url) throws SDKException {
            MLog.w(TAG, "Cannot handle in-app billing command:" + url);
        }

        @Override
        protected void handleUsersPickedResponse(String url)  throws SDKException {
                // do nothing at this time
        }
        
        /**
         * Wraps the WebView's error code and description in an Error and sends it down the same
         * native path as timeouts.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            com.ralnevan.android.Error error = new com.ralnevan.android.Error();
            error.setCode(errorCode);
            error.setDescription(description);
            

            onError(error);
        }
        
        /**
         * Sends {"method": <ordinal of LOGIN_DIALOG_ON_ERROR>, "error": <error JSON>} as a string.
         * Because the ordinal is sent, reordering that enum changes the number the native side
         * receives. Any exception while building the JSON or calling native code is logged and not
         * passed on.
         */
        public void onError(com.ralnevan.android.Error error) {
            try {
                JSONObject json = new JSONObject();
                json.put("method", JNIProxy.NativeFunctions.LOGIN_DIALOG_ON_ERROR.ordinal());
                json.put("error", error.toJson());
                String jsonCall = json.toString();
                JNIProxy.callNative(jsonCall);
            } catch (Exception e) {
                MLog.e(TAG,  "json serialize error:", e);
            }
        }

        @Override
        protected void handleAmazonIAPResponse(String url) throws SDKException {            
        }

    }
}
