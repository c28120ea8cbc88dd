package com.ralnevan.android.iab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralnevan.android.iab.Security.VerifiedPurchase;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the Android Market's billing service (version 2). The platforms create one with
 * {@code new} and {@link #setContext}; the system starts another for the intents of
 * {@link BillingReceiver} and of the confirmation. Both share the binding and the requests.
 */
public class BillingService extends Service implements ServiceConnection {
    private static final String TAG = "BillingService";

    /** The Market's billing service, once bound. */
    private static IMarketBillingService mService;

    /** Requests waiting for the binding. */
    private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    /** Requests sent to the Market, by request id, until their response code arrives. */
    private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    /**
     * A request to the Market. It runs at once when the service is bound, or after binding.
     */
    abstract class BillingRequest {
        protected long mRequestId;

        /**
         * Runs the request, binding the Market's service first if needed.
         *
         * @return false if the Market's service cannot be bound
         */
        public boolean runRequest() {
            // Already bound: runs now. Otherwise it is queued, but only if binding started.
            if (runIfConnected()) {
                return true;
            }
            if (bindToMarketBillingService()) {
                mPendingRequests.add(this);
                return true;
            }
            // Binding refused: the request is dropped, not queued.
            return false;
        }

        public boolean runIfConnected() {
            if (mService == null) {
                return false;
            }
            try {
                mRequestId = run();
                // A negative id means no broadcast answer follows, so nothing waits in
                // mSentRequests.
                if (mRequestId >= 0) {
                    mSentRequests.put(mRequestId, this);
                }
                // true for a negative id too: the request did run.
                return true;
            } catch (RemoteException e) {
                MLog.w(TAG, "remote billing service crashed", e);
                // Clearing the binding makes later requests bind again; a queued request that
                // fails here stays in the queue.
                mService = null;
            }
            return false;
        }

        /** Sends the request; returns its request id, or a negative id if no answer follows. */
        protected abstract long run() throws RemoteException;

        /** Called with the response code broadcast for this request. */
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
        }

        protected Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
            return request;
        }

        /** Sends a request whose answer follows by broadcast; returns its request id. */
        protected long sendForRequestId(String method, Bundle request) throws RemoteException {
            // The code is only logged here; a missing request id gives
            // BILLING_RESPONSE_INVALID_REQUEST_ID.
            Bundle response = mService.sendBillingRequest(request);
            responseCodeOf(method, response);
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        protected Consts.ResponseCode responseCodeOf(String method, Bundle response) {
            // A missing response code reads as RESULT_ERROR.
            Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(
                    response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal()));
            MLog.i(TAG, method + " received " + responseCode);
            return responseCode;
        }
    }

    class CheckBillingSupported extends BillingRequest {
        @Override
        protected long run() throws RemoteException {
            Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
            // The answer comes in the response bundle itself, so there is no request id to wait
            // on.
            boolean billingSupported = responseCodeOf("CheckBillingSupported", response) == Consts.ResponseCode.RESULT_OK;
            ResponseHandler.checkBillingSupportedResponse(billingSupported);
            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
    }

    /**
     * Asks the Market to buy an item; the Market answers with its buy page.
     */
    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;

        public RequestPurchase(String itemId, String developerPayload) {
            mProductId = itemId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            // The payload key is left out when there is no payload.
            if (mDeveloperPayload != null) {
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
            Bundle response = mService.sendBillingRequest(request);
            PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            // No buy page: the code is logged and the request is not tracked.
            if (pendingIntent == null) {
                MLog.e(TAG, "Error with requestPurchase: " + responseCodeOf("RequestPurchase", response));
                return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
            }
            ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        /**
         * Only purchases and restores pass the broadcast code on; other requests keep the empty
         * default.
         */
        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /**
     * Asks the Market to send the purchase information of all the user's orders again.
     */
    public class RestoreTransactions extends BillingRequest {
        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            // A fresh nonce for each request.
            request.putLong(Consts.BILLING_REQUEST_NONCE, Security.generateNonce());
            return sendForRequestId("RestoreTransactions", request);
        }

        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /**
     * Tells the Market that the purchases with these notification ids were handled.
     */
    class ConfirmNotifications extends BillingRequest {
        final String[] mNotifyIds;

        public ConfirmNotifications(String[] notifyIds) {
            mNotifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return sendForRequestId("ConfirmNotifications", request);
        }
    }

    /**
     * Asks the Market for the signed purchase information of these notification ids.
     */
    class GetPurchaseInformation extends BillingRequest {
        final String[] mNotifyIds;

        public GetPurchaseInformation(String[] notifyIds) {
            mNotifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong(Consts.BILLING_REQUEST_NONCE, Security.generateNonce());
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return sendForRequestId("GetPurchaseInformation", request);
        }
    }

    /**
     * Gives a service created with {@code new} the context it binds and sends from.
     */
    public void setContext(Context context) {
        // An instance made with new needs this before any request, to bind and to read the package
        // name; a second call throws, as the base context is already set.
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing binds to this service; it is only started.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent, startId);
    }

    /**
     * Runs the intents of {@link BillingReceiver} and of the confirmation.
     */
    private void handleCommand(Intent intent, int startId) {
        String action = intent.getAction();
        MLog.i(TAG, "handleCommand() action: " + action);
        if (Consts.ACTION_CONFIRM_NOTIFICATION.equals(action)) {
            // Here NOTIFICATION_ID holds an array of ids, unlike the single id of
            // GET_PURCHASE_INFORMATION.
            String[] notifyIds = intent.getStringArrayExtra(Consts.NOTIFICATION_ID);
            new ConfirmNotifications(notifyIds).runRequest();
        } else if (Consts.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
            String notifyId = intent.getStringExtra(Consts.NOTIFICATION_ID);
            new GetPurchaseInformation(new String[] { notifyId }).runRequest();
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(startId, intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
                    intent.getStringExtra(Consts.INAPP_SIGNATURE));
        } else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            // -1 when missing; never a key in mSentRequests, since only ids of 0 and up are
            // stored.
            long requestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1);
            int responseCodeIndex = intent.getIntExtra(Consts.INAPP_RESPONSE_CODE,
                    Consts.ResponseCode.RESULT_ERROR.ordinal());
            checkResponseCode(requestId, Consts.ResponseCode.valueOf(responseCodeIndex));
        }
    }

    private boolean bindToMarketBillingService() {
        try {
            // setPackage limits the binding to the Market's own package.
            if (bindService(new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE), this, Context.BIND_AUTO_CREATE)) {
                return true;
            }
            MLog.e(TAG, "Could not bind to service.");
        } catch (SecurityException e) {
            // A SecurityException counts as not bound.
            MLog.e(TAG, "Security exception: " + e);
        }
        return false;
    }

    /**
     * Checks whether the Market supports in-app billing; the answer reaches
     * {@link PurchaseObserver#onBillingSupported(boolean)}.
     *
     * @return false if the Market's service cannot be bound
     */
    public boolean checkBillingSupported() {
        return new CheckBillingSupported().runRequest();
    }

    /**
     * Asks the Market to buy an item; the Market's answer reaches
     * {@link PurchaseObserver#onRequestPurchaseResponse}.
     *
     * @return false if the Market's service cannot be bound
     */
    public boolean requestPurchase(String productId, String developerPayload) {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    /**
     * Returns the request sent with this id, while its response code has not arrived.
     */
    protected BillingRequest getSentRequest(long requestId) {
        // null for ids never stored or whose response code has arrived.
        return mSentRequests.get(requestId);
    }

    /**
     * Hands the response code broadcast for a request to that request.
     */
    protected void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
        // Removed as it is handled, so a second broadcast with the same id is ignored.
        BillingRequest request = mSentRequests.remove(requestId);
        if (request != null) {
            MLog.d(TAG, request.getClass().getSimpleName() + ": " + responseCode);
            request.responseCodeReceived(responseCode);
        }
    }

    /**
     * Hands each order of the signed purchase information to the observer.
     */
    protected void purchaseStateChanged(int startId, String signedData, String signature) {
        ArrayList<VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
        // On null nothing is reported to the observer.
        if (purchases == null) {
            return;
        }
        for (VerifiedPurchase vp : purchases) {
            ResponseHandler.purchaseResponse(vp.purchaseState, vp.productId, vp.purchaseTime, vp.developerPayload);
        }
    }

    public void unbind() {
        // Cleared first so no request runs against the old binding; unbindService throws
        // IllegalArgumentException when not bound.
        mService = null;
        try {
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // This might happen if the service was disconnected
        }
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        MLog.d(TAG, "Billing service connected");
        mService = IMarketBillingService.Stub.asInterface(service);
        // asInterface gives null for a null binder; queued requests are then dropped rather than
        // left waiting.
        if (mService == null) {
            MLog.e(TAG, "No billing service answered the binding; dropping " + mPendingRequests.size() + " requests.");
            mPendingRequests.clear();
            return;
        }
        BillingRequest request;
        // Peeks before running, so a failed request stays at the head and the rest wait for the
        // next binding.
        while ((request = mPendingRequests.peek()) != null) {
            if (!request.runIfConnected()) {
                return;
            }
            // Removed only after it ran.
            mPendingRequests.remove();
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        MLog.w(TAG, "Billing service disconnected");
        // Later requests bind again; requests already sent keep waiting in mSentRequests for their
        // codes.
        mService = null;
    }
}
