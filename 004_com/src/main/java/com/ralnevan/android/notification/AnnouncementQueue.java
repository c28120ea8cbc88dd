/*
 * Keeps a queue of announcements and shows them one at a time as a scrolling text banner in a
 * PopupWindow near the top of the current activity. Layout, color, font size, scroll rate and the
 * on/off switch are static settings that initParams replaces. initParams also drops the singleton,
 * so the next getInstance picks up the new rate. Callers offer items, then call show. All window
 * work runs through handler messages, which build the popup if needed, place it, and poll the next
 * item into the text view. When a scroll ends, scrollFinished posts either the next show or a
 * dismiss, depending on whether items remain.
 */
package com.ralnevan.android.notification;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.widget.CNAutoScrollTextView;

import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public class AnnouncementQueue implements CNAutoScrollTextView.ScrollFinishedListener {
	
	private final static String TAG = AnnouncementQueue.class.getSimpleName();	
	/**
	 * The single instance. It is null until getInstance runs, and null again after clear.
	 */
	private static AnnouncementQueue queue = null;
	/**
	 * Pending items in FIFO order. The item on screen has already been polled out.
	 */
	private Queue<Announcement> notifacationStr;
	/**
	 * Null means no banner window exists. show() only posts work in that state, and the dismiss
	 * message and the dismiss listener both reset it.
	 */
	private PopupWindow mPopupWindow = null;
	private AnnouncementHandler handler;
	private LinearLayout parentLayout;
	private CNAutoScrollTextView textView;
	private Button           linkButton;
	/**
	 * A fraction of display height, added below the status bar. width is the fraction of display
	 * width given to the text, and the banner is offset from the left by (1 - width)/2 of the
	 * display width.
	 */
	private static double topMargin = 0.1f;
	private static double width = 0.7f;
	/**
	 * Stored as # followed by RRGGBBAA and converted by RgbaToArgb before Color.parseColor.
	 */
	private static String bgColor = "#000000B2";
	private static int fontSize = 18;
	private static String fontFamily;
	/**
	 * The constructor scales this by 0.024 and converts it from dip to px. For example, 50 gives
	 * 1.2 dip, which is 1.2*2+0.5 = 2.9 px at density 2.
	 */
	private static double rate = 50.0f;
	/**
	 * Read only through isSwitchStatus. initParams sets it back to true whenever Switch is absent.
	 */
	private static boolean switchStatus = true;
	private int textViewWidth;
	private int textViewTopMargin;
	private double scrollRate;

	/**
	 * Empties the pending items and drops the instance, so the next getInstance rebuilds
	 * scrollRate from the current static settings. A popup already on screen is left alone.
	 */
	public static void clear() {
		if (queue != null) {
			queue.notifacationStr.clear();
		}
		queue = null;
	}
	
	public static boolean isSwitchStatus() {
		return switchStatus;
	}
	
	/**
	 * A numeric value replaces its setting only when it is positive. A non-number reads as NaN or
	 * 0 and fails that check. A string is accepted only at 9 characters starting with '#'.
	 * Rejected or absent keys keep the previous value, which persists across calls.
	 */
	public static void initParams(JSONObject initObject) {
		if (initObject == null) {
			return;
		}
		
		// scrollRate is fixed when the instance is built, so dropping the instance here lets a new
		// rate take effect.
		clear();
		
		if (initObject.has("TopMargin")) {
			double topMargin_ = initObject.optDouble("TopMargin");
			if (topMargin_ > 0.0d) {
				topMargin = topMargin_;
			}
			
		}
		
		if (initObject.has("Width")) {
			double width_ = initObject.optDouble("Width");;
			if (width_ > 0.0d) {
				width = width_;
			}
			
		}
		
		if (initObject.has("Rate")) {
			double rate_ = initObject.optDouble("Rate");
			if (rate_ > 0.0d) {
				rate = rate_;
			}
		}
		
		if (initObject.has("bgColor")) {
			String bgColor_ = initObject.optString("bgColor");
			if (bgColor_.length() == 9 && bgColor_.startsWith("#")) {
				bgColor = bgColor_;
			}
		}
		
		if (initObject.has("FontFamily")) {
			String fontFamily_= initObject.optString("FontFamily");
			if (fontFamily_.length() == 9 && fontFamily_.startsWith("#")) {
				fontFamily = fontFamily_;
			}
		}
		
		if (initObject.has("Fontsize")) {
			int fontSize_ = initObject.optInt("Fontsize");
			if (fontSize_ > 0) {
				fontSize = fontSize_;
			}
		}
		
		switchStatus = initObject.optBoolean("Switch", true);
		
	}
		
	/**
	 * Needs Ralnevan.getCurrentActivity to be non-null so it can read the display density.
	 */
	private AnnouncementQueue() {
		this.notifacationStr = new LinkedList<Announcement>();
		this.handler = new AnnouncementHandler();	
		// scale the configured rate, then convert it from dip to px
		this.scrollRate = (float) (0.024 * rate);
		this.scrollRate = dip2px(Ralnevan.getCurrentActivity(), scrollRate);
	}
	
	/**
	 * Not synchronized. It creates the instance on the first call and again after clear.
	 */
	public static AnnouncementQueue getInstance() {
		if (queue == null) {
			queue = new AnnouncementQueue();
		}
		return queue;
	}
	
	/** 
	 * Add a new announcement item queue. 
	 */
	public void offer(Announcement notification) {
		this.notifacationStr.offer(notification);
	}

	// if the current status is showing, this new notification will be appended to the
	// original. It will be poll to show later.
	// if the current status is waiting, the notification will be shown immediately
	
	/**
	 * Show the announcement message. 
	 */
	public void show() {
		// Posts only when no popup exists. While a banner is up, items offered later are picked up
		// by scrollFinished.
		if (mPopupWindow == null) {
			handler.sendEmptyMessage(AnnouncementHandler.showAnnouncement);
		}
	}
	
	/**
	 * Built with Handler's no-argument constructor, so it runs on the looper of the thread that
	 * created the instance. Popup creation, showing and dismissal are all serialized through its
	 * queue.
	 */
	private class AnnouncementHandler extends Handler {
		public static final int showAnnouncement = 1;
		public static final int dissmisAnnouncement = 2;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case AnnouncementHandler.showAnnouncement:
					// A popup is built only when none exists and the current activity is not
					// finishing. showAnnouncement runs either way and polls the next item.
					if (mPopupWindow == null &&
						!ActivityStorage.getInstance().getCurrent().isFinishing()) {
						initPopupWindow();
					}
		            showAnnouncement();
					break;
				case AnnouncementHandler.dissmisAnnouncement:
					if (mPopupWindow != null) {
						// Exceptions thrown while dismissing are swallowed. When one is thrown,
						// the reset on the next line is skipped.
						try {
							mPopupWindow.dismiss();
							mPopupWindow = null;
						} catch (IllegalArgumentException e) {
							// Do nothing
						} catch (WindowManager.BadTokenException e) {
							// Do nothing
						} catch (IllegalStateException e) {
							// Do nothing
						}
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
		
	}

	/**
	 * Gives the text view width × display width and a row height of text size plus vertical
	 * padding, both in px. A link button 30 dip wide sits to the right of the text and stays
	 * invisible until an item has an href.
	 */
	private void initPopupWindow() {
        RalnevanResource R = RalnevanResource.getInstance();
		Activity mActivity = Ralnevan.getCurrentActivity();
		
		parentLayout = new LinearLayout(mActivity);
		textView = new CNAutoScrollTextView(mActivity);
		
		WindowManager manage = mActivity.getWindowManager();
		Display display = manage.getDefaultDisplay();
		textViewWidth = (int)(display.getWidth()*width);
		textViewTopMargin = (int)(display.getHeight()*topMargin);
		
		textView.setWidth(textViewWidth);
		
		// The bottom padding is 6 dip. At density 2 that is 6*2+0.5 = 12.5, cast to 12 px.
		textView.setPadding(0, 0, 0, (int)dip2px(mActivity, 6));
		
		textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		
		textView.setTextSize(fontSize);
		textView.setScrollFinishedListener(this);
		
		int height = (int)(textView.getTextSize() 
				+ (float)textView.getPaddingBottom() + (float)textView.getPaddingTop());
		ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());
		 
		// Color.parseColor expects #AARRGGBB, hence the conversion from the stored RGBA form.
		int bgcolor = Color.parseColor(RgbaToArgb(bgColor));
		
		// A horizontal gradient across the text width, fading from transparent at both edges to
		// bgColor in the middle.
		Shader mShader = new LinearGradient(0, height / 2, textViewWidth, height/2,
				new int[] { Color.TRANSPARENT, bgcolor , Color.TRANSPARENT },
				new float[] { 0, 0.5f, 1 }, Shader.TileMode.REPEAT);
		mDrawable.getPaint().setShader(mShader);
		
		textView.setBackgroundDrawable(mDrawable);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
		
        linkButton = new Button(mActivity);
        linkButton.setBackgroundDrawable(R.getDrawable("ralnevan_announcement_button"));
        linkButton.setLayoutParams(new ViewGroup.LayoutParams((int)dip2px(mActivity, 30), height));
        linkButton.setVisibility(View.INVISIBLE);
		
		parentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		parentLayout.setGravity(Gravity.CENTER);
		parentLayout.addView(textView);
		parentLayout.addView(linkButton);
					
		this.mPopupWindow = new PopupWindow(parentLayout, ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Clears the field on every dismissal, including ones not sent through the handler.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
			public void onDismiss(){
				 mPopupWindow=null;
			}
		});
	}
	
	/**
	 * Shows the popup if it exists and is not already showing. The top offset is the visible
	 * frame's top plus textViewTopMargin. It then polls and displays the next item.
	 */
	private void showAnnouncement(){
		Rect frame = new Rect();
		Activity mActivity = Ralnevan.getCurrentActivity();
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		WindowManager manage = mActivity.getWindowManager();
		Display display = manage.getDefaultDisplay();
				
		if (this.mPopupWindow != null && !this.mPopupWindow.isShowing()) {
			try {
				this.mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT,
						(int)((1.0d - width)/2.0d * display.getWidth()), statusBarHeight + textViewTopMargin);
				if (this.mPopupWindow.isShowing()) {
					// Do nothing
				}
			} catch (IllegalArgumentException e) {
				// Do nothing
			} catch (WindowManager.BadTokenException e) {
				// Do nothing
			} catch (IllegalStateException e) {
				// Do nothing
			}
		}
		// if no notification message is in the queue, dismiss the window
        if (this.notifacationStr.size() == 0) {
        	// The size is checked before polling, so with one item left the dismiss waits until
        	// that item's scroll finishes.
        	handler.sendEmptyMessage(AnnouncementHandler.dissmisAnnouncement);
        }
        
		Announcement announcement = new Announcement();
		// poll returns null on an empty queue, and the Announcement created on the line above is
		// discarded.
		announcement = this.notifacationStr.poll();
		
		if(announcement == null) {
			return ; /*return if this announcement is invalid*/
		}
        
        final String href = announcement.getHref(); /*href is the content of a
													url showed after the text*/
		if (href == null) {
			// The button is reused for every item, so its visibility and click listener are reset
			// each time. The listener captures this item's href.
			linkButton.setVisibility(View.INVISIBLE);
		} else {
			linkButton.setVisibility(View.VISIBLE);
			linkButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					LaunchDashBoardItem.launchDashboardURL(href, false);	
				}
			});
		}
		
		textView.setText(announcement.getContent());
		// init receives the text width and the px scroll rate before scrolling starts. When the
		// scroll ends, the view calls scrollFinished.
		textView.init(textViewWidth, scrollRate);
		textView.startScroll();
	}
	
    /**
     * Multiplies by display density and adds 0.5, so that an int cast rounds to the nearest pixel.
     * Callers that keep the double, such as the constructor, keep the added 0.5.
     */
    private static double dip2px(Context context, double dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return dipValue * scale + 0.5d;
    }
	
	@Override
	public void scrollFinished() {
		if (this.notifacationStr != null) {
			if (this.notifacationStr.size() > 0) {
		        handler.sendEmptyMessage(AnnouncementHandler.showAnnouncement);
			} else {
				handler.sendEmptyMessage(AnnouncementHandler.dissmisAnnouncement);
			}
		}
	}
	
	/**
	 * Moves the last two hex digits to the front of a 9-character #RRGGBBAA string, the only
	 * length initParams accepts. For example, #11223344 becomes #44112233.
	 */
	public String RgbaToArgb(String rgbaString) {
		int rgbaStrLen = rgbaString.length();
		StringBuilder argbString = new StringBuilder("#");
		
		argbString.append(rgbaString.substring(rgbaStrLen-2, rgbaStrLen));
		argbString.append(rgbaString.substring(1, 7));
		
		return argbString.toString();
	}
	

}
