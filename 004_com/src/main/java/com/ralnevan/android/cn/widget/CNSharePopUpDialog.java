/*
 * Shows a JavaScript-enabled WebView inside a themed dialog and loads pages through a
 * CNSlideDialogWebViewClient. The constructor inflates the layout, sizes the WebView to a square
 * of 90% of the screen height in landscape or width in portrait, wires the close button and
 * installs a timeout handler. loadUrl and the waiting-flag methods delegate to the client.
 * doDismiss closes the dialog, pauses the WebView and destroys it.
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

    private WebView mWebView;
    private CNSlideDialogWebViewClient mWebViewClient;

    private static int TIME_OUT=30000;

    /**
     * The context is cast to Activity for its WindowManager, so the dialog must be created from an
     * Activity.
     */
    private void initWebView(Context context){
        RalnevanResource R = RalnevanResource.getInstance();
        setContentView(R.getLayoutForId("ralnevan_share_dialog"));

        WindowManager wm = (WindowManager)((Activity)context).getWindowManager();
        Display display = wm.getDefaultDisplay();

        Configuration newConfig=context.getResources().getConfiguration();
        RelativeLayout.LayoutParams params;
        if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
             // A landscape display with getHeight() 1080 gives a 972x972 WebView.
             params = new RelativeLayout.LayoutParams((int)(display.getHeight()*0.9),(int)(display.getHeight()*0.9));

            mWebView = (WebView)findViewById(R.getId("webview_share"));

            // -1 is the value of RelativeLayout.TRUE, which switches the rule on.
            params.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
            mWebView.setLayoutParams(params);
        }
        else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
             params=new RelativeLayout.LayoutParams((int)(display.getWidth()*0.9),(int)(display.getWidth()*0.9));

            mWebView = (WebView)findViewById(R.getId("webview_share"));

            params.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
            mWebView.setLayoutParams(params);
        }

        ImageButton closeBtn = (ImageButton)findViewById(R.getId("share_close_btn"));
        closeBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                doDismiss();
            }
        });

        // If the client constructor throws SDKException, mWebViewClient stays null; setTimeout and
        // the waiting-flag methods check for that.
        try {
            mWebViewClient = new CNSlideDialogWebViewClient(mWebView);
        } catch (SDKException e) {
            e.printStackTrace();
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(mWebViewClient);

        // This has to follow client creation, since setTimeout does nothing while the client is
        // null.
        setTimeout(TIME_OUT);
    }

    public CNSharePopUpDialog(Context context) {
         super(context, RalnevanResource.getInstance().getStyle("Theme_dialog"));

        initWebView(context);
    }

    public void loadUrl(String url) {
        MLog.d(TAG, "load url: " + url);
        mWebViewClient.loadUrl(url);
    }

    public void showDialog() {
        show();
    }

    protected void setWaitingForNgCommand(boolean flg) {
        if(mWebViewClient != null) {
            mWebViewClient.setWaitingForNgCommand(flg);
        }
    }

    protected boolean isWaitingForNgCommand() {
        // Reports false when no client exists.
        if(mWebViewClient != null) {
            return mWebViewClient.isWaitingForNgCommand();
        }else {
            return false;
        }
    }

    public void setTimeout(int timeout)
    {
        if(mWebViewClient !=null)
        {
            mWebViewClient.setTimeout(timeout);
            // The handler only logs the current URL; it neither closes the dialog nor stops
            // loading.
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

    /**
     * WebView.onPause is looked up by reflection, so a WebView without it lands in the
     * NoSuchMethodException branch and destroy still runs. After destroy the WebView must not be
     * used again, so this dialog cannot load further pages.
     */
    public void doDismiss(){
        dismiss();
        if(mWebView!=null)
        {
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
     * Pauses only the client; unlike doDismiss, it leaves the WebView and the dialog as they are.
     */
    public void onPause() {
        if(mWebViewClient != null) {
            mWebViewClient.onPause();
        }
    }
}
