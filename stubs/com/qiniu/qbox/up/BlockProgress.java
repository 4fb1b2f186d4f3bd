package com.qiniu.qbox.up;

/**
 * Stand-in for the Qiniu qbox SDK's block progress: where a sent block lies in the file.
 */
public class BlockProgress {

	public final long offset;
	public final int size;

	public BlockProgress(long offset, int size) {
		this.offset = offset;
		this.size = size;
	}
}
