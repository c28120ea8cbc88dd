/*
 * Builds and starts intents that open RalnevanActivity on a chosen page. Each launch method fills
 * a new Bundle with an integer page code under OPEN_URL, plus any page argument such as a ranking,
 * user or group id, and passes it to getIntent. getIntent nests the whole Bundle as one extra
 * under EXTRA_KEY and sets ACTION_VIEW. The receiving activity therefore has to read the EXTRA_KEY
 * bundle first and then switch on its OPEN_URL value. Most launchers start the intent from the
 * given Activity and use the Context only to build the intent that names the target class.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.RalnevanActivity;

import java.util.HashMap;

/**
 * Builds intents that open RalnevanActivity on one dashboard page. Every launcher puts an OPEN_URL
 * page code into a Bundle, which getIntent wraps under EXTRA_KEY.
 */
public final class LaunchDashBoardItem {
	/**
	 * Keys used inside the nested Bundle; the receiver must read them with these exact strings,
	 * including the spelling of GROUNP_ID.
	 */
	public static final String GAME_ID = "GAME_ID";
	public static final String RANKING_ID = "RANKING_ID";
	public static final String GROUNP_ID = "GROUNP_ID";
	public static final String USER_ID = "USER_ID";
	public static final String PAGE = "PAGE";
	public static final String SCORE = "SCORE";
	public static final String SCORE_STR = "SCORE_STR";
	public static final String LAUNCH_URL = "launch_url";
	public static final String EXTRA_KEY = "RALNEVAN_API_CALL";
	public static final String OPEN_URL = "OPEN_URL";
	public static final String LAUNCH_MODE = "LAUNCH_MODE";
	
	/**
	 * Page codes stored under OPEN_URL. Toolbar variants repeat the base digit: the game top page
	 * is 3 and its toolbar form is 33, ranking is 4 and 44, and messages are 5 and 55.
	 */
	public static final int SHOW_HOME_PAGE = 1;
	public static final int SHOW_GAME_PAGE = 2;
	public static final int SHOW_GAME_TOP_PAGE =  3;
	public static final int SHOW_GAME_TOP_PAGE_TOOLBAR = 33;
	public static final int SHOW_GAME_RANKING_PAGE = 4;
	public static final int SHOW_GAME_RANKING_PAGE_TOOLBAR = 44;
	public static final int SHOW_MSG_PAGE = 5;
	public static final int SHOW_MSG_PAGE_TOOLBAR = 55;
	public static final int SHOW_USER_PAGE = 6;
	public static final int SHOW_PAGE = 7;
	public static final int SHOW_SAVE_FINISH_DATA_PAGE = 8;
	
	public static final int SHOW_DASHBOARD = 100;
	public static final int SHOW_LAUNCH_URL = 1000;
	public static final int SHOW_GROUP = 111;
	
	private static final String TAG = "RalnevanAPI";
	
	public LaunchDashBoardItem() {
	}
	
	public static void launchDashboard(Activity activity, Context context) {
		Bundle bundle = new Bundle();
		bundle.putInt(OPEN_URL, SHOW_DASHBOARD);
		activity.startActivity(getIntent(context, bundle));
	}
	
	/**
	 * Uses the Activity that ActivityStorage reports as current for two things: starting the
	 * intent and, through that Activity's application context, building it. A current Activity
	 * must therefore be registered before this is called.
	 */
	public static void launchDashboardURL(String url, boolean mode) {
		Activity activity = ActivityStorage.getInstance().getCurrent();
		Context context = activity.getApplicationContext();
		Bundle bundle = new Bundle();
		bundle.putBoolean(LAUNCH_MODE, mode);
		bundle.putInt(OPEN_URL, SHOW_LAUNCH_URL);
		bundle.putString(LAUNCH_URL, url);
		activity.startActivity(getIntent(context, bundle));
	}
	
