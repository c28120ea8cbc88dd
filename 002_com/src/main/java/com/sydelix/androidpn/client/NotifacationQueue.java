/*
 * Keeps a process-wide queue of push payloads and shows them one at a time as a popup at the top
 * right of the current activity. scheduleView starts a timer task that fires at once and then
 * every PERIOD; each run first sleeps PERIOD, then tells mHandler whether a payload is waiting and
 * the root activity is not paused. The handler dismisses any popup already showing, then either
 * stops the timer or calls displayView to show the next payload. Showing a payload and clicking it
 * each start a background thread that reports the payload id to NotificationCountRecord.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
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

public class NotifacationQueue {

	/**
	 * Created lazily by the first getInstance call and shared by every later caller.
	 */
	private static NotifacationQueue queue = null;

	/**
	 * Pending payloads in arrival order: offer appends at the tail and displayView takes from the
	 * head.
	 */
	private Queue<RemoteNotificationPayload> notifacationStr;
	
	private Timer timer;
	
	private static final String TAG = "NotifacationQueue";
	
	/**
	 * 3000 ms, used both as the timer period and as the sleep at the start of each run, so the
	 * first check comes about three seconds after scheduleView.
	 */
	private static final int PERIOD = 3 * 1000;

	private PopupWindow mPopupWindow;
	
	/**
	 * Set by each timer run on the timer thread and read later by displayView on the handler's
	 * thread.
	 */
	private Activity activity;

	/**
	 * Values of Message.what passed from the timer task to mHandler.
	 */
	private static final int NO_NOTIFACATION = 0;
	private static final int NOTIFACATION = 1;

	
	private NotifacationQueue(){
		notifacationStr = new LinkedList<RemoteNotificationPayload>();
		timer = new Timer();
	}

	/**
	 * mHandler is built in the constructor's field initialisers with the no-argument Handler
	 * constructor, so the first call must come from a thread with a Looper.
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

	/**
	 * A cancelled Timer cannot take new tasks, which is why clear and the NO_NOTIFACATION branch
	 * swap in a fresh Timer so this can be called again.
	 */
	public void scheduleView(){
		timer.schedule(new initPopupWindow(),0, PERIOD);
	}
	
	/**
	 * Stops any pending runs and closes the popup; payloads still queued stay queued for the next
	 * scheduleView.
	 */
	public void clear(){
		timer.cancel();
		timer = new Timer();
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
		mPopupWindow = null;
	}
	
	private class initPopupWindow extends TimerTask {
		public void run() {
			try {
				// Because the sleep equals the period, messages reach the handler about every
				// three seconds, and each popup stays up until the next one.
				Thread.sleep(PERIOD);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Message message = new Message();
			activity = Ralnevan.getCurrentActivity();
			// The queue size and the paused state are read on the timer thread; displayView checks
			// the paused state again before showing anything.
			if (notifacationStr.size() > 0 && !Ralnevan.isRootActivityPaused()) {
				message.what = NOTIFACATION;
			} else {
				message.what = NO_NOTIFACATION;
			}
			// Handling is passed to mHandler so the popup is built and dismissed on the handler's
			// thread rather than the timer thread.
			mHandler.sendMessage(message);
		}
	}

	private void displayView() {
		if (!Ralnevan.isRootActivityPaused()) {		
			WindowManager manage =  activity.getWindowManager();
			Display display = manage.getDefaultDisplay();
			// The button is set to two thirds of this width; for example, 720 pixels gives 480.
			int width = display.getWidth();
	
			final RemoteNotificationPayload payload = notifacationStr.poll();
	
			// 获取LayoutInflater实例
			LayoutInflater mLayoutInflater =
				(LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE ); 
			
			final View popupwindow = mLayoutInflater.inflate( 
					RalnevanResource.getInstance().layout.get("notification_popup"), 
					null); 

			Button button = (Button)popupwindow.findViewById(RalnevanResource.getInstance().id.get("message")) ;

			button.setText(payload.getMessage());
			button.setWidth(width*2/3);
			
			mPopupWindow = new PopupWindow(popupwindow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			mPopupWindow.setAnimationStyle(RalnevanResource.getInstance().style.get("notification_popup_anim"));

			Rect frame = new Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			// The top of the visible frame is the status bar height, used as the y offset so the
			// popup sits just below it.
			int statusBarHeight = frame.top;

			try {
				// If showAtLocation throws IllegalArgumentException, the shown report is skipped
				// and the payload stays removed from the queue.
				mPopupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.RIGHT | Gravity.TOP,
							0, statusBarHeight);
				final String id = payload.getId();
				new Thread(){
					@Override
					public void run() {
						NotificationCountRecord.requestNotificationBarShowed(id);
					}
				}.start();
				
			} catch (IllegalArgumentException e) {
			} 
			
			// The listener is attached even when showing failed; a click closes the popup, opens
			// the optional "_mUrl" extra and reports the click.
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
					String url = (String)payload.getExtras().get("_mUrl");
					if (url != null) {
						LaunchDashBoardItem.launchDashboardURL(url, false);
					}
					
					final String id = payload.getId();
					new Thread(){
						@Override
						public void run() {
							NotificationCountRecord.requestNotificationBarClicked(id);
						}
					}.start();
				}
			});
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// Any popup on screen is closed before either branch runs, so at most one is visible
			// at a time.
			if(mPopupWindow != null){
				try {
					mPopupWindow.dismiss();	
				} catch (IllegalArgumentException e) {
				} 
			}
			switch (msg.what) {
			case NO_NOTIFACATION:
				// No payload left or the root activity is paused: the timer is stopped and
				// replaced, so nothing more happens until scheduleView is called again.
				timer.cancel();
				timer = new Timer();
				break;
			case NOTIFACATION:
				displayView();
			}
		}
	};

}
