/*
 * Shows an image dialog scaled to four fifths of the shorter screen side, with a close button one
 * tenth of that side. Tapping the image opens href, or a region-dependent default page, through
 * the dashboard launcher and then closes the dialog. Bitmap and href must be set before the first
 * show, because onCreate reads them. dismiss clears both.
 */
package com.ralnevan.android.cn.resumingad;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.widget.CNSlideDialog;
import com.ralnevan.android.utils.MLog;

public class CNAdDialog extends Dialog {
	private static final String TAG = "CNAdDialog";

	private Bitmap bitmap;
	private String href;
    private String defaultPath="";
    private String defaultHref=null;
	private Context context;
	private int screenWidth;

	public CNAdDialog(Context context) {
		super(context, RalnevanResource.getInstance().getStyle("mbga_cp_dialog"));
		
		// Evaluated with an empty path first; when the region is neither CN nor TW this value is
		// kept.
		defaultHref = GlobalVAR.API_SERVER + defaultPath;
		// Reads the current activity's display, so an activity must be current when the dialog is
		// built.
		setWidth();
		this.context = context;

        if(GlobalVAR.REGION == Ralnevan.Region.CN){
			defaultPath="/_game_top?_from=resume";
		}
		else if (GlobalVAR.REGION == Ralnevan.Region.TW) {
			defaultPath="/_u?u="+ Platform.getInstance().getUserId();
		}
		defaultHref = GlobalVAR.API_SERVER + defaultPath;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RalnevanResource R = RalnevanResource.getInstance();

		
		setContentView(R.getLayoutForView("ralnevan_resume_ad_layout"));

		ImageView resumeAd = (ImageView) findViewById(R.getId("mbga_resume_ad"));
		if(bitmap!=null){
			// Example: screenWidth 1080 gives width 864, and a 600x300 bitmap then gets height
			// 432, keeping its aspect ratio.
			int width = screenWidth *4 / 5; 
			int height = width * bitmap.getHeight() / bitmap.getWidth();
			resumeAd.setImageBitmap(CNSlideDialog.zoomAndRotateImageBySize(bitmap,width, height, 0));
			MLog.d(TAG, "retrieve and set remote ad image succesfully");
		}
		resumeAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null or empty href falls back to the region default.
				String url = ((href != null) && (href.length() != 0) ? href : defaultHref);
				LaunchDashBoardItem.launchDashboardURL(url, false);
				dismiss();
			}
		});
		
		ImageView adClose = (ImageView) findViewById(R.getId("mbga_ad_close"));
		Bitmap bitmapClose = R.getBitmap("ralnevan_resume_ad_close");
		int width =  screenWidth / 10;
		int height = width ;
		adClose.setImageBitmap(CNSlideDialog.zoomAndRotateImageBySize(bitmapClose, width, height, 0));
		adClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setHref(String href) {
		this.href = href;
	}

	/**
	 * Swallows IllegalArgumentException, for example when the window is no longer attached. Bitmap
	 * and href are cleared either way.
	 */
	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (IllegalArgumentException e) {
			
		}
		bitmap = null;
		href = null;
	}

	private void setWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		ActivityStorage.getInstance().getCurrent().getWindowManager()
				.getDefaultDisplay().getMetrics(dm);
		// screenWidth ends up as the shorter side, so sizes match in portrait and landscape.
		// Example: 1920x1080 gives 1080.
		screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		if (screenHeight < screenWidth) {
			screenWidth = screenHeight;
		}
	}

	public void setDialogNoTitle(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	@Override
	public void onBackPressed() {

		dismiss();
	}
	/**
	 * Receives only touches that no child view handled, so the image and close listeners still
	 * run; any other touch closes the dialog and is consumed.
	 */
	public boolean onTouchEvent(MotionEvent event){
		dismiss();
		return true;
	}

}
