/*
 * Global access point for the web dialog implementation. setInstance registers a concrete
 * subclass, and getInstance throws SDKException until one is set. Subclasses load URLs with
 * options, show and dismiss the dialog, and handle JSON responses for outgoing, launching and
 * in-app billing flows.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

public abstract class WebDialogController
{

	private static WebDialogController sInstance = null;

	public static WebDialogController getInstance() throws SDKException {
        if (sInstance == null) {
            throw new SDKException("WebDialogController is not initialized yet.");
        }
        return sInstance;
	}

	/**
	 * Passing null returns to the unset state, so getInstance throws again.
	 */
	public static void setInstance(final WebDialogController controller) {
		sInstance = controller;
	}

	public abstract void loadUrl(String url, LoadUrlOption option) throws SDKException;
	public abstract void show() throws SDKException;
	public abstract void dismiss();
	public abstract void registerResources(int coinBlue);
	public abstract void handleOutgoingResponse(String incomingJson);
    public abstract void handleLaunchingResponse(String incomingJson);
    public abstract void handleInAppBillingResponse(String incomingJson);
    public abstract void onPause();

    public interface WebDialogListener
	{
		void onNgCommand( final String jsonString );
		void onError( final Error error );
		void onDismiss();
	}
}
