/*
 * Web view with scroll bars hidden, JavaScript enabled, a default WebChromeClient and layout
 * params that fill its FrameLayout parent.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class JPUIWebView extends WebView {
  /**
   * A single static instance, so every view gets the same LayoutParams object.
   */
  static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

  public JPUIWebView(Context context) {
    super(context);
    setVerticalScrollBarEnabled(false);
    setHorizontalScrollBarEnabled(false);
    WebSettings webSettings = getSettings();
    webSettings.setJavaScriptEnabled(true);
    
    setWebChromeClient(new WebChromeClient());
    setLayoutParams(FILL);
  }
}
