package com.ralnevan.android.lang;

/**
 * Checked exception thrown by the SDK's calls.
 */
public class SDKException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message comes without a cause.
	 */
	public SDKException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public SDKException(String message, Throwable cause) {
		super(message, cause);
	}
}
