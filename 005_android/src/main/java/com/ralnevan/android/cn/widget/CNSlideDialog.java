/*
 * Shows a dialog that slides in from the right or bottom, with a title bar of scaled bitmaps above
 * a web view whose loading and in-page commands are handled by CNSlideDialogWebViewClient. The web
 * view and client are built in the constructor, and the layout, image sizes and slide-in animation
 * are set up in onCreate from the stored gravity. The close button and back key both run one
 * guarded slide-out animation. When that animation ends, the dialog is torn down by doDismiss and
 * a close-analytics request is sent on a background thread pool.
 */
package com.ralnevan.android.cn.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * <p>
 * CNSlideDialog is used to display a web page sliding in from the right or
 * the bottom of the screen.
 * </p>
 */
public class CNSlideDialog extends Dialog {

	private static final String TAG = "CNSlideDialog";

	private WebView mWebView;
	private CNWebViewClient mWebViewClient;

	/**
	 * Container looked up in the inflated title layout. The web view is added under the title bar,
	 * and both the slide-in and slide-out animations run on it, so it is null until setupViews has
	 * run.
	 */
	LinearLayout dialogLayout;

	// position of the dialog on the screen
	private int gravity = Gravity.RIGHT;

	/**
	 * Shared by every instance and read only in the close-analytics task: RESERVED0 sends the
	 * report to a fixed development host instead of GlobalVAR.API_SERVER.
	 */
	public static Ralnevan.ServerMode serverMode;

	/**
	 * True from the start of the slide-out until its end callback, so repeated close taps or back
	 * presses during the animation are ignored.
	 */
	private boolean isAnimDisplaying = false;

	/**
	 * <p>
	 * The Activity passes in is used to initial the content of the webview
	 * </p>
	 *
	 * @param activity
	 * @throws SDKException
	 *             is thrown out when the webview can't be created.
	 */
	public CNSlideDialog(Activity activity) throws SDKException {
		// The style is looked up by name at runtime. The web view is created here, not in
		// onCreate, so loadUrl and setTimeout can be called before the dialog is first shown.
		super(activity, RalnevanResource.getInstance().style
				.get("mbga_cp_dialog"));
		createWebView();
	}

	private void createWebView() throws SDKException {
		mWebView = new CNUIWebView(getContext());

		// These params hold only until setupViews adds the view with its own explicit width and
		// height.
		FrameLayout.LayoutParams WRAP = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(WRAP);

		// Every load goes through this client, which keeps its own reference to the same view.
		mWebViewClient = new CNSlideDialogWebViewClient(mWebView);
		mWebView.setWebViewClient(mWebViewClient);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate runs on the first show, so setGravity must be called before then to affect
		// window position and the slide-in.
		setupViews();
	}

	/**
	 * <p>
	 * Set the gravity of dialog
	 * </p>
	 *
	 * @param gravity
	 */
	public void setGravity(int gravity) {
		// Only stores the value. setupViews reads it for window gravity and sizes, and
		// getScreenWidth and doSlideOutAnimation read it again later.
		this.gravity = gravity;
	}

