package com.sydelix.mmpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.ralnevan.android.DashboardTest;
import com.ralnevan.android.R;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.PurchaseServer;
import com.ralnevan.stubs.StandInServer;

import mm.vending.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

/**
 * MM pay from the dashboard: the page's out command hands an intent link to the alliance module,
 * which opens the pay page for a result; a paid order is reported to the portal and the dashboard
 * shows the coin history.
 */
@RunWith(RobolectricTestRunner.class)
public class MMPayTest {

	private RalnevanActivity dashboard;
	private WebView web;

	@Before
	public void setUp() throws Exception {
		PurchaseServer.start();
		SampleHostActivity host = SampleHostStart.start("CN", "login complete").get();
		dashboard = DashboardTest.openUserPage(host);
		web = dashboard.findViewById(R.id.web_view);
		StandInServer.clearReceived();
	}

	@After
	public void tearDown() {
		// The paid flag is static, so it is reset to keep a paid test from leaking into the next
		// one.
		Purchase.setPaid(false);
	}

	/** Pays 5 through the page, closes the result dialog and hands the pay page's result back to the dashboard. */
	private int pay(boolean paid) throws Exception {
		Purchase.setPaid(paid);
		// An intent: link as the page sends it. The component is the pay activity, and each S.
		// entry is a string extra (amount 5, order 9001).
		String link = "intent:#Intent;component=" + dashboard.getPackageName() + "/com.sydelix.mmpay.MMPayActivity;"
				+ "S.onum=1;S.amount=5;S.orderid=9001;S.payrandid=r1;end";
		// The link is itself the url query value of the out command, hence Uri.encode.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ngcore:///out?url=" + Uri.encode(link));
		ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
		MMPayActivity page = Robolectric.buildActivity(MMPayActivity.class, started.intent).setup().get();
		// Paid, the result dialog shows before the portal's answer sets the result; cancelled, it is the last word.
		SampleHostStart.runUntil(paid ? () -> shadowOf(page).getResultCode() == MMPayActivity.MSG_PAYSUCCESS
				: () -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog),
				Duration.ofSeconds(5));
		// The positive button closes the result dialog, which finishes the pay page.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
		// Robolectric does not deliver the result on its own, so it is handed back here; only a
		// paid result makes the dashboard load the coin history.
		shadowOf(dashboard).receiveResult(started.intent, shadowOf(page).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(page).getResultCode();
	}

	@Test
	public void cancelledOrderReportsNothing() throws Exception {
		assertEquals(Activity.RESULT_CANCELED, pay(false));
		assertTrue(StandInServer.received(Constant.resultAPI).isEmpty());
		// String.valueOf keeps a null last URL from throwing.
		assertFalse(String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("/_coin_hist"));
	}

	@Test
	public void paidOrderIsReportedAndTheDashboardShowsTheCoinHistory() throws Exception {
		assertEquals(MMPayActivity.MSG_PAYSUCCESS, pay(true));
		String str = StandInServer.received(Constant.resultAPI).get(0).param("str");
		// str is Base64 of a UTF-8 report that starts with the order id from the link.
		assertTrue(new String(Base64.getDecoder().decode(str), StandardCharsets.UTF_8).startsWith("Order_id=9001&"));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("/_coin_hist"));
	}
}
