/*
 * A singleton queue of remote notification payloads, shown one at a time as a popup just below the
 * status bar. scheduleView starts a repeating TimerTask; each run sleeps three seconds, then posts
 * NOTIFACATION or NO_NOTIFACATION to mHandler. The handler dismisses any current popup, then
 * either shows the next payload or stops the timer. displayView reports "showed" for CN and wires
 * the button to open the payload's URL and report "clicked". clear stops polling and removes the
 * popup.
 */
package com.sydelix.androidpn.client;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.PreferencesUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/*******
 * manage all notifications 
 *
 */
public class NotifacationQueue {
	private static final String TAG = "NotifacationQueue";
	/**
	 * 30*100 = 3000 ms. Timer runs its tasks on a single thread, so the three-second sleep inside
	 * run must end before the next run can start.
	 */
	private static final int PERIOD = (30*100);
	private static final int NO_NOTIFACATION = 0x00;
	private static final int NOTIFACATION = 0x01;
	private static NotifacationQueue queue = null;
	private Queue<RemoteNotificationPayload> notifacationStr = null;

	private Timer timer = null;
	private Activity activity = null;

	private PopupWindow mPopupWindow;
	private NotifacationQueue() {

		notifacationStr = new LinkedList<RemoteNotificationPayload>();
		timer = new Timer();
	}

	public static synchronized NotifacationQueue getInstance() {
		if (queue == null)
			queue = new NotifacationQueue();
		return queue;
	}
	
	public void offer(RemoteNotificationPayload msg) {
		notifacationStr.offer(msg);
	}


	/**
	 * Each call adds another periodic task to the current timer. clear and the empty-queue branch
	 * replace the timer, because a cancelled Timer rejects new tasks.
	 */
	public synchronized void scheduleView() {
		timer.schedule(new initPopupWindow(), 0, PERIOD);
	}

	public void clear() {
		// A fresh Timer is created after cancel so that a later scheduleView can still schedule
		// work.
		timer.cancel();
		timer = new Timer();

		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			try {				
				mPopupWindow.dismiss();	
			} catch (IllegalArgumentException e) {
				// the activity may already be detached from the window
			} catch (BadTokenException e) {
			} catch (IllegalStateException e) {
			}				
		}
		mPopupWindow = null;
	}

	private class initPopupWindow extends TimerTask {
		@Override
		public void run() {
			try {
				Thread.sleep(3 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
				
			Message msg = new Message();
			// The activity is captured here on the timer thread and used later by displayView on
			// the handler's thread.
			activity = Ralnevan.getCurrentActivity();
			
			synchronized (notifacationStr) {
				// A popup is requested only while payloads are waiting and the root activity is
				// not paused. Otherwise the handler stops the timer.
				if (notifacationStr.size() > 0
						&& !Ralnevan.isRootActivityPaused()) {
					msg.what = NOTIFACATION;
				} else
					msg.what = NO_NOTIFACATION;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that first calls getInstance. That
	 * call must come from a thread with a Looper, normally the main thread, since the popup work
	 * runs in handleMessage.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The previous popup is dismissed on every tick, so at most one popup is visible at a
			// time.
			if (mPopupWindow != null)
				try {
					mPopupWindow.dismiss();
				} catch (IllegalArgumentException e) {
				} catch (BadTokenException e) {
				}
			switch (msg.what) {
			case NO_NOTIFACATION:
				timer.cancel();
				timer = new Timer();
				break;
			case NOTIFACATION:
				displayView();
				break;
			default:
				break;
			}
		}
	};

	RemoteNotificationPayload payload = null;

	private void displayView() {

		// The pause state is checked again because it can change between the timer's check and the
		// handler running.
		if (!Ralnevan.isRootActivityPaused()) {
			WindowManager manage = activity.getWindowManager();
			RalnevanResource R = RalnevanResource.getInstance();
			final Display display = manage.getDefaultDisplay();
			int width = display.getWidth(); 
			synchronized (notifacationStr) {				
				payload = notifacationStr.poll();
			}
			// The queue may have been drained between the size check and this poll.
			if (payload == null)
				return;
			final View popupwindow = R.getLayoutForView("ralnevan_notification_popup");
			Button button = (Button) popupwindow.findViewById(R.getId("message"));
			if (payload != null) {
				button.setText(payload.getMessage());
			}
			else {
				MLog.e(TAG, "payload is null ");
			}

			// Two thirds of the display width; for example, 1080 px gives a 720 px button.
			button.setWidth(2 * width / 3);

			mPopupWindow = new PopupWindow(popupwindow,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopupWindow.setAnimationStyle(R.getStyle("mbga_notification_popup_anim"));

			// show the popup just below the status bar
			Rect r = new Rect();
			activity.getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(r);
			// The top of the visible display frame sits below the status bar, so using it as the y
			// offset places the popup under the bar.
			int statusBarHeight = r.top;

			try {
				try {
					mPopupWindow.showAtLocation(activity.getWindow()
							.getDecorView(), Gravity.TOP | Gravity.RIGHT, 0,
							statusBarHeight);
				} catch (BadTokenException bte) {
					bte.printStackTrace();
				}

				/**
				 * Send a notification showed request to server of CN
				 * 
				 */
				final String id = payload.getId();
				PreferencesUtils pUtils = new PreferencesUtils(activity);
				Region region = Region.fromString(pUtils.getCommonString("XMPP_REGION"));
				if(region == Ralnevan.Region.CN)
				{
					Thread t = new Thread() {
						@Override
						public void run() {
							// Only a non-empty all-digit id is reported. The request runs on its
							// own thread because requestUrl performs blocking network IO.
							if(id!=null && !TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id))
								NotificationCountRecord.requestNotificationBarShowed(id);
						}
					};
					t.start();
				}
				
			} catch (IllegalArgumentException e) {
				// the activity may already be detached from the window
				e.printStackTrace();
			}
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = Ralnevan.getCurrentActivity();
					if (activity != null) {
						if (mPopupWindow.isShowing()){
							mPopupWindow.dismiss();
						}
					}	
					// The URL is read from the shared payload field when the button is clicked,
					// not when the popup was built.
					String url = (String)payload.getExtras().get("_mUrl");
					if(url!=null)
						LaunchDashBoardItem.launchDashboardURL(url,false);
					
					final String id = payload.getId();
					Thread t = new Thread() {
						@Override
						public void run() {
							if(id!=null && !TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id))
								NotificationCountRecord.requestNotificationBarClicked(id);
						}
					};
					t.start();					
				}
			});

		}

	}
}
