package com.cyvatix.modules.async;

/**
 * Endpoint paths are relative, and each request appends them to ASYNC_REQUEST_MAIN_URL. ASYNC_SIGN
 * is prefixed to the concatenated parameters in HttpApiPost.generateSignKey, so changing it
 * changes every signature.
 */
public class HttpApiConst {

	//JSON request main url; the system property jiji.server (e.g. http://127.0.0.1:8080) replaces the host
	public static final String ASYNC_REQUEST_MAIN_URL = System.getProperty("jiji.server") == null
			? "https://api.diary.example/jijiapi/" : System.getProperty("jiji.server") + "/jijiapi/";

	//async request timeout 
	public static final int DEFAULT_TIME_TO_POST_DATA = 150000;
	/**
	 * Timeouts are in milliseconds, as HttpConnectionParams expects. 150000 ms is 150 s, used both
	 * for connecting and for POST reads.
	 */
	public static final int DEFAULT_CONNECT_TIMEOUT = DEFAULT_TIME_TO_POST_DATA;
	/**
	 * 300000 ms is 300 s, the read timeout for GET requests, twice the POST read timeout.
	 */
	public static final int DEFAULT_TIME_TO_GET_DATA = 300000;
	
	/**
	 * 如果解析出来元素数大于0， 返回成功
	 */
	public static final int STATUS_PAGE_OK = 1;
	/**
	 * 如果解析出来元素数等于0， 则代表是最后一页
	 */
	public static final int STATUS_PAGE_END = 2;
	/**
	 * 如果解析出现错误或者数据异常， 就认为是错误
	 */
	public static final int STATUS_PAGE_ERROR = 3;
	
	/**
	 * Platform ids are numeric strings; MessageBindDeviceRequest sends PLATFORM_ANDROID_STRING
	 * under "os" instead.
	 */
	public static final String PLATFORM_HAOWEN = "1";
	
	public static final String PLATFORM_EXPERTS = "2";
	
	public static final String PLATFORM_IOS = "3";
	
	public static final String PLATFORM_ANDROID = "4";
	
	public static final String PLATFORM_ANDROID_STRING = "android";
	
	//API for registering newly account to server
	public static final String ASYNC_REGISTER = "account/register";
	
	public static final String ASYNC_LOGIN = "account/login";
	
	//update access token the user 
	public static final String ASYNC_TOKEN_REFRESH = "account/access_token";
		
	public static final String ASYNC_UPDATE_INFO = "account/update_info";
	
	public static final String ASYNC_UPDATE_PASS = "account/update_pswd";
	
	//bind the device push token to the user
	public static final String MESSAGE_BIND_DEVICE = "account/bind_device";
	
	public static final String MESSAGE_REMOVE_DEVICE = "account/remove_device";
	
	public static final String MESSAGE_UNREAD_COUNT = "message/unread_count";
	
	public static final String MESSAGE_LISTS = "message/lists";
	
	//get recommended notes
	public static final String ASYNC_GET_RECNOTES = "note/recommanded_notes_v2";
	
	public static final String ASYNC_FORBIDDEN = "note/forbidden";
	
	/**
	 * Relative path used with ASYNC_REQUEST_MAIN_URL; ASYNC_RESET_PASSWORD below is used as given.
	 */
	public static final String ASYNC_RESET_PASS = "account/reset_pswd";
	
	//update note's favor count
	public static final String ASYNC_NOTES_FAVOR = "recommend/favor";
		
	public static final String ASYNC_NOTES_REPORT = "recommend/report";

	
	/**
	 * This is a complete URL, unlike the relative paths around it. Prefixing it with
	 * ASYNC_REQUEST_MAIN_URL would repeat the host.
	 */
	public static final String ASYNC_RESET_PASSWORD = (System.getProperty("jiji.server") == null
			? "https://api.diary.example" : System.getProperty("jiji.server")) + "/index.php?m=jijiapi&c=account&a=reset_pswd";
	
	//parameter name of the signature
	public static final String ASYNC_PARAMTER_SIGN_NAME = "sign";

	// key used to generate signature
	public static final String ASYNC_SIGN = "YOUR_SIGN_KEY";

	//share note 
	public static final String ASYNC_ADD_SHARE_NOTE = "share/add_note";
	
	//comment to server new note comments
	public static final String ASYNC_COMMENTS = "note/comments";
	
	//get comments of the note based on nid
	public static final String ASYNC_GET_COMMENTS = "note/get_comments";
	
	//get locations from server
	public static final String ASYNC_GET_LOCATION_STATUS = "location/get_loc";
	
	//upload location to server
	public static final String ASYNC_GET_LOCATION_UPDATE = "location/update_loc";
	
	//delete single location based on lid
	public static final String ASYNC_GET_LOCATION_DELETE = "location/delete_loc";
	
	//get notes on last update time
	public static final String ASYNC_GET_NOTES_STATUS = "note/get_notes";
	
	//upload notes to server
	public static final String ASYNC_GET_NOTES_UPDATE = "note/update_note";
		
	//delete single notes from server based on nid
	public static final String ASYNC_GET_NOTES_DELETE = "note/delete_note";
	
	//get withTa lists on last update time
	public static final String ASYNC_GET_WITHTA_STATUS = "withta/get_ta";
	
	//upload withTas to server
	public static final String ASYNC_GET_WITHTA_UPDATE = "withta/update_ta";
	
	//delete single withTas from server based on tid
	public static final String ASYNC_GET_WITHTA_DELETE = "withta/delete_ta";
		
	//get status of sync count from server
	public static final String ASYNC_GET_SYNCCOUNT_STATUS = "note/get_status";
	

}
