package com.cyvatix.models.async;

/**
 * The key of a row in the sync queues: data type, uuid and update time (seconds).
 */
public class SimpleData {
	private String dataType;
	private String uuid;
	private long updateTime;

	public SimpleData(String dataType, String uuid, long updateTime) {
		this.dataType = dataType;
		this.uuid = uuid;
		this.updateTime = updateTime;
	}

	public String getDataType() {
		return dataType;
	}

	public String getUuid() {
		return uuid;
	}

	public long getUpdateTime() {
		return updateTime;
	}
}
