/*
 * Converts a Memo_extra to and from the JijiProtos.Memo_extra backup message. Every field is
 * optional both ways: a null field is left out on export and a missing one stays null on import,
 * so a round trip keeps the same nulls.
 */
package com.cyvatix.models.dto;

import com.cyvatix.dto.JijiProtos;
import com.cyvatix.models.db.Memo_extra;

/**
 * A memo_extra row (weather, mood, title) to and from its backup message.
 */
public class MemoExtraProtocolTranslator {

	public JijiProtos.Memo_extra toMessage(Memo_extra extra) {
		JijiProtos.Memo_extra.Builder builder = JijiProtos.Memo_extra.newBuilder();
		if (extra.getId() != null) builder.setId(extra.getId());
		if (extra.getMemoId() != null) builder.setMemoid(extra.getMemoId());
		if (extra.getWeatherId() != null) builder.setWeatherid(extra.getWeatherId());
		if (extra.getTemperId() != null) builder.setTemperid(extra.getTemperId());
		if (extra.getWextratitle() != null) builder.setWextratitle(extra.getWextratitle());
		return builder.build();
	}

	public Memo_extra fromMessage(JijiProtos.Memo_extra message) {
		// A message with no memoid gives an extra whose memoid is null, linked to no memo.
		Memo_extra extra = new Memo_extra();
		if (message.hasId()) extra.setId(message.getId());
		if (message.hasMemoid()) extra.setMemoId(message.getMemoid());
		if (message.hasWeatherid()) extra.setWeatherId(message.getWeatherid());
		if (message.hasTemperid()) extra.setTemperId(message.getTemperid());
		if (message.hasWextratitle()) extra.setWextratitle(message.getWextratitle());
		return extra;
	}
}
