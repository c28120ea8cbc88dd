/*
 * Downloads one URL to a file under external storage on its own thread and reports each stage to a
 * Handler as a Message. Every message's bundle holds "key_id" set to threadID, so one handler can
 * tell several threads apart. It first sends 1004 with the URL, then 1000 with the size in KB and
 * the file name, 1002 for progress and finally 1001 with the saved file's absolute path. Any
 * exception after the first message ends instead with 1005 and an error text. Interrupting the
 * thread stops the copy loop and deletes the partial file, and no completion message is sent.
 */
package com.ralnevan.android.cn.autoupdate;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.ralnevan.android.utils.MLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloaderThread extends Thread {
	private static final String TAG = "DownloaderThread";
	private String sPath;
	public int threadID = 0;
	private String downloadUrl;
	private Handler mHandler;
	// 4 KB buffer
	private static final int DOWNLOAD_BUFFER_SIZE = 4096;

	/**
	 * Null url or fn becomes "", so run never sees null; an empty url then fails in new URL and is
	 * reported as the invalid-URL error.
	 */
	public DownloaderThread(int threadID, Handler h, String url, String fn) {
		this.threadID = threadID;
		downloadUrl = "";
		sPath = "";
		if (url != null) {
			downloadUrl = url;
		}
		if (fn != null) {
			sPath = fn;
		}
		mHandler = h;
	}

	public void run() {
		MLog.i(TAG, "Thread start");
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		FileOutputStream fos = null;
		File file = null;
		// First message, sent before any network access; arg1 and arg2 are 0 and obj is the raw
		// URL string.
		Message msg = Message.obtain(mHandler, 1004,
                0, 0, downloadUrl);
        msg.getData().putInt("key_id", threadID);
        mHandler.sendMessage(msg);
        // Don't forget to catch the MalformedURLException
		try {
			URL url = new URL(downloadUrl);
			URLConnection conn = url.openConnection();
			// Define InputStreams to read from the URLConnection.
			conn.setUseCaches(false);
			// Get file size (in bytes, converted to KB below)
			int fileSize = conn.getContentLength() ;

            // The name is the text after the last '/' of the URL, so a URL whose last segment is
            // "pkg.apk" saves as "pkg.apk"; a URL ending in '/' gives "" and falls back to
            // "file.bin".
            String fileName = "file.bin";
            int startPos = url.toString().lastIndexOf('/');
            if (startPos >= 0) {
                fileName = url.toString().substring(startPos + 1);
            }
            if (fileName.equals("")) {
                fileName = "file.bin";
            }
            // From here fileSize is in whole KB, e.g. 2,097,152 bytes become 2048; progress
            // messages use this same unit.
            fileSize = fileSize / 1024;
        

            // arg2 carries the size in KB and obj the file name; arg1 is 0.
            msg = Message.obtain(mHandler, 1000,
                    0, fileSize , fileName);
            msg.getData().putInt("key_id", threadID);
            mHandler.sendMessage(msg);

			// The sPath directory is created under the external storage root if missing; an
			// existing file with the same name there is overwritten by the FileOutputStream.
			String outFilePath = Environment.getExternalStorageDirectory() + "/"
					+ sPath + "/";
			File f = new File(outFilePath);
			if (!f.exists()) {
				f.mkdirs();
			}

			in = new BufferedInputStream(conn.getInputStream());
			// Setup the output streams
			file = new File(outFilePath + fileName);
			fos = new FileOutputStream(file);
			out = new BufferedOutputStream(fos, DOWNLOAD_BUFFER_SIZE);
			// Loop until the InputStream is exhausted
			byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
			int totalBytesRead = 0, totalKiloBytesRead = 0;
			int bytesRead = 0;
			int updateSizeTheshold = 0;
			// isInterrupted is checked before each read, so an interrupt only takes effect between
			// reads; read returning -1 ends the loop at end of stream.
			while (isInterrupted() == false
					&& (bytesRead = in.read(data, 0, data.length)) >= 0) {
				// Write out the bytes
				out.write(data, 0, bytesRead);
				// Get the number of bytes and KB read so far
				totalBytesRead += bytesRead;
				totalKiloBytesRead = totalBytesRead / 1024;
				// Increment the threshold. If threshold above, update progress bar
				updateSizeTheshold += bytesRead/1024;
				// Progress goes out once the counter exceeds 1% of the size, or when the KB read
				// equals the size. For 2048 KB the limit is 20.48, so with full 4 KB reads an
				// update is sent every 6 reads (24 KB). With fileSize 0 the second test holds
				// while under 1 KB has arrived, and the first holds after any whole KB.
				if (((double) updateSizeTheshold > (double) fileSize / 100.0)
						|| (totalKiloBytesRead == fileSize)) {
                    updateSizeTheshold = 0;
                    // arg1 is the KB read so far and arg2 the total in KB.
                    msg = Message.obtain(mHandler, 1002, totalKiloBytesRead,
							fileSize);
                    msg.getData().putInt("key_id", threadID);
                    mHandler.sendMessage(msg);
				}
			}
            // An interrupt leaves a partial file, so it is deleted and no completion message is
            // sent.
            if (isInterrupted() == true) {
                file.delete();
            } else {
                msg = Message.obtain(mHandler, 1001,
                        0, 0, file.getAbsolutePath());
                msg.getData().putInt("key_id", threadID);
                mHandler.sendMessage(msg);
            }
		} catch (MalformedURLException e) {
            // file is still null if the failure came before the output file was chosen, so there
            // is nothing to delete; otherwise the partial file is removed before the 1005 message.
            String str = "Error: Invalid URL!";
			if (file != null) {
				file.delete();
			}
            msg = Message.obtain(mHandler, 1005,
                    0, 0, str);
            msg.getData().putInt("key_id", threadID);
            mHandler.sendMessage(msg);
		} catch (FileNotFoundException e) {
            // Raised, for example, when the output file cannot be created; the same cleanup and
            // 1005 message follow.
            String str = "Error: File not found!";
			if (file != null) {
				file.delete();
			}
            msg = Message.obtain(mHandler, 1005,
                    0, 0, str);
            msg.getData().putInt("key_id", threadID);
            mHandler.sendMessage(msg);
		} catch (Exception e) {
            // Any other failure, including an IOException during the copy or a runtime exception,
            // gets the same cleanup and a generic message.
            String str = "Error downloading file!";
			if (file != null) {
				file.delete();
			}
            msg = Message.obtain(mHandler, 1005,
                    0, 0, str);
            msg.getData().putInt("key_id", threadID);
            mHandler.sendMessage(msg);
		} finally {
			// The finally block releases the streams on success, interrupt and error alike; out is
			// closed first so its buffered bytes are flushed to fos before fos closes.
			try {
				if (out != null) {
					out.close();
				}
				if (fos != null) {
					fos.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				MLog.e(TAG, "Close failed!");
			}
		}
    }
}
