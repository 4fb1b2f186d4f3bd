/*
 * Callback contract returning an int, with constants for success and error results.
 */
package com.cyvatix.models.async;

public interface AsyncFeedBack {
	public static final int FR_SUCCESS=0;
	public static final int FR_ERROR=1;
	public int processFeedback(String key,boolean isAll,Object tag);
}
