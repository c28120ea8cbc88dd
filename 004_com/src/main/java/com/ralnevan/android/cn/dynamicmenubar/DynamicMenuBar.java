/*
 * Hosts a floating icon and a slide-in toolbar of menu buttons that open dashboard URLs or slide
 * dialogs. The constructor inflates both layouts through RalnevanResource, reads optional
 * visibility and gravity attributes, and places its Handler in DynamicMenuBarController.handlerRef
 * as a weak reference. initView, run once from onFinishInflate or the first attach, adds three
 * fixed buttons and then rebuilds the bar from DynamicMenuBarController.menuList with 8 slots in
 * landscape or 5 in portrait. Clicking the icon slides the toolbar in and the back button slides
 * it out; showFlag records which of the two is open. Public setters store their value and, once
 * initFlag is set, post a message code that MenuBarHandler applies on its Looper's thread.
 */
package com.ralnevan.android.cn.dynamicmenubar;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources.NotFoundException;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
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
import java.util.Map.Entry;

/**
 * The menu is added before the icon container, and FrameLayout draws later children on top, so the
 * icon sits above the toolbar area.
 */
public class DynamicMenuBar extends FrameLayout {
	private Context mContext;
	/**
	 * Set only at the end of initDynamicMenu after a non-null menuList was laid out; it blocks a
	 * second build and lets updateBtn run.
	 */
	private boolean dFlag = false;
	private CNSlideDialog slideDialog;
	/**
	 * True while the toolbar is open: set when a slide-in starts (or at once on old SDKs), cleared
	 * when a slide-out ends and on every attach.
	 */
	private boolean showFlag = false;
	/**
	 * Set at the end of initView so that onAttachedToWindow does not build the views twice, and so
	 * that the setters know whether to post their change or only store it.
	 */
	private boolean initFlag = false;

	private LayoutInflater inflater = null;

	private LinearLayout toolbar;
	private RelativeLayout ralnevanIconRl;
	private LinearLayout innerLinearLayout;
	private View menu;

	private ImageButton accoutBtn;
	private ImageButton btnback;
	private ImageButton btnMoreGame;
	private ImageButton btnMessage;
	private ImageButton btn_mobageicon;
	private ImageButton btnRank;

	/**
	 * Badge over the icon, shown by updateNewNotice while DynamicMenuBarController.isMsgUpdate is
	 * set.
	 */
	private ImageView newNotice;

	/**
	 * Resolved once in the constructor; the in-animation serves showMenu and splashMenuBar, the
	 * out-animation hideMenu and hideAndUpdateNotice.
	 */
	private int mAniSlideLeftOutId;
	private int mAniSlideLeftInId;

	/**
	 * Defaults kept when no attribute matches; initView applies whatever value these hold at that
	 * time, including values set earlier through the setters.
	 */
	private int visibility = View.VISIBLE;
	private int gravity = Gravity.LEFT | Gravity.TOP;

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * running this constructor and every message runs there.
	 */
	public Handler menuBarMsgHandler;

	/**
	 * Message codes handled by MenuBarHandler; only their distinctness matters.
	 */
	public static final int changeDynamicMenu = 18;
	public static final int setMessageButton = 19;
	public static final int hideMenu = 20;
	public static final int showMenu = 21;
	public static final int splashMenu = 22;
	public static final int hideAndUpdateNotice = 23;

	public static final int menuVisibility = 320;
	public static final int changeGravity = 321;
	
	public static final int rankingButtonViewVisibility = 6655;

	public DynamicMenuBar(Context context) {
		this(context, null);
	}

	public DynamicMenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.menuBarMsgHandler = new MenuBarHandler();
		// A weak reference keeps the controller from holding this view alive; a newer instance
		// overwrites it.
		DynamicMenuBarController.handlerRef = new WeakReference<Handler>(menuBarMsgHandler);
		
		RalnevanResource R = RalnevanResource.getInstance();
		
		this.menu = (LinearLayout) R.getLayoutForView("mobagemenu");
		this.ralnevanIconRl = (RelativeLayout) R.getLayoutForView("ralnevan_icon");

