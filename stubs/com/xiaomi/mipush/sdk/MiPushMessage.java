package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * Stand-in for Xiaomi push's message: the content pushed to the device.
 */
public class MiPushMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String mContent;

	public MiPushMessage(String content) {
		mContent = content;
	}

	public String getContent() {
		return mContent;
	}
}
