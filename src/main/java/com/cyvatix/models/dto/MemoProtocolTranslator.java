/*
 * Converts a Memo to and from the JijiProtos.Memo backup message; the id is carried, and Memo's id
 * column accepts a preset id, so the restored row keeps it. Nullable columns are written only when
 * set and read only when present, while isasynced is always written.
 */
package com.cyvatix.models.dto;

import com.cyvatix.dto.JijiProtos;
import com.cyvatix.models.db.Memo;

import java.util.Date;

/**
 * A memo row to and from its backup message, id and all columns included.
 */
public class MemoProtocolTranslator {

	public JijiProtos.Memo toMessage(Memo memo) {
		JijiProtos.Memo.Builder builder = JijiProtos.Memo.newBuilder();
		if (memo.getId() != null) builder.setId(memo.getId());
		if (memo.getContent() != null) builder.setContent(memo.getContent());
		if (memo.getPhoto() != null) builder.setPhoto(memo.getPhoto());
		if (memo.getLoc() != null) builder.setLoc(memo.getLoc());
		if (memo.getAt() != null) builder.setAt(memo.getAt());
		if (memo.getAddyear() != null) builder.setAddyear(memo.getAddyear());
		if (memo.getAddmonth() != null) builder.setAddmonth(memo.getAddmonth());
		if (memo.getAddday() != null) builder.setAddday(memo.getAddday());
		if (memo.getAdddate() != null) builder.setAdddate(memo.getAdddate().getTime());
		if (memo.getUuid() != null) builder.setUuid(memo.getUuid());
		if (memo.getUseremail() != null) builder.setUseremail(memo.getUseremail());
		// isAsynced turns a null column into false, so such a memo comes back as not synced.
		builder.setIsasynced(memo.isAsynced());
		return builder.build();
	}

	public Memo fromMessage(JijiProtos.Memo message) {
		Memo memo = new Memo();
		if (message.hasId()) memo.setId(message.getId());
		// Content is read even when absent, so a memo exported with null content comes back with
		// the message's default string, not null.
		memo.setContent(message.getContent());
		if (message.hasPhoto()) memo.setPhoto(message.getPhoto());
		if (message.hasLoc()) memo.setLoc(message.getLoc());
		if (message.hasAt()) memo.setAt(message.getAt());
		// addDate fills year, month and day from the date; the stored ones then win.
		if (message.hasAdddate()) memo.addDate(new Date(message.getAdddate()));
		// addDate derives year, month and day in the device's time zone; only these stored values
		// keep the original calendar day when that zone differs.
		if (message.hasAddyear()) memo.setAddyear(message.getAddyear());
		if (message.hasAddmonth()) memo.setAddmonth(message.getAddmonth());
		if (message.hasAddday()) memo.setAddday(message.getAddday());
		if (message.hasUuid()) memo.setUuid(message.getUuid());
		if (message.hasUseremail()) memo.setUseremail(message.getUseremail());
		memo.setIsAsynced(message.getIsasynced());
		return memo;
	}
}
