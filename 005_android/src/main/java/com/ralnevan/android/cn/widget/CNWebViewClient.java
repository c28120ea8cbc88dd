package com.ralnevan.android.cn.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public abstract class CNWebViewClient extends WebViewClient
{
    private static final String TAG = "CNWebViewClient";
    
    private WebView mWebView;
    /**
     * Compared directly with Uri.getHost(), so it must hold a bare host name for in-place loading
     * to match.
     */
    private final String mBaseHost;
    /**
     * Scheme prefix that marks app commands; URLs starting with it are dispatched and never
     * loaded.
     */
    protected static final String URL_COMMAND = "ngcore://";
    

    /**
     * When set, receives the host and realm of an auth challenge that had no stored credentials.
     */
    private JSONObject mOnAuthChallengeCallback = null;


	/**
	 * Uses the current activity from ActivityStorage as the context for the progress dialog, which
	 * stays disabled until toggleProgressDialog(true) is called.
	 */
	public CNWebViewClient(WebView webView) throws SDKException
    {
        mWebView = webView;
        mBaseHost = ServerConfig.getInstance().getWebHost();
        mUserAgent = mWebView.getSettings().getUserAgentString();
        MLog.v(TAG, "mUserAgent=" + mUserAgent);
        
        Activity activity = ActivityStorage.getInstance().getCurrent();
        mProgress = new ProgressDialog(activity);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(RalnevanResource.getInstance().getString("mbga_CNWebViewClient_progress"));
        mProgress.setCancelable(false);
        
        mProgressVisible = false;

        // JSInterface is exposed to page script as jsi only on API 17 and later, where only
        // methods marked @JavascriptInterface can be reached from script.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWebView.addJavascriptInterface(new JSInterface(), "jsi");
        }
    
        // Zero disables the page timeout until setTimeout is called with a positive value.
        mTimeout = 0;
        
        // These fields are static, so each new instance overwrites the strings for all instances.
        CONNECTION_ALERT_DIALOG_TITLE   = RalnevanResource.getInstance().getString("mbga_CNWebViewClient_error");
        CONNECTION_ALERT_DIALOG_MESSAGE = RalnevanResource.getInstance().getString("mbga_CNWebViewClient_message");
    }

	
	/**
	 * Lets page script write to the app log through jsi.log(...).
	 */
	public class JSInterface
	{
	    @JavascriptInterface
	    public void log(String val)
	    {
	        MLog.v(TAG, "JSLog " + val);
	    }
	}

	
	/*
	 * Http Auth Overrides
	 */
	
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
            String host, String realm)
    {
        MLog.v(TAG, "onReceivedHttpAuthRequest:" + host + ":" + realm);

        // Credentials saved earlier on the WebView for this host and realm; element 0 is the user
        // name and element 1 the password.
        String[] cred = view.getHttpAuthUsernamePassword(host, realm);

        if (cred == null)
        {
            MLog.i(TAG, "Http Auth is required");
            
			// The challenge is only recorded here; when no credentials exist the request is
			// cancelled either way.
			if (mOnAuthChallengeCallback != null)
			{
				try
				{
					mOnAuthChallengeCallback.put("host", host);
					mOnAuthChallengeCallback.put("realm", realm);
				}
				catch (Exception e)
				{
					MLog.e(TAG, e.getMessage(), e);
				}
			}

            handler.cancel();
        }
        else
        {
            handler.proceed(cred[0], cred[1]);
        }
    }

    
	/*
	 * Overrides
	 */

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
    	MLog.v(TAG, "#################CNVewViewClient::shouldOverrideUrlLoading#################");
        MLog.v(TAG, "webView.loadUrl="+url);

        CookieManager cm = CookieManager.getInstance();

        MLog.v(TAG, String.format("CookieManager.getCookie(baseUrl + \"/\")=%s",
                cm.getCookie(mBaseHost + "/")));

        MLog.v(TAG, "CookieManager.hasCookies()=" + cm.hasCookies());

        if (url != null && url.startsWith(URL_COMMAND))
        {
            try
            {
                handleNgcoreCommand(url);
            }
            catch (SDKException e)
            {
                e.printStackTrace();
            }

            MLog.v(TAG, "shouldOverrideUrlLoading return true `" + url);
            return true;
        }
        else
        {
            MLog.d(TAG, "!!!!!!!!!!!URL is not start with ngcore://,Url:"+url+"#################");

            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            String base_domain  = mBaseHost;

            // Hosts outside the base domain are loaded explicitly through loadUrl()
            if (host == null || host.equals(base_domain)
                    || host.equals("ssl."+base_domain)
                    || host.equals("sp."+base_domain)
                    || host.equals("ssl.sp."+base_domain)
                    )
            {
            	MLog.v(TAG, "shouldOverrideUrlLoading return false"+url);
                return false;
            }

            loadUrl(url);
            return true;
        }
    }

    private String          mUserAgent;
    private ProgressDialog  mProgress;
    /**
     * Gates both showing and dismissing the dialog; it stays false until
     * toggleProgressDialog(true).
     */
    private boolean         mProgressVisible;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        MLog.v(TAG, "#########CNWebViewClient::onPageStarted="+url);
        
        // Restarts the timer for each page so only the latest navigation is timed; no timer is
        // armed while mTimeout is 0.
        kickTimeoutTimer(mTimeout);
        showProgressDialog();
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);

        // Flushes WebView cookies to storage after each page so session cookies persist.
        CookieSyncManager.getInstance().sync();
        
        MLog.v(TAG, "###############CNWebViewClient::onPageFinished.url="+url);
        disableProgressDialog();

        stopTimeoutTimer();
        
        if (isWaitingForNgCommand())
        {
            kickTimeoutTimer(NGCOMMAND_TIMEOUT);
            setWaitingForNgCommand(false);
        }
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl)
    {
        MLog.e(TAG, "onReceivedError" + errorCode + ":" + description + ":" + failingUrl);

        disableProgressDialog();
        stopTimeoutTimer();
        // Clearing mTimeout keeps later pages from arming the timer until the caller sets a new
        // timeout.
        setTimeout(0);
        setWaitingForNgCommand(false);
    }
    
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        MLog.d(TAG, "onReceivedSslError");
        // Any SSL error aborts the load, and no dialog is shown.
        handler.cancel();
    }

    /**
     * Sets only the flag; a dialog already on screen is neither shown nor hidden here.
     */
    public void toggleProgressDialog(boolean val)
    {
        MLog.v(TAG, "showProgressDialog()");
        mProgressVisible = val;
    }

    public boolean canGoBack()
    {
        return mWebView.canGoBack();
    }

    public void onClickBackButton()
    {
        mWebView.goBack();
    }

    public void onClickForwardButton()
    {
        if (mWebView.canGoForward())
        {
            mWebView.goForward();
        }
    }

    public void onClickReloadButton()
    {
        mWebView.reload();
    }

    void showProgressDialog()
    {
        MLog.v(TAG, "showProgressDialog()");
        if (mProgressVisible && mProgress != null)
        {
            mProgress.show();
        }
    }

    void disableProgressDialog()
    {
        MLog.v(TAG, "disableProgressDialog()");
        if (mProgressVisible && mProgress != null)
        {
            mProgress.dismiss();
        }
    }
    
    private static String CONNECTION_ALERT_DIALOG_TITLE;
    private static String CONNECTION_ALERT_DIALOG_MESSAGE;

    void showConnectionAlertDialog()
    {
        showConnectionAlertDialog(null, null);
    }

    /**
     * A non-null msg is appended on a new line to the stored message, and onTimeout, if given,
     * runs when OK is pressed. Without a current activity the alert is only logged and onTimeout
     * never runs.
     */
    void showConnectionAlertDialog(String msg, final TimeoutHandler onTimeout)
    {
        String message = CONNECTION_ALERT_DIALOG_MESSAGE;
        if (msg != null)
        {
            message += "\n" + msg;
        }

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onTimeout != null)
                    onTimeout.onTimeout();
            }
        };

        if(ActivityStorage.getInstance().getCurrent()!=null)
        {
            new AlertDialog.Builder(ActivityStorage.getInstance().getCurrent())
            .setTitle(CONNECTION_ALERT_DIALOG_TITLE)
            .setMessage(message)
            .setPositiveButton("OK", onClick)
            .show();
        }else {
            MLog.e(TAG, "showConnectionAlertDialog error "+message);
        }
    }

    public static final int NGCOMMAND_TIMEOUT = 3000;
    /**
     * Page-load timeout in milliseconds; 0 or less means no timer is armed.
     */
    private int mTimeout;
    private TimeoutHandler mTimeoutHandler;
    

    public interface TimeoutHandler
    {
        void onTimeout();
    }
    
    public void setTimeout(int msec)
    {
        mTimeout = msec;
    }

    public void setTimeoutHandler(TimeoutHandler handler)
    {
        mTimeoutHandler = handler;
    }

	/**
	 * An exception from WebView.loadUrl resets the same state as onReceivedError and then shows
	 * the connection alert with no timeout handler.
	 */
	public void loadUrl(String url)
	{
	    try
	    {
	        MLog.v(TAG, "loadUrl.url="+url);
	        mWebView.loadUrl(url);
	    }
	    catch (Exception e)
	    {
	        MLog.e(TAG,  "loadUrl Error",e);
	        disableProgressDialog();


	        stopTimeoutTimer();
	        setTimeout(0);
	        setWaitingForNgCommand(false);

	        showConnectionAlertDialog();
	    }
	}

	/**
	 * Hides the dialog and fully disarms the timeout so nothing fires while the activity is
	 * paused.
	 */
	public void onPause()
	{
        disableProgressDialog();
	    stopTimeoutTimer();
        setTimeout(0);
        setWaitingForNgCommand(false);
	}
	
	/**
	 * After this the timer runnable sees a null WebView and returns early; other methods that
	 * touch mWebView must not be called afterwards.
	 */
	public void onDestroy()
	{
	    stopTimeoutTimer();
	    mWebView = null;
	    mProgress = null;
	}
	
	/**
	 * The Handler is created on the thread that arms the timer, so the timeout runnable runs on
	 * that thread's looper rather than on the Timer thread.
	 */
	Handler mTimeoutTimerHandler = null;
    Timer mTimeoutTimer = null;

    /**
     * Arms a one-shot timer for msec ms and replaces any pending one; msec sets the delay, but
     * mTimeout decides whether any timer is armed at all. Example: after setTimeout(10000), a page
     * start shows the alert 10000 ms later unless a page finish, an error or a command cancels it
     * first.
     */
    private synchronized void kickTimeoutTimer(int msec)
    {
        MLog.d(TAG, "kick Webview timeout:" + msec + "msec");
        if (mTimeoutTimer != null)
            stopTimeoutTimer();
        if (mTimeout <= 0)
            return;

        mTimeoutTimerHandler = new Handler();
        mTimeoutTimer = new Timer(false/*daemon*/);
        mTimeoutTimer.schedule(
            new TimerTask() {
                public void run()
                {
                    mTimeoutTimerHandler.post(
                        new Runnable() {
                            public void run()
                            {
                                MLog.d(TAG, "Checking webview timeout.");
                                if (mWebView != null && mWebView.getUrl() != null)
                                {
                                    MLog.w(TAG, "Webview timeout:" + mWebView.getUrl());
                                }
                                if (mWebView == null)
                                    return;
                                // Loading is stopped before the alert is shown, and afterwards the
                                // timeout is cleared so the next page start arms nothing.
                                mWebView.stopLoading();
                                
                                showConnectionAlertDialog(null, mTimeoutHandler);

                                stopTimeoutTimer();
                                setTimeout(0);
                                setWaitingForNgCommand(false);
                            }
                        }
                        );
                }
            },
            msec
        );
    }

    /**
     * cancel stops the pending task and purge drops it from the queue; nulling both fields lets
     * kickTimeoutTimer and this method treat the timer as idle.
     */
    private synchronized void stopTimeoutTimer()
    {
        if (mTimeoutTimer == null)
            return;

        mTimeoutTimer.cancel();
        mTimeoutTimer.purge();
        mTimeoutTimerHandler = null;
        mTimeoutTimer = null;
    }
    

    private boolean mWaitingForNgCommand = false;
    
    public void setWaitingForNgCommand(boolean val)
    {
        mWaitingForNgCommand = val;
    }

    public boolean isWaitingForNgCommand()
    {
        return mWaitingForNgCommand;
    }

    void handleNgcoreCommand(String command) throws SDKException
    {
        handleNgcoreCommand(command, null);
    }
    
    protected abstract void handleSessionResponse(String command) throws SDKException;

    protected abstract void handleTokenUpdateResponse(String command)
            throws SDKException;

    protected abstract void handleSsoLoginResponse(String command) throws SDKException;

    protected abstract void handleLoginCancelResponse(String command) throws SDKException;

    protected abstract void handleOutgoingResponse(String command) throws SDKException;

    protected abstract void handleLaunchingResponse(String command) throws SDKException;
    
    protected abstract void handleInAppBillingResponse(String command) throws SDKException;
    
    protected abstract void handleUsersPickedResponse(String command) throws SDKException;    
    
    /**
     * Clears the timer and the waiting flag before dispatch, since a command answers whatever the
     * page was being waited for. Prefixes are tested in order and the first match wins, so a
     * prefix that begins another must come after it; commands that match none are ignored.
     */
    protected void handleNgcoreCommand(String command, Bundle bundle) throws SDKException
    
    {
        MLog.v(TAG, "###########################handleNgcoreCommand command="+command);
        stopTimeoutTimer();
        setWaitingForNgCommand(false);
        if (command.startsWith(NgCommands.NGCOMMAND_SESSION_CALLBACK))
        {
        	handleSessionResponse(command);
        }
        else if (command.startsWith(NgCommands.NGCOMMAND_OAUTH_CALLBACK))
        {
        	handleTokenUpdateResponse(command);
        }
        else if (command.startsWith(NgCommands.NGCOMMAND_LOGIN_SESSION))
        {
        	handleSsoLoginResponse(command);
        }
        else if (command.startsWith(NgCommands.NGCOMMAND_LOGIN_CANCEL))
        {
        	handleLoginCancelResponse(command);
        }
        else if (command.startsWith(NgCommands.NGCOMMAND_OUT))
        {
        	handleOutgoingResponse(command);
        }
        else if (command.startsWith(NgCommands.NGCOMMAND_CAN_LAUNCH))
        {
        	handleLaunchingResponse(command);
        }
        else if (command.startsWith(NgCommands.NGCOMMAND_IAB_PURCHASE))
        {
        	handleInAppBillingResponse(command);
        }
        else if (command.startsWith(NgCommands.NGCOMMAND_OPEN_WITH_NEW_VIEW))
        {
            Uri uri = Uri.parse(command);

            HashMap<String, String> params = parseFragment(uri.getEncodedFragment());

            String url = params.get("url");

            if (url != null)
            {
                loadUrl(url);
            }
        }
        else if (command.startsWith(NgCommands.NGCOMMAND_USERS_PICKED))
        {
            handleUsersPickedResponse(command);
        }
    }

	/**
	 * Splits on & and then on =, decoding each side. Tokens without exactly one = are dropped, so
	 * a=1&b&c=2=3 gives only {a:1}, and a later duplicate key overwrites an earlier one. The
	 * fragment must be non-null.
	 */
	protected HashMap<String, String> parseFragment(String fragment)
	{
	    HashMap<String, String> params = new HashMap<String, String>();
	
	    String[] tokens = fragment.split("&");
	
	    for(String token: tokens)
	    {
	        String [] keyValue = token.split("=");
	
	        if (keyValue.length == 2)
	        {
	            params.put(Uri.decode(keyValue[0]), Uri.decode(keyValue[1]));
	        }
	    }
	
	    return params;
	}
}
