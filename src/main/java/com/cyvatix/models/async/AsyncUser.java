package com.cyvatix.models.async;

import com.cyvatix.db.AsyncDbHelper;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;

/**
 * User entity, defined to model user information, which involve user name & password, the image file
 * of user's avatar, the picture cached at local, and the time to expire that is got from server after the user login.
 * 
 * Each user has respective classification of memos, so it has treated as a container of photo memos in database. 
 */
public class AsyncUser {

	/*No Email equals 0*/
	/**
	 * Default user's email address.
	 *         If the user do not enroll successfully, default user email will be set as this.
	 */
	public static final String DEFAULT_EMAIL = "0";
	/** The avatar cdn host; the setting jiji.server points it at this machine. */
	private static final String CDN_URL = System.getProperty("jiji.server") == null
			? "http://cdn.example/" : System.getProperty("jiji.server") + "/cdn/";
	/**User name*/
	private String userName;
	/**User password*/
	private String userPassword;
	/**User's contact email address*/
	private String email = DEFAULT_EMAIL;
	/**User's avator key on the server*/
	private String avatorUrl;
	/**Local path of user's avator picture*/
	private String avatorLocal;
	/**User's id*/
	private int userId;
	/**token～session*/
	private String tokenString;
	/**token due time*/
	private long expireTime;
	/**is super user*/
	private boolean superUser = false;
	/**has new message*/
	private boolean hasNewMessage = false;
	/**number of unread messages*/
	private int unReadMessageCount = 0;
	
	/**
	 * Starts as "" rather than null, unlike the other optional strings here.
	 */
	private String messageRelatedAvatar = "";
	
	/**
	 * Default constructor
	 */
	public AsyncUser() {
		// Only the local avatar path is filled in. Email stays DEFAULT_EMAIL ("0"), userId stays
		// 0, and the other strings stay null.
		setDefaultValue();
	}

	/**
	 * Constructs a user instance to model the user that log in with
	 * internet.
	 * @param userName	the user's name
	 * @param userPassword	the user's secret password
	 * @param email	the email of user to get message from server
	 * @param avatorUrl	the key of user's avator uploaded to server
	 * @param localUrl	the User's avator cached in local devices
	 * @param userId	the User's serial number
	 */
	public AsyncUser(String userName, String userPassword, String email, String avatorUrl, String localUrl, int userId) {
		// This constructor does not call setDefaultValue, so avatorLocal is exactly localUrl, and
		// email can replace the "0" default with null.
		this.userName = userName;
		this.userPassword = userPassword;
		this.email = email;
		this.avatorUrl = avatorUrl;
		this.avatorLocal = localUrl;
		this.userId = userId;
	}

	/**
	 * set default value to the attributes of the instance.
	 */
	public void setDefaultValue() {
		setAvatorLocal("/sdcard/5jiji/UserAvatar.jpg");
	}

	/**
	 * @return the userId of the user registered on the server.
	 *         The default value is 0;
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * @param userId set the eigenvalue of the user for distinguishing
	 *               between other users in memo-synchronous relation.
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * @return the local user's name
	 */
	public String getUserName() {
		return this.userName;
	}

	/**
	 * @param userName set the user's name.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * @return the local user's secret password
	 */
	public String getUserPassword(){
		return this.userPassword;
	}
	
	/**
	 * @param userPassword set the user's secret password
	 */
	public void setUserPassword(String userPassword){
		this.userPassword = userPassword;
	}

	/**
	 * @return the synchronous email related to the current user
	 * 		if the user calls this method before the email is fill in,
	 * 		the defalt email "0" will be returned.
	 */
	public String getEmail() {
		return this.email;
	}

	/**
	 * @param email set the synchronous user's email
	 * that the user using keeps upload and synchronize memos based on the email.
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the user's avator url of QINIU server
	 */
	public String getAvatorUrl() {
		// A null or empty key gives "" instead of the bare host prefix, so callers can test for an
		// avatar with an emptiness check.
		return StringUtils.isNullOrEmpty(avatorUrl)? "" : CDN_URL + avatorUrl;
	}
	
	/**
	 * @return the original user's avator uploaded to the QINIU server.
	 */
	public String getAvatorKey(){
		return avatorUrl;
	}
	
