/*
 * Declares no fields, methods or nested types; the class body is empty.
 */
package com.ralnevan.android.ndk.interop;

public class RemoteNotificationPayloadProxies {
}
