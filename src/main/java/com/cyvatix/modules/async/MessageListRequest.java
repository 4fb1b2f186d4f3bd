/*
 * Fetches one page of a user's messages. sendRequest issues a GET to the message list endpoint
 * with page, size, uid and token. praserResponse turns each item of the reply's messages array
 * into a MessageModel and attaches the related note as a RecommendNotes when the item carries one.
 * Parsed messages accumulate in a list read through getMessages.
 */
package com.cyvatix.modules.async;

import com.cyvatix.models.db.RecommendNotes;
import com.cyvatix.modules.message.MessageModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListRequest extends AsyncBaseRequest {

	private int pageNum = 0;
	private int pageSize = 0;
	private String token = "";
	private String uid = "";
	
	/**
	 * Never cleared by this class, so parsing a second reply on the same instance appends its
	 * messages after those of the first page.
	 */
	private List<MessageModel> mMessages = new ArrayList<MessageModel>();
	

	public MessageListRequest(int pageNum, int pageSize, String token, String uid) {
		super();
		this.pageNum = pageNum;
		this.pageSize = pageSize;
		this.token = token;
		this.uid = uid;
	}


	@Override
	public HttpEntity sendRequest() {
		HttpApiGet apiGet = new HttpApiGet(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.MESSAGE_LISTS);
		apiGet.addApiParams("page", String.valueOf(pageNum));
		apiGet.addApiParams("size", String.valueOf(pageSize));
		apiGet.addApiParams("uid", String.valueOf(uid));
		apiGet.addApiParams("token", token);
		return apiGet.getData();
	}

	@Override
	public Object praserResponse(JSONObject jsonResponse) {
		// Unlike the sync requests, this makes no status code check; any non-null reply is parsed.
		if(jsonResponse != null){
			JSONArray chatJsonArray = jsonResponse.optJSONArray("messages");
			int jaLength = chatJsonArray.length();
			for (int index = 0; index < jaLength; index++) {
				JSONObject chatItemObj = (JSONObject) chatJsonArray.opt(index);
				int msgtype = getResponseValueFromJson("msgtype", chatItemObj, 2);
				String msgcontent = getResponseValueFromJson("msgcontent",
						chatItemObj);
				String relatedNid = getResponseValueFromJson("msgreleatednid",
						chatItemObj);
				long inputtime = getResponseValueFromJson("inputtime", chatItemObj, 0);
				
				// Stays empty when the item has no user object; the JSONException is only printed,
				// and the message is still built.
				String useravatar = "";
				try {
					JSONObject userObject = chatItemObj.getJSONObject("user");
					useravatar = getResponseValueFromJson("avatar", userObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Stays null when the item has no note object, and the message is then added with
				// a null related note.
				RecommendNotes recommendNotes = null;
				try {
					JSONObject noteObject = chatItemObj.getJSONObject("note");
					String nid = getResponseValueFromJson("nid", noteObject);
					int mood = getResponseValueFromJson("mood", noteObject, 4);
					int weather = getResponseValueFromJson("weather", noteObject, 0);
					String createTime = getResponseValueFromJson("create_time", noteObject);
					String updateTime = getResponseValueFromJson("update_time", noteObject);
					String content = getResponseValueFromJson("content", noteObject);
					String title = getResponseValueFromJson("title", noteObject);
					JSONObject photosObject = null;
					try {
						photosObject = noteObject.getJSONObject("photos");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String photoUrl = getResponseValueFromJson("photo_url", photosObject);
					String thumbUrl = getResponseValueFromJson("thumb", photosObject);
					String nickname = getResponseValueFromJson("nickname", noteObject);
					String avatar = getResponseValueFromJson("avatar", noteObject);
					String favorcount = getResponseValueFromJson("favorcount", noteObject);
					String commentnum = getResponseValueFromJson("comment_num", noteObject);
					
					// Counts arrive as strings; anything parseInt rejects, including null or an
					// empty string, leaves 0, while 12 as text gives 12.
					int favor = 0;
					try {
						favor = Integer.parseInt(favorcount);
					} catch (Exception e) {
					}
					int comment_num = 0;
					try {
						comment_num = Integer.parseInt(commentnum);
					} catch (Exception e) {
					}
					recommendNotes = new RecommendNotes(nid, content, title,
							nickname, createTime, updateTime, photoUrl,
							avatar, thumbUrl, mood, weather, favor, comment_num);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Every array item yields one message, whether or not its user and note parts
				// parsed.
				MessageModel item = new MessageModel(msgtype, msgcontent, inputtime, relatedNid, useravatar);
				item.setRelatedNote(recommendNotes);
				mMessages.add(item);
			}
		}
		return null;
	}

	public List<MessageModel> getMessages() {
		return mMessages;
	}

	/**
	 * Replaces the list that later parses append to.
	 */
	public void setmMessages(List<MessageModel> mMessages) {
		this.mMessages = mMessages;
	}

}
