package com.ralnevan.android.cn.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import com.ralnevan.android.R;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The app download manager, started after the sample host's start as the portal's download command does. */
@RunWith(RobolectricTestRunner.class)
public class DmServiceTest {
	private static final byte[] APK_BYTES = "an app from the portal".getBytes(StandardCharsets.UTF_8);

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<SampleHostActivity> host;
	private ServiceController<DmService> service;

	@Before
	public void setUp() throws Exception {
		host = SampleHostStart.start("CN");
		StandInServer.clearReceived();
		StandInServer.route("/apps/game.apk", r -> new StandInServer.Response(200, "application/octet-stream", APK_BYTES));
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		host.pause().stop().destroy();
	}

	/** Starts the service with the command the portal's download_manager command sends. */
	private void download(String url, int mobileDownload) {
		// The first argument, 7, comes back as the app_id of the start report.
		DownloadInfo di = new DownloadInfo(7, "Game", "", url, 0);
		DmService.startDmService(app, di, mobileDownload);
		Intent command = shadowOf(app).getNextStartedService();
		// Services started earlier, such as by the host, are skipped until the DmService command
		// is found.
		while (command.getComponent() == null || !command.getComponent().getClassName().equals(DmService.class.getName())) {
			command = shadowOf(app).getNextStartedService();
		}
		// The service is built from the found intent, then created and started with flags 0 and
		// start id 1.
		service = Robolectric.buildService(DmService.class, command).create().startCommand(0, 1);
	}

	private static void runUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Returns quietly after 8 s; the assertions that follow report any failure.
		long end = System.currentTimeMillis() + 8000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	@Test
	public void appIsDownloadedReportedAndListedAsFinished() throws Exception {
		String url = "http://sandbox-ralnevan-cn.example/apps/game.apk";
		download(url, 1);
		DmDataOperator store = DmDataOperator.getInstance(app);
		runUntil(() -> store.getDownloadItemStatus(url) == DmService.FINISH);

		// The APK directory from getPath is joined directly with the file name the URL ends in.
		File apk = new File(FileUtils.getInstance(app).getPath(RalnevanSettings.APK_DIR_CN) + "game.apk");
		assertEquals(apk.getAbsolutePath(), store.getFilePath(url));
		assertArrayEquals(APK_BYTES, Files.readAllBytes(apk.toPath()));
		// The start report goes out on its own, so the test waits for it.
		runUntil(() -> !StandInServer.received("/_downloadmanager_start").isEmpty());
		assertEquals("7", StandInServer.received("/_downloadmanager_start").get(0).param("app_id"));
		// the service's command broadcast is taken from this app alone
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.getIntentFilter().hasAction(DmService.SERVICE_NAME)
				&& (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));

		// the finished notification opens the download manager on the finished tab
		Intent opened = new Intent(app, DmActivity.class).putExtra("url", url).putExtra("app_id", 7)
				.putExtra("status", DmService.FINISH);
		DmActivity dm = Robolectric.buildActivity(DmActivity.class, opened).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The finished tab lists exactly the one finished download.
		assertEquals(1, ((ListView) dm.findViewById(R.id.finishedListView)).getAdapter().getCount());
	}

	@Test
	public void anInstalledAppOfferedInANewerVersionIsAnUpdate() {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.game";
		installed.versionCode = 1;
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		shadowOf(app.getPackageManager()).installPackage(installed);
		String url = "http://sandbox-ralnevan-cn.example/apps/game.apk";
		// Installed version 1 against offered version 2 gives APP_UPDATE; an offered version equal
		// to the installed one gives APP_RUN.
		assertEquals(AppManager.APP_UPDATE, AppManager.getInstance(app).getApplicationState(url, "com.example.game", 2));
		assertEquals(AppManager.APP_RUN, AppManager.getInstance(app).getApplicationState(url, "com.example.game", 1));
	}

	@Test
	public void withoutWifiAndWithoutMobileDownloadTheTaskWaitsForWifi() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is reported as disconnected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		StandInServer.route("/apps/waiting.apk", r -> new StandInServer.Response(200, "application/octet-stream", APK_BYTES));
		String url = "http://sandbox-ralnevan-cn.example/apps/waiting.apk";
		// -1 is the mobile-download value under which this test expects the task to wait for
		// Wi-Fi.
		download(url, -1);
		shadowOf(Looper.getMainLooper()).idle();

		DmDataOperator store = DmDataOperator.getInstance(app);
		assertEquals(DmService.WAITING, store.getDownloadItemStatus(url));
		assertEquals(app.getString(R.string.mbga_DmService_network_not_available), ShadowToast.getTextOfLatestToast());
		// The server got no request for the waiting file.
		assertTrue(StandInServer.received("/apps/waiting.apk").isEmpty());
		// A network change without Wi-Fi refreshes the queue and leaves the task waiting.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DmService.WAITING, store.getDownloadItemStatus(url));

		// Wi-Fi connects: the waiting task is downloaded.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// With Wi-Fi connected, the same broadcast now starts the waiting task.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		runUntil(() -> store.getDownloadItemStatus(url) == DmService.FINISH);
		assertEquals(DmService.FINISH, store.getDownloadItemStatus(url));
	}
}
