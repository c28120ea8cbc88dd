/*
 * Shared, lazily created activity stack with the root at index 0 and the current activity on top;
 * peek and getRoot return null when it is empty.
 */
package com.ralnevan.android;

import android.app.Activity;

import java.util.Stack;

// Element 0 is the root activity, the last is the current activity
public class ActivityStack extends Stack<Activity> {
	private static final long serialVersionUID = 2612941112363283507L;
	private static ActivityStack sInstance = null;

	private ActivityStack() {}

	public static ActivityStack getInstance() {
		if (sInstance == null) {
			sInstance = new ActivityStack();
		}
		return sInstance;
	}

	/**
	 * Pops only if the top equals the given activity, so a call from an activity that is not on
	 * top changes nothing.
	 */
	public void popIfMe(Activity activity) {
		if (this.size() > 0 && this.peek().equals(activity)) {
			this.pop();
		}
	}


	@Override
	public Activity peek() {
		if (this.isEmpty()) {
			return null;
		} else {
			return super.peek();
		}
	}

	public Activity getRoot() {
		if (this.empty()) {
			return null;
		}
		return this.get(0);
	}
}
