/*
 * Shows a share web page in a dialog whose WebView is sized to a centred square in the constructor
 * and driven through a CNSlideDialogWebViewClient. The timeout, the waiting flag and page loads
 * all go through that client; setTimeout and the waiting-flag methods do nothing or return false
 * when the client could not be created. doDismiss closes the dialog, then pauses and destroys the
 * WebView.
 */
package com.ralnevan.android.cn.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.lang.reflect.InvocationTargetException;

public class CNSharePopUpDialog extends Dialog {
    
    private static final String TAG = "CNSharePopUpDialog";
    
    private CNSlideDialogWebViewClient mWebViewClient;
    private WebView mWebView;
    
    private static int TIME_OUT = 30 * 1000; // 30sec
    
    public CNSharePopUpDialog(Context context) {
        // The context must be an Activity, because it is cast to one to reach the window manager.
        super(context
                , RalnevanResource.getInstance().style.get("Theme_dialog"));
        RalnevanResource res = RalnevanResource.getInstance();
        setContentView(res.layout.get("ralnevan_share_dialog"));
        WindowManager wm = (WindowManager) ((Activity) context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        Configuration config = context.getResources().getConfiguration();
        // The square side is 90% of the display height in landscape and of the width in portrait,
        // so the shorter side in either case; a portrait display 720 px wide gives 648x648. The -1
        // passed to addRule is RelativeLayout.TRUE, which turns centring on.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int)(display.getHeight() * 0.9),(int)(display.getHeight() * 0.9));
            mWebView = (WebView)findViewById(res.id.get("webview_share"));
            param.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            mWebView.setLayoutParams(param);
        }
        else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int)(display.getWidth() * 0.9),(int)(display.getWidth() * 0.9));
            mWebView = (WebView) findViewById(res.id.get("webview_share"));
            param.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            mWebView.setLayoutParams(param);
        }
         
        ImageButton closeBtn = (ImageButton) findViewById(res.id.get("share_close_btn"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDismiss();
            }
        });
        // If the client cannot be created, the exception is only printed and mWebViewClient stays
        // null, which the null checks in the methods below allow for.
        try {
            mWebViewClient = new CNSlideDialogWebViewClient(mWebView);
        } catch (SDKException e) {
            e.printStackTrace();
        }   
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(mWebViewClient);
        // Runs after the client is created, since setTimeout does nothing without it.
        this.setTimeout(TIME_OUT);
    }
    
    public void loadUrl(String url) {
        MLog.d(TAG, "load url: " + url);
        // Loading goes through the client, not the WebView directly, and there is no null check
        // here.
        mWebViewClient.loadUrl(url);
    }
    
    public void showDialog() {
        this.show();
        
    }
    
    protected void setWaitingForNgCommand(boolean waitingForNgCommand){
        if (mWebViewClient != null) {
            mWebViewClient.setWaitingForNgCommand(waitingForNgCommand);
        }
    }
    
    protected boolean isWaitingForNgCommand(){
        if (mWebViewClient != null) {
            return mWebViewClient.isWaitingForNgCommand();
        }
        return false;
    }
    
    /**
     * Sets the client's timeout and a handler that only logs the WebView's current URL; nothing is
     * closed or retried when it fires.
     */
    public void setTimeout(int timeouttime) {
        if(mWebViewClient != null) {
            mWebViewClient.setTimeout(timeouttime);
            mWebViewClient.setTimeoutHandler(new CNWebViewClient.TimeoutHandler() {
                @Override
                public void onTimeout() {
                    String url = "";
                    if (mWebView != null) {
                        url = mWebView.getUrl();
                    }
                    MLog.d(TAG, "WebView is timeout!:" + url);
                }
            });
        }
    }
    
    public void doDismiss(){
        this.dismiss();
        // Reflection failures are only printed, so destroy still runs; after destroy this dialog's
        // WebView must not be used again.
        if (mWebView != null) {
            // WebView.onPause() is invoked through reflection.
            try {
                mWebView.getClass().getMethod("onPause").invoke(mWebView);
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
            mWebView.destroy();
        }
    }
    
    /**
     * Pauses the web view client.
     */
    public void onPause() {
        // Only forwards to the client; the WebView itself is paused in doDismiss.
        if (mWebViewClient != null) {
            this.mWebViewClient.onPause();
        }
    }
}
