package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.UMComment;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Umeng social's service, comments only: the comments posted on each descriptor are
 * kept in memory for the process. A post is stamped with the time it is kept (ms, rising per
 * descriptor); a fetch answers up to PAGE_SIZE of them, newest first. onStart runs on the
 * caller's thread and onComplete on the main thread, with status 200.
 */
public class UMSocialService {

	public static final int PAGE_SIZE = 20;
	public static final int STATUS_OK = 200;

	/** Per descriptor, oldest first. */
	private static final Map<String, List<UMComment>> sComments = new HashMap<String, List<UMComment>>();

	private final String mDescriptor;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	UMSocialService(String descriptor) {
		mDescriptor = descriptor;
	}

	public void postComment(Context context, UMComment comment,
			final SocializeListeners.MulStatusListener listener) {
		listener.onStart();
		synchronized (sComments) {
			List<UMComment> list = sComments.get(mDescriptor);
			if (list == null) {
				list = new ArrayList<UMComment>();
				sComments.put(mDescriptor, list);
			}
			UMComment kept = copy(comment);
			kept.mDt = System.currentTimeMillis();
			if (!list.isEmpty() && kept.mDt <= list.get(list.size() - 1).mDt) {
				kept.mDt = list.get(list.size() - 1).mDt + 1;
			}
			list.add(kept);
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(new MultiStatus(), STATUS_OK, new SocializeEntity());
			}
		});
	}

	/** sinceTime -1 asks for the newest; otherwise for those older than sinceTime (ms). */
	public void getComments(Context context, final SocializeListeners.FetchCommetsListener listener,
			long sinceTime) {
		listener.onStart();
		final List<UMComment> page = new ArrayList<UMComment>();
		synchronized (sComments) {
			List<UMComment> list = sComments.get(mDescriptor);
			for (int i = list == null ? -1 : list.size() - 1; i >= 0 && page.size() < PAGE_SIZE; i--) {
				if (sinceTime == -1 || list.get(i).mDt < sinceTime) {
					page.add(copy(list.get(i)));
				}
			}
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(STATUS_OK, page, new SocializeEntity());
			}
		});
	}

	private static UMComment copy(UMComment comment) {
		UMComment c = new UMComment();
		c.mText = comment.mText;
		c.mUname = comment.mUname;
		c.mUserIcon = comment.mUserIcon;
		c.mDt = comment.mDt;
		return c;
	}
}
