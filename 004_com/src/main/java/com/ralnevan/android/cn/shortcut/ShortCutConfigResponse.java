/*
 * Holds the shortcut settings sent back by the config endpoint: a success flag, open and confirm
 * flags, and the confirmation text. parser fills the fields from a JSON object, and the config
 * callback in ShortCutUtils then reads them to decide whether to add a shortcut and whether to ask
 * first.
 */
package com.ralnevan.android.cn.shortcut;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortCutConfigResponse {
	private boolean isSuccess;
	private boolean openFlag;
	private boolean confirmFlag;
	private String confirmText;

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public boolean isOpenFlag() {
		return openFlag;
	}

	public void setOpenFlag(boolean openFlag) {
		this.openFlag = openFlag;
	}

	public boolean isConfirmFlag() {
		return confirmFlag;
	}

	public void setConfirmFlag(boolean confirmFlag) {
		this.confirmFlag = confirmFlag;
	}

	public String getConfirmText() {
		return confirmText;
	}

	public void setConfirmText(String confirmText) {
		this.confirmText = confirmText;
	}

	/**
	 * Each key is optional, and an absent key leaves its field unchanged (false, or null for the
	 * text, on a new object). An integer key counts as true only when it equals 1, so 0 or 2 both
	 * give false. A value that cannot be read as a number makes getInt throw JSONException to the
	 * caller.
	 */
	public void parser(JSONObject json) throws JSONException {
		if (json.has("success")) {
			int success = json.getInt("success");
			if (success == 1) {
				setSuccess(true);
			} else {
				setSuccess(false);
			}
		}
		if (json.has("open_flag")) {
			int openFlag = json.getInt("open_flag");
			if (openFlag == 1) {
				setOpenFlag(true);
			} else {
				setOpenFlag(false);
			}
		}
		if (json.has("confirm_flag")) {
			int confirmFlag = json.getInt("confirm_flag");
			if (confirmFlag == 1) {
				setConfirmFlag(true);
			} else {
				setConfirmFlag(false);
			}
		}

		if (json.has("confirm_text")) {
			setConfirmText(json.getString("confirm_text"));
		}
	}
}
