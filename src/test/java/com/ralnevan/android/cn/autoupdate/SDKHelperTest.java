package com.ralnevan.android.cn.autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.CnServicesServer;
import com.ralnevan.stubs.StandInServer;
import com.sydelix.alliance.RalnevanAlliance;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The SDK update, started by the login check of the sample host when an update is needed. */
@RunWith(RobolectricTestRunner.class)
public class SDKHelperTest {
	private static final String APK = "/dl/game.apk";
	/**
	 * Tests that want the checksum to match announce the md5 of these bytes.
	 */
	private static final byte[] APK_BYTES = "the new game build".getBytes(StandardCharsets.UTF_8);

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<DownloadService> service;
	private ActivityController<SampleHostActivity> host;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		StandInServer.clearReceived();
		StandInServer.route(APK, r -> new StandInServer.Response(200, "application/octet-stream", APK_BYTES));
		// the system's side of bindService: the not yet created service answers with its binder
		service = Robolectric.buildService(DownloadService.class);
		ComponentName name = new ComponentName(app, DownloadService.class);
		// Any bind request for this component gets the binder, so the host can bind before
		// startWithUpdate runs the service's onCreate.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name,
				service.get().onBind(null));
		// A static flag that outlives the test in the same sandbox, so tearDown sets it back.
		RalnevanAlliance.needUpdate = true;
	}

	@After
	public void tearDown() {
		RalnevanAlliance.needUpdate = false;
		if (host != null) {
			host.pause().stop().destroy();
		}
	}

	/** Starts the host after the update server released build 2.0 with the given md5 and force flag. */
	private void startWithUpdate(String md5, int forceFlag) throws Exception {
		// forceFlag 1 leads to the forced-upgrade dialog and 0 to a plain alert, as the wait
		// condition below shows.
		CnServicesServer.release("2.0", "new build", "http://app-common.sandbox-update.example" + APK, md5, forceFlag);
		host = SampleHostStart.start("CN");
		service.create();
		// The download status is static, so it is reset here after the host start.
		ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.NOT_STARTED);
		// Waits for the dialog that matches the forced flag the check has set.
		runUntil(() -> ForceUpgradeModel.isForced ? ForceUpgradeDialog.getInstance().isShowing()
				: AlertDialogs.latest() != null);
	}

	private static String md5(byte[] bytes) throws Exception {
		// Signum 1 makes the digest an unsigned number, and %032x pads it to 32 hex digits, so a
		// digest whose first byte is 0x0a still begins "0a" and keeps its full length.
		return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	private File apkFile() {
		// The update is saved under a directory for the package and the released version, 2.0.
		return new File(Environment.getExternalStorageDirectory(),
				".ralnevan-cn/" + app.getPackageName() + "/2.0/game.apk");
	}

	/** The last download the service was started for, null when none. */
	private Intent downloadStart() {
		Intent found = null;
		// Drains the whole started-service queue and keeps the last intent with a download URL. A
		// later call sees only services started after this one.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.hasExtra(DownloadService.KEY_DOWNLOAD_URL)) {
				found = i;
			}
		}
		return found;
	}

	/** Runs what the system would: the started download service command, then the main looper. */
	private Intent runDownloadAndAwaitInstall() throws Exception {
		Intent started = downloadStart();
		if (started != null) {
			// Flags 0 and start id 1, as the system would pass for a first start.
			service.get().onStartCommand(started, 0, 1);
		}
		Intent[] install = new Intent[1];
		// Started activities are taken one at a time until an ACTION_VIEW appears. The others are
		// discarded, and the array lets the lambda hand back the intent it found.
		runUntil(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(install[0].getAction()));
		return install[0];
	}

	private interface Condition {
		boolean met() throws Exception;
	}

	private static void runUntil(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		// Returns quietly after 8 s; the assertions that follow report any failure.
		while (!condition.met() && System.currentTimeMillis() < end) {
			// idleFor advances the main looper's clock, so delayed posts become due, and the sleep
			// gives the download thread time to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private static final class AlertDialogs {
		static AlertDialog latest() {
			return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		}
	}

	@Test
	public void forcedUpdateIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
		startWithUpdate(md5(APK_BYTES), 1);
		String check = StandInServer.received("/_chk_app_update").get(0).query;
		// The check sends the affiliate code and the current version, 1.0.
		assertEquals("affcode=100000&version=1.0", check);
		assertTrue(StandInServer.received("/_chk_app_update").get(0).secure);

		ForceUpgradeDialog.getInstance().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent install = runDownloadAndAwaitInstall();

		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer is pointed at the saved file itself.
		assertEquals(apkFile().getAbsolutePath(), install.getData().getPath());
		assertArrayEquals(APK_BYTES, Files.readAllBytes(apkFile().toPath()));
		assertEquals(ForceUpgradeModel.DownloadStatus.COMPLETED, ForceUpgradeModel.getStatus());
	}

	@Test
	public void optionalUpdateDownloadsAfterYes() throws Exception {
		startWithUpdate(md5(APK_BYTES), 0);
		// The optional alert shows the release note as its message.
		assertEquals("new build", shadowOf(AlertDialogs.latest()).getMessage().toString());
		AlertDialogs.latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = downloadStart();

		assertEquals("http://app-common.sandbox-update.example" + APK, started.getStringExtra("KeyDownloadURL"));
		service.get().onStartCommand(started, 0, 1);
		// The optional path is followed only until the downloader thread has ended and the file
		// exists; its contents must match what the server sent.
		runUntil(() -> apkFile().exists() && service.get().downloaderThread != null
				&& !service.get().downloaderThread.isAlive());
		assertArrayEquals(APK_BYTES, Files.readAllBytes(apkFile().toPath()));
	}

	@Test
	public void damagedDownloadIsDeletedAndNotInstalled() throws Exception {
		// The announced md5 is that of other bytes, so the check of the download fails.
		startWithUpdate(md5("another build".getBytes(StandardCharsets.UTF_8)), 1);
		ForceUpgradeDialog.getInstance().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		service.get().onStartCommand(downloadStart(), 0, 1);
		String md5Error = app.getString(com.ralnevan.android.R.string.mbga_DownloadService_md5error);
		runUntil(() -> md5Error.equals(ShadowToast.getTextOfLatestToast()) && !service.get().downloaderThread.isAlive());
		// A last idle lets any remaining posts run before the final state is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(md5Error, ShadowToast.getTextOfLatestToast());
		assertEquals(ForceUpgradeModel.DownloadStatus.ERROR, ForceUpgradeModel.getStatus());
		// The damaged file is deleted, and no installer is started.
		assertFalse(apkFile().exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void fileAlreadyDownloadedIsInstalledWithoutDownloading() throws Exception {
		startWithUpdate(md5(APK_BYTES), 1);
		// A file with matching bytes is already in place before the download is asked for.
		apkFile().getParentFile().mkdirs();
		Files.write(apkFile().toPath(), APK_BYTES);
		int before = StandInServer.received(APK).size();

		ForceUpgradeDialog.getInstance().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent install = runDownloadAndAwaitInstall();

		assertEquals(apkFile().getAbsolutePath(), install.getData().getPath());
		// The server's request count is unchanged, so the existing file was used as is.
		assertEquals(before, StandInServer.received(APK).size());
	}

	@Test
	public void noDownloadWithoutNetworkAndAFailedOneResumesWhenOnline() throws Exception {
		startWithUpdate(md5(APK_BYTES), 1);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		ForceUpgradeDialog.getInstance().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// No download service is started, the status is ERROR, and the button stays visible so the
		// user can try again.
		assertNull(downloadStart());
		assertEquals(ForceUpgradeModel.DownloadStatus.ERROR, ForceUpgradeModel.getStatus());
		assertEquals(View.VISIBLE, ForceUpgradeDialog.getInstance().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

		// online again, the server fails the download: it is kept as unfinished ...
		shadowOf(cm).setActiveNetworkInfo(online);
		// The server now fails the download with a 500 response.
		StandInServer.route(APK, r -> StandInServer.Response.text(500, "down"));
		ForceUpgradeDialog.getInstance().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		service.get().onStartCommand(downloadStart(), 0, 1);
		// The failed download sets the unfinished-task flag in PreferencesUtils.
		runUntil(() -> new com.ralnevan.android.utils.PreferencesUtils(app).getUnfinishedTaskFlag());
		assertEquals(ForceUpgradeModel.DownloadStatus.ERROR, ForceUpgradeModel.getStatus());

		// ... and the next connectivity change starts it again
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// The connectivity broadcast restarts the same URL and clears the unfinished flag.
		Intent resumed = downloadStart();
		assertEquals("http://app-common.sandbox-update.example" + APK, resumed.getStringExtra("KeyDownloadURL"));
		assertFalse(new com.ralnevan.android.utils.PreferencesUtils(app).getUnfinishedTaskFlag());
	}
}
