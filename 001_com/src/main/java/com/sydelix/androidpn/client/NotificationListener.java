/*
 * Callback for notification IQs forwarded by NotificationPacketListener.
 */
package com.sydelix.androidpn.client;

/**
 * Receives notification packets.
 * 
 */
public interface NotificationListener  {

	public void processPacket(NotificationIQ notification);
	
}
