package com.ralnevan.android;

/**
 * A new instance hides the WebView but shows progress and checks timeouts.
 */
public class LoadUrlOption {
	/**
	 * Show WebView
	 */
	public boolean showWebView = false;

	/**
	 * Show progress bar
	 */
	public boolean showProgress = true;

	/**
	 * Check the timeout or not
	 */
	public boolean checkTimeout = true;

	/**
	 * Waiting for NG command
     */
    public boolean waitingForNgCommand = false;
}
