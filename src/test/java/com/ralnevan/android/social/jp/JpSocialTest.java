/*
 * Runs the JP-only Service and Textdata calls, plus one People call, after a JP start that stops
 * at "splash complete" with nobody logged in. Textdata entries live in named groups: the test
 * creates two in "board", edits, reads and deletes one, then checks that a second delete fails
 * with 404.
 */
package com.ralnevan.android.social.jp;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.social.Replies;
import com.ralnevan.android.social.common.People;
import com.ralnevan.example.SampleHostStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The JP-only APIs, from a JP start (nobody logged in), answered by the native library's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JpSocialTest {

	private final Replies replies = new Replies();

	@Before
	public void start() throws Exception {
		// A JP start stops at the splash, so no user is logged in.
		SampleHostStart.start("JP", "splash complete");
	}

	/**
	 * Entry with only its data set; createEntry fills in the group name and the entry id.
	 */
	private static Textdata.TextdataEntry entry(String data) {
		Textdata.TextdataEntry entry = new Textdata.TextdataEntry();
		entry.setData(data);
		return entry;
	}

	@Test
	public void openDocumentReportsTheDocumentClosed() {
		Service.openDocument(Service.DocumentType.AGREEMENT, replies.as(Service.OnDialogComplete.class));
		replies.last("onDismiss", 0);
	}

	@Test
	public void textdataKeepsTheGroupsEntries() {
		Textdata.createEntry("board", entry("first post"), replies.as(Textdata.OnCreateEntryComplete.class));
		Textdata.TextdataEntry created = replies.last("onSuccess");
		assertEquals("board", created.getGroupName());
		Textdata.createEntry("board", entry("second post"), replies.as(Textdata.OnCreateEntryComplete.class));

		Textdata.updateEntry("board", created.getEntryId(), entry("edited"), replies.as(Textdata.OnUpdateEntryComplete.class));
		replies.last("onSuccess", 0);
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(created.getEntryId());
		// Reading by the created id gives only that entry, with the edited data.
		Textdata.getEntries("board", ids, replies.as(Textdata.OnGetEntriesComplete.class));
		ArrayList<Textdata.TextdataEntry> read = replies.last("onSuccess");
		assertEquals(1, read.size());
		assertEquals("edited", read.get(0).getData());

		Textdata.deleteEntry("board", created.getEntryId(), replies.as(Textdata.OnUpdateEntryComplete.class));
		replies.last("onSuccess", 0);
		// An empty id list reads the whole group, so after the delete only "second post" is left.
		Textdata.getEntries("board", new ArrayList<String>(), replies.as(Textdata.OnGetEntriesComplete.class));
		assertEquals("second post", replies.<ArrayList<Textdata.TextdataEntry>>last("onSuccess").get(0).getData());
		Textdata.deleteEntry("board", created.getEntryId(), replies.as(Textdata.OnUpdateEntryComplete.class));
		assertEquals(404, replies.error());
	}

	@Test
	public void callsForTheCurrentUserFailWhileNobodyIsLoggedIn() {
		People.getCurrentUser(null, replies.as(People.OnGetUserComplete.class));
		// Without a login, the current-user call fails with 401 instead of returning a user.
		assertEquals(401, replies.error());
	}
}
