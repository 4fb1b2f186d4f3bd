/*
 * Prepares one diary entry for posting to a single microblog platform. onCreate reads the platform
 * type and memo id from the intent. loadMemo fetches the memo, its first extra row and its sync
 * record, and generateLongWeibo renders the entry as an image and previews it from
 * LONG_WEIBO_PATH. The text box is prefilled from the entry. shareSend checks the text and that
 * platform's token, then hands all four objects to LongWeiboSendThread and closes; when the token
 * is invalid it opens the account screen and this screen stays open.
 */
package com.cyvatix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.share.LongWeibo;
import com.cyvatix.threads.LongWeiboSendThread;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.views.NavBar;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 把一篇日记分享到新浪微博（type 1）或腾讯微博（type 0）：生成长微博图片，用户编辑文字后
 * 由 LongWeiboSendThread 在后台发送。未授权的平台先到绑定页面授权。
 */
public class WeiboShareActivity extends BaseActivity {

	/**
	 * Read with getSerializableExtra and cast to Integer, so the caller must put a boxed int. A
	 * missing extra gives null, and the screen then closes with a toast.
	 */
	public static final String KEY_MEMO_ID = "com.cyvatix.weibo.memoid";
	public static final String KEY_TYPE = "com.cyvatix.weibo.type";
	public static final int TYPE_TENC = 0;
	public static final int TYPE_SINA = 1;
	/**
	 * Read back as a bitmap only after saveOutput reports success, so the preview shows only when
	 * the rendered image lands at this path.
	 */
	private static final String LONG_WEIBO_PATH = "/sdcard/5jiji/WeiboCache.jpg";

	private int mType;
	private Memo mMemo;
	/**
	 * The memo's first extra row, or an empty one when there is none; generateLongWeibo takes the
	 * weather and emotion ids from it.
	 */
	private Memo_extra mMemo_extra;
	/**
	 * Never null after loadMemo succeeds, because a new record is made when none is stored, so
	 * shareSend can always set its flags.
	 */
	private Memo_weibo mMemo_weibo;
	private EditText mContentEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_share_activity);
		// With no KEY_TYPE extra the screen shares to Sina.
		mType = getIntent().getIntExtra(KEY_TYPE, TYPE_SINA);
		new NavBar(this).setHeaderTitle(mType == TYPE_TENC ? R.string.setting_tencent : R.string.setting_sina);
		ImageButton leftBtn = (ImageButton) findViewById(R.id.nav_left_image_btn);
		leftBtn.setImageResource(ThemeUtils.getHeaderReturnButton());
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mContentEdit = (EditText) findViewById(R.id.weibo_share_content);

		// The return keeps the rest of onCreate from running while mMemo may still be null.
		if (!loadMemo((Integer) getIntent().getSerializableExtra(KEY_MEMO_ID))) {
			ToastUtil.showMessage(this, R.string.weibo_share_empty_tip);
			finish();
			return;
		}
		String content = StringUtils.notNullString(mMemo.getContent());
		// Example: a 250-character entry keeps its first 100 characters before the suffix string
		// is appended. A null content becomes empty, so the box then holds only the suffix.
		if (content.length() > 100) {
			content = content.substring(0, 100);
		}
		mContentEdit.setText(content + getString(R.string.weibo_share_title_extra));
		generateLongWeibo();
	}

	private boolean loadMemo(Integer memoId) {
		if (memoId == null) {
			return false;
		}
		try {
			mMemo = getHelper().getMemoDao().queryForId(memoId);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("memoid", memoId);
			List<Memo_extra> memo_extras = getHelper().getMemoExtraDao().queryForFieldValues(map);
			mMemo_extra = (memo_extras != null && memo_extras.size() > 0) ? memo_extras.get(0) : new Memo_extra();
		} catch (SQLException e) {
			return false;
		}
		if (mMemo == null) {
			return false;
		}
		mMemo_weibo = getHelper().getWeiboByMemoId(String.valueOf(memoId));
		if (mMemo_weibo == null) {
			mMemo_weibo = new Memo_weibo(memoId, "");
		}
		return true;
	}

	/**
	 * 生成长微博图片 WeiboCache.jpg 并预览。
	 */
	private void generateLongWeibo() {
		// A null or too large emotion id falls back to table entry 4.
		Integer emotionId = mMemo_extra.getTemperId();
		int emotionRes = (emotionId != null && emotionId < Setting.emotionImgIds.length)
				? Setting.emotionImgIds[emotionId] : Setting.emotionImgIds[4];
		Integer weatherId = mMemo_extra.getWeatherId();
		// A null or too large weather id falls back to table entry 0.
		int weatherRes = (weatherId != null && weatherId < Setting.weatherImgIds.length)
				? Setting.weatherImgIds[weatherId] : Setting.weatherImgIds[0];
		LongWeibo longWeibo = new LongWeibo(this, weatherRes, emotionRes, mMemo.getContent(), mMemo.getPhoto(), mMemo);
		// The photo is drawn into the image only when isPhotoExisted is true. If saveOutput fails,
		// a failure toast is shown and the image view keeps its layout default.
		if (longWeibo.saveOutput(longWeibo.getLongWeiboBitmap(this, mMemo.isPhotoExisted()), false)) {
			Bitmap preview = FileUtils.readAsBitmap(LONG_WEIBO_PATH);
			if (preview != null) {
				((ImageView) findViewById(R.id.weibo_share_image)).setImageBitmap(preview);
			}
		} else {
			ToastUtil.showMessage(this, R.string.weibo_long_weibo_fail);
		}
	}

	/**
	 * 发送按钮：未授权时先去授权，否则在后台发送并关闭页面。
	 */
	public void shareSend(View view) {
		// Trimmed, so text made only of spaces counts as empty, and the trimmed text is what gets
		// sent.
		String content = mContentEdit.getText().toString().trim();
		if (StringUtils.isNullOrEmpty(content)) {
			ToastUtil.showMessage(this, R.string.weibo_share_content_empty_tip);
			return;
		}
		// 未授权时打开绑定页面，绑定后再发送
		if ((mType == TYPE_SINA && !Setting.readSinaWeiboAccessToken().isSessionValid())
				|| (mType == TYPE_TENC && !Setting.readTencAccessToken().isSessionValid())) {
			startActivity(new Intent(this, WeiboAccountActivity.class));
			return;
		}
		// Exactly one platform flag ends up true, matching mType, whatever the stored record held
		// before.
		mMemo_weibo.setAsyncSina(mType == TYPE_SINA);
		mMemo_weibo.setAsyncTenc(mType == TYPE_TENC);
		// finish follows at once, so the send runs on after the screen is gone and no result is
		// shown here.
		new LongWeiboSendThread(mMemo_extra, mMemo, mMemo_weibo, content).start();
		finish();
	}
}
