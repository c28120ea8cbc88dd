package com.ralnevan.android.cn.userfreeze;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.RalnevanResource;

/**
 * Shown when the user is frozen. Shows the freeze dialog; confirming it finishes the current Ralnevan activity,
 * notifies the platform and finishes this activity.
 */
public class UserFreezeActivity extends Activity {

    /**
     * Never set or read in this class; its value depends only on code elsewhere.
     */
    public static boolean isLaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String freeze_message = "";
        Intent intent = getIntent();
        if (null != intent && null != intent.getExtras()) {
            freeze_message = intent.getExtras().getString("freeze_message");
        }

        // A missing extra and an empty string both fall back to the bundled freeze text, so the
        // dialog never shows a blank message.
        if ((freeze_message == null) || freeze_message.equals("")) {
            freeze_message = RalnevanResource.getInstance().getString(
                    "mbga_GetMessageTask_freezeText");
        }

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(
                        RalnevanResource.getInstance().getString(
                                "mbga_GetMessageTask_freezeTitle"))
                .setMessage(freeze_message)
                .setPositiveButton(
                        RalnevanResource.getInstance().getString(
                                "mbga_GetMessageTask_freezeConfirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Only a RalnevanActivity in front is finished; any other current
                                // activity stays open.
                                if (null != Ralnevan.getCurrentActivity()
                                        && Ralnevan.getCurrentActivity() instanceof RalnevanActivity) {
                                    Ralnevan.getCurrentActivity().finish();
                                }
                                // The platform is told after the Ralnevan activity is finished and
                                // before this one finishes.
                                Platform.getInstance().onUserFreeze();
                                finish();
                            }
                        }).setCancelable(false).create();

        dlg.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallowing only ACTION_DOWN of Back keeps this activity from being closed by the key;
        // the matching ACTION_UP still reaches the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Do nothing when click back button.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
