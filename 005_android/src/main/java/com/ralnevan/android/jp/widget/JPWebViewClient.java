package com.ralnevan.android.jp.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JPWebViewClient extends WebViewClient {

  private static final String TAG = "JPWebViewClient";

  // / <summary>
  // / コネクションタイムアウト
  // / </summary>
  public static final int CONNECTION_TIMEOUT = 10000;
  // / <summary>
  // / ngcommand タイムアウト
  // / </summary>
  public static final int NGCOMMAND_TIMEOUT = 3000;
  /** Prefix of pseudo url for ngcommand.(no slash in tail) */
  /* package */static final String URL_COMMAND = "ngcore://";

  private WebView mWebView;
  private String mUserAgent;
  private JSONObject mOnAuthChallengeCallback = null;
  private boolean mProgressVisible;
  private ProgressDialog mProgress;

  private int mTimeout = 0;
  private TimeoutHandler mTimeoutHandler = null;

  public JPWebViewClient(final WebView webView) throws SDKException {
    mWebView = webView;
    mUserAgent = mWebView.getSettings().getUserAgentString();
    MLog.v(TAG, "mUserAgent=" + mUserAgent);

    // use current
    Activity activity = ActivityStorage.getInstance().getCurrent();
    // The dialog is bound to whatever Activity ActivityStorage holds as current at construction,
    // so one must be registered before this client is created.
    mProgress = new ProgressDialog(activity);
    mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    mProgress.setMessage("読み込み中\nしばらくお待ちください");
    mProgress.setCancelable(false);
    mProgressVisible = true;

    // use for javascript console
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      // On API 17 and later only methods annotated with @JavascriptInterface are reachable from
      // page script, so JSInterface is exposed as "jsi" only on those versions.
      webView.addJavascriptInterface(new JSInterface(), "jsi");
    }

    // A timeout of 0 keeps kickTimeoutTimer from scheduling anything until setTimeout gives a
    // positive value.
    mTimeout = 0;// disable
  }

  public class JSInterface {
    @JavascriptInterface
    public void log(final String msg) {
      MLog.v(TAG, "JSLog " + msg);
    }
  }

  /** Webview timeout handler */
  public interface TimeoutHandler {
    public void onTimeout();
  }

  /**
   * Saved credentials for the host and realm win; otherwise the first basicAuth entry whose host
   * and realm both match exactly is used. Every entry is read in full before comparing, so an
   * entry missing id or password throws JSONException and cancels the request even if a later
   * entry would match.
   */
  public void onReceivedHttpAuthRequest(
      final WebView view,
      final HttpAuthHandler handler,
      final String host,
      final String realm) {
    MLog.v(TAG, "onReceivedHttpAuthRequest:" + host + ":" + realm);
    String[] cred = view.getHttpAuthUsernamePassword(host, realm);

    // 最初の認証試行だと認証情報は無いので開発用設定のbasicAuthを見て
    // それに従う
    if (cred == null) {
      MLog.i(TAG, "Http Auth is required");
      try {
        JSONObject config = Ralnevan.loadDevelopmentConfig();
        if (config == null) {
          handler.cancel();
          MLog.v(TAG, "There is no development config");
        } else {
          boolean isProceeded = false;
          JSONArray auth_info = config.getJSONArray("basicAuth");
          for (int i = 0; i < auth_info.length(); i++) {
            JSONObject auth = auth_info.getJSONObject(i);
            String key_host = auth.getString("host");
            String key_realm = auth.getString("realm");
            MLog.v(TAG, "Auth Candidate:" + key_host + ":" + key_realm);
            String id = auth.getString("id");
            String pass = auth.getString("password");
            if (key_host.equals(host) && key_realm.equals(realm)) {
              handler.proceed(id, pass);
              isProceeded = true;
              break;
            }
          }
          if (!isProceeded) {
            handler.cancel();
            MLog.v(TAG, "There is no auth info in file.  cannot process HTTP Auth");
          }
        }
      } catch (JSONException e) {
        handler.cancel();
        MLog.v(TAG, "cannot process HTTP Auth:", e);
      }
    } else {
      // The WebView returns the saved pair as username then password.
      handler.proceed(cred[0], cred[1]);
    }
  }

  /**
   * Returning false lets the WebView load the URL itself; returning true means this method handled
   * it, either by loading a redirect or by dispatching an ngcore command.
   */
  @Override
  public boolean shouldOverrideUrlLoading(final WebView webview, final String urlString) {
    MLog.v(TAG, "webView.loadUrl=" + urlString);

    CookieManager cookieManager = CookieManager.getInstance();
    MLog.v(TAG, "baseHost=" + getBaseHost());
    MLog.v(TAG, "CookieManager.getCookie(baseUrl + \"/\")="
        + (cookieManager.getCookie(getBaseHost() + "/") != null));
    MLog.v(TAG, "CookieManager.hasCookies()=" + cookieManager.hasCookies());

    if (urlString == null) {
      return false;
    }
    if (!urlString.startsWith(URL_COMMAND)) {
      Uri uri = Uri.parse(urlString);
      final String host = uri.getHost();
      final String baseHost = getBaseHost();

      // A URL with no host, such as a javascript: or mailto: URL, fails this check and is wrapped
      // in the redirect below.
      if (isBaseDomainHost(host)) {
        // ベースドメイン配下への遷移はそのまま読み込む
        MLog.v(TAG, "shouldOverrideUrlLoading return false" + urlString);
        return false;
      }

      try {
        // 外部サイトへの遷移はsp.$base_host経由にする
        String redirectedUrl = "http://sp." + baseHost + "/_sdk_out?url=" + URLEncoder.encode(urlString, "UTF-8");
        MLog.i(TAG, "REDIRECTING IN THE CLIENT:\n" + urlString + " to " + redirectedUrl);
        loadUrl(redirectedUrl);
        // return true means overridden url loading
        return true;
      } catch (UnsupportedEncodingException e) {
        // Must not occur.
      }
    } else {
      try {
        handleNgcoreCommand(urlString);
      } catch (SDKException e) {
        e.printStackTrace();
      }
      // return true means overridden url loading
      MLog.v(TAG, "shouldOverrideUrlLoading return true `" + urlString);
      return true;
    }

    // Reached only when UTF-8 encoding throws, in which case the WebView loads the URL unchanged.
    MLog.v(TAG, "shouldOverrideUrlLoading return false" + urlString);
    // return false means not overridden url loading
    return false;
  }

  private boolean isBaseDomainHost(final String host) {
    if (host == null) {
      return false;
    }
    final String baseHost = getBaseHost();
    return host.equals(baseHost)
        || host.equals("ssl." + baseHost)
        || host.equals("sp." + baseHost)
        || host.equals("ssl.sp." + baseHost);
  }

  private String getOutgoingUrl(final String url) throws UnsupportedEncodingException {
    return "http://sp." + getBaseHost() + "/_sdk_out?url=" + URLEncoder.encode(url, "UTF-8");
  }

  /**
   * Falls back to an empty string when ServerConfig throws SDKException, so callers always get a
   * non-null host.
   */
  private String getBaseHost() {
    try {
      return ServerConfig.getInstance().getWebHost();
    } catch (SDKException e) {
      MLog.e(TAG, "ServerConfig is not initialized.", e);
      return "";
    }
  }

  @Override
  public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
    MLog.v(TAG, "onPageStarted=" + url);
    // Replaces any running timer with one of mTimeout milliseconds; nothing is scheduled while
    // mTimeout is 0 or less.
    kickTimeoutTimer(mTimeout);
    showProgressDialog();
    super.onPageStarted(view, url, favicon);
  }

  @Override
  public void onPageFinished(final WebView view, final String url) {
    super.onPageFinished(view, url);

    // Cookieを同期する
    CookieSyncManager.getInstance().sync();

    MLog.v(TAG, "onPageFinished.url=" + url);
    disableProgressDialog();
    stopTimeoutTimer();
    // After a page finishes, a pending command gets a shorter 3000 ms window, which
    // handleNgcoreCommand cancels when the command arrives. kickTimeoutTimer tests mTimeout rather
    // than its argument, so this window only starts if a positive timeout is still set.
    if (isWaitingForNgCommand()) {
      kickTimeoutTimer(NGCOMMAND_TIMEOUT);
      setWaitingForNgCommand(false);
    }
  }

  @Override
  public void onReceivedError(
      final WebView view,
      final int errorCode,
      final String description,
      final String failingUrl) {
    // Clears the dialog, timer, timeout and pending-command flag, so the next load starts with no
    // timeout unless setTimeout is called again.
    MLog.e(TAG, "onReceivedError" + errorCode + ":" + description + ":" + failingUrl);
    disableProgressDialog();
    stopTimeoutTimer();
    setTimeout(0);
    setWaitingForNgCommand(false);
  }

  /**
   * Only affects later showProgressDialog calls; a dialog that is already showing stays up until
   * disableProgressDialog.
   */
  public void toggleProgressDialog(final boolean override) {
    MLog.v(TAG, "showProgressDialog()");
    mProgressVisible = override;
  }

  void showProgressDialog() {
    MLog.v(TAG, "showProgressDialog()");
    if (mProgressVisible) {
      mProgress.show();
    }
  }

  void disableProgressDialog() {
    MLog.v(TAG, "disableProgressDialog()");
    mProgress.dismiss();
  }

  /*
   * Alert Dialog
   */
  static private String CONNECTION_ALERT_DIALOG_TITLE = "サーバー接続エラー";
  static private String CONNECTION_ALERT_DIALOG_MESSAGE = "インターネット接続を確認してください。"
        + "インターネット接続が有効な場合、時間をおいてからお試しください。";

  /**
   * With no handler, pressing OK just closes the alert.
   */
  void showConnectionAlertDialog() {
    showConnectionAlertDialog(null, null);
  }

  /**
   *  タイムアウト時に接続エラーを表示する時は、handler にコールバックを設定することで
   *  ダイアログクローズ後の挙動も実装可能
   */
  void showConnectionAlertDialog(final String detail, final TimeoutHandler handler) {

    String message = CONNECTION_ALERT_DIALOG_MESSAGE;
    if (detail != null) {
      // The optional detail is added on its own line after the fixed message.
      message += '\n' + detail;
    }

    // The listener keeps this reference, so the handler runs only when the user presses OK and not
    // when the alert opens.
    final TimeoutHandler onTimeout = handler;

    try {
      ConfirmDialogController.getInstance().showConfirmOkDialog(
          CONNECTION_ALERT_DIALOG_TITLE,
          message, "OK",
          new ConfirmDialogController.ConfirmOnClickListener() {
            @Override
            public void onClick() {
              if (onTimeout != null) {
                onTimeout.onTimeout();
              }
            }
          });
    } catch(SDKException e) {
      MLog.e(TAG, "ConnectionAlertDialog initialize error:", e);
    }
  }

  /**
   * The value is in milliseconds and is read by onPageStarted; 0 or less disables the timer.
   */
  public void setTimeout(final int timeout) {
    mTimeout = timeout;
  }

  public void setTimeoutHandler(final TimeoutHandler handler) {
    mTimeoutHandler = handler;
  }

  /** Load url in webview */
  public void loadUrl(final String url) {
    try {
      MLog.v(TAG, "loadUrl.url=" + url);
      // If WebView.loadUrl throws, the same reset as onReceivedError runs and a connection alert
      // is shown without a callback.
      mWebView.loadUrl(url);
    } catch (Exception e) {
      MLog.e(TAG, "loadUrl Error", e);
      this.disableProgressDialog();
      this.stopTimeoutTimer();
      setTimeout(0);
      setWaitingForNgCommand(false);
      showConnectionAlertDialog();
    }
  }

  public void onPause() {
    this.disableProgressDialog();
    this.stopTimeoutTimer();
    this.setTimeout(0);
    this.setWaitingForNgCommand(false);
  }

  /*
   * Timeout check.
   */
  Handler mTimeoutTimerHandler = null;
  Timer mTimeoutTimer = null;

  /**
   * Example: with setTimeout(10000), onPageStarted schedules a 10000 ms task, and onPageFinished
   * cancels it and, if a command is awaited, schedules 3000 ms instead. When a task fires it stops
   * loading, shows the alert wired to mTimeoutHandler and resets every timeout setting.
   */
  synchronized private void kickTimeoutTimer(final int timeout) {
    MLog.d(TAG, "kick Webview timeout:" + timeout + "msec");

    if (mTimeoutTimer != null) {
      stopTimeoutTimer();
    }
    if (mTimeout <= 0) {
      return;
    }

    mTimeoutTimerHandler = new Handler();
    mTimeoutTimer = new Timer(false);
    mTimeoutTimer.schedule(new TimerTask() {
        public void run() {
          mTimeoutTimerHandler.post(new Runnable() {
              public void run() {
                MLog.d(TAG, "Checking webview timeout.");
                MLog.w(TAG, "Webview timeout:" + mWebView.getUrl());
                mWebView.stopLoading();
                showConnectionAlertDialog(null, mTimeoutHandler);
                stopTimeoutTimer();
                setTimeout(0);
                setWaitingForNgCommand(false);
              }
            });
        }
      }, timeout);
  }

  /**
   * A cancelled java.util.Timer cannot schedule again, so both fields are cleared and the next
   * kick creates new ones.
   */
  synchronized private void stopTimeoutTimer() {
    if (mTimeoutTimer == null) {
      return;
    }
    mTimeoutTimer.cancel();
    mTimeoutTimer.purge();
    mTimeoutTimerHandler = null;
    mTimeoutTimer = null;
  }

  /**
   * Set by callers through setWaitingForNgCommand and read only in onPageFinished; each reset path
   * clears it.
   */
  private boolean mWaitingForNgCommand = false;

  public void setWaitingForNgCommand(final boolean value) {
    mWaitingForNgCommand = value;
  }

  public boolean isWaitingForNgCommand() {
    return mWaitingForNgCommand;
  }

  void handleNgcoreCommand(final String command) throws SDKException {
    handleNgcoreCommand(command, null);
  }

  /**
   * The pending timer is cancelled first, so an awaited command stops its 3000 ms window. Prefixes
   * are tested in order and the first match wins, and a command matching no prefix is ignored even
   * though shouldOverrideUrlLoading still reports it as handled.
   */
  protected void handleNgcoreCommand(final String command, final Bundle bundle)
      throws SDKException {
    MLog.v(TAG, "handleNgcoreCommand command=" + command);
    stopTimeoutTimer();
    setWaitingForNgCommand(false);

    if (command.startsWith("ngcore:///session_callback")) {
      handleSessionResponse(command);
    } else if (command.startsWith("ngcore:///oauth_callback")) {
      handleTokenUpdateResponse(command);
    } else if (command.startsWith("ngcore:///login_session")) {
      handleSsoLoginResponse(command);
    } else if (command.startsWith("ngcore:///login_cancel")) {
      handleLoginCancelResponse(command);
    } else if (command.startsWith("ngcore:///out")) {
      handleOutgoingResponse(command);

    } else if (command.startsWith("ngcore:///can_launch")) {
      handleLaunchingResponse(command);
    } else if (command.startsWith("ngcore:///iab_purchase")) {
      handleInAppBillingResponse(command);

    } else if (command.startsWith("ngcore:///webview_api")) {
      /* 現時点では JS 側の存在確認のみ */
      Uri command_prms = Uri.parse(command);
      // The fragment stays percent-encoded here and is decoded per key and value in parseFragment.
      HashMap<String, String> mi = parseFragment(command_prms.getEncodedFragment());
      String m = mi.get("command");
      if (m != null && m.equals("can_execute_onetime_command")) {
        // できる場合
        String cmd = "javascript: recv_can_execute_onetime_command(1)";
        mWebView.loadUrl(cmd);
      }
    } else if (command.startsWith("ngcore:///open_with_new_view")) {
      /* ウィンドウを開く */
      Uri command_prms = Uri.parse(command);
      HashMap<String, String> mi = parseFragment(command_prms.getEncodedFragment());
      String url = mi.get("url");
      if (url != null) {
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        // Only http or https URLs on the base domain load directly; every other scheme or host
        // goes through the _sdk_out redirect.
        if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
            && isBaseDomainHost(target.getHost())) {
          loadUrl(url);
        } else {
          // 外部サイトへの遷移はsp.$base_host経由にする
          try {
            loadUrl(getOutgoingUrl(url));
          } catch (UnsupportedEncodingException e) {
            // Must not occur.
          }
        }
      }
    }
  }

  protected abstract void handleSessionResponse(final String command) throws SDKException;

  protected abstract void handleTokenUpdateResponse(final String command) throws SDKException;

  protected abstract void handleSsoLoginResponse(final String command) throws SDKException;

  protected abstract void handleLoginCancelResponse(final String command) throws SDKException;

  protected abstract void handleOutgoingResponse(final String command) throws SDKException;

  protected abstract void handleLaunchingResponse(final String command) throws SDKException;

  protected abstract void handleInAppBillingResponse(final String command) throws SDKException;

  /*
   * translate command paraemに変換
   * ngcore:///xxx#key=value&k=v... のような文字列を解析して
   * keyとvalueに変換する。returnはHashMap
   */
  protected HashMap<String, String> parseFragment(final String str) {
    // Example: "a=1&b=x%20y&c&d=e=f" yields {a=1, b=x y}. "c" and "d=e=f" are skipped because they
    // do not split into exactly two parts, and "a=" is skipped because split drops the trailing
    // empty part. Pairs are split before decoding, so an encoded & or = survives inside a value,
    // and a repeated key keeps its last value.
    HashMap<String, String> hash = new HashMap<String, String>();
    String[] items = str.split("&");
    for (String item: items) {
      String[] kv = item.split("=");
      if (kv.length != 2) {
        continue;
      }
      hash.put(Uri.decode(kv[0]), Uri.decode(kv[1]));
    }
    return hash;
  }

}
