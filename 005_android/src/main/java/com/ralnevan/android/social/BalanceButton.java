package com.ralnevan.android.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The BalanceButton is an android.widget.ImageButton that shows a balance
 * image. Subclasses provide the image and keep it up to date.
 * 
 */
public abstract class BalanceButton extends ImageButton
{
	/**
	 * Returns the bitmap this button shows; each subclass decides where it comes from.
	 */
	public abstract Bitmap getImage();
	/**
	 * Prepares the button against the given wallet rectangle before the first update.
	 */
	public abstract void initialize(Rect targetWallet); 
	public abstract void update();

	public BalanceButton(Context context)
	{
		super(context);
	}

	public BalanceButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public BalanceButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
