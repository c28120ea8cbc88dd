/*
 * Filters incoming XMPP packets down to notification IQs. A NotificationIQ whose child XML
 * contains the androidpn notification namespace goes to the static
 * ServiceManager.notificationListener, after the notification time is saved using the
 * XmppManager's context. Other packets are dropped after logging.
 */
package com.sydelix.androidpn.client;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/**
 * A class to listen for the specified XMPP packets.
 * 
 */
public class NotificationPacketListener implements PacketListener {

	private static final String LOGTAG = LogUtil
			.makeLogTag(NotificationPacketListener.class);

	private final XmppManager xmppManager;

	public NotificationPacketListener(XmppManager xmppManager) {
		this.xmppManager = xmppManager;
	}

	public void processPacket(Packet packet) {
		MLog.d(LOGTAG, "NotificationPacketListener.processPacket()...");
		MLog.d(LOGTAG, "packet.toXML()=" + packet.toXML());
		if (packet instanceof NotificationIQ) {
			NotificationIQ notification = (NotificationIQ)packet;
			if (notification.getChildElementXML().contains("androidpn:iq:notification")) {
                // When no listener is set, the packet is dropped and the stored notification time
                // is left unchanged.
                if(ServiceManager.notificationListener != null){
                	Utility.saveNotificationTime(xmppManager.getContext());
                	ServiceManager.notificationListener.processPacket(notification);
                }
			}
		}
	}

}
