/*
 * Shows confirmation dialogs on the activity that ActivityStorage reports as current.
 * showConfirmDialog picks the dialog form from the number of choices and turns button presses into
 * a boolean for ConfirmDialogListener. The OK and yes/no methods build RalnevanAlertDialog
 * instances, which offer key events to Platform before normal handling.
 */
package com.ralnevan.android.cn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.utils.MLog;

/*
 * Implement the functionality: show confirm dialog
 */
public class CNConfirmDialogController extends ConfirmDialogController {
  @Override
  public void showConfirmDialog(String title, String message,
      String[] choices, final ConfirmDialogListener listener) {
    // One choice gives an OK dialog that always confirms with true; two choices give yes/no,
    // mapped to true/false. Any other count, zero included, shows nothing and never calls the
    // listener; a null array throws.
    if (choices.length == 1) {
      final ConfirmOnClickListener l = new ConfirmOnClickListener() {
        @Override
        public void onClick() {
          listener.onConfirm(true);
        }
      };
      showConfirmOkDialog(title, message, choices[0], l);
    } else if (choices.length == 2) {
      final YesNoOnClickListener l = new YesNoOnClickListener() {
        @Override
        public void onClickYes() {
          listener.onConfirm(true);
        }

        @Override
        public void onClickNo() {
          listener.onConfirm(false);
        }
      };
      showConfirmYesNoDialog(title, message, choices[0], choices[1], l);
    }
  }

  @Override
  public void showConfirmOkDialog(String title, String message, String buttonText,
      final ConfirmOnClickListener listener) {

    AlertDialog dialog = new RalnevanAlertDialog(
                                 ActivityStorage.getInstance().getCurrent());

    dialog.setTitle(title);
    dialog.setMessage(message);
    // Taps outside do not close the dialog, so the button and a cancel such as the back key are
    // the exits this code sets up.
    dialog.setCanceledOnTouchOutside(false);
    // Cancelling counts as pressing the single button, so the listener hears one click either way.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        listener.onClick();
      }
    });
    dialog.setButton(
        AlertDialog.BUTTON_POSITIVE, buttonText,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            listener.onClick();
          }
    });

    dialog.show();
  }

  @Override
  public void showConfirmYesNoDialog(
      String title,
      String message,
      String okText,
      String noText,
      final YesNoOnClickListener listener) {

    AlertDialog dialog = new RalnevanAlertDialog(ActivityStorage.getInstance().getCurrent());

    dialog.setTitle(title);
    dialog.setMessage(message);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setButton(
        AlertDialog.BUTTON_POSITIVE, okText,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            MLog.i("OnClickListener", "positive");
            listener.onClickYes();
          }
    });
    dialog.setButton(
        AlertDialog.BUTTON_NEGATIVE, noText,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            MLog.i("OnClickListener", "negative");
            listener.onClickNo();
          }
    });
    // A cancel, e.g. with the back key, is taken as a no answer.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        MLog.i("OnCancelListener", "onCancel");
        listener.onClickNo();
      }
    });
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Releasing the search key also answers no. dismiss, unlike cancel, does not run the
        // cancel listener, so onClickNo fires once; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_SEARCH
            && event.getAction() == KeyEvent.ACTION_UP) {
          listener.onClickNo();
          dialog.dismiss();
          return true;
        }
        return false;
      }
    });
    dialog.show();
  }

  /**
   * A non-static inner class, so it needs an enclosing controller instance, which the show methods
   * supply.
   */
  public class RalnevanAlertDialog extends AlertDialog {
    public RalnevanAlertDialog(Context context) {
            super(context);
    }

    public RalnevanAlertDialog(Context context, int theme) {
            super(context, theme);
    }

    public RalnevanAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
      // Platform sees each key event first; when it returns true the event stops here, and the
      // dialog's own handling, including the key listener set above, never gets it.
      if (Platform.dispatchKeyEventDeviceDependPatch(event))
              return true;
      return super.dispatchKeyEvent(event);
    }
  }
}
