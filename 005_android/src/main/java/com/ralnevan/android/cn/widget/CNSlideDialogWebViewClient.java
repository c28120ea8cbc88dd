/*
 * Routes page navigations for CNSlideDialog. URLs with the NgCommand prefix are handled as
 * commands, and every other URL is loaded through the inherited loader. handleNgcoreCommand runs
 * the base handling first, then dispatches by prefix to open a dashboard, load a cross-promotion
 * page in the same view, open an external browser, or share an invite link. Out-commands other
 * than out_browser start an APK download that reports its messages as toasts. Responses for login,
 * session, billing and similar commands are accepted here with no action.
 */
package com.ralnevan.android.cn.widget;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.cn.crosspromotion.APKDownloadTask;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.util.HashMap;

/**
 * <p>
 * This class is for handling webview parsing NgCommand and Url which CNSlideDialog load from the
 * server.
 * </p>
 */
public class CNSlideDialogWebViewClient extends CNWebViewClient {

    private static final String TAG = "CNSlideDialogWebViewClient";
    
    private WebView mWebView;
    
    public CNSlideDialogWebViewClient(WebView webView) throws SDKException {
        super(webView);
        this.mWebView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        MLog.d(TAG, "########url: " + url + "###########");
        // Both branches return true, so the WebView never navigates by itself: commands go to the
        // handler, and all other URLs go through loadUrl.
        if (url != null && url.startsWith(NgCommands.NGCOMMAND_PREFIX)) {
            try {
                this.handleNgcoreCommand(url);
            } catch (SDKException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            loadUrl(url);
            return true;
        }
    }

    /**
     * Left empty on purpose: this and the other empty overrides below ignore those command
     * responses inside the slide dialog.
     */
    @Override
    protected void handleUsersPickedResponse(String url) {

    }

    @Override
    protected void handleSessionResponse(String url) {
    }

    @Override
    protected void handleLaunchingResponse(String url) {
    }

    @Override
    protected void handleTokenUpdateResponse(String url) {
    }

    @Override
    protected void handleSsoLoginResponse(String url) {
    }

    @Override
    protected void handleLoginCancelResponse(String url) {
    }

    @Override
    protected void handleNgcoreCommand(String url, Bundle options) throws SDKException {
        // Base handling runs first. The prefix checks below are tested in order, and the first
        // match wins.
        super.handleNgcoreCommand(url, options);

        if (url.startsWith(NgCommands.NGCOMMAND_BIND)) {
            this.handleDashboardResponse(url);
        } else if (url.startsWith(NgCommands.NGCOMMAND_CROSS_PROMO)) {
            this.handleCrossPromoResponse(url);
        } else if (url.startsWith(NgCommands.NGCOMMAND_OUT_BROWSER)) {
            this.handleOutBrowserResponse(url);
        } else if (url.startsWith(NgCommands.NGCOMMAND_INVITE_CHANNEL)) {
            // Built from the API server, the share-analysis path, and the device, game, affiliate
            // and user ids, then passed with the fixed share JSON to SharedUtil.
            String redirectURL = GlobalVAR.API_SERVER + SharedUtil.SHARE_ANALYSE_URL +
                                         "device_id=" + Platform.getInstance().getDeviceId() + "&game_id=" +
                                         Platform.getInstance().getAppId() + "&aff_code=" + GlobalVAR.affcode +
                                         "&user_id=" + Platform.getInstance().getUserId();
            SharedUtil.getInstance().share(SharedUtil.ShareJSONStr, redirectURL);
        }
    }

    @Override
    protected void handleInAppBillingResponse(String url) {

    }

    protected void handleDashboardResponse(String url) {
        Uri uri = Uri.parse(url);
        // The command's parameters come from the URL fragment, parsed into a map; a missing url
        // key gives null.
        HashMap<String, String> querys = this.parseFragment(uri.getEncodedFragment());
        String dashBoardURL = querys.get("url");

        LaunchDashBoardItem.launchDashboardURL(dashBoardURL, false);
        MLog.d(TAG, "launch dashboard with url: " + dashBoardURL);
    }

    protected void handleCrossPromoResponse(String url) {
        // load the url in the current webview
        Uri uri = Uri.parse(url);
        HashMap<String, String> querys = this.parseFragment(uri.getEncodedFragment());
        String redirectURL = querys.get("url");
        // Loaded straight into the dialog's own view, so the promotion page replaces the current
        // one.
        this.mWebView.loadUrl(redirectURL);
        MLog.d(TAG, "download apk with url: " + redirectURL);
    }

    protected void handleOutBrowserResponse(String url) {
        Uri uri = Uri.parse(url);
        HashMap<String, String> querys = this.parseFragment(uri.getEncodedFragment());
        String redirectURL = querys.get("url");
        // An ACTION_VIEW intent started from the current activity hands the link to whichever app
        // handles it, usually a browser.
        Intent hrefIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectURL));
        ActivityStorage.getInstance().getCurrent().startActivity(hrefIntent);

        MLog.d(TAG, "jump to browser, open page with url: " + redirectURL);
    }
    
    @Override
    protected void handleOutgoingResponse(String url) {
        // out_browser starts with out too: handleNgcoreCommand opens the browser for it
        if (url.startsWith(NgCommands.NGCOMMAND_OUT_BROWSER)) {
            return;
        }
        Uri uri = Uri.parse(url);
        MLog.d(TAG, "apk download url: " + uri.getFragment());
        MLog.d(TAG, "apk download encoded url: " + uri.getEncodedFragment());
        HashMap<String, String> querys = this.parseFragment(uri.getEncodedFragment());
        String downloadURL = querys.get("url");
        
        APKDownloadTask mTask = new APKDownloadTask(ActivityStorage.getInstance().getCurrent(), downloadURL);
        // The handler shows each message's obj as a short toast; the string concatenation turns a
        // null obj into the text "null".
        mTask.execute(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Toast.makeText(ActivityStorage.getInstance().getCurrent(), msg.obj + "", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
