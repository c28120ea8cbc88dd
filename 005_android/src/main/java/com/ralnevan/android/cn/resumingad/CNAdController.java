/*
 * Shows an ad dialog when the app resumes, at most once per 30-minute window. showResumeAd
 * rebuilds the shared dialog for the current activity and reads the last show time from shared
 * preferences. When allowed, it runs a task on DynamicMenuBarController's pool that calls
 * requestAd, posts a message so the dialog is shown on the handler's thread, saves the time and
 * sends an impression request. requestAd reads a JSON reply and takes its first element. It loads
 * the image from an external-storage cache or downloads and caches it, and puts image, click link
 * and ad id into the dialog; on failure image and link become null.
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
import com.ralnevan.android.utils.MLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CNAdController {

    private static final String TAG = "CNAdController";

    /**
     * Singleton created lazily by getInstance; the dialog is static and so shared by every use of
     * it.
     */
    private static CNAdController mAdController = null;

    public static int counter = 0;

    /**
     * Built once when the singleton is constructed, so the app and user ids embedded here are the
     * ones current at that moment.
     */
    private final String adUrl = "http://" + ((GlobalVAR.REGION == Ralnevan.Region.CN) ? "ralnevan.cn" : "ralnevan.tw") + "/_api_get_advertise?game_id=" 
    + Platform.getInstance().getAppId() + "&position_id=43&ui_version=2&user_id=" + Platform.getInstance().getUserId();

    /**
     * Computed at class load from the external storage root; the cache file name from the image
     * URL is appended to this path.
     */
    private static final String ad_storage_dir = Environment.getExternalStorageDirectory()+GlobalVAR.TOKEN_PATH+".resume-ads";
    /**
     * Default ad id reported in impressions until a server reply supplies a non-empty one; a reply
     * without it keeps the previous value.
     */
    private String advid = "377";
    private static CNAdDialog mAdDialog = null;
    // Only show ad dialog when time gap between current time and last showing
    // time is at least LIMIT_TIME_SLOT ms
    private static final long LIMIT_TIME_SLOT = 30 * 60 * 1000;
    private static final String RALNEVAN_PREFS = "RalnevanPrefs";
    private static final String RESUME_AD_MILLIS = "ResumeAdMillis";

    public static CNAdController getInstance() {
	if (mAdController == null) {
	    mAdController = new CNAdController();
	    // The first dialog is tied to whichever activity is current when getInstance is first
	    // called; showResumeAd replaces it when the owner activity differs.
	    mAdDialog = new CNAdDialog(ActivityStorage.getInstance().getCurrent());
	    mAdDialog.setDialogNoTitle();
	    mAdDialog.setCanceledOnTouchOutside(true);
	}
	return mAdController;
    }

    public void requestAd() {
	InputStream inputStream = null;
	ByteArrayOutputStream outputStream = null;
	try {
	    URL url = new URL(adUrl);
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    // Both connect and read wait at most 30 s; a timeout surfaces as an IOException and clears
	    // the dialog below.
	    conn.setConnectTimeout(30 * 1000);
	    conn.setReadTimeout(30 * 1000);

	    // Any status other than 200 skips parsing and clears both image and link.
	    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
		byte[] buffer = new byte[1024];
		int len = -1;
		outputStream = new ByteArrayOutputStream();
		inputStream = conn.getInputStream();
		while ((len = inputStream.read(buffer)) != -1) {
		    outputStream.write(buffer, 0, len);
		}

		byte[] data = outputStream.toByteArray();
		String response = new String(data, "UTF-8");
		JSONObject jsonString = new JSONObject(response);
		// Only the first element of the "response" array is used; a missing array, empty array or
		// missing key makes org.json throw JSONException, which is caught below.
		JSONArray jsonArray = jsonString.getJSONArray("response");
		JSONObject responseStr = jsonArray.getJSONObject(0);
		/*Get, cache and set ad image, bind it into mAdDialog*/
		String img_src = responseStr.getString("img_src");
		if (img_src != null && img_src.length() != 0) {
		    int index = img_src.lastIndexOf("/");// maybe -1
		    if (index != -1) {
			File img_dir = new File(ad_storage_dir);
			if (!img_dir.exists()) {
			    // The result is only logged; if creation fails the cache write below fails and no
			    // file is kept.
			    boolean b = img_dir.mkdirs();
			    MLog.d(TAG,(img_dir + " makedir: " + b));
			}
			String img_file_path = ad_storage_dir + img_src.substring(index);
			File img_file = new File(img_file_path);
			Bitmap bitmap = null;
			// An existing cached file is decoded directly and no download happens.
			if (img_file.exists()) {
			    InputStream imgInputStream = new FileInputStream(img_file_path);
			    bitmap = BitmapFactory.decodeStream(imgInputStream);
			} else {
			    bitmap = requestAdImage(img_src);
			    if (bitmap != null) {
				// The image is cached only after a successful download; a failed cache write
				// returns false and is ignored, the bitmap still being used.
				cacheImageExternalStorage(bitmap, img_src.substring(index + 1));
			    }
			}
			if (bitmap != null) {
			    mAdDialog.setBitmap(bitmap);
			} else {
			    // A null bitmap makes CNAdDialog.onStart skip setting the image.
			    mAdDialog.setBitmap(null);
			}
		    } else {
			mAdDialog.setBitmap(null);
		    }
		} else {
		    MLog.d(TAG, "Response from ad server malformed, it does not contain 'img_src'");
		    mAdDialog.setBitmap(null);
		}
		/*Get ad click href, the destination link when user click ad dialog*/
		String href = responseStr.getString("href");
		if (href != null && href.length() != 0) {
		    mAdDialog.setHref(href);
		} else {
		    MLog.d(TAG, "Response from ad server malformed, it does not contain 'href'");
		    mAdDialog.setHref(null);
		}
		/*Get advid*/
		String tempAdvid = responseStr.getString("advid");
		if (tempAdvid != null && tempAdvid.length() != 0) {
		    advid = tempAdvid;
		} else {
		    MLog.d(TAG, "Response from ad server malformed, it does not contain 'advid'");
		}
	    } else {
		mAdDialog.setBitmap(null);
		mAdDialog.setHref(null);
	    }
	} catch (IOException exception) {
	    mAdDialog.setBitmap(null);
	    mAdDialog.setHref(null);
	    
	} catch (JSONException jsonException) {
	    mAdDialog.setBitmap(null);
	    mAdDialog.setHref(null);
	} finally {
	    // Streams are closed whether parsing succeeded or not; close errors are only printed.
	    if (inputStream != null) {
		try {
		    inputStream.close();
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
     * Downloads with Apache HttpClient and returns the decoded bitmap only for status 200 with a
     * body; other statuses, an IOException or undecodable data give null. The finally block closes
     * the stream and consumes the entity before the bitmap is returned.
     */
    public Bitmap requestAdImage(String imgUrl) {
	HttpClient client = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(imgUrl);
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    try {
                        inputStream = entity.getContent();
                        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        return bitmap;
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        entity.consumeContent();
                    }
                }
            }
        } catch (IOException e) {
            // Request failed
        }
        return null;
    }

    // Show AdDialog via Handler
    private Handler showAdDialogHandler = new Handler() {
	public void handleMessage(Message msg) {
	    // Only arg1 == 0 shows the dialog; other values are ignored.
	    switch (msg.arg1) {
	    case 0:
		try {
		    mAdDialog.show();
		} catch (WindowManager.BadTokenException bte) {
		    return;
		}
		break;
	    default:
		break;
	    }
	}
    };

    /**
     * These three fields are written by showResumeAd and read later by the worker task it submits,
     * after the synchronized method has returned.
     */
    long timestampmillis = 0L;
    long currentMillis = 0L;
    SharedPreferences pref = null;

    public synchronized void showResumeAd() {
	// A dialog still on screen is closed before possibly being replaced.
	if (mAdDialog != null && mAdDialog.isShowing()) {
	    mAdDialog.dismiss();
	}
	// Rebuilt whenever its owner is not the current activity, so it attaches to the window that is
	// actually visible.
	if (mAdDialog == null || mAdDialog.getOwnerActivity() != ActivityStorage.getInstance().getCurrent()) {
	    mAdDialog = new CNAdDialog(ActivityStorage.getInstance().getCurrent());
	    mAdDialog.setOwnerActivity(ActivityStorage.getInstance().getCurrent());
	    mAdDialog.setDialogNoTitle();
	    mAdDialog.setCanceledOnTouchOutside(true);
	}
	// Mode 0 is Context.MODE_PRIVATE.
	pref = ActivityStorage.getInstance().getCurrent().getSharedPreferences(RALNEVAN_PREFS, 0);
	timestampmillis = pref.getLong(RESUME_AD_MILLIS, 0);
	currentMillis = System.currentTimeMillis();
	// 0 is the default when nothing has been stored, meaning an ad has never been shown on this
	// install.
	if (timestampmillis == 0) {
	    DynamicMenuBarController.getThreadPoolInstance().execute(new Runnable() {
		public void run() {
		    requestAd();
		    Message msg = new Message();
		    msg.arg1 = 0;
		    // Posted after requestAd returns, so the dialog is shown even when the fetch failed;
		    // clicking it then opens the dialog's default link.
		    showAdDialogHandler.sendMessage(msg);
		    timestampmillis = currentMillis;
		    SharedPreferences.Editor sharedata = pref.edit();
		    sharedata.putLong(RESUME_AD_MILLIS, currentMillis);
		    // The time is saved whether or not the fetch succeeded, so a failed attempt still
		    // starts a new 30-minute window.
		    sharedata.commit();

		    /*Take Impression after showing dialog for the first time*/

		    String path = "/_statistic?position_id=43&guest_id=&device_id="
			    + Platform.getInstance().getDeviceId() + "&from_gameid="
			    + Platform.getInstance().getAppId() + "&game_id="
			    + Platform.getInstance().getAppId() + "&aff_code="
			    + RalnevanResource.getInstance().getAffcode() + "&user_id="
			    + Platform.getInstance().getUserId() + "&advid=" + advid;
		    String ANALYTICS_IMPRESSION_URL = GlobalVAR.API_SERVER + path;
		    // In RESERVED0 server mode the impression goes to a separate host instead of
		    // GlobalVAR.API_SERVER.
		    if (CNSlideDialog.serverMode.equals(Ralnevan.ServerMode.RESERVED0)) {
			ANALYTICS_IMPRESSION_URL = "http://dev-server.example" + path;
		    }
		    CNSlideDialog.sendAnalyticsRequest(ANALYTICS_IMPRESSION_URL);
		}
	    });

	} else {
	    // Example: stored time 1,000,000 and now 2,000,000 gives a gap of 1,000,000 < 1,800,000,
	    // so nothing happens; at 2,800,000 the gap equals the limit and the ad is requested.
	    if (currentMillis - timestampmillis < LIMIT_TIME_SLOT) {
		return;
	    }
	    DynamicMenuBarController.getThreadPoolInstance().execute(new Runnable() {
		public void run() {
		    requestAd();
		    Message msg = new Message();
		    msg.arg1 = 0;
		    showAdDialogHandler.sendMessage(msg);

		    // Unlike the first-time branch, the timestampmillis field is not updated here; it is
		    // read again from preferences on the next call anyway.
		    SharedPreferences.Editor sharedata = pref.edit();
		    sharedata.putLong(RESUME_AD_MILLIS, currentMillis);
		    sharedata.commit();
		    /*Take Impression after showing dialog*/
		    String path = "/_statistic?position_id=43&guest_id=&device_id="
			    + Platform.getInstance().getDeviceId() + "&from_gameid="
			    + Platform.getInstance().getAppId() + "&game_id="
			    + Platform.getInstance().getAppId() + "&aff_code="
			    + RalnevanResource.getInstance().getAffcode() + "&user_id="
			    + Platform.getInstance().getUserId() + "&advid=" + advid;
		    String ANALYTICS_IMPRESSION_URL = GlobalVAR.API_SERVER + path;
		    if (CNSlideDialog.serverMode.equals(Ralnevan.ServerMode.RESERVED0)) {
			ANALYTICS_IMPRESSION_URL = "http://dev-server.example" + path;
		    }
		    CNSlideDialog.sendAnalyticsRequest(ANALYTICS_IMPRESSION_URL);
		}
	    });
	}
    }

    /**
     * The dialog is dropped only if it was showing; the next showResumeAd builds a new one.
     */
    public synchronized void dismiss() {
	if (mAdDialog != null && mAdDialog.isShowing()) {
	    mAdDialog.dismiss();
	    mAdDialog = null;
	}
    }

    /**
     * Writes to the same path requestAd checks for. Extension png or jpg compresses as PNG, jpeg
     * as JPEG, at quality 90; any other extension or none writes nothing and returns false.
     */
    private boolean cacheImageExternalStorage(Bitmap bitmap, String filename) {
	boolean written = false;
	try {
	    FileOutputStream out = new FileOutputStream(ad_storage_dir + File.separator + filename);
	    int index = filename.lastIndexOf(".");
	    if (index != -1) {
		if (filename.substring(index + 1).equals("png") || filename.substring(index + 1).equals("jpg")) {
		    written = bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
		} else if (filename.substring(index + 1).equals("jpeg")) {
		    written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MLog.d(TAG, "Image cache, write image bitmap to sdcard successfully");
	    } else {
		MLog.d(TAG, "Image cache, can not determin which MIME type the image file is");
	    }
	} catch (IOException e) {
	    MLog.e(TAG, e.getMessage());
	}
	// Removing a failed or empty write keeps requestAd from finding the file later and decoding a
	// broken cache entry.
	if (!written) {
	    new File(ad_storage_dir + File.separator + filename).delete();
	}
	return written;
    }

}
