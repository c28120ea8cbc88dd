/*
 * Stand-in for Unity's player (com.unity3d.player.UnityPlayer, shipped in Unity's classes.jar and
 * not available here): UnitySendMessage only records the messages, oldest first.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	/** Each message as {gameObject, method, message}. */
	public static final List<String[]> messages = new ArrayList<String[]>();

	/**
	 * Unity calls the named object's method; this stub only records it.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		messages.add(new String[] {gameObject, method, message});
	}
}