		this.toolbar = (LinearLayout) menu.findViewById(R.getId("includemenu"));
		// The bar starts closed, with only the icon visible until showMenu runs.
		toolbar.setVisibility(View.INVISIBLE);
		this.btnback = (ImageButton) toolbar.findViewById(R.getId("btn_bar_back"));
		// One listener class serves both the back button and the icon; it dispatches by view id.
		btnback.setOnClickListener(new RalnevanOnCliskListener());

		this.btn_mobageicon = (ImageButton) ralnevanIconRl.findViewById(R.getId("btn_mobageicon"));
		btn_mobageicon.setOnClickListener(new RalnevanOnCliskListener());
		this.newNotice = (ImageView) ralnevanIconRl.findViewById(R.getId("img_new"));

		this.mAniSlideLeftOutId = R.getAnim("ralnevan_slide_left_out");
		this.mAniSlideLeftInId = R.getAnim("ralnevan_slide_left_in");

		// Attributes are read without a namespace, and only the exact strings below are
		// recognised, e.g. gravity="top|right" gives RIGHT|TOP; any other value keeps the default.
		if(attrs != null){
			String menuVisibility = attrs.getAttributeValue(null, "visibility");
			if("visible".equals(menuVisibility)){
				this.visibility = View.VISIBLE;
			} else if("invisible".equals(menuVisibility)){
				this.visibility = View.INVISIBLE;
			} else if("gone".equals(menuVisibility)){
				this.visibility = View.GONE;
			}
			
			String iconGravity = attrs.getAttributeValue(null, "gravity");
			if("top|left".equals(iconGravity)){
				this.gravity = Gravity.LEFT | Gravity.TOP;
			} else if("top|right".equals(iconGravity)){
				this.gravity = Gravity.RIGHT | Gravity.TOP;
			} else if("bottom|left".equals(iconGravity)){
				this.gravity = Gravity.LEFT | Gravity.BOTTOM;
			} else if("bottom|right".equals(iconGravity)){
				this.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onAttachedToWindow() {
		// When inflated from XML, initView has already run in onFinishInflate; when built in code
		// it runs here on the first attach.
		if(!initFlag){
			initView();
		}
		// Each attach resets to the closed state, with the toolbar hidden, the icon shown and
		// showFlag cleared.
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
		// On regaining focus, buttons with a nonzero btnStatus are redrawn and the badge is
		// recomputed, so changes made meanwhile show up.
		if (hasWindowFocus) {
			updateBtn();
			updateNewNotice(false);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}
	
	private void initView(){
		initDefaultMenu();

		// Returns at once if menuList is still null; the changeDynamicMenu message builds the bar
		// later in that case.
		initDynamicMenu(getResources().getConfiguration().orientation);

		// The icon box is square with a side of one eighth of the screen width, e.g. 720 px wide
		// gives 90 x 90; the menu row uses the same height.
		LayoutParams params = new LayoutParams(GlobalVAR.screenWidth / 8, GlobalVAR.screenWidth / 8, gravity);
		ralnevanIconRl.setVisibility(visibility);
		ralnevanIconRl.setGravity(gravity);
		addView(ralnevanIconRl, params);
		
		initFlag = true;
	}

	/**
	 * Adds three fixed buttons to linearLayout2. Each click builds API_SERVER + tag +
	 * "u=<userId>&gid=<appId>&user_id=<userId>", so every tag ends in '?' or '&' for the query to
	 * join cleanly.
	 */
	private void initDefaultMenu() {
		RalnevanResource R = RalnevanResource.getInstance();
		
		innerLinearLayout = (LinearLayout) toolbar.findViewById(R.getId("linearLayout2"));
		LinearLayout defaultMenuItem1 = (LinearLayout) R.getLayoutForView("ralnevan_menu_item");
		btnMoreGame = (ImageButton) defaultMenuItem1.findViewById(R.getId("menu_item_btn"));

		btnMoreGame.setTag("/_game_top?frm=game&");
		btnMoreGame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LaunchDashBoardItem.launchDashboardURL(mContext, GlobalVAR.API_SERVER + v.getTag().toString() + "u=" + Platform.getInstance().getUserId() + "&gid="
						+ Platform.getInstance().getAppId() +"&user_id="+Platform.getInstance().getUserId());
			}
		});
		
		btnMoreGame.setImageDrawable(R.getDrawable("ralnevan_bar_game"));
		innerLinearLayout.addView(defaultMenuItem1);

		LinearLayout defaultMenuItem2 = (LinearLayout) R.getLayoutForView("ralnevan_menu_item");
		btnMessage = (ImageButton) defaultMenuItem2.findViewById(R.getId("menu_item_btn"));
		btnMessage.setTag("/_mm_list?frm=game&");
		btnMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LaunchDashBoardItem.launchDashboardURL(mContext, GlobalVAR.API_SERVER + v.getTag().toString() + "u=" + Platform.getInstance().getUserId() + "&gid="
						+ Platform.getInstance().getAppId()+"&user_id="+Platform.getInstance().getUserId());
				
				// After the message list is opened, the button returns to its plain message
				// drawable.
				btnMessage.setImageDrawable(RalnevanResource.getInstance().getDrawable("ralnevan_bar_message"));
			}
		});
		
		btnMessage.setImageDrawable(R.getDrawable("ralnevan_bar_message"));
		innerLinearLayout.addView(defaultMenuItem2);

		LinearLayout defaultMenuItem3 = (LinearLayout) R.getLayoutForView("ralnevan_menu_item");
		accoutBtn = (ImageButton) defaultMenuItem3.findViewById(R.getId("menu_item_btn"));
		accoutBtn.setOnClickListener(new CommonMenuOnCliskListener());
		accoutBtn.setImageDrawable(R.getDrawable("ralnevan_bar_recharge"));
		accoutBtn.setTag("/_coin_hist?");
		accoutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LaunchDashBoardItem.launchDashboardURL(mContext, GlobalVAR.API_SERVER + v.getTag().toString() + "u=" + Platform.getInstance().getUserId() + "&gid="
						+ Platform.getInstance().getAppId()+"&user_id="+Platform.getInstance().getUserId());
			}
		});
		
		innerLinearLayout.addView(defaultMenuItem3);

		// Full width and screenWidth/8 high, matching the icon box.
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, GlobalVAR.screenWidth / 8);
		menu.setVisibility(visibility);
		addView(menu, params);
	}

	private void initDynamicMenu(int orientation) {

		// Nothing to build before the list arrives, and the build runs only once.
		if (DynamicMenuBarController.menuList == null || isdFlag())
			return;

		RalnevanResource R = RalnevanResource.getInstance();
		
		innerLinearLayout = (LinearLayout) toolbar.findViewById(R.getId("linearLayout2"));
		if (DynamicMenuBarController.menuList != null) {
			// This also drops the three default buttons, so they are seen only while no dynamic
			// list has been built.
			innerLinearLayout.removeAllViews();
			// Landscape fills 8 slots and portrait 5. E.g. portrait with 3 entries gives 3 buttons
			// plus 2 invisible placeholders; landscape with 10 entries shows the first 8 in map
			// iteration order.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (DynamicMenuBarController.menuList.size() < 8) {
					createMenuFromList();
					for (int i = 0; i < 8 - DynamicMenuBarController.menuList.size(); i++) {
						addEmptyBtn();
					}
				} else {
					int i = 0;
					Iterator<Entry<String, MenuResource>> iterator = DynamicMenuBarController.menuList.entrySet().iterator();
					AddLimitedBtn(iterator, i, 8);
				}
			} else {
				if (DynamicMenuBarController.menuList.size() < 5) {
					createMenuFromList();
					for (int i = 0; i < 5 - DynamicMenuBarController.menuList.size(); i++) {
						addEmptyBtn();
					}
				} else {
					int i = 0;
					Iterator<Entry<String, MenuResource>> iterator = DynamicMenuBarController.menuList.entrySet().iterator();
					AddLimitedBtn(iterator, i, 5);
				}
			}
		}
		dFlag = true;
	}

	/**
	 * Adds one button per map entry, each with weight 1 so the items share the row width equally.
	 */
	private void createMenuFromList() {
		RalnevanResource R = RalnevanResource.getInstance();
		Iterator<Entry<String, MenuResource>> iterator = DynamicMenuBarController.menuList.entrySet().iterator();
		while (iterator.hasNext()) {
			java.util.Map.Entry<String, MenuResource> entry = iterator.next();
			MenuResource menuRes = entry.getValue();
			LinearLayout menuItem = (LinearLayout) R.getLayoutForView("ralnevan_menu_item");
			ImageButton imgBtn = (ImageButton) menuItem.findViewById(R.getId("menu_item_btn"));
			initBtnSp(imgBtn, menuRes);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

			menuItem.setLayoutParams(params);
			innerLinearLayout.addView(menuItem);
		}
	}

	/**
	 * The parameter i is the count already present; buttons are added until the iterator ends or i
	 * reaches limitNumber. Because i is passed by value, the caller's copy is unchanged.
	 */
	private void AddLimitedBtn(Iterator<Entry<String, MenuResource>> iterator, int i, int limitNumber) {
		RalnevanResource R = RalnevanResource.getInstance();
		while (iterator.hasNext() && i < limitNumber) {
			java.util.Map.Entry<String, MenuResource> entry = iterator.next();
			MenuResource menuRes = entry.getValue();
			LinearLayout menuItem = (LinearLayout) R.getLayoutForView("ralnevan_menu_item");
			ImageButton imgBtn = (ImageButton) menuItem.findViewById(R.getId("menu_item_btn"));
			initBtnSp(imgBtn, menuRes);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			menuItem.setLayoutParams(params);
			innerLinearLayout.addView(menuItem);
			i++;
		}
	}

	/**
	 * INVISIBLE still takes up layout space, unlike GONE, so a placeholder keeps real buttons at
	 * the same width as in a full bar.
	 */
	private void addEmptyBtn() {
		RalnevanResource R = RalnevanResource.getInstance();
		LinearLayout menuItem = (LinearLayout) R.getLayoutForView("ralnevan_menu_item");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		menuItem.setLayoutParams(params);
		menuItem.setVisibility(View.INVISIBLE);
		innerLinearLayout.addView(menuItem);
	}

	/**
	 * The tag holds the resource id, which updateBtn and the Sp listeners use as the menuList key,
	 * so those lookups rely on the key equalling getId(); the content description carries the URL.
	 * openType 0 opens a dashboard URL and 1 opens a slide dialog; any other value leaves the
	 * button without a listener. A nonzero btnStatus picks the Sp variant, which resets the status
	 * after a click.
	 */
	private void initBtnSp(ImageButton imgBtn, MenuResource menuResource) {
		imgBtn.setTag(menuResource.getId());
		imgBtn.setContentDescription(menuResource.getUrl());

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
		setBtnImg(imgBtn, menuResource);
	}

	/**
	 * Only entries with a nonzero status are redrawn. findViewWithTag returns null for entries
	 * past the slot limit, and setBtnImg ignores null.
	 */
	private void updateBtn() {

		if (DynamicMenuBarController.menuList == null || !isdFlag())
			return;

		Iterator<Entry<String, MenuResource>> iterator = DynamicMenuBarController.menuList.entrySet().iterator();
		while (iterator.hasNext()) {
			java.util.Map.Entry<String, MenuResource> entry = iterator.next();
			String key = entry.getKey();
			MenuResource value = entry.getValue();
			if (value.getBtnStatus() != 0) {
				ImageButton btn = (ImageButton) innerLinearLayout.findViewWithTag(key);
				setBtnImg(btn, value);
			}
		}
	}

	/**
	 * The badge shows only when an update is flagged and the icon is both visible and on screen;
	 * otherwise it becomes GONE. needAnim adds the fade animation.
	 */
	private void updateNewNotice(boolean needAnim) {
		RalnevanResource R = RalnevanResource.getInstance();
		if (DynamicMenuBarController.isMsgUpdate && btn_mobageicon.getVisibility() == View.VISIBLE && btn_mobageicon.isShown()) {
			newNotice.setVisibility(View.VISIBLE);
			if (needAnim) {
				Animation anim = AnimationUtils.loadAnimation(mContext, R.getAnim("ralnevan_fade_in_out"));
				newNotice.startAnimation(anim);
			}
		} else {
			if (newNotice.getVisibility() == View.VISIBLE) {
				newNotice.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Status 2 selects the notice image; 0, 1 and any other value select the normal image.
	 */
	private void setBtnImg(ImageButton imgBtn, MenuResource menuResource) {
		if (imgBtn == null || menuResource == null)
			return;
		if (menuResource.getBtnStatus() == 2) {
			imgBtn.setImageBitmap(menuResource.getNoticeImage());
		} else {
			imgBtn.setImageBitmap(menuResource.getNormalImage());
		}
	}

	private class CommonMenuOnCliskListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// The stored URL is joined directly, so "u=" lands right after its last character.
			LaunchDashBoardItem.launchDashboardURL(GlobalVAR.gameActivity.getApplicationContext(), view.getContentDescription() + "u=" + Platform.getInstance().getUserId()+ "&user_id="+Platform.getInstance().getUserId());
		}
	}

	private class CommonMenuOnCliskListenerSp implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Setting status 1 after launching switches the button back to its normal image; later
			// updateBtn calls still redraw it, since 1 is nonzero.
			LaunchDashBoardItem.launchDashboardURL(GlobalVAR.gameActivity.getApplicationContext(), view.getContentDescription() + "u=" + Platform.getInstance().getUserId()+ "&user_id="+Platform.getInstance().getUserId());
			String btnId = (String) view.getTag();
			MenuResource menuRes = DynamicMenuBarController.menuList.get(btnId);
			menuRes.setBtnStatus(1);
			setBtnImg((ImageButton) view, menuRes);
		}
	}

	private class CrossPromotionOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			try {
				// The dialog opens on the activity given by ActivityStorage and is kept in
				// slideDialog so onConfigurationChanged can move it. Landscape slides from the
				// right, otherwise from the bottom; an SDKException is only printed.
				slideDialog = new CNSlideDialog(ActivityStorage.getInstance().getCurrent());
				Configuration newConfig = mContext.getResources().getConfiguration();
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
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

	private class CrossPromotionOnClickListenerSp implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			try {
				slideDialog = new CNSlideDialog(ActivityStorage.getInstance().getCurrent());
				Configuration newConfig = mContext.getResources().getConfiguration();
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					slideDialog.setGravity(Gravity.RIGHT);
				} else {
					slideDialog.setGravity(Gravity.BOTTOM);
				}

				slideDialog.setTimeout(30000);
				slideDialog.loadUrl(v.getContentDescription().toString());
				slideDialog.showDialog();

				// Being inside the try, the status is reset only if the dialog was shown without
				// an exception.
				String btnId = (String) v.getTag();
				MenuResource menuRes = DynamicMenuBarController.menuList.get(btnId);
				menuRes.setBtnStatus(1);
				setBtnImg((ImageButton) v, menuRes);
			} catch (SDKException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * OnClickMsgTask runs on the controller's thread pool, away from the UI thread.
	 */
	private void sendClickMsg() {
		DynamicMenuBarController.getThreadPoolInstance().submit(new OnClickMsgTask());
	}

	/**
	 * View ids are resolved when the listener is created and compared on each click.
	 */
	private class RalnevanOnCliskListener implements View.OnClickListener {
		private RalnevanResource R = RalnevanResource.getInstance();
		private int mRalnevanIconId = R.getId("btn_mobageicon");
		private int mBarBackId = R.getId("btn_bar_back");

		public void onClick(View v) {

			int id = v.getId();

			if (id == mRalnevanIconId) {
				// The flag is cleared before updateNewNotice so the badge is hidden before the
				// toolbar slides in.
				DynamicMenuBarController.isMsgUpdate = false;
				updateNewNotice(false);
				showMenu();
				sendClickMsg();

			} else if (id == mBarBackId) {
				hideMenu();
			}

		}
	};

	/**
	 * Acts only while the toolbar is on screen. The closed state is applied when the animation
	 * ends, so showFlag stays true while the toolbar slides out.
	 */
	public void hideMenu() {
		if (toolbar.isShown()) {
			Animation animation = AnimationUtils.loadAnimation(GlobalVAR.gameActivity.getApplicationContext(), mAniSlideLeftOutId);
			animation.setAnimationListener(new AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					toolbar.setVisibility(View.INVISIBLE);
					btn_mobageicon.setVisibility(View.VISIBLE);
					showFlag = false;
				}
			});
			toolbar.startAnimation(animation);
		}
	}

	public void showMenu() {
		try {
			Animation animation = AnimationUtils.loadAnimation(GlobalVAR.gameActivity.getApplicationContext(), mAniSlideLeftInId);
			// From SDK 14 the icon and toolbar swap when the animation starts; on older SDKs they
			// swap at once, before it starts. A missing animation resource is only logged.
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				animation.setAnimationListener(new AnimationListener() {

					public void onAnimationStart(Animation animation) {
						btn_mobageicon.setVisibility(View.GONE);
						toolbar.setVisibility(View.VISIBLE);
						showFlag = true;

					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
					}
				});
			} else {
				btn_mobageicon.setVisibility(View.GONE);
				toolbar.setVisibility(View.VISIBLE);
				showFlag = true;
			}

			toolbar.startAnimation(animation);
		} catch (NotFoundException e) {
			MLog.e("DynamicMenuBar", e.toString());
		}
	}

	/**
	 * Runs only while the menu container is visible. It opens the toolbar, and 5000 ms after the
	 * slide-in ends it posts hideAndUpdateNotice, which closes it again.
	 */
	public void splashMenuBar() {
		if (menu.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(GlobalVAR.gameActivity.getApplicationContext(), mAniSlideLeftInId);
			animation.setAnimationListener(new AnimationListener() {

				public void onAnimationStart(Animation animation) {
					if (newNotice.getVisibility() == View.VISIBLE) {
						newNotice.setVisibility(View.GONE);
					}
					btn_mobageicon.setVisibility(View.GONE);
					toolbar.setVisibility(View.VISIBLE);
					showFlag = true;
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {

					menuBarMsgHandler.sendEmptyMessageDelayed(hideAndUpdateNotice, 5000);
				}
			});
			toolbar.startAnimation(animation);
			DynamicMenuBarController.showFlag = false;
		}

	}

	/**
	 * Same as hideMenu, except that it ends with an animated badge update.
	 */
	public void hideAndUpdateNotice() {
		if (toolbar.isShown()) {
			Animation animation = AnimationUtils.loadAnimation(GlobalVAR.gameActivity.getApplicationContext(), mAniSlideLeftOutId);
			animation.setAnimationListener(new AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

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
	 * Portrait trims the row to 5 children by removing from the end. Landscape tops up real
	 * buttons to 8, then pads with placeholders. E.g. 7 entries shown as 5 in portrait: skip 5
	 * entries, add 2, pad 1, giving 8. With 3 entries, 3 buttons and 2 placeholders get 3 more
	 * placeholders.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (innerLinearLayout.getChildCount() > 5) {
				for (int i = innerLinearLayout.getChildCount() - 1; i > 4; i--) {
					innerLinearLayout.removeViewAt(i);
				}
			}
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			RalnevanResource R = RalnevanResource.getInstance();
			if (DynamicMenuBarController.menuList != null) {
				if (DynamicMenuBarController.menuList.size() > 5 && innerLinearLayout.getChildCount() <= 5) {
					int i;
					Iterator<Entry<String, MenuResource>> iterator = DynamicMenuBarController.menuList.entrySet().iterator();
					// skip the entries that already have a button
					for (i = 0; i < innerLinearLayout.getChildCount(); i++) {
						iterator.next();
					}
					AddLimitedBtn(iterator, i, 8);
				}
			}
			if (innerLinearLayout.getChildCount() < 8) {
				int emptyCount = 8 - innerLinearLayout.getChildCount();
				for (int i = 0; i < emptyCount; i++) {
					addEmptyBtn();
				}
			}

		}
		if (slideDialog != null) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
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

	public boolean isdFlag() {
		return dFlag;
	}

	public void setdFlag(boolean dFlag) {
		this.dFlag = dFlag;
	}
	
	/**
	 * Applied on the handler's thread, and has no effect while getBtnRank() returns null.
	 */
	public void setRankButtonVisibility(int visibility){
		Message msg = new Message();
		msg.what = DynamicMenuBar.rankingButtonViewVisibility;
		MLog.i("TAG", "::::::FROM:::" + visibility);
		msg.arg1 = visibility;
		menuBarMsgHandler.sendMessage(msg);
	}
	
	/**
	 * The value is always stored so initView uses it; only after init is it also posted to take
	 * effect now.
	 */
	public void setMenubarVisibility(int visibility){
		this.visibility = visibility;
		if(initFlag){
			Message msg = new Message();
			msg.what = DynamicMenuBar.menuVisibility;
			msg.arg1 = visibility;
			menuBarMsgHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Stored for initView; after init it is posted and the handler repositions the icon container.
	 */
	public void setMenuIconGravity(int gravity){
		this.gravity = gravity;
		if(initFlag){
			Message msg = new Message();
			msg.what = DynamicMenuBar.changeGravity;
			msg.arg1 = gravity;
			menuBarMsgHandler.sendMessage(msg);
		}
		
	}

	/**
	 * The toolbar closes 1000 ms later, and only if it is still on screen then.
	 */
	public void hideMenuBar(){
		menuBarMsgHandler.sendEmptyMessageDelayed(DynamicMenuBar.hideMenu, 1000);
	}
	public void showMenuBar(){
		menuBarMsgHandler.sendEmptyMessage(DynamicMenuBar.showMenu);
	}

	/**
	 * Maps each message code to the matching method or view change, running on the Looper the
	 * handler was created on.
	 */
	class MenuBarHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DynamicMenuBar.changeDynamicMenu:
				// Builds the dynamic bar only the first time, once menuList exists.
				if (!isdFlag()) {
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
			case DynamicMenuBar.showMenu:
				showMenu();
				break;
			case DynamicMenuBar.splashMenu:
				splashMenuBar();
				break;
			case DynamicMenuBar.hideAndUpdateNotice:
				hideAndUpdateNotice();
				break;
			case DynamicMenuBar.menuVisibility:
				// apply the visibility to whichever part is currently in use: the open toolbar or the icon
				if (msg.arg1 == View.VISIBLE) {
					menu.setVisibility(msg.arg1);
					if(showFlag){
						toolbar.setVisibility(msg.arg1);
						toolbar.invalidate();
						toolbar.requestLayout();
					} else {
						ralnevanIconRl.setVisibility(msg.arg1);
						ralnevanIconRl.invalidate();
						ralnevanIconRl.requestLayout();
					}
					
				} else {
					// Hiding targets the toolbar if it is on screen, otherwise the icon container;
					// the menu container itself is changed only when making visible.
					if(toolbar.isShown()){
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
				// Replaces the square params from initView with full width and wrap-content
				// height, and uses arg1 as the FrameLayout gravity.
				ralnevanIconRl.setGravity(msg.arg1);
				LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, 
						LayoutParams.WRAP_CONTENT, msg.arg1);
				ralnevanIconRl.setLayoutParams(params);
				ralnevanIconRl.invalidate();
				ralnevanIconRl.requestLayout();
				break;
			case DynamicMenuBar.rankingButtonViewVisibility:

				if (getBtnRank() != null) {
					getBtnRank().setVisibility(msg.arg1);
					MLog.i("TAG", "::::::TO:::" + msg.arg1);
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
