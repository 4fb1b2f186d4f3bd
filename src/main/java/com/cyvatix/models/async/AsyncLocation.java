/*
 * Converts a saved location into the JSON payload used for sync and back, and queues local changes
 * in a buffer table. saveToBufferDb writes a "location" row keyed by the user's email and the
 * location uuid, stamped with the current time in seconds. locFromJSONObjectAt reads the same
 * field names that dataToJSONObject writes.
 */
package com.cyvatix.models.async;

import com.cyvatix.db.AsyncDbHelper;
import com.cyvatix.models.db.Loc;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.JsonUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncLocation extends AsyncData {
	private Loc loc;
	private String jsonString;
	private String uuid;
	
	public AsyncLocation(){
	}
	@Override
	public void setDefaultDataType() {
		dataType="location";
	}
	public AsyncLocation(Loc loc,boolean isDelete) {
		this.loc=loc;
		this.isDelete=isDelete;
	}
	@Override
	public String dataToJSONObject() {
		Map<String, String> locMap=new HashMap<String, String>();
		// The parsed add date's millisecond time is divided by 1000 into whole Unix seconds, so
		// 1500 ms becomes "1".
		String createTime = String.valueOf(DateUtils.transform(
				loc.getAddDateStr(), "yyyy-MM-dd HH:mm:ss").getTime()/1000);
		locMap.put("lid", loc.getUuid());
		locMap.put("longitude", String.valueOf(loc.getLon()));
		locMap.put("latitude", String.valueOf(loc.getLat()));
		locMap.put("name", loc.getName());
		locMap.put("addtime",createTime );
		locMap.put("frequency",String.valueOf(loc.getFrequency()) );
		return ""+JsonUtil.map2json(locMap);
	}

	@Override
	public boolean saveToBufferDb() {
		String emailString=loc.getUseremail();
		String uuid=loc.getUuid();
		long nowTime=Calendar.getInstance().getTime().getTime()/1000;
		// A deletion stores an empty payload instead of the JSON; only the uuid is needed to
		// identify the removed location.
		if(isDelete)
			return AsyncDbHelper.getInstance().insertLocalChangeData("location", emailString, nowTime, "", uuid);
		return AsyncDbHelper.getInstance().insertLocalChangeData("location", emailString, nowTime, dataToJSONObject(),uuid);
	}
	/**
	 * Every field is required, so a missing key throws JSONException instead of returning a
	 * partial Loc.
	 */
	public static Loc locFromJSONObjectAt(JSONObject jsonObject) throws JSONException{
		Loc at=new Loc(jsonObject.getString("name"));
		at.setUuid(jsonObject.getString("lid"));
		at.setLat((float)jsonObject.getDouble("latitude"));
		at.setLon((float)jsonObject.getDouble("longitude"));
		// addtime arrives in seconds and is multiplied by 1000 for Date; the coordinates above are
		// narrowed from double to float.
		at.setAdddate(new Date(jsonObject.getLong("addtime")*1000));
		at.setFrequency(jsonObject.getInt("frequency"));
		return at;
	}
	public String getJsonString() {
		return jsonString;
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
}
