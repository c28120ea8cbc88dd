/*
 * Fetches a resume advertisement from the ad server, loads its image from a local cache directory
 * or downloads and caches it, then fills a shared dialog and shows it on the handler's thread, at
 * most once per 30-minute window recorded in shared preferences. getInstance must be called first,
 * because it creates the controller and builds a dialog bound to the current activity.
 * showResumeAd then runs requestAd on a pool thread and posts a message to showAdDialogHandler,
 * which shows the dialog. After that it stores the timestamp and sends an impression statistic
 * carrying the advid from the last response. The controller, dialog, dialog owner and adUrl live
 * in static fields, while the timestamps and preferences are instance fields shared with the
 * pool-thread runnables.
 */
package com.ralnevan.android.cn.resumingad;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.cn.widget.CNSlideDialog;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CNAdController {
	private static final String TAG = "CNAdController";

	private static CNAdController mAdController;
	public static boolean isLoginComplete = false;
	private static CNAdDialog mAdDialog;
	/**
	 * Held weakly so a finished activity can still be collected while getInstance compares it with
	 * the current one.
	 */
	private static WeakReference<Object> mAdDialogOwner;

	/**
	 * Only the value before first use; getInstance rebuilds it from the cookie domain when it
	 * creates the controller.
	 */
	private static String adUrl = "http://" + (GlobalVAR.REGION == Ralnevan.Region.CN ? "ralnevan.cn" : "ralnevan.tw")
			+ "/_api_get_advertise?game_id=" + Platform.getInstance().getAppId() + "&position_id="
			+ "43" + "&ui_version=2&user_id="
			+ Platform.getInstance().getUserId();
	/**
	 * Cached image files are named after the last path segment of img_src.
	 */
	private static final String ad_storage_dir = Environment.getExternalStorageDirectory()
			+ GlobalVAR.TOKEN_PATH + ".resume-ads";
	
	/**
	 * Sent with each impression statistic; it keeps its previous value when a response has an
	 * empty advid.
	 */
	private String advid = "377";

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms.
	 */
	private static final long LIMIT_TIME_SLOT = 30 * 60 * 1000; // 30minutes
	
	private static final String RALNEVAN_PREFS = "RalnevanPrefs";
	private static final String RESUME_AD_MILLIS = "ResumeAdMillis";

	/**
	 * single patter.
	 */
	public static CNAdController getInstance() {
		if (mAdController == null) {
			mAdController = new CNAdController();
			// Built once, so a user id that changes after this point is not reflected in the URL.
			adUrl = "http://" + GlobalVAR.COOKIE_DOMAIN + "/_api_get_advertise?game_id="
					+ Platform.getInstance().getAppId() + "&position_id=" + "43"  
					+ "&ui_version=2&user_id=" + Platform.getInstance().getUserId();
		}
		// For example, after the user moves to a new activity the stored owner no longer matches,
		// so a new dialog is built with that activity as its context.
		if (mAdDialog == null || mAdDialogOwner == null
				|| mAdDialogOwner.get() != ActivityStorage.getInstance().getCurrent()) {
			mAdDialogOwner = new WeakReference<Object>(ActivityStorage.getInstance().getCurrent());
			mAdDialog = new CNAdDialog(ActivityStorage.getInstance().getCurrent());
			// Window features must be requested before content is set, and the dialog sets its
			// content in onCreate, which runs later on show.
			mAdDialog.setDialogNoTitle();
			mAdDialog.setCanceledOnTouchOutside(true);
		}
		return mAdController;
	}

	/**
	 * Sending ad request to the server, and get response.
	 */
	public void requestAd() {
		InputStream isJson = null;
		ByteArrayOutputStream outputStream = null;

		try {
			HttpConfig  config = new HttpConfig(adUrl, HttpConfig.NetMethod.SYNC , 
					HttpConfig.HttpMethod.GET , HttpConfig.ResponseMethod.RP_STRING);
			JSONObject jsonString = null;
			String response = new HttpUtils().startSyncForString(config);
			if (response != null) {
				jsonString = new JSONObject(response);
				JSONArray jsonArray = jsonString.getJSONArray("response");
				JSONObject responseStr = jsonArray.getJSONObject(0); // get specific ad
				String img_src = responseStr.getString("img_src");
				if ((img_src == null) || (img_src.length() == 0)) {
					MLog.d(TAG, "Response from ad server malformed, it does not contain 'img_src'");
					mAdDialog.setBitmap(null);
				}

				// Example: img_src ending in "/ads/banner.png" gives the local path ad_storage_dir
				// + "/banner.png", and cacheImageExternalStorage receives "banner.png".
				int index = img_src.lastIndexOf("/");
				File img_dir;
				if (index != -1) {
					img_dir = new File(ad_storage_dir);
					if (!img_dir.exists()) {
						boolean b = img_dir.mkdirs();
						MLog.d(TAG, img_dir + " makedir: " + b);
					}

					String img_file_path = ad_storage_dir + img_src.substring(index); // image file path
					File img_file = new File(img_file_path);
					InputStream imgInputStream = null;
					Bitmap bitmap = null;
					// A cache hit decodes the local file and skips the download.
					if (img_file.exists()) { // get local image file from ad storage directory.
						imgInputStream = new FileInputStream(img_file_path);
						bitmap = BitmapFactory.decodeStream(imgInputStream);
					} else { // get the image from ad server, then cache it to local external storage.
						bitmap = requestAdImage(img_src);
						// The cache result is not checked; the bitmap is used whether or not it
						// was written.
						cacheImageExternalStorage(bitmap, img_src.substring(index + 1));
					}

					if (bitmap != null) {
						mAdDialog.setBitmap(bitmap);
					} else {
						mAdDialog.setBitmap(null);
					}
				} else { // Ad server response contains img_src, but it does not contain
									// image file name.
					mAdDialog.setBitmap(null);
				}

				String href = responseStr.getString("href");
				if ((href == null) || (href.length() == 0)) {
					MLog.d(TAG, "Response from ad server malformed, it does not contain 'href'");
					mAdDialog.setHref(null);
				} else {
					mAdDialog.setHref(href);
				}
				
				String tempAdvid = responseStr.getString("advid");
				if ((tempAdvid == null) || (tempAdvid.length() == 0)) {
					MLog.d(TAG, "Response from ad server malformed, it does not contain 'advid'");
				} else {
					advid = tempAdvid;
				}
			} else {
				mAdDialog.setBitmap(null);
				mAdDialog.setHref(null);
			}
		} catch (IOException e) {
			mAdDialog.setBitmap(null);
			mAdDialog.setHref(null);
		} catch (JSONException e) {
			mAdDialog.setBitmap(null);
			mAdDialog.setHref(null);
		} finally {
			if (isJson != null) {
				try {
					isJson.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Decodes the whole stream and returns null when no stream is returned or decoding fails.
	 */
	public Bitmap requestAdImage(String imgUrl) {
		Bitmap bitmap = null;
		
		HttpConfig config = new HttpConfig(imgUrl, HttpConfig.NetMethod.SYNC , HttpConfig.HttpMethod.GET , HttpConfig.ResponseMethod.RP_STREAM);
		InputStream inputStream = new HttpUtils().startSyncForStream(config);
		if (inputStream != null) {
			bitmap = BitmapFactory.decodeStream(inputStream);

			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * Handler() binds to the looper of the thread that constructs the controller, so the dialog is
	 * shown there. arg1 0 means show. Exceptions from show, such as a window token that is no
	 * longer valid, are ignored.
	 */
	private Handler showAdDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.arg1) {
			case 0:
				try {
					mAdDialog.show();
				} catch (IllegalArgumentException e) {
				} catch(WindowManager.BadTokenException bte){
				}catch(IllegalStateException ise){
				}
				break;
			default:
				break;
			}
		}
	};


	/**
	 * These are written by showResumeAd and read by the runnables it queues.
	 */
	long timestampmillis = 0;
	long currentMillis = 0;
	SharedPreferences pref = null;

	public static int counter = 0;
	public static boolean resumeAdFlag = true;

	/**
	 * Show resume ad based on showing condition which is 30 minutes.
	 */
	public synchronized void showResumeAd() {
		if (mAdDialog  != null && mAdDialog.isShowing()) {
			mAdDialog.dismiss();
		}
		
			// Mode 0 is Context.MODE_PRIVATE.
			pref = ActivityStorage.getInstance().getCurrent().getSharedPreferences(RALNEVAN_PREFS, 0);
			timestampmillis = pref.getLong(RESUME_AD_MILLIS, 0);

			currentMillis = System.currentTimeMillis();
			// 0 is the default returned when no timestamp has been stored yet.
			if (timestampmillis == 0) {  //first time resume
				DynamicMenuBarController.getThreadPoolInstance().execute(new Runnable() {

					@Override
						public void run() {
						requestAd();
						// Sent only after requestAd returns, so the dialog already holds the new
						// bitmap and href when it is shown.
						Message msg = new Message();
						msg.arg1=0;						
						showAdDialogHandler.sendMessage(msg);

						timestampmillis = currentMillis;

						// Stores the time captured when showResumeAd was called, not the time the
						// request finished.
						SharedPreferences.Editor sharedata = pref.edit();
						sharedata.putLong(RESUME_AD_MILLIS, currentMillis);
						sharedata.commit();

						// Built after requestAd, so advid reflects the current response; guest_id
						// is sent empty.
						String path = "/_statistic?position_id=" + "43" 
								+ "&guest_id=" + "&device_id=" +Platform.getInstance().getDeviceId()
								+ "&from_gameid=" + Platform.getInstance().getAppId()
								+ "&game_id=" + Platform.getInstance().getAppId()
								+ "&aff_code=" + RalnevanResource.getInstance().getAffcode()
								+ "&user_id=" +Platform.getInstance().getUserId()
								+ "&advid=" + advid;
						String ANALYTICS_IMPRESSION_URL  = GlobalVAR.API_SERVER + path;
						// In this server mode the statistic goes to a separate host instead of
						// API_SERVER.
						if(CNSlideDialog.serverMode.equals(Ralnevan.ServerMode.RESERVED0)){
							ANALYTICS_IMPRESSION_URL = "http://" + "staging.example" + path;	
						}
						CNSlideDialog.sendAnalyticsRequest(ANALYTICS_IMPRESSION_URL);
					}
				});
			} else {  //has resume before
				if((currentMillis - timestampmillis) >= LIMIT_TIME_SLOT){ //30 Minutes
					DynamicMenuBarController.getThreadPoolInstance().execute(new Runnable() {
						@Override
							public void run() {
							requestAd();
							Message msg = new Message();
							msg.arg1=0;						
							showAdDialogHandler.sendMessage(msg);

							SharedPreferences.Editor sharedata = pref.edit();
							sharedata.putLong(RESUME_AD_MILLIS, currentMillis);
							sharedata.commit();

							String path = "/_statistic?position_id=" + "43" 
									+ "&guest_id=" + "&device_id=" +Platform.getInstance().getDeviceId()
									+ "&from_gameid=" + Platform.getInstance().getAppId()
									+ "&game_id=" + Platform.getInstance().getAppId()
									+ "&aff_code=" + RalnevanResource.getInstance().getAffcode()
									+ "&user_id=" +Platform.getInstance().getUserId()
									+ "&advid=" + advid;
							String ANALYTICS_IMPRESSION_URL  = GlobalVAR.API_SERVER + path;
							if(CNSlideDialog.serverMode.equals(Ralnevan.ServerMode.RESERVED0)){
								ANALYTICS_IMPRESSION_URL = "http://" + "staging.example" + path;	
							}
							CNSlideDialog.sendAnalyticsRequest(ANALYTICS_IMPRESSION_URL);
						}
					});
				}   
			}
	}

	/**
	 * The dialog is cleared only if it was showing, and the next getInstance then builds a new
	 * one.
	 */
	public synchronized void dismiss() {
		if (mAdDialog != null && mAdDialog.isShowing()) {
			mAdDialog.dismiss();
			mAdDialog = null;
		}
	}

	/**
	 * The output file is created before the suffix is checked. When nothing is written, the file
	 * is deleted so a later requestAd does not treat an empty file as a cache hit. "png" and "jpg"
	 * are written as PNG, "jpeg" as JPEG, and any other suffix or a null bitmap returns false.
	 */
	private boolean cacheImageExternalStorage(Bitmap bitmap, String filename) {
		boolean flag = false;
		FileOutputStream out;
		String imageFilePath = ad_storage_dir + File.separator + filename;

		try {
			out = new FileOutputStream(imageFilePath);
			int index = filename.lastIndexOf(".");
			if (index != -1 && bitmap != null) {
				String fileSuffix = filename.substring(index + 1);

				// figure out what the bitmap should be compressed to store in
				// which kind of MIME type.
				if (fileSuffix.equals("png") || fileSuffix.equals("jpg")) {
					// The quality argument is ignored for PNG, which is lossless.
					flag = bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				} else if (fileSuffix.equals("jpeg")) {
					flag = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				}

				MLog.d(TAG, "Image cache, write image bitmap to sdcard successfully");
			} else {
				MLog.d(TAG, "Image cache, can not determin which MIME type the image file is");
			}
		} catch (IOException e) {
			MLog.e(TAG, e.getMessage());
		}
		if (!flag) {
			new File(imageFilePath).delete();
		}

		return flag;
	}
}
