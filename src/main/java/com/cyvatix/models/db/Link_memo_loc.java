/*
 * ORMLite join-table row that ties one Memo to one Loc through two non-null foreign columns, plus
 * a generated integer id. It can be built from full Memo and Loc objects or from their ids alone,
 * and each side is readable and replaceable afterwards.
 */
package com.cyvatix.models.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * @description: <br>
 *               记事关联地址实体
 */
public class Link_memo_loc implements Serializable {

  /** 用于序列化 */
  private static final long serialVersionUID = -4746258508974127163L;

  /** 表框架，生成的唯一Id */
  @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
  private Integer id;

  /** 关系外键，关联的Memo */
  @DatabaseField(canBeNull = false, foreign = true)
  private Memo memo;

  /** 关系外键，关联的Loc */
  @DatabaseField(canBeNull = false, foreign = true)
  private Loc loc;

  /** 请不要删除该构造函数 框架会调用 */
  public Link_memo_loc() {

  }

  public Link_memo_loc(Memo memo, Loc loc) {

    this.loc = loc;
    this.memo = memo;
  }

  /**
   * 该构造函数，通过Id构建Link实体
   * 
   * @param memoId
   *          父实体ID
   * @param locId
   *          子实体ID
   */
  public Link_memo_loc(Integer memoId, Integer locId) {

    // Stands in Memo and Loc objects that carry only an id, since a foreign column stores nothing
    // else; their other fields stay unset, so this link suits inserts or id queries, not reading
    // memo or location content.
    Memo m = new Memo();
    m.setId(memoId);
    Loc l = new Loc();
    l.setId(locId);
    this.memo = m;
    this.loc = l;
  }

  /** 【Memo实例对象内容未填充】实体关系表 父实体关系字段，存的只是Memo的ID而已 */
  public static final String FIELD_MEMO_ID = "memo_id";

  /** 【Loc实例对象内容未填充】实体关系表 子实体关系字段，存的只是Loc的ID而已 */
  public static final String FIELD_LOC_ID = "loc_id";

  public void setId(Integer id) {
    this.id = id;
  }

  public Memo getMemo() {
    return memo;
  }

  public void setMemo(Memo memo) {
    this.memo = memo;
  }

  public Loc getLoc() {
    return loc;
  }

  public void setLoc(Loc loc) {
    this.loc = loc;
  }

  public Integer getId() {
    return id;
  }
}
