/*
 * Declares seven single-method callbacks, one for each Leaderboard call, and every one takes
 * SimpleAPIStatus, so none can report a cancel. Results are a single GameLeaderboard, a List of
 * GameLeaderboard, a single Score or a List of Score.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

/**
 * The completion callbacks of the Leaderboard calls: each reports the call's status and error, then its results if it has any.
 */
public class Leaderboard
{
    public interface IGetLeaderboardCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, GameLeaderboard result);
    }

    public interface IGetLeaderboardsCallback
    {
        /**
         * Both this and the next callback get a List of GameLeaderboard, although they belong to
         * different calls.
         */
        void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> result);
    }

    public interface IGetAllLeaderboardsCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> result);
    }

    public interface IGetScoresCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, List<Score> result);
    }

    public interface IGetScoreCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, Score result);
    }

    public interface IUpdateCurrentUserScoreCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, Score result);
    }

    public interface IDeleteCurrentUserScoreCallback
    {
        /**
         * The only callback here with no result: a deletion reports just its status and its Error.
         */
        void onComplete(SimpleAPIStatus status, Error error);
    }
}
