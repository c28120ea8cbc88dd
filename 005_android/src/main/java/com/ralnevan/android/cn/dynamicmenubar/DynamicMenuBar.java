/*
 * Hosts a floating launcher icon and a slide-out toolbar of menu buttons inside one FrameLayout,
 * shows a small notice badge on the icon, and opens web pages or a slide dialog when buttons are
 * tapped. The constructor inflates both views and reads two XML attributes. initView then fills
 * the toolbar with three fixed items, and replaces them with one button per entry of
 * DynamicMenuBarController.menuList when that list is set, padded to a fixed slot count per
 * orientation. Changes from outside go through MenuBarHandler: the public setters and the
 * controller, which holds the handler weakly, post message codes that the handler turns into
 * animations and visibility changes. The fields dFlag, showFlag and initFlag record whether the
 * dynamic buttons are built, whether the toolbar is open and whether initView has run.
 */
package com.ralnevan.android.cn.dynamicmenubar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.widget.CNSlideDialog;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.OnClickMsgTask;
import com.ralnevan.android.utils.MLog;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

/**
 * Two children are added to this layout: menu, which holds the toolbar, and ralnevanIconRl, which
 * holds the icon and the badge; the icon and the toolbar are shown alternately.
 */
public class DynamicMenuBar extends FrameLayout {
	private View menu;
	private ImageButton btnback;
	
	private ImageButton btnMoreGame;
	private ImageButton btnRank;
	private ImageButton btnMessage;
	private ImageButton btnAccount;
	
	private ImageButton btn_mobageicon;
	/**
	 * Row of buttons inside menu; it starts INVISIBLE and the slide animations swap it with the
	 * icon button.
	 */
	private LinearLayout toolbar;
	private RelativeLayout ralnevanIconRl;
	/**
	 * Badge over the icon; updateNewNotice shows it only while the controller reports a message
	 * update.
	 */
	private ImageView newNotice;
	private Context mContext;
	
	/**
	 * True once initDynamicMenu has built buttons from the controller list; it blocks a rebuild
	 * and lets updateBtn run.
	 */
	private boolean dFlag = false;
	/**
	 * True while the toolbar is open; the visibility message uses it to choose between showing the
	 * toolbar or the icon container.
	 */
	private boolean showFlag = false;
	/**
	 * Set at the end of initView so the view tree is built once; the visibility and gravity
	 * setters only post messages after this.
	 */
	private boolean initFlag = false;
	
	/**
	 * Container of the menu item views; both fixed and dynamic buttons go here, and
	 * onConfigurationChanged works from its child count.
	 */
	private LinearLayout innerLinearLayout;
	private LayoutInflater inflater = null;
	
	/**
	 * Animation resource ids looked up once in the constructor and reused by every show and hide.
	 */
	private int mAniSlideLeftOutId, mAniSlideLeftInId;
	
	/**
	 * Last slide dialog opened by a cross-promotion button, kept so onConfigurationChanged can
	 * move it to the side that suits the new orientation.
	 */
	private CNSlideDialog slideDialog;
	/**
	 * Created in the constructor, so it runs on the thread that built the view; every state change
	 * below is funneled through it.
	 */
	public Handler menuBarMsgHandler;
	
	/**
	 * Defaults are View.VISIBLE and top-left; the XML attributes and the setters may override both
	 * before initView applies them.
	 */
	private int visibility = 0, gravity = Gravity.TOP|Gravity.LEFT;

	/**
	 * Message codes handled by MenuBarHandler; other code posts them through the handler the
	 * controller holds.
	 */
	public static final int changeDynamicMenu = 18;
	public static final int setMessageButton = 19;
	
	public static final int hideMenu = 20;
	public static final int showMenu = 21;
	public static final int splashMenu = 22;
	public static final int hideAndUpdateNotice = 23;
	
	public static final int menuVisibility = 320; // 4 invisible, 8 gone, 0 visible
	public static final int changeGravity = 321;
	public static final int rankingButtonViewVisibility = 6655;

	public DynamicMenuBar(Context context) {
		this(context, null);
	}

