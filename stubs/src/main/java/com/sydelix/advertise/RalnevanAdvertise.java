/*
 * Stand-in for the advertise (ad tracking) module, which is not in this repository: it only counts
 * the calls the SDK makes.
 */
package com.sydelix.advertise;

import android.app.Activity;

public class RalnevanAdvertise {

	private static final RalnevanAdvertise instance = new RalnevanAdvertise();

	public int resumeCount;

	public static RalnevanAdvertise getInstance() {
		return instance;
	}

	public void doResume(Activity activity) {
		resumeCount++;
	}

	public void doClear() {
		resumeCount = 0;
	}
}
