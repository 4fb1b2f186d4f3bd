/*
 * Weibo_comment is an ORMLite entity for one comment attached to a memo. id is generated, weiboid
 * and memoid are required, and commentsid must be unique, so inserting a second row with the same
 * comment id is rejected by the unique constraint rather than adding a duplicate. commentstype
 * holds one of the TYPE_ strings by convention only; nothing here checks it.
 */
package com.cyvatix.models.db;

import com.j256.ormlite.field.DatabaseField;

public class Weibo_comment{     
    public static final String TYPE_SINA = "sina";
    public static final String TYPE_TENC ="tenc";
    public static final String TYPE_JIJI ="jiji";
    public static final String TYPE_UMENG ="umeng";
    
    /**
     * Generated on insert, yet allowGeneratedIdInsert lets a caller supply an id of its own.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;   
    @DatabaseField(canBeNull = false)
    private String weiboid;
    @DatabaseField(canBeNull = false)
    private Integer memoid;
    @DatabaseField(canBeNull = false, unique = true)
    private String commentsid; //评论的id
    @DatabaseField
    private String commentsuser;//评论的用户
    @DatabaseField
    private String commentscontent;//评论的内容
    @DatabaseField
    private String commentstime;//评论的时间
    @DatabaseField
    private String commentsavatar;//评论头像
    @DatabaseField
    private String commentstype;//评论的类型
    @DatabaseField
    private String wextramemouuid;//微信Extra信息中的UUID
    
    
    
    /**
     * The argument order differs from the field order: weibo fills weiboid and memoUUid fills
     * wextramemouuid. id stays null until ORMLite assigns it on insert.
     */
    public Weibo_comment(Integer memoid, String weibo, String commentsid,
            String commentsuser, String commentscontent,
            String commentstime, String commentsavatar, String commentstype ,String memoUUid) {
        super();
        this.memoid = memoid;
        this.weiboid = weibo;
        this.commentsid = commentsid;
        this.commentsuser = commentsuser;
        this.commentscontent = commentscontent;
        this.commentstime = commentstime;
        this.commentsavatar = commentsavatar;
        this.commentstype = commentstype;
        this.wextramemouuid = memoUUid;
    }
    /**
     * ORMLite needs this no-argument constructor to build objects from query results.
     */
    public Weibo_comment() {
        super();
    }
    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }
    public String getWeiboid() {
        return weiboid;
    }
    public void setWeiboid(String weiboid) {
        this.weiboid = weiboid;
    }
    
    public Integer getMemoid() {
        return memoid;
    }
    public void setMemoid(Integer memoid) {
        this.memoid = memoid;
    }
    public String getCommentsid() {
        return commentsid;
    }
    public void setCommentsid(String commentsid) {
        this.commentsid = commentsid;
    }
    public String getCommentsuser() {
        return commentsuser;
    }
    public void setCommentsuser(String commentsuser) {
        this.commentsuser = commentsuser;
    }
    public String getCommentscontent() {
        return commentscontent;
    }
    public void setCommentscontent(String commentscontent) {
        this.commentscontent = commentscontent;
    }
    public String getCommentstime() {
        return commentstime;
    }
    public void setCommentstime(String commentstime) {
        this.commentstime = commentstime;
    }
    public String getCommentsavatar() {
        return commentsavatar;
    }
    public void setCommentsavatar(String commentsavatar) {
        this.commentsavatar = commentsavatar;
    }
    public String getCommentstype() {
        return commentstype;
    }
    public void setCommentstype(String commentstype) {
        this.commentstype = commentstype;
    }
    
    /**
     * The accessor names use wextraMemouuid, but the stored column follows the field name
     * wextramemouuid.
     */
    public String getWextraMemouuid() {
        return wextramemouuid;
    }
    public void setWextraMemouuid(String wextraMemouuid) {
        this.wextramemouuid = wextraMemouuid;
    }
    
    
    
    
}
