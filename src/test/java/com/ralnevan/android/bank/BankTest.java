package com.ralnevan.android.bank;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.Platform;
import com.ralnevan.android.social.Replies;
import com.ralnevan.example.SampleHostStart;
import com.ralnevan.stubs.SocialStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Item lookups and debit transactions, from a logged-in CN start, answered by the native library's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BankTest {

	/**
	 * One recorder serves every call in a test, so each check reads the reply to the call just
	 * made.
	 */
	private final Replies replies = new Replies();

	@Before
	public void logIn() throws Exception {
		// Runs before each test, so Platform has a user id for billing and the balance change.
		SampleHostStart.start("CN", "login complete");
	}

	private ItemData item(String id) {
		Inventory.getItem(id, replies.as(Inventory.OnGetItemComplete.class));
		return replies.last("onSuccess");
	}

	/**
	 * Wraps one item and quantity in the one-line billing list that the Debit calls take.
	 */
	private ArrayList<Debit.BillingItem> billing(ItemData item, int quantity) {
		Debit.BillingItem billing = new Debit.BillingItem();
		billing.setItem(item);
		billing.setQuantity(quantity);
		ArrayList<Debit.BillingItem> items = new ArrayList<Debit.BillingItem>();
		items.add(billing);
		return items;
	}

	private Debit.OnProcessTransactionComplete process() {
		return replies.as(Debit.OnProcessTransactionComplete.class);
	}

	@Test
	public void inventoryGivesTheCataloguesItem() throws Exception {
		// Catalogue item 102 is "Gold sword", and an unknown id such as 999 yields 404.
		assertEquals("Gold sword", item("102").toJsonObject().getString("name"));
		Inventory.getItem("999", replies.as(Inventory.OnGetItemComplete.class));
		assertEquals(404, replies.error());
	}

	@Test
	public void aPaidTransactionIsOpenedAndClosedByTheGame() throws Exception {
		// Paying through the dialog leaves the transaction "authorized", with its quantity of 2
		// kept.
		Debit.createTransaction(billing(item("101"), 2), "two potions", replies.as(Debit.OnProcessTransactionWithDialogComplete.class));
		Debit.Transaction paid = replies.last("onSuccess");
		assertEquals("authorized", paid.getState());
		assertEquals(2, paid.getItems().get(0).getQuantity());
		// The paid transaction stays pending until the game opens and closes it.
		Debit.getPendingTransactions(process());
		assertEquals(paid.getId(), replies.<Debit.Transaction>last("onSuccess").getId());
		Debit.openTransaction(paid.getId(), process());
		assertEquals("open", replies.<Debit.Transaction>last("onSuccess").getState());
		Debit.closeTransaction(paid.getId(), process());
		assertEquals("closed", replies.<Debit.Transaction>last("onSuccess").getState());
		Debit.getTransaction(paid.getId(), process());
		assertEquals("two potions", replies.<Debit.Transaction>last("onSuccess").getComment());
		// Reopening a closed transaction is refused with 409.
		Debit.openTransaction(paid.getId(), process());
		assertEquals(409, replies.error());
	}

	@Test
	public void aPurchaseTheUserCannotPayIsCancelledAndCanBeContinued() throws Exception {
		// Three of item 102 cannot be paid, so the dialog reports onCancel.
		Debit.createTransaction(billing(item("102"), 3), null, replies.as(Debit.OnProcessTransactionWithDialogComplete.class));
		replies.last("onCancel", 0);
		Debit.getPendingTransactions(process());
		Debit.Transaction unpaid = replies.last("onSuccess");
		// The unpaid purchase stays pending in state "new".
		assertEquals("new", unpaid.getState());

		// Raises the user's balance to 2000 so that continuing can pay.
		SocialStandIn.setBalance(Platform.getInstance().getUserId(), 2000);
		Debit.continueTransaction(unpaid.getId(), replies.as(Debit.OnProcessTransactionWithDialogComplete.class));
		assertEquals("authorized", replies.<Debit.Transaction>last("onSuccess").getState());
		Debit.cancelTransaction(unpaid.getId(), process());
		assertEquals("canceled", replies.<Debit.Transaction>last("onSuccess").getState());
		// A second cancel of the same transaction is refused with 409.
		Debit.cancelTransaction(unpaid.getId(), process());
		assertEquals(409, replies.error());
	}

	@Test
	public void debitErrorsReachOnError() throws Exception {
		// An empty billing list yields 400, and an unknown transaction id yields 404. With nothing
		// pending, getPendingTransactions reports 404 rather than an empty list.
		Debit.createTransaction(new ArrayList<Debit.BillingItem>(), "", replies.as(Debit.OnProcessTransactionWithDialogComplete.class));
		assertEquals(400, replies.error());
		Debit.continueTransaction("t999", replies.as(Debit.OnProcessTransactionWithDialogComplete.class));
		assertEquals(404, replies.error());
		Debit.getPendingTransactions(process());
		assertEquals(404, replies.error());
	}
}
