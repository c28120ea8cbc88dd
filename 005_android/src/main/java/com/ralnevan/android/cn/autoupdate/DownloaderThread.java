/*
 * Downloads one file over HTTP into a folder under external storage and reports each stage to a
 * Handler as Messages. The transfer resumes from whatever bytes the local file already holds. It
 * makes up to three passes, and each pass ends with an MD5 check against the expected value. The
 * first message carries the URL. The next carries the file name and total size in KB, followed by
 * progress pairs of done and total KB, then either the finished path, a checksum failure or an
 * error text.
 */
package com.ralnevan.android.cn.autoupdate;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.ralnevan.android.utils.MLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloaderThread extends Thread {

	/**
	 * Each read takes at most 4096 bytes, so one read adds at most 4 to the KB progress counters.
	 */
	private static final int DOWNLOAD_BUFFER_SIZE = 4096;

	private String downloadUrl; 
	/**
	 * This value is put into each message's data bundle under "key_id", so one handler can tell
	 * several downloads apart.
	 */
	public int threadID = 0;
	private Handler mHandler;
	private String sPath;
	private String md5;
	
	private static final String TAG = "DownloaderThread";
	
	/**
	 * Null strings become empty strings, so the concatenation and equals calls in doDownload never
	 * dereference null.
	 */
	public DownloaderThread(int id, Handler handler, String inUrl, String savePath, String md5Str) {
		threadID = id;
		downloadUrl = "";
		sPath = "";
		md5 = "";
		if(inUrl != null)
			downloadUrl = inUrl;
		
		if(savePath != null)
			sPath = savePath;
		
		if(md5Str != null)
			md5    = md5Str;
		
		
		mHandler = handler;
	}
	
	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getsPath() {
		return sPath;
	}

	public Handler getmHandler() {
		return mHandler;
	}
	
	public int getThreadID() {
		return threadID;
	}

	/**
	 * Runs on whichever thread calls it; run calls it, so starting the thread downloads in the
	 * background.
	 */
	public void doDownload() {
		MLog.i(TAG, "Thread start");
		String savePath;
		String filename;

		// Bytes already present in the local file; the download resumes from here.
		long startPos;
		
		int currentInKB = 0;
		
		URL url;
		Message msg;
		
		HttpURLConnection conn = null;
		InputStream inStream = null;
		BufferedOutputStream bos = null;
		File localFile = null;
		RandomAccessFile dd = null;
		FileOutputStream sd = null;
		
		startPos = 0;
		
		// Sent before any network work, with the URL as obj.
		msg = Message.obtain(mHandler, 1004, 0 , 0, downloadUrl);
		msg.getData().putInt("key_id", this.threadID);
		mHandler.sendMessage(msg);
		
		boolean dFlag = true;
		
		// A pass clears dFlag on success or on any exception. A checksum mismatch or an
		// interrupted read leaves it set and starts the next pass, up to three in all.
		for(int i = 0; dFlag && (i < 3); i++)
			try {
				url = new URL(downloadUrl);

				savePath = Environment.getExternalStorageDirectory() + "/" + sPath + "/";
				
				filename = "file.bin";
				
				// Takes the text after the last '/'. A URL ending in "/app.apk" gives "app.apk";
				// one ending in "/" gives an empty name, which falls back to "file.bin".
				int flag = url.toString().lastIndexOf('/');
				if(flag >= 0) 
					filename = url.toString().substring(flag + 1);
					
				if(filename.equals(""))
					filename = "file.bin";
				
				File folder = new File(savePath);
				if(!folder.exists())
					folder.mkdirs();
				

				// This first connection has no Range header and is used only to learn the full
				// size, which is -1 when the server does not send it.
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(30000);
				conn.setRequestMethod("GET");

				int length = conn.getContentLength();

				localFile = new File(savePath + filename);
				// File.length is 0 when the file does not exist, so a fresh download starts at
				// byte 0.
				startPos = localFile.length();

				conn.disconnect();

				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(30000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Accept-Language", "zh-CN");

				conn.setRequestProperty("Referer", url.toString());
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("Connection", "Keep-Alive");

				// Asks for the bytes after the ones already stored: a 3000-byte partial file sends
				// "bytes=3000-".
				conn.setRequestProperty("RANGE", "bytes=" + startPos + "-");
				// Integer division, so a 5000-byte file gives 4 KB and an unknown length of -1
				// gives 0.
				int kb_length = (int)(length / 1024);
				msg = Message.obtain(mHandler, 1000, 0 , kb_length, filename);
				msg.getData().putInt("key_id", this.threadID);
				mHandler.sendMessage(msg);
				
				// "rwd" writes each chunk through to storage, and the seek makes the new bytes
				// follow the existing ones.
				dd = new RandomAccessFile(localFile, "rwd");
				dd.seek(startPos);
				// When the local file already has the full length (5000 of 5000), no stream is
				// opened and the pass goes straight to the checksum.
				if (length < 0 || startPos < length)
					inStream = conn.getInputStream();

				int count_bytes = -1;
				byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
				// Holds a byte count despite its name; it starts at the resumed size, so progress
				// includes bytes from earlier runs.
				currentInKB = (int)(localFile.length());
				// Bytes received since the last progress message, in KB.
				int updateSizeInKB = 0;
				
				while ((!isInterrupted()) && (inStream != null) && ((count_bytes = inStream.read(buffer)) != -1)) {
				
					dd.write(buffer, 0, count_bytes);
					
					currentInKB += count_bytes;
					int current_kb_length = (int)(currentInKB / 1024);
					
					// Adds only whole KB per read, so a read shorter than 1024 bytes adds nothing.
					updateSizeInKB += count_bytes / 1024;
					
					// For a 2048 KB file the threshold is 20.48 KB: with full 4096-byte reads, the
					// sixth read reaches 24 and sends a message. The last KB always sends one as
					// well.
					if((updateSizeInKB > (double)kb_length / 100) || (current_kb_length == kb_length)) {
						updateSizeInKB = 0;
						msg = Message.obtain(mHandler, 1002, current_kb_length, kb_length);
						msg.getData().putInt("key_id", this.threadID);
						mHandler.sendMessage(msg);
					}
				}
				
				// If the thread was interrupted, the checksum is skipped and no completion message
				// is sent.
				if (!isInterrupted()) {
	                String newMD5 = MD5.fileCheckSum(localFile.getAbsolutePath());				
	                // The mismatched file is deleted, so the next pass downloads again from byte
	                // 0.
	                if(!md5.equals(newMD5 )) {
	                    localFile.delete();
	                    msg = Message.obtain(mHandler, 1006, 0, 0, null);
	                    mHandler.sendMessage(msg);
	                }
	                else {
	                    msg = Message.obtain(mHandler, 1001, 0, 0, localFile.getAbsolutePath());
	                    msg.getData().putInt("key_id", this.threadID);
	                    mHandler.sendMessage(msg);
	                    dFlag = false;
	                }
				}
				
			} catch (MalformedURLException e) {
				// Each exception branch sends its text as obj and ends all passes.
				String errMsg = "Error: Invalid URL!";
				msg = Message.obtain(mHandler, 1005, 0, 0, errMsg);
				msg.getData().putInt("key_id", this.threadID);
				mHandler.sendMessage(msg);
				dFlag = false;				
			} catch (FileNotFoundException e) {
				String errMsg = "Error: File not found!";
				msg = Message.obtain(mHandler, 1005, 0, 0, errMsg);
				msg.getData().putInt("key_id", this.threadID);
				mHandler.sendMessage(msg);
				dFlag = false;
			} catch (Exception e) {
				String errMsg = "Error downloading file!";
				msg = Message.obtain(mHandler, 1005, 0, 0, errMsg);
				msg.getData().putInt("key_id", this.threadID);
				mHandler.sendMessage(msg);
				dFlag = false;
			} finally {
				// Runs after every pass; a failed close is only logged.
				try {
					if (bos != null) {
						bos.close();
					}
					
					if (sd != null) {
						sd.close();
					}
			
					if (inStream != null){
						inStream.close();
					}
			
					if (dd != null) {
						dd.close() ;
					}
					if (conn != null) {
						conn.disconnect();
					}
			
				} catch (IOException e) {
					MLog.e(TAG, "Close failed!");
				}
			}
		
		
	}
	
	
	@Override
	public void run() {
		doDownload();

	}
}
