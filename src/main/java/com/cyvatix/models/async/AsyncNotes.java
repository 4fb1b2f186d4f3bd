/*
 * Converts a note, split over Memo, Memo_extra and Memo_weibo, into the "notes" sync payload and
 * rebuilds those three objects from a downloaded one. The payload refers to its location and
 * people by uuid, so outgoing data turns the location name and the memo's linked people into uuids
 * through the local database, and incoming data turns them back into a name and a '|'-joined name
 * list. AsyncSocial and AsyncPhoto supply the nested social and photo objects. saveToBufferDb
 * queues the payload, or an empty one for a deletion, under the note's uuid.
 */
package com.cyvatix.models.async;

import com.cyvatix.JijiApp;
import com.cyvatix.db.AsyncDbHelper;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.db.At;
import com.cyvatix.models.db.Loc;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.JsonUtil;
import com.cyvatix.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncNotes extends AsyncData {
	private Memo memo=null;
	private Memo_extra memo_extra=null;
	private Memo_weibo memo_weibo=null;
	//用于记录从云上面下载时
	private String photoKey;
	/**
	 * Set with photoKey only when a downloaded payload has a photo entry; otherwise both stay
	 * null.
	 */
	private String thumbKey;
	private String jsonString;
	private String uuid;
	
	@Override
	public void setDefaultDataType() {
		dataType="notes";
	}
	public AsyncNotes(Memo memo,
			Memo_extra memo_extra,
			Memo_weibo memo_weibo) {
		this.memo = memo;
		this.memo_extra = memo_extra;
		this.memo_weibo = memo_weibo;
	}
	public AsyncNotes(Memo memo,
			Memo_extra memo_extra,
			Memo_weibo memo_weibo,boolean isDelete) {
		this.memo = memo;
		this.memo_extra = memo_extra;
		this.memo_weibo = memo_weibo;
		this.isDelete=isDelete;
	}
	public AsyncNotes() {
	}
	@Override
	public String dataToJSONObject() {
		Map<String, Object> noteMap=new HashMap<String, Object>();
		// Both times become whole Unix seconds by dividing the parsed date's milliseconds by 1000.
		String updateTime = String.valueOf(DateUtils.transform(
				memo.getUpdatedateStr(), "yyyy-MM-dd HH:mm:ss").getTime()/1000);
		String createTime = String.valueOf(DateUtils.transform(
				memo.getAddDateStr(), "yyyy-MM-dd HH:mm:ss").getTime()/1000);
		noteMap.put("nid", memo.getUuid());
		noteMap.put("content", memo.getContent());
		noteMap.put("mood", String.valueOf(memo_extra.getTemperId()));
		noteMap.put("weather", String.valueOf(memo_extra.getWeatherId()));
		noteMap.put("title", memo_extra.getWextratitle());
		noteMap.put("create_time", createTime);
		noteMap.put("update_time", updateTime);
		// social and photos are nested objects rather than strings, so the map is typed with
		// Object values.
		noteMap.put("social", getSocailJsonObject());
		noteMap.put("lid", getLocUuidString());
		noteMap.put("tas", getAtUuidString());
		noteMap.put("photos", getPhotoObject());
		return ""+JsonUtil.map2json(noteMap); 
	}
	
	
	/**
	 * Finds the location by the memo's user email and location name and returns the first match's
	 * uuid, or "" when nothing matches or the query fails.
	 */
	private String getLocUuidString(){
		String locString=memo.getLoc();
		Map<String, Object> map=new HashMap<String, Object>();
		map.put("useremail", memo.getUseremail());
		map.put("name", locString);
		try {
			List<Loc> locs=DatabaseHelper.getInstance(JijiApp.getContext()).getLocDao().queryForFieldValuesArgs(map);
			if(locs.size()>0){
				return locs.get(0).getUuid();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private String getAtUuidString(){
		// The uuids of the people linked to this memo are joined with commas, the same separator
		// getAtStringFromUUid splits on.
		String locString=StringUtils.listToString(DatabaseHelper.getInstance(JijiApp.getContext()).getAtUIdByMemoUuid(memo.getUuid(), memo.getUseremail()), ',');
		return locString;
	}
	/**
	 * The list always holds exactly one entry, even with no photo; AsyncPhoto then serializes it
	 * as an empty string.
	 */
	private List<AsyncPhoto> getPhotoObject(){
		List<AsyncPhoto> photoList=new ArrayList<AsyncPhoto>();
		photoList.add(new AsyncPhoto(memo.getPhoto(), memo.getUseremail()));
		return photoList;	
	}
	
	private AsyncSocial getSocailJsonObject(){
		return new AsyncSocial(memo_weibo);
	}

	@Override
	public boolean saveToBufferDb() {
		String emailString=memo.getUseremail();
		String uuid=memo.getUuid();
		long nowTime=Calendar.getInstance().getTime().getTime()/1000;
		// A deletion queues an empty payload, so the JSON conversion and its database lookups are
		// skipped.
		if(isDelete)
			return AsyncDbHelper.getInstance().insertLocalChangeData("notes", emailString, nowTime, "", uuid);
		return AsyncDbHelper.getInstance().insertLocalChangeData("notes", emailString, nowTime, dataToJSONObject(),uuid);
	}
	
	public String getJsonString() {
		return jsonString;
	}
	
	//如果获取失败,则返回空字符串
		private String getLocationNameFromUUid(String luuid,String email){
		// Looks the uuid up by user email and uuid, returning the first match's name.
		if(StringUtils.isNullOrEmpty(luuid)){
			return "";
		}else{
			Map<String, Object> queryMap=new HashMap<String, Object>();
			queryMap.put("useremail", email);
			queryMap.put("uuid", luuid);
			try {
				List<Loc> locs=DatabaseHelper.getInstance(JijiApp.getContext()).getLocDao().queryForFieldValues(queryMap);
				if(locs.size()>0){
					return locs.get(0).getName();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}
		return "";
	}

	/**
	 * Splits the comma-separated uuids, looks each up for this email and joins the names found
	 * with '|', skipping unknown uuids; "a,b" with only b stored gives b's name alone. A query
	 * failure stops the loop and returns the names collected so far.
	 */
	private String getAtStringFromUUid(String auuid,String email){
	if(StringUtils.isNullOrEmpty(auuid)){
		return "";
	}else{
		String[] atStrings=auuid.split(",");
		String atRes="";
		try {
			for(int i=0;i<atStrings.length;i++){
				Map<String, Object> queryMap=new HashMap<String, Object>();
				queryMap.put("useremail", email);
				queryMap.put("uuid", atStrings[i]);
				List<At> locs=DatabaseHelper.getInstance(JijiApp.getContext()).getAtDao().queryForFieldValues(queryMap);
				if(locs.size()>0){
					if(atRes.length()>0){
						atRes+='|';
					}
					atRes+=locs.get(0).getName();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return atRes;
	}
}
	
	/**
	 * Requires nid, content, create_time, update_time, lid and tas, throwing JSONException if any
	 * is missing; location and people names resolve only if matching rows already exist locally
	 * for this email.
	 */
	public void notesFromJSONObject(JSONObject jsonObject,String email) throws JSONException{
		memo=new Memo();
		// The uuid field is set from nid as well as stored on the memo, so callers can read it
		// without the memo.
		uuid=jsonObject.getString("nid");
		memo.setUseremail(email);
		memo.setUuid(uuid);
		memo.setIsAsynced(true);
		memo.setContent(jsonObject.getString("content"));
		memo.addDate(new Date(jsonObject.getLong("create_time")*1000));
		memo.setUpdatedate(new Date(jsonObject.getLong("update_time")*1000));		
		memo.setLoc(getLocationNameFromUUid(jsonObject.getString("lid"),email));
		memo.setAt(getAtStringFromUUid(jsonObject.getString("tas"),email));
		
		// photos is optional, and only its first entry is read.
		JSONArray jsonArray=jsonObject.optJSONArray("photos");
		JSONObject photoJsonObject=jsonArray==null?null:jsonArray.optJSONObject(0);
		if(photoJsonObject!=null){
			memo.setPhoto(photoJsonObject.getString("photo_name"));
			photoKey=photoJsonObject.getString("photo_url");
			thumbKey=photoJsonObject.getString("thumb");
		}
		memo_extra=new Memo_extra();
		// A missing or non-integer mood defaults to 4, weather to 0 and the title to an empty
		// string.
		try{
			memo_extra.setTemperId(jsonObject.getInt("mood"));
		}catch(Exception e){
			memo_extra.setTemperId(4);
		}
		try{
			memo_extra.setWeatherId(jsonObject.getInt("weather"));
		}catch(Exception e){
			memo_extra.setWeatherId(0);
		}
		try{
			memo_extra.setWextratitle(jsonObject.getString("title"));
		}catch(Exception e){
			memo_extra.setWextratitle("");
		}
		
		memo_weibo=new Memo_weibo();
		try{
			// jsonObject is reassigned to the social object, so no top-level field can be read
			// after this point.
			jsonObject=jsonObject.getJSONObject("social");
			memo_weibo.setWeiboSinaKey(jsonObject.getString("weibo_sina"));
			memo_weibo.setWeiboTencentKey(jsonObject.getString("weibo_tc"));
			try{
				memo_weibo.setShare(memo_weibo.isValueOfConfirm(jsonObject.getString("is_share")));
				memo_weibo.setAnonymous(memo_weibo.isValueOfConfirm(jsonObject.getString("is_anonymous")));
			}catch(JSONException e ){
				// Missing share or anonymous flags fall back to Memo_weibo's defaults while
				// keeping the weibo keys already read.
				memo_weibo.setDefaultValue();
			}
		}catch(JSONException e){
			// Both keys are cleared here, so a sina key already set is reset to "" if weibo_tc is
			// missing.
			memo_weibo.setWeiboSinaKey("");
			memo_weibo.setWeiboTencentKey("");
		}
	}
	
	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public Memo getMemo() {
		return memo;
	}
	public void setMemo(Memo memo) {
		this.memo = memo;
	}
	public Memo_extra getMemo_extra() {
		return memo_extra;
	}
	public Memo_weibo getMemo_weibo() {
		return memo_weibo;
	}
	public String getThumbKey() {
		return thumbKey;
	}
	public String getPhotoKey() {
		return photoKey;
	}
}
