/*
 * Sends the report request for the given note id on its own thread; the outcome is ignored.
 */
package com.cyvatix.threads;

import com.cyvatix.modules.async.AsyncReportsRequest;

/**
 * 向服务器举报一篇推荐日记，使用缓存用户的id和token。
 */
public class RecommendNotesReportThread extends Thread {

	private String nid;

	public RecommendNotesReportThread(String nid) {
		this.nid = nid;
	}

	@Override
	public void run() {
		super.run();
		new AsyncReportsRequest(nid).analyticsResponse();
	}
}
