/*
 * Wraps an inflated layout resource in a FrameLayout that it fills, and keeps a running sum of
 * whatever values are passed to addProgress.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SplashView extends FrameLayout {

  private int mProgressCount;

  public void addProgress(int v) {
    mProgressCount += v;
  }

  public SplashView(Context context, int res_id) {

    super(context);

    LayoutInflater inflater = LayoutInflater.from(context);
    View v = inflater.inflate(res_id, null);
    addView(v, new LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
        FrameLayout.LayoutParams.FILL_PARENT));
  }

}
