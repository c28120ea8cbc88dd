/*
 * Downloads an APK from a URL into a "downloads/" folder under external storage on a background
 * thread, then hands the saved file to the system's package viewer through a VIEW intent.
 * doInBackground stores the passed Handler and the derived file name in fields that onPostExecute
 * reads afterwards, so the two steps share that state. The handler is used to post a start notice
 * before the request and an error notice if the task fails. The body is read synchronously as a
 * stream and copied to disk in BUFFER_SIZE chunks.
 */
package com.ralnevan.android.cn.crosspromotion;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class APKDownloadTask extends AsyncTask<Handler, Void, Boolean> {
    // Attributes
    private String apkUrl;
    private String fileName;
    private Context context;
    private Handler toastHandler = null;

    private static final String TAG = "APKDownloadTask";
    /**
     * Computed when the task is constructed, from the external storage root plus
     * GlobalVAR.TOKEN_PATH; the trailing slash lets fileName be appended directly.
     */
    private final String downloadDir = Environment.getExternalStorageDirectory() + GlobalVAR.TOKEN_PATH + "downloads/";
    private static final int BUFFER_SIZE = 1024;
    public APKDownloadTask(Context context, String apkUrl) {
        this.context = context;
        this.apkUrl = apkUrl;
    }

    /**
     * Executed in background,this operation may take a while
     */
    @Override
    protected Boolean doInBackground(Handler... handler) {

        // Only the first Handler is used, and the caller must pass at least one. It is kept in a
        // field because onPostExecute posts its error message through it.
        toastHandler = handler[0];

        boolean sdcardIsReady=true;

        String sdcardstate = Environment.getExternalStorageState();
        // MEDIA_MOUNTED is the only state treated as writable; any other state ends the task with
        // false.
        if (sdcardstate.equals(Environment.MEDIA_MOUNTED)) {
            sdcardIsReady = true;
            MLog.d(TAG,"sdcard is mounted");
        } else {
            // external storage is not mounted
            sdcardIsReady = false;
        }
        if (sdcardIsReady) {
            File downloadDirectory = new File(downloadDir);
            // mkdirs also creates missing parent folders; if it fails the task stops before any
            // network request.
            if (!downloadDirectory.exists()) {
                sdcardIsReady = downloadDirectory.mkdirs();
                if (!sdcardIsReady) {
                    MLog.d(TAG,
                            "#############make direcotry false: "
                                    + downloadDirectory);
                    return false;
                }
            }
        } else {
            return false;
        }
        FileOutputStream out = null;
        HttpConfig httpConfig = new HttpConfig(apkUrl,
                HttpConfig.NetMethod.SYNC, HttpConfig.HttpMethod.GET,
                HttpConfig.ResponseMethod.RP_STREAM);
        Uri uri = Uri.parse(apkUrl);
        fileName = uri.getLastPathSegment();

        // just send a message to screen, notice user: we start download apk
        Message msg = new Message();
        msg.obj = RalnevanResource.getInstance().getString("mbga_APKDownloadTask_download");
        toastHandler.sendMessage(msg);
        HttpUtils httpUtils = new HttpUtils();
        // A null stream means the request produced no body; the start notice has already been
        // shown, and onPostExecute will then show the error notice.
        InputStream in = httpUtils.startSyncForStream(httpConfig);
        if (in == null) {
            return false;
        }
        int len = -1;
        byte[] data = new byte[BUFFER_SIZE];
        try {
            // FileOutputStream truncates any existing file with the same name, so a repeated
            // download replaces the earlier copy.
            out = new FileOutputStream(downloadDir + fileName);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return false;
        }
        try {
            // read returns up to 1024 bytes; writing only len bytes keeps the last, shorter chunk
            // from being padded.
            while ((len = in.read(data)) != -1) {
                out.write(data, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;

    }

    @Override
    protected void onPostExecute(Boolean result) {

        // Runs on the UI thread with doInBackground's result; false from any early return ends
        // here with only the error notice.
        if(!result)
        {
            // just send a message to screen, notice user: error download apk
            Message msg = new Message();
            msg.obj = RalnevanResource.getInstance().getString("mbga_APKDownloadTask_error");
            toastHandler.sendMessage(msg);
            return;
        }

        Intent intent = new Intent("android.intent.action.VIEW");
        // The new-task flag is needed because the stored Context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This path must match the one written in doInBackground, so it relies on fileName having
        // been set there.
        File readFile = new File(downloadDir + fileName);
        MLog.d(TAG, "#########save download apk as " + downloadDir + fileName);
        Uri localUri = Uri.fromFile(readFile);
        intent.setDataAndType(localUri, "application/vnd.android.package-archive");
        context.startActivity(intent);

    }
}
