package com.ralnevan.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.R;
import com.ralnevan.android.cn.CNLoginControllerTest;
import com.ralnevan.android.cn.resumingad.CNAdController;
import com.ralnevan.stubs.SdkServer;
import com.ralnevan.stubs.ShadowJNIProxy;
import com.ralnevan.stubs.StandInBrowser;
import com.ralnevan.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the sample host for CN, TW, JP and US under Robolectric, with the stand-ins of the native
 * library and the servers, and prints what the SDK reports; each then goes to the background and
 * back (pause, stop, restart, start, resume). Run by the README's start command.
 * US installs no region controllers, so it shows no splash and does no login check.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleHostStart {

	/** Starts the host for a region and runs it until the SDK's start has settled (login answered, or a timeout). */
	public static ActivityController<SampleHostActivity> start(String region, String... awaited) throws Exception {
		ShadowJNIProxy.reset();
		// A new start is a new process: no pause of an earlier run is counted towards a resume ad,
		// and no platform of an earlier run (with its region's part) is kept.
		CNAdController.counter = 0;
		ReflectionHelpers.setStaticField(Platform.class, "sInstance", null);
		SdkServer.start();
		// The device has its external storage mounted (the SDK keeps its token file there).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Its network has a type name, as a device's has (Robolectric's default mobile network has none).
		ReflectionHelpers.setField(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)
				.getActiveNetworkInfo(), "mTypeName", "MOBILE");
		// The Play Store's billing v3 service answers a binding only where the Play Store app is installed.
		try {
			RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.android.vending", 0);
		} catch (PackageManager.NameNotFoundException e) {
			shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		}
		ActivityController<SampleHostActivity> host = Robolectric.buildActivity(SampleHostActivity.class,
				new Intent().putExtra(SampleHostActivity.EXTRA_REGION, region)).setup();
		if (host.get().findViewById(R.id.splash_imageview) != null) {
			host.get().reported.add(0, "splash shown");
			System.out.println("[" + region + "] splash shown");
		}
		runFor(host.get(), Duration.ofSeconds(5), awaited);
		return host;
	}

	/** Runs the main looper until reports containing each awaited text have arrived, for at most the time given. */
	public static void runFor(SampleHostActivity host, Duration atMost, String... awaited) throws InterruptedException {
		runUntil(() -> reported(host, awaited), atMost);
	}

	/** Runs the main looper until the condition holds (the SDK's requests go out on their own threads), for at most the time given. */
	public static void runUntil(BooleanSupplier done, Duration atMost) throws InterruptedException {
		long end = System.currentTimeMillis() + atMost.toMillis();
		while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** The player leaves the game and comes back: the host is paused and stopped, then restarted, started and resumed. */
	public static void leaveAndComeBack(ActivityController<SampleHostActivity> host, String region) {
		host.pause().stop();
		System.out.println("[" + region + "] stopped");
		host.restart().start().resume();
		System.out.println("[" + region + "] restarted");
	}

	private static boolean reported(SampleHostActivity host, String... awaited) {
		String all = String.join("\n", host.reported);
		for (String text : awaited) {
			if (!all.contains(text)) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void cn() throws Exception {
		ActivityController<SampleHostActivity> host = start("CN", "splash complete", "login");
		// The launch login leaves the token refresh timer running.
		assertNotNull(ReflectionHelpers.getField(LoginController.getInstance(), "mTokenUpdateTimer"));
		StandInServer.clearReceived();
		leaveAndComeBack(host, "CN");
		StandInBrowser.run(CNLoginControllerTest.loginWebView());
		assertEquals(1, StandInServer.received("/_sdk_chk2").size());
		host.pause();
	}

	@Test
	public void tw() throws Exception {
		ActivityController<SampleHostActivity> host = start("TW", "splash complete", "login");
		leaveAndComeBack(host, "TW");
		host.pause();
	}

	@Test
	public void jp() throws Exception {
		ActivityController<SampleHostActivity> host = start("JP", "splash complete");
		leaveAndComeBack(host, "JP");
		host.pause();
	}

	@Test
	public void us() throws Exception {
		ActivityController<SampleHostActivity> host = start("US");
		leaveAndComeBack(host, "US");
		host.pause();
	}
}
