package com.ralnevan.android.ndk.interop;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;

import java.util.concurrent.Semaphore;

public class RalnevanInterop {
	private static final String TAG = "RalnevanInterop";
	private static Activity mActivity;

	static {
		mActivity = null;
	}

	/**
	 * Stores the activity, then blocks the calling thread until Ralnevan.initialize has run on the
	 * UI thread. Calling this from the UI thread would deadlock, because the posted Runnable could
	 * never run.
	 */
	public static void Ralnevan_initialize(final Activity activity, final ServerMode serverMode, final String appId, final String appVersion, final String consumerKey, final String consumerSecret)	{
		mActivity = activity;
		// initialize Ralnevan on the UI thread and block until it is done
		final Semaphore sem = new Semaphore(1, false);
		try {
			sem.acquire();
		} catch (InterruptedException e) {}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Ralnevan.getInstance();
			    Ralnevan.initialize(activity, serverMode, appId, appVersion, consumerKey, consumerSecret);
				sem.release();
			}
		});
		// Interrupts are swallowed and the acquire is retried, so the method returns only after
		// initialization has released the permit.
		while (true) {
			try {
				sem.acquire();
				break;
			} catch (InterruptedException e) {}
		}
	}
}
