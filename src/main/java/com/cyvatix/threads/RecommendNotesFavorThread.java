/*
 * Posts the note id to the favor endpoint with the cached user on its own thread; the returned
 * status is ignored.
 */
package com.cyvatix.threads;

import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.async.AsyncBaseRequest;
import com.cyvatix.modules.async.HttpApiConst;

/**
 * 通知服务器收藏一篇推荐日记（收藏数加一），使用缓存用户的id和token。
 */
public class RecommendNotesFavorThread extends Thread {

	private String nid;

	public RecommendNotesFavorThread(String nid) {
		this.nid = nid;
	}

	@Override
	public void run() {
		super.run();
		AsyncBaseRequest.postForStatus(HttpApiConst.ASYNC_NOTES_FAVOR, Setting.getAsyncUserCache(), "nid", nid);
	}
}
