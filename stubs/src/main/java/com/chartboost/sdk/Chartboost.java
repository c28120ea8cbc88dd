/*
 * Stand-in for the Chartboost ads SDK (com.chartboost.sdk.Chartboost, API 3.x), which is not served
 * on Maven Central: only the members that 006's ChartBoostReporter calls, doing nothing.
 */
package com.chartboost.sdk;

import android.app.Activity;

public final class Chartboost {

	private static final Chartboost sharedChartboost = new Chartboost();

	private Chartboost() {
	}

	public static Chartboost sharedChartboost() {
		return sharedChartboost;
	}

	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
	}

	public void startSession() {
	}

	public void onStart(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}
}
