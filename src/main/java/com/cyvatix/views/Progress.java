package com.cyvatix.views;

/**
 * One step of a long task (create or restore a backup, export to text): a percentage with its
 * message, or an error. A step of 100 percent that is no error completes the task.
 */
public class Progress {

	private int mPercent;
	private String mDetails;
	private boolean mIsError;

	private Progress(int percent, String details, boolean isError) {
		mPercent = percent;
		mDetails = details;
		mIsError = isError;
	}

	public static Progress createProgress(int percent, String details) {
		return new Progress(percent, details, false);
	}

	public static Progress createErrorProgress(String details) {
		return new Progress(0, details, true);
	}

	public String getDetails() {
		return mDetails;
	}

	public int getProgressPercent() {
		return mPercent;
	}

	public boolean isError() {
		return mIsError;
	}

	public boolean isComplete() {
		return !mIsError && mPercent >= 100;
	}

	/**
	 * Errors made by createErrorProgress carry no UI action of their own, so the task takes its
	 * default error path.
	 */
	public Runnable getErrorUIAction() {
		return null;
	}
}
