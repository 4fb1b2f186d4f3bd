package com.cyvatix.models.db;

import com.j256.ormlite.field.DatabaseField;

/**
 * A recommended note the user has favoured, by its nid.
 */
public class RecommendFavor {

	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField
	private String nid;

	/** ormlite needs this constructor. */
	public RecommendFavor() {
	}

	public RecommendFavor(String nid) {
		this.nid = nid;
	}
}