	public static void launchDashboardURL(Activity activity, Context context, String url, boolean mode) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(LAUNCH_MODE, mode);
		bundle.putInt(OPEN_URL, SHOW_LAUNCH_URL);
		bundle.putString(LAUNCH_URL, url);
		activity.startActivity(getIntent(context, bundle));
	}

	/**
	 * This Context-only variant stores no LAUNCH_MODE, so the receiver finds that key absent.
	 */
	public static void launchDashboardURL(Context context, String url) {
		Bundle bundle = new Bundle();
		bundle.putInt(OPEN_URL, SHOW_LAUNCH_URL);
		bundle.putString(LAUNCH_URL, url);
		Intent intent = getIntent(context, bundle);
		// Starting an activity from a Context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK; setFlags replaces any flags already on the intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void launchDashboardWithHomePage(Activity activity, Context context) {
		Bundle bundle = new Bundle();
		bundle.putInt(OPEN_URL, SHOW_HOME_PAGE);
		activity.startActivity(getIntent(context, bundle));
	}
	
	public static void launchDashboardWithGroupToolbar(Activity activity, Context context, String grounpid) {
		Bundle bundle = new Bundle();
		bundle.putInt(OPEN_URL, SHOW_GROUP);
		bundle.putString(GROUNP_ID, grounpid);
		activity.startActivity(getIntent(context, bundle));
	}
	
	public static void launchDashboardWithGameTopPage(Activity activity, Context context) {
		Bundle bundle = new Bundle();
		bundle.putInt(OPEN_URL, SHOW_GAME_TOP_PAGE);
		activity.startActivity(getIntent(context, bundle));
	}

	public static void launchDashboardWithGameTopPageToolbar(Activity activity, Context context) {
		Bundle bundle = new Bundle();
		bundle.putInt(OPEN_URL, SHOW_GAME_TOP_PAGE_TOOLBAR);
		activity.startActivity(getIntent(context, bundle));
	}
	
	public static void launchMessagePage(Activity activity, Context context) {
		Bundle bundle = new Bundle();
		bundle.putInt(OPEN_URL, SHOW_MSG_PAGE);
		activity.startActivity(getIntent(context, bundle));
	}
	
	public static void launchMessagePageToolbar(Activity activity, Context context) {
		Bundle bundle = new Bundle();
		bundle.putInt(OPEN_URL, SHOW_MSG_PAGE_TOOLBAR);
		activity.startActivity(getIntent(context, bundle));
	}
	
	public static void launchDashboardWithGameRankingPage(Activity activity, Context context, String rankingId) {
		Bundle bundle = new Bundle();
		bundle.putInt(OPEN_URL, SHOW_GAME_RANKING_PAGE);
		bundle.putString(RANKING_ID, rankingId);
		activity.startActivity(getIntent(context, bundle));
	}
	
	public static void launchDashboardWithGameRankingPageToolbar(Activity activity, Context context, String rankingId) {
		Bundle bundle = new Bundle();
		bundle.putInt(OPEN_URL, SHOW_GAME_RANKING_PAGE_TOOLBAR);
		bundle.putString(RANKING_ID, rankingId);
		activity.startActivity(getIntent(context, bundle));
	}
	
	public static void launchDashboardWithUserPage(Activity activity, Context context, String userId) {
		Bundle bundle = new Bundle();
		bundle.putInt(OPEN_URL, SHOW_USER_PAGE);
		bundle.putString(USER_ID, userId);
		activity.startActivity(getIntent(context, bundle));
	}
	
	/**
	 * Copies the score and score_str map entries into SCORE and SCORE_STR; a missing entry is
	 * stored as null rather than left out.
	 */
	public static void launchDashboardWithSaveFinishDataPage(Activity activity, Context context, HashMap<String, String> finishData) {
		String score = (String)finishData.get("score");
		String scoreStr = (String)finishData.get("score_str");
		
		Bundle bundle = new Bundle();
		bundle.putInt(OPEN_URL, SHOW_SAVE_FINISH_DATA_PAGE);
		bundle.putString(SCORE, score);
		bundle.putString(SCORE_STR, scoreStr);
		activity.startActivity(getIntent(context, bundle));
	}

	/**
	 * Package-private, so it can only be called from this package. It throws IllegalStateException
	 * when the bundle lacks OPEN_URL (an empty Bundle, for example), so every caller must set a
	 * page code first. The Bundle is added as one extra, not merged into the intent's own extras.
	 */
	static Intent getIntent(Context context, Bundle bundle) {
		if(!bundle.containsKey(OPEN_URL)) {
			throw new IllegalStateException("Bundle not contained "+OPEN_URL+".");
		} else {
			Intent intent = new Intent(context, RalnevanActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra(EXTRA_KEY, bundle);
			return intent;
		}
	}
}
