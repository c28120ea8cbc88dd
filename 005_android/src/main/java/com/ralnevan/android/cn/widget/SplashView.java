/*
 * Frame that inflates the given layout resource as its single full-size child and keeps a running
 * progress total through addProgress.
 */
package com.ralnevan.android.cn.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SplashView
    extends FrameLayout
{
    private int mProgressCount;
    
    public void addProgress(int progress)
    {
        mProgressCount += progress;
    }
    
    public SplashView(Context context, int layout)
    {
        super(context);
        
        LayoutInflater inf = LayoutInflater.from(context);
        
        // Inflated without a parent, so the root's own layout params are replaced by the
        // fill-parent params below.
        View v = inf.inflate(layout, null);
        
        addView(v, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }
}
