package com.cyvatix.models.async;

/**
 * One item of the sync: a ta, a location, a note, or a part of a note (photo, social).
 */
public abstract class AsyncData {
	/** withta, location, notes or image: the datatype of the sync tables */
	protected String dataType;
	/** true queues a delete instead of an update */
	protected boolean isDelete = false;

	public AsyncData() {
		setDefaultDataType();
	}

	public abstract void setDefaultDataType();

	/** The item as the server's JSON object text. */
	public abstract String dataToJSONObject();

	/** Queues the item in async_under_send; returns whether it was written. */
	public abstract boolean saveToBufferDb();
}
