/*
 * Uploads a note's photo and thumbnail first, then the note itself, on a background thread, and
 * reports the outcome on the main thread. A photo failure skips the note upload. The result picks
 * one of three callbacks, always followed by endAsyncNote, so a listener can put its cleanup
 * there.
 */
package com.cyvatix.threads;

import android.os.Handler;
import android.os.Looper;

import com.cyvatix.JijiApp;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.async.AsyncNotes;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.async.AsyncBaseRequest;
import com.cyvatix.modules.async.AsyncImageRequest;
import com.cyvatix.modules.async.HttpApiConst;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.JsonUtil;

/**
 * 分享前把日记（先照片和缩略图，再日记本身）上传到服务器，使分享链接 share_note?nid=uuid
 * 能打开。结果在主线程回调，endAsyncNote 总是最后调用。
 */
public class ShareUnAsyncedNoteThread extends Thread {

	public interface ShareUnAsyncedNoteListener {
		public void succeedAsyncedNote();

		public void failAsyncPhoto();

		public void failAsyncNote();

		public void endAsyncNote();
	}

	private Memo mMemo;
	private Memo_extra mMemo_extra;
	private ShareUnAsyncedNoteListener mListener;
	/**
	 * A main-looper handler, so the listener callbacks run on the UI thread whichever thread runs
	 * this.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public ShareUnAsyncedNoteThread(Memo memo, Memo_extra memo_extra, ShareUnAsyncedNoteListener listener) {
		mMemo = memo;
		mMemo_extra = memo_extra;
		mListener = listener;
	}

	@Override
	public void run() {
		super.run();
		// 0 is success, 1 a failed photo and 2 a failed note. It is final so the Runnable can read
		// it.
		final int result;
		if (!uploadPhoto()) {
			result = 1;
		} else if (!uploadNote()) {
			result = 2;
		} else {
			result = 0;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (result == 0) {
					mListener.succeedAsyncedNote();
				} else if (result == 1) {
					mListener.failAsyncPhoto();
				} else {
					mListener.failAsyncNote();
				}
				mListener.endAsyncNote();
			}
		});
	}

	/**
	 * 照片和缩略图按同步时的key上传，已在存储中的不再上传；没有照片时直接成功。
	 */
	private boolean uploadPhoto() {
		if (!mMemo.isPhotoExisted()) {
			return true;
		}
		String[] types = { "photo", "thumbs" };
		String[] paths = { FileUtils.getPhotoPath() + mMemo.getPhoto(), FileUtils.getThumbsPath() + mMemo.getPhoto() };
		for (int i = 0; i < types.length; i++) {
			AsyncImageRequest imageRequest = new AsyncImageRequest(mMemo.getUseremail(), types[i],
					mMemo.getPhoto(), paths[i]);
			// The checks short-circuit in order. A missing local file is skipped, an image the
			// storage already has is not sent again, and only a failed upload stops the loop. A
			// note with a thumbnail but no photo file uploads just the thumbnail.
			if (FileUtils.isFileExists(paths[i]) && !imageRequest.hasUploadFile()
					&& !imageRequest.uploadFileToQiNiu()) {
				return false;
			}
		}
		return true;
	}

	private boolean uploadNote() {
		Memo_weibo memo_weibo = DatabaseHelper.getInstance(JijiApp.getContext())
				.getWeiboByMemoId(String.valueOf(mMemo.getId()));
		// A note with no weibo row gets an empty Memo_weibo, so the note JSON can still be built.
		if (memo_weibo == null) {
			memo_weibo = new Memo_weibo();
		}
		String note = JsonUtil.singleObjectToList(new AsyncNotes(mMemo, mMemo_extra, memo_weibo).dataToJSONObject());
		// Only status 0 from the share-note endpoint counts as success.
		return AsyncBaseRequest.postForStatus(HttpApiConst.ASYNC_ADD_SHARE_NOTE, Setting.getAsyncUserCache(),
				"note", note) == 0;
	}
}
