/*
 * Connects the SDK's auth events and async auth results to native code in two ways. For four
 * notification kinds, an AddObserver method gives NotificationCenter.__private.a the t and n
 * values plus a new anonymous callback that captures cbPtr. When that callback's a runs, it calls
 * the matching native _Post with cbPtr, the callback's own t and the extra info object. A
 * RemoveObserver method passes t alone to the one-argument overload of a. For three async Auth
 * operations, a nested _Proxy carries two native longs and, in onComplete, passes them to a native
 * method followed by the SDK's results.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.notification.NotificationCenter;

/**
 * Bridges Ralnevan SDK auth events and async results to native code; every Java-side callback
 * forwards to a native method in this class.
 */
public class AuthProxies {
	
    /**
     * cbPtr is final so the anonymous callback can capture it. Each call builds a separate
     * callback object tied to its own cbPtr, and every later _Post from that object carries that
     * same value.
     */
    public static void MBUserSessionReestablishedNotification_AddObserver(final long cbPtr, long t, String n) {
    	NotificationCenter.__private.a(t, n, new NotificationCenter.__private.IRalnevanNotificationObserverCallback() {

			@Override
			public void a(long t, Object addInfo) {
				// The t here is the callback's own parameter, which shadows the AddObserver
				// argument of the same name. The native side therefore gets the long the
				// notification delivers, not the registration value.
				MBUserSessionReestablishedNotification_Post(cbPtr, t, addInfo);
			}
    		
    	});
    }
    
    /**
     * Only t goes to the one-argument overload; neither n nor cbPtr from AddObserver is involved.
     */
    public static void MBUserSessionReestablishedNotification_RemoveObserver(long t) {
    	NotificationCenter.__private.a(t);
    }
    
    //Dispatch method
    public static native void MBUserSessionReestablishedNotification_Post(long t, long tt, Object arg);

    public static void MBUserLoginNotification_AddObserver(final long cbPtr, long t, String n) {
    	NotificationCenter.__private.a(t, n, new NotificationCenter.__private.IRalnevanNotificationObserverCallback() {

			@Override
			public void a(long t, Object addInfo) {
				MBUserLoginNotification_Post(cbPtr, t, addInfo);
			}
    		
    	});
    }
    
    public static void MBUserLoginNotification_RemoveObserver(long t) {
    	NotificationCenter.__private.a(t);
    }
    
    //Dispatch method
    public static native void MBUserLoginNotification_Post(long t, long tt, Object arg);

    public static void MBUserLogoutNotification_AddObserver(final long cbPtr, long t, String n) {
    	NotificationCenter.__private.a(t, n, new NotificationCenter.__private.IRalnevanNotificationObserverCallback() {

			@Override
			public void a(long t, Object addInfo) {
				MBUserLogoutNotification_Post(cbPtr, t, addInfo);
			}
    		
    	});
    }
    
    public static void MBUserLogoutNotification_RemoveObserver(long t) {
    	NotificationCenter.__private.a(t);
    }
    
    //Dispatch method
    public static native void MBUserLogoutNotification_Post(long t, long tt, Object arg);

    public static void MBUserGradeUpgradeNotification_AddObserver(final long cbPtr, long t, String n) {
    	NotificationCenter.__private.a(t, n, new NotificationCenter.__private.IRalnevanNotificationObserverCallback() {

			@Override
			public void a(long t, Object addInfo) {
				MBUserGradeUpgradeNotification_Post(cbPtr, t, addInfo);
			}
    		
    	});
    }
    
    public static void MBUserGradeUpgradeNotification_RemoveObserver(long t) {
    	NotificationCenter.__private.a(t);
    }
    
    //Dispatch method
    public static native void MBUserGradeUpgradeNotification_Post(long t, long tt, Object arg);


	/**
	 * Both longs are opaque to Java. They are stored once and passed back unchanged, in
	 * constructor order, as the first two arguments of executeUserUpgradeCallback.
	 */
	public static class executeUserUpgradeCallback_Proxy implements 
		com.ralnevan.global.android.social.common.Auth.IExecuteUserUpgradeCallback {

		private long pCallback;
        private long pResult;

		public executeUserUpgradeCallback_Proxy(long pCallback,long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        /**
         * The native method runs on whichever thread the SDK uses to call onComplete. arg0 and
         * arg1 pass through with no null check.
         */
        public void onComplete(com.ralnevan.global.android.lang.CancelableAPIStatus arg0,com.ralnevan.global.android.lang.Error arg1)
        {
            AuthProxies.executeUserUpgradeCallback(pCallback, pResult, arg0,arg1);
        }

        private static final String TAG = "executeUserUpgradeCallback_Proxy";

	}
    
    /**
     * The parameter types and their order must match the native implementation's JNI signature.
     * Changing either breaks the binding between this declaration and the native code.
     */
    public static native void executeUserUpgradeCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.CancelableAPIStatus arg0,
			com.ralnevan.global.android.lang.Error arg1);
    
	public static class executeUserUpgradeWithParamsCallback_Proxy implements 
		com.ralnevan.global.android.social.common.Auth.IExecuteUserUpgradeWithParamsCallback {

		private long pCallback;
        private long pResult;

		public executeUserUpgradeWithParamsCallback_Proxy(long pCallback,long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        public void onComplete(com.ralnevan.global.android.lang.CancelableAPIStatus arg0,com.ralnevan.global.android.lang.Error arg1)
        {
            AuthProxies.executeUserUpgradeWithParamsCallback(pCallback, pResult, arg0,arg1);
        }

        private static final String TAG = "executeUserUpgradeWithParamsCallback_Proxy";

	}
    
    public static native void executeUserUpgradeWithParamsCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.CancelableAPIStatus arg0,
			com.ralnevan.global.android.lang.Error arg1);
    
	public static class authorizeTokenCallback_Proxy implements 
		com.ralnevan.global.android.social.common.Auth.IAuthorizeTokenCallback {

		private long pCallback;
        private long pResult;

		public authorizeTokenCallback_Proxy(long pCallback,long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        /**
         * Unlike the two upgrade proxies, this one gets a SimpleAPIStatus and an extra String,
         * which becomes the fifth native argument.
         */
        public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus arg0,com.ralnevan.global.android.lang.Error arg1,java.lang.String arg2)
        {
            AuthProxies.authorizeTokenCallback(pCallback, pResult, arg0,arg1,arg2);
        }

        private static final String TAG = "authorizeTokenCallback_Proxy";

	}
    
    public static native void authorizeTokenCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.SimpleAPIStatus arg0,
			com.ralnevan.global.android.lang.Error arg1,
			java.lang.String arg2);
}
