/*
 * Keeps the share settings of one memo in a single weibo column, stored by ORMLite and keyed by a
 * unique memoid. That column packs a sina key, a tencent key, and share and anonymous flags
 * written as "1" or "0" through StringUtils parameter helpers. The unpacked values sit in fields
 * that are not persisted. weiboFromString fills them from the string and weiboToString writes them
 * back, and each part-setter calls ensureParsed first so that the other parts survive the rebuild.
 * It also keeps when comments were last requested and a count column.
 */
package com.cyvatix.models.db;

import com.j256.ormlite.field.DatabaseField;
import com.cyvatix.utils.StringUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * @description: <br>
 *               记事的微博分享信息
 */
public class Memo_weibo implements Serializable {

  /** 用于序列化 */
  private static final long serialVersionUID = -7156872576267637452L;

  /** 本地数据库自增id */
  @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
  private Integer id;

  /** 本地数据库unique id, 与Memo的id相同 */
  @DatabaseField(canBeNull = false, unique = true)
  private Integer memoid;

  /** 分享信息整合成的字符串，包含新浪、腾讯微博id及是否公开、是否匿名 */
  @DatabaseField
  private String weibo;

  /** 新浪微博id */
  private String weiboSinaKey = "";

  /** 腾讯微博id */
  private String weiboTencentKey = "";

  private boolean asyncSina = false;

  private boolean asyncTenc = false;

  /** 分享信息的各部分是否已从weibo字符串读取 */
  private boolean parsed = false;

  /** 请求微博评论的时间 */
  @DatabaseField
  private Integer weiborequesttime;

  /**
   * This column is reached only through getWeibocommentnum and setWeibocommentnum, so its column
   * name differs from the accessor names.
   */
  @DatabaseField
  private Integer weibotnum;

  /** 公开发送 */
  private boolean isShare = false;

  /** 匿名发送 */
  private boolean isAnonymous = false;

  public final static String WEIBO_SINA = "sina";

  public final static String WEIBO_TENCENT = "tencent";

  public final static String JIJI_SHARE = "is_share";

  public final static String JIJI_ANONYMOUS = "is_anonymous";

  /** 默认是，在计算机中为1 */
  public final static String DEFAULT_YES_VALUE = "1";

  /** 默认否，在计算机中为0 */
  public final static String DEFAULT_NO_VALUE = "0";

  public final static String DEFAULT_VALUE = "";

  public Memo_weibo() {
  }

  public Memo_weibo(Integer memoid, String weibo) {
    this.memoid = memoid;
    this.weibo = weibo;
    // Unpacks at once so the part getters match the string; parsed stays false, so the first
    // part-setter re-reads the same string.
    this.weiboFromString();
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public Integer getMemoId() {
    return memoid;
  }

  public void setMemoId(Integer memoid) {
    this.memoid = memoid;
  }

  public String getWeibo() {
    return weibo;
  }

  public void setWeibo(String weibo) {
    this.weibo = weibo;
    this.weiboFromString();
  }

  /** 将分享的信息整合成字符串 */
  public void weiboToString() {
    // Parts are appended in a fixed order: sina, tencent, share, anonymous; with isShare true the
    // share part carries "1".
    StringBuffer sb = new StringBuffer();
    StringUtils.appendParameter(sb, WEIBO_SINA, weiboSinaKey);
    StringUtils.appendParameter(sb, WEIBO_TENCENT, weiboTencentKey);
    StringUtils.appendParameter(sb, JIJI_SHARE, this.getValueByBoolean(isShare));
    StringUtils.appendParameter(sb, JIJI_ANONYMOUS, this.getValueByBoolean(isAnonymous));
    weibo = sb.toString();
  }

  /** 解析分享的信息 */
  public void weiboFromString() {
    weiboSinaKey = StringUtils.getParseValue(weibo, WEIBO_SINA, DEFAULT_VALUE);
    weiboTencentKey = StringUtils.getParseValue(weibo, WEIBO_TENCENT, DEFAULT_VALUE);
    // A string without the share key falls back to "0", which isValueOfConfirm turns into false.
    isShare = this.isValueOfConfirm(StringUtils.getParseValue(weibo, JIJI_SHARE, DEFAULT_NO_VALUE));
    isAnonymous = this.isValueOfConfirm(StringUtils.getParseValue(weibo, JIJI_ANONYMOUS, DEFAULT_NO_VALUE));
  }

  /**
   * Does not parse first; on an object whose weibo ORMLite set directly, this returns the field
   * default until weiboFromString or a part-setter has run.
   */
  public String getWeiboSinaKey() {
    return weiboSinaKey;
  }

  public void setWeiboSinaKey(String weiboSinaKey) {
    this.ensureParsed();
    this.weiboSinaKey = weiboSinaKey;
    this.weiboToString();
  }

  public String getWeiboTencentKey() {
    return weiboTencentKey;
  }

  public void setWeiboTencentKey(String weiboTencentKey) {
    this.ensureParsed();
    this.weiboTencentKey = weiboTencentKey;
    this.weiboToString();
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

  public Integer getWeiborequesttime() {
    return weiborequesttime;
  }

  public void setWeiborequesttime(Integer weiborequesttime) {
    this.weiborequesttime = weiborequesttime;
  }

  public boolean isNeedRequestWeibo() {
    // weiborequesttime is in epoch seconds; with a stored value of 1000 and a current time of
    // 1700, 700 > 600 gives true, while exactly 600 seconds later gives false.
    return weiborequesttime == null || ((new Date().getTime() / 1000) - weiborequesttime) > (10 * 60);
  }

  public Integer getWeibocommentnum() {
    return weibotnum;
  }

  public void setWeibocommentnum(Integer weibocommentnum) {
    this.weibotnum = weibocommentnum;
  }

  public boolean isValueOfConfirm(String value) {
    // Only the exact text "1" counts as yes, so values like "true" or "01" read as false.
    return !StringUtils.isNullOrEmpty(value) && value.equals(DEFAULT_YES_VALUE);
  }

  public String getValueByBoolean(boolean value) {
    return value ? DEFAULT_YES_VALUE : DEFAULT_NO_VALUE;
  }

  public boolean isShare() {
    return isShare;
  }

  public void setShare(boolean isShare) {
    this.ensureParsed();
    this.isShare = isShare;
    this.weiboToString();
  }

  public boolean isAnonymous() {
    return isAnonymous;
  }

  public void setAnonymous(boolean isAnonymous) {
    this.ensureParsed();
    this.isAnonymous = isAnonymous;
    this.weiboToString();
  }

  /**
   * Clears both flags without calling weiboToString, so the weibo string keeps its old flags until
   * it is rebuilt.
   */
  public void setDefaultValue() {
    this.ensureParsed();
    this.isShare = false;
    this.isAnonymous = false;
  }

  private void ensureParsed() {
    // Parses only once, and only when there is a string; parsed becomes true even for a null
    // weibo, so a later string set without setWeibo is not unpacked here.
    if (!parsed && weibo != null) {
      this.weiboFromString();
    }
    parsed = true;
  }
}
