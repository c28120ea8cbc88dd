/*
 * Shows a web page in a dialog that slides in from the right or bottom edge, under a title strip
 * with a logo, a background and a close button, all sized from the screen. The constructor builds
 * the WebView and its client. onCreate then calls setupViews, which lays out the strip and the web
 * view using the gravity set before show, and starts the slide-in. Back and the close button both
 * run doSlideOutAnimation, whose end callback tears down the web view and sends a close request on
 * a pool thread.
 */
package com.ralnevan.android.cn.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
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

public class CNSlideDialog extends Dialog {
	private static final String TAG = "CNSlideDialog";
	private WebView mWebView;
	private CNWebViewClient mWebViewClient;
	/**
	 * Picks both the window gravity and the slide animations; it is read in setupViews, so a later
	 * change affects only closing and size lookups.
	 */
	private int gravity = Gravity.RIGHT;

	/**
	 * Static and shared by every instance; the close callback calls equals on it, so it must be
	 * set before any dialog closes.
	 */
	public static Ralnevan.ServerMode serverMode;
	/**
	 * Makes repeated back or close presses during the closing animation start it only once;
	 * cleared when that animation ends.
	 */
	private boolean isAnimDisplaying = false;
	
	LinearLayout dialogLayout;
	
	 /**
	  * The web view and client exist from construction, so loadUrl and setTimeout can be called
	  * before show.
	  */
	 public CNSlideDialog(Activity context) throws SDKException {
			super(context, RalnevanResource.getInstance().getStyle("mbga_cp_dialog"));
			createWebView();
	 }
	 
