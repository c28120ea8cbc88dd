/*
 * Saves one Serializable object to a file with Java serialization and reads it back. Write errors
 * are logged and return false, and read errors of any kind return null, so callers check results
 * instead of catching exceptions.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class Object2File {

	/**
	 * Locks on the given String object, so two writes are serialized only when callers pass that
	 * same String instance.
	 */
	public static boolean syncObject2File(String filePath, Serializable obj) {
		synchronized (filePath) {
			return object2File(filePath, obj);
		}
	}

	/**
	 * A null object throws before any file work. Any old file is deleted first, so a failed write
	 * leaves no file rather than stale data. Missing parent directories are created.
	 */
	public static boolean object2File(String filePath, Serializable obj) {

		if (obj == null) {
			throw new NullPointerException("\u8981\u5b58\u50a8\u7684\u5bf9\u8c61\u4e0d\u80fd\u4e3a\u7a7a");
		}

		File file = new File(filePath);

		if (file.exists()) {
			file.delete();
		}

		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}

		ObjectOutputStream oo = null;
		try {
			file.createNewFile();

			oo = new ObjectOutputStream(new FileOutputStream(file));
			oo.writeObject(obj);

		} catch (FileNotFoundException e) {
            Log.e("Object2File", "FileNotFoundException  " + e.toString() + ", path " + filePath);            
            return false;
        } catch (IOException e) {
            Log.e("Object2File", "write object to stream " + e.toString() + ", path " + filePath);
            return false;
        } finally {
            if (oo != null) {
                try {
					oo.close();
				} catch (IOException e) {
			        Log.e("Object2File", "close the stream " + e.toString() + ", path " + filePath);
				}
            }
        }
        return true;
	}

	@SuppressWarnings("unchecked")
	public static <T> T file2Object(String filePath) {
        if(filePath == null || filePath.equals("")){
            return null;
        }
        File file = new File(filePath);

        if (!file.exists()) {
            return null;
        }

        ObjectInputStream oi = null;
        try {

            oi = new ObjectInputStream(new FileInputStream(file));
            return (T) oi.readObject();

        } catch (StreamCorruptedException e) {
			Log.e("Object2File", e.toString());
            return null;
		} catch (FileNotFoundException e) {
			Log.e("Object2File", e.toString());
            return null;
		} catch (IOException e) {
            Log.e("Object2File", e.toString());
            return null;
        } catch (ClassNotFoundException e) {
            Log.e("Object2File", e.toString());
            return null;
        } finally {
            if (oi != null) {
                try {
					oi.close();
				} catch (IOException e) {
			        Log.e("Object2File", e.toString());
				}
            }
        }
	}
}
