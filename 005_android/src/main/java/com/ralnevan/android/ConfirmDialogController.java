/*
 * Abstract dialog front end reached through one static instance: setInstance must run before
 * getInstance, which otherwise throws SDKException. Subclasses show a multi-button dialog, an
 * OK-only dialog or a yes/no dialog and report the choice through the matching listener interface.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

public abstract class ConfirmDialogController {
	public interface ConfirmDialogListener {
		public void onConfirm(boolean value);
	}

	public interface ConfirmOnClickListener {
		public void onClick();
	}

	public interface YesNoOnClickListener {
		public void onClickYes();
		public void onClickNo();
	}

	private static ConfirmDialogController sInstance = null;
	
	/**
	 * Creates nothing and only returns what setInstance stored, so passing null to setInstance
	 * makes later calls throw again.
	 */
	public static ConfirmDialogController getInstance() throws SDKException {
		if (sInstance == null)
			throw new SDKException("ConfirmDialogController is not initialized yet.");
		return sInstance;
	}
        
        public static void setInstance(ConfirmDialogController _instance) {
            sInstance = _instance;
        }

	abstract public void showConfirmDialog(String title,
			   							   String message,
			   							   String[] buttonsLabels,
                                           ConfirmDialogListener listener);
	
	abstract public void showConfirmOkDialog(String title,
										 	 String message, 
										 	 String okLabel,
										 	 ConfirmOnClickListener listener);
	
	abstract public void showConfirmYesNoDialog(String title,
												String message, 
												String yesLabel,
												String noLabel,
												YesNoOnClickListener listener);
	
}