	public DynamicMenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		menuBarMsgHandler = new MenuBarHandler();
		// The controller keeps only a weak reference, so it can post to this bar without keeping
		// the view and its context alive.
		DynamicMenuBarController.handlerRef = new WeakReference<Handler>(menuBarMsgHandler);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RalnevanResource R = RalnevanResource.getInstance();
		// Inflated without a parent; the views are attached to this layout later, in
		// initDefaultMenu and initView.
		menu =  (LinearLayout) inflater.inflate(R.layout.get("mobagemenu"), null, false);
		ralnevanIconRl = (RelativeLayout) inflater.inflate(R.layout.get("ralnevan_icon"), null, false);
		
		toolbar = (LinearLayout) menu.findViewById(R.id.get("includemenu"));
		// The toolbar starts hidden so only the icon is visible until the user taps it.
		toolbar.setVisibility(View.INVISIBLE);
		btnback = (ImageButton) toolbar.findViewById(R.id.get("btn_bar_back"));
		btnback.setOnClickListener(new RalnevanOnCliskListener());
		
		btn_mobageicon = (ImageButton) ralnevanIconRl.findViewById(R.id.get("btn_mobageicon"));
		btn_mobageicon.setOnClickListener(new RalnevanOnCliskListener());
		newNotice = (ImageView) ralnevanIconRl.findViewById(R.id.get("img_new"));
		
		mAniSlideLeftOutId = R.anim.get("ralnevan_slide_left_out");
		mAniSlideLeftInId = R.anim.get("ralnevan_slide_left_in");
		
