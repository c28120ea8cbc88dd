/*
 * WebView preset for the slide dialog: scrollbars hidden, JavaScript enabled, a plain
 * WebChromeClient attached, and fill-parent layout params.
 */
package com.ralnevan.android.cn.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class CNUIWebView extends WebView {
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	
	public CNUIWebView(Context context) {
		super(context);
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		
		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		this.setWebChromeClient(new WebChromeClient());
		
		// CNSlideDialog replaces these params right after construction and adds the view with an
		// explicit size.
		this.setLayoutParams(FILL);
	}
	
}
