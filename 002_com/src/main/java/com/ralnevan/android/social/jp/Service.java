/*
 * Asks native code to open a document dialog by sending it a JSON request. The dismiss callback is
 * first registered with CallbackRegistry, and the integer key it returns is sent as the string
 * request_id. The request also carries the namespace, the method and the document type.
 */
package com.ralnevan.android.social.jp;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

public final class Service {
	public static interface OnDialogComplete {
		public void onDismiss();
	}
	
	private static final String TAG = "JP::Service"; 
	private static final Object NAMESPACE = "Social.JP.Service";

	/** Opens up a document dialog. 
	 *
	 * @param type Document type
	 * @param onDialogComplete Callback to be called on dialog dismiss */
	public static void openDocument(com.ralnevan.android.social.common.Service.DocumentType type, OnDialogComplete onDialogComplete) {
        // The callback is pushed first because its returned key becomes the request_id in the
        // message.
        int key = CallbackRegistry.getInstance().push(onDialogComplete);
        JSONObject json = new JSONObject();
        try {
            json.put("request_id", Integer.toString(key));
            json.put("namespace", NAMESPACE);
            // Method and document type are sent as enum ordinals, so reordering either enum
            // changes the numbers sent.
            json.put("method", JNIProxy.SocialAPIs.JP_SERVICE_OPEN_DOCUMENT.ordinal());
            json.put("document_type", type.ordinal());

            MLog.v(TAG, "sending social api request:" + json.toString());
            JNIProxy.sendSocialAPIRequest(json.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
	}
}
