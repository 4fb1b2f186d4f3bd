package com.cyvatix.models.db;

import android.graphics.Bitmap;

import com.j256.ormlite.field.DatabaseField;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 记事实体, table "memo". The at and loc columns hold the names joined with '|', and photo holds
 * the path relative to the photo folder, e.g. "2014.05/1399@2014.05.13@.jpg". addyear, addmonth
 * (1-12) and addday always follow adddate, because the day queries group on them.
 */
public class Memo implements Serializable {

	private static final long serialVersionUID = 2851622483715632105L;

	/** A preset id, as a restore gives, is inserted as given. */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private Integer id;

	@DatabaseField
	private String content;

	@DatabaseField
	private String photo;

	@DatabaseField
	private String loc;

	@DatabaseField
	private String at;

	@DatabaseField
	private Integer addyear;

	@DatabaseField
	private Integer addmonth;

	@DatabaseField
	private Integer addday;

	@DatabaseField
	private Date adddate;

	/** "0" marks a memo with no uuid yet, and one not tied to an account. */
	@DatabaseField
	private String uuid = "0";

	@DatabaseField
	private String useremail = "0";

	@DatabaseField
	private Boolean isasynced = false;

	/** 修改时间, not a column: only the note sent to the server carries it. */
	private Date updatedate;

	/** ormlite needs this constructor. */
	public Memo() {
	}

	public Memo(String content, Date adddate, String at, String loc, String photo) {
		this.content = content;
		this.at = at;
		this.loc = loc;
		this.photo = photo;
		addDate(adddate != null ? adddate : new Date());
	}

	public Memo(String content, Date adddate, String at, String loc, String photo, String useremail, String uuid) {
		this(content, adddate, at, loc, photo);
		this.useremail = useremail;
		this.uuid = uuid;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/** The first n characters, or the whole content when it is shorter. */
	public String getTopContent(int n) {
		String s = StringUtils.notNullString(content);
		return s.length() > n ? s.substring(0, n) : s;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public boolean hasPhoto() {
		return !StringUtils.isNullOrEmpty(photo);
	}

	public boolean isPhotoExisted() {
		return hasPhoto() && new File(FileUtils.getPhotoPath(), photo).isFile();
	}

	/** The thumbnail saved beside the photo under the same relative path. */
	public Bitmap getPhotoThumbBitmap() {
		return hasPhoto() ? FileUtils.readAsBitmap(FileUtils.getThumbsPath() + photo) : null;
	}

	public String getLoc() {
		return loc;
	}

	public void setLoc(String loc) {
		this.loc = loc;
	}

	public boolean hasLoc() {
		return !StringUtils.isNullOrEmpty(loc);
	}

	public List<String> getLocList() {
		return splitNames(loc);
	}

	public boolean isContainLoc(String name) {
		return getLocList().contains(name);
	}

	public String getAt() {
		return at;
	}

	public void setAt(String at) {
		this.at = at;
	}

	public boolean hasAt() {
		return !StringUtils.isNullOrEmpty(at);
	}

	public List<String> getAtList() {
		return splitNames(at);
	}

	public boolean isContainAt(String name) {
		return getAtList().contains(name);
	}

	private static List<String> splitNames(String names) {
		if (StringUtils.isNullOrEmpty(names)) {
			return new ArrayList<String>();
		}
		return new ArrayList<String>(Arrays.asList(names.split(At.TAG_SEPARATOR)));
	}

	public Integer getAddyear() {
		return addyear;
	}

	public void setAddyear(int addyear) {
		this.addyear = addyear;
	}

	public Integer getAddmonth() {
		return addmonth;
	}

	public void setAddmonth(int addmonth) {
		this.addmonth = addmonth;
	}

	public Integer getAddday() {
		return addday;
	}

	public void setAddday(int addday) {
		this.addday = addday;
	}

	public Date getAdddate() {
		return adddate;
	}

	/** The memo's date and time. */
	public Date getTime() {
		return adddate;
	}

	/**
	 * Takes the column text as raw SQL reads it; ormlite writes "yyyy-MM-dd HH:mm:ss.SSSSSS", and
	 * the parse stops after the seconds. year, month and day stay as the row gives them.
	 */
	public void setAdddate(String adddate) {
		this.adddate = DateUtils.transform(adddate, DateUtils.ALL);
	}

	/** Sets adddate and the year, month (1-12) and day taken from it. */
	public void addDate(Date date) {
		this.adddate = date;
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		addyear = c.get(Calendar.YEAR);
		addmonth = c.get(Calendar.MONTH) + 1;
		addday = c.get(Calendar.DAY_OF_MONTH);
	}

	/** dateStr in "yyyy-MM-dd HH:mm:ss"; an unreadable one leaves the date as it is. */
	public void addDateFromStr(String dateStr) {
		Date date = DateUtils.transform(dateStr, DateUtils.ALL);
		if (date != null) {
			addDate(date);
		}
	}

	public String getAddDateStr() {
		return DateUtils.transform(adddate != null ? adddate : new Date(), DateUtils.ALL);
	}

	public void setUpdatedate(Date updatedate) {
		this.updatedate = updatedate;
	}

	/** A memo with no update time was changed now. */
	public String getUpdatedateStr() {
		return DateUtils.transform(updatedate != null ? updatedate : new Date(), DateUtils.ALL);
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUseremail() {
		return useremail;
	}

	public void setUseremail(String useremail) {
		this.useremail = useremail;
	}

	public boolean isAsynced() {
		return isasynced != null && isasynced;
	}

	public void setIsAsynced(boolean isAsynced) {
		this.isasynced = isAsynced;
	}

	@Override
	public String toString() {
		return id + ":" + getAddDateStr() + ":" + content + ":" + at + ":" + loc + ":" + photo;
	}
}
