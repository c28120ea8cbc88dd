package com.ralnevan.android.social.cn;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * Service module of Ralnevan SDK.
 */
public final class Service {
    private static final String TAG = "CN::Service";
    /**
     * Typed Object but holds a string, which JSONObject writes as a plain string value.
     */
    private static final Object NAMESPACE = "Social.CN.Service";

    /**
     * Requests that the document of the given DocumentType be opened.
     *
     * @param documentType
     *            decide which page should display
     * @param onDialogComplete
     *            will be called upon dismiss.
     */
    public static void openDocument(DocumentType documentType,
            final OnDialogComplete onDialogComplete) {
        // The callback is registered before the request is built, so it stays registered even when
        // sending fails.
        int request_id = CallbackRegistry.getInstance().push(onDialogComplete);
        MLog.d("CN::Service",
                "#########Service(CN).openDocument##############");

        try {
            JSONObject request = new JSONObject();
            request.put("request_id", Integer.toString(request_id));
            request.put("namespace", NAMESPACE);
            request.put("method",
                    JNIProxy.SocialAPIs.CN_SERVICE_OPEN_DOCUMENT.ordinal());
            // The enum ordinal is what is sent, so the order of DocumentType constants is part of
            // the request format. A null documentType throws here and is only logged.
            request.put("document_type", documentType.ordinal());

            MLog.v(TAG,
                    "sending social api request:" + request.toString());
            JNIProxy.sendSocialAPIRequest(request.toString());
        } catch (Exception e) {
            MLog.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * DocumentType is the type of a document.
     */
    public enum DocumentType {
        LEGAL, AGREEMENT, CONTACT
    };

    /**
     * Callback handler for openDocument method.
     */
    public interface OnDialogComplete {
        /**
         * Called when the dialog is dismissed.
         */
        void onDismiss();
    }
}
