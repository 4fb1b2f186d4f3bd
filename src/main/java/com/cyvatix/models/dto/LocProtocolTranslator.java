/*
 * Converts a Loc between its database object and the JijiProtos.Loc backup message. id, uuid,
 * useremail and adddate are optional both ways, adddate as epoch milliseconds; name, lat, lon and
 * frequency are always copied. Import starts from an empty Loc, so its no-argument defaults stand
 * for any optional field the message lacks.
 */
package com.cyvatix.models.dto;

import com.cyvatix.dto.JijiProtos;
import com.cyvatix.models.db.Loc;

import java.util.Date;

/**
 * A Loc row to and from its backup message.
 */
public class LocProtocolTranslator {

	public JijiProtos.Loc toMessage(Loc loc) {
		JijiProtos.Loc.Builder builder = JijiProtos.Loc.newBuilder();
		if (loc.getId() != null) builder.setId(loc.getId());
		// A null name makes the protobuf builder throw.
		builder.setName(loc.getName());
		builder.setLat(loc.getLat());
		builder.setLon(loc.getLon());
		if (loc.getUuid() != null) builder.setUuid(loc.getUuid());
		if (loc.getUseremail() != null) builder.setUseremail(loc.getUseremail());
		builder.setFrequency(loc.getFrequency());
		if (loc.getAdddate() != null) builder.setAdddate(loc.getAdddate().getTime());
		return builder.build();
	}

	public Loc fromMessage(JijiProtos.Loc message) {
		Loc loc = new Loc();
		if (message.hasId()) loc.setId(message.getId());
		loc.setName(message.getName());
		loc.setLat(message.getLat());
		loc.setLon(message.getLon());
		if (message.hasUuid()) loc.setUuid(message.getUuid());
		if (message.hasUseremail()) loc.setUseremail(message.getUseremail());
		loc.setFrequency(message.getFrequency());
		if (message.hasAdddate()) loc.setAdddate(new Date(message.getAdddate()));
		return loc;
	}
}
