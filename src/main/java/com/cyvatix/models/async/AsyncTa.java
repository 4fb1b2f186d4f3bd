/*
 * Converts a person record into the "withta" sync payload and back, and queues local changes for
 * it in the buffer table. The payload holds the avatar file name plus a hashed avatar storage key,
 * which is empty when there is no avatar. saveToBufferDb stores the JSON, or an empty payload when
 * the record is marked for deletion, keyed by email and uuid and stamped with the current time in
 * seconds. atFromJSONObjectAt reads back the fields written here except the hashed key.
 */
package com.cyvatix.models.async;

import com.cyvatix.db.AsyncDbHelper;
import com.cyvatix.models.db.At;
import com.cyvatix.modules.async.HttpApiPost;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.JsonUtil;
import com.cyvatix.utils.StringUtils;
import com.qiniu.qbox.up.JijiAsyncConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTa extends AsyncData {
	private At at;
	private String jsonString;
	private String avatarKey;
	private String uuid;
	public AsyncTa(At at) {
		this.at=at;
	}
	public AsyncTa() {
	}
	public AsyncTa(At at,boolean isDelete) {
		this.at=at;
		this.isDelete=isDelete;
	}
	@Override
	public void setDefaultDataType() {
		dataType="withta";
	}
	@Override
	public String dataToJSONObject() {
		StringBuilder json=new StringBuilder();
		Map<String, String> atMap=new HashMap<String, String>();
		String md5Key="";
		if(!StringUtils.isNullOrEmpty(at.getAvatar())){
			//bucketname+user_email+'avatar'+avatar_name
			md5Key=HttpApiPost.getMD5Str(JijiAsyncConfig.BUCKET_NAME+at.getUseremail()+"avatar"+at.getAvatar());
		}
		// The parsed add date's milliseconds are divided by 1000 into whole Unix seconds, so 2999
		// ms gives "2".
		String createTime = String.valueOf(DateUtils.transform(
				at.getAddDateStr(), "yyyy-MM-dd HH:mm:ss").getTime()/1000);
		atMap.put("tid", at.getUuid());
		atMap.put("name", at.getName());
		atMap.put("description", at.getDesc());
		atMap.put("avatar_name", at.getAvatar());
		atMap.put("avatar", md5Key);
		atMap.put("addtime",createTime );
		atMap.put("frequency",String.valueOf(at.getFrequency()) );
		json.append(JsonUtil.map2json(atMap));
		return json.toString();
	}
	@Override
	public boolean saveToBufferDb() {
		String emailString=at.getUseremail();
		String uuid=at.getUuid();
		long nowTime=Calendar.getInstance().getTime().getTime()/1000;
		if(isDelete)
			return AsyncDbHelper.getInstance().insertLocalChangeData("withta", emailString, nowTime,"", uuid);
		return AsyncDbHelper.getInstance().insertLocalChangeData("withta", emailString, nowTime, dataToJSONObject(),uuid);
	}
	/**
	 * Every field read here is required, so a missing key throws JSONException; the user email and
	 * the avatar key are not set from the payload.
	 */
	public static At atFromJSONObjectAt(JSONObject jsonObject) throws JSONException{
		At at=new At(jsonObject.getString("name"));
		at.setUuid(jsonObject.getString("tid"));
		at.setDesc(jsonObject.getString("description"));
		// addtime is in seconds and is multiplied by 1000 for Date.
		at.setAdddate(new Date(jsonObject.getLong("addtime")*1000));
		at.setFrequency(jsonObject.getInt("frequency"));
		at.setAvatar(jsonObject.getString("avatar_name"));
		return at;
	}
	public String getJsonString() {
		return jsonString;
	}
	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}
	public String getAvatarKey() {
		return avatarKey;
	}
	public void setAvatarKey(String avatarKey) {
		this.avatarKey = avatarKey;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
