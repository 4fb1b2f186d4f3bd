/*
 * Holds per-kind sync counters for notes, locations and people, plus a last update time for each
 * kind. The counts start at zero and can be set together through the three-argument constructor;
 * the update times also start at zero and change only through their setters.
 */
package com.cyvatix.models.async;

public class AsyncSyncCount {
	private long noteSyncCount=0;
	private long locationSyncCount=0;
	private long withTaSyncCount=0;
	private long taLastUpdateTime;
	private long locLastUpdateTime;
	private long noteLastUpdateTime;
	public AsyncSyncCount() {
	}
	/**
	 * Arguments are in the order notes, locations, people; all are long, so swapped arguments
	 * still compile.
	 */
	public AsyncSyncCount(long noteCount,long locationCount,long taCount) {
		this.noteSyncCount=noteCount;
		this.locationSyncCount=locationCount;
		this.withTaSyncCount=taCount;
	}
	public long getNoteSyncCount() {
		return noteSyncCount;
	}

	public void setNoteSyncCount(long noteSyncCount) {
		this.noteSyncCount = noteSyncCount;
	}

	public long getLocationSyncCount() {
		return locationSyncCount;
	}

	public void setLocationSyncCount(long locationSyncCount) {
		this.locationSyncCount = locationSyncCount;
	}

	public long getWithTaSyncCount() {
		return withTaSyncCount;
	}

	public void setWithTaSyncCount(long withTaSyncCount) {
		this.withTaSyncCount = withTaSyncCount;
	}
	public long getTaLastUpdateTime() {
		return taLastUpdateTime;
	}
	public void setTaLastUpdateTime(long taLastUpdateTime) {
		this.taLastUpdateTime = taLastUpdateTime;
	}
	public long getLocLastUpdateTime() {
		return locLastUpdateTime;
	}
	public void setLocLastUpdateTime(long locLastUpdateTime) {
		this.locLastUpdateTime = locLastUpdateTime;
	}
	public long getNoteLastUpdateTime() {
		return noteLastUpdateTime;
	}
	public void setNoteLastUpdateTime(long noteLastUpdateTime) {
		this.noteLastUpdateTime = noteLastUpdateTime;
	}
}
