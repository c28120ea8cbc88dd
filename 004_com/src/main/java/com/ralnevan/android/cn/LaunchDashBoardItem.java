/*
 * Builds explicit intents for RalnevanActivity and starts them, with one public method per
 * dashboard page. Each method fills a fresh Bundle with a page code under OPEN_URL and that page's
 * string arguments, then passes it to getIntent. getIntent checks that the page code is present
 * and nests the whole Bundle as a single extra under EXTRA_KEY, so the receiving activity has to
 * read that nested Bundle rather than top-level extras. Most methods build the intent from the
 * passed Context but start it through the passed Activity; the Context-only overload starts it in
 * a new task instead.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.utils.MLog;

import java.util.HashMap;

/**
 * Static helpers that open RalnevanActivity on a dashboard page. Each page is chosen by an int under
 * OPEN_URL, and any page arguments go in the same Bundle.
 */
public final class LaunchDashBoardItem {
	//data
	public final static String GAME_ID = "GAME_ID";
	/**
	 * These keys hold page arguments; each method sets only the keys its page needs, so the
	 * receiver finds no entry for the rest.
	 */
	public final static String RANKING_ID = "RANKING_ID";
	public final static String GROUNP_ID = "GROUNP_ID";
	public final static String USER_ID = "USER_ID";
	public final static String PAGE = "PAGE";
	public final static String SCORE = "SCORE";
	public final static String SCORE_STR = "SCORE_STR";
	public final static String LAUNCH_URL = "launch_url";
	/**
	 * This is the key of the one Intent extra that carries the whole argument Bundle, and
	 * getIntent writes it.
	 */
	public final static String EXTRA_KEY = "RALNEVAN_API_CALL";
	public final static String OPEN_URL = "OPEN_URL";
	/**
	 * This boolean is put only by the two launchDashboardURL overloads that take launchMode; the
	 * Context-only overload leaves it out.
	 */
	public final static String LAUNCH_MODE = "LAUNCH_MODE";
	
	//launch dashboard
	public final static int SHOW_HOME_PAGE = 1;
	public final static int SHOW_GAME_PAGE = 2;
	public final static int SHOW_GAME_TOP_PAGE = 3;
	/**
	 * Each toolbar variant repeats the digit of its base page, so SHOW_GAME_TOP_PAGE 3 becomes 33
	 * and stays distinct from the single-digit codes.
	 */
	public final static int SHOW_GAME_TOP_PAGE_TOOLBAR = 33;
	public final static int SHOW_GAME_RANKING_PAGE = 4;
	public final static int SHOW_GAME_RANKING_PAGE_TOOLBAR = 44;
	public final static int SHOW_MSG_PAGE = 5; 
	public final static int SHOW_MSG_PAGE_TOOLBAR = 55;
	public final static int SHOW_USER_PAGE = 6;
	public final static int SHOW_PAGE = 7;
	public final static int SHOW_SAVE_FINISH_DATA_PAGE = 8;
	public final static int SHOW_DASHBOARD = 100;
	public final static int SHOW_LAUNCH_URL = 1000;
	public final static int SHOW_GROUP = 111;
	
	private static final String TAG = "RalnevanAPI";

	public static void launchDashboard(Activity activity,Context paramContext)
	{
		Bundle localBundle = new Bundle();
		localBundle.putInt(OPEN_URL, SHOW_DASHBOARD);
		activity.startActivity(getIntent(paramContext, localBundle));
	}
	
	/**
	 * Works like the four-argument overload but takes both the Activity and the application
	 * context from ActivityStorage's current activity. That call must yield a non-null Activity,
	 * or the next line throws NullPointerException.
	 */
	public static void launchDashboardURL(String link,boolean launchMode)
	{
		Activity activity = ActivityStorage.getInstance().getCurrent();
		Context paramContext=activity.getApplicationContext();
		Bundle localBundle = new Bundle();
		localBundle.putBoolean(LAUNCH_MODE, launchMode);
		localBundle.putInt(OPEN_URL, SHOW_LAUNCH_URL);
		localBundle.putString(LAUNCH_URL, link);
		activity.startActivity( getIntent(paramContext, localBundle));
	}
	
	public static void launchDashboardURL(Activity activity,Context paramContext,String link,boolean launchMode)
	{
		Bundle localBundle = new Bundle();
		localBundle.putBoolean(LAUNCH_MODE, launchMode);
		localBundle.putInt(OPEN_URL, SHOW_LAUNCH_URL);
		localBundle.putString(LAUNCH_URL, link);
		activity.startActivity( getIntent(paramContext, localBundle));
	}
	
	/**
	 * This overload is for callers that hold only a Context, and it sends no LAUNCH_MODE entry.
	 */
	public static void launchDashboardURL(Context paramContext,String link)
	{
		Bundle localBundle = new Bundle();
		localBundle.putInt(OPEN_URL, SHOW_LAUNCH_URL);
		localBundle.putString(LAUNCH_URL, link);
		Intent localIntent= getIntent(paramContext, localBundle);
		// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
		// Context; setFlags replaces any flags already on the intent, and getIntent sets none.
		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		paramContext.startActivity(localIntent);
	}
	
