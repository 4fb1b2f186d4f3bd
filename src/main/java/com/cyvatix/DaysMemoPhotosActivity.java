/*
 * Shows the photos of memos full screen in a swipeable gallery, with two-finger resizing of the
 * current photo. initialize reads the id of the memo to show first and an optional at id; a
 * non-zero at id switches to that person's memos. Each onResume reloads the memos whose photo
 * exists, rebuilds the layout and selects the start photo, while onPause and configuration changes
 * store the id of the memo on screen in startItemId so the reload returns to it. When no photo is
 * found, the activity finishes with RESULT_OK and the id of the selected memo, if any.
 */
package com.cyvatix;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Gallery;

import com.cyvatix.adapter.PhotoGalleryAdapter;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.others.Setting;
import com.cyvatix.views.PhotoGallery;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * display photos in full screen.
 * supports scale and zoom gestures.
 * supports 2 types: day/ta.
 */
public class DaysMemoPhotosActivity extends BaseActivity implements
		View.OnTouchListener {
	public static final String LOG_TAG = "DaysMemoPhotosActivity";

	public static final String KEY_POS_STRING = "com.cyvatix.DaysMemoPhotosActivity.position";
	public static final String KEY_PATH_STRING = "com.cyvatix.DaysMemoPhotosActivity.url";
	public static final String KEY_ID_STRING = "com.cyvatix.DaysMemoPhotosActivity.id";

	protected PhotoGallery gallery;
	protected Vector<String> mPhotoPathStrings = new Vector<String>();
	protected PhotoGalleryAdapter galleryAdapter;
	protected Vector<Memo> mMemos = new Vector<Memo>();

	/**
	 * Static, so shared by all instances; set in initView and used to turn finger movement into a
	 * scale step.
	 */
	public static int screenWidth; // screen width
	public static int screenHeight; // screen height
	/**
	 * Finger distance at the last applied step and at the current move; currentScale multiplies
	 * the screen size.
	 */
	float beforeLenght = 0.0f;
	float afterLenght = 0.0f;
	boolean isScale = false;
	float currentScale = 1.0f;

	// list type
	private final static int LIST_TYPE_COMMON = 0;
	private final static int LIST_TYPE_TA = 1;

	// key
	private int mListType = LIST_TYPE_COMMON;
	private int mAtId = 0;

	// id to locate the photo displayed
	private int startItemId = -1;
	protected int startPos = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
	}

	/**
	 * Scaling turns on when a second finger lands more than 5 px from the first. Each move whose
	 * distance differs by more than 5 px adds change / screenHeight to currentScale. Example:
	 * fingers go from 200 to 300 px apart on a 1000 px high screen, so scaleRate is 0.1,
	 * currentScale goes from 1.0 to 1.1 and the photo view becomes 1.1 times the screen size.
	 * While scaling, moves are consumed; otherwise false lets the gallery swipe.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_MOVE:
			if (isScale) {
				afterLenght = spacing(event);
				// A distance under 5 px is ignored.
				if (afterLenght < 5) {
					break;
				}

				float gapLenght = afterLenght - beforeLenght;
				if (gapLenght == 0) {
					break;
				}
				if (Math.abs(gapLenght) > 5) {
					float scaleRate = gapLenght / screenHeight;
					// to set the ratio for zoom in/out
					// co-ordinate (x,y) implies center of x-axis, center of
					// y-axis
					Animation myAnimation_Scale = new ScaleAnimation(
							currentScale, currentScale + scaleRate,
							currentScale, currentScale + scaleRate,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					myAnimation_Scale.setDuration(100);
					myAnimation_Scale.setFillAfter(true);
					myAnimation_Scale.setFillEnabled(true);

					currentScale += scaleRate;
					gallery.getSelectedView().setLayoutParams(
							new Gallery.LayoutParams((int) (screenWidth
									* currentScale), (int) (screenHeight
									* currentScale)));
					// Updated only when a step is applied, so small moves build up until they pass
					// 5 px.
					beforeLenght = afterLenght;
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting either finger ends scaling, but currentScale is kept for the next pinch.
			isScale = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			beforeLenght = spacing(event);
			if (beforeLenght > 5f) {
				isScale = true;
			}
			break;
		}
		return false;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// Euclidean distance between the first two pointers.
		return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	public void onResume() {
		// Data and views are rebuilt on every resume, before the superclass call.
		loadMemoData();
		initView();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (gallery != null) {
			// The memo id is stored instead of the position because the reload can change
			// positions.
			int pos = gallery.getSelectedItemPosition();
			if (pos >= 0 && pos < mMemos.size()) {
				startItemId = mMemos.get(pos).getId();
			}
		}
		gallery = null;
	}

	/**
	 * initialize
	 */
	protected void initialize() {
		Intent intent = this.getIntent();
		if (intent != null) {
			// id of the memo whose photo is shown first
			startItemId = intent.getIntExtra(KEY_ID_STRING, 0);

			// list type
			mAtId = intent.getIntExtra("com.cyvatix.message.key.at.id",
					0);
			// A non-zero at id limits the list to that person's memos.
			if (mAtId != 0) {
				mListType = LIST_TYPE_TA;
			}
		} else {
			finish();
		}
	}

	/**
	 * load memo data
	 */
	protected void loadMemoData() {
		// empty
		mMemos.clear();
		mPhotoPathStrings.clear();

		// load memos
		try {
			List<Memo> memos = new ArrayList<Memo>();

			String email = Setting.getAsyncUserCache().getEmail();
			String lastEmail = Setting.getLastAsyncUserCache().getEmail();
			memos = getHelper().getAllMemosByAtId(mAtId,
					mListType == LIST_TYPE_TA ? true : false, email, lastEmail);

			for (int i = 0; i < memos.size(); i++) {
				Memo memo = memos.get(i);
				if (memo.hasPhoto() && memo.isPhotoExisted()) {
					// got it
					if (memo.getId() == startItemId) {
						// Index among the photo memos only; if the start id is not found, startPos
						// keeps its previous value (initially -1).
						startPos = mPhotoPathStrings.size();
					}
					mPhotoPathStrings.add(memo.getPhoto());

					// add
					mMemos.add(memo);
				}
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Failed to load memos", ex);
		}

		// when not found, back to details
		if (mPhotoPathStrings.isEmpty()) {
			// Also reached when loading throws, because the exception is caught and logged and the
			// lists stay empty.
			backToDetails();
		}

	}

	/**
	 * initial gallery
	 */
	protected void initView() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.days_memo_photos);

		gallery = (PhotoGallery) findViewById(R.id.memo_photo_gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);

		galleryAdapter = new PhotoGalleryAdapter(
				DaysMemoPhotosActivity.this, mPhotoPathStrings);
		initAdapter();
		gallery.setAdapter(galleryAdapter);
		// Moves the gallery to the photo found for startItemId.
		gallery.setSelection(startPos);

		screenWidth = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		screenHeight = getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
	}

	/**
	 * Empty hook for subclasses, called before the adapter is attached.
	 */
	protected void initAdapter() {
	}

	/**
	 * back to memo details, if possible.
	 */
	public boolean backToDetails() {
		// get selected photo position
		int pos = gallery != null ? gallery.getSelectedItemPosition() : -1;

		// goto memo details
		Intent intent = new Intent(this, DaysMemoPhotosActivity.class);
		if (pos >= 0 && pos < mMemos.size()) {
			intent.putExtra(KEY_ID_STRING, mMemos.get(pos).getId());
		}

		setResult(RESULT_OK, intent);
		finish();
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// get photo position
		int pos = gallery.getSelectedItemPosition();
		startItemId = mMemos.get(pos).getId();

		super.onConfigurationChanged(newConfig);

		// load memo data
		loadMemoData();

		// re-initView
		initView();
	}

}
