/*
 * Turns analytics events into JSONObjects through JSONBuilder and checks the key names and nesting
 * it produces. Keys come from methods the event classes override, and for a state-change event the
 * state object lands inside evpl while its change object stays at the top level.
 */
package com.ralnevan.global.android.models;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.analytics.FunnelStageEvent;
import com.ralnevan.android.analytics.NavigationEvent;
import com.ralnevan.android.analytics.PlayerStateChangeEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONBuilderTest {
	@Test
	public void keysComeFromOverriddenMethodsAndTheMostDerivedDeclarationWins() throws Exception {
		// The player state is nested as plst under evpl, while the change object keeps its own
		// top-level key.
		JSONObject json = new JSONBuilder().toJSONObject(
				new PlayerStateChangeEvent("equip", new JSONObject("{\"item\":\"sword\"}"), new JSONObject("{\"hp\":5}")));
		assertEquals("equip", json.getString("evid"));
		assertEquals("PLSTCHANGE", json.getString("evcl"));
		assertEquals("GC", json.getString("srcty"));
		assertEquals("sword", json.getJSONObject("change").getString("item"));
		assertEquals("{\"plst\":{\"hp\":5}}", json.getJSONObject("evpl").toString());
	}

	@Test
	public void dottedKeysAreMergedIntoTheEmptyPayload() throws Exception {
		// A navigation event gets the class PLUSUI and the id NAV, and its three values fill evpl.
		JSONObject nav = new JSONBuilder().toJSONObject(new NavigationEvent("home", "shop", "buy"));
		assertEquals("PLUSUI", nav.getString("evcl"));
		assertEquals("NAV", nav.getString("evid"));
		assertEquals(3, nav.getJSONObject("evpl").length());
		assertEquals("home", nav.getJSONObject("evpl").getString("fro"));
		// For a funnel event the first argument becomes evid, and the stage stays an int inside
		// evpl.
		JSONObject funnel = new JSONBuilder().toJSONObject(new FunnelStageEvent("tutorial", 2, "move"));
		assertEquals("FUNNEL", funnel.getString("evcl"));
		assertEquals("tutorial", funnel.getString("evid"));
		assertEquals(2, funnel.getJSONObject("evpl").getInt("stage"));
	}
}
