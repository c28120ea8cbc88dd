/*
 * Connects the SDK's social Service calls and its balance update notification to native code. For
 * the notification, AddObserver gives NotificationCenter.__private.a the t and n values plus an
 * anonymous callback that captures cbPtr. That callback's a forwards cbPtr, its own t and the
 * extra object to MBBalanceUpdateNotification_Post, and RemoveObserver passes t alone. The other
 * twelve members are _Proxy classes, each built with two native longs. In onComplete, each proxy
 * passes those longs, then its callback arguments in the order received, to the native method of
 * the same base name. Status type and payload differ per operation, so each native handler's
 * signature belongs to one proxy only.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.notification.NotificationCenter;

public class SocialServiceProxies {
    
    /**
     * cbPtr is final so the anonymous callback can capture it; each call creates a new callback
     * object holding its own cbPtr.
     */
    public static void MBBalanceUpdateNotification_AddObserver(final long cbPtr, long t, String n) {
    	NotificationCenter.__private.a(t, n, new NotificationCenter.__private.IRalnevanNotificationObserverCallback() {

			@Override
			public void a(long t, Object addInfo) {
				// The t forwarded is the callback's parameter, which shadows the AddObserver
				// argument of the same name.
				MBBalanceUpdateNotification_Post(cbPtr, t, addInfo);
			}
    		
    	});
    }
    
    /**
     * Only t reaches the one-argument overload of NotificationCenter.__private.a; n and cbPtr take
     * no part.
     */
    public static void MBBalanceUpdateNotification_RemoveObserver(long t) {
    	NotificationCenter.__private.a(t);
    }
    
    //Dispatch method
    public static native void MBBalanceUpdateNotification_Post(long t, long tt, Object arg);
    /**
     * Static nested, so it needs no SocialServiceProxies instance. The two longs are stored
     * untouched and become the first two native arguments.
     */
    public static class executeLoginCallback_Proxy implements 
		com.ralnevan.global.android.social.common.Service.IExecuteLoginCallback {

		private long pCallback;
        private long pResult;

		public executeLoginCallback_Proxy(long pCallback,long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        /**
         * Forwards the CancelableAPIStatus and Error exactly as received; with no null check, null
         * values reach the native side unchanged.
         */
        public void onComplete(com.ralnevan.global.android.lang.CancelableAPIStatus arg0,
        		com.ralnevan.global.android.lang.Error arg1)
        {
            SocialServiceProxies.executeLoginCallback(pCallback, pResult, arg0,arg1);
        }

        private static final String TAG = "executeLoginCallback_Proxy";

	}
    
    /**
     * JNI matches this declaration to native code by name and parameter types, so any change here
     * must also be made on the native side.
     */
    public static native void executeLoginCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.CancelableAPIStatus arg0, 
			com.ralnevan.global.android.lang.Error arg1);

	/**
	 * Same status and error shape as the plain login proxy, but it is bound to a separate native
	 * method.
	 */
	public static class executeLoginWithParamsCallback_Proxy implements 
		com.ralnevan.global.android.social.common.Service.IExecuteLoginWithParamsCallback {

		private long pCallback;
        private long pResult;

		public executeLoginWithParamsCallback_Proxy(long pCallback,long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        public void onComplete(com.ralnevan.global.android.lang.CancelableAPIStatus arg0,com.ralnevan.global.android.lang.Error arg1)
        {
            SocialServiceProxies.executeLoginWithParamsCallback(pCallback, pResult, arg0,arg1);
        }

        private static final String TAG = "executeLoginWithParamsCallback_Proxy";

	}
    
    public static native void executeLoginWithParamsCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.CancelableAPIStatus arg0,
			com.ralnevan.global.android.lang.Error arg1);

	public static class executeLogoutCallback_Proxy implements 
		com.ralnevan.global.android.social.common.Service.IExecuteLogoutCallback {

		private long pCallback;
        private long pResult;

		public executeLogoutCallback_Proxy(long pCallback,long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        /**
         * Logout uses SimpleAPIStatus while both login variants use CancelableAPIStatus, so their
         * native handlers take different status classes.
         */
        public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus arg0,
        		com.ralnevan.global.android.lang.Error arg1)
        {
            SocialServiceProxies.executeLogoutCallback(pCallback, pResult, arg0,arg1);
        }

        private static final String TAG = "executeLogoutCallback_Proxy";

	}
    
    public static native void executeLogoutCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.SimpleAPIStatus arg0,
			com.ralnevan.global.android.lang.Error arg1);

	public static class showBalanceButtonCallback_Proxy implements 
		com.ralnevan.global.android.social.common.Service.IShowBalanceButtonCallback {

		private long pCallback;
        private long pResult;

		public showBalanceButtonCallback_Proxy(long pCallback,long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        /**
         * Passes only status and error; this callback carries no payload.
         */
        public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus arg0,com.ralnevan.global.android.lang.Error arg1)
        {
            SocialServiceProxies.showBalanceButtonCallback(pCallback, pResult, arg0,arg1);
        }

        private static final String TAG = "showBalanceButtonCallback_Proxy";

	}
    
    public static native void showBalanceButtonCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.SimpleAPIStatus arg0,
			com.ralnevan.global.android.lang.Error arg1);

	public static class getCurrentBalanceCallback_Proxy implements 
		com.ralnevan.global.android.social.common.Service.IGetCurrentBalanceCallback {

		private long pCallback;
        private long pResult;

		public getCurrentBalanceCallback_Proxy(long pCallback,long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        /**
         * arg2 and arg3 are Strings and arg4 is an int, forwarded in that order, so the native
         * signature ends with String, String, int.
         */
        public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus arg0,
        		com.ralnevan.global.android.lang.Error arg1, java.lang.String arg2, java.lang.String arg3, int arg4)
        {
            SocialServiceProxies.getCurrentBalanceCallback(pCallback, pResult, arg0,arg1,arg2,arg3,arg4);
        }

        private static final String TAG = "getCurrentBalanceCallback_Proxy";

	}
    
    public static native void getCurrentBalanceCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.SimpleAPIStatus arg0,
			com.ralnevan.global.android.lang.Error arg1,
			java.lang.String arg2, 
			java.lang.String arg3,
			int arg4);

	public static class getCurrentBalanceDetailsCallback_Proxy implements 
		com.ralnevan.global.android.social.common.Service.IGetCurrentBalanceDetailsCallback {

		private long pCallback;
        private long pResult;

		public getCurrentBalanceDetailsCallback_Proxy(long pCallback,long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        /**
         * Here the int comes first as arg2 and three Strings follow, the reverse of
         * getCurrentBalance's order. The two native handlers are therefore not interchangeable
         * even though both deal with balance.
         */
        public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus arg0,
        		com.ralnevan.global.android.lang.Error arg1,int arg2,java.lang.String arg3,
        		java.lang.String arg4,java.lang.String arg5)
        {
            SocialServiceProxies.getCurrentBalanceDetailsCallback(pCallback, pResult, arg0,arg1,arg2,arg3,arg4,arg5);
        }

        private static final String TAG = "getCurrentBalanceDetailsCallback_Proxy";

	}
    
    public static native void getCurrentBalanceDetailsCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.SimpleAPIStatus arg0,
			com.ralnevan.global.android.lang.Error arg1,
			int arg2,java.lang.String arg3,
			java.lang.String arg4,
			java.lang.String arg5);

	public static class showPromotionsCallback_Proxy implements 
		com.ralnevan.global.android.social.common.Service.IShowPromotionsCallback {

		private long pCallback;
        private long pResult;

		public showPromotionsCallback_Proxy(long pCallback,long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        /**
         * The only proxy in this file whose status is a DismissableAPIStatus; its native handler
         * must accept that class.
         */
        public void onComplete(com.ralnevan.global.android.lang.DismissableAPIStatus arg0,
        		com.ralnevan.global.android.lang.Error arg1)
        {
            SocialServiceProxies.showPromotionsCallback(pCallback, pResult, arg0,arg1);
        }

        private static final String TAG = "showPromotionsCallback_Proxy";

	}
    
    public static native void showPromotionsCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.DismissableAPIStatus arg0,
			com.ralnevan.global.android.lang.Error arg1);

	public static class checkFacebookStatusCallback_Proxy implements 
		com.ralnevan.global.android.social.common.Service.ICheckFacebookStatusCallback {

		private long pCallback;
        private long pResult;

		public checkFacebookStatusCallback_Proxy(long pCallback,long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        /**
         * Three Strings follow the error and are passed by position as arg2 through arg4, with no
         * checks.
         */
        public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus arg0,
        		com.ralnevan.global.android.lang.Error arg1,java.lang.String arg2,java.lang.String arg3,java.lang.String arg4)
        {
            SocialServiceProxies.checkFacebookStatusCallback(pCallback, pResult, arg0,arg1, arg2, arg3, arg4);
        }

        private static final String TAG = "checkFacebookStatusCallback_Proxy";

	}
    
    public static native void checkFacebookStatusCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.SimpleAPIStatus arg0,
			com.ralnevan.global.android.lang.Error arg1,java.lang.String arg2,java.lang.String arg3,java.lang.String arg4);

	public static class getFacebookIdCallback_Proxy implements 
		com.ralnevan.global.android.social.common.Service.IGetFacebookIdCallback {

		private long pCallback;
        private long pResult;

		public getFacebookIdCallback_Proxy(long pCallback,long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        /**
         * Two Strings follow the error and reach the native method in the same order.
         */
        public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus arg0,com.ralnevan.global.android.lang.Error arg1,java.lang.String arg2,java.lang.String arg3)
        {
            SocialServiceProxies.getFacebookIdCallback(pCallback, pResult, arg0,arg1,arg2,arg3);
        }

        private static final String TAG = "getFacebookIdCallback_Proxy";

	}
    
    public static native void getFacebookIdCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.SimpleAPIStatus arg0,
			com.ralnevan.global.android.lang.Error arg1,
			java.lang.String arg2,
			java.lang.String arg3);

	public static class getASCItemsCallback_Proxy implements 
		com.ralnevan.global.android.social.common.Service.IGetASCItemsCallback {

		private long pCallback;
        private long pResult;

		public getASCItemsCallback_Proxy(long pCallback,long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        /**
         * arg2 is a java.util.List of ItemData passed as the same reference, so an empty or null
         * list reaches native code unchanged.
         */
        public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus arg0,
        		com.ralnevan.global.android.lang.Error arg1,java.util.List<com.ralnevan.global.android.bank.ItemData> arg2)
        {
            SocialServiceProxies.getASCItemsCallback(pCallback, pResult, arg0,arg1,arg2);
        }

        private static final String TAG = "getASCItemsCallback_Proxy";

	}
    
    public static native void getASCItemsCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.SimpleAPIStatus arg0,
			com.ralnevan.global.android.lang.Error arg1,java.util.List<com.ralnevan.global.android.bank.ItemData> arg2);

	public static class purchaseASCItemCallback_Proxy implements 
		com.ralnevan.global.android.social.common.Service.IPurchaseASCItemCallback {

		private long pCallback;
        private long pResult;

		public purchaseASCItemCallback_Proxy(long pCallback,long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        /**
         * Purchase reports a CancelableAPIStatus, unlike the SimpleAPIStatus used by the item
         * listing proxy above.
         */
        public void onComplete(com.ralnevan.global.android.lang.CancelableAPIStatus arg0,com.ralnevan.global.android.lang.Error arg1)
        {
            SocialServiceProxies.purchaseASCItemCallback(pCallback, pResult, arg0,arg1);
        }

        private static final String TAG = "purchaseASCItemCallback_Proxy";

	}
    
    public static native void purchaseASCItemCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.CancelableAPIStatus arg0,
			com.ralnevan.global.android.lang.Error arg1);

	public static class giftASCCallback_Proxy implements 
		com.ralnevan.global.android.social.common.Service.IGiftASCCallback {

		private long pCallback;
        private long pResult;

		public giftASCCallback_Proxy(long pCallback,long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        /**
         * The int arg2 is forwarded as a 32-bit Java int, which JNI delivers as a jint.
         */
        public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus arg0,com.ralnevan.global.android.lang.Error arg1,int arg2)
        {
            SocialServiceProxies.giftASCCallback(pCallback, pResult, arg0,arg1,arg2);
        }

        private static final String TAG = "giftASCCallback_Proxy";

	}
    
    /**
     * Argument order, status, error, int, must match the native implementation's signature.
     */
    public static native void giftASCCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.SimpleAPIStatus arg0,com.ralnevan.global.android.lang.Error arg1,int arg2);

}
