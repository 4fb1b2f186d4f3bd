package com.cyvatix.models.dto;

import com.cyvatix.dto.JijiProtos;
import com.cyvatix.models.db.Link_memo_loc;

/**
 * A memo-Loc link to and from its backup message; the ends are kept by id.
 */
public class LinkMemoLocProtocolTranslator {

	public JijiProtos.Link_memo_loc toMessage(Link_memo_loc link) {
		JijiProtos.Link_memo_loc.Builder builder = JijiProtos.Link_memo_loc.newBuilder();
		if (link.getId() != null) builder.setId(link.getId());
		builder.setMemoId(link.getMemo().getId());
		builder.setLocId(link.getLoc().getId());
		return builder.build();
	}

	public Link_memo_loc fromMessage(JijiProtos.Link_memo_loc message) {
		Link_memo_loc link = new Link_memo_loc(message.getMemoId(), message.getLocId());
		if (message.hasId()) link.setId(message.getId());
		return link;
	}
}
