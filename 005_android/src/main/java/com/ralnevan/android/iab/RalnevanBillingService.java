package com.ralnevan.android.iab;

import android.content.Intent;

import com.ralnevan.android.PurchaseController;
import com.ralnevan.android.utils.MLog;

/**
 * Clears Billing.isPurchasing when the store rejects or cancels a request, and forwards signed
 * purchase data to PurchaseController.
 */
public class RalnevanBillingService extends BillingService {
	/**
	 * The tag used to log to adb console.
	 **/
	private static final String TAG = "RalnevanBillingService";

	@Override
	protected void checkResponseCode(long requestId,
			Consts.ResponseCode responseCode){
		// Looked up before super runs. If no sent request matches the id, the Billing flags stay
		// as they are.
		BillingRequest request = getSentRequest(requestId);
		super.checkResponseCode(requestId, responseCode);
		if(request == null){
			return ;
		}
		if(responseCode==Consts.ResponseCode.RESULT_OK)
		{
			return ;
		}
		String failureOrCancel = "failed:"+responseCode.toString();
		if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED){
			failureOrCancel = "cancelled";
		}
		// Any non-OK code, user cancel included, clears isPurchasing so a new purchase is
		// accepted. isSending is left unchanged.
		if(responseCode!=Consts.ResponseCode.RESULT_OK){
			Billing.getInstance().isPurchasing = false;
		}
	}
	
	/**
     * Stops the service when it is started with a null intent.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        MLog.i(TAG, "Received start id " + startId + ": " + intent);
        if (intent == null) {
            MLog.w(TAG, "Stopping self service as null intent was received.");
            stopSelf();
            return;
        }
        super.onStart(intent, startId);
    }
    
    /**
     * Forwards a changed purchase state to the PurchaseController.
     *
     * @param signedData signed purchase data in JSON format
     * @param signature a signature of the signedData
     *
     */
    @Override
    protected void purchaseStateChanged(int startId, String signedData, String signature) {
    	PurchaseController controller = com.ralnevan.android.PurchaseController.getInstance();
    	controller.purchaseStateChanged(signedData, signature);
    }

}
