package com.ralnevan.android.cn.autoupdate;

import com.ralnevan.android.cn.RalnevanResource;

/**
 * Status, message and flags are static and shared by every instance; only positiveListener belongs
 * to an instance.
 */
public class ForceUpgradeModel {


	
	public enum DownloadStatus{
		NOT_STARTED, DOWNLOADING,COMPLETED,ERROR
	}

	private static String textNotStarted="";
	/**
	 * These are resolved when the class is first loaded, so RalnevanResource must be ready by
	 * then.
	 */
	private static final String textInstall = RalnevanResource.getInstance().getString("mbga_SDKHelper_ForceDone");
	private static final String textDownload = RalnevanResource.getInstance().getString("mbga_SDKHelper_ForceDownloading");
	private static final String textError = RalnevanResource.getInstance().getString("mbga_SDKHelper_ForceError");
	
	
	private static String message;
	private static DownloadStatus status ;
	public static boolean isForced= false;
	public static boolean isRedirectGooglePlay=false;


	public static String getMessage(){
		return message;
	}

	/**
	 * Keeps the message in step with the status. COMPLETED maps to the install text.
	 */
	public static void setStatus(DownloadStatus mStatus){
		status = mStatus;
		if(status == DownloadStatus.NOT_STARTED){
			message = textNotStarted;
		}else if (status == DownloadStatus.DOWNLOADING){
			message = textDownload;
		}else if(status==DownloadStatus.ERROR){
			message = textError;
		}else{
			message = textInstall; 
		}
	}


	public static DownloadStatus getStatus(){
		return status;
	}

	static {
		// Status starts at NOT_STARTED, but message stays null until setStatus is first called.
		status = DownloadStatus.NOT_STARTED;
	}

	private  OnClickListener positiveListener;
	
	
	
	public interface OnClickListener {
		/**
		 * This method will be invoked when a button in the dialog is clicked.
		 * 
		 */
		void onClick();
	}

	/**
	 * Gets the set positive action listener.
	 */
	public OnClickListener getPositiveListener() {
		return positiveListener;
	}

	/**
	 * Sets the positive action listener, which will be called when the user
	 * clicks on the positive button of the dialog.
	 */
	public void setPositiveListener(OnClickListener listener) {
		positiveListener = listener;
	}

	

}
