/*
 * Lets the user choose people (At records) or one location (Loc records) for a memo, and add new
 * ones. onCreate reads the mode and an optional location name from the intent, loads the records
 * of the current and last cached user ordered by frequency, wraps them as tags in mAtTags or
 * mLocTags, and builds the matching list. Save passes the selected tags to the JijiApp singleton
 * through setAtsListForCreateMemoResult and returns RESULT_OK, while back returns RESULT_CANCELED.
 * A name typed into the field is checked for duplicates, written to the database, appended to both
 * the record list and the tag list and, when the email is not "0", handed to AsyncDataUtils.
 */
package com.cyvatix;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cyvatix.adapter.TagAdapter;
import com.cyvatix.adapter.TagListAdapter;
import com.cyvatix.models.db.At;
import com.cyvatix.models.db.AtTag;
import com.cyvatix.models.db.Loc;
import com.cyvatix.models.db.LocTag;
import com.cyvatix.models.db.Tag;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.AsyncDataUtils;
import com.cyvatix.utils.AsyncUtils;
import com.cyvatix.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * manager all ats and locs
 */
public class CreateMemoTagActivity extends BaseActivity {

	// 返回数据类型-WithTag
	public static final int CREATE_ACTION_TYPE_WITH = 1;

	// 返回数据类型-地理位置
	public static final int CREATE_ACTION_TYPE_LOC = 2;

	// 返回数据类型-地理位置Create
	public static final int CREATE_ACTION_TYPE_LOC_CREATE = 3;

	/**
	 * Intent extra keys: the mode constant and, for location modes, a location name.
	 */
	public static final String MODE_CREATE_TAG = "type";
	public static final String DATA_CREATE_TAG = "data";

	private ListView mTagListView;
	private TagListAdapter mTagListAdapter;
	private TagAdapter mTagAdapter;

	/**
	 * Records loaded from the database; each is wrapped by a tag in the list below it, and the
	 * adapters show those tag lists, so tags are added to these same list objects rather than
	 * replacing them.
	 */
	private List<At> mAts = new ArrayList<At>();
	private List<Loc> mlocs = new ArrayList<Loc>();
	private List<AtTag> mAtTags = new ArrayList<AtTag>();
	/**
	 * Holds LocTag objects, typed as Tag so getLocFromList can return them directly.
	 */
	private List<Tag> mLocTags = new ArrayList<Tag>();

