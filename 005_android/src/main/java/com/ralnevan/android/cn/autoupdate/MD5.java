/*
 * Streams a file through MD5 in 4 KB blocks, so a large file is never loaded whole. Returns the
 * hex digest, or null if the file cannot be opened or read.
 */
package com.ralnevan.android.cn.autoupdate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/**
	 * @param path file to check
	 * @return lower-case hex MD5 of the file, null if it can't be read
	 */
	public static String fileCheckSum(String path) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			// Signum 1 makes BigInteger treat the digest as positive, and %032x pads leading
			// zeros, so the result always has exactly 32 digits.
			return String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
