package com.ralnevan.global.android.data;

/**
 * A result the SDK hands to the game; the interop proxies pass it through untouched.
 */
public class GameLeaderboard
{
}
