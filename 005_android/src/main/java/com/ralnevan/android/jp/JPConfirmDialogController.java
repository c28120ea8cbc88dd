/*
 * Shows one- or two-button confirmation dialogs on the activity that ActivityStorage holds as
 * current, and routes button presses, cancels and the search key to a listener. showConfirmDialog
 * picks the one-button or yes/no form by how many choices it gets and maps both forms onto a
 * single boolean callback. Both dialogs use an AlertDialog subclass that offers each key event to
 * a platform patch before the normal dialog handling.
 */
package com.ralnevan.android.jp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.utils.MLog;

public class JPConfirmDialogController extends ConfirmDialogController {

	/**
	 * When Platform.dispatchKeyEventDeviceDependPatch returns true, the event counts as consumed
	 * and AlertDialog never sees it.
	 */
	public class RalnevanAlertDialog extends AlertDialog {
		public RalnevanAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);
		}
		public RalnevanAlertDialog(Context context, int theme) {
			super(context, theme);
		}
		public RalnevanAlertDialog(Context context) {
			super(context);
		}
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (Platform.dispatchKeyEventDeviceDependPatch(event)) {
				return true;
			}
			return super.dispatchKeyEvent(event);
		}
	}
	
	@Override
	public void showConfirmDialog(String title, String message, String[] choices, final ConfirmDialogController.ConfirmDialogListener closure) {
		// One choice reports true whether the button is pressed or the dialog is cancelled. With
		// two choices the first reports true and the second false. Any other length shows nothing
		// and never calls the closure.
		if (choices.length == 1) {
			ConfirmOnClickListener onClick = new ConfirmOnClickListener() {
				@Override
				public void onClick() {
					closure.onConfirm(true);
				}
			};
			showConfirmOkDialog(title, message, choices[0], onClick);
		}
		else if (choices.length == 2) {
			YesNoOnClickListener onClick = new YesNoOnClickListener() {
				@Override
				public void onClickYes() {
					closure.onConfirm(true);
				}
				@Override
				public void onClickNo() {
					closure.onConfirm(false);
				}
			};
			showConfirmYesNoDialog(title, message, choices[0], choices[1], onClick);
		}
	}

	@Override
	public void showConfirmOkDialog(String title, String message, String buttonText,	final ConfirmOnClickListener onClick) {
		// The dialog is bound to whichever activity is current at call time.
		AlertDialog dialog = new RalnevanAlertDialog(ActivityStorage.getInstance().getCurrent());
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCanceledOnTouchOutside(false);
		// Outside touches cannot cancel, but a back-key cancel still runs the same onClick as the
		// button, so the listener fires on either exit.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				onClick.onClick();
			}
		});
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				onClick.onClick();
			}
		});
		dialog.show();
	}

	@Override
	public void showConfirmYesNoDialog(String title, String message, String okText, String noText, final YesNoOnClickListener onClick) {
		AlertDialog dialog = new RalnevanAlertDialog(ActivityStorage.getInstance().getCurrent());
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, okText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				MLog.i("OnClickListener", "positive");
				onClick.onClickYes();
			}
	    });
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, noText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				MLog.i("OnClickListener", "negative");
				onClick.onClickNo();
		    }
		});
		// A cancel counts as the negative answer, so every way of closing the dialog reports
		// exactly one of yes or no.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				MLog.i("OnCancelListener", "onCancel");
				onClick.onClickNo();
			}
		});
		// The search key reports No only on key release and then dismisses the dialog directly. A
		// plain dismiss does not run the cancel listener, so onClickNo runs once. Other keys
		// return false and fall through to default handling.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						onClick.onClickNo();
						dialog.dismiss();
	                    return true;
					}
				}
				return false;
			}
		});
		dialog.show();
	}
}
