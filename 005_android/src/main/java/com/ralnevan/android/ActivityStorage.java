/*
 * Holds one current activity in a lazily created shared instance; setCurrent replaces it, and
 * getCurrent returns it, or null until it is first set.
 */
package com.ralnevan.android;

import android.app.Activity;

public class ActivityStorage {
	private static ActivityStorage sInstance = null;
	private Activity mActivity = null;

	private ActivityStorage() {}

	public static ActivityStorage getInstance() {
		if (sInstance == null) {
			sInstance = new ActivityStorage();
		}
		return sInstance;
	}

	public Activity getCurrent() { return mActivity; }
	public void setCurrent(Activity activity) { mActivity = activity; }
}
