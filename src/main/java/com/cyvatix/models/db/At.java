package com.cyvatix.models.db;

import com.j256.ormlite.field.DatabaseField;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.StringUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * The entity maps to the database table.
 * The entity indicates the persons, the user can choose from his
 * persons template, and associates memo entity in many-to-many relations
 * like {@link com.cyvatix.models.db.Memo_extra}, {@link com.cyvatix.models.db.Link_memo_at}
 * 
 * The persons entity are embedded in the memo entity, and forms to be sub-entity
 * of the memo entity.
 */
public class At implements Serializable {
	
	private static final long serialVersionUID = -5942933019984204379L;
	/**
	 * This is a regex for String.split. The escaped pipe splits on '|'; an unescaped "|" would
	 * split between every character.
	 */
	public static final String TAG_SEPARATOR = "\\|";

	/* column names of the At table. */
	public static final String AT_FIELD_ID = "id";
	/**
	 * These strings must stay equal to the field names below, because ormlite names columns after
	 * fields by default.
	 */
	public static final String AT_FIELD_DESC = "desc";
	public static final String AT_FIELD_NAME = "name";
	public static final String AT_FIELD_FREQUENCY = "frequency";
	public static final String AT_FIELD_DATE = "adddate";
	
	
	/**
	 * When id is null, the database assigns it on insert. A preset id is inserted as given.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private Integer id;

	/**
	 * uuid and useremail default to "0", the same string as AsyncUser.DEFAULT_EMAIL.
	 */
	@DatabaseField
	private String uuid = "0";
	
	@DatabaseField
	private String useremail = "0";
	/**
	 * The name string entered by the user either in the At section of the memo-write-ui
	 * or In the At management ui in the menu page.
	 */
	@DatabaseField
	private String name;
	
	@DatabaseField
	private String desc;
	
	@DatabaseField
	private Integer frequency;
	
	@DatabaseField
	private Date adddate;

	@DatabaseField
	private String avatar;

	/**
	 * A new At starts with frequency 0 and adddate set to the construction time.
	 */
	public At(String name, String desc) {
		this.name = name;
		this.desc = desc;
		frequency = 0;
		adddate = new Date();
	}

	/**
	 * This is the no-arg constructor ormlite needs. Values read from a row overwrite the defaults
	 * it sets.
	 */
	public At(){
		this("","");
	}
	
	public At(String name){
		this(name, "");
	}
	
	

	/**
	 * @return for ormlite to distinguish one entity in the At table
	 *         from the others.
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Used for ormlite to distinct the current At entity in the table.
	 * @param id copy the At entity's point value to the current One.
	 */
	public void setId(Integer id) {
		this.id = id;
	}


	/**
	 * @return the name of the at person bound to the current photo.
	 *         Default value is "", instead of null
	 */
	public String getName() {
		// A null name is returned as "".
		return StringUtils.notNullString(name);
	}

	/**
	 * @param name set the person's name bound to the current photo memo.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public String getAvatar(){
		return StringUtils.notNullString(avatar);
	}
	
	public void setAvatar(String avatar){
		this.avatar = avatar;
	}

	/**
	 * @return how often the current At person is cited by the user.
	 * 		    This attribute contributes to the degree of relationship
	 * 			 that the user establishes with the At person.
	 */
	public Integer getFrequency() {
		// A null frequency is returned as 0.
		return StringUtils.isNullOrEmpty(frequency) ? 0 : frequency; 
	}

	/**
	 * @param frequency set how often the current At person's name
	 * 		           occurrs in the user's photo memo.
	 */
	public void setFrequency(Integer frequency) {
		this.frequency = frequency;
	}

	/**
	 * @return why the user enrolls the record of the At person through a text
	 * 			 discription: the user can just custom that string text by himself,
	 * 			 either indicating the importance or just relationships between the
	 * 			 photo person.
	 */
	public String getDesc() {
		return StringUtils.isNullOrEmpty(desc) ? "" :desc;
	}

	/**
	 * @param desc set why the current At person is added, or what the user
	 * 				      says about the current At person, either its feature or his charismatic.
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * @return when the current At person is appended, registered into the
	 *         the At table, the date and the time is reocrded and this method
	 *         just returns the firsty time it occrs when appending the person.
	 */
	public Date getAdddate() {
		return adddate;
	}
	
	
	/**
	 * @return the date of the current At person's being added, used to 
	 *          show the data in detail in the User Interface, if needed.
	 */
	public String getAddDateStr() {
		// A null adddate formats the current time instead, so repeated calls can differ.
		return adddate != null ? DateUtils.transform(adddate, "yyyy-MM-dd HH:mm:ss") 
									: DateUtils.transform(new Date(), "yyyy-MM-dd HH:mm:ss");
				
	}

	/**
	 * @param adddate set when the current At person is registered.
	 */
	public void setAdddate(Date adddate) {
		this.adddate = adddate;
	}
	
	/**
	 * This parses with the same pattern getAddDateStr prints, so that output can be read back.
	 */
	public void setAdddate(String date) {
		this.adddate = DateUtils.transform(date, "yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// This prints raw fields, so null values appear as "null", unlike the getters.
		builder.append(id + ":"); 
		builder.append(name + ":") ;
		builder.append(desc + ":") ;
		builder.append(frequency) ;
		return builder.toString();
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

}
