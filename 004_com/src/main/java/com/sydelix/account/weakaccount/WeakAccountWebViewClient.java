/*
 * WebView callbacks for WeakAccountActivity. The progress bar shows when a page starts and hides
 * when it finishes, cookies are synced after each page, and pages with SSL errors are cancelled.
 * URLs starting with NgCommands.NGCOMMAND_PREFIX go to handleNgcoreCommand, which closes the app,
 * completes a login or hides the button. "file:" URLs go to an outside viewer. A completed login
 * saves the token through Utility.writeToken and informs CNLoginController. It then sends the
 * collected data, queues the welcome notice through Utility.toastWelcome, and finishes the
 * activity.
 */
package com.sydelix.account.weakaccount;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sydelix.account.model.Sso;
import com.sydelix.account.utils.Utility;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.cn.datacollect.DataCollectCenter;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CustomBase64;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class WeakAccountWebViewClient extends WebViewClient {
    private static final String TAG = "WeakAccountWebViewClient";

    /** The authentication callback method JSONObject */
    private JSONObject mOnAuthChallengeCallback = null;
    private WeakAccountActivity mActivity;
    private String userAgent;
    private ProgressBar mProgress;

    public WeakAccountWebViewClient(ProgressBar progress, Activity activity) {
        // The cast means the constructor throws ClassCastException for any Activity other than
        // WeakAccountActivity.
        mActivity = (WeakAccountActivity) activity;
        mProgress = progress;
        userAgent = GlobalVAR.userAgent;
        MLog.v(TAG, "userAgent=" + userAgent);
    }

    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        MLog.d(TAG, "onReceivedHttpAuthRequest" + host + realm);
        // Credentials stored in the WebView for this host and realm are sent as user cred[0] and
        // password cred[1]. With none stored, the request is cancelled rather than prompting.
        String[] cred = view.getHttpAuthUsernamePassword(host, realm);
        if (cred == null) {
            MLog.i(TAG, "Http Auth is required");
            if (mOnAuthChallengeCallback != null) {
                try {
                    mOnAuthChallengeCallback.put("host", host);
                    mOnAuthChallengeCallback.put("realm", realm);
                } catch (Exception e) {
                    MLog.e(TAG, e.getMessage());
                }
            }
            handler.cancel();
        } else {
            handler.proceed(cred[0], cred[1]);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // do not load pages with an invalid certificate
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself; the same happens for any URL that
        // matches neither branch.
        if (null == url) {
            return false;
        }
        MLog.d(TAG, "@@URL ==> " + url);

        // ngcore uri command
        if (url.startsWith(NgCommands.NGCOMMAND_PREFIX)) {
            return this.handleNgcoreCommand(url);
        } else if (url.contains("file:") && (url.indexOf("file:") == 0)) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            String url_download = url.substring(url.indexOf("file://") + "file://".length());
            MLog.d(TAG, "Download URL ==> " + url);
            Uri content_uri_browsers = Uri.parse(url_download);
            intent.setData(content_uri_browsers);
            try {
                mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                MLog.e(TAG, "No activity to view " + url_download);
            }
            // Returns true even when no app can view the URL, so the WebView never loads it
            // itself.
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        MLog.v(TAG, "onPageStarted=" + url);
        showProgressDialog();

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Cookies set by each finished page are synced here.
        CookieSyncManager.getInstance().sync();

        MLog.v(TAG, "onPageFinished.url=" + url);
        disableProgressDialog();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        MLog.d(TAG, "onReceivedError" + errorCode + ":" + description + ":" + failingUrl);
    }

    public boolean handleNgcoreCommand(String url) {
        MLog.d("handleNgcoreCommand", "ngcore command= " + url);
        if (url.startsWith(NgCommands.NGCOMMAND_CLOSEAPP)) {
            GlobalVAR.gameActivity.finish();
            mActivity.finish();
            return true;
        } else if (url.startsWith(NgCommands.NGCOMMAND_ONLOGINSUCCESSED)) {
            Bundle urlBundle = UrlUtils.parseUrl(url);
            // A login command without "login_complete" still returns true, so the WebView does not
            // load it, but nothing else happens.
            if (urlBundle.containsKey("login_complete")) {
                String user_id = urlBundle.getString("user_id");
                String token = urlBundle.getString("token");
                String username = urlBundle.getString("nickname");
                String chg_flg = urlBundle.getString("chg_flg");
                boolean isModified = true;
                // Only "0" means unchanged; null, a missing chg_flg or any other value counts as
                // modified.
                if ("0".equals(chg_flg)) {
                    isModified = false;
                }

                Sso sso = new Sso(token, user_id,username);
                // writeToken quietly skips a blank token or user id, and the login steps below
                // still run.
                Utility.writeToken(sso);

                try {
                    CNLoginController.getInstance().onLoginComplete(user_id);
                } catch (SDKException e) {
                    e.printStackTrace();
                }

                DataCollectCenter dataCollectCenter = DataCollectCenter
                        .getInstance();
                // GlobalVAR.userid is assigned before the common info and API performance data are
                // gathered and extracted.
                GlobalVAR.userid = user_id;
                dataCollectCenter.getCommonInfo();
                dataCollectCenter.getApiPerformance();
                String info = dataCollectCenter.extractInfo();
                String tempInfo = "";
                // Data is sent only when extractInfo returns something. If encoding fails,
                // tempInfo stays "" and that empty string is still sent.
                if (info != null && info != "") {
                    try {
                        tempInfo = CustomBase64.encode(info);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    dataCollectCenter.sendDataInfo(tempInfo, new HttpUtils.ResponseListener() {

                        @Override
                        public void onSuccess(String response) {
                            String temp = null;
                            try {
                                JSONObject object = new JSONObject(response);
                                temp = object.optString("ex", "");
                                // Collected data is cleared only after the reply parses as JSON. A
                                // failed send or an unparsable reply leaves it in
                                // DataCollectCenter.
                                DataCollectCenter.getInstance().clearInfo();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            MLog.d("WeakAccountWebViewClient",
                                    "decode startup message is: " + temp);
                            MLog.d("WeakAccountWebViewClient",
                                    "send startup info successfully ");
                        }

                        @Override
                        public void onFail(String reponse) {
                            MLog.d("WeakAccountWebViewClient",
                                    "send startup info Fail ");
                        }

                        @Override
                        public void onSuccess(InputStream stream) {
                        }
                    });
                }

                // The welcome notice, cookie sync and finish run right away, without waiting for
                // the data send to answer.
                Utility.toastWelcome(mActivity, username, isModified);

                CookieSyncManager.getInstance().sync();

                mActivity.finish();
            }
            return true;
        }
        else if (url.startsWith(NgCommands.NGCOMMAND_HIDEBUTTON)) {
            // Hides the button row on the activity this client was built with.
            mActivity.hideButton();
            return true;
        } else {
            return false;
        }
    }

    void showProgressDialog() {
        MLog.v("TAG", "showProgressDialog()");
        // 0 is View.VISIBLE; the 4 used below is View.INVISIBLE, which hides the bar but keeps its
        // space in the layout.
        mProgress.setVisibility(0);
    }

    protected void disableProgressDialog() {
        MLog.v("TAG", "disableProgressDialog()");
        mProgress.setVisibility(4);
    }

    private static String CONNECTION_ALERT_DIALOG_TITLE = "Server connection failed.";
    private static String CONNECTION_ALERT_DIALOG_MESSAGE = "Unable to connect to server. Please check your"
            + " connection before attempting to access again.";
}
