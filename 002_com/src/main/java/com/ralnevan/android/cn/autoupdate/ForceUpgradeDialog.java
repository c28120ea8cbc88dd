/*
 * Shows an upgrade prompt on the activity that ActivityStorage reports as current, and rearranges
 * its buttons and message as ForceUpgradeModel's shared status changes. getInstance rebuilds the
 * dialog and a fresh model whenever the current activity changes, and the caller then sets the
 * positive action on getModel(). Pressing the positive button runs that action and then lays out
 * the buttons for the status it left behind. OnCompleteDownloading moves the state to COMPLETED
 * and shows the install text.
 */
package com.ralnevan.android.cn.autoupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.cn.RalnevanResource;

public class ForceUpgradeDialog extends AlertDialog {
	private static ForceUpgradeDialog updateDialog;
	/**
	 * The activity the cached dialog was built on; getInstance compares it with the current one to
	 * decide whether to rebuild.
	 */
	private static Context mActivity;
	/**
	 * Replaced together with the dialog, so a rebuilt dialog starts with no positive listener,
	 * while status and message stay in ForceUpgradeModel's static fields and carry over.
	 */
	private static ForceUpgradeModel model;

    /**
     * Get singleton instance ForceUpgradeDialog
     */
    public static ForceUpgradeDialog getInstance() {
        // This is a reference comparison, so any different activity object, even a recreated
        // instance of the same activity, triggers a rebuild.
        if (updateDialog == null
                || mActivity != ActivityStorage.getInstance().getCurrent()) {
            model = new ForceUpgradeModel();
            updateDialog = new ForceUpgradeDialog();
        }
        return updateDialog;
    }
	
	/**
	 * The listeners passed to setButton do nothing; they only make the buttons exist, and onCreate
	 * later replaces the positive button's View listener.
	 */
	private ForceUpgradeDialog() {
		super(ActivityStorage.getInstance().getCurrent());
		mActivity = ActivityStorage.getInstance().getCurrent();
		// With dispatchKeyEvent swallowing Back, outside touches and Back cannot close the dialog.
		setCanceledOnTouchOutside(false);
		setTitle(RalnevanResource.getInstance().getString("mbga_SDKHelper_title"));
		setButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}

		});
		setButton2(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}

		});
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the upgrade is forced the negative button is hidden from the start, leaving only
		// the positive action.
		if (ForceUpgradeModel.isForced) {
			setTitle(RalnevanResource.getInstance().getString("mbga_SDKHelper_title"));
			if (getButton(BUTTON_NEGATIVE) != null) {
				getButton(BUTTON_NEGATIVE).setVisibility(View.GONE);
			}
		}
		// getButton returns the buttons only after super.onCreate has built the layout, which is
		// why the listener is attached here and not in the constructor.
		setClickListener();
	}
	
	/**
	 * Replacing the View listener bypasses AlertDialog's own button handling, so a positive press
	 * does not dismiss the dialog. The model's positive listener must be set before any press,
	 * since it is called without a null check.
	 */
	public void setClickListener() {
        this.getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				model.getPositiveListener().onClick();
				// Status is read after the listener ran, so the layout reflects any change it
				// made: COMPLETED shows only positive, DOWNLOADING hides both, NOT_STARTED shows
				// both.
				if (ForceUpgradeModel.getStatus() == ForceUpgradeModel.DownloadStatus.COMPLETED) {
					if (getButton(BUTTON_NEGATIVE) != null) {
                        getButton(BUTTON_NEGATIVE)
								.setVisibility(View.GONE);
					}
					if (getButton(BUTTON_POSITIVE) != null) {
                        getButton(BUTTON_POSITIVE).setVisibility(
								View.VISIBLE);
					}
				} else if (ForceUpgradeModel.getStatus() == ForceUpgradeModel.DownloadStatus.DOWNLOADING) {
					if (getButton(BUTTON_NEGATIVE) != null) {
                        getButton(BUTTON_NEGATIVE)
								.setVisibility(View.GONE);
					}
					if (getButton(BUTTON_POSITIVE) != null) {
                        getButton(BUTTON_POSITIVE).setVisibility(
								View.GONE);
					}
				} else if (ForceUpgradeModel.getStatus() == ForceUpgradeModel.DownloadStatus.NOT_STARTED) {
					if (getButton(BUTTON_NEGATIVE) != null) {
                        getButton(BUTTON_NEGATIVE)
								.setVisibility(View.VISIBLE);
					}
					if (getButton(BUTTON_POSITIVE) != null) {
                        getButton(BUTTON_POSITIVE).setVisibility(
								View.VISIBLE);
					}
				}
                // The text comes from ForceUpgradeModel.setStatus and is null until that has been
                // called once.
                setMessage(model.getMessage());
			}
		});
	}

    public ForceUpgradeModel getModel() {
        return model;
    }
	
	/**
	 * Calls getButton without a null check, so it must only run after the dialog has been created.
	 */
	public void OnCompleteDownloading() {
		ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.COMPLETED);
		getButton(BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        setMessage(model.getMessage());
	}

    /**
     * A Back key-down is consumed so it never reaches the dialog's cancel handling; all other keys
     * pass through.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
