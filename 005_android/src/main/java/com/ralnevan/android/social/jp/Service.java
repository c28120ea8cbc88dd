package com.ralnevan.android.social.jp;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * Wrapper Facade Class for Social JP Service function.
 */
public final class Service {
	// Log tag
	private static final String TAG = "JP::Service";
	
	private static final Object NAMESPACE = "Social.JP.Service";
	
	public static enum DocumentType {
	    LEGAL,
	    AGREEMENT,
	    CONTACT
	};
	
	public interface OnDialogComplete {
		/**
		 * Be called on dialog closed
		 */
	    public void onDismiss();
	}
	
	/**
	 * The callback is registered before the request is built, and its id goes out as request_id so
	 * a later reply can be matched to it. If building or sending fails, the error is only logged
	 * and the callback stays registered.
	 */
	public static void openDocument(DocumentType documentType, 
									final OnDialogComplete onComplete) {
		
		int requestId = CallbackRegistry.getInstance().push(onComplete);
		
		// Build a SocialAPI request json and send it.
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("request_id", Integer.toString(requestId));
			jsonobj.put("namespace", Service.NAMESPACE);
			jsonobj.put("method", JNIProxy.SocialAPIs.JP_SERVICE_OPEN_DOCUMENT.ordinal());
			// The enum ordinal is what gets sent, so reordering or inserting DocumentType values
			// changes the numbers on the wire.
			jsonobj.put("document_type", documentType.ordinal());
			
			MLog.v(TAG, "sending social api request:" + jsonobj.toString());
			JNIProxy.sendSocialAPIRequest(jsonobj.toString());
		} catch (Exception ignored) {
			MLog.e(TAG, "json serialize error:", ignored);			
		}
	}

}
