/*
 * Full-screen overlay, added to an activity's content, that when visible draws a half-transparent
 * dark rounded square with a rotated sync icon at its centre. The constructor attaches the view
 * hidden. show and dismiss post their visibility changes to a Handler created on the constructing
 * thread, so they may be called from other threads.
 */
package com.ralnevan.android.cn.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnevan.android.utils.MLog;

/**
 * The Class LoadingView. Provides a
 * Loading View displayed over the host activity.
 */
public class LoadingView
    extends View
{
    private static final String TAG = "LoadingView";
    private Drawable mSpinner;
    private Handler mHandler = new Handler();

    /**
     * Instantiates a new loading view.
     * 
     * @param activity the activity
     * @param anchor the anchor
     */
    public LoadingView(Activity activity, View anchor)
    {
        super(activity);
        
        setVisibility(View.INVISIBLE);

        activity.addContentView(this,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT));
        
        MLog.e(TAG, "addContentView()");
        mSpinner = getContext().getResources().getDrawable(android.R.drawable.ic_popup_sync);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        
        int width = getWidth();
        // Sizes follow the width: at 800 px wide, scale is 10, giving a 100 px box and a 60 px
        // icon. Below 80 px, scale is 0 and nothing visible is drawn.
        int scale = width / 80;
        int height = getHeight();

        Paint popupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        popupPaint.setColor(0x80000000);

        RectF rect = new RectF((width / 2) - (5 * scale),
                (height / 2) - (5 * scale),
                (width / 2) + (5 * scale),
                (height / 2) + (5 * scale));
        canvas.drawRoundRect(rect, scale, scale, popupPaint);
        // Spinner turns one 30-degree step every 250 ms
        int direction = (int)(System.currentTimeMillis() / 250) % 12;
        
        // The rotation affects only the icon, because the box has already been drawn.
        canvas.rotate(direction * 30, width / 2, height / 2);

        mSpinner.setBounds((width / 2) - (3 * scale),
                (height / 2) - (3 * scale),
                (width / 2) + (3 * scale),
                (height / 2) + (3 * scale));

        mSpinner.draw(canvas);
        
        MLog.e(TAG,"onDraw");
    }
    
    /**
     * Show the loading view
     */
    public void show()
    {
        // Posting defers the change to the handler's thread, so it takes effect after the current
        // message even when called on that thread.
        Runnable showTask = new Runnable()
        {
            public void run()
            {
                setVisibility(View.VISIBLE);
                MLog.e(TAG,"set to visible");
            }
        };
        mHandler.post(showTask);  
    }
    
      
    /**
     * Hide the loading view
     */
    public void dismiss()
    {
        Runnable dismissTask = new Runnable()
        {
            public void run()
            {
                setVisibility(View.INVISIBLE);
                MLog.e(TAG,"set to invisible");
            }
        };
        mHandler.post(dismissTask);
    }
}
