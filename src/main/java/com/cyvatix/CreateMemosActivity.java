/*
 * Builds one memo from the editor's fields and stores it through the database helper, together
 * with its mood and weather row and its weibo row, then hands it to sync. onCreate picks the
 * starting state by mode: a stored memo, the draft, a preset person, or a started picture handler.
 * refreshViews then paints every widget from the member fields. Each chooser callback changes one
 * field and calls refreshViews again. People and places are each kept as one string, with names
 * joined by "|". The draft, the database save and the photo handlers all read the same fields, so
 * a value shows up in whichever of them runs.
 */
package com.cyvatix;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvatix.models.db.At;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.db.Photo;
import com.cyvatix.models.db.Tag;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.modules.others.MemoDraft;
import com.cyvatix.modules.picture.ImageInputHandler;
import com.cyvatix.modules.picture.PictureHandler;
import com.cyvatix.modules.picture.PictureHandlerFactory;
import com.cyvatix.tasks.GetAddressesTask;
import com.cyvatix.utils.AsyncDataUtils;
import com.cyvatix.utils.AsyncUtils;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The memo editor: text, mood, weather, date, people ("@"), a place and a photo. Modes: 101 new
 * (with the draft, if any), 102 edit the memo of the memoId extra, 103 new with the person of the
 * at.name extra, 104 new from the camera, 105 new from the image of the intent's data. An image
 * shared to the app (ACTION_SEND) goes into a new memo. A save returns RESULT_OK.
 */
public class CreateMemosActivity extends MemosFactoryActivity {

	/**
	 * onActivityResult handles these two codes itself and passes every other code to the base
	 * class, so a base request using the same number would be caught here instead.
	 */
	private static final int REQUEST_AT = 2;
	private static final int REQUEST_LOC = 3;

	/** GetAddressesTask's feedback code for an address. */
	public static final int FEEDBACK_ADDRESS = 100;

	private Memo mMemo;
	private Memo_extra mMemoExtra;
	private Memo_weibo mMemoWeibo;

	/**
	 * Names joined by "|", for example "A|B"; an empty string means none is set.
	 */
	private String mAtString = "";
	private String mLocString = "";
	/**
	 * These are used directly as indexes into Setting's emotion and weather image arrays, and the
	 * pickers store list positions in them. Each value must therefore stay inside those arrays.
	 */
	private int mEmotionId = 4;
	private int mWeatherId = 0;
	/**
	 * setDate replaces only the year, month and day, so a new memo keeps the current time of day.
	 */
	private Calendar mDate = Calendar.getInstance();

	private GetAddressesTask mAddressesTask;
	private ProgressDialog mLocateDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MemosFactoryActivity.onResume asks for the PIN itself.
		isNeedCheckPassword(false);
		setContentView(R.layout.create_memo);

		Intent intent = getIntent();
		// With no mode extra the screen is a plain new memo, and with no widget flag it is not
		// treated as opened from the widget.
		mMode = intent.getIntExtra(KEY_MODE, MODE_CREATE);
		mIsOpenFromWidget = intent.getBooleanExtra(KEY_IS_OPEN_FROM_WIDGET, false);
		if (mIsOpenFromWidget) {
			JijiApp.setOpenFromWidget(true);
			setCanShowWhenWidgetOpenedSceenShowing(true);
		}
		String date = intent.getStringExtra(KEY_DATE);
		// A date extra in "yyyy.MM.dd" form sets the memo's day. Without it, setDate(null) keeps
		// today and only formats mDateString.
		setDate(StringUtils.isNullOrEmpty(date) ? null : DateUtils.transform(date, "yyyy.MM.dd"));

