package com.qiniu.qbox.up;

/**
 * Stand-in for the Qiniu qbox SDK's notifier: told the progress of each block once it is sent.
 */
public interface BlockProgressNotifier {
	void notify(int blockIdx, BlockProgress progress);
}
