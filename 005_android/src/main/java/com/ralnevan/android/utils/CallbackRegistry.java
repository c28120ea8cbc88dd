package com.ralnevan.android.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps request ids to listeners. Ids start at 1 and grow by one per push, so each id is used once
 * until the int counter wraps past Integer.MAX_VALUE.
 */
public class CallbackRegistry {
	
	private int mCallIndex = 0;
	
	private Map<String, Object> mCallbackMap;
	
	/** singleton instance. */
	private static CallbackRegistry msInstance = null;
	
	/**
	 * Get singleton instance.
	 */
	public static CallbackRegistry getInstance(){
		// The lock is the class object looked up by name. If that lookup throws, the trace is
		// printed and null is returned.
		if (msInstance == null) {
			try {
				final Class<?> localClassForDoubleCheck = Class.forName(
						"com.ralnevan.android.utils.CallbackRegistry");
				synchronized (localClassForDoubleCheck) {
					if (msInstance == null) {
						msInstance = new CallbackRegistry();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return msInstance;
	}
	
	/**
	 * Private construct.
	 */
	private CallbackRegistry(){
		mCallbackMap = Collections.synchronizedMap(new HashMap<String, Object>());
	}
    
	/**
	 * @brief This method stores the callback listener and returns the key
     *		  for that callback.
     *
     * @param callbackListener - a callback function pointer.
     * @return a key to index the callback function.
     */
    public synchronized int push(Object callbackListener){
    	mCallIndex++;
    	// Keys are decimal strings, the same form as the request_id strings the facades send, so
    	// pop and get take that form.
    	mCallbackMap.put(Integer.toString(mCallIndex), callbackListener);
    	return mCallIndex;
    }
    
	/**
	 * @brief This method remove the callback associated with the stackCallbackId.
	 *
	 * @param stackCallbackId to remove callback listener.
	 * @return callback associated with the provided id.
	 */
    public synchronized Object pop(String stackCallbackId){
    	// Removes the entry, so a second pop of the same id returns null. Use get to look without
    	// removing.
    	return mCallbackMap.remove(stackCallbackId);
    }
    
    /**
	 * @brief This method returns the callback associated with the stackCallbackId.
	 *
	 * @param stackCallbackId to look up callback listener.
	 * @return callback associated with the provided id.
	 */
    public synchronized Object get(String stackCallbackId){
    	return mCallbackMap.get(stackCallbackId);
    }
}
