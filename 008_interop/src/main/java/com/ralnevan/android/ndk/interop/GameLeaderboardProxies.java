/*
 * Carries leaderboard results from Leaderboard callbacks back into native code. Each nested proxy
 * implements one Leaderboard callback interface and keeps the two long values it was constructed
 * with. In onComplete it passes them unchanged to a static native method, together with the
 * status, error and any result it received. Whoever builds a proxy chooses the two longs; Java
 * never reads or changes them, so they only round-trip to the native side. The proxies share no
 * state with each other.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Leaderboard;

/**
 * Has no instance state. Each proxy pairs with the native method declared right after it, and the
 * seven pairs differ only in interface and in the result they carry.
 */
public class GameLeaderboardProxies {

	/**
	 * Adapts IGetLeaderboardCallback for a single GameLeaderboard; every onComplete call forwards
	 * the same two stored longs, however many times it fires.
	 */
	public static class getLeaderboardForIdCallback_Proxy implements Leaderboard.IGetLeaderboardCallback {
		private static final String TAG = "getLeaderboardForIdCallback_Proxy";

		/**
		 * Stores both values verbatim with no validation, so zero or any other long is accepted
		 * and later forwarded as is.
		 */
		public getLeaderboardForIdCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		/**
		 * Runs on whatever thread invokes the callback and adds no null checks, so a null error or
		 * result reaches the native method as a null reference.
		 */
		public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, GameLeaderboard result) {
			getLeaderboardForIdCallback(pCallback, pResult, status, error, result);
		}
		
		/**
		 * Set only in the constructor and read only when forwarding.
		 */
		private long pCallback;
		private long pResult;
	}

	/**
	 * Bound through JNI; calling it before a native implementation is registered throws
	 * UnsatisfiedLinkError, which would propagate out of onComplete.
	 */
	public static native void getLeaderboardForIdCallback(
			final long pCallback, final long pResult,
			final SimpleAPIStatus status,
			final com.ralnevan.global.android.lang.Error error,
			final GameLeaderboard result);

	/**
	 * Batch variant: the List reference is passed through, not copied, so its size and order are
	 * whatever the caller of onComplete supplied, empty included.
	 */
	public static class getLeaderboardsForIdsCallback_Proxy implements Leaderboard.IGetLeaderboardsCallback {
		private static final String TAG = "getLeaderboardsForIdsCallback_Proxy";

		public getLeaderboardsForIdsCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, java.util.List<GameLeaderboard> result) {
			getLeaderboardsForIdsCallback(pCallback, pResult, status, error, result);
		}
		
		private long pCallback;
		private long pResult;
	}

	public static native void getLeaderboardsForIdsCallback(
			final long pCallback, final long pResult,
			final SimpleAPIStatus status,
			final com.ralnevan.global.android.lang.Error error,
			final java.util.List<GameLeaderboard> result);

	/**
	 * Same onComplete signature as the batch proxy above, but bound to
	 * IGetAllLeaderboardsCallback, so the two are not interchangeable.
	 */
	public static class getAllLeaderboardsCallback_Proxy implements Leaderboard.IGetAllLeaderboardsCallback {
		private static final String TAG = "getAllLeaderboardsCallback_Proxy";

		public getAllLeaderboardsCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, java.util.List<GameLeaderboard> result) {
			getAllLeaderboardsCallback(pCallback, pResult, status, error, result);
		}
		
		private long pCallback;
		private long pResult;
	}

	public static native void getAllLeaderboardsCallback(
			final long pCallback, final long pResult,
			final SimpleAPIStatus status,
			final com.ralnevan.global.android.lang.Error error,
			final java.util.List<GameLeaderboard> result);

	/**
	 * Carries a List of Score rather than GameLeaderboard; the forwarding is otherwise identical.
	 */
	public static class getScoresForLeaderboardCallback_Proxy implements Leaderboard.IGetScoresCallback {
		private static final String TAG = "getScoresForLeaderboardCallback_Proxy";

		public getScoresForLeaderboardCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, java.util.List<Score> result) {
			getScoresForLeaderboardCallback(pCallback, pResult, status, error, result);
		}
		
		private long pCallback;
		private long pResult;
	}

	public static native void getScoresForLeaderboardCallback(
			final long pCallback, final long pResult,
			final SimpleAPIStatus status,
			final com.ralnevan.global.android.lang.Error error,
			final java.util.List<Score> result);

	/**
	 * Single-Score variant. Its onComplete matches the update proxy below, but each implements a
	 * different interface and calls a different native method.
	 */
	public static class getScoreForLeaderboardCallback_Proxy implements Leaderboard.IGetScoreCallback {
		private static final String TAG = "getScoreForLeaderboardCallback_Proxy";

		public getScoreForLeaderboardCallback_Proxy(long pCallback, long pResult) {
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Score result) {
			getScoreForLeaderboardCallback(pCallback, pResult, status, error, result);
		}
		
		private long pCallback;
		private long pResult;
	}

	public static native void getScoreForLeaderboardCallback(
			final long pCallback, final long pResult,
			final SimpleAPIStatus status,
			final com.ralnevan.global.android.lang.Error error,
			final Score result);

    public static class updateCurrentUserScoreForLeaderboardCallback_Proxy implements Leaderboard.IUpdateCurrentUserScoreCallback {
        private static final String TAG = "updateCurrentUserScoreForLeaderboardCallback_Proxy";

        public updateCurrentUserScoreForLeaderboardCallback_Proxy(long pCallback, long pResult) {
            this.pCallback = pCallback;
            this.pResult = pResult;
        }

        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Score result) {
            updateCurrentUserScoreForLeaderboardCallback(pCallback, pResult, status, error, result);
        }

        private long pCallback;
        private long pResult;
    }

    public static native void updateCurrentUserScoreForLeaderboardCallback(
            final long pCallback, final long pResult,
            final SimpleAPIStatus status,
            final com.ralnevan.global.android.lang.Error error,
            final Score result);

    /**
     * The only leaderboard proxy without a result parameter, so its native method takes four
     * arguments instead of five.
     */
    public static class deleteCurrentUserScoreForLeaderboardCallback_Proxy implements Leaderboard.IDeleteCurrentUserScoreCallback {
        private static final String TAG = "deleteCurrentUserScoreForLeaderboardCallback_Proxy";

        public deleteCurrentUserScoreForLeaderboardCallback_Proxy(long pCallback, long pResult) {
            this.pCallback = pCallback;
            this.pResult = pResult;
        }

        public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
            deleteCurrentUserScoreForLeaderboardCallback(pCallback, pResult, status, error);
        }

        private long pCallback;
        private long pResult;
    }

    public static native void deleteCurrentUserScoreForLeaderboardCallback(
            final long pCallback, final long pResult,
            final SimpleAPIStatus status,
            final com.ralnevan.global.android.lang.Error error);
}
