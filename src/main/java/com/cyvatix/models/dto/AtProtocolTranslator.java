/*
 * Converts an At between its database object and the JijiProtos.At backup message. id, uuid,
 * useremail and adddate are written only when non-null and read back only when present, with
 * adddate as epoch milliseconds; name, desc, frequency and avatar are copied every time.
 */
package com.cyvatix.models.dto;

import com.cyvatix.dto.JijiProtos;
import com.cyvatix.models.db.At;

import java.util.Date;

/**
 * An At row to and from its backup message.
 */
public class AtProtocolTranslator {

	public JijiProtos.At toMessage(At at) {
		JijiProtos.At.Builder builder = JijiProtos.At.newBuilder();
		if (at.getId() != null) builder.setId(at.getId());
		if (at.getUuid() != null) builder.setUuid(at.getUuid());
		if (at.getUseremail() != null) builder.setUseremail(at.getUseremail());
		// Protobuf builders throw on a null string, so name, desc and avatar must be set before
		// export.
		builder.setName(at.getName());
		builder.setDesc(at.getDesc());
		builder.setFrequency(at.getFrequency());
		if (at.getAdddate() != null) builder.setAdddate(at.getAdddate().getTime());
		builder.setAvatar(at.getAvatar());
		return builder.build();
	}

	public At fromMessage(JijiProtos.At message) {
		At at = new At(message.getName(), message.getDesc());
		if (message.hasId()) at.setId(message.getId());
		if (message.hasUuid()) at.setUuid(message.getUuid());
		if (message.hasUseremail()) at.setUseremail(message.getUseremail());
		at.setFrequency(message.getFrequency());
		at.setAdddate(message.hasAdddate() ? new Date(message.getAdddate()) : null);
		at.setAvatar(message.getAvatar());
		return at;
	}
}