	/**
	 * @return the user's local absolute path of synchronized avator image
	 */
	public String getAvatorFileName() {
		// Cache path, then key, then ".jpg". For example, key "abc" gives the photo cache path
		// followed by "abc.jpg". A missing key gives "".
		return StringUtils.isNullOrEmpty(avatorUrl)? "" : FileUtils.getPhotoCachePath() 
				+ avatorUrl + ".jpg";
	}

	/**
	 * @param avatorUrl set the user's avator key on the QINIU server
	 */
	public void setAvatorUrl(String avatorUrl) {
		this.avatorUrl = avatorUrl;
	}

	/**
	 * @return the path saving local user's avator picture.
	 * the default constructor sets it to "/sdcard/5jiji/UserAvatar.jpg"
	 */
	public String getAvatorLocal() {
		return this.avatorLocal;
	}

	/**
	 * @param avatorLocal set the local path of user's avator picture
	 */
	public void setAvatorLocal(String avatorLocal) {
		this.avatorLocal = avatorLocal;
	}

	/**
	 * @return session backed by server.
	 */
	public String getTokenString() {
		return tokenString;
	}

	/**
	 * @param tokenString set session after returned from server
	 */
	public void setTokenString(String tokenString) {
		this.tokenString = tokenString;
	}

	/**
	 * @return expire time of tokenString
	 */
	public long getExpireTime() {
		return expireTime;
	}

	/**
	 * @param expireTime set the expire time of "tokenSting"
	 */
	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}
	
	/**
	 * @return cache and login info validated
	 */
	public boolean isCachedValidate() {
		// DEFAULT_EMAIL "0" is not empty, so a user still holding the default email passes the
		// email check here.
		return !StringUtils.isNullOrEmpty(userName) 
				&& !StringUtils.isNullOrEmpty(userPassword)
				&& !StringUtils.isNullOrEmpty(email)
				&& isSessionValidate();
	}
	
	/**
	 * @return session validated
	 */
	public boolean isSessionValidate() { 
		// expireTime is in seconds and currentTimeMillis is in milliseconds, hence the factor
		// 1000. For example, expireTime 1,700,000,000 is compared against 1,700,000,000,000 ms.
		return !StringUtils.isNullOrEmpty(tokenString) 
				&& System.currentTimeMillis() < expireTime * 1000;
	}
	
	/**
	 * Save email into db.
	 * If the email is empty or the default email, nothing is saved.
	 */
	public void saveUserEmailToDb(){
		// Empty and default emails are never written, so the database only holds real addresses.
		if (!StringUtils.isNullOrEmpty(email) && !email.equals(DEFAULT_EMAIL)){
			AsyncDbHelper.getInstance().addUserIfNeed(email);
		} 
	}
	
	/**
	 * @return true:if user input and email had saved into database.
	 */
	public boolean isUserEmailInDb(){
		if (!StringUtils.isNullOrEmpty(email) && !email.equals(DEFAULT_EMAIL)){
			return AsyncDbHelper.getInstance().isUserInDb(email);
		} 
		// Empty or default email answers false without querying the database.
		return false;
	}
	
	/**
	 * @return if the key is ready to be expired.
	 */
	public boolean isNeedRefresh() {
		// True from one day (86,400,000 ms) before expiry onward, including after expiry. For
		// example, expireTime 100,000 s gives refresh from 13,600,000 ms on. A missing token never
		// needs refresh.
		return !StringUtils.isNullOrEmpty(tokenString) 
				&& (System.currentTimeMillis() > expireTime * 1000 - 86400*1000);
	}

	public boolean isSuperUser() {
		return superUser;
	}

	public void setSuperUser(boolean superUser) {
		this.superUser = superUser;
	}

	public boolean hasNewMessage() {
		return hasNewMessage;
	}

	public void setHasNewMessage(boolean hasNewMessage) {
		this.hasNewMessage = hasNewMessage;
	}

	public int getUnReadMessageCount() {
		return unReadMessageCount;
	}

	public void setUnReadMessageCount(int unReadMessageCount) {
		this.unReadMessageCount = unReadMessageCount;
	}

	public String getMessageRelatedAvatar() {
		return messageRelatedAvatar;
	}

	public void setMessageRelatedAvatar(String messageRelatedAvatar) {
		this.messageRelatedAvatar = messageRelatedAvatar;
	}

	
}
