/*
 * Holds string constants that name events and the keys of event attributes. Some values are
 * numeric strings such as "101" and others are lower-case words such as "memo_create_from_text".
 * The numeric values are not declared in numeric order, so a new id must be checked against the
 * whole list to avoid reusing a value.
 */
package com.cyvatix.modules.event;

public class EventID {
	//启动阶段
	//启动app，区分登录和未登录两种途径
	public final static String EVENT_ID_STARTUP_STARTUP_APP = "101";
	/**
	 * These two startup variants sit beside the numeric "101" id but use word values instead of
	 * numbers.
	 */
	public final static String EVENT_ID_STARTUP_WITH_LOCAL_USER = "startup_with_local_user";
	public final static String EVENT_ID_STARTUP_WITH_ASYNC_USER = "startup_with_async_user";
	
	public final static String EVENT_ID_STARTUP_ENTER_APP = "102";
	public final static String EVENT_ID_STARTUP_FIRST_STARTUP_APP = "103";
	public final static String EVENT_ID_STARTUP_FIRST_ENTER_APP = "104";
	public final static String EVENT_ID_STARTUP_FIRST_CREATE_MEMO = "105";
	public final static String EVENT_ID_STARTUP_FIRST_SAVE_MEMO = "106";
	
	//切换界面
	public final static String EVENT_ID_SWITCH_SCREEN_LIST = "107";
	public final static String EVENT_ID_SWITCH_SCREEN_CALENDAR = "108";
	public final static String EVENT_ID_SWITCH_SCREEN_TA = "109";
	public final static String EVENT_ID_SWITCH_SCREEN_SETTING = "110";
	/**
	 * The screen ids run 107 to 110 and then jump to 113; the value 112 appears nowhere in this
	 * class.
	 */
	public final static String EVENT_ID_SWITCH_SCREEN_RECOMMEND = "113";
	
	//新建日记
	public final static String EVENT_ID_USER_CREATE_MEMO = "111";
	public final static String EVENT_ID_USER_CREATE_MEMO_FROM_TEXT = "memo_create_from_text";
	public final static String EVENT_ID_USER_CREATE_MEMO_FROM_CAMERA = "memo_create_from_camera";
	
	//保存信纸
	public final static String EVENT_ID_USER_SAVE_MEMO = "117";
	/**
	 * These keys name attributes that go with the save event "117", not separate events.
	 */
	public final static String EVENT_KEY_SAVE_MEMO_UPDATE_TIME = "memo_update_time";
	public final static String EVENT_KEY_SAVE_MEMO_ADD_TA = "memo_add_Ta";
	public final static String EVENT_KEY_SAVE_MEMO_ADD_PHOTO = "memo_add_photo";
	public final static String EVENT_KEY_SAVE_MEMO_ADD_LOCATION = "memo_add_location";
	public final static String EVENT_KEY_SAVE_MEMO_WORD_LENGTH = "memo_word_length";
	/**
	 * The bucket labels are written as ranges whose neighbours share endpoints, as "10-50" and
	 * "50-100" do, so whichever code picks a label decides where a boundary length such as 50
	 * falls; no label here covers 5000 or more.
	 */
	public final static String EVENT_KEY_SAVE_MEMO_WORD_LENGTH_LESS_10 = "<10";
	public final static String EVENT_KEY_SAVE_MEMO_WORD_LENGTH_10_TO_50 = "10-50";
	public final static String EVENT_KEY_SAVE_MEMO_WORD_LENGTH_50_TO_100 = "50-100";
	public final static String EVENT_KEY_SAVE_MEMO_WORD_LENGTH_100_TO_200 = "100-200";
	public final static String EVENT_KEY_SAVE_MEMO_WORD_LENGTH_200_TO_500 = "200-500";
	public final static String EVENT_KEY_SAVE_MEMO_WORD_LENGTH_500_TO_1000 = "500-1000";
	public final static String EVENT_KEY_SAVE_MEMO_WORD_LENGTH_1000_TO_2000 = "1000-2000";
	public final static String EVENT_KEY_SAVE_MEMO_WORD_LENGTH_2000_TO_5000 = "2000-5000";
	
	
	//精选卡片详情
	public final static String EVENT_ID_RECOMMEND_DETAIL = "114";
	public final static String EVENT_ID_RECOMMEND_DETAIL_TITLE = "recommend_detail_title";
	public final static String EVENT_ID_RECOMMEND_COMMENT_TOP_RIGHT = "115";
	public final static String EVENT_ID_RECOMMEND_COMMENT_BOTTOM = "116";
	
	//分享统计
	public final static String EVENT_ID_COUNT_SHARE = "124";
	public final static String EVENT_ID_COUNT_SHARE_SINA_MEMO = "118";
	public final static String EVENT_ID_COUNT_SHARE_TENC_MEMO = "120";
	public final static String EVENT_ID_COUNT_SHARE_JIJI_MEMO = "122";
	
	//评论统计
	public final static String EVENT_ID_COUNT_COMMENT = "126";
	
	public final static String EVENT_ID_SINGLE_USER_SAVE_MEMO = "128";
	public final static String EVENT_ID_LOCAL_SHARE_WEIBO = "129";
	public final static String EVENT_ID_LOCAL_SHARE_FRIEND = "130";
	public final static String EVENT_ID_LOCAL_SHARE_WEIXIN = "131";

	/**
	 * The values run 132 friend, 133 weibo, 134 weixin, which is the reverse of the order these
	 * lines are declared in.
	 */
	public final static String EVENT_ID_RECOMMEND_SHARE_WEIXIN = "134";
	public final static String EVENT_ID_RECOMMEND_SHARE_WEIBO = "133";
	public final static String EVENT_ID_RECOMMEND_SHARE_FRIEND = "132";
	
}
