package com.ralnevan.android.notification;

/**
 * Implemented by the host to control the toolbar. The meaning of the int arguments is set by the
 * implementer.
 */
public interface MenuBarController {
	 
	public void setRalnevanToolbarVisibility(int anim);
	
	public void setRalnevanToolbarLocation(int location);
}
