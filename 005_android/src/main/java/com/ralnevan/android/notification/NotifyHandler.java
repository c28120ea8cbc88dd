/*
 * Runs notification work on its own background thread. The singleton owns a HandlerThread looper,
 * and its public methods only enqueue message codes that handleMessage turns into actions. Polling
 * uses one GetMessageTask posted to this handler: startGetMessage posts it at once, and each run
 * ends by requesting loopGetMessage, which posts it again after DELAY_TIME. stopGetMessage drops
 * pending runs. Other codes request the dynamic menu, open the share pop-up on the main thread, or
 * show a dialog that adds a shortcut.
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

public class NotifyHandler extends Handler
{
    private final static String TAG = "NotifyHandler";
    /**
     * 5 × 60 × 1000 = 300000 ms, five minutes between polls.
     */
    private final static int DELAY_TIME = 5*60*1000;
    /**
     * One shared instance is needed because removeCallbacks matches the Runnable by reference.
     */
    Runnable getMessageTask = new GetMessageTask();
    
    private static NotifyHandler sInstance;
    private NotifyHandler(Looper looper) {
        super(looper);
    }
    
    /**
     * 取得单例实例
     * 
     * @return
     */
    public static NotifyHandler getInstance()
    {
        // Created lazily on first use. The thread is started before getLooper, which waits until
        // that thread's looper is ready.
        if (sInstance == null)
        {
            HandlerThread handlerThread = new HandlerThread("handlerthread");
            handlerThread.start();
            sInstance = new NotifyHandler(handlerThread.getLooper());
            return sInstance;
        }
        else
        {
            return sInstance;
        }
    }
    
    /**
     * These codes must stay distinct; handleMessage switches on them.
     */
    public final static int startGetMessage = 1;
    public final static int stopGetMessage = 2;
    public final static int loopGetMessage = 3;
    public final static int getDynamicMenu = 4;
    public final static int sharePopUp = 5;
    /**添加快捷方式******/
	public static final int shortCutComfirm	= 0x06;

    /**
     * 开始调用取得通知消息TASK
     */
    public void startGetMessage()
    {
        this.sendEmptyMessage(startGetMessage);
    }
    
    /**
     * 停止调用取得通知消息TASK
     */
    public void stopGetMessage()
    {
        this.sendEmptyMessage(stopGetMessage);
    }
    
    /**
     * 延迟调用TASK
     */
    public void loopGetMessage()
    {
        this.sendEmptyMessage(loopGetMessage);
    }
    
    /**
     * 调用获取APP动态列表信息并生成界面TASK
     */
    public void getDynamicMenu()
    {
        this.sendEmptyMessage(getDynamicMenu);
    }
    
    /**
     * 分享弹窗（分享服务器用SP页）
     */
    public void popUpShareDialog(){
    	this.sendEmptyMessage(sharePopUp);
    }
    
	/**
	 * The text and flag travel in a Bundle under keys that handleMessage reads back, so the key
	 * strings must match in both places.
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
	
    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case startGetMessage:
                /**
                 * 取得通知信息队列
                 */
                this.removeCallbacks(getMessageTask);
                this.post(getMessageTask);
                break;
            case stopGetMessage:
                this.removeCallbacks(getMessageTask);
                break;
            case loopGetMessage:
                // Adds a delayed run without removing others; stopGetMessage cancels it.
                this.postDelayed(getMessageTask, DELAY_TIME);
                break;
            case getDynamicMenu:
            	// 取得服务器端已设定的动态按钮信息，并且生成动态按钮
                DynamicMenuBarController.getDynamicList(Platform
                        .getInstance().getUserId(), Platform.getInstance()
                        .getAppId(), "16", "0", GlobalVAR.affcode);

            	break;
            case sharePopUp:
            	//判断是否弹窗，SharedUtil.SharePopUpURL存在即视为需要弹窗
            	if(SharedUtil.SharePopUpURL != null && !"".equals(SharedUtil.SharePopUpURL)){
	    			// The dialog is built on the UI thread.
	    			final String shareUrl = SharedUtil.SharePopUpURL;
	    			// The pop-up is posted to the main looper, since this handler's own thread is
	    			// a background one.
	    			new Handler(Looper.getMainLooper()).post(new Runnable() {
	    				public void run() {
	    					CNSharePopUpDialog dlg =new CNSharePopUpDialog(GlobalVAR.gameActivity);
	    					dlg.loadUrl(shareUrl);
	    					dlg.showDialog();
	    				}
	    			});
            	}
            	break;
    	case shortCutComfirm:	
    		String comfirmText = msg.getData().getString("comfirmText");
    		final boolean needRecord = msg.getData().getBoolean("needRecord");    		
    		// A null or empty text falls back to the default confirm string from resources.
    		if (null == comfirmText||"".equals(comfirmText)) {
    			comfirmText = RalnevanResource.getInstance().getString("mbga_ShortCutConfirmText");
			}
    		// The dialog is attached to the activity that ActivityStorage reports as current.
    		AlertDialog alertdialog = new AlertDialog.Builder(ActivityStorage.getInstance().getCurrent())
    				.setTitle(RalnevanResource.getInstance().getString("mbga_notification_dialog_tittle"))
    				.setPositiveButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes"),
    	                    new DialogInterface.OnClickListener() {
    	                        public void onClick(DialogInterface dialog, int whichButton) {
    	                            // needRecord is captured by the listener, which is why it is
    	                            // declared final.
    	                            ShortCutUtils sUtils = new ShortCutUtils(ActivityStorage.getInstance().getCurrent());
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
    		// If showing fails, for example because the activity's window token is no longer
    		// valid, the dialog is dropped silently.
    		try{
    			alertdialog.show();
    		}catch(IllegalArgumentException exp1){}
    		catch(WindowManager.BadTokenException exp2){}
    		catch(IllegalStateException exp3){}
    		break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
    
}
