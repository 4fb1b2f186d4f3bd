package com.cyvatix.widgets.cropimage;

import java.io.Closeable;

/**
 * Small helpers of the crop and share code.
 */
public class Util {

	private Util() {
	}

	/**
	 * Closes a stream and ignores a null stream and any error on close.
	 */
	public static void closeSilently(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Throwable t) {
			// do nothing
		}
	}
}
