/*
 * WeiboAccountModel holds what one account row shows: an icon resource, a type name, a status
 * text, an auth status from the STATUS_ constants and a type from the WEIBO_ constants.
 * updateStatus keeps the status code and its text together, while the plain setters change either
 * one alone.
 */
package com.cyvatix.models.db;

import com.cyvatix.JijiApp;
import com.cyvatix.R;

public class WeiboAccountModel {

    /**
     * 微博授权状态：已授权
     */
    public static final int STATUS_AUTHED = 0;

    /**
     * 微博授权状态：过期
     */
    public static final int STATUS_EXPIRED = 1;

    /**
     * 微博授权状态：没有
     */
    public static final int STATUS_NONE = 2;
    public static final int WEIBO_SINA = 10;
    public static final int WEIBO_TENCENT = 11;
    private int mType;
    private int iconResId;
    private String weiboTypeName;
    private String weiboStatus;
    private int mAuthStatus;

    public WeiboAccountModel(int iconResId, String weiboTypeName, String weiboStatus, int status,int type) {
        this.iconResId = iconResId;
        this.weiboTypeName = weiboTypeName;
        this.weiboStatus = weiboStatus;
        this.mAuthStatus = status;
        this.mType =type;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getWeiboTypeName() {
        return weiboTypeName;
    }

    public void setWeiboTypeName(String weiboTypeName) {
        this.weiboTypeName = weiboTypeName;
    }

    public String getWeiboStatus() {
        return weiboStatus;
    }

    public void setWeiboStatus(String weiboStatus) {
        this.weiboStatus = weiboStatus;
    }

    /**
     * STATUS_AUTHED shows the caller's content, while STATUS_EXPIRED loads its text from app
     * resources and ignores content. Any other code, 5 for instance, is stored as STATUS_NONE with
     * the no-auth text.
     */
    public void updateStatus(int status, String content) {
        mAuthStatus = status;
        if (status == STATUS_AUTHED) {
            weiboStatus = content;
        } else if (status == STATUS_EXPIRED) {
            weiboStatus = JijiApp.getContext().getString(R.string.weibo_status_auth_expired);
        } else {
            mAuthStatus = STATUS_NONE;
            weiboStatus = JijiApp.getContext().getString(R.string.weibo_status_no_auth);
        }

    }

    public int getAuthStatus() {
        return mAuthStatus;
    }

    public void setAuthStatus(int authStatus) {
        mAuthStatus = authStatus;
    }

    public int getmType() {
        return mType;
    }

    public void setmType(int mType) {
        this.mType = mType;
    }

 

}
