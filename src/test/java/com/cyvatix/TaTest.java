/*
 * Robolectric tests that drive the people screens through intents, from the list of people to
 * editing one, their days list, deleting, starting a memo and the view-mode setting. People come
 * from memos naming them or from At rows made directly. The @Before step empties the diary, so
 * each test builds its own data. MemoTest.next reads the intent the last click started, and the
 * following screen is built from it.
 */
package com.cyvatix;

import static com.cyvatix.MemoTest.home;
import static com.cyvatix.MemoTest.next;
import static com.cyvatix.MemoTest.page;
import static com.cyvatix.TestUtils.db;
import static com.cyvatix.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.cyvatix.models.db.At;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.widgets.commonsware.cwac.endless.EndlessAdapter;
import com.cyvatix.widgets.emilsjolander.components.StickyListHeaders.StickyListHeadersListView;

/** The people ("Ta") screens. */
@RunWith(RobolectricTestRunner.class)
public class TaTest {

	@Before
	public void emptyDiary() {
		TestUtils.emptyDiary();
	}

	/**
	 * Builds the child view straight from the adapter, passing no view to reuse, so a row can be
	 * clicked without laying out or expanding the list.
	 */
	static View row(ExpandableListView list, int group, int child) {
		return list.getExpandableListAdapter().getChildView(group, child, true, null, list);
	}

