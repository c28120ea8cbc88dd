/*
 * Shows queued remote notifications one at a time as popup banners over the current activity.
 * Payloads are added with offer, and scheduleView starts a timer task that sleeps PERIOD and then
 * posts to mHandler whether anything is queued while the root activity is not paused. The handler
 * dismisses the previous popup, then either shows the next payload through displayView or cancels
 * and replaces the timer, so polling stops until scheduleView is called again. Showing and
 * clicking a banner are each reported on a separate thread.
 */
package com.sydelix.androidpn.client;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.social.common.RemoteNotificationPayload;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NotifacationQueue {

	private static NotifacationQueue queue = null;
	private static final String TAG = "NotifacationQueue";
	private static final int NO_NOTIFACATION = 0;
	private static final int NOTIFACATION = 1;
	private ConcurrentLinkedQueue<RemoteNotificationPayload> notifacationStr = null;
	private Activity activity;
	
	/**
	 * Default period time
	 */
	private static final int PERIOD = 3000;
	
	private Timer timer ;

	private PopupWindow mPopupWindow;
	
	private NotifacationQueue() {
		notifacationStr = new ConcurrentLinkedQueue<RemoteNotificationPayload>();
		timer = new Timer();	
	}
	/**
	 * Lazily created without locking; the Handler field is built with the first instance and binds
	 * to that thread's Looper, so the first call belongs on the main thread.
	 */
	public static NotifacationQueue getInstance() {
		if (queue == null) {
			queue = new NotifacationQueue();
		}
		return queue;
	} 

	public void offer(RemoteNotificationPayload payload) {
		notifacationStr.offer(payload);
	}
	public void scheduleView() {
		// Starts at once and repeats every PERIOD ms, but each run sleeps PERIOD before checking,
		// so the first check comes about 3000 ms after scheduling.
		timer.schedule(new initPopupWindow(), 0, PERIOD);
	}
	public void clear() {
		// A cancelled Timer accepts no new tasks, so it is replaced so that scheduleView can start
		// again.
		timer.cancel();
		timer = new Timer();
		if (mPopupWindow != null)
			mPopupWindow.dismiss();
		mPopupWindow = null;
	}
	private class initPopupWindow extends TimerTask {
		@Override
		public void run() {
			try {
				Thread.sleep(PERIOD);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Message message = new Message();
			// Captures the current activity for displayView, which runs later on the handler's
			// thread.
			activity = Ralnevan.getCurrentActivity();
			synchronized (notifacationStr) {
				if (notifacationStr.size() > 0 && !Ralnevan.isRootActivityPaused()) {
					message.what = NOTIFACATION;
				} else {
					message.what = NO_NOTIFACATION;
				}
			}
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Display notifacationss.
	 * 
	 */
	private synchronized void displayView() {
		if (!Ralnevan.isRootActivityPaused()) {
			WindowManager manage = activity.getWindowManager();
			Display display = manage.getDefaultDisplay();

			int width = display.getWidth();
			
			// Peeks first so an empty queue returns before any view is inflated.
			final RemoteNotificationPayload payLoad = notifacationStr.peek();

			
			if (payLoad == null)
				return;

			final RemoteNotificationPayload payload = notifacationStr.poll();

			LayoutInflater mLayoutInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View popupwindow = mLayoutInflater.inflate(RalnevanResource
					.getInstance().layout.get("notification_popup"), null);

			Button button = (Button) popupwindow.findViewById(RalnevanResource
					.getInstance().id.get("message"));
			button.setText(payload.getMessage());
			// Example: a 720-pixel-wide display gives a 480-pixel button.
			button.setWidth(width * 2 / 3);
			
			mPopupWindow = new PopupWindow(popupwindow,
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

			mPopupWindow.setAnimationStyle(RalnevanResource.getInstance().style.get("notification_popup_anim"));

			Rect frame = new Rect();  
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

			// The top of the visible frame is the status bar height, so the banner sits just below
			// it at the top right.
			int statusBarHeight = frame.top;  

			try {
				mPopupWindow.showAtLocation(activity.getWindow().getDecorView(),
						Gravity.RIGHT|Gravity.TOP, 0, statusBarHeight);
				final String id = payload.getId();
				new Thread(){
					public void run() {
						NotificationCountRecord.requestNotificationBarShowed(id);
					};
				}.start();

			} catch (IllegalArgumentException e) {
			}

			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
					String openurl = (String) payload.getExtras().get("_mUrl");
					if(openurl != null)
						LaunchDashBoardItem.launchDashboardURL(openurl, false);
					final String id = payload.getId();
					new Thread(){
						public void run() {
							NotificationCountRecord.requestNotificationBarClicked(id);
						};
					}.start();
				}
			});
		}
	}
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(mPopupWindow != null){
				try {
					mPopupWindow.dismiss();
				}catch (IllegalArgumentException e) {
				}
			}
			
			switch (msg.what) { 
			// 0 is NO_NOTIFACATION and stops polling; 1 is NOTIFACATION and shows the next banner.
			case 0:
				timer.cancel();
				timer = new Timer();
				break;
			case 1:
				displayView();
				break;
			default:
				break;
			}
		}
	};

}
