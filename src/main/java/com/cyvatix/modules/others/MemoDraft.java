/*
 * Holds a single cached memo draft backed by a private SharedPreferences file. Content, photo
 * path, @ contact, location and add date are written to preferences on every set and reloaded
 * lazily on first get, so they survive process restarts. Weather, emotion and the three sharing
 * flags live only in memory. clear() wipes both, hasDraft() reports whether any preference key
 * exists, and toMemoObject() assembles the persisted text fields into a Memo.
 */
package com.cyvatix.modules.others;

import android.content.SharedPreferences;

import com.cyvatix.JijiApp;
import com.cyvatix.models.db.Memo;
import com.cyvatix.utils.DateUtils;

import java.util.Date;

/**
 * 草稿箱的缓存。主要是一些内容、图片、位置、日期等等字符串。
 * 
 */
public class MemoDraft {

	/**
	 * 草稿箱的键值
	 */
	private static final String KEY_CONTENT = "content";
	/**
	 * These are keys in the "com.cyvatix.session.MemoDraft" preferences file. Renaming one orphans
	 * drafts already saved under the old key.
	 */
	private static final String KEY_PHOTO = "photo";
	private static final String KEY_AT = "at";
	private static final String KEY_LOC = "loc";
	private static final String KEY_ADD_DATE = "adddate";

	/**
	 * 草稿箱的唯一实例。
	 */
	private static MemoDraft memo;

	/**
	 * 用SharedPreferences对临时数据进行保存
	 */
	private SharedPreferences editer;

	/**
	 * 草稿箱中主要的数据类型
	 */
	private String content;
	private String photo;
	private String at;
	private String loc;
	/**
	 * Format as yyyy-MM-dd HH:mm
	 */
	private String adddate;

	/**
	 * Kept only in this instance and never written to preferences, so these reset to null or false
	 * when the process restarts.
	 */
	private Integer weatherId;
	private Integer emotionId;
	private boolean asyncSina;
	private boolean asyncTenc;
	private boolean shareJiJi;

	/**
	 * Mode 0 is Context.MODE_PRIVATE.
	 */
	private MemoDraft() {
		editer = JijiApp.getContext().getSharedPreferences(
				"com.cyvatix.session.MemoDraft", 0);
	}

	/**
	 * 获取唯一草稿箱实例化对象
	 * 
	 * @return
	 */
	public static MemoDraft getInstance() {
		// Created lazily on the first call; the same instance and preferences handle are returned
		// afterwards.
		if (memo == null)
			memo = new MemoDraft();
		return memo;
	}

	/**
	 * 对草稿箱变量进行整体的设置。
	 * 
	 * @param content
	 *            文本
	 * @param photo
	 *            照片路径
	 * @param at
	 *            @联系人
	 * @param loc
	 *            位置信息
	 * @param adddate
	 *            增加日期
	 */
	public void create(String content, String photo, String at, String loc,
			String adddate, Integer weatherId, Integer emotionId, 
			boolean asyncSina, boolean asyncTenc, boolean shareJiji) {
		// Routes through the setters so each string field is committed to preferences. adddate
		// goes through the String overload, so the text is stored without parsing.
		setContent(content);
		setPhoto(photo);
		setAt(at);
		setLoc(loc);
		setAdddate(adddate);
		setWeatherId(weatherId);
		setEmotionId(emotionId);
		setAsyncSina(asyncSina);
		setAsyncTenc(asyncTenc);
		setShareJiJi(shareJiji);
	}

	/**
	 * 清空草稿箱
	 */
	public void clear() {
		content = null;
		at = null;
		loc = null;
		photo = null;
		adddate = null;
		weatherId = null;
		emotionId = null;
		asyncSina = false;
		asyncTenc = false;
		shareJiJi = false;
		// Removes every key in the file, so hasDraft() stays false until a setter writes again.
		editer.edit().clear().commit();
	}

	/**
	 * 判断是否有草稿箱
	 * 
	 * @return SharedPreferences中保存有数据时有草稿箱
	 */
	public boolean hasDraft() {
		// Counts stored keys, not non-empty values, so a draft saved with empty content still has
		// keys and still counts as a draft.
		return editer.getAll().size() > 0;
	}

	/**
	 * 返回草稿箱中文本内容
	 * 
	 * @return
	 */
	public String getContent() {
		// A null field triggers a read. A missing key yields "", which is cached, so later calls
		// skip preferences.
		if (content == null)
			content = getValByKey(KEY_CONTENT);
		return content;
	}

	/**
	 * 将传入的文本内容设置为目前草稿箱内的内容
	 * 
	 * @param content
	 *            文本
	 */
	public void setContent(String content) {
		this.content = content;
		// Each setter commits synchronously and blocks until the write finishes.
		setValByKey(KEY_CONTENT, content);
	}

