/*
 * An Activity that starts the SDK for the region named in its intent and then forwards its
 * lifecycle calls to the SDK. It records each platform event as a line of text in a public list
 * and also prints that line.
 */
package com.ralnevan.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.Error;
import com.ralnevan.android.R;
import com.ralnevan.android.Ralnevan;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample host: a game's Activity that starts the SDK for a region (intent extra "region") and
 * forwards its lifecycle. What the SDK reports is kept in {@link #reported} and printed.
 */
public class SampleHostActivity extends Activity implements Ralnevan.PlatformListener {

	public static final String EXTRA_REGION = "region";

	/**
	 * Lines are appended in the order they arrive, so a caller can wait for a text to appear.
	 */
	public final List<String> reported = new ArrayList<String>();

	private Ralnevan.Region region;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		region = Ralnevan.Region.fromString(getIntent().getStringExtra(EXTRA_REGION));
		// Any failure while registering the resource, reading the init config or initializing is
		// rethrown as IllegalStateException, so onCreate stops before the listener is added.
		try {
			Ralnevan.registerRalnevanResource(this, "com.ralnevan.android.R");
			Ralnevan.ServerMode mode = Ralnevan.getPlatformEnvironment(this, R.xml.ralnevan_init);
			Ralnevan.initialize(region, mode, "sample-consumer-key", "sample-consumer-secret", "12000001", this);
		} catch (Exception e) {
			throw new IllegalStateException("the SDK did not start", e);
		}
		Ralnevan.addPlatformListener(this);
		report("platform ready: " + Ralnevan.isInitialized() + ", SDK version " + Ralnevan.getSdkVersion());
		Ralnevan.registerTick();
		Ralnevan.checkLoginStatus();
		Ralnevan.onCreate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Ralnevan.onResume();
	}

	@Override
	protected void onPause() {
		// The SDK learns of a pause or stop before the Activity's own handling, and of a resume or
		// restart after it.
		Ralnevan.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		Ralnevan.onStop();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Ralnevan.onRestart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Ralnevan.onNewIntent(intent);
	}

	private void report(String what) {
		reported.add(what);
		// Each printed line starts with the region in brackets.
		System.out.println("[" + region + "] " + what);
	}

	/**
	 * Each PlatformListener callback below only records a line through report.
	 */
	public void onLoginComplete(String userId) {
		report("login complete: user " + userId);
	}

	public void onLoginRequired() {
		report("login required");
	}

	public void onLoginError(Error error) {
		report("login error: " + error);
	}

	public void onLoginCancel() {
		report("login cancelled");
	}

	public void onSplashComplete() {
		report("splash complete");
	}

	public void onSwitchAccount() {
		report("account switched");
	}

	public void onDashboardClose() {
		report("dashboard closed");
	}

	public void onUserFreeze() {
		report("user frozen");
	}
}
