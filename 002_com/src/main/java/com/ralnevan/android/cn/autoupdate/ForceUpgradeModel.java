/*
 * Holds the upgrade state the dialog reads: a static status, the message text derived from it and
 * the forced flag, plus a per-instance positive-button callback.
 */
package com.ralnevan.android.cn.autoupdate;

public class ForceUpgradeModel {

    public static enum DownloadStatus {
        NOT_STARTED,
        DOWNLOADING,
        COMPLETED
    }
	// ==========default text message in dialog============
	private static String textNotStarted = "";
	private static final String textInstall = "已下载最新版本，请点击安装";
	private static final String textDownload = "正在下载,您可以按Home键退出,并在通知栏里查看下载进度";
	// ====================================================
	public static boolean isForced = false;
	
	/**
	 * status and message are static, so all instances and the static accessors share them.
	 */
	private static DownloadStatus status = DownloadStatus.NOT_STARTED;
	/**
	 * Stays null until setStatus is first called, because the initial NOT_STARTED status does not
	 * assign it.
	 */
	private static String message;
	
	public String getMessage() {
		return message;
	}
	
	/**
	 * Each status maps to one fixed text; COMPLETED, the only remaining case, gets the install
	 * text.
	 */
	public static void setStatus(DownloadStatus mStatus) {
		status = mStatus;
		if (status == DownloadStatus.NOT_STARTED) {
			message = textNotStarted;
		} else if (status == DownloadStatus.DOWNLOADING){
			message = textDownload;
		} else {
			message = textInstall;
		}
	}
	
	public static DownloadStatus getStatus() {
		return status;
	}

    public interface OnClickListener {

        public void onClick();
    }

	/**
	 * Unlike status this is per instance, and it is null until setPositiveListener is called.
	 */
	private OnClickListener positiveListener;

	public OnClickListener getPositiveListener() {
		return positiveListener;
	}

    public void setPositiveListener(OnClickListener listener) {
        this.positiveListener = listener;
    }

}
