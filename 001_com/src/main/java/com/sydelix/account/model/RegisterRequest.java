/*
 * Holds the fields of a registration request. The constructor copies device and app values from
 * GlobalVAR, and the caller adds the nickname and sex. Getters return the raw values, while
 * getSexStr and getDeviceIdStr give the two int fields as decimal strings.
 */
package com.sydelix.account.model;

import com.ralnevan.android.cn.GlobalVAR;

/**
 * 发送到服务器进行用户注册的请求。
 * 
 * 
 */
public class RegisterRequest {

	private String imsi = null;
	private String imei = null;
	private String mac = null;
	private String serialno = null;
	private String androidId = null;
	private String affcode = null;
	private String appVersion = null;
	private String gameId = null;

	    /**
	     * The 0 is replaced in the constructor by GlobalVAR.deviceId, because field initializers
	     * run before the constructor body.
	     */
	    private int deviceId = 0;     //默认值为0

	private String nickNmae = null;
	/**
	 * Starts at -1, so until setSex is called getSex gives -1 and getSexStr gives "-1".
	 */
	private int sex = -1;

	public RegisterRequest() {

		imsi = GlobalVAR.imsi;
		imei = GlobalVAR.imei;
		mac = GlobalVAR.mac;
		androidId = GlobalVAR.androidId;
        deviceId = GlobalVAR.deviceId;
		affcode = GlobalVAR.affcode;
		appVersion = GlobalVAR.appVersion;
		gameId = GlobalVAR.gameId;
	}

	public String getNickNmae() {
		return nickNmae;
	}

	public void setNickNmae(String nickNmae) {
		this.nickNmae = nickNmae;
	}

	public int getSex() {
		return sex;
	}
	
	public String getSexStr() {
		return String.valueOf(sex);
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getImsi() {
		return imsi;
	}

	public String getImei() {
		return imei;
	}

	public String getMac() {
		return mac;
	}

	public String getSerialno() {
		return serialno;
	}

	public String getAffcode() {
		return affcode;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getGameId() {
		return gameId;
	}

    public int getDeviceId() {
        return deviceId;
    }

    /**
     * 返回设备标识的字符串形式
     */
    public String getDeviceIdStr() {
        return String.valueOf(deviceId);
    }

	public String getAndroidId() {
		return androidId;
	}
}
