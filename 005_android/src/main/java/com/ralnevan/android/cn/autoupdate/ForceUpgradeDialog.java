/*
 * Shows an upgrade dialog over the activity that ActivityStorage reports as current. A single
 * shared instance is rebuilt whenever that activity changes. Its text comes from
 * ForceUpgradeModel's static status. The positive button first runs the model's listener, then
 * shows or hides buttons according to the new status. The back key cannot close the dialog, and
 * OnCompleteDownloading switches it to the finished state.
 */
package com.ralnevan.android.cn.autoupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.cn.RalnevanResource;

public class ForceUpgradeDialog extends AlertDialog {
	/**
	 * These statics are shared by every caller. mActivity records the activity the current
	 * instance was built on.
	 */
	private static Context mActivity ;
	private static ForceUpgradeModel model ;
	private static ForceUpgradeDialog updateDialog;

	TextView tv;

	ProgressBar pb;




	public static ForceUpgradeDialog getInstance(){
		// A rebuild also creates a new model, so a listener set on the previous model's getModel
		// result is lost.
		if(updateDialog==null||ForceUpgradeDialog.mActivity!=ActivityStorage.getInstance().getCurrent()){
			model = new ForceUpgradeModel(); //call model constructor before calling dialog constructor. 
			updateDialog = new ForceUpgradeDialog();
		}
		return updateDialog;
	}
	private ForceUpgradeDialog() {
		super(ActivityStorage.getInstance().getCurrent());
		mActivity = ActivityStorage.getInstance().getCurrent();
		setCanceledOnTouchOutside(false);
		this.setTitle(RalnevanResource.getInstance().getString("mbga_SDKHelper_title"));
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		final View view = inflater.inflate(RalnevanResource.getInstance().layout.get("ralnevan_forced_update_dialog"), null);
		this.setView(view);
		
		pb = (ProgressBar)view.findViewById(RalnevanResource.getInstance().id.get("fu_dialog_pb"));
		pb.setVisibility(View.GONE);
		// The buttons must be added here, or getButton returns null later. Their empty listeners
		// are replaced in setClickListener.
		this.setButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		this.setButton2(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

	}

	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In forced mode the negative button is hidden, leaving no way to decline.
		if(ForceUpgradeModel.isForced){
			setTitle(RalnevanResource.getInstance().getString("mbga_SDKHelper_title"));
			if (this.getButton(AlertDialog.BUTTON2 ) != null)
				this.getButton(AlertDialog.BUTTON2 ).setVisibility(View.GONE);
		}
		// Must follow super.onCreate, because getButton returns null until the dialog has built
		// its views.
		this.setClickListener();
	}

	public void setClickListener() {
		// Replacing the button view's own listener skips AlertDialog's dismiss-after-click, so the
		// dialog stays open.
		getButton(AlertDialog.BUTTON1).setOnClickListener(new android.view.View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {

				// The listener must be set before the first click. It runs first, so the status
				// read below reflects any change it makes.
				model.getPositiveListener().onClick();
				if(ForceUpgradeModel.isRedirectGooglePlay){
				}else{
					// COMPLETED shows only the positive button, DOWNLOADING hides both,
					// NOT_STARTED shows both, and ERROR leaves them as they are.
					if(ForceUpgradeModel.getStatus()==ForceUpgradeModel.DownloadStatus.COMPLETED){
						if(getButton(AlertDialog.BUTTON2 ) != null)
							getButton(AlertDialog.BUTTON2 ).setVisibility(View.GONE);
						if(getButton(AlertDialog.BUTTON1 ) != null) 	
							getButton(AlertDialog.BUTTON1 ).setVisibility(View.VISIBLE);
					}else if (ForceUpgradeModel.getStatus()==ForceUpgradeModel.DownloadStatus.DOWNLOADING){
						if(getButton(AlertDialog.BUTTON2 ) != null)
						getButton(AlertDialog.BUTTON2 ).setVisibility(View.GONE);
						if(getButton(AlertDialog.BUTTON1 ) != null) 	
						getButton(AlertDialog.BUTTON1 ).setVisibility(View.GONE);
					}else if(ForceUpgradeModel.getStatus()==ForceUpgradeModel.DownloadStatus.NOT_STARTED){
						if(getButton(AlertDialog.BUTTON2 ) != null)
						getButton(AlertDialog.BUTTON2 ).setVisibility(View.VISIBLE);
						if(getButton(AlertDialog.BUTTON1 ) != null) 	
						getButton(AlertDialog.BUTTON1 ).setVisibility(View.VISIBLE);
					}
					setMessage(ForceUpgradeModel.getMessage());
				}
			}
		});

	}
	public ForceUpgradeModel getModel(){
		return model;
	}

	@SuppressWarnings("deprecation")
	public void OnCompleteDownloading(){
		ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.COMPLETED);
		getButton(AlertDialog.BUTTON1 ).setVisibility(View.VISIBLE); 	
		pb.setVisibility(View.GONE);
		setMessage(ForceUpgradeModel.getMessage());
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Swallows the back key press so the dialog cannot be dismissed with it.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				return true;
			default:
				break;
			}
			break;
		}
		return super.dispatchKeyEvent(event);
	}
}
