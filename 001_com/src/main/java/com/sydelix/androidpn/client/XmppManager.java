/*
 * Keeps one XMPP connection to the push server, using the host, port, cookie domain and app id
 * read from the "client_preferences" store when the manager is built. connect() opens a connection
 * that requires TLS and has SASL turned off, and registers the NotificationIQ provider. It then
 * logs in with the username and cookie that Utility returns for this manager and attaches the
 * connection listener and a NotificationIQ packet listener. A failed login, or a connection closed
 * on error, starts a ReconnectionThread. disconnect() stops that thread and drops the connection.
 * connect, disconnect and startReconnectionThread are synchronized on the manager, so they never
 * run at the same time.
 */
package com.sydelix.androidpn.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * This class is to manage the XMPP connection between client and server: it logs in as
 * "<appId>,<SP_LOGIN>" with the settings that ServiceManager saved, and hands the notification
 * packets to NotificationPacketListener.
 */
public class XmppManager {

	private static final String LOGTAG = LogUtil.makeLogTag(XmppManager.class);

	private static final String XMPP_RESOURCE_NAME = "AndroidpnClient";

	private Context context;

	private String xmppHost;

	private int xmppPort;

	private String cookieDomain;

	private String appId;

	private XMPPConnection connection;

	/**
	 * Bound to the looper of the thread that builds the manager, so work posted through getHandler
	 * runs on that thread.
	 */
	private Handler handler = new Handler();

	private ReconnectionThread reconnection;

	private ConnectionListener connectionListener = new ConnectionListener() {
		public void connectionClosed() {
			MLog.d(LOGTAG, "connectionClosed()...");
		}

		public void connectionClosedOnError(Exception e) {
			MLog.d(LOGTAG, "connectionClosedOnError()...");
			// Only a close caused by an error starts a reconnection; a normal close just logs.
			startReconnectionThread();
		}

		public void reconnectingIn(int seconds) {
			MLog.d(LOGTAG, "reconnectingIn()...");
		}

		public void reconnectionSuccessful() {
			MLog.d(LOGTAG, "reconnectionSuccessful()...");
		}

		public void reconnectionFailed(Exception e) {
			MLog.d(LOGTAG, "reconnectionFailed()...");
		}
	};

	public XmppManager(NotificationService notificationService) {
		context = notificationService;
		// When a key is missing, the defaults are localhost:5222 with an empty cookie domain and
		// app id.
		SharedPreferences sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		xmppHost = sharedPrefs.getString("XMPP_HOST", "localhost");
		xmppPort = sharedPrefs.getInt("XMPP_PORT", 5222);
		cookieDomain = sharedPrefs.getString("XMPP_COOKIE_DOMAIN", "");
		appId = sharedPrefs.getString("XMPP_APPID", "");
	}

	public Context getContext() {
		return context;
	}

	public String getCookieDomain() {
		return cookieDomain;
	}

	public String getAppId() {
		return appId;
	}

	public Handler getHandler() {
		return handler;
	}

	public ConnectionListener getConnectionListener() {
		return connectionListener;
	}

	public boolean isNeedReconnection() {
		// True both when there is no connection and when a connection is open but not logged in,
		// so connect returns at once only for an authenticated connection.
		return connection == null || !connection.isAuthenticated();
	}

	/**
	 * Connects and logs in; blocks, so it runs off the main thread.
	 */
	public synchronized void connect() {
		if (!isNeedReconnection()) {
			return;
		}
		try {
			// An open but unauthenticated connection is reused and only logs in again; otherwise a
			// new connection is built and opened.
			if (connection == null || !connection.isConnected()) {
				ConnectionConfiguration config = new ConnectionConfiguration(xmppHost, xmppPort);
				config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
				config.setSASLAuthenticationEnabled(false);
				connection = new XMPPConnection(config);
				connection.connect();
				// The provider is registered on the process-wide ProviderManager, so elements with
				// this name and namespace are parsed as NotificationIQ, the type the
				// PacketTypeFilter below matches.
				ProviderManager.getInstance().addIQProvider(NotificationIQ.ELEMENT_NAME, NotificationIQ.NAMESPACE, NotificationIQ.class);
			}
			connection.login(Utility.getLoginUsername(this), Utility.getLoginCookie(this), XMPP_RESOURCE_NAME);
			connection.addConnectionListener(connectionListener);
			connection.addPacketListener(new NotificationPacketListener(this), new PacketTypeFilter(NotificationIQ.class));
			MLog.i(LOGTAG, "Logged in successfully");
		} catch (XMPPException e) {
			MLog.e(LOGTAG, "XMPP connection failed: " + e.getMessage());
			// Only XMPPException is caught here; any other exception reaches the caller and starts
			// no reconnection.
			startReconnectionThread();
		}
	}

	public synchronized void disconnect() {
		MLog.d(LOGTAG, "disconnect()...");
		if (reconnection != null) {
			reconnection.interrupt();
			reconnection = null;
		}
		if (connection != null) {
			// The listener is removed before the close, so this deliberate disconnect does not
			// reach connectionClosedOnError and start a reconnection.
			connection.removeConnectionListener(connectionListener);
			connection.disconnect();
			connection = null;
		}
	}

	/**
	 * Logs in again, with the login cookie of now.
	 */
	public void reregisterAccount() {
		// Runs on a new thread because connect blocks on the network; disconnect first, so connect
		// builds a new connection and logs in again.
		new Thread() {
			@Override
			public void run() {
				disconnect();
				connect();
			}
		}.start();
	}

	private synchronized void startReconnectionThread() {
		// At most one reconnection thread is alive at a time; a finished one is replaced by a new
		// one.
		if (reconnection == null || !reconnection.isAlive()) {
			reconnection = new ReconnectionThread(this);
			reconnection.start();
		}
	}
}
