/*
 * Runs the launch login check off the UI thread and acts on its sdk_chk_type on the UI thread.
 * onPreExecute starts the timer, and doInBackground sends the request, turning any exception into
 * null. onPostExecute stops the timer, then does one of four things: offers a retry, stores the
 * token and credentials, opens the weak-account page, or asks the controller for a login. Each run
 * replaces s_TimingLogger, so readers see only the latest attempt.
 */
package com.ralnevan.android.cn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.RalnevanConstant;
import com.sydelix.account.http.RalnevanHttpApiImpl;
import com.sydelix.account.model.SdkChkAndAuthRequest;
import com.sydelix.account.model.SdkChkAndAuthResponse;
import com.sydelix.account.model.Sso;
import com.sydelix.account.utils.Utility;
import com.sydelix.account.weakaccount.WeakAccountActivity;

import java.util.HashMap;

/**
 * The CN/TW login check at launch (weak account): asks /_sdk_weak_chk_and_auth with the device's
 * data and its stored token, then logs the user in with the credentials the server answers, asks
 * for a login, or opens the weak-account page. A failed request offers a retry.
 */
public class SdkChkAndAuthTask extends AsyncTask<Void, Void, SdkChkAndAuthResponse> {

	private static final String TAG = "SdkChkAndAuthTask";
	private static final String SDK_CHK_AND_AUTH = "/_sdk_weak_chk_and_auth";

	/** How long the last login check took, read by the data collection. */
	public static TimingLogger s_TimingLogger;

	@Override
	protected void onPreExecute() {
		s_TimingLogger = new TimingLogger();
		s_TimingLogger.start(RalnevanConstant.LOGIN_CONSUMING_TIME);
	}

	@Override
	protected SdkChkAndAuthResponse doInBackground(Void... params) {
		try {
			SdkChkAndAuthRequest request = new SdkChkAndAuthRequest(GlobalVAR.gameActivity,
					GlobalVAR.API_SSL_SERVER + SDK_CHK_AND_AUTH, true);
			return RalnevanHttpApiImpl.createHttpApi().sdkChkAndAuth(request);
		} catch (Exception e) {
			// Network and parsing failures alike become null, and onPostExecute answers null by
			// offering a retry.
			MLog.e(TAG, "login check failed:", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(SdkChkAndAuthResponse response) {
		s_TimingLogger.stop(RalnevanConstant.LOGIN_CONSUMING_TIME);
		if (response == null) {
			showRetryDialog();
			return;
		}
		String type = response.getSdkChkType();
		MLog.d(TAG, "sdk_chk_type:" + type);
		try {
			// getInstance throws SDKException when no login controller exists; the catch below
			// logs it and does nothing else.
			CNLoginController loginController = (CNLoginController) LoginController.getInstance();
			// These three types mean the user is signed in. The token is stored and the user id is
			// set on GlobalVAR and Platform before the controller receives the credentials.
			if (SdkChkAndAuthResponse.TYPE_LOGIN_COMPLETE.equals(type)
					|| SdkChkAndAuthResponse.TYPE_AlREADY_LOGIN.equals(type)
					|| SdkChkAndAuthResponse.TYPE_LOGGED_IN.equals(type)) {
				Utility.writeToken(new Sso(response.getToken(), response.getUserId(), response.getUsername()));
				GlobalVAR.userid = response.getUserId();
				Platform.getInstance().setUserId(response.getUserId());
				loginController.updatingCredentialsInfo(response.getCredentialsInfo(), response.getAppInfo());
			} else if (SdkChkAndAuthResponse.TYPE_VIEW_URL.equals(type)
					|| SdkChkAndAuthResponse.TYPE_BTN_URL.equals(type)) {
				WeakAccountActivity.actionWeakAccount(GlobalVAR.gameActivity, response.getViewURL(), response.getBtnURL());
			} else {
				// Any other type, including null or an unknown value, falls back to asking the
				// user to log in.
				loginController.onLoginRequired();
			}
		} catch (SDKException e) {
			MLog.e(TAG, "no login controller:", e);
		}
	}

	private void showRetryDialog() {
		// The dialog can't be cancelled, so its only way out is a retry. Each press runs a new
		// task because an AsyncTask can execute only once.
		new AlertDialog.Builder(ActivityStorage.getInstance().getCurrent())
				.setMessage(RalnevanResource.getInstance().getString("mbga_SdkChkAndAuthTask_Dialog_retry"))
				.setCancelable(false)
				.setPositiveButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new SdkChkAndAuthTask().execute();
							}
						})
				.show();
	}

	/** Times named steps: the time between start and stop, in milliseconds. */
	public static class TimingLogger {
		/**
		 * Start times are kept per key, so calling stop without a start records nothing.
		 */
		private final HashMap<String, Long> mStarts = new HashMap<String, Long>();
		private final HashMap<String, Long> mConsumed = new HashMap<String, Long>();

		public void start(String key) {
			mStarts.put(key, System.currentTimeMillis());
		}

		public void stop(String key) {
			Long start = mStarts.get(key);
			if (start != null) {
				// Stores the elapsed wall-clock milliseconds; a second stop overwrites the first.
				mConsumed.put(key, System.currentTimeMillis() - start);
			}
		}

		public String getConsumeTime(String key) {
			Long consumed = mConsumed.get(key);
			// Returns an empty string rather than null for a step that never stopped, for example
			// while the check is still running.
			return consumed == null ? "" : String.valueOf(consumed);
		}
	}
}
