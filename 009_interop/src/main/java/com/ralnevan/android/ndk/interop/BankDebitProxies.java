/*
 * Carries the results of seven Debit transaction operations from the bank SDK back into native
 * code. Each nested _Proxy implements one Debit callback interface and is built with two native
 * longs. In onComplete it calls the static native method of the same base name, passing those
 * longs followed by the status, error and Transaction it received. The proxies keep no other state
 * and do not read, check or alter what they pass. Create and continue report a
 * CancelableAPIStatus, while open, close, cancel, get and authorize report a SimpleAPIStatus, so
 * each native handler must expect its own operation's status type.
 */
package com.ralnevan.android.ndk.interop;

public class BankDebitProxies {
	/**
	 * Declared as a static nested class, so whoever creates it needs no enclosing BankDebitProxies
	 * instance, only the two longs.
	 */
	public static class createTransactionForItemCallback_Proxy implements
	com.ralnevan.global.android.bank.Debit.ICreateTransactionForItemCallback {

		private long pCallback;
        private long pResult;

		/**
		 * The final modifiers only stop the constructor from reassigning its parameters. The
		 * fields are private and set nowhere else, so a proxy forwards the same pair on every
		 * onComplete call, including repeated ones.
		 */
		public createTransactionForItemCallback_Proxy(final long pCallback,final long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        /**
         * Forwards the Transaction reference it was given, so native code works with the SDK's own
         * object and not a rebuilt one.
         */
        public void onComplete(com.ralnevan.global.android.lang.CancelableAPIStatus arg0,com.ralnevan.global.android.lang.Error arg1,com.ralnevan.global.android.bank.Transaction arg2)
        {
            BankDebitProxies.createTransactionForItemCallback(pCallback, pResult, arg0,arg1,arg2);
        }

        private static final String TAG = "createTransactionForItemCallback_Proxy";

	}
    
    /**
     * JNI binds this declaration to native code by name and parameter types. Renaming, reordering
     * or retyping any argument here breaks that binding.
     */
    public static native void createTransactionForItemCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.CancelableAPIStatus arg0, 
			com.ralnevan.global.android.lang.Error arg1,com.ralnevan.global.android.bank.Transaction arg2);

	/**
	 * Same layout as the create proxy, except that onComplete gets a SimpleAPIStatus.
	 */
	public static class openTransactionCallback_Proxy implements 
		com.ralnevan.global.android.bank.Debit.IOpenTransactionCallback {

		private long pCallback;
        private long pResult;

		public openTransactionCallback_Proxy(final long pCallback,final long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        /**
         * A null Transaction, as can come with an error, is forwarded as is; any reading of status
         * and error is left to the native handler.
         */
        public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus arg0,com.ralnevan.global.android.lang.Error arg1,com.ralnevan.global.android.bank.Transaction arg2)
        {
            BankDebitProxies.openTransactionCallback(pCallback, pResult, arg0,arg1,arg2);
        }

        private static final String TAG = "openTransactionCallback_Proxy";

	}
    
