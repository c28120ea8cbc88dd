/*
 * Keeps the process-wide state for a dynamic menu bar in static fields: an insertion-ordered map
 * of menu entries, a weak reference to a UI Handler, and a lazily created three-thread pool that
 * runs menu-list fetches and other background work. Constructing a controller installs the
 * handler, and setMsgButton and splashMenu then post empty messages to it while it is still alive.
 * Callers pair regRef and unRegRef, and recycleRes tears everything down only once that count
 * drops to zero or below. Teardown stops message polling, shuts the pool, recycles the menu
 * bitmaps, drops the handler, and then frees login resources.
 */
package com.ralnevan.android.cn.dynamicmenubar;

import android.content.Context;
import android.os.Handler;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.GetMenuListTask;
import com.ralnevan.android.notification.NotifyHandler;
import com.ralnevan.android.utils.MLog;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DynamicMenuBarController{
    /**
     * Null until filled elsewhere; releaseMenuList recycles its bitmaps and sets it back to null,
     * so readers must check for null.
     */
    public static LinkedHashMap<String,MenuResource> menuList=null;

    public static final String DEFAULT_MORE_GAME_URL = "/_game_top?frm=game&";
    public static final String DEFAULT_MESSAGE_URL = "/_mm_list?frm=game&";
    public static final String DEFAULT_RECHARGE_URL ="/_coin_hist?";
    public static final int MAX_LANDSCAPE_ICON_NUM = 8;
    public static final int MAX_PORTRAIT_ICON_NUM = 5;
    
    public static final int BUTTON_OPEN_TYPE_DASH = 0;
    public static final int BUTTON_OPEN_TYPE_CP = 1;
    public static boolean isMsgUpdate = false;

    public static boolean showFlag = false;
    /**
     * Delay in milliseconds, i.e. 5 seconds.
     */
    public static final int HIDE_MENU_DELAY_TIME = 5000;
    
    // Use a weak reference to prevent a memory leak
    
    public static WeakReference<Handler> handlerRef;
    
    /**
     * Counts current users of the shared menu resources; it is a plain static int with no lower
     * bound, so unbalanced unRegRef calls can push it negative.
     */
    private static int referenceCount = 0;
    public static void unRegRef()
    {
    	referenceCount--;
    }
    public static void regRef()
    {
    	referenceCount++;
    }
    public static void recycleRes()
    {
    	// Example: two regRef calls and one unRegRef leave the count at 1, so nothing is released;
    	// a second unRegRef brings it to 0 and the next call frees everything.
    	if (referenceCount <= 0)
    	{
    		NotifyHandler.getInstance().stopGetMessage();
    		releaseDynamicMenuBarResource();
    		// LoginController.getInstance can throw SDKException; it is caught and printed so the
    		// release work already done above still stands.
    		try {
    		    LoginController ref = LoginController.getInstance();
    		    // Only a CNLoginController has resources released here; any other controller type
    		    // is left as is.
    		    if (ref instanceof CNLoginController) {
    		        ((CNLoginController)ref).releaseResource();
    		    }
    		} catch (SDKException e) {
    		    e.printStackTrace();
    		}
    	}
    }
    
    public DynamicMenuBarController(Context context, Handler handler){
        
        // The reference is static, so each new controller replaces the handler that every later
        // setMsgButton and splashMenu call targets.
        handlerRef = new WeakReference<Handler>(handler);
    }
    
    public static void getDynamicList(String userId, String appId,String devId, 
                                      String version,String affcode)
    {
        
        // The fetch runs asynchronously on the shared pool and this method returns at once;
        // nothing here reports its result.
        DynamicMenuBarController.getThreadPoolInstance().submit(new GetMenuListTask(userId, appId,devId,version,affcode));
        
    }
    
    
    private static ExecutorService executorService = null;

    // Call this method to get the current Global ThreadPool instance.
    public static ExecutorService getThreadPoolInstance() {
        // Created on first use, and created again after shutdownThreadPool sets the field back to
        // null.
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(3);
            return executorService;
        } else {
            return executorService;
        }
    }

    // Shutdown the ThreadPool.
    public static void shutdownThreadPool() {
        // Stop the worker
        getThreadPoolInstance().shutdown();
        // Wait for the worker to finish
        try {
            // Two-stage stop: wait up to 10 s for queued tasks, then interrupt running ones and
            // wait another 10 s, so the caller can block for about 20 s; the field is still
            // non-null here, so every call returns the same pool.
            if (!getThreadPoolInstance().awaitTermination(10, TimeUnit.SECONDS)) {
                // Cancel currently executing tasks
                getThreadPoolInstance().shutdownNow();
                if (!getThreadPoolInstance().awaitTermination(10, TimeUnit.SECONDS)) {
                    MLog.e("ThreadPool", "ThreadPool did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            // In case InterruptedException has been thrown
            getThreadPoolInstance().shutdownNow();
            // Preserve interruption status
            Thread.currentThread().interrupt();
        }
        // A shut-down executor rejects new tasks, so clearing the field makes the next
        // getThreadPoolInstance build a fresh pool.
        executorService = null;
        MLog.e("ThreadPool", "ThreadPool shutdown");
    }

    /**
     * Synchronized on the class; each entry's bitmaps are recycled before the map is cleared, and
     * a recycled bitmap can no longer be drawn, so nothing may still display these images.
     */
    public static synchronized void releaseMenuList() {
        if(menuList != null){
            Iterator<Map.Entry<String, MenuResource>> tmpIterator = menuList.entrySet().iterator();
            while (tmpIterator.hasNext()) {
                Map.Entry<String, MenuResource> tmpEntry = tmpIterator.next();
                MenuResource tmpResource = tmpEntry.getValue();
                // Either image of an entry may be null, so each one is checked on its own.
                if(tmpResource.getNormalImage() != null){
                    tmpResource.getNormalImage().recycle();
                }
                if(tmpResource.getNoticeImage() != null){
                    tmpResource.getNoticeImage().recycle();
                }
            }
            menuList.clear();
            menuList = null;
        }
    }
    
    public static void releaseDynamicMenuBarResource() {
        // Shutdown threadPool first then release other resources
        shutdownThreadPool();
        releaseMenuList();
        // Once cleared, setMsgButton and splashMenu do nothing until a new controller is
        // constructed.
        if(handlerRef != null){
            handlerRef.clear();
            handlerRef = null;
        }
    }
    
    public static void setMsgButton() {
        if(handlerRef != null){
            // The handler may already have been garbage collected; the message is then silently
            // dropped.
            Handler myhandler = handlerRef.get();
            if(myhandler != null){
                // Only the what code 19 is sent, with no payload; the receiving handler gives it
                // meaning.
                myhandler.sendEmptyMessage(19);
            }
        }
    }

    public static void splashMenu(){
        if(handlerRef != null){
            Handler myhandler = handlerRef.get();
            if(myhandler != null){
                // Same pattern as setMsgButton, with what code 22.
                myhandler.sendEmptyMessage(22);
            }
        }
    }
    
}
