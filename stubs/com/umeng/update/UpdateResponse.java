package com.umeng.update;

/** Stand-in for the Umeng update SDK's answer: the newest version the store knows of. */
public class UpdateResponse {

	public final String version;

	public UpdateResponse(String version) {
		this.version = version;
	}
}