	 private void createWebView() throws SDKException {
		 mWebView = new CNUIWebView(getContext());
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
			mWebView.setLayoutParams(lp);
			mWebViewClient = new CNSlideDialogWebViewClient(mWebView);
			mWebView.setWebViewClient(mWebViewClient);
		 
	 }
	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }
    public void setGravity(int gravity){
		this.gravity = gravity;
	}

	/**
	 * Runs from onCreate; the no-title request comes first because it must precede setContentView.
	 * Window animations are off so only the view slide-in plays.
	 */
	public void setupViews(){
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		getWindow().setWindowAnimations(0);
		getWindow().setGravity(gravity);
		this.setCanceledOnTouchOutside(true);
		RalnevanResource R = RalnevanResource.getInstance();
		setContentView(R.getLayoutForView("ralnevan_cp_dialog_title"));
		
		// For RIGHT gravity this is the display height (see getScreenWidth). Example: 1080 gives a
		// 108-pixel button and strip, a 360-pixel logo, a 720-pixel background and 972 pixels of
		// web view height.
		int screenWidth = getScreenWidth();
		int buttonW = screenWidth / 10;
		int logoW = screenWidth * 1 / 3;
		int webViewNeedTotalHeight =  screenWidth - buttonW;
		 
	        //logo
	    	Bitmap logo = R.getBitmap("ralnevan_title_logo");
			Bitmap logotmp = zoomAndRotateImageBySize(logo, logoW, buttonW, 0);
			ImageView logoView = (ImageView)findViewById(R.getId("mbga_cp_title_logo"));
			logoView.setPadding(0, 0, 0, 0);
			logoView.setImageBitmap(logotmp);

			//background
			Bitmap titleBitmap = R.getBitmap("ralnevan_title_bg");
			Bitmap titlebgrect = zoomAndRotateImageBySize(titleBitmap, screenWidth - logoW, buttonW, 0);
			ImageView logoBG = (ImageView)findViewById(R.getId("mbga_cp_title_bg"));
			logoBG.setPadding(0, 0, 0, 0);
			logoBG.setImageBitmap(titlebgrect);
			
			//close button
	        Bitmap closeButton = R.getBitmap("ralnevan_title_close");
			Bitmap buttontmp = zoomAndRotateImageBySize(closeButton, buttonW, buttonW, 0);
			ImageButton buttonView = (ImageButton)findViewById(R.getId("mbga_cp_title_close"));
			buttonView.setPadding(0, 0, 0, 0);
			buttonView.setImageBitmap(buttontmp);
			buttonView.setBackgroundColor(Color.TRANSPARENT);
			buttonView.setBackgroundDrawable(null);
			
			buttonView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doSlideOutAnimation();
				}
			});
			// On press, the close image is swapped for its pressed version at the same size;
			// returning false lets the click listener still fire.
			buttonView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						RalnevanResource mR = RalnevanResource.getInstance();
				        Bitmap closeBtn = mR.getBitmap("ralnevan_title_close_pressed");
						// size is taken from the current screen at the time of the touch
						int pressedW = getScreenWidth() / 10;
						Bitmap btntmp = zoomAndRotateImageBySize(closeBtn, pressedW, pressedW, 0);
						ImageButton img = (ImageButton)findViewById(mR.getId("mbga_cp_title_close"));
						img.setPadding(0, 0, 0, 0);
						img.setImageBitmap(btntmp);
						img.setBackgroundColor(Color.TRANSPARENT);
						img.setBackgroundDrawable(null);
					}
					return false;
				}
			});
			
			
			// Adding the web view with new params replaces the ones set in createWebView, giving
			// it a fixed size below the strip.
			dialogLayout = (LinearLayout)findViewById(R.getId("mbga_cp_title"));
	        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth,	webViewNeedTotalHeight);
	        dialogLayout.addView(mWebView,lp);
	        setContentView(dialogLayout);
	        Animation slidein = null;
			// Only BOTTOM and RIGHT have slide-in animations; any other gravity shows the dialog
			// without one.
			if (gravity == Gravity.BOTTOM) {
				slidein =  AnimationUtils.loadAnimation(ActivityStorage.getInstance().getCurrent(), R.getAnim("ralnevan_slip_bottom_up"));
	            dialogLayout.startAnimation(slidein);
			}else if (gravity == Gravity.RIGHT) {
				slidein =  AnimationUtils.loadAnimation(ActivityStorage.getInstance().getCurrent(), R.getAnim("ralnevan_slip_right_in"));
	            dialogLayout.startAnimation(slidein);
			}
	 }

	
    /**
     * Scales to exactly scaleW by scaleH, stretching if the aspect ratios differ, then rotates by
     * angle degrees. Null input or a zero target size returns null. Example: a 200x50 image sized
     * to 100x100 uses factors 0.5 and 2.0.
     */
    public static Bitmap zoomAndRotateImageBySize(Bitmap org, int scaleW, int scaleH, int angle){
    	if(org == null){
    		return null;
    	}
		if(scaleH==0||scaleW==0){
			return null;
		}
		int width = org.getWidth();
		int height = org.getHeight();

		float scaleWidth = ((float) scaleW) / width;
		float scaleHeight = ((float) scaleH) / height;

		MLog.d(TAG,"zoom image@@@@@@@width:["+width+"],height:["+height+"],scaleW:["+scaleW+"],scaleH:["+scaleH+"]");
		Matrix matrix = new Matrix();

		matrix.postScale(scaleWidth, scaleHeight);
		if(angle!=0){
			matrix.postRotate(angle);
		}

		Bitmap tmpImg = Bitmap.createBitmap(org, 0, 0, width, height, matrix, true);
		org = null;

		return tmpImg;
	}
	
    /**
     * Call only before doDismiss, which clears the client.
     */
    public void loadUrl(String url) {
    	
		MLog.d(TAG, "load url: " + url);
        mWebViewClient.loadUrl(url);
    }

	public void showDialog() {
		show();
	}

	
	
	/** Sets whether a ngcore command response is currently awaited */
	protected void setWaitingForNgCommand(boolean b) {
    	if (mWebViewClient != null) {
    		mWebViewClient.setWaitingForNgCommand(b);
    	}
    }

	/** Accessor method to query currently waiting for ngcore command response  */
	protected boolean isWaitingForNgCommand() {
    	if (mWebViewClient != null) {
    		return mWebViewClient.isWaitingForNgCommand();
    	}
		return false;
	}
    
	/**
	 * Passes the timeout to the client and installs a handler that only logs the current URL; does
	 * nothing once the client is cleared.
	 */
	public void setTimeout (int timeout) {
		if (mWebViewClient != null) {
			mWebViewClient.setTimeout(timeout);
			mWebViewClient.setTimeoutHandler(new CNWebViewClient.TimeoutHandler() {
				
				@Override
				public void onTimeout() {
					String url = "";
					if (mWebView != null) {
						url = mWebView.getUrl();
					}
					MLog.d(TAG, "WebView is timeout!:" + url);

				}
			});
		}
	}


   /**
    * After dismissing, pauses the web view by reflection, so a failed call only prints a stack
    * trace, then releases the view and client. Later calls find both null and only dismiss.
    */
   public void doDismiss() {
	   dismiss();
	   if (mWebView != null) {
		   try {
			   mWebView.getClass().getMethod("onPause").invoke(mWebView);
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


		   mWebView.removeAllViews();
		   mWebView.destroy();
		   mWebView = null;
		   mWebViewClient.onDestroy();
		   mWebViewClient = null;
	   }
   }
   
	public void onPause() {
		if (mWebViewClient != null ) {
			mWebViewClient.onPause();
		}
	}

	
	@Override
	public void onBackPressed() {
		doSlideOutAnimation();
	}
	
	/**
	 * The animation plays on the content layout, and its end callback dismisses, so the dialog
	 * stays visible until the slide finishes.
	 */
	private void doSlideOutAnimation() {
		if(isAnimDisplaying){
			return;
		}
		isAnimDisplaying = true;		
        Animation slidein = null;
		if (gravity == Gravity.BOTTOM) {
			slidein =  AnimationUtils.loadAnimation(ActivityStorage.getInstance().getCurrent(), RalnevanResource.getInstance().getAnim("ralnevan_slip_bottom_down"));
		}else if (gravity == Gravity.RIGHT) {
			slidein =  AnimationUtils.loadAnimation(ActivityStorage.getInstance().getCurrent(), RalnevanResource.getInstance().getAnim("ralnevan_slip_right_out"));
		}else {
			// A zero-length animation with constant alpha lets the same end callback run at once
			// for other gravities.
			slidein = new AlphaAnimation(1f, 1f);
			slidein.setDuration(0);
		}
		
		slidein.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				doDismiss();
				// The close request runs on the pool, keeping the network call off the UI thread.
				DynamicMenuBarController.getThreadPoolInstance().execute(new Runnable (){
					@Override
					public void run() {
						String path = "/_cross_api_close_page?game_id="
								+ Platform.getInstance().getAppId() + "&affcode="
								+ RalnevanResource.getInstance().getAffcode()
								+ "&from=crossPromoExit&user_id="
								+ Platform.getInstance().getUserId()+"&restime="
								+ System.currentTimeMillis() + "&close_type=1";
						String ANALYTICS_CLOSE_URL = GlobalVAR.API_SERVER + path;
						// In RESERVED0 mode the same path goes to a different host.
						if (serverMode.equals(Ralnevan.ServerMode.RESERVED0)) {
							ANALYTICS_CLOSE_URL = "http://dev-server.example" + path;
						}
						sendAnalyticsRequest(ANALYTICS_CLOSE_URL);
					}				
				});
				isAnimDisplaying = false;				
			}
		});
		
		dialogLayout.startAnimation(slidein);
		
	}

	/**
	 * Gives the side used as the dialog's width: the display width, or the display height for
	 * RIGHT gravity. It reads the current stored activity's metrics at call time. statusBarHeight
	 * is 0, so nothing is subtracted.
	 */
	private int getScreenWidth(){
		DisplayMetrics dm = new DisplayMetrics();
		ActivityStorage.getInstance().getCurrent().
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		final int statusBarHeight = 0;
		int screenWidth = dm.widthPixels - statusBarHeight;
		if (gravity == Gravity.RIGHT) {
			screenWidth = dm.heightPixels - statusBarHeight;
		}
		return screenWidth;
		
	}

	private static int ANALYTICS_TIMEOUT = 5;

	/**
	 * Connects to the URL and ignores any response; malformed URLs and I/O errors only print a
	 * stack trace. Blocks the calling thread.
	 */
	public static void sendAnalyticsRequest(String url) {
		try {
			URL analyticsUrl = new URL(url);
			URLConnection conn = analyticsUrl.openConnection();
			conn.connect();
			conn.setConnectTimeout(ANALYTICS_TIMEOUT);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
}
