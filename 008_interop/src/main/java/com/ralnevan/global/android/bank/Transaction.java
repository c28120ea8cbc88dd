package com.ralnevan.global.android.bank;

/**
 * A result the SDK hands to the game; the interop proxies pass it through untouched.
 */
public class Transaction
{
}