	public boolean isAsyncSina() {
		return asyncSina;
	}

	public void setAsyncSina(boolean asyncSina) {
		this.asyncSina = asyncSina;
	}

	public boolean isAsyncTenc() {
		return asyncTenc;
	}

	public void setAsyncTenc(boolean asyncTenc) {
		this.asyncTenc = asyncTenc;
	}

	public boolean isShareJiJi() {
		return shareJiJi;
	}

	public void setShareJiJi(boolean shareJiJi) {
		this.shareJiJi = shareJiJi;
	}

	/**
	 * 获取草稿箱当中照片路径
	 * 
	 * @return
	 */
	public String getPhoto() {
		if (photo == null)
			photo = getValByKey(KEY_PHOTO);
		return photo;
	}

	/**
	 * 将照片路径设置为传入的字符串参数
	 * 
	 * @param photo
	 *            照片路径
	 */
	public void setPhoto(String photo) {
		this.photo = photo;
		setValByKey(KEY_PHOTO, photo);
	}

	/**
	 * 获取草稿箱中位置信息
	 * 
	 * @return
	 */
	public String getLoc() {
		if (loc == null)
			loc = getValByKey(KEY_LOC);
		return loc;
	}

	/**
	 * 将位置信息设置为传入的字符串参数
	 * 
	 * @param loc
	 *            位置信息
	 */
	public void setLoc(String loc) {
		this.loc = loc;
		setValByKey(KEY_LOC, loc);
	}

	/**
	 * 获取草稿箱中@联系人信息
	 * 
	 * @return
	 */
	public String getAt() {
		if (at == null)
			at = getValByKey(KEY_AT);
		return at;
	}

	/**
	 * 将@联系人信息指定为传入的字符串参数值
	 * 
	 * @param at
	 *            @联系人信息
	 */
	public void setAt(String at) {
		this.at = at;
		setValByKey(KEY_AT, at);
	}

	public Integer getWeatherId() {
		return weatherId;
	}

	public void setWeatherId(Integer weatherId) {
		this.weatherId = weatherId;
	}

	public Integer getEmotionId() {
		return emotionId;
	}

	public void setEmotionId(Integer emotionId) {
		this.emotionId = emotionId;
	}

	/**
	 * 返回Date，表示可以修改的消息日期。
	 * 
	 * @return
	 */
	public Date getAdddate() {
		// A value set through setAdddate(Date) round-trips at minute precision; its seconds are
		// dropped.
		return DateUtils.transform(getAdddateStr(), "yyyy-MM-dd HH:mm");
	}

	/**
	 * 获取草稿箱中日期信息
	 * 
	 * @return
	 */
	public String getAdddateStr() {
		if (adddate == null)
			adddate = getValByKey(KEY_ADD_DATE);
		return adddate;
	}

	/**
	 * 对草稿箱中的日期进行修改，直接传入Date对象
	 * 
	 * @param adddate
	 *            日期信息
	 */
	public void setAdddate(Date adddate) {
		// Formats to minute precision, so 14:05:59 on a given day is stored as that day's 14:05.
		this.adddate = DateUtils.transform(adddate, "yyyy-MM-dd HH:mm");
		setValByKey(KEY_ADD_DATE, this.adddate);
	}

	/**
	 * 对草稿箱中的日期进行修改，直接传入可以解析的日期信息：字符串表示，日期类型为yyyy-MM-dd HH:mm
	 * 
	 * @param adddate
	 *            日期信息
	 */
	public void setAdddate(String adddate) {
		// Stored as given without validation; getAdddate() expects the yyyy-MM-dd HH:mm pattern.
		this.adddate = adddate;
		setValByKey(KEY_ADD_DATE, this.adddate);
	}

	/**
	 * 根据key值读取数据，默认为传入的defaultVal
	 * 
	 * @param key
	 * @param defaultVal
	 * @return
	 */
	private String getValByKey(String key, String defaultVal) {
		return editer.getString(key, defaultVal);
	}

	/**
	 * 根据key值读取数据，默认为空串
	 * 
	 * @param key
	 * @return
	 */
	private String getValByKey(String key) {
		return editer.getString(key, "");
	}

	/**
	 * 根据key值保存相应的值信息
	 * 
	 * @param key
	 * @param val
	 */
	private void setValByKey(String key, String val) {
		editer.edit().putString(key, val).commit();
	}
	
	public Memo toMemoObject() {
		// Returns null when no preference keys exist. Otherwise the getters load any unread fields
		// from preferences before the Memo is built.
		return hasDraft() ? new Memo(getContent(), getAdddate(), getAt(), getLoc(), getPhoto()) : null;
	}
}
