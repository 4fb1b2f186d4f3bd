/*
 * A place chip; it adds nothing to Tag's name, uuid and selection state.
 */
package com.cyvatix.models.db;

/**
 * A place chip.
 */
public class LocTag extends Tag {

	private static final long serialVersionUID = -3592385117361207716L;

	public LocTag(String name, boolean selected, String uuid) {
		super(name, selected, uuid);
	}
}