		EditText content = (EditText) findViewById(R.id.content);
		content.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Keeps the character counter in step with every edit, including a setText from
				// loadMemo or loadDraft, because the watcher is attached before those run.
				updateContentNum(String.valueOf(s.length()));
			}
		});

		if (mMode == MODE_UPDATE) {
			// A memo id that cannot be loaded, or a database error, closes the screen before any
			// widget is filled.
			if (!loadMemo(intent.getIntExtra(KEY_MEMO_ID, 0))) {
				finish();
				return;
			}
		} else if (mMode == MODE_CREATE && MemoDraft.getInstance().hasDraft()) {
			// The draft's own date is used only when the caller passed no date, so a caller's date
			// set above wins over the draft's date.
			loadDraft(StringUtils.isNullOrEmpty(date));
		} else if (mMode == MODE_FROM_TA) {
			String atName = intent.getStringExtra(KEY_AT_NAME);
			mAtString = atName == null ? "" : atName;
		} else if (mMode == MODE_FROM_IMAGEINPUT) {
			// Built on every create, so a restarted screen still knows the image to save.
			PictureHandler handler = createHandler(PictureHandler.PIC_FROM_IMAGE_INPUT);
			if (savedInstanceState == null) {
				// createSource runs only on the first create; after a restore the handler is
				// rebuilt but its source is not started again.
				handler.createSource();
			}
		}
		// Both actions belong only to a fresh start. After a restore the camera or the shared
		// image was already handled by the earlier instance.
		if (savedInstanceState == null) {
			if (mMode == MODE_FROM_CAMERA) {
				startHandler(PictureHandler.PIC_FROM_CAMERA);
			} else if (Intent.ACTION_SEND.equals(intent.getAction())) {
				checkPhotoFromSysSend();
			}
		}
		((TextView) findViewById(R.id.header_title)).setText(
				mMode == MODE_UPDATE ? R.string.memo_edit_title : R.string.memo_create_title);
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_left_image_btn);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
		((ImageButton) findViewById(R.id.nav_right_image_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		refreshViews();
	}

	private boolean loadMemo(int memoId) {
		try {
			// queryForId gives null for an unknown id, and loadMemo then reports failure.
			mMemo = getHelper().getMemoDao().queryForId(memoId);
			if (mMemo == null) {
				return false;
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("memoid", memoId);
			List<Memo_extra> extras = getHelper().getMemoExtraDao().queryForFieldValues(map);
			// Only the first extra row is used. With no row, mood and weather keep their defaults
			// and saveMemoToDb creates a new Memo_extra.
			if (extras.size() > 0) {
				mMemoExtra = extras.get(0);
				// A null stored id keeps the current default rather than unboxing null.
				mEmotionId = mMemoExtra.getTemperId() == null ? mEmotionId : mMemoExtra.getTemperId();
				mWeatherId = mMemoExtra.getWeatherId() == null ? mWeatherId : mMemoExtra.getWeatherId();
			}
			// Kept so that a save updates this row through createOrUpdate instead of adding a
			// second one.
			mMemoWeibo = getHelper().getWeiboByMemoId(String.valueOf(memoId));
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		((EditText) findViewById(R.id.content)).setText(mMemo.getContent());
		mAtString = mMemo.getAt() == null ? "" : mMemo.getAt();
		mLocString = mMemo.getLoc() == null ? "" : mMemo.getLoc();
		if (mMemo.hasPhoto()) {
			mCurrentPhoto = new Photo(mMemo.getPhoto());
		}
		// The stored memo's date and time replace whatever the date extra set earlier in onCreate.
		mDate.setTime(mMemo.getAdddate());
		mDateString = DateUtils.transform(mDate.getTime(), "yyyy.MM.dd");
		return true;
	}

	private void loadDraft(boolean useDraftDate) {
		MemoDraft draft = MemoDraft.getInstance();
		mHasDraft = true;
		((EditText) findViewById(R.id.content)).setText(draft.getContent());
		mAtString = draft.getAt();
		mLocString = draft.getLoc();
		if (!StringUtils.isNullOrEmpty(draft.getPhoto())) {
			mCurrentPhoto = new Photo(draft.getPhoto());
		}
		if (draft.getEmotionId() != null) {
			mEmotionId = draft.getEmotionId();
		}
		if (draft.getWeatherId() != null) {
			mWeatherId = draft.getWeatherId();
		}
		if (useDraftDate) {
			// setDate copies only the draft's day, so the time already in mDate stays.
			setDate(draft.getAdddate());
		}
	}

	/** Keeps the time of day, takes the day of date. */
	private void setDate(Date date) {
		if (date != null) {
			Calendar day = Calendar.getInstance();
			day.setTime(date);
			// For example, if mDate holds 14:30 and date is some day at midnight, the result is
			// that day at 14:30.
			mDate.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		}
		// Runs for null too, so mDateString is always formatted from mDate.
		mDateString = DateUtils.transform(mDate.getTime(), "yyyy.MM.dd");
	}

	private void refreshViews() {
		((TextView) findViewById(R.id.create_memo_date)).setText(mDateString);
		((ImageButton) findViewById(R.id.create_memo_emotion)).setImageResource(Setting.emotionImgIdsSelect[mEmotionId]);
		((ImageButton) findViewById(R.id.create_memo_weather)).setImageResource(Setting.weatherImgIds[mWeatherId]);
		TextView at = (TextView) findViewById(R.id.create_memo_at);
		// The stored separator is shown as a comma, so "A|B" is displayed as "A, B".
		at.setText(StringUtils.isNullOrEmpty(mAtString) ? getString(R.string.memo_add_at) : mAtString.replace("|", ", "));
		TextView loc = (TextView) findViewById(R.id.create_memo_loc);
		loc.setText(StringUtils.isNullOrEmpty(mLocString) ? getString(R.string.memo_add_loc) : mLocString);
		ImageView photo = (ImageView) findViewById(R.id.create_memo_photo);
		Bitmap thumb = null;
		if (mCurrentPhoto != null && mCurrentPhoto.getPath() != null) {
			// The thumbnail is read from the thumbs folder plus the photo's relative path. If the
			// file cannot be read, thumb stays null and the add-photo image is shown.
			thumb = FileUtils.readAsBitmap(FileUtils.getThumbsPath() + mCurrentPhoto.getPath());
		}
		if (thumb != null) {
			photo.setImageBitmap(thumb);
		} else {
			photo.setImageResource(R.drawable.memo_add_photo);
		}
		// Sets the counter even when no text was ever set, as for a new memo with no draft.
		updateContentNum(String.valueOf(((EditText) findViewById(R.id.content)).getText().length()));
	}

	private String getContentText() {
		return ((EditText) findViewById(R.id.content)).getText().toString();
	}

	private String getPhotoPath() {
		// An empty string, not null, stands for "no photo" in both the memo and the draft.
		return mCurrentPhoto == null || mCurrentPhoto.getPath() == null ? "" : mCurrentPhoto.getPath();
	}

	@Override
	protected void saveMemoDraft() {
		// The draft keeps the full date and time in "yyyy-MM-dd HH:mm", unlike the day-only
		// display string.
		MemoDraft.getInstance().create(getContentText(), getPhotoPath(), mAtString, mLocString,
				DateUtils.transform(mDate.getTime(), "yyyy-MM-dd HH:mm"), mWeatherId, mEmotionId,
				false, false, false);
		finish();
	}

	@Override
	protected void saveMemoToDb() {
		// Read once and used both as the owner of a new memo and for choosing how the memo is
		// synced below.
		String email = Setting.getAsyncUserCache().getEmail();
		Memo memo;
		// On an edit the loaded rows are reused so that createOrUpdate updates them; on a new
		// memo, fresh rows are created.
		Memo_extra extra = mMemoExtra != null ? mMemoExtra : new Memo_extra();
		Memo_weibo weibo = mMemoWeibo != null ? mMemoWeibo : new Memo_weibo();
		try {
			if (mMode == MODE_UPDATE) {
				// An edit keeps the stored memo's owner email and uuid, so the changed memo still
				// counts as the same record for sync. updateMemo receives both the old and the new
				// memo.
				memo = new Memo(getContentText(), mDate.getTime(), mAtString, mLocString, getPhotoPath(),
						mMemo.getUseremail(), mMemo.getUuid());
				memo.setUpdatedate(new Date());
				getHelper().updateMemo(mMemo, memo);
			} else {
				memo = new Memo(getContentText(), mDate.getTime(), mAtString, mLocString, getPhotoPath(),
						email, AsyncUtils.generateUuid());
				memo.setUpdatedate(new Date());
				// Anything other than one inserted row is treated as failure. The screen stays
				// open and no extra or weibo row is written.
				if (getHelper().insetMemo(memo) != 1) {
					Toast.makeText(this, R.string.memo_save_fail, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// The mood/weather row and the weibo row are both linked to the memo by its id.
			extra.setMemoId(memo.getId());
			extra.setTemperId(mEmotionId);
			extra.setWeatherId(mWeatherId);
			getHelper().getMemoExtraDao().createOrUpdate(extra);
			weibo.setMemoId(memo.getId());
			getHelper().getMemoWeiboDao().createOrUpdate(weibo);
		} catch (SQLException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.memo_save_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		// Only a new memo can have come from the draft, so only then is the draft cleared; an edit
		// leaves any draft alone.
		if (mMode != MODE_UPDATE) {
			MemoDraft.getInstance().clear();
		}
		// Same rule as the people screens: a signed-in user syncs at once, an owned memo later.
		if (!email.equals("0")) {
			AsyncDataUtils.updateNoteFromLocal(memo, extra, weibo, true);
		} else if (!memo.getUseremail().equals("0")) {
			AsyncDataUtils.updateNoteFromLocal(memo, extra, weibo, false);
		}
		// Marks the session as having a changed memo before the screen returns RESULT_OK.
		JijiSession.getInstance().setHasUpdatedMemo(true);
		setResult(RESULT_OK);
		finish();
	}

	private PictureHandler createHandler(int type) {
		PictureHandler handler = PictureHandlerFactory.createHandler(type);
		handler.setOwnActivity(this);
		if (handler instanceof ImageInputHandler) {
			// A view intent carries the image as data, while ACTION_SEND carries it in
			// EXTRA_STREAM, so both places are checked.
			Uri uri = getIntent().getData();
			if (uri == null) {
				uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			}
			((ImageInputHandler) handler).setPathUri(uri);
		}
		setPictureHandler(handler);
		return handler;
	}

	@Override
	protected PictureHandler startHandler(int type) {
		PictureHandler handler = createHandler(type);
		handler.createSource();
		return handler;
	}

	@Override
	protected void updatePhoto(Photo photo) {
		mCurrentPhoto = photo;
		refreshViews();
	}

	public void addPhoto(View view) {
		String[] ways = getResources().getStringArray(R.array.add_photo_ways);
		// With a photo, the list is cut to the first two ways plus "delete". Positions 0 and 1
		// always mean gallery and camera, and any other position removes the photo.
		final boolean hasPhoto = mCurrentPhoto != null;
		String[] items = ways;
		if (hasPhoto) {
			items = new String[] { ways[0], ways[1], getString(R.string.memo_delete_photo) };
		}
		new AlertDialog.Builder(this).setTitle(R.string.click_add_photo_select)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							startHandler(PictureHandler.PIC_FROM_GALLERY);
						} else if (which == 1) {
							startHandler(PictureHandler.PIC_FROM_CAMERA);
						} else {
							// The files stay; a memo only refers to them.
							updatePhoto(null);
						}
					}
				}).show();
	}

	public void chooseEmotion(View view) {
		new AlertDialog.Builder(this).setItems(getStrings(Setting.emotionTitleIds),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The chosen list position becomes the index into Setting's image arrays,
						// so the title and image arrays must share the same order.
						mEmotionId = which;
						refreshViews();
					}
				}).show();
	}

	public void chooseWeather(View view) {
		new AlertDialog.Builder(this).setItems(getStrings(Setting.weatherTitleIds),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mWeatherId = which;
						refreshViews();
					}
				}).show();
	}

	private String[] getStrings(int[] ids) {
		String[] strings = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			strings[i] = getString(ids[i]);
		}
		return strings;
	}

	public void changeDate(View view) {
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				// Setting year, month and day leaves the time of day alone. setDate is then called
				// with mDate's own time only to refresh mDateString.
				mDate.set(year, month, day);
				setDate(mDate.getTime());
				refreshViews();
			}
		}, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH)).show();
	}

	/** Opens the people chooser with the people of the memo selected. */
	public void chooseAt(View view) {
		List<At> ats = new ArrayList<At>();
		for (String name : splitNames(mAtString)) {
			try {
				// Each name is passed as a bound SelectArg and adds every At row that matches it.
				// A failed query skips that name only, and the others are still collected.
				ats.addAll(getHelper().getAtDao().queryBuilder().where().eq("name", new SelectArg(name)).query());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// The chooser reads its preselected people from JijiApp, not from the intent.
		JijiApp.getInstance().setAtsListForCreateMemo(ats);
		startTagActivity(CreateMemoTagActivity.CREATE_ACTION_TYPE_WITH, null, REQUEST_AT);
	}

	public void chooseLoc(View view) {
		startTagActivity(CreateMemoTagActivity.CREATE_ACTION_TYPE_LOC, mLocString, REQUEST_LOC);
	}

	/** Looks up the current address; onFeedBack gets it. */
	public void locate(View view) {
		mAddressesTask = new GetAddressesTask(this);
		// Dropping the task reference here means cancelLocate and onFeedBack see no running
		// lookup.
		if (!mAddressesTask.isServiceAvailable()) {
			mAddressesTask = null;
			Toast.makeText(this, R.string.memo_locate_unavailable, Toast.LENGTH_SHORT).show();
			return;
		}
		mLocateDialog = new ProgressDialog(this);
		mLocateDialog.setMessage(getString(R.string.memo_locating));
		// Backing out of the progress dialog marks the running task as cancelled and forgets it.
		mLocateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelLocate();
			}
		});
		mLocateDialog.show();
		mAddressesTask.execute();
	}

	private void cancelLocate() {
		if (mAddressesTask != null) {
			mAddressesTask.setCancell(true);
			mAddressesTask = null;
		}
	}

	/**
	 * Called by GetAddressesTask with code 100 and the address, "" or null when none was found.
	 * The place chooser then opens with the address ready to be added.
	 */
	public void onFeedBack(int code, String address) {
		// The reference is cleared first, so a later cancelLocate does not flag a task that has
		// already finished.
		mAddressesTask = null;
		if (mLocateDialog != null && mLocateDialog.isShowing()) {
			mLocateDialog.dismiss();
		}
		// Any other code only closes the dialog.
		if (code == FEEDBACK_ADDRESS) {
			if (StringUtils.isNullOrEmpty(address)) {
				Toast.makeText(this, R.string.memo_locate_fail, Toast.LENGTH_SHORT).show();
			} else {
				startTagActivity(CreateMemoTagActivity.CREATE_ACTION_TYPE_LOC_CREATE, address, REQUEST_LOC);
			}
		}
	}

	private void startTagActivity(int type, String data, int requestCode) {
		Intent intent = new Intent(this, CreateMemoTagActivity.class);
		intent.putExtra(CreateMemoTagActivity.MODE_CREATE_TAG, type);
		// data is null for the people chooser and a place string or address for the place modes.
		intent.putExtra(CreateMemoTagActivity.DATA_CREATE_TAG, data);
		intent.putExtra(KEY_IS_OPEN_FROM_WIDGET, mIsOpenFromWidget);
		startActivityForResult(intent, requestCode);
	}

	private static List<String> splitNames(String names) {
		List<String> list = new ArrayList<String>();
		if (!StringUtils.isNullOrEmpty(names)) {
			// split takes a regex, so the pipe is escaped. Empty pieces are dropped, for example
			// "A||B" gives [A, B].
			for (String name : names.split("\\|")) {
				if (name.length() > 0) {
					list.add(name);
				}
			}
		}
		return list;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both choosers return their result through the same JijiApp list, and only the target
		// field differs.
		if (requestCode == REQUEST_AT || requestCode == REQUEST_LOC) {
			if (resultCode == RESULT_OK) {
				// The chooser hands its selection over through JijiApp.
				StringBuilder names = new StringBuilder();
				// Tags A and B give "A|B"; a null or empty list gives "" and so clears the field.
				List<Tag> tags = JijiApp.getInstance().getAtsListForCreateMemoResult();
				for (int i = 0; tags != null && i < tags.size(); i++) {
					names.append(i > 0 ? "|" : "").append(tags.get(i).getName());
				}
				if (requestCode == REQUEST_AT) {
					mAtString = names.toString();
				} else {
					mLocString = names.toString();
				}
				refreshViews();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled before the dialog goes, so its result cannot reach this closing
		// screen.
		cancelLocate();
		if (mLocateDialog != null && mLocateDialog.isShowing()) {
			mLocateDialog.dismiss();
		}
		super.onDestroy();
	}
}
