/*
 * Shows account pages from GlobalVAR.API_SERVER in a WebView, with an optional button that loads a
 * second page. actionWeakAccount starts it and passes two relative URLs as extras. onCreate reads
 * them, attaches WeakAccountWebViewClient and loads the first URL. The client holds this activity
 * so it can call hideButton and finish. Back steps through the web history; once there is no
 * history left, it finishes both GlobalVAR.gameActivity and this activity. WebView pause and
 * resume are forwarded by reflection.
 */
package com.sydelix.account.weakaccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;

import java.lang.reflect.InvocationTargetException;

public class WeakAccountActivity extends Activity {
    private WebView mWebView;
    private WeakAccountWebViewClient mWebViewClient;
    private static final String KEY_URL = "view_url";
    private static final String KEY_URL2 = "btn_url";
    private Button btn;
    private LinearLayout layBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RalnevanResource R = RalnevanResource.getInstance();
        // Every view is looked up by name, so the layout must contain webview1, button1, lay_btn
        // and progressBar1.
        setContentView(R.getLayoutForView("ralnevan_activity_weakaccount"));

        mWebView = (WebView) findViewById(R.getId("webview1"));
        btn = (Button) findViewById(R.getId("button1"));
        layBtn = (LinearLayout) findViewById(R.getId("lay_btn"));
        ProgressBar progress = (ProgressBar) findViewById(R.getId("progressBar1"));
        initWebView(progress);
        /**
         * 从getExtras()获取url
         */
        final String loadURL = getIntent().getExtras().getString(KEY_URL);
        final String btnURL = getIntent().getExtras().getString(KEY_URL2);
        MLog.i("WeakAccountActivity", "@@----loadURL:" + loadURL);
        MLog.i("WeakAccountActivity", "@@----btnURL:" + btnURL);
        /**
         * 有btnURL时显示按钮
         */
        if (btnURL != null && !btnURL.equals("") && !btnURL.equals("null")) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    /**
                     * 点击按钮后，用btnURL加载webview
                     */
                    loadURL(btnURL);
                }
            });
            layBtn.setVisibility(View.VISIBLE);
        } else {
            layBtn.setVisibility(View.GONE);
        }
        // The first page loads only after initWebView has set the client, so the progress bar
        // callbacks fire for it too.
        loadURL(loadURL);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // WebView.onPause is called by name. If it can't be found or invoked, the exception is
            // only printed, and the activity pauses normally.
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
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            WebView.class.getMethod("onResume").invoke(mWebView);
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

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed and the fields cleared, so a later loadURL skips on its null
        // check instead of touching a destroyed view.
        CookieSyncManager.getInstance().stopSync();
        mWebView.destroy();

        mWebView = null;
        mWebViewClient = null;
    }

    /**
     * Called by the client when a page sends the hide-button command; the null check covers calls
     * made before the view was found.
     */
    public void hideButton() {
        if (layBtn != null) {
            layBtn.setVisibility(View.GONE);
        }
    }

    private void initWebView(ProgressBar progress) {
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.setHorizontalScrollbarOverlay(true);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);

        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().setPluginsEnabled(true);
        // The client casts this Activity to WeakAccountActivity, so it only works when built from
        // this class.
        mWebViewClient = new WeakAccountWebViewClient(progress, this);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new WebChromeClient());
    }

    private void showAction(String str) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(str).setCancelable(false)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen. If the activity can't
     * be resolved, the exception is only printed.
     */
    public static void actionWeakAccount(Context context, String url, String url2) {
        try {
            Intent intent = new Intent(context, WeakAccountActivity.class);
            intent.putExtra(KEY_URL, url);
            intent.putExtra(KEY_URL2, url2);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    private void loadURL(String url) {
        if ((mWebView != null) && (url != null)) {
            // URLs are relative: a url "x" loads API_SERVER followed directly by "x", with no
            // separator added.
            mWebView.loadUrl(GlobalVAR.API_SERVER + url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key: go back in the web history if possible, otherwise close the game and this activity
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if ((mWebView != null) && mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                // On the first page with no history, GlobalVAR.gameActivity must already be set,
                // because it is finished here together with this activity.
                GlobalVAR.gameActivity.finish();
                finish();
            }
            return true;
        }
        // Other keys are not handled here
        return false;
    }

}
