package com.cyvatix.models.db;

import com.j256.ormlite.field.DatabaseField;

/**
 * Table "qiniuimage" of the images kept on Qiniu. DatabaseHelper creates it and hands out its dao;
 * no row is written yet.
 */
public class QiNiuImage {

	@DatabaseField(generatedId = true)
	private Integer id;

	/** ormlite needs this constructor. */
	public QiNiuImage() {
	}
}
