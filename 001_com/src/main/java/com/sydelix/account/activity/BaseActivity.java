/*
 * Base activity for the account screens. On creation it reads an intent extra that decides whether
 * the back key asks before closing everything. It also builds indeterminate progress dialogs for
 * four ids through the activity's managed-dialog callbacks, keeping the current one in the shared
 * dialog field that dissDialog later dismisses and clears.
 */
package com.sydelix.account.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralnevan.android.cn.GlobalVAR;

public class BaseActivity extends Activity {

	/**
	 * Intent extra key read by initParams; a true value under it turns on the close prompt.
	 */
	public static final String IS_SHOW_PROMPT = "isShowPrompt";
	// 判断当前关闭时是否显示提示弹窗
	protected boolean mIsShowPrompt = false;

	// 进度对话框的id
	protected final static int PROGRESS_DIALOG_LOGIN = 1;
	protected final static int PROGRESS_DIALOG_REGISTER = 2;
	protected final static int PROGRESS_DIALOG_MODIFY = 3;
	protected final static int PROGRESS_DIALOG_SEND = 4;

	/**
	 * Points at the most recent dialog built by initDialog, and is null again after dissDialog.
	 */
	protected ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		// Drops the activity's stored dialog for this id, so the next request for it goes through
		// onCreateDialog and builds a fresh ProgressDialog.
		removeDialog(id);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each known id builds a new dialog with its own message; any other id returns null.
		switch (id) {
		case PROGRESS_DIALOG_LOGIN:
			initDialog("登录中...");
			return BaseActivity.this.dialog;
		case PROGRESS_DIALOG_REGISTER:
			initDialog("加入中...");
			return BaseActivity.this.dialog;
		case PROGRESS_DIALOG_MODIFY:
			initDialog("修改中...");
			return BaseActivity.this.dialog;
		case PROGRESS_DIALOG_SEND:
			initDialog("发送中...");
			return BaseActivity.this.dialog;
		}
		return null;
	}

	protected void dissDialog() {
		// The null check makes a repeated call, or a call before any dialog exists, do nothing.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private void initDialog(String message) {
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		dialog.setCancelable(true);
	}

	public void initParams() {
		// 初始化获取传过来的参数
		Bundle bundle = getIntent().getExtras();
		// 默认不显示
		boolean flag = false;
		if (bundle != null) {
			// getBoolean gives false when the key is absent, so the prompt stays off.
			flag = bundle.getBoolean(IS_SHOW_PROMPT);
		}
		// 如果标记为要显示
		if (flag) {
			// The flag is only ever raised here and is never cleared afterwards.
			this.mIsShowPrompt = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mIsShowPrompt) {
			new AlertDialog.Builder(BaseActivity.this).setTitle("关闭梦宝谷游戏中心？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// 结束当前activtiy界面, 否则界面会返回到这个界面
							BaseActivity.this.finish();
							// 告诉gameactivity关闭
							if (GlobalVAR.gameActivity != null) {
								// The null check covers the case where no game activity has been
								// stored in GlobalVAR.
								GlobalVAR.gameActivity.finish();
							}
							// 结束进程, 实现关闭软件的目的
							System.exit(0);

						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					}).show();
			// 返回false, 拦截返回键
			return false;
			// 如果是其他的按键请正常传递下去
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
}
