/*
 * ORMLite entity for a stored location: an optional name, latitude and longitude as Float, a use
 * count, an add time, and uuid and useremail columns that start as the string "0". The getters for
 * name, frequency, lat and lon pass the raw field through StringUtils checks, and the number
 * getters fall back to 0. The add time can be set from a Date or from text in yyyy-MM-dd HH:mm:ss
 * form, and can be read back in that same form.
 */
package com.cyvatix.models.db;

import com.j256.ormlite.field.DatabaseField;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.StringUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * @description: <br>
 *               本地数据库地址数据实体
 */
public class Loc implements Serializable {

  private static final long serialVersionUID = 12436239147504763L;

  /** 数据库id */
  @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
  private Integer id;

  /** 地址标识，长期使用的地址可以定义名称 */
  @DatabaseField
  private String name;

  /** 地址经纬度坐标 */
  @DatabaseField
  private Float lat;

  /**
   * A new Loc stores "0" here, and in useremail below, unless a setter replaces it.
   */
  @DatabaseField
  private String uuid = "0";

  @DatabaseField
  private String useremail = "0";

  @DatabaseField
  private Float lon;

  /** 使用频率，未设置时读取为0 */
  @DatabaseField
  private Integer frequency;

  /** 名称字段 */
  public static final String DATE_FIELD_NAME = "name";

  /** 频率字段 */
  public static final String FIELD_FREQUENCY = "frequency";

  /** 记录添加时间 */
  @DatabaseField
  private Date adddate;

  /** 数据库作用需要，不能删除，记录地址的构造函数 */
  public Loc() {}

  /**
   * 地址构造函数-创建地址
   * 
   * @param mName
   *          地址名称
   */
  public Loc(String mName) {

    this.name = mName;
    // Only this constructor stamps the creation time; the no-arg one used by the framework leaves
    // adddate null until a setter or a database load fills it.
    this.adddate = new Date();
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getName() {
    return StringUtils.notNullString(name);
  }

  public Integer getFrequency() {
    return StringUtils.isNullOrEmpty(frequency) ? 0 : frequency;
  }

  public void setFrequency(Integer frequency) {
    this.frequency = frequency;
  }

  public Float getLat() {
    // Because int 0 and Float meet in one conditional, the result is unboxed to float and boxed
    // again, so the empty case reads as 0.0f; getLon works the same way.
    return StringUtils.isNullOrEmpty(lat) ? 0 : lat;
  }

  public void setLat(Float lat) {
    this.lat = lat;
  }

  public Float getLon() {
    return StringUtils.isNullOrEmpty(lon) ? 0 : lon;
  }

  public void setLon(Float lon) {
    this.lon = lon;
  }

  public Date getAdddate() {
    return adddate;
  }

  public String getAddDateStr() {

    // A null adddate is not stored as now; the current time is only formatted for this call, so
    // each call can give a different string until a date is set.
    return null != adddate ? DateUtils.transform(adddate, "yyyy-MM-dd HH:mm:ss") : DateUtils
            .transform(new Date(), "yyyy-MM-dd HH:mm:ss");
  }

  public void setAdddate(String adddate) {
    this.adddate = DateUtils.transform(adddate, "yyyy-MM-dd HH:mm:ss");
  }

  public void setAdddate(Date adddate) {
    this.adddate = adddate;
  }

  public void setName(String name) {
    this.name = name;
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
