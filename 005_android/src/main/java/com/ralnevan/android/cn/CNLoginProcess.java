/*
 * Hosts a login flow in a WebView with JavaScript enabled. Its CNLoginWebViewClient passes the
 * URLs given to its handle methods on to the LoginController singleton and reports errors to
 * native code through JNIProxy.callNative. Callers construct it with a Context, call loadUrl with
 * an optional LoadUrlOption, forward lifecycle calls to onResume and onPause, and end with
 * onDestroy. Timeouts and WebView load errors both become an Error sent down the same native error
 * path.
 */
package com.ralnevan.android.cn;

import android.content.Context;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.cn.widget.CNWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

public class CNLoginProcess {
  private static final String TAG = "CNLoginProcess";

  public static final String SMS_SEND_PREFIX    = "sms:";
  public static final String SMSD_SEND_PREFIX    = "smsd:";
  private Context mContext = null;
  private WebView mWebView = null;

  private CNLoginWebViewClient mWebViewClient = null;

  public CNLoginProcess(Context context) throws SDKException {
    mContext = context;
    createWebView();
  }

  /**
   * Builds the view and its client together: the client gets this same WebView, and mWebViewClient
   * is kept so option and timeout calls can reach it.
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
   * With a null option the URL is loaded with no timeout, progress or waiting changes. Otherwise
   * checkTimeout sets a 30000 ms timeout and the two flags are copied to the client before
   * loading.
   */
  public void loadUrl(String url, LoadUrlOption option) {
    if (option != null) {
      if (option.checkTimeout) {
        setTimeout(30000); // 30 seconds
      }
      toggleProgressDialog(option.showProgress);
      setWaitingForNgCommand(option.waitingForNgCommand);
    }
    mWebViewClient.loadUrl(url);
  }

  /**
   * These wrappers and setTimeout check for a client, so they do nothing once onDestroy has
   * cleared it.
   */
  protected void toggleProgressDialog(boolean enable) {
    if (mWebViewClient != null) {
      mWebViewClient.toggleProgressDialog(enable);
    }
  }

  protected void setWaitingForNgCommand(boolean waiting) {
    if (mWebViewClient != null) {
      mWebViewClient.setWaitingForNgCommand(waiting);
    }
  }

  protected boolean isWaitingForNgCommand() {
    if (mWebViewClient != null) {
      return mWebViewClient.isWaitingForNgCommand();
    }
    return false;
  }

  public void setTimeout(int timeout) {
    if(mWebViewClient != null) {
      mWebViewClient.setTimeout(timeout);
      // A timeout of 0 or less is still passed to the client but installs no handler here.
      if (timeout > 0) {
        mWebViewClient.setTimeoutHandler(
            new CNWebViewClient.TimeoutHandler() {
          @Override
          public void onTimeout() {
            // Stays "" if the view is already gone; a null from getUrl is logged as the text null.
            String url = "";
            if (mWebView != null) {
              url = mWebView.getUrl();
            }
            MLog.e(TAG, "WebView is timeout!:" + url);
            Error error = new Error();
            // Timeouts are reported with code 500 and go through the same onError path as load
            // errors.
            error.setCode(500);
            error.setDescription("Error.  Request timeout.");
            if (mWebViewClient != null) {
              mWebViewClient.onError(error);
            }
          }});
      }
    }
  }

  public void onResume() {
    try {
      // Calls onResume by reflection and prints the listed reflective failures instead of throwing
      // them.
      WebView.class.getMethod("onResume").invoke(mWebView);
    }  catch (IllegalArgumentException e) {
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

  public void onPause() {
    if(mWebViewClient != null) {
      mWebViewClient.onPause();
    }
    if (mWebView != null) {
      try {
        // The same reflective call as onResume, here guarded against a destroyed view; the client
        // is paused first.
        mWebView.getClass().getMethod("onPause").invoke(mWebView);
      }  catch (IllegalArgumentException e) {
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
   * Must be the last call: it destroys the view, stops cookie syncing, destroys the client and
   * clears both references.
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
   * An inner class that shares the outer TAG. Each handle method logs the URL and passes it to the
   * LoginController method of the same name.
   */
  public class CNLoginWebViewClient extends CNWebViewClient {
    public CNLoginWebViewClient(WebView view) throws SDKException {
      super(view);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    protected void handleSessionResponse(String url) throws SDKException {
      MLog.d(TAG, "##########CNLoginDialog::handleSessionResponse" + url);
      LoginController.getInstance().handleSessionResponse(url);
    }

    @Override
    protected void handleTokenUpdateResponse(String url) throws SDKException {
      MLog.d(TAG, "##########CNLoginDialog::handleTokenUpdateResponse" + url);
      LoginController.getInstance().handleTokenUpdateResponse(url);
    }

    @Override
    protected void handleSsoLoginResponse(String url) throws SDKException {
      MLog.d(TAG, "##########CNLoginDialog::handleSsoLoginResponse" + url);
      LoginController.getInstance().handleSsoLoginResponse(url);
    }

    @Override
    protected void handleLoginCancelResponse(String url) throws SDKException {
      MLog.d(TAG, "##########CNLoginDialog::handleLoginCancelResponse" + url);
      LoginController.getInstance().handleLoginCancelResponse(url);
    }

    @Override
    protected void handleOutgoingResponse(String url) throws SDKException {
      MLog.d(TAG, "##########CNLoginDialog::handleOutgoingResponse" + url);
      LoginController.getInstance().handleOutgoingResponse(url);
    }

    @Override
    protected void handleLaunchingResponse(String url) throws SDKException {
      MLog.d(TAG, "##########CNLoginDialog::handleLaunchingResponse" + url);
      LoginController.getInstance().handleLaunchingResponse(url);
    }

    /**
     * In-app billing URLs are logged as a warning and otherwise ignored; users-picked URLs below
     * are ignored without a log.
     */
    @Override
    protected void handleInAppBillingResponse(String url) throws SDKException {
      MLog.w(TAG, "Cannot handle in-app billing command:" + url);
    }

    @Override
    protected void handleUsersPickedResponse(String url) throws SDKException {
    }

    /**
     * Only the code and description reach the Error; failingUrl is dropped.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {

      Error error = new Error();
      error.setCode(errorCode);
      error.setDescription(description);
      onError(error);
    }

    /**
     * Sends {"method": LOGIN_DIALOG_ON_ERROR ordinal, "error": error.toJson()} to native code; if
     * serializing fails the failure is logged and nothing is sent.
     */
    public void onError(Error error) {
      try {
        JSONObject obj = new JSONObject();
        obj.put(
            "method",
            JNIProxy.NativeFunctions.LOGIN_DIALOG_ON_ERROR.ordinal());
        obj.put("error", error.toJson());

          /* call native function through proxy */
        JNIProxy.callNative(obj.toString());
      } catch (Exception e) {
        MLog.e(TAG, "json serialize error:", e);
      }
    }
  }
}
