package com.ralnevan.android.cn.downloadmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ResourceStorage {

	/**
	 * Writes body to path, creating its folder; an existing file is overwritten.
	 */
	public static void saveResource(String path, byte[] body) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		// parent is null for a bare name; if mkdirs fails, FileOutputStream throws instead.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(body);
		} finally {
			fos.close();
		}
	}
}
