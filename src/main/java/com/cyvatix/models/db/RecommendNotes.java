/*
 * RecommendNotes is an ORMLite-mapped record of a recommended note: nid is required and unique, id
 * is generated but may also be inserted explicitly, and the other annotated fields are plain
 * columns. The two weibo key fields have no column. Each key setter repacks both keys into
 * dataString through socialDataToString, and socialDataFromString unpacks them, so after a row is
 * loaded it must be called before the key getters return stored values. Static helpers turn
 * second-based timestamps into Date and map remote photo and thumbnail URLs to local paths keyed
 * by the URL's MD5 string.
 */
package com.cyvatix.models.db;

import com.j256.ormlite.field.DatabaseField;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;

import java.util.Calendar;
import java.util.Date;

public class RecommendNotes {
    @DatabaseField(canBeNull = false, unique = true)
    private String nid;
    @DatabaseField
    private String nickname;
    @DatabaseField
    private String avatar;// 推荐用户头像
    @DatabaseField
    private String content;
    @DatabaseField
    private String title;
    @DatabaseField
    private String createtime;
    @DatabaseField
    private String updatetime;
    @DatabaseField
    private String photourl;
    @DatabaseField
    private String thumburl;
    @DatabaseField
    private Integer emotion;
    @DatabaseField
    private Integer weather;
    @DatabaseField
    private String dataString;//存储第三方平台数据的用户信息
    // 微信评论计数
    @DatabaseField
    private Integer wexcommentcount;
    // 微信点赞计数
    @DatabaseField
    private Integer wexfavourcount;
    
    /**
     * Not persisted; it starts empty, the same default socialDataFromString uses when the key is
     * absent from dataString.
     */
    private String weiboSinaKey = "";//新浪微博key
    
    private String weiboTencentKey = "";//腾讯微博key
    
    
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private Integer id;
    /**
     * These match the field names, which ORMLite takes as column names by default.
     */
    public static final String FIELD_CREATETIME = "createtime";
    public static final String FIELD_UPDATETIME = "updatetime";

    /**
     * ORMLite needs a no-argument constructor to build objects from rows.
     */
    public RecommendNotes() {
    }

    /**
     * Leaves dataString, both key fields and id untouched; the arguments are not in field order,
     * so match them by name.
     */
    public RecommendNotes(String nid, String content, String title, String nickname, String createtime,
            String updatetime, String photourl, String avatar, String thumburl, Integer emotion, Integer weather,Integer wexfavourcount,Integer wexcommentcount) {
        this.nid = nid;
        this.content = content;
        this.title = title;
        this.createtime = createtime;
        this.updatetime = updatetime;
        this.photourl = photourl;
        this.thumburl = thumburl;
        this.emotion = emotion;
        this.weather = weather;
        this.nickname = nickname;
        this.avatar = avatar;
        this.wexcommentcount = wexcommentcount;
        this.wexfavourcount = wexfavourcount;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Without a title, the first 8 characters of content stand in: content abcdefghij gives
     * abcdefgh. Content shorter than 8 makes substring throw, and the catch returns the whole
     * content; null content likewise returns null.
     */
    public String getTitle() {
        if (StringUtils.isNullOrEmpty(title)) {
            try{
                return content.substring(0, 8);
            }catch(Exception e){
                
            }
            return content;
        } else {
            return title;
        }
    }
    /**
     * Same fallback as getTitle with a chosen length: a length that is too long or negative
     * returns the whole content.
     */
    public String getTopContent(int length){
        try{
            return content.substring(0, length);
        }catch(Exception e){
            
        }
        return content;
    }
    /**
     * Unlike getTitle, there is no fallback: a null or empty title is returned as stored.
     */
    public String getRawTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getPhotourl() {
        return photourl;
    }

    public void setPhotourl(String photourl) {
        this.photourl = photourl;
    }

    public String getThumburl() {
        return thumburl;
    }
    

    public void setThumburl(String thumburl) {
        this.thumburl = thumburl;
    }

    public Integer getEmotion() {
        return emotion;
    }

    public void setEmotion(Integer emotion) {
        this.emotion = emotion;
    }

    public Integer getWeather() {
        return weather;
    }

    public void setWeather(Integer weather) {
        this.weather = weather;
    }

    public String getDataString() {
        return dataString;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
    public String getWeiboSinaKey() {
        return weiboSinaKey;
    }

    public void setWeiboSinaKey(String weiboKey) {
        this.weiboSinaKey = weiboKey;
        socialDataToString();
    }
    
    public String getWeiboTencentKey() {
        return weiboTencentKey;
    }

    public void setWeiboTencentKey(String weiboKey) {
        this.weiboTencentKey = weiboKey;
        socialDataToString();
    }
    /**
     * Rebuilds dataString from both keys at once, so setting one key keeps the other one already
     * held in memory.
     */
    public void socialDataToString(){
        StringBuffer sb = new StringBuffer();
        StringUtils.appendParameter(sb, "sina", weiboSinaKey);
        StringUtils.appendParameter(sb, "tencent", weiboTencentKey);
        this.setDataString(sb.toString());
    }
    
    /**
     * A key that is absent from dataString becomes an empty string.
     */
    public void socialDataFromString(){
        this.weiboSinaKey = StringUtils.getParseValue(dataString, "sina", "");
        this.weiboTencentKey = StringUtils.getParseValue(dataString, "tencent", "");
    }
    
    /**
     * time is in seconds: "1000" gives 1,000,000 ms after the epoch. A null or non-numeric text
     * makes parseLong throw, and the catch returns null instead of a Date.
     */
    public static Date getDate(String time) {
        Calendar c = Calendar.getInstance();
        Date date = null;
        try {
            c.setTimeInMillis(Long.parseLong(time) * 1000);
            date = c.getTime();
        } catch (Exception e) {           
        }
        return date;
    }
    /**
     * Same seconds-to-milliseconds scaling, for a numeric value.
     */
    public static Date getDate(long time) {
        Calendar c = Calendar.getInstance();
        Date date = null;
        try {
            c.setTimeInMillis(time * 1000);
            date = c.getTime();
        } catch (Exception e) {          
        }
        return date;
    }
    
    /**
     * A null or empty URL gives null; otherwise the note photo folder is joined with the MD5
     * string of the URL to form the local file name.
     */
    public static String getLocalPhotoPath(String photoUrl){
        if(StringUtils.isNullOrEmpty(photoUrl)){
            return null;
        }else{
            return FileUtils.getRecommendNotePhotoPath() + FileUtils.getMD5Str(photoUrl); 
        }
    }
    
    /**
     * Same mapping as getLocalPhotoPath, under the thumbnail folder.
     */
    public static String getLocalThumbPath(String thumbUrl){
        if(StringUtils.isNullOrEmpty(thumbUrl)){
            return null;
        }else{
            return FileUtils.getRecommendNoteThumbPath() + FileUtils.getMD5Str(thumbUrl); 
        }
    }

    public Integer getWexcommentcount() {
        return wexcommentcount;
    }

    public void setWexcommentcount(Integer wexcommentcount) {
        this.wexcommentcount = wexcommentcount;
    }

    public Integer getWexfavourcount() {
        return wexfavourcount;
    }

    public void setWexfavourcount(Integer wexfavourcount) {
        this.wexfavourcount = wexfavourcount;
    }

   

}
