package com.cyvatix.models.db;

import java.io.Serializable;

/**
 * A chip the user can pick while writing a memo: a person (AtTag) or a place (LocTag), by name and
 * uuid. Not a table.
 */
public class Tag implements Serializable {

	private static final long serialVersionUID = -1629464735802960370L;

	private String name;

	private String uuid;

	private boolean selected;

	public Tag(String name, boolean selected, String uuid) {
		this.name = name;
		this.selected = selected;
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public String getUuid() {
		return uuid;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