	@Test
	public void peopleAreListedEditedShownWithTheirDaysAndDeleted() throws Exception {
		// Amy exists only through her memo, and Bob only as an At row with no memo; the "Alone"
		// memo names nobody, so it adds no person.
		db().insetMemo(new Memo("Tea with Amy", DaysTest.date(2024, 5, 1, 9), "Amy", "", ""));
		db().insetMemo(new Memo("Alone", DaysTest.date(2024, 5, 2, 9), "", "", ""));
		db().getAtDao().create(new At("Bob"));
		MainActivity main = home();
		page(main, 3).getView().findViewById(R.id.settings_ta).performClick();
		TaActivity people = Robolectric.buildActivity(TaActivity.class, next(main)).setup().get();
		ExpandableListView list = (ExpandableListView) people.findViewById(R.id.ta_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Amy is group 0 and Bob is group 1.
		assertEquals(2, adapter.getGroupCount());
		assertEquals("Amy", ((TextView) row(list, 0, 0).findViewById(R.id.ta_name)).getText().toString());
		// Amy's delete button is hidden because a memo names her; Bob's is shown and is clicked at
		// the end of the test.
		assertEquals(View.GONE, row(list, 0, 0).findViewById(R.id.ta_item_delete).getVisibility());
		assertEquals("Bob", ((TextView) row(list, 1, 0).findViewById(R.id.ta_name)).getText().toString());

		row(list, 0, 0).findViewById(R.id.ta_item_edit).performClick();
		TaEditTaActivity edit = Robolectric.buildActivity(TaEditTaActivity.class, next(people)).setup().get();
		((TextView) edit.findViewById(R.id.ta_edit_input_tadesc)).setText("Old friend");
		edit.findViewById(R.id.ava_layout_girl).performClick();
		edit.findViewById(R.id.nav_right_btn).performClick();
		// After the right nav button saves, the edit screen finishes with result code 3.
		assertEquals(3, shadowOf(edit).getResultCode());
		At amy = db().getAtDao().queryForEq("name", "Amy").get(0);
		assertEquals("Old friend", amy.getDesc());
		// The tapped avatar is stored as 2.png under the avatar path, and the file is written
		// there.
		assertEquals(FileUtils.getAvatarPath() + "2.png", amy.getAvatar());
		assertTrue(FileUtils.isFileExists(amy.getAvatar()));

		row(list, 0, 0).findViewById(R.id.ta_item_list).performClick();
		DaysWithActivity days = Robolectric.buildActivity(DaysWithActivity.class, next(people)).setup().get();
		StickyListHeadersListView daysList = (StickyListHeadersListView) days.findViewById(R.id.listview);
		// Only Amy's single memo gives a row; the "Alone" memo is left out.
		assertEquals(1, daysList.getAdapter().getCount());
		assertEquals("With Amy", ((TextView) days.findViewById(R.id.days_list_header)
				.findViewById(R.id.header_title)).getText().toString());

		row(list, 1, 0).findViewById(R.id.ta_item_delete).performClick();
		assertEquals(0, db().getAtDao().queryForEq("name", "Bob").size());
		// The group count drops at once on the adapter already held, with no reload of the screen.
		assertEquals(1, adapter.getGroupCount());
	}

	/** The days in a person's list, each holding one memo; twenty days page on, more are all listed at once. */
	static int daysWith(String name) throws Exception {
		// get(0) throws when no person has that name.
		At at = db().getAtDao().queryForEq("name", name).get(0);
		Intent intent = new Intent().putExtra("com.cyvatix.message.key.at.id", (int) at.getId());
		DaysWithActivity days = Robolectric.buildActivity(DaysWithActivity.class, intent).setup().get();
		StickyListHeadersListView list = (StickyListHeadersListView) days.findViewById(R.id.listview);
		ListAdapter adapter = list.getAdapter();
		// the last row of a paging list is the pending row: showing it loads a page, until one finds nothing more
		adapter.getView(adapter.getCount() - 1, null, list);
		// The wait ends when the list is not paging, or when the wrapped count equals the shown
		// count, meaning the pending row has gone.
		waitFor(() -> !(adapter instanceof EndlessAdapter)
				|| ((EndlessAdapter) adapter).getWrapListAdapter().getCount() == adapter.getCount());
		for (int row = 0; row < adapter.getCount(); row++) {
			assertEquals(1, DaysTest.memosOfRow(adapter, list, row));
		}
		return adapter.getCount();
	}

	@Test
	public void aPersonsDaysListHoldsAllTheirMemosAndNoOthers() throws Exception {
		// i from 0 to 20 puts Amy's memos on March 28 down to March 8, one a day, and the "Alone"
		// memos on February days. Bob's twenty memos fall on March 28 down to 9, an hour after
		// Amy's. So the two share days but must be counted apart.
		for (int i = 0; i < 21; i++) {
			db().insetMemo(new Memo("Amy " + i, DaysTest.date(2024, 3, 28 - i, 9), "Amy", "", ""));
			db().insetMemo(new Memo("Alone " + i, DaysTest.date(2024, 2, 28 - i, 9), "", "", ""));
			if (i < 20) {
				db().insetMemo(new Memo("Bob " + i, DaysTest.date(2024, 3, 28 - i, 10), "Bob", "", ""));
			}
		}
		// Bob's twenty days fit exactly one page; Amy's twenty-one take the other path of
		// daysWith.
		assertEquals(20, daysWith("Bob"));
		assertEquals(21, daysWith("Amy"));
	}

	@Test
	public void aNewMemoFromAPersonHasThemChosen() throws Exception {
		db().getAtDao().create(new At("Bob"));
		TaActivity people = Robolectric.buildActivity(TaActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) people.findViewById(R.id.ta_list);
		// Bob has no memo, so his row still offers both add and delete.
		row(list, 0, 0).findViewById(R.id.ta_item_add).performClick();
		CreateMemosActivity editor = Robolectric.buildActivity(CreateMemosActivity.class, next(people)).setup().get();
		assertEquals("Bob", ((TextView) editor.findViewById(R.id.create_memo_at)).getText().toString());
		MemoTest.save(editor, "Walk");
		assertEquals("Bob", MemoTest.onlyMemo().getAt());
		// Calling onResume directly makes the list reread the people after the save.
		people.onResume();
		assertEquals(View.GONE, row(list, 0, 0).findViewById(R.id.ta_item_delete).getVisibility());
	}

	@Test
	public void theViewModeIsKept() throws Exception {
		TaActivity people = Robolectric.buildActivity(TaActivity.class).setup().get();
		people.findViewById(R.id.nav_right_image_btn).performClick();
		TaSettingActivity setting = Robolectric.buildActivity(TaSettingActivity.class, next(people)).setup().get();
		((Spinner) setting.findViewById(R.id.ta_setting_spinner)).setSelection(2);
		// Idling the looper lets the spinner's selection listener run and save the mode.
		ShadowLooper.idleMainLooper();
		assertEquals(Setting.MemoMode.TextOnly, Setting.getTaMemoMode());
		// A fresh settings screen, started with no intent, must read the saved mode back into the
		// spinner.
		setting = Robolectric.buildActivity(TaSettingActivity.class).setup().get();
		assertEquals(2, ((Spinner) setting.findViewById(R.id.ta_setting_spinner)).getSelectedItemPosition());
	}
}
