/*
 * Empty class in the interop package; it declares no fields or methods.
 */
package com.ralnevan.android.ndk.interop;

public class AnalyticsProxies {
}
