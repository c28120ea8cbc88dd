/*
 * Dialog that shows a resume ad image with a close button, sized from the screen's shorter side.
 * The constructor applies the dialog style, builds the default click link and measures the screen.
 * onCreate runs on the first show: it loads the layout, makes a click on the image open the
 * current link (or the default) and dismiss, and scales the close icon. onStart runs on every show
 * and scales the most recently set bitmap to four fifths of the shorter side, keeping its aspect
 * ratio. dismiss clears bitmap and link, so callers must set both again before each show, as
 * CNAdController.requestAd does; back presses and unhandled touches also dismiss.
 */
package com.ralnevan.android.cn.resumingad;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.widget.CNSlideDialog;
import com.ralnevan.android.utils.MLog;

public class CNAdDialog extends Dialog {
    private static final String TAG = "CNAdDialog";
    private ImageView resumeAd;
    private Bitmap bitmap;
    private Context context;
    private String href;
    /**
     * Joined with GlobalVAR.API_SERVER in the constructor to form the fallback link.
     */
    private final String defaultPath = "/_point_store?_from=resume&advid=377";
    private String defaultHref = null;
    private int screenWidth;
    public CNAdDialog(Context context) {
        super(context, RalnevanResource.getInstance().style.get("mbga_cp_dialog"));
        this.defaultHref = GlobalVAR.API_SERVER + defaultPath;
        // Reads the display of the activity current in ActivityStorage, not the context passed in.
        setWidth();
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(RalnevanResource.getInstance().layout.get("ralnevan_resume_ad_layout"));
        resumeAd = (ImageView) findViewById(RalnevanResource.getInstance().id.get("mbga_resume_ad"));
        resumeAd.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                LaunchDashBoardItem
                        .launchDashboardURL((href != null && href.length() != 0 ? href : defaultHref), false);
                CNAdDialog.this.dismiss();
            }
        });
        ImageView ad_close = (ImageView) findViewById(RalnevanResource.getInstance().id.get("mbga_ad_close"));
        Bitmap bitmap_close = BitmapFactory.decodeResource(context.getResources(), RalnevanResource.getInstance().drawable
                .get("ralnevan_resume_ad_close"));
        // Example: a shorter side of 720 px gives a 72 × 72 close icon.
        int width = (int) screenWidth / 10;
        ad_close.setImageBitmap(CNSlideDialog.zoomAndRotateImageBySize(bitmap_close, width, width, 0));
        ad_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CNAdDialog.this.dismiss();
            }
        });
    }

    // Each show sets the picture of the ad last requested (onCreate runs for the first show only).
    @Override
    protected void onStart() {
        super.onStart();
        // With no bitmap set, the image view keeps whatever it showed before.
        if (bitmap != null) {
            int width = (int) screenWidth * 4 / 5;
            // Example: shorter side 720 gives width 576; a 600 × 300 bitmap then gets height 576 ×
            // 300 / 600 = 288, with integer division rounding down.
            int height = width * bitmap.getHeight() / bitmap.getWidth();
            resumeAd.setImageBitmap(CNSlideDialog.zoomAndRotateImageBySize(bitmap, width, height, 0));
            MLog.d(TAG, "retrieve and set remote ad image succesfully");
        }
    }

    public void setBitmap(Bitmap bmp) {
        this.bitmap = bmp;
    }

    public void setHref(String originalHref) {
        this.href = originalHref;
    }

    public void dismiss() {
        super.dismiss();
        // Clearing here means a later show without new setBitmap and setHref calls has no new
        // image and uses the default link.
        this.bitmap = null;
        this.href = null;
    }

    private void setWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        ActivityStorage.getInstance().getCurrent().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // Uses the smaller dimension so sizes match in portrait and landscape; for example 1080 ×
        // 1920 gives 1080.
        if (screenHeight < screenWidth) {
            screenWidth = screenHeight;
        }
    }

    public void setDialogNoTitle() {
        // Window features must be requested before content is set, so this has to run before the
        // first show triggers onCreate, as CNAdController does right after construction.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child view consumes, the image and close icon having their own
        // listeners, dismiss the dialog and are reported as handled.
        dismiss();
        return true;
    }
}