    public static native void openTransactionCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.SimpleAPIStatus arg0, 
			com.ralnevan.global.android.lang.Error arg1,com.ralnevan.global.android.bank.Transaction arg2);

	/**
	 * Close follows the open proxy exactly, SimpleAPIStatus included; only the native method it
	 * calls differs.
	 */
	public static class closeTransactionCallback_Proxy implements 
		com.ralnevan.global.android.bank.Debit.ICloseTransactionCallback {

		private long pCallback;
        private long pResult;

		public closeTransactionCallback_Proxy(final long pCallback,final long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus arg0,com.ralnevan.global.android.lang.Error arg1,com.ralnevan.global.android.bank.Transaction arg2)
        {
            BankDebitProxies.closeTransactionCallback(pCallback, pResult, arg0,arg1,arg2);
        }

        private static final String TAG = "closeTransactionCallback_Proxy";

	}
    
    public static native void closeTransactionCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.SimpleAPIStatus arg0, 
			com.ralnevan.global.android.lang.Error arg1,com.ralnevan.global.android.bank.Transaction arg2);


	/**
	 * Besides create, continue is the only Debit operation here whose callback reports a
	 * CancelableAPIStatus.
	 */
	public static class continueTransactionCallback_Proxy implements 
		com.ralnevan.global.android.bank.Debit.IContinueTransactionCallback {

		private long pCallback;
        private long pResult;

		public continueTransactionCallback_Proxy(final long pCallback,final long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        public void onComplete(com.ralnevan.global.android.lang.CancelableAPIStatus arg0,com.ralnevan.global.android.lang.Error arg1,com.ralnevan.global.android.bank.Transaction arg2)
        {
            BankDebitProxies.continueTransactionCallback(pCallback, pResult, arg0,arg1,arg2);
        }

        private static final String TAG = "continueTransactionCallback_Proxy";

	}
    
    public static native void continueTransactionCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.CancelableAPIStatus arg0, 
			com.ralnevan.global.android.lang.Error arg1,com.ralnevan.global.android.bank.Transaction arg2);

	/**
	 * Cancel reports a SimpleAPIStatus, not a CancelableAPIStatus; the status type comes from the
	 * Debit interface, not from the operation's name.
	 */
	public static class cancelTransactionCallback_Proxy implements 
		com.ralnevan.global.android.bank.Debit.ICancelTransactionCallback {

		private long pCallback;
        private long pResult;

		public cancelTransactionCallback_Proxy(final long pCallback,final long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus arg0,com.ralnevan.global.android.lang.Error arg1,com.ralnevan.global.android.bank.Transaction arg2)
        {
            BankDebitProxies.cancelTransactionCallback(pCallback, pResult, arg0,arg1,arg2);
        }

        private static final String TAG = "cancelTransactionCallback_Proxy";

	}
    
    public static native void cancelTransactionCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.SimpleAPIStatus arg0, 
			com.ralnevan.global.android.lang.Error arg1,com.ralnevan.global.android.bank.Transaction arg2);

	/**
	 * Get forwards the Transaction the SDK returns in arg2 with the same argument order as the
	 * other proxies.
	 */
	public static class getTransactionCallback_Proxy implements 
		com.ralnevan.global.android.bank.Debit.IGetTransactionCallback {

		private long pCallback;
        private long pResult;

		public getTransactionCallback_Proxy(final long pCallback,final long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus arg0,com.ralnevan.global.android.lang.Error arg1,com.ralnevan.global.android.bank.Transaction arg2)
        {
            BankDebitProxies.getTransactionCallback(pCallback, pResult, arg0,arg1,arg2);
        }

        private static final String TAG = "getTransactionCallback_Proxy";

	}
    
    public static native void getTransactionCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.SimpleAPIStatus arg0, 
			com.ralnevan.global.android.lang.Error arg1,com.ralnevan.global.android.bank.Transaction arg2);

	/**
	 * Authorize also passes status, error and Transaction in order after the two native longs.
	 */
	public static class authorizeTransactionCallback_Proxy implements 
		com.ralnevan.global.android.bank.Debit.IAuthorizeTransactionCallback {

		private long pCallback;
        private long pResult;

		public authorizeTransactionCallback_Proxy(final long pCallback,final long pResult)
        {
			this.pCallback = pCallback;
            this.pResult = pResult;
        }

        public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus arg0,com.ralnevan.global.android.lang.Error arg1,com.ralnevan.global.android.bank.Transaction arg2)
        {
            BankDebitProxies.authorizeTransactionCallback(pCallback, pResult, arg0,arg1,arg2);
        }

        private static final String TAG = "authorizeTransactionCallback_Proxy";

	}
    
    /**
     * Like every native declaration here, its argument list must stay in step with the native
     * implementation's signature.
     */
    public static native void authorizeTransactionCallback(
			long pCallback,
			long pResult,
			com.ralnevan.global.android.lang.SimpleAPIStatus arg0, 
			com.ralnevan.global.android.lang.Error arg1,com.ralnevan.global.android.bank.Transaction arg2);
}