		// Attributes are read with a null namespace, so plain visibility and gravity attributes on
		// the tag are used; any unrecognized value leaves the default unchanged.
		if(attrs != null) {
			String menuVisibility = attrs.getAttributeValue(null, "visibility");
			if("visible".equals(menuVisibility)) {
				visibility = View.VISIBLE;
			} else if("invisible".equals(menuVisibility)) {
				visibility = View.INVISIBLE;
			} else if("gone".equals(menuVisibility)) {
				visibility = View.GONE;
			}
			
			// Only the four corner combinations are recognized, for example "top|right" gives
			// Gravity.TOP|Gravity.RIGHT; any other string keeps the current gravity.
			String iconGravity = attrs.getAttributeValue(null, "gravity");
			if("top|left".equals(iconGravity)) {
				gravity = Gravity.TOP|Gravity.LEFT;
			} else if("top|right".equals(iconGravity)) {
				gravity = Gravity.TOP|Gravity.RIGHT;
			} else if("bottom|left".equals(iconGravity)) {
				gravity = Gravity.BOTTOM|Gravity.LEFT;
			} else if("bottom|right".equals(iconGravity)) {
				gravity = Gravity.BOTTOM|Gravity.RIGHT;
			}
			
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	@Override
	protected void onAttachedToWindow() {
		// A bar built in code gets no onFinishInflate call, so its first attach builds the views;
		// an inflated bar has initFlag set already.
		if(!initFlag) {
			initView();
		}
		// Each attach resets to the collapsed state: toolbar hidden, icon visible, badge refreshed
		// without animation.
		toolbar.setVisibility(View.INVISIBLE);
		btn_mobageicon.setVisibility(View.VISIBLE);
		
		updateNewNotice(false);
		showFlag = false;
		super.onAttachedToWindow();
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Regaining focus refreshes the button images and the badge, which may have changed while
		// another window was in front.
		if (hasWindowFocus) {
			updateBtn();
			updateNewNotice(false);
		}
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Called when the bar is inflated from XML; it builds the views before attachment, and
		// initFlag then keeps onAttachedToWindow from repeating it.
		initView();
	}
	
	private void initView() {
		
		// Order matters: initDefaultMenu adds menu and sets innerLinearLayout, which
		// initDynamicMenu then clears and refills when the controller list exists.
		initDefaultMenu();
		initDynamicMenu(getResources().getConfiguration().orientation);
		
		// The icon container spans the width and is placed by gravity, for example bottom|right
		// puts the icon in the lower right corner over the menu.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
		ralnevanIconRl.setVisibility(visibility);
		ralnevanIconRl.setGravity(gravity);
		addView(ralnevanIconRl, params);
		
		initFlag = true;
	}
	
	private void initDefaultMenu() {
		RalnevanResource R = RalnevanResource.getInstance();
		innerLinearLayout = (LinearLayout) toolbar.findViewById(R.id.get("linearLayout2"));
		LinearLayout defaultMenuItem1 = (LinearLayout) inflater.inflate(R.layout.get("ralnevan_menu_item"), null, false);
		btnMoreGame = (ImageButton) defaultMenuItem1.findViewById(R.id.get("menu_item_btn"));
		
		// The tag carries the page path and the start of its query; the click handler appends user
		// and app ids, so the path has to end with ? or &.
		btnMoreGame.setTag("/_game_top?frm=game&");
		btnMoreGame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds for example API_SERVER + "/_game_top?frm=game&u=" + user id + "&gid=" +
				// app id + "&user_id=" + user id.
				LaunchDashBoardItem.launchDashboardURL(mContext, GlobalVAR.API_SERVER + v.getTag().toString() + "u=" + 
					Platform.getInstance().getUserId() + "&gid=" + Platform.getInstance().getAppId() + "&user_id=" + Platform.getInstance().getUserId());
			}
		});
		
		btnMoreGame.setImageResource(R.drawable.get("ralnevan_bar_game"));
		innerLinearLayout.addView(defaultMenuItem1);
		
		LinearLayout defaultMenuItem2 = (LinearLayout) inflater.inflate(R.layout.get("ralnevan_menu_item"), null, false);
		btnMessage = (ImageButton) defaultMenuItem2.findViewById(R.id.get("menu_item_btn"));
		btnMessage.setTag("/_mm_list?frm=game&");
		btnMessage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LaunchDashBoardItem.launchDashboardURL(mContext, GlobalVAR.API_SERVER + v.getTag().toString() + "u=" + 
					Platform.getInstance().getUserId() + "&gid=" + Platform.getInstance().getAppId() + "&user_id=" + Platform.getInstance().getUserId());
				// After opening the message list the button returns to its plain message image.
				RalnevanResource R = RalnevanResource.getInstance();
				btnMessage.setImageResource(R.drawable.get("ralnevan_bar_message"));
			}
		});
		btnMessage.setImageResource(R.drawable.get("ralnevan_bar_message"));
		innerLinearLayout.addView(defaultMenuItem2);
		
		LinearLayout defaultMenuItem3 = (LinearLayout) inflater.inflate(R.layout.get("ralnevan_menu_item"), null, false);
		btnAccount = (ImageButton) defaultMenuItem3.findViewById(R.id.get("menu_item_btn"));
		btnAccount.setOnClickListener(new CommonMenuOnCliskListener());
		btnAccount.setImageResource(R.drawable.get("ralnevan_bar_recharge"));
		// Path of the coin history page, completed with the same user and app parameters as the
		// other fixed items.
		btnAccount.setTag("/_coin_hist?");
		btnAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LaunchDashBoardItem.launchDashboardURL(mContext, GlobalVAR.API_SERVER + v.getTag().toString() + "u=" + 
					Platform.getInstance().getUserId() + "&gid=" + Platform.getInstance().getAppId() + "&user_id=" + Platform.getInstance().getUserId());
			}
		});
		
		innerLinearLayout.addView(defaultMenuItem3);
		
		// The menu spans the parent width, wraps the toolbar height and takes the stored
		// visibility.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		menu.setVisibility(visibility);
		addView(menu, params);
	}

	/**
	 * Fills the toolbar with buttons from DynamicMenuBarController.menuList in the map's iteration
	 * order, with 8 slots in landscape and 5 in any other orientation.
	 */
	private void initDynamicMenu(int orientation) {
		
		// Without a list the fixed items stay; once built, dFlag stops a second build, and the
		// changeDynamicMenu message retries while it is false.
		if (DynamicMenuBarController.menuList == null || isdFlag())
			return;

		RalnevanResource R = RalnevanResource.getInstance();
		
		innerLinearLayout = (LinearLayout) toolbar.findViewById(R.id.get("linearLayout2"));
		if (DynamicMenuBarController.menuList != null) {
			// Removes the three fixed items so only list entries and placeholders remain.
			innerLinearLayout.removeAllViews();
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
				// Short lists are padded: 3 entries in landscape give 3 buttons plus 5 invisible
				// placeholders, so each of the 8 equal-weight slots keeps the same width.
				if (DynamicMenuBarController.menuList.size() < 8) {
					createMenuFromList();
					for (int i = 0; i < 8-DynamicMenuBarController.menuList.size(); i++)
						addEmptyBtn();
				} else {
					Iterator<Map.Entry<String, MenuResource>> it = DynamicMenuBarController.menuList.entrySet().iterator();
					int i = 0;
					// Longer lists are cut: with 10 entries only the first 8 from the iterator get
					// buttons.
					AddLimitedBtn(it, i, 8);
				}

			} else {
				// Portrait works the same way with 5 slots, for example 2 entries plus 3
				// placeholders.
				if (DynamicMenuBarController.menuList.size() < 5) {
					createMenuFromList();
					for (int i = 0; i < 5-DynamicMenuBarController.menuList.size(); i++)
						addEmptyBtn();
				} else {
					Iterator<Map.Entry<String, MenuResource>> it = DynamicMenuBarController.menuList.entrySet().iterator();
					int i = 0;
					AddLimitedBtn(it, i, 5);
				}
			}
		}
		dFlag = true;
	}

	/**
	 * Adds one button per list entry, each with weight 1 so the row divides its width evenly.
	 */
	private void createMenuFromList() {
		RalnevanResource R = RalnevanResource.getInstance();
		Iterator<Map.Entry<String, MenuResource>> it = DynamicMenuBarController.menuList.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, MenuResource> entry = it.next();
			MenuResource menuRes = entry.getValue();
			LinearLayout menuItem = (LinearLayout) inflater.inflate(R.layout.get("ralnevan_menu_item"), null, false);
			ImageButton imgBtn = (ImageButton) menuItem.findViewById(R.id.get("menu_item_btn"));
			initBtnSp(imgBtn, menuRes);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			menuItem.setLayoutParams(params);
			innerLinearLayout.addView(menuItem);
		}

	}
	
	/**
	 * Adds buttons from the iterator's current position while i stays below max, so a caller can
	 * pass an already advanced iterator with its count, as onConfigurationChanged does.
	 */
	private void AddLimitedBtn(Iterator<Map.Entry<String, MenuResource>> it, int i, int max) {
		RalnevanResource R = RalnevanResource.getInstance();
		while (it.hasNext() && i < max) {
			Map.Entry<String, MenuResource> entry = it.next();
			MenuResource menuRes = entry.getValue();
			LinearLayout menuItem = (LinearLayout) inflater.inflate(R.layout.get("ralnevan_menu_item"), null, false);
			ImageButton imgBtn = (ImageButton) menuItem.findViewById(R.id.get("menu_item_btn"));
			initBtnSp(imgBtn, menuRes);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			menuItem.setLayoutParams(params);
			innerLinearLayout.addView(menuItem);
			i++;
		}
	}

	/**
	 * Placeholder item with no listener or image; INVISIBLE rather than GONE so it still takes its
	 * weighted share of the row.
	 */
	private void addEmptyBtn() {
		RalnevanResource R = RalnevanResource.getInstance();
		LinearLayout menuItem = (LinearLayout) inflater.inflate(R.layout.get("ralnevan_menu_item"), null, false);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,	LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		menuItem.setLayoutParams(params);
		menuItem.setVisibility(View.INVISIBLE);
		innerLinearLayout.addView(menuItem);
	}

	private void initBtnSp(ImageButton imgBtn, MenuResource menuResource) {
		// The tag holds the entry id so click handlers can find the entry again; the content
		// description carries the target URL that the listeners open.
		imgBtn.setTag(menuResource.getId());
		imgBtn.setContentDescription(menuResource.getUrl());
		// open type 0: dashboard page, 1: slide dialog; status 0 needs no image refresh on click
		if (menuResource.getOpenType() == 0) {
			if (menuResource.getBtnStatus() == 0) {
				imgBtn.setOnClickListener(new CommonMenuOnCliskListener());
			} else {
				imgBtn.setOnClickListener(new CommonMenuOnCliskListenerSp());
			}
		} else if (menuResource.getOpenType() == 1) {
			if (menuResource.getBtnStatus() == 0) {
				imgBtn.setOnClickListener(new CrossPromotionOnClickListener());
			} else {
				imgBtn.setOnClickListener(new CrossPromotionOnClickListenerSp());
			}
		}
		// An open type other than 0 or 1 leaves the button without a click listener, but it still
		// gets its image here.
		setBtnImg(imgBtn, menuResource);

	}

	/**
	 * Redraws the dynamic buttons whose status can change; it does nothing until the dynamic menu
	 * is built.
	 */
	private void updateBtn() {
		if (DynamicMenuBarController.menuList == null || !isdFlag())
			return;

		Iterator<Map.Entry<String, MenuResource>> it = DynamicMenuBarController.menuList.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, MenuResource> entry = it.next();
			String key = entry.getKey();
			MenuResource value = entry.getValue();
			// Status 0 entries never change image, so they are skipped.
			if (value.getBtnStatus() == 0)
				continue;
			// Looks the button up by the map key, which matches the tag only when the key equals
			// the entry id; a null result is ignored by setBtnImg.
			ImageButton btn = (ImageButton) innerLinearLayout.findViewWithTag(key);
			setBtnImg(btn, value);
		}
	}
	
	/**
	 * Shows the badge when the controller flags new messages and the icon is really on screen;
	 * isShown also requires every ancestor to be visible, so a hidden bar keeps the badge off.
	 */
	private void updateNewNotice(boolean needAnim) {
		RalnevanResource R = RalnevanResource.getInstance();
		if (DynamicMenuBarController.isMsgUpdate && btn_mobageicon.getVisibility() == View.VISIBLE && btn_mobageicon.isShown()) {
			newNotice.setVisibility(View.VISIBLE);
			
			// The fade is requested only after a message update or when the bar closes, not on
			// attach or focus.
			if(needAnim) {
				Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.get("ralnevan_fade_in_out"));
				newNotice.startAnimation(anim);
			}
		} else if (newNotice.getVisibility() == View.VISIBLE) {
			// Any other case removes a visible badge with GONE.
			newNotice.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A null button or entry is ignored.
	 */
	private void setBtnImg(ImageButton imgBtn, MenuResource menuResource) {
		if (imgBtn == null || menuResource == null) {
			return;
		}
		// Status 2 shows the notice image; 0, 1 and any other value show the normal image.
		if (menuResource.getBtnStatus() == 2) {
			imgBtn.setImageBitmap(menuResource.getNoticeImage());
		} else {
			imgBtn.setImageBitmap(menuResource.getNormalImage());
		}
	}

	/**
	 * Opens the entry URL from the content description with the user id appended twice; the URL
	 * must already end with ? or &.
	 */
	private class CommonMenuOnCliskListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			// Uses the application context of the game activity, not mContext.
			LaunchDashBoardItem.launchDashboardURL(GlobalVAR.gameActivity.getApplicationContext(), view.getContentDescription() + "u=" + 
				Platform.getInstance().getUserId() + "&user_id=" + Platform.getInstance().getUserId());
		}
	}

	private class CommonMenuOnCliskListenerSp implements OnClickListener {
		@Override
		public void onClick(View view) {
			LaunchDashBoardItem.launchDashboardURL(GlobalVAR.gameActivity.getApplicationContext(), view.getContentDescription() + "u=" + 
				Platform.getInstance().getUserId() + "&user_id=" + Platform.getInstance().getUserId());
			
			String btnId = (String) view.getTag(); // getTag is the same as menuResource.getId()
			// Entry looked up by id; status 1 then makes setBtnImg show the normal image instead
			// of the notice one.
			MenuResource menuRes = DynamicMenuBarController.menuList.get(btnId);
			menuRes.setBtnStatus(1);
			setBtnImg((ImageButton) view, menuRes);
		}
	}

	/**
	 * Opens the entry URL in a slide dialog on the current activity instead of a dashboard page.
	 */
	private class CrossPromotionOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				// Each click builds a new dialog and replaces slideDialog, so only the latest one
				// is re-aligned on rotation.
				slideDialog = new CNSlideDialog(ActivityStorage.getInstance().getCurrent());
				Configuration newConfig = mContext.getResources().getConfiguration();
				// Slides in from the right in landscape and from the bottom otherwise, matching
				// onConfigurationChanged.
				if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					slideDialog.setGravity(Gravity.RIGHT);
				} else {
					slideDialog.setGravity(Gravity.BOTTOM);
				}
				slideDialog.setTimeout(30000);
				slideDialog.loadUrl(v.getContentDescription().toString());
				slideDialog.showDialog();
			} catch (SDKException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the same dialog as CrossPromotionOnClickListener, then marks the entry as seen.
	 */
	private class CrossPromotionOnClickListenerSp implements OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				slideDialog = new CNSlideDialog(ActivityStorage.getInstance().getCurrent());
				Configuration newConfig = mContext.getResources().getConfiguration();
				if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					slideDialog.setGravity(Gravity.RIGHT);
				} else {
					slideDialog.setGravity(Gravity.BOTTOM);
				}
				slideDialog.setTimeout(30000);
				slideDialog.loadUrl(v.getContentDescription().toString());
				slideDialog.showDialog();
				
				String btnId = (String) v.getTag(); // getTag is the same as menuResource.getId()
				MenuResource menuRes = DynamicMenuBarController.menuList.get(btnId);
				// Reached only if the dialog opened without an SDKException, so a failed open
				// keeps the notice image.
				menuRes.setBtnStatus(1);
				setBtnImg((ImageButton) v, menuRes);
			} catch (SDKException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hands an OnClickMsgTask to the controller's pool; the returned result is not awaited.
	 */
	private void sendClickMsg() {
		DynamicMenuBarController.getThreadPoolInstance().submit(new OnClickMsgTask());
	}

	/**
	 * Shared by the icon and the back button; the ids are resolved once per listener instance and
	 * compared with the clicked view's id.
	 */
	private class RalnevanOnCliskListener implements OnClickListener {
		private RalnevanResource R = RalnevanResource.getInstance();
		private int mRalnevanIconId = R.id.get("btn_mobageicon");
		private int mBarBackId = R.id.get("btn_bar_back");
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == mRalnevanIconId) {
				// Clearing the flag first makes updateNewNotice hide the badge before the toolbar
				// slides in.
				DynamicMenuBarController.isMsgUpdate = false;
				updateNewNotice(false);
				showMenu();
				sendClickMsg();
			} else if (id == mBarBackId) {
				hideMenu();
			}
		}
	}

	public void hideMenu() {
		// Only animates when the toolbar is on screen, so a hide while already hidden does
		// nothing.
		if (toolbar.isShown()) {
			Animation animation = AnimationUtils.loadAnimation(GlobalVAR.gameActivity.getApplicationContext(), mAniSlideLeftOutId);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// State switches at the end of the slide-out so the toolbar stays visible
					// while it animates.
					toolbar.setVisibility(View.INVISIBLE);
					btn_mobageicon.setVisibility(View.VISIBLE);
	
					showFlag = false;
				}
			});
			toolbar.startAnimation(animation);
		}
	}

	public void showMenu() {
		Animation animation = AnimationUtils.loadAnimation(GlobalVAR.gameActivity.getApplicationContext(), mAniSlideLeftInId);
		// Build.VERSION.SDK is a string, so it is parsed; on API 14 and up the views switch when
		// the animation starts, on older levels right away before it starts.
		if(Integer.parseInt(Build.VERSION.SDK) >= 14) {
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					btn_mobageicon.setVisibility(View.GONE);
					
					toolbar.setVisibility(View.VISIBLE);
					showFlag = true;
	
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
		} else {
			btn_mobageicon.setVisibility(View.GONE);
			toolbar.setVisibility(View.VISIBLE);
			showFlag = true;
		}
		
		toolbar.startAnimation(animation);
	}
	
	/**
	 * Opens the toolbar with the slide-in animation and closes it again 5000 ms after the
	 * animation ends, through hideAndUpdateNotice.
	 */
	public void splashMenuBar() {
		// Does nothing when the whole menu is not VISIBLE.
		if(menu.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(GlobalVAR.gameActivity.getApplicationContext(), mAniSlideLeftInId);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The badge is hidden while the toolbar covers the icon; hideAndUpdateNotice
					// brings it back if the flag is still set.
					if (newNotice.getVisibility() == View.VISIBLE) {
						newNotice.setVisibility(View.GONE);
					}
					
					btn_mobageicon.setVisibility(View.GONE);
					toolbar.setVisibility(View.VISIBLE);
					showFlag = true;
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// keep the bar open for a while, then hide it again
					menuBarMsgHandler.sendEmptyMessageDelayed(DynamicMenuBar.hideAndUpdateNotice, 5000L);
				}
			});
			
			toolbar.startAnimation(animation);
			// Clears the controller's static flag, which is separate from this view's showFlag.
			DynamicMenuBarController.showFlag = false;
		}
	}

	/**
	 * Like hideMenu, but after closing it re-checks the badge with the fade animation.
	 */
	public void hideAndUpdateNotice() {
		if (toolbar.isShown()) {
			Animation animation = AnimationUtils.loadAnimation(GlobalVAR.gameActivity.getApplicationContext(), mAniSlideLeftOutId);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					toolbar.setVisibility(View.INVISIBLE);
					btn_mobageicon.setVisibility(View.VISIBLE);
					updateNewNotice(true);
					showFlag = false;
				}
			});
			toolbar.startAnimation(animation);
		}
	}
	
	/**
	 * Adjusts the button row after rotation without rebuilding it: portrait keeps the first 5
	 * children, landscape adds further entries and placeholders up to 8.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Removes from the end: with 8 children, indexes 7 down to 5 go, leaving 5.
			if (innerLinearLayout.getChildCount() > 5)
				for (int i = innerLinearLayout.getChildCount() - 1; i > 4; i--)
					innerLinearLayout.removeViewAt(i);
		}

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			RalnevanResource R = RalnevanResource.getInstance();
			if (DynamicMenuBarController.menuList != null) {

				// More entries are added only when the list has more than 5 and the row still
				// holds at most the portrait count.
				if (DynamicMenuBarController.menuList.size() > 5) {
					if (innerLinearLayout.getChildCount() <= 5) {
						// skip the entries already shown, then add the rest up to 8
						Iterator<Map.Entry<String, MenuResource>> it = DynamicMenuBarController.menuList.entrySet().iterator();
						int i = 0;
						// Skips one entry per existing child; since the portrait row holds the
						// first entries in order, the iterator then points at the first entry not
						// shown, and the list is longer than the row, so next does not run out.
						while (i < innerLinearLayout.getChildCount()) {
							it.next();
							i++;
						}
						// Example: 7 entries and 5 children skip 5 and add 2, leaving 7 children;
						// the padding below adds 1 placeholder.
						AddLimitedBtn(it, i, 8);
					}
				}
			}
			// Pads to 8 with invisible items; for instance a portrait row of 3 buttons plus 2
			// placeholders gains 3 more.
			if (innerLinearLayout.getChildCount() < 8) {
				int emptyCount = 8 - innerLinearLayout.getChildCount();
				for (int i = 0; i < emptyCount; i++)
					addEmptyBtn();
			}
		}
		
		// Re-aligns the last slide dialog to the new orientation, right in landscape and bottom
		// otherwise.
		if(slideDialog != null) {
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				slideDialog.setGravity(Gravity.RIGHT);
			} else {
				slideDialog.setGravity(Gravity.BOTTOM);
			}
		}
	}
	
	public FrameLayout getRootview() {
		return this;
	}

	public LayoutInflater getInflater() {
		return inflater;
	}

	public View getMenu() {
		return menu;
	}

	public ImageButton getBtnRank() {
		return btnRank;
	}

	/**
	 * Exposes dFlag; setting it false lets the next changeDynamicMenu message build the buttons
	 * again.
	 */
	public boolean isdFlag() {
		return dFlag;
	}
	
	public void setdFlag(boolean dFlag) {
		this.dFlag = dFlag;
	}
	
	/**
	 * Posts the value to the handler, which applies it only when a ranking button exists.
	 */
	public void setRankButtonVisibility(int visibility) {
		Message msg = new Message();
		msg.what = DynamicMenuBar.rankingButtonViewVisibility;
		MLog.i("TAG", "::::::FROM:::" + visibility);
		msg.arg1 = visibility;
		menuBarMsgHandler.sendMessage(msg);
	}
	
	/**
	 * The value is stored first so a later initView uses it; once built, the change goes through
	 * the handler.
	 */
	public void setMenubarVisibility(int visibility) {
		this.visibility = visibility;
		if (initFlag) {
			Message msg = new Message();
			msg.what = DynamicMenuBar.menuVisibility;
			msg.arg1 = visibility;

			menuBarMsgHandler.sendMessage(msg);
		}
	}

	/**
	 * Stored for initView; after init the handler also replaces the icon container's layout params
	 * so the new gravity takes effect.
	 */
	public void setMenuIconGravity(int gravity) {
		this.gravity = gravity;
		if (initFlag) {
			Message msg = new Message();
			msg.what = DynamicMenuBar.changeGravity;
			msg.arg1 = gravity;
			menuBarMsgHandler.sendMessage(msg);
		}
	}

	/**
	 * Closes the toolbar about one second later through the handler.
	 */
	public void hideMenuBar() {
		menuBarMsgHandler.sendEmptyMessageDelayed(DynamicMenuBar.hideMenu,
				1000);
	}

	/**
	 * Posted rather than called directly so it runs on the handler's thread.
	 */
	public void showMenuBar() {
		menuBarMsgHandler.sendEmptyMessage(DynamicMenuBar.showMenu);
	}
	
	
	/**
	 * Runs each state change on the thread whose looper the handler was created on; unknown codes
	 * are simply passed to the base handler.
	 */
	class MenuBarHandler extends Handler {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DynamicMenuBar.changeDynamicMenu:
				// Builds the dynamic buttons only if they are not built yet.
				if (!dFlag) {
					initDynamicMenu(mContext.getResources().getConfiguration().orientation);
				}
				break;
			case DynamicMenuBar.setMessageButton:
				updateBtn();
				updateNewNotice(true);
				break;
			case DynamicMenuBar.hideMenu:
				hideMenu();
				break;
			case DynamicMenuBar.hideAndUpdateNotice:
				hideAndUpdateNotice();
				break;
			case DynamicMenuBar.showMenu:
				showMenu();
				break;
			case DynamicMenuBar.menuVisibility:
				// arg1 0 is View.VISIBLE: the menu is shown, then either the toolbar or the icon
				// container, depending on whether the bar was open.
				if (msg.arg1 == 0) {
					menu.setVisibility(msg.arg1);
					if(showFlag) {
						toolbar.setVisibility(msg.arg1);
						toolbar.invalidate();
						toolbar.requestLayout();
					} else {
						ralnevanIconRl.setVisibility(msg.arg1);
						ralnevanIconRl.invalidate();
						ralnevanIconRl.requestLayout();
					}
				} else {
					// For INVISIBLE or GONE the part currently on screen is hidden; the menu
					// itself keeps its visibility.
					if(toolbar.isShown()) {
						toolbar.setVisibility(msg.arg1);
						toolbar.invalidate();
						toolbar.requestLayout();
					} else {
						ralnevanIconRl.setVisibility(msg.arg1);
						ralnevanIconRl.invalidate();
						ralnevanIconRl.requestLayout();
					}
				}
				break;
			case DynamicMenuBar.changeGravity:
				ralnevanIconRl.setGravity(msg.arg1);
				// New params are needed because FrameLayout places the child by layout gravity,
				// while setGravity only moves the icon inside its container.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, msg.arg1);
				ralnevanIconRl.setLayoutParams(params);
				ralnevanIconRl.invalidate();
				ralnevanIconRl.requestLayout();
				break;
			case DynamicMenuBar.rankingButtonViewVisibility:
				if(getBtnRank() != null) {
					getBtnRank().setVisibility(msg.arg1);
					MLog.i("TAG", "::::::TO:::" + msg.arg1);
				}
				break;
			case DynamicMenuBar.splashMenu:
				splashMenuBar();
				break;
			}

			super.handleMessage(msg);
		}
	}
}
