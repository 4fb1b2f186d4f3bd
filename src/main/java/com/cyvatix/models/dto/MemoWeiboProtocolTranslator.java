/*
 * Converts a Memo_weibo to and from the JijiProtos.Memo_weibo backup message. id, weibo and
 * weiborequesttime are optional both ways, and weibocommentnum travels in the message field
 * weibotnum. memoid is always written and always read.
 */
package com.cyvatix.models.dto;

import com.cyvatix.dto.JijiProtos;
import com.cyvatix.models.db.Memo_weibo;

/**
 * A memo_weibo row to and from its backup message.
 */
public class MemoWeiboProtocolTranslator {

	public JijiProtos.Memo_weibo toMessage(Memo_weibo weibo) {
		JijiProtos.Memo_weibo.Builder builder = JijiProtos.Memo_weibo.newBuilder();
		if (weibo.getId() != null) builder.setId(weibo.getId());
		// memoid is written with no null check, unlike the other fields.
		builder.setMemoid(weibo.getMemoId());
		if (weibo.getWeibo() != null) builder.setWeibo(weibo.getWeibo());
		if (weibo.getWeiborequesttime() != null) builder.setWeiborequesttime(weibo.getWeiborequesttime());
		if (weibo.getWeibocommentnum() != null) builder.setWeibotnum(weibo.getWeibocommentnum());
		return builder.build();
	}

	public Memo_weibo fromMessage(JijiProtos.Memo_weibo message) {
		// A message without weibo gives a row whose weibo is null.
		Memo_weibo weibo = new Memo_weibo(message.getMemoid(), message.hasWeibo() ? message.getWeibo() : null);
		if (message.hasId()) weibo.setId(message.getId());
		if (message.hasWeiborequesttime()) weibo.setWeiborequesttime(message.getWeiborequesttime());
		if (message.hasWeibotnum()) weibo.setWeibocommentnum(message.getWeibotnum());
		return weibo;
	}
}
