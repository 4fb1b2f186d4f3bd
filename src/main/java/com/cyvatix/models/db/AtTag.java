package com.cyvatix.models.db;

/**
 * A person chip, with the path of the person's avatar.
 */
public class AtTag extends Tag {

	private static final long serialVersionUID = 4760390893184532781L;

	private String avatar;

	public AtTag(String name, boolean selected, String uuid, String avatar) {
		super(name, selected, uuid);
		this.avatar = avatar;
	}

	public String getAvatar() {
		return avatar;
	}
}