	public void setupViews() {
		// Android requires window features to be requested before any content is set, so this must
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Zero turns off window animations, so the view animation started at the end of this
		// method is the only motion.
		this.getWindow().setWindowAnimations(0);
		this.getWindow().setGravity(gravity);
		setCanceledOnTouchOutside(true);

		setContentView(RalnevanResource.getInstance().layout
				.get("ralnevan_cp_dialog_title"));

		// With a 1080x1920 display and RIGHT gravity, width is 1920, giving titleHeight 192,
		// titleLogoWidth 640 and childrenHeight 1728. With BOTTOM gravity, width is 1080, giving
		// 108, 360 and 972.
		int width = getScreenWidth();

		final int titleHeight = width / 10;
		final int titleLogoWidth = width / 3;
		int childrenHeight = width - titleHeight;

		Bitmap bmp1 = BitmapFactory.decodeResource(ActivityStorage
				.getInstance().getCurrent().getResources(),
				RalnevanResource.getInstance().drawable.get("ralnevan_title_logo"));
		// Scaled to exactly titleLogoWidth by titleHeight, stretching the image if its aspect
		// ratio differs.
		Bitmap zoomImage = zoomAndRotateImageBySize(bmp1, titleLogoWidth,
				titleHeight, 0);

		ImageView imageLogo = (ImageView) findViewById(RalnevanResource
				.getInstance().id.get("mbga_cp_title_logo"));
		imageLogo.setPadding(0, 0, 0, 0);
		imageLogo.setImageBitmap(zoomImage);

		Bitmap bmp2 = BitmapFactory.decodeResource(ActivityStorage
				.getInstance().getCurrent().getResources(),
				RalnevanResource.getInstance().drawable.get("ralnevan_title_bg"));
		// The background fills the rest of the title row, so logo plus background equals width:
		// 640 + 1280 = 1920 in the example above.
		Bitmap zoomImage2 = zoomAndRotateImageBySize(bmp2, width
				- titleLogoWidth, titleHeight, 0);

		ImageView imageBg = (ImageView) findViewById(RalnevanResource
				.getInstance().id.get("mbga_cp_title_bg"));
		imageBg.setPadding(0, 0, 0, 0);
		imageBg.setImageBitmap(zoomImage2);

		Bitmap bmp3 = BitmapFactory.decodeResource(ActivityStorage
				.getInstance().getCurrent().getResources(), RalnevanResource
				.getInstance().drawable.get("ralnevan_title_close"));
		Bitmap zoomImage3 = zoomAndRotateImageBySize(bmp3, titleHeight,
				titleHeight, 0);
		ImageButton imageClose = (ImageButton) findViewById(RalnevanResource
				.getInstance().id.get("mbga_cp_title_close"));

		imageClose.setPadding(0, 0, 0, 0);
		imageClose.setImageBitmap(zoomImage3);
		imageClose.setBackgroundColor(Color.TRANSPARENT);
		imageClose.setBackgroundDrawable(null);

		imageClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSlideOutAnimation();
			}
		});

		// On ACTION_DOWN the close image is swapped for the pressed bitmap. Returning false leaves
		// the event unconsumed, so the click listener above still fires.
		imageClose.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					Bitmap bmp4 = BitmapFactory.decodeResource(
							ActivityStorage.getInstance().getCurrent()
									.getResources(),
							RalnevanResource.getInstance().drawable
									.get("ralnevan_title_close_pressed"));
					// Sizes are recomputed exactly as in setupViews so the pressed image matches
					// the normal one.
					int width = getScreenWidth();
					int titleHeight = width / 10;
					Bitmap zoomImage4 = zoomAndRotateImageBySize(bmp4,
							titleHeight, titleHeight, 0);
					ImageButton imageClose = (ImageButton) findViewById(RalnevanResource
							.getInstance().id.get("mbga_cp_title_close"));
					imageClose.setPadding(0, 0, 0, 0);
					imageClose.setImageBitmap(zoomImage4);
					imageClose.setBackgroundColor(Color.TRANSPARENT);
					imageClose.setBackgroundDrawable(null);
				}
				return false;
			}
		});

		dialogLayout = (LinearLayout) findViewById(RalnevanResource.getInstance().id
				.get("mbga_cp_title"));

		// The title height plus this height equals width, for example 192 + 1728 = 1920, so the
		// panel height follows the same screen dimension as its width.
		LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams(width,
				childrenHeight);
		dialogLayout.addView(mWebView, LP);

		setContentView(dialogLayout);

		Animation animation = null;
		// Only BOTTOM and RIGHT have a slide-in. With any other gravity the dialog appears without
		// animation.
		if (gravity == Gravity.BOTTOM) {
			animation = AnimationUtils.loadAnimation(ActivityStorage
					.getInstance().getCurrent(), RalnevanResource.getInstance().anim
					.get("ralnevan_slip_bottom_up"));
			dialogLayout.startAnimation(animation);
		} else if (gravity == Gravity.RIGHT) {
			animation = AnimationUtils.loadAnimation(ActivityStorage
					.getInstance().getCurrent(), RalnevanResource.getInstance().anim
					.get("ralnevan_slip_right_in"));
			dialogLayout.startAnimation(animation);

		}
	}

	/**
	 * <p>
	 * Zoom the bitmap according to the android screen size
	 * <p>
	 *
	 * @param bm
	 * @param newWidth
	 * @param newHeight
	 * @param angle
	 * @return bitmap
	 */
	public static Bitmap zoomAndRotateImageBySize(Bitmap bm, int newWidth,
			int newHeight, int angle) {
		// Zero target sizes return null as well, which avoids a zero scale factor.
		if (bm == null)
			return null;
		if ((newHeight == 0) || (newWidth == 0))
			return null;

		// get image size
		int width = bm.getWidth();
		int height = bm.getHeight();

		// count the rate of size which need to be zoomed
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		MLog.d(TAG, "zoom image@@@@@@@width:[" + width + "],height:["
				+ height + "],scaleW:[" + newWidth + "],scaleH:[" + newHeight);
		// create the object of matrix which need to be dealt with bitmap
		Matrix matrix = new Matrix();

		// scale image
		matrix.postScale(scaleWidth, scaleHeight);

		// The rotation is applied after scaling. createBitmap sizes the result to the transformed
		// bounds, and its filter flag smooths the scaled pixels.
		if (angle != 0) {
			// picture rotated when angle != 0
			matrix.postRotate(angle);
		}

		// create the zoomed bitmap
		Bitmap testBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);
		bm = null;
		return testBitmap;
	}

	/**
	 * Load a url in webview
	 *
	 * @param url
	 */
	public void loadUrl(String url) {
		MLog.d(TAG, "load url: " + url);
		// The client does the actual loading, so its handling applies to the first page as well as
		// to later navigations.
		this.mWebViewClient.loadUrl(url);
	}

	public void showDialog() {
		show();

	}

	/**
	 * Forwarded to the client. After doDismiss the client is null, so this does nothing and the
	 * getter reports false.
	 */
	protected void setWaitingForNgCommand(boolean isWaitingForNgCommand) {
		if (this.mWebViewClient != null)
			this.mWebViewClient.setWaitingForNgCommand(isWaitingForNgCommand);
	}

	protected boolean isWaitingForNgCommand() {
		if (this.mWebViewClient != null)
			return this.mWebViewClient.isWaitingForNgCommand();

		return false;
	}

	public void setTimeout(int timeout) {
		if (mWebViewClient != null) {
			mWebViewClient.setTimeout(timeout);
			// The handler only logs the URL current at timeout. It does not close the dialog or
			// show an error.
			mWebViewClient
					.setTimeoutHandler(new CNWebViewClient.TimeoutHandler() {
						@Override
						public void onTimeout() {
							String url = "";
							if (mWebView != null)
								url = mWebView.getUrl();

							MLog.d(TAG, "WebView is timeout!:" + url);
						}
					});
		}
	}

	/**
	 * Dismisses the dialog and releases the web view for good. Afterwards both fields are null, so
	 * the null-guarded methods do nothing.
	 */
	public void doDismiss() {
		this.dismiss();
		if (mWebView != null) {
			try {
				// WebView.onPause is called by reflection, and each failure is only printed, so
				// teardown continues either way.
				mWebView.getClass().getMethod("onPause")
						.invoke(mWebView);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			// Child views are removed before destroy, and the client is destroyed only after the
			// view it wraps.
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
			mWebViewClient.onDestroy();
			mWebViewClient = null;
		}
	}

	public void onPause() {
		if (mWebViewClient != null) {
			mWebViewClient.onPause();
		}
	}

	/**
	 * The back key animates the panel out instead of cancelling at once; dismissal happens in the
	 * animation's end callback.
	 */
	public void onBackPressed() {
		doSlideOutAnimation();
	}

	private void doSlideOutAnimation() {
		if (isAnimDisplaying) {
			return;
		}

		isAnimDisplaying = true;

		Animation slideOutAnimation = null;
		if (gravity == Gravity.BOTTOM) {
			slideOutAnimation = AnimationUtils.loadAnimation(ActivityStorage
					.getInstance().getCurrent(), RalnevanResource.getInstance().anim
					.get("ralnevan_slip_bottom_down"));
		} else if (gravity == Gravity.RIGHT) {
			slideOutAnimation = AnimationUtils.loadAnimation(ActivityStorage
					.getInstance().getCurrent(), RalnevanResource.getInstance().anim
					.get("ralnevan_slip_right_out"));
		} else {
			// An alpha animation from 1 to 1 with no duration changes nothing visibly, but it
			// still fires onAnimationEnd, so dismissal and analytics run for other gravities too.
			slideOutAnimation = new AlphaAnimation(1f, 1f);
		}

		slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Dismissal comes first. The report is queued on the pool so the blocking network
				// call stays off the UI thread.
				doDismiss();
				// analytics the user click on close button
				DynamicMenuBarController.getThreadPoolInstance().execute(
						new Runnable() {
							@Override
							public void run() {
								String ANALYTICS_CLOSE_PATH = "/_cross_api_close_page?game_id="
										+ "%s&affcode=%s&from=crossPromoExit&user_id=%s&restime=%s&close_type=1";
								// The placeholders are filled in order: app id, affiliate code,
								// user id, then the current time in milliseconds as restime.
								String closePath = String.format(ANALYTICS_CLOSE_PATH,
										Platform.getInstance().getAppId(),
										RalnevanResource.getInstance().getAffcode(),
										Platform.getInstance().getUserId(),
										System.currentTimeMillis());
								String ANALYTICS_CLOSE_URL = GlobalVAR.API_SERVER
										+ closePath;
								if (serverMode.equals(Ralnevan.ServerMode.RESERVED0)) {
									ANALYTICS_CLOSE_URL = "http://dev-server.example"
											+ closePath;
								}
								sendAnalyticsRequest(ANALYTICS_CLOSE_URL);
							}
						}
				);

				// Cleared only after dismissal, so a second close cannot start during teardown.
				isAnimDisplaying = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		dialogLayout.startAnimation(slideOutAnimation);
	}

	/**
	 * Returns widthPixels, or heightPixels when gravity is RIGHT; title_height is 0, so nothing is
	 * subtracted. Callers use the result as both panel width and total panel height.
	 */
	private int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		ActivityStorage
				.getInstance()
				.getCurrent()
				.getWindowManager()
				.getDefaultDisplay().getMetrics(dm);
		int title_height = 0;
		int width = dm.widthPixels - title_height;
		if (gravity == Gravity.RIGHT) {
			width = dm.heightPixels - title_height;
		}
		return width;
	}

	private static int ANALYTICS_TIMEOUT = 5;
	/**
	 * Opening the input stream sends the request and blocks until a response arrives. The response
	 * body is closed unread, and URL or I/O errors are printed, not thrown.
	 */
	public static void sendAnalyticsRequest(String report) {
		try {
			URL reportURL = new URL(report);
			URLConnection connection = reportURL.openConnection();
			connection.getInputStream().close();
			connection.setConnectTimeout(ANALYTICS_TIMEOUT);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
