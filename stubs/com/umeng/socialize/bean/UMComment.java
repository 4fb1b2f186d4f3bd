package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng social's comment: text, the commenter's name and avatar url, and the time it
 * was posted (epoch ms).
 */
public class UMComment {
	public String mText;
	public String mUname;
	public String mUserIcon;
	public long mDt;
}
