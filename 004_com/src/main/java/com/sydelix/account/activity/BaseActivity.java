/*
 * Base activity that shows a progress dialog for each of four request kinds and can intercept Back
 * with a confirmation that ends the whole process. onCreate reads a flag from the launching intent
 * into mIsShowPrompt, which onKeyDown checks. onCreateDialog keeps each new progress dialog in the
 * shared dialog field, and dissDialog later dismisses it.
 */
package com.sydelix.account.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralnevan.android.cn.GlobalVAR;

/**
 * Activity 基类
 */
public class BaseActivity extends Activity {

	public static final String IS_SHOW_PROMPT = "isShowPrompt";

	protected static final int PROGRESS_DIALOG_LOGIN = 1;

	protected static final int PROGRESS_DIALOG_REGISTER = 2;

	protected static final int PROGRESS_DIALOG_MODIFY = 3;

	protected static final int PROGRESS_DIALOG_SEND = 4;

	protected ProgressDialog dialog;

	protected boolean mIsShowPrompt = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
	}

	@SuppressLint("NewApi")
    @Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		// Dropping the managed dialog for this id makes the next request for it run onCreateDialog
		// again and build a fresh dialog.
		removeDialog(id);
	}

	/**
	 * Ids 1 to 4 each get a new cancelable, indeterminate progress dialog with its own message;
	 * any other id yields null.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS_DIALOG_LOGIN:
			initDialog("登录中...");
			return dialog;
		case PROGRESS_DIALOG_REGISTER:
			initDialog("加入中...");
			return dialog;
		case PROGRESS_DIALOG_MODIFY:
			initDialog("修改中...");
			return dialog;
		case PROGRESS_DIALOG_SEND:
			initDialog("发送中...");
			return dialog;
		}
		return null;
	}

	/**
	 * Clearing the field after dismissing makes a second call a no-op.
	 */
	protected void dissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private void initDialog(String str) {
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage(str);
		dialog.setCancelable(true);
	}

	public void initParams() {
		Bundle bundle = getIntent().getExtras();
		boolean isShow = false;
		if (bundle != null) {
			isShow = bundle.getBoolean(IS_SHOW_PROMPT);
		}
		// This method only raises the flag; a missing bundle or key reads as false and leaves it
		// unchanged.
		if (isShow) {
			mIsShowPrompt = true;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mIsShowPrompt) {
			new AlertDialog.Builder(this).setTitle("关闭梦宝谷游戏中心？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							BaseActivity.this.finish();
							if (GlobalVAR.gameActivity != null) {
								GlobalVAR.gameActivity.finish();
							}
							System.exit(0);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).show();
			// Returning without calling super keeps the superclass's Back handling from running
			// for this press, so the activity stays open until the user confirms.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
