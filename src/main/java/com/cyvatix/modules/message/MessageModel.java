/*
 * Holds one notification shown to the user: its type, its text, its input time, the nid and avatar
 * it refers to, and optionally the note it concerns. The constructor fills everything except the
 * note, which stays null until setRelatedNote is called.
 */
package com.cyvatix.modules.message;

import com.cyvatix.models.db.RecommendNotes;

public class MessageModel {
	
	/**
	 * The constructor and setMessageType accept any int, so a value outside these two constants is
	 * stored unchecked.
	 */
	public final static int MSG_TYPE_COMMENT = 0x02;  //评论消息
	public final static int MSG_TYPE_FAVOR = 0x03;    //点赞消息
	
	private int messageType; //消息类型
	private String messageContent; //消息内容
	private long inputtime; //消息输入时间
	private String msgReleatedNid; //消息相关的nid
	private String msgReleatedAvatar; //评论人的头像
	/**
	 * This field is null after construction, so readers of getRelatedNote must handle null until a
	 * caller attaches the note.
	 */
	private RecommendNotes mRelatedNote; //相关的日记

	public MessageModel(int messageType, String messageContent,
			long inputtime, String msgReleatedNid, String msgReleatedAvatar) {
		super();
		this.messageType = messageType;
		this.messageContent = messageContent;
		this.inputtime = inputtime;
		this.msgReleatedNid = msgReleatedNid;
		this.msgReleatedAvatar = msgReleatedAvatar;
	}
	
	public int getMessageType() {
		return messageType;
	}
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
	public String getMessageContent() {
		return messageContent;
	}
	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}
	public long getInputtime() {
		return inputtime;
	}
	public void setInputtime(long inputtime) {
		this.inputtime = inputtime;
	}
	public String getMsgReleatedNid() {
		return msgReleatedNid;
	}
	public void setMsgReleatedNid(String msgReleatedNid) {
		this.msgReleatedNid = msgReleatedNid;
	}
	public String getMsgReleatedAvatar() {
		return msgReleatedAvatar;
	}
	public void setMsgReleatedAvatar(String msgReleatedAvatar) {
		this.msgReleatedAvatar = msgReleatedAvatar;
	}

	public RecommendNotes getRelatedNote() {
		return mRelatedNote;
	}

	public void setRelatedNote(RecommendNotes mRelatedNote) {
		this.mRelatedNote = mRelatedNote;
	}
}
