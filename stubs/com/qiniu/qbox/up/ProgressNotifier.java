package com.qiniu.qbox.up;

/**
 * Stand-in for the Qiniu qbox SDK's notifier: told the checksum of each block once it is sent.
 */
public interface ProgressNotifier {
	void notify(int blockIdx, String checksum);
}