	public static void launchDashboardWithHomePage(Activity activity,Context paramContext)
	{
		Bundle localBundle = new Bundle();
		localBundle.putInt(OPEN_URL, SHOW_HOME_PAGE);
		activity.startActivity(getIntent(paramContext, localBundle));
	}
	
	public static void launchDashboardWithGroupToolbar(Activity activity,Context paramContext,String grounpid)
	{
		Bundle localBundle = new Bundle();		
		localBundle.putInt(OPEN_URL, SHOW_GROUP);
		localBundle.putString(GROUNP_ID, grounpid);
		activity.startActivity( getIntent(paramContext, localBundle));
	}	
	
	public static void launchDashboardWithGameTopPage(Activity activity,Context paramContext)
	{
		Bundle localBundle = new Bundle();
		localBundle.putInt(OPEN_URL, SHOW_GAME_TOP_PAGE);
		Intent lIntent = getIntent(paramContext, localBundle);
		// Logs the built intent before starting it, and it is the only launcher here that does so.
		MLog.i(TAG, "launchDashboardWithGameTopPage  intent: " + lIntent.toString());
		activity.startActivity(lIntent);
	}	
	
	public static void launchDashboardWithGameTopPageToolbar(Activity activity,Context paramContext)
	{
		Bundle localBundle = new Bundle();
		localBundle.putInt(OPEN_URL, SHOW_GAME_TOP_PAGE_TOOLBAR);
		activity.startActivity( getIntent(paramContext, localBundle));
	}	
	
	public static void launchMessagePage(Activity activity,Context paramContext)
	{
		Bundle localBundle = new Bundle();
		localBundle.putInt(OPEN_URL, SHOW_MSG_PAGE);
		activity.startActivity(getIntent(paramContext, localBundle));
	}
	
	public static void launchMessagePageToolbar(Activity activity,Context paramContext)
	{
		Bundle localBundle = new Bundle();
		localBundle.putInt(OPEN_URL, SHOW_MSG_PAGE_TOOLBAR);
		activity.startActivity( getIntent(paramContext, localBundle));
	}
	
	/**
	 * A null rankingid is still stored as an entry, so RANKING_ID is present in the Bundle with a
	 * null value.
	 */
	public static void launchDashboardWithGameRankingPage(Activity activity,Context paramContext,String rankingid)
	{
		
		Bundle localBundle = new Bundle();
		localBundle.putInt(OPEN_URL, SHOW_GAME_RANKING_PAGE);
		localBundle.putString(RANKING_ID, rankingid);
		activity.startActivity( getIntent(paramContext, localBundle));
	}

	public static void launchDashboardWithGameRankingPageToolbar(Activity activity,Context paramContext,String rankingid)
	{
		Bundle localBundle = new Bundle();
		localBundle.putInt(OPEN_URL, SHOW_GAME_RANKING_PAGE_TOOLBAR);
		localBundle.putString(RANKING_ID, rankingid);
		activity.startActivity( getIntent(paramContext, localBundle));
	}
	
	public static void launchDashboardWithUserPage(Activity activity,Context paramContext,String userid)
	{
		Bundle localBundle = new Bundle();
		localBundle.putInt(OPEN_URL, SHOW_USER_PAGE);
		localBundle.putString(USER_ID, userid);
		activity.startActivity( getIntent(paramContext, localBundle));
	}
	
	/**
	 * Reads the lowercase map keys "score" and "score_str" and copies them under SCORE and
	 * SCORE_STR. A missing key stores null, while a null map throws NullPointerException.
	 */
	public static void launchDashboardWithSaveFinishDataPage(Activity activity,Context paramContext,HashMap<String, String> paramHashMap)
	{
		String score = paramHashMap.get("score");
		String score_str = paramHashMap.get("score_str");
		Bundle localBundle = new Bundle();
		localBundle.putInt(OPEN_URL, SHOW_SAVE_FINISH_DATA_PAGE);
		localBundle.putString(SCORE, score);
		localBundle.putString(SCORE_STR, score_str);
		activity.startActivity(getIntent(paramContext, localBundle));
	}
	
	/**
	 * Package-private; it throws IllegalStateException for a Bundle without a page code, before
	 * any activity is started.
	 */
	static Intent getIntent(Context paramContext, Bundle paramBundle)
	{
		if (!paramBundle.containsKey(OPEN_URL))
	  	{
			throw new IllegalStateException("Bundle not contained OPEN_URL.");
	  	}

		// The class is named directly, so the intent resolves to RalnevanActivity whatever the
		// ACTION_VIEW action says.
		Intent localIntent = new Intent(paramContext, RalnevanActivity.class);
	    localIntent.setAction(Intent.ACTION_VIEW);
	    // The Bundle goes in as one nested extra, so the receiver reads it with
	    // getBundleExtra(EXTRA_KEY) and then looks up OPEN_URL inside it.
	    localIntent.putExtra(EXTRA_KEY, paramBundle);

	    return localIntent;

	}
	
}
