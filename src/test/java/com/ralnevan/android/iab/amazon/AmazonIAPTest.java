package com.ralnevan.android.iab.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.PurchaseServer;
import com.ralnevan.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** An Amazon purchase: the store's stand-in answers the observer, which sends the receipt to the SDK's server. */
@RunWith(RobolectricTestRunner.class)
public class AmazonIAPTest {

	/**
	 * An empty callback, since these tests do not check dismissal.
	 */
	private final Service.OnDialogComplete onComplete = new Service.OnDialogComplete() {
		public void onDismiss() {
		}
	};

	@Before
	public void setUp() throws Exception {
		PurchaseServer.start();
		StandInServer.clearReceived();
		SampleHostActivity host = SampleHostStart.start("CN", "login complete").get();
		PurchasingManager.registerObserver(new AmazonIAPObserver(host));
	}

	@After
	public void tearDown() {
		PurchasingManager.setPaid(false);
	}

	@Test
	public void failedPurchaseSendsNoReceipt() throws Exception {
		AmazonIAP.getInstance().purchaseItem("7001", "coin100", "4", "100", onComplete);
		// No save request is expected, so this wait uses its full 2 seconds before the check.
		runFor(Duration.ofSeconds(2));
		assertTrue(StandInServer.received("/_api_amazon_iapsave_order").isEmpty());
	}

	@Test
	public void paidPurchaseSendsItsReceipt() throws Exception {
		PurchasingManager.setPaid(true);
		AmazonIAP.getInstance().purchaseItem("7002", "coin100", "4", "100", onComplete);
		runFor(Duration.ofSeconds(5));

		JSONObject order = new JSONObject(StandInServer.received("/_api_amazon_iapsave_order").get(0).body);
		// The first argument of purchaseItem comes back as the order id, and the price is sent as
		// unitPrice.
		assertEquals("7002", order.getString("order_id"));
		assertEquals("100", order.getString("unitPrice"));
		// The receipt must mention the purchased product id.
		assertTrue(order.getString("receipt").contains("coin100"));
	}

	/**
	 * Runs until a save request arrives or the duration ends, whichever comes first.
	 */
	private static void runFor(Duration duration) throws InterruptedException {
		SampleHostStart.runUntil(() -> !StandInServer.received("/_api_amazon_iapsave_order").isEmpty(), duration);
	}
}
