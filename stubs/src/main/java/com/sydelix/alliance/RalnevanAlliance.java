/*
 * Stand-in for the alliance (partner sign-in) module, which is not in this repository. It runs no
 * partner tasks: doTaskBeforeLogin hands on to finishLogin at once, asking for the SDK update check
 * only when a caller set needUpdate; execute opens an intent-style link as Android would, for a
 * result to the calling activity (the MM pay page answers RalnevanActivity.onActivityResult).
 */
package com.sydelix.alliance;

import android.app.Activity;
import android.content.Intent;

import java.net.URISyntaxException;

public class RalnevanAlliance {

	private static final RalnevanAlliance instance = new RalnevanAlliance();

	/** What doTaskBeforeLogin reports as isNeedUpdate. */
	public static boolean needUpdate = false;

	public static RalnevanAlliance getInstance() {
		return instance;
	}

	public void doTaskBeforeLogin(Activity activity, RalnevanAllianceLoginListener listener) {
		listener.finishLogin(needUpdate);
	}

	public void execute(Activity activity, String url, String userAgent, String cookieDomain) {
		try {
			activity.startActivityForResult(Intent.parseUri(url, Intent.URI_INTENT_SCHEME), 0);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
}
