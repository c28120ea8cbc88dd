/*
 * Forwards billing broadcasts to RalnevanBillingService by starting it with an intent. Unknown
 * actions are logged and dropped without starting the service.
 */
package com.ralnevan.android.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.utils.MLog;

/**
 * Receives the Market's billing broadcasts and hands them to {@link RalnevanBillingService}:
 * a purchase notification becomes a request for its purchase information.
 */
public class BillingReceiver extends BroadcastReceiver {
    private static final String TAG = "BillingReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent service = new Intent(context, RalnevanBillingService.class);
        if (Consts.ACTION_NOTIFY.equals(action)) {
            // A notify broadcast carries only a notification id, so the service is asked to fetch
            // the purchase information for that id.
            service.setAction(Consts.ACTION_GET_PURCHASE_INFORMATION);
            service.putExtra(Consts.NOTIFICATION_ID, intent.getStringExtra(Consts.NOTIFICATION_ID));
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)
                || Consts.ACTION_RESPONSE_CODE.equals(action)) {
            service.setAction(action);
            // State-change and response-code broadcasts keep their action and pass all their
            // extras on unchanged.
            service.putExtras(intent);
        } else {
            MLog.w(TAG, "unexpected action: " + action);
            return;
        }
        context.startService(service);
    }
}
