package com.cyvatix.models.dto;

import com.cyvatix.dto.JijiProtos;
import com.cyvatix.models.db.Link_memo_at;

/**
 * A memo-At link to and from its backup message; the ends are kept by id.
 */
public class LinkMemoAtProtocolTranslator {

	public JijiProtos.Link_memo_at toMessage(Link_memo_at link) {
		JijiProtos.Link_memo_at.Builder builder = JijiProtos.Link_memo_at.newBuilder();
		if (link.getId() != null) builder.setId(link.getId());
		builder.setMemoId(link.getMemo().getId());
		builder.setAtId(link.getAt().getId());
		return builder.build();
	}

	public Link_memo_at fromMessage(JijiProtos.Link_memo_at message) {
		Link_memo_at link = new Link_memo_at(message.getMemoId(), message.getAtId());
		if (message.hasId()) link.setId(message.getId());
		return link;
	}
}