	// 页面类型：Ats/Locs
	private int mMode;
	// loc name passed in by the caller
	private String intentDataString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_memo_tag_list);

		// Order matters: initData sets mMode, which loadData uses to pick a table, and the tag
		// lists are built from the records loaded by loadData before the list views are created
		// over them.
		initData();
		loadData();
		tagsFromIntent();

		TextView title = (TextView) findViewById(R.id.header_title);
		EditText editView = (EditText) findViewById(R.id.form_item_tag);
		// Only mode 1 gets the people list; modes 2, 3 and any other value take the location
		// branch.
		if (mMode == CREATE_ACTION_TYPE_WITH) {
			title.setText(R.string.ta_add_title);
			editView.setHint(R.string.str_add_new_ta);
			initAtListView();
		} else {
			title.setText(R.string.loc_add_title);
			editView.setHint(R.string.str_add_new_loc);
			initLocListView();
		}

		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_left_image_btn);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		ImageButton btnSave = (ImageButton) findViewById(R.id.nav_right_image_btn);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mMode == CREATE_ACTION_TYPE_WITH) {
					// Both modes use the same setter; in location mode the list holds at most one
					// tag.
					JijiApp.getInstance().setAtsListForCreateMemoResult(
							getDataFromList());
				} else {
					JijiApp.getInstance().setAtsListForCreateMemoResult(
							getLocFromList());
				}
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * In mode 3, a passed name that matches no loaded location is put in the input field and
	 * cleared, so no row is preselected; a matching name is kept so initLocTags selects that row.
	 * This relies on mlocs already being loaded.
	 */
	private void initLocationGPSCreate() {
		if (mMode == CREATE_ACTION_TYPE_LOC_CREATE
				&& !checkLocExisit(intentDataString)) {
			EditText editView = (EditText) findViewById(R.id.form_item_tag);
			editView.setText(intentDataString);
			intentDataString = null;
		}
	}

	private void initData() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing mode key gives 1 (people); if there are no extras at all, mMode stays 0
			// and the location branch is used.
			mMode = extras.getInt(MODE_CREATE_TAG, 1);
			intentDataString = extras.getString(DATA_CREATE_TAG);
			// for screen follow
			boolean isOpenFromWidget = extras.getBoolean(
					"com.cyvatix.CreateMemoActivity.isOpenFromWidget", false);
			setCanShowWhenWidgetOpenedSceenShowing(isOpenFromWidget);
		}
	}

	private void tagsFromIntent() {
		if (mMode == CREATE_ACTION_TYPE_WITH) {
			initAtTags();
		} else {
			initLocTags();
		}
	}

	/**
	 * Each person starts selected if its uuid is already in the app's current list for the memo.
	 */
	private void initAtTags() {
		for (At at : mAts) {
			AtTag atTag = new AtTag(at.getName(), isAtSelect(at),
					at.getUuid(), at.getAvatar());
			mAtTags.add(atTag);
		}
	}

	private void initLocTags() {
		initLocationGPSCreate();
		boolean flag = false;
		for (Loc loc : mlocs) {
			// With no name, no row is preselected; otherwise each row whose name equals the passed
			// name is selected.
			if (StringUtils.isNullOrEmpty(intentDataString)) {
				flag = false;
			} else {
				flag = loc.getName().equals(intentDataString);
			}
			LocTag locTag = new LocTag(loc.getName(), flag, loc.getUuid());
			mLocTags.add(locTag);
		}
	}

	/**
	 * Linear scan matching on uuid, so the result does not depend on names or object identity.
	 */
	private boolean isAtSelect(At at) {
		List<At> ats = JijiApp.getInstance().getAtsListForCreateMemo();
		boolean found = false;
		for (At selectedAt : ats) {
			if (selectedAt.getUuid().equals(at.getUuid())) {
				found = true;
				break;
			}
		}
		return found;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/** USER AS TAG:
	 * 1. all ats  
	 */
	private List<At> getAllAts() throws SQLException {
		List<At> sortedAts = new ArrayList<At>();

		// get ats order by frequency
		String email = Setting.getAsyncUserCache().getEmail();
		String lastEmail = Setting.getLastAsyncUserCache().getEmail();
		Dao<At, Integer> atDao = this.getHelper().getAtDao();
		QueryBuilder<At, Integer> atQb = atDao.queryBuilder();
		// false means descending, so the most frequently used entries come first; the where clause
		// takes rows of either the current or the last cached user's email.
		atQb.orderBy("frequency", false);
		Where<At, Integer> where = atQb.where();
		where.eq("useremail", email).or()
				.eq("useremail", lastEmail);
		PreparedQuery<At> atPq = atQb.prepare();
		sortedAts = atDao.query(atPq);
		return sortedAts;
	}

	/** LOC AS TAG:
	 * 1. all locs 
	 */
	private List<Loc> getAllLocs() throws SQLException {
		List<Loc> sortedLocs = new ArrayList<Loc>();

		// get locs order by frequency
		String email = Setting.getAsyncUserCache().getEmail();
		String lastEmail = Setting.getLastAsyncUserCache().getEmail();
		Dao<Loc, Integer> locDao = this.getHelper().getLocDao();
		QueryBuilder<Loc, Integer> locQb = locDao.queryBuilder();
		locQb.orderBy("frequency", false);
		Where<Loc, Integer> where = locQb.where();
		where.eq("useremail", email).or()
				.eq("useremail", lastEmail);
		PreparedQuery<Loc> locPq = locQb.prepare();
		sortedLocs = locDao.query(locPq);
		return sortedLocs;

	}

	protected void loadData() {
		// The query results replace these lists; if a query throws, the cleared list stays and the
		// screen shows the empty view.
		mAts.clear();
		mlocs.clear();

		if (mMode == CREATE_ACTION_TYPE_WITH) {
			try {
				mAts = getAllAts();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			try {
				mlocs = getAllLocs();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private void initAtListView() {
		mTagListView = (ListView) findViewById(R.id.memo_tag_list_items);
		mTagListView.setEmptyView(findViewById(R.id.empty_tag_list_view));
		mTagListAdapter = new TagListAdapter(this,
				R.layout.create_memo_tag_list_item, mAtTags, mTagListView);
		mTagListView.setAdapter(mTagListAdapter);

		mTagListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// People allow several selections; a tap just toggles the row.
				AtTag item = mTagListAdapter.getItem(position);
				item.setSelected(!item.isSelected());
				mTagListAdapter.notifyDataSetChanged();
			}
		});
	}

	private void initLocListView() {
		mTagListView = (ListView) findViewById(R.id.memo_tag_list_items);
		mTagListView.setEmptyView(findViewById(R.id.empty_tag_list_view));
		mTagAdapter = new TagAdapter(this, R.layout.top_tag_list_item,
				mLocTags, mTagListView);
		mTagListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mTagListView.setAdapter(mTagAdapter);

		mTagListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Tag item = mTagAdapter.getItem(position);
				// Locations allow at most one selection: selecting a row first clears all others,
				// and tapping the selected row leaves none selected.
				if (!item.isSelected()) {
					mTagAdapter.clearTagCheckedStatus();
					item.setSelected(true);
				} else {
					item.setSelected(false);
				}
				mTagAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Returns the first selected location, so the list has zero or one element.
	 */
	private List<Tag> getLocFromList() {
		List<Tag> tags = new ArrayList<Tag>();
		int size = mLocTags.size();
		for (int i = 0; i < size; i++) {
			Tag item = mLocTags.get(i);
			if (item.isSelected()) {
				tags.add(item);
				break;
			}
		}
		return tags;
	}

	/**
	 * Returns every selected person in list order, possibly none.
	 */
	private List<Tag> getDataFromList() {
		List<Tag> tags = new ArrayList<Tag>();
		int size = mAtTags.size();
		for (int i = 0; i < size; i++) {
			Tag item = mAtTags.get(i);
			if (item.isSelected()) {
				tags.add(item);
			}
		}
		return tags;
	}

	public void saveNewTags(View view) {
		EditText editView = (EditText) findViewById(R.id.form_item_tag);
		// Whitespace-only input trims to empty and is ignored.
		String name = editView.getText().toString().trim();
		if (!StringUtils.isNullOrEmpty(name)) {
			try {
				boolean result = addNewTagToDb(name);
				if (result) {
					// Only the adapter for the current mode was created, so the other one is null
					// here.
					if (mTagListAdapter != null) {
						mTagListAdapter.notifyDataSetChanged();
					}
					if (mTagAdapter != null) {
						mTagAdapter.notifyDataSetChanged();
					}
					// The field is cleared only on success, so a rejected duplicate name stays for
					// editing.
					editView.setText("");
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private Boolean addNewTagToDb(String name) throws SQLException {

		if (mMode == CREATE_ACTION_TYPE_WITH) {
			return addNewTaToDb(name);
		} else {
			return addNewLocToDb(name);
		}
	}

	private boolean addNewLocToDb(String name) throws SQLException {
		// add loc
		Loc loc = new Loc(name);

		// set new uuid
		String uuidString = loc.getUuid();
		// A uuid of "0" from the constructor is replaced by a newly generated one.
		if(uuidString.equals("0")) {
			uuidString = AsyncUtils.generateUuid();
		}
		loc.setUuid(uuidString);

		// set new email
		String email = Setting.getAsyncUserCache().getEmail();
		loc.setUseremail(email);

		// check duplicate
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("useremail", email);
		map.put("name", name);
		List<Loc> locs = getHelper().getLocDao().queryForFieldValuesArgs(map);
		
		if(locs.size() > 0) {
			Toast.makeText(this,
					R.string.str_exist_this_loc, Toast.LENGTH_SHORT).show();
			return false;
		}

		// save to db
		int nId = getHelper().getLocDao().create(loc);
		// ORMLite's create returns the number of rows inserted, so 1 means the insert succeeded.
		boolean saveSuccess = (1 == nId);

		// when save failed
		if (!saveSuccess) {
			return false;
		}

		mlocs.add(loc);
		// The new location becomes the only selected row, in line with the single-selection rule.
		mTagAdapter.clearTagCheckedStatus();
		LocTag locTag = new LocTag(name, true, loc.getUuid());
		mLocTags.add(locTag);

		// upload
		if(!email.equals("0")) {
			AsyncDataUtils.updateLocFromLocal(loc, true);
		}

		return true;
	}

	private Boolean addNewTaToDb(String name) throws SQLException {
		At at = new At(name);

		// set new uuid
		String uuidString = at.getUuid();
		if(uuidString.equals("0")) {
			uuidString = AsyncUtils.generateUuid();
		}
		at.setUuid(uuidString);

		// set new email
		String email = Setting.getAsyncUserCache().getEmail();
		at.setUseremail(email);

		// check duplicate
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("useremail", email);
		map.put("name", name);
		List<At> ats = getHelper().getAtDao().queryForFieldValuesArgs(map);

		boolean saveSuccess = false;
		if (ats.size() > 0) {
			Toast.makeText(this,
					R.string.str_exist_this_ta, Toast.LENGTH_SHORT).show();
			return false;
		} else {
			// save to db
			int nId = getHelper().getAtDao().create(at);
			saveSuccess = (1 == nId);
		}

		// when save failed
		if (!saveSuccess) {
			return false;
		}

		mAts.add(at);
		// A new person is added unselected, unlike a new location.
		AtTag atTag = new AtTag(name, false, at.getUuid(), at.getAvatar());
		mAtTags.add(atTag);

		// upload
		if(!email.equals("0")) {
			AsyncDataUtils.updateTaFromLocal(at, true);
		}

		return true;
	}

	/**
	 * Exact, case-sensitive name comparison against the loaded locations.
	 */
	private boolean checkLocExisit(String dataString) {
		boolean isExsit = false;
		for (int i = 0; i < mlocs.size(); i++) {
			String nameString = mlocs.get(i).getName();
			if (nameString.equals(dataString)) {
				isExsit = true;
				break;
			}
		}
		return isExsit;
	}
}
