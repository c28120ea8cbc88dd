/*
 * Runs platform background work on one lazily created handler thread: the message-poll loop,
 * dynamic-menu refresh, the share pop-up and the shortcut confirmation dialog. Callers on any
 * thread use the small send methods, which only enqueue a message code, and handleMessage then
 * acts on the handler's own looper. Polling reuses one GetMessageTask instance so that start and
 * stop can cancel a pending run, and loopGetMessage schedules the next run one minute later.
 */
package com.ralnevan.android.notification;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.cn.shortcut.ShortCutUtils;
import com.ralnevan.android.cn.widget.CNSharePopUpDialog;
import com.ralnevan.android.cn.widget.SharedUtil;
import com.ralnevan.android.utils.MLog;

public class NotifyHandler extends Handler {
	
	private static final String TAG = "NotifyHandler";
    
	//开启消息循环
	public static final int startGetMessage = 0x01;
	//断掉消息循环
	public static final int stopGetMessage  = 0x02;
	//一次循环结束，再次发起循环
    public static final int loopGetMessage  = 0x03;
	//获取动态菜单栏
    public static final int getDynamicMenu  = 0x04;
    //弹出分享窗口
    public static final int sharePopUp      = 0x05;
    /**添加快捷方式******/
	public static final int shortCutComfirm	= 0x06;
	
	/**
	 * 60 000 ms, that is one minute between polling runs.
	 */
	private static final int DELAY_TIME = 1000 * 60 ; //更新按钮的时间间隔  
	
    private static NotifyHandler sInstance;
	
	/**
	 * The first call starts a HandlerThread and binds the singleton to its looper, and later calls
	 * return that same instance.
	 */
	public static NotifyHandler getInstance(){
		if(sInstance == null) {
			HandlerThread handlerthread = new HandlerThread("handlerthread");
			handlerthread.start();
		    sInstance = new NotifyHandler(handlerthread.getLooper());
			return sInstance;
		}else{
			return sInstance;
		}
	}
	
	private NotifyHandler(Looper looper){
		super(looper);
	}
	
	public void startGetMessage() {
		sendEmptyMessage(startGetMessage);
	}
	
	public void stopGetMessage() {
		sendEmptyMessage(stopGetMessage);
	}
	
	public void loopGetMessage() {
		sendEmptyMessage(loopGetMessage);
	}
	
	public void getDynamicMenu() {
		sendEmptyMessage(getDynamicMenu);
	}
	
	public void popUpShareDialog(){
		sendEmptyMessage(sharePopUp);
	}
	
	/**
	 * The Bundle keys written here must match the ones read back in the shortCutComfirm case.
	 */
	public void popShortCutConfirm(String comfirmText, boolean needRecord) {
		Message msg = new Message();
		msg.what = shortCutComfirm;
		Bundle data = new Bundle();
		data.putString("comfirmText", comfirmText);  //comfirmText 为弹框里面的内容
		data.putBoolean("needRecord", needRecord);
		msg.setData(data);
		sendMessage(msg);
	}
	
	/**
	 * One shared instance is kept because removeCallbacks only cancels posts of this exact
	 * Runnable.
	 */
	Runnable getMessageTask = new GetMessageTask();
	
    @Override
    public void handleMessage(Message msg) {
    	switch(msg.what) {
    	case startGetMessage:
    		// Removing any queued run first means a second start does not leave two runs waiting.
    		removeCallbacks(getMessageTask);
    		post(getMessageTask);
    		break;
    	case stopGetMessage:
    		removeCallbacks(getMessageTask);
    		break;
    	case loopGetMessage:
    		// Unlike start, this does not remove pending runs first, so each call adds another
    		// delayed run.
    		postDelayed(getMessageTask, DELAY_TIME);
    		break;
    	case getDynamicMenu:
    		// Requests the menu list with the platform's user and app ids, the fixed values "16"
    		// and "0", and GlobalVAR.affcode.
    		DynamicMenuBarController.getDynamicList(Platform.getInstance().getUserId(),Platform.getInstance().getAppId(),"16","0",GlobalVAR.affcode);
    		break;
    	case sharePopUp:
			// 分享弹窗地址不为空时显示分享窗口
			if(SharedUtil.SharePopUpURL!= null && !"".equals(SharedUtil.SharePopUpURL)){
				CNSharePopUpDialog dlg = new CNSharePopUpDialog(GlobalVAR.gameActivity);
				dlg.loadUrl(SharedUtil.SharePopUpURL);
				dlg.showDialog();
			}
    		break;
    	case shortCutComfirm:	
    		String comfirmText = msg.getData().getString("comfirmText");
    		final boolean needRecord = msg.getData().getBoolean("needRecord");    		
    		if (null == comfirmText||"".equals(comfirmText)) {
    			// A null or empty text falls back to the bundled default confirmation string.
    			comfirmText = RalnevanResource.getInstance().getString("mbga_ShortCutConfirmText");
			}
    		AlertDialog alertdialog = new AlertDialog.Builder(ActivityStorage.getInstance().getCurrent())
    				.setTitle(RalnevanResource.getInstance().getString("mbga_notification_dialog_tittle"))
    				.setPositiveButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes"),
    	                    new DialogInterface.OnClickListener() {
    	                        public void onClick(DialogInterface dialog, int whichButton) {
    	                            ShortCutUtils sUtils = new ShortCutUtils(ActivityStorage.getInstance().getCurrent());
    	                            // Adds the shortcut using the flag carried in the message,
    	                            // while the cancel button does nothing.
    	                            sUtils.addShortCut(0,needRecord);
    	                            MLog.d(TAG,"short cut flag needs recording to file stored in sdcard");
    	                        }
    	                    })
    	                    .setNegativeButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel"), 
    	                    new DialogInterface.OnClickListener() {
    	                        public void onClick(DialogInterface dialog, int whichButton) {
    	                            /* User clicked Cancel */
    	                        }
    	                    })
    	                    .setMessage(comfirmText)
    	                    .create();
    		try{
    			// If the current activity cannot host a window, show throws and the exception is
    			// swallowed, so the dialog simply does not appear.
    			alertdialog.show();
    		}catch(IllegalArgumentException exp1){}
    		catch(WindowManager.BadTokenException exp2){}
    		catch(IllegalStateException exp3){}
    		break;
    	}
        // Runs for every code after the switch, including unknown ones.
        super.handleMessage(msg);
    }
}
