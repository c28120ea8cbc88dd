package com.ralnevan.android.iab.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.ralnevan.android.DashboardTest;
import com.ralnevan.android.R;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.InAppBillingStandIn;
import com.ralnevan.stubs.PurchaseServer;
import com.ralnevan.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The dashboard page's iab_purchase command on a device whose Play Store speaks billing v3: the buy
 * page of the store's stand-in, its answer to the dashboard, and the receipt saved on the SDK's server.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingV3Test {

	private static final String STORE = "com.android.vending";
	private static final String PAID_PAGE = "http://pay.cn-portal.example:9005/pay/successMsg.do";

	private InAppBillingStandIn store;
	private RalnevanActivity dashboard;
	private WebView web;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		store = new InAppBillingStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(STORE),
				new ComponentName(STORE, "InAppBillingService"), store);
		PackageInfo playStore = new PackageInfo();
		playStore.packageName = STORE;
		playStore.versionName = "4.1.6";
		// Installs a package entry for the store; the SDK can then find the Play Store as an
		// installed app.
		shadowOf(app.getPackageManager()).installPackage(playStore);
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = STORE;
		// Makes a market search link resolve to the store's package, so any check that a market
		// app is present succeeds.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), market);
		PurchaseServer.start();

		SampleHostActivity host = SampleHostStart.start("CN", "login complete").get();
		dashboard = DashboardTest.openUserPage(host);
		web = dashboard.findViewById(R.id.web_view);
		// Drops requests made while the host started, so the tests count only the requests that
		// follow the purchase.
		StandInServer.clearReceived();
	}

	@After
	public void tearDown() {
		// The paid flag is static and outlives the test instance, so it is reset here; otherwise a
		// paid test would make the next cancelled test pay.
		InAppBillingStandIn.setPaid(false);
	}

	/** The page asks for the item; the store's buy page answers the dashboard as the store would. */
	private void buy() throws Exception {
		// Hands the command URL to the page's WebViewClient as if the page had navigated to it;
		// the fragment carries the order id, product, type and unit price.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"ngcore:///iab_purchase#order_id=7001&product_id=coin100&type=4&unit_price=100");
		ShadowActivity.IntentSenderRequest buyPage = shadowOf(dashboard).getLastIntentSenderRequest();
		assertEquals(IABV3Helper.REQUEST_CODE, buyPage.requestCode);
		shadowOf(dashboard).callOnActivityResult(buyPage.requestCode, store.buyResultCode(), store.buyResultData());
		SampleHostStart.runUntil(() -> PAID_PAGE.equals(shadowOf(web).getLastLoadedUrl()), Duration.ofSeconds(5));
	}

	@Test
	public void cancelledBuyPageSavesNoOrder() throws Exception {
		buy();
		// After buy's wait, a cancelled buy page must leave no save request and the web view must
		// never load the paid page.
		assertTrue(StandInServer.received("/_api_iabsave_order").isEmpty());
		assertNotEquals(PAID_PAGE, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void paidItemIsSavedConsumedAndThePageShowsThePayment() throws Exception {
		InAppBillingStandIn.setPaid(true);
		buy();

		JSONObject order = new JSONObject(StandInServer.received("/_api_iabsave_order").get(0).body);
		assertEquals("7001", order.getString("order_id"));
		// order_info is itself a JSON string, the store's purchase data, so it is parsed a second
		// time to read productId.
		assertEquals("coin100", new JSONObject(order.getString("order_info")).getString("productId"));
		assertEquals(3, order.getInt("version"));
		assertEquals(PAID_PAGE, shadowOf(web).getLastLoadedUrl());
		// No purchase is left in the store's inapp list, which shows the item was consumed after
		// it was saved.
		assertTrue(store.getPurchases(3, STORE, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}
}
