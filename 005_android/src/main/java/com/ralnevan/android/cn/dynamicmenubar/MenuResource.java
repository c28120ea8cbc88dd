/*
 * Mutable data holder for one menu-bar button: its id, target URL, a normal and a notice bitmap,
 * the notice image's name, how it opens and its current status, each with a getter and setter. The
 * int fields are meant to take the constants declared here, but the setters accept any value.
 * DynamicMenuBarController keeps these in its menu map and recycles both bitmaps when it releases
 * them.
 */
package com.ralnevan.android.cn.dynamicmenubar;

import android.graphics.Bitmap;

public class MenuResource {
    private String id;
    private String url;
    /**
     * Recycled by DynamicMenuBarController.releaseMenuList together with noticeImage, so neither
     * may be drawn after that release.
     */
    private Bitmap normalImage;
    private Bitmap noticeImage;
    private String noticeImgName;
    /**
     * Expected to be BTN_OPEN_TYPE_DASHBOARD or BTN_OPEN_TYPE_CROSSPROMOTION; defaults to 0 until
     * set.
     */
    private int openType;
    /**
     * Expected to be one of the BTN_STATUS constants; defaults to 0, the static status.
     */
    private int btnStatus;
    
    public static final int BTN_OPEN_TYPE_DASHBOARD = 0;
    public static final int BTN_OPEN_TYPE_CROSSPROMOTION = 1;
    
    public static final int BTN_STATUS_STATIC = 0;
    public static final int BTN_STATUS_NORMAL = 1;
    public static final int BTN_STATUS_NOTICE = 2;
    
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    
    public Bitmap getNormalImage() {
        return normalImage;
    }
    public void setNormalImage(Bitmap normalImage) {
        this.normalImage = normalImage;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public int getOpenType() {
        return openType;
    }
    public void setOpenType(int openType) {
        this.openType = openType;
    }
    public Bitmap getNoticeImage() {
        return noticeImage;
    }
    public void setNoticeImage(Bitmap noticeImage) {
        this.noticeImage = noticeImage;
    }
    public int getBtnStatus() {
        return btnStatus;
    }
    public void setBtnStatus(int btnStatus) {
        this.btnStatus = btnStatus;
    }
    public String getNoticeImgName() {
        return noticeImgName;
    }
    public void setNoticeImgName(String noticeImgName) {
        this.noticeImgName = noticeImgName;
    }
    
    
}
