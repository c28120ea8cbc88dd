package com.sydelix.androidpn.client;

/**
 * A thread class for reconnecting to the Notification server.
 */
public class ReconnectionThread extends Thread {

	private static final String LOGTAG = LogUtil.makeLogTag(ReconnectionThread.class);

	private final XmppManager xmppManager;

	private int waiting;

	ReconnectionThread(XmppManager xmppManager) {
		this.xmppManager = xmppManager;
		this.waiting = 0;
	}

	@Override
	public void run() {
		MLog.d(LOGTAG, "ReconnectionThread--run");
		int counter = 0;
		int breakcounter = 0;
		try {
			while (!isInterrupted()) {
				MLog.d(LOGTAG, "Trying to reconnect in " + waiting() + " seconds:" + Thread.currentThread().getId());
				Thread.sleep(waiting() * 1000L);

				// counter goes up after each sleep, so connect runs at most eight times. The ninth
				// wake-up ends the thread without connecting.
				if (++counter > 8) {
					break;
				}

				// stop after the connection was found not to need reconnection more than twice
				if (!xmppManager.isNeedReconnection()) {
					breakcounter++;
					MLog.d(LOGTAG, "Break ReconnectionThread" + breakcounter);
					// breakcounter counts every time no reconnection was needed, not consecutive
					// ones. The first two still go on to connect; the third ends the loop.
					if (breakcounter > 2) {
						break;
					}
				}

				xmppManager.connect();
				this.waiting++;
			}
		} catch (final InterruptedException e) {
			xmppManager.getHandler().post(new Runnable() {
				public void run() {
					xmppManager.getConnectionListener().reconnectionFailed(e);
				}
			});

		}

	}

	/**
	 * Returns the number of seconds until the next reconnection attempt.
	 */
	private int waiting() {
		// waiting goes up once per connect, starting at 0. The nine sleeps are therefore 10, 10,
		// 10, 60, 60, 60, 600, 600 and 1800 seconds.
		if (waiting > 7) {
			return 1800;
		} else if (waiting > 5) {
			return 600;
		} else if (waiting > 2) {
			return 60;
		} else {
			return 10;
		}
	}
}
