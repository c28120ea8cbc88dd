/*
 * Keeps a process-wide FIFO of push payloads and shows them one at a time as a popup at the top
 * right of the current activity. scheduleView starts a timer that fires at once and then every
 * PERIOD ms. Each tick that finds the root activity not paused posts a message to mHandler, which
 * dismisses the previous popup and displays the next payload. An empty queue cancels the timer and
 * replaces it, so scheduleView can restart the cycle. Showing and clicking a popup each report the
 * payload id through NotificationCountRecord on a new thread.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.social.common.RemoteNotificationPayload;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 接收到的推送信息排队，然后在Handler当中显示
 * 
 */
public class NotifacationQueue {

	private static final String TAG = NotifacationQueue.class.getSimpleName();

	/**
	 * displayView polls this queue while holding the queue's own lock.
	 */
	private Queue<RemoteNotificationPayload> notifacationStr;
	private Timer timer;// 每3秒显示通知信息
	/**
	 * True while no task is scheduled. scheduleView checks it so repeated calls do not stack
	 * tasks, and displayView sets it again when the queue runs dry.
	 */
	private boolean isTimerCancel = true;
	private static final int NOTIFACATION = 1;
	/**
	 * Milliseconds between ticks. With three queued payloads they appear about 0, 3 and 6 seconds
	 * after scheduleView, and the empty poll at 9 seconds stops the timer.
	 */
	private static final int PERIOD = 3000;
	private static NotifacationQueue queue = null;

	private NotifacationQueue() {
		notifacationStr = new LinkedList<RemoteNotificationPayload>();
		timer = new Timer();
		isTimerCancel = true;
	}

	public static synchronized NotifacationQueue getInstance() {
		if (queue == null) {
			queue = new NotifacationQueue();
		}
		return queue;
	}

	/**
	 * Only enqueues; nothing is shown until scheduleView starts the timer.
	 */
	public void offer(RemoteNotificationPayload payload) {
		notifacationStr.offer(payload);
	}

	public void scheduleView() {
		if (isTimerCancel) {
			// A cancelled java.util.Timer cannot be scheduled again, which is why displayView
			// creates a fresh Timer before resetting the flag.
			timer.schedule(new initPopupWindow(), 0, PERIOD);
			isTimerCancel = false;
		}
	}

	/**
	 * Dismissal errors from a popup whose window is gone are swallowed. The field is cleared
	 * either way.
	 */
	public void clear() {
		if (mPopupWindow != null) {
			try {
				mPopupWindow.dismiss();
			} catch (IllegalArgumentException e) {
				
			} catch (WindowManager.BadTokenException e) {
				
			} catch (IllegalStateException e) {
				
			}
		}
		mPopupWindow = null;
	}

	private class initPopupWindow extends TimerTask {

		@Override
		public void run() {
			Message message = new Message();
			// Captures the current activity on the timer thread; displayView uses it later on the
			// handler's thread.
			activity = Ralnevan.getCurrentActivity();

			synchronized (notifacationStr) {
				// While the root activity is paused no message is sent, so payloads stay queued
				// and the timer keeps ticking.
				if (Ralnevan.isRootActivityPaused() == false) {
					message.what = NOTIFACATION;
					mHandler.sendMessage(message);
				}
			}
		}
	}

	private PopupWindow mPopupWindow;
	private Activity activity;

	/**
	 * The Handler binds to the looper of the thread that first calls getInstance, so popups are
	 * built on that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFACATION:
				// The previous popup is dismissed first, so at most one is on screen.
				clear();
				displayView();
				break;
			default:
				break;
			}
		}
	};

	RemoteNotificationPayload payload = null;

	@SuppressWarnings("deprecation")
	private void displayView() {
		
		// Checked again because the pause state can change between the timer tick and this handler
		// call.
		if (Ralnevan.isRootActivityPaused()){
			return;
		}

		WindowManager manage = activity.getWindowManager();
		RalnevanResource R = RalnevanResource.getInstance();
		Display display = manage.getDefaultDisplay();
		int width = display.getWidth();// 获取屏幕宽度

		synchronized (notifacationStr) {
			payload = notifacationStr.poll();
		}

		LayoutInflater mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupwindow = mLayoutInflater.inflate(R.layout.get("ralnevan_notification_popup"),null);
		Button button = (Button) popupwindow.findViewById(R.id.get("message"));
		
		// An empty queue ends the cycle. The timer is cancelled, replaced and flagged so
		// scheduleView can start it again, and the view inflated above is discarded.
		if (payload == null) {
			MLog.e(TAG, "payload is null ");
			timer.cancel();
			timer = new Timer();
			isTimerCancel = true;
			return;
		}
		button.setText(payload.getMessage());
		// The button takes two thirds of the screen width: 720 pixels on a 1080-pixel display.
		button.setWidth(2 * width / 3);

		mPopupWindow = new PopupWindow(popupwindow,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setAnimationStyle(R.style.get("ralnevan_notification_popup_anim"));

		Rect frame = new Rect();
		 activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The top of the visible display frame becomes the y offset, so the popup sits just below
		// that edge.
		int statusBarHeight = frame.top;
		try {
			try {
				mPopupWindow.showAtLocation(activity.getWindow().getDecorView(),Gravity.TOP | Gravity.RIGHT, 0, statusBarHeight);
			}catch(WindowManager.BadTokenException bte){
				bte.printStackTrace();
			}
			// The id "_id" is not reported as shown. Other ids are sent on a new thread so the
			// HTTP call does not run on the handler's thread.
			final String id = payload.getId();
			new Thread(){
				public void run(){
					  if(!id.equals("_id")){
						  NotificationCountRecord.requestNotificationBarShowed(id);
					  }
				}	
			}.start();
			
		} catch (IllegalArgumentException e) {
			
		}
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				// When the payload has an "_mUrl" extra, that URL is opened as a dashboard URL
				// after the popup closes.
				String url = (String) payload.getExtras().get("_mUrl");
				if (url != null) {
					LaunchDashBoardItem.launchDashboardURL(url, false);
				}
				// The click is reported on a new thread, like the shown report.
				final String id = payload.getId();
				new Thread(){
					public void run(){
						NotificationCountRecord.requestNotificationBarClicked(id);
					}
				}.start();
			}
		});
	}
}
