/*
 * Draws a loading indicator as a View that fills the Activity's content area, starting invisible.
 * onDraw paints a half-transparent dark rounded square in the centre, with the system sync icon
 * rotated by the current time. show and dismiss post their visibility change through a Handler, so
 * they can be called from other threads.
 */
package com.ralnevan.android.jp.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnevan.android.utils.MLog;

public class LoadingView extends View {

  private final static String TAG = "LoadingView";

  /**
   * Created with the View, so posted visibility changes run on the Looper of the thread that built
   * this view.
   */
  private Handler mHandler = new Handler();
  private Drawable mSpinner;

  public LoadingView(final Activity activity, final View parentView) {
    super(activity);
    setVisibility(View.INVISIBLE);
    activity.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.FILL_PARENT));
    MLog.e(TAG, "addContentView()");
    mSpinner = getContext().getResources().getDrawable(android.R.drawable.ic_popup_sync);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int w = this.getWidth();
    // e is the size unit; with a width of 800, e is 10, giving a 100×100 background with corner
    // radius 10 and a 60×60 spinner.
    int e = w / 80;
    int h = this.getHeight();

    // draw background
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(0x80000000);
    RectF rounded_bg = new RectF(w / 2 - e * 5, h / 2 - e * 5, w / 2 + e * 5, h / 2 + e * 5);
    canvas.drawRoundRect(rounded_bg, e, e, p);

    // draw spinner
    int spinner_position = (int)(System.currentTimeMillis() / 250) % 12;
    canvas.rotate(spinner_position * 30, w / 2, h / 2);
    mSpinner.setBounds(w / 2 - e * 3, h / 2 - e * 3, w / 2 + e * 3, h / 2 + e * 3);
    mSpinner.draw(canvas);

    MLog.e(TAG, "onDraw");
  }

  public void show() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        LoadingView.this.setVisibility(View.VISIBLE);
        MLog.e(TAG, "set to visible");
      }
    });
  }

  public void dismiss() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        LoadingView.this.setVisibility(View.INVISIBLE);
        MLog.e(TAG, "set to invisible");
      }
    });
  }
}
