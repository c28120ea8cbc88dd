package com.ralnevan.android.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.ralnevan.android.DashboardTest;
import com.ralnevan.android.R;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.MarketBillingStandIn;
import com.ralnevan.stubs.PurchaseServer;
import com.ralnevan.stubs.ShadowJNIProxy;
import com.ralnevan.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The CN purchase of the portal page's iab_purchase command: the pre-order on the SDK's server, then
 * Google Play billing v2 through the store's stand-in, the receiver and the billing service, and
 * the order saved on the SDK's server.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingV2Test {

	/**
	 * The dashboard loads this page once a resent order has been saved.
	 */
	private static final String PAID_PAGE = "http://pay.cn-portal.example:9005/pay/successMsg.do";

	private Application app;
	private MarketBillingStandIn market;
	private SampleHostActivity host;
	/**
	 * Counts onDismiss calls: a cancelled purchase expects 0, while a paid or refused purchase
	 * expects 1.
	 */
	private int dismissed;
	private final Service.OnDialogComplete onComplete = new Service.OnDialogComplete() {
		public void onDismiss() {
			dismissed++;
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		market = new MarketBillingStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
				new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), market);
		PurchaseServer.start();
		StandInServer.clearReceived();
	}

	private void startHost() throws Exception {
		host = SampleHostStart.start("CN", "login complete").get();
	}

	@After
	public void tearDown() {
		MarketBillingStandIn.setPaid(false);
		MarketBillingStandIn.setBillingSupported(true);
	}

	@Test
	public void cancelledPurchaseSavesNoOrder() throws Exception {
		startHost();
		Billing.getInstance().purchaseItem("coin100", "4", "100", onComplete);
		// When paid is not set the store does not pay, so the test waits for the purchase to end
		// after validation has been requested.
		run(() -> !Billing.getInstance().isPurchasing && !StandInServer.received("/_api_user_validate_iab").isEmpty());

		assertEquals(1, StandInServer.received("/_api_user_validate_iab").size());
		assertTrue(StandInServer.received("/_api_iabsave_order").isEmpty());
		assertFalse(Billing.getInstance().isPruchaseSuccess);
		assertEquals(0, dismissed);
	}

	@Test
	public void paidPurchaseIsSavedConfirmedAndReported() throws Exception {
		MarketBillingStandIn.setPaid(true);
		startHost();
		Billing.getInstance().purchaseItem("coin100", "4", "100", onComplete);
		run(() -> dismissed > 0 && !market.confirmedNotifications().isEmpty());

		JSONObject order = new JSONObject(StandInServer.received("/_api_iabsave_order").get(0).body);
		JSONObject bought = new JSONObject(order.getString("order_info")).getJSONArray("orders").getJSONObject(0);
		assertEquals("coin100", bought.getString("productId"));
		// The order id sent to the SDK's server equals the developer payload the store returns for
		// the purchase.
		assertEquals(bought.getString("developerPayload"), order.getString("order_id"));
		assertEquals("100", order.getString("unit_price"));
		assertEquals("4", order.getString("type"));
		assertTrue(Billing.getInstance().isPruchaseSuccess);
		assertEquals(1, dismissed);
	}

	@Test
	public void unsupportedBillingRefusesThePurchase() throws Exception {
		MarketBillingStandIn.setBillingSupported(false);
		startHost();
		Billing.getInstance().purchaseItem("coin100", "4", "100", onComplete);
		// When billing is unsupported the purchase ends in an alert, so the test waits for one to
		// be showing.
		run(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// The alert's OK button ends the purchase with a single dismissal and no saved order.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, dismissed);
		assertTrue(StandInServer.received("/_api_iabsave_order").isEmpty());
	}

	@Test
	public void receiptUnsavedOnNetworkErrorIsKeptAndResentWhenTheNativeSideAsks() throws Exception {
		MarketBillingStandIn.setPaid(true);
		// Every save answers 503, so each attempt triggers the network-error dialog.
		StandInServer.route("/_api_iabsave_order", request -> StandInServer.Response.text(503, "down"));
		WebView page = buyOnDashboard();
		AlertDialog networkError = awaitDialog("mbga_PurchaseController_onNetWorkError");
		networkError.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The first dialog's positive button retries, which makes the second save; the second
		// dialog's negative button gives up. That makes 2 saves.
		awaitDialog("mbga_PurchaseController_onNetWorkError").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(2, StandInServer.received("/_api_iabsave_order").size());

		// The test expects the resend made after this restart to succeed and lead the page to
		// PAID_PAGE, which the 503 route would prevent.
		PurchaseServer.start();
		// Acts as the native side asking Java to look for a receipt that was never saved.
		ShadowJNIProxy.checkOrphanedReceipt();
		awaitDialog("mbga_PurchaseController_checkOrphanedReceipt_msg").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(() -> PAID_PAGE.equals(shadowOf(page).getLastLoadedUrl()));

		// Index 2 is the third save, the resend; it must carry the same order id as the first
		// attempt.
		JSONObject resent = new JSONObject(StandInServer.received("/_api_iabsave_order").get(2).body);
		assertEquals(new JSONObject(StandInServer.received("/_api_iabsave_order").get(0).body).getString("order_id"), resent.getString("order_id"));
		assertFalse(Billing.getInstance().isOrphaned);
	}

	@Test
	public void networkErrorOfAPurchaseFromTheGameShowsTheRetryDialog() throws Exception {
		MarketBillingStandIn.setPaid(true);
		StandInServer.route("/_api_iabsave_order", request -> StandInServer.Response.text(503, "down"));
		startHost();
		Billing.getInstance().purchaseItem("coin100", "4", "100", onComplete);
		awaitDialog("mbga_PurchaseController_onNetWorkError").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Pressing retry once leads to exactly one more save, 2 in all.
		run(() -> StandInServer.received("/_api_iabsave_order").size() == 2);
		assertEquals(2, StandInServer.received("/_api_iabsave_order").size());
	}

	/** Opens the dashboard and buys through its page's iab_purchase command, as a player does. */
	private WebView buyOnDashboard() throws Exception {
		startHost();
		WebView page = DashboardTest.openUserPage(host).findViewById(R.id.web_view);
		// The purchase's product, type and price travel in the fragment's query parameters.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ngcore:///iab_purchase#product_id=coin100&type=4&unit_price=100");
		return page;
	}

	/** Runs until the dashboard shows a new dialog with the message of this name. */
	private AlertDialog awaitDialog(String message) throws InterruptedException {
		String text = RalnevanResource.getInstance().getString(message);
		// The current dialog is remembered so that only a newer one counts. For example, the
		// second network-error dialog has the same text as the first and is only accepted because
		// it is a new instance.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		run(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs the main looper and the billing service the store's broadcasts start, until the condition holds. */
	private void run(BooleanSupplier until) throws InterruptedException {
		// Gives up silently after 10 seconds, leaving the failure to the test's assertions.
		long end = System.currentTimeMillis() + 10000;
		// Start ids rise by one for each start, as the system numbers them.
		int startId = 0;
		while (System.currentTimeMillis() < end && !until.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent started;
			// Drains every queued start intent. Only those aimed at RalnevanBillingService are
			// run; the others are discarded.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				if (started.getComponent() != null
						&& RalnevanBillingService.class.getName().equals(started.getComponent().getClassName())) {
					// Builds and creates a new service instance for each intent, then delivers
					// that intent through onStart.
					Robolectric.buildService(RalnevanBillingService.class, started).create().get().onStart(started, ++startId);
				}
			}
			Thread.sleep(20);
		}
	}
}
