package com.ralnevan.android.ads;

import android.app.Activity;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A game's main activity. Its resources are the SDK's plus the ad keys and switches a test puts in
 * {@link #values}, as a game adds them in its own res/.
 */
public class GameActivity extends Activity {
	static final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private static final int FIRST_ID = 0x7f7f0000;

	private Resources resources;

	@Override
	public Resources getResources() {
		if (resources == null) {
			Resources base = super.getResources();
			resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public int getIdentifier(String name, String defType, String defPackage) {
					int i = new ArrayList<String>(values.keySet()).indexOf(name.substring(name.indexOf('/') + 1));
					return i < 0 ? super.getIdentifier(name, defType, defPackage) : FIRST_ID + i;
				}

				@Override
				public String getString(int id) {
					return id >= FIRST_ID ? (String) value(id) : super.getString(id);
				}

				@Override
				public boolean getBoolean(int id) {
					return id >= FIRST_ID ? (Boolean) value(id) : super.getBoolean(id);
				}
			};
		}
		return resources;
	}

	private static Object value(int id) {
		List<Object> list = new ArrayList<Object>(values.values());
		return list.get(id - FIRST_ID);
	}
}
