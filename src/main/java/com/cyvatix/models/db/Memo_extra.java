/*
 * An ormlite row kept beside a Memo and tied to it only by the plain integer memoid, with no
 * foreign field declared, so nothing here checks that the memo exists. Every field is boxed and
 * stays null until set, and MemoExtraProtocolTranslator leaves such null fields out of the backup
 * message.
 */
package com.cyvatix.models.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * @description: <br>
 *               记事的附加信息：天气、心情和标题，按memoid对应一条Memo
 */
public class Memo_extra implements Serializable {

  /** 用于序列化 */
  private static final long serialVersionUID = 5086134720396384271L;

  /**
   * A preset id, as a restored backup gives, is inserted as given instead of generated.
   */
  @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
  private Integer id;

  /** 对应Memo的id */
  @DatabaseField
  private Integer memoid;

  /** 天气，Setting.weather*的下标 */
  @DatabaseField
  private Integer weatherid;

  /** 心情，Setting.emotion*的下标 */
  @DatabaseField
  private Integer temperid;

  /** 标题 */
  @DatabaseField
  private String wextratitle;

  /** 请不要删除该构造函数 框架会调用 */
  public Memo_extra() {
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

  public Integer getWeatherId() {
    return weatherid;
  }

  public void setWeatherId(Integer weatherid) {
    this.weatherid = weatherid;
  }

  public Integer getTemperId() {
    return temperid;
  }

  public void setTemperId(Integer temperid) {
    this.temperid = temperid;
  }

  public String getWextratitle() {
    return wextratitle;
  }

  public void setWextratitle(String wextratitle) {
    this.wextratitle = wextratitle;
  }

  @Override
  public String toString() {
    // Null fields print as "null", so a fresh row gives null:null:null:null:null.
    return id + ":" + memoid + ":" + weatherid + ":" + temperid + ":" + wextratitle;
  }
}
