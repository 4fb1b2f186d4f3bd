/*
 * Robolectric tests of the days list on the main screen's first page, of the memo detail pager and
 * of the photo viewer. The list holds one row per day, loads 20 days at a time and fetches more as
 * the selection nears the end, and one test draws it to check the pinned day header. The detail
 * tests open DaysMemoActivity by memo id, swipe it and delete a memo whose removal is queued for
 * sync. The photo test zooms with a double tap and checks that a single tap returns the id of the
 * memo whose photo is shown.
 */
package com.cyvatix;

import static com.cyvatix.MemoTest.home;
import static com.cyvatix.MemoTest.next;
import static com.cyvatix.MemoTest.page;
import static com.cyvatix.TestUtils.db;
import static com.cyvatix.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.cyvatix.db.AsyncDbHelper;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.async.SimpleData;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.utils.AsyncUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.views.GalleryImageView;
import com.cyvatix.views.PhotoGallery;
import com.cyvatix.widgets.emilsjolander.components.StickyListHeaders.StickyListHeadersListView;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The days list, the detail pager and the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class DaysTest {

	@Before
	public void emptyDiary() {
		TestUtils.emptyDiary();
	}

	static Date date(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		// The month is converted from 1-based; minutes and seconds are zeroed, but the
		// milliseconds are kept from the current time.
		c.set(year, month - 1, day, hour, 0, 0);
		return c.getTime();
	}

	static Memo memo(String content, Date date) {
		Memo memo = new Memo(content, date, "", "", "");
		db().insetMemo(memo);
		return memo;
	}

	@Test
	public void theDaysListGroupsMemosByDayAndLoadsTwentyDaysAPage() throws Exception {
		// 25 days from 25 January down to 1 January, and a second memo on 25 January makes 26
		// memos on 25 days.
		for (int i = 0; i < 25; i++) {
			memo("Day " + i, date(2024, 1, 25 - i, 9));
		}
		Memo evening = memo("Evening", date(2024, 1, 25, 20));
		MainActivity main = home();
		StickyListHeadersListView list = (StickyListHeadersListView) page(main, 0).getView().findViewById(R.id.listview);
		ListAdapter adapter = list.getAdapter();
		// The first page of 20 days plus one more row. Selecting row 19 loads the rest (25 + 1),
		// and selecting row 24 brings the count to 25, once no further page remains.
		assertEquals(20 + 1, adapter.getCount());

		ViewGroup first = (ViewGroup) adapter.getView(0, null, list);
		assertEquals("2024-1-25", ((TextView) first.findViewById(R.id.memo_day_month)).getText().toString());
		ViewGroup memos = (ViewGroup) first.findViewById(R.id.memo_content);
		assertEquals(2, memos.getChildCount());
		assertEquals("2024-1-24", ((TextView) adapter.getView(1, null, list).findViewById(R.id.memo_day_month)).getText().toString());

		list.setSelection(19);
		waitFor(() -> adapter.getCount() == 25 + 1);
		list.setSelection(24);
		waitFor(() -> adapter.getCount() == 25);

		// Child 0 of the first day is the evening memo, even though it was stored after the
		// morning one.
		memos.getChildAt(0).performClick();
		Intent detail = next(main);
		assertEquals(DaysMemoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals((int) evening.getId(), detail.getIntExtra(DaysMemoActivity.KEY_MEMO_ID, 0));
	}

	/** A list that first held one day and then grows past a page pins the top day's header again. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theDayHeaderIsPinnedAfterTheListGrowsPastAPage() throws Exception {
		memo("Day 0", date(2024, 1, 25, 9));
		// The screen is built while only one day exists. The other 24 days, the updated-memo flag
		// and the full restart of the lifecycle then make it reload past a page.
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		for (int i = 1; i < 25; i++) {
			memo("Day " + i, date(2024, 1, 25 - i, 9));
		}
		JijiSession.getInstance().setHasUpdatedMemo(true);
		home.pause().stop().restart().start().resume();
		StickyListHeadersListView list = (StickyListHeadersListView) page(home.get(), 0).getView().findViewById(R.id.listview);
		assertEquals(20 + 1, list.getAdapter().getCount());
		// the third day's own 32dp header has scrolled away above the list's top
		list.setSelectionFromTop(2, (int) (-36 * list.getResources().getDisplayMetrics().density));
		ShadowLooper.idleMainLooper();
		Bitmap shown = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
		list.draw(new Canvas(shown));
		// A pixel near the top-right corner must have the header colour, so the pinned header is
		// drawn over the top of the list.
		assertEquals(list.getResources().getColor(R.color.days_header_color), shown.getPixel(shown.getWidth() - 2, 2));
	}

	static int memosOfRow(ListAdapter adapter, StickyListHeadersListView list, int row) {
		return ((ViewGroup) adapter.getView(row, null, list).findViewById(R.id.memo_content)).getChildCount();
	}

	/** The oldest day of a page keeps all its memos, and the next page starts on the day before. */
	@Test
	public void aDayKeepsAllItsMemosAtThePageBoundary() throws Exception {
		// 19 days from 30 June down to 12 June. The three memos below add 11 June (two memos) and
		// 10 June, so the first page of 20 days ends on 11 June at row 19.
		for (int i = 0; i < 19; i++) {
			memo("Day " + i, date(2024, 6, 30 - i, 12));
		}
		// written first, the late memo is the one that the grouped day query gives for that day
		memo("Late", date(2024, 6, 11, 23));
		memo("Just after midnight", date(2024, 6, 11, 0));
		memo("The day before", date(2024, 6, 10, 23));
		StickyListHeadersListView list = (StickyListHeadersListView) page(home(), 0).getView().findViewById(R.id.listview);
		ListAdapter adapter = list.getAdapter();
		assertEquals(2, memosOfRow(adapter, list, 19));
		list.setSelection(19);
		waitFor(() -> adapter.getCount() == 21 + 1);
		// The next page starts with 10 June at row 20, holding its single memo.
		assertEquals(1, memosOfRow(adapter, list, 20));
		assertEquals("2024-6-10", ((TextView) adapter.getView(20, null, list).findViewById(R.id.memo_day_month)).getText().toString());
	}

	static final String EMAIL = "mei@example.com";

	static Memo memo(String content, Date date, String at) {
		// The owner's email and a fresh uuid tie the memo to the sync account set in the pager
		// test.
		Memo memo = new Memo(content, date, at, "", "", EMAIL, AsyncUtils.generateUuid());
		db().insetMemo(memo);
		return memo;
	}

	static DaysMemoActivity detail(Memo memo) {
		Intent intent = new Intent().putExtra(DaysMemoActivity.KEY_MEMO_ID, (int) memo.getId());
		DaysMemoActivity detail = Robolectric.buildActivity(DaysMemoActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return detail;
	}

	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.header_title)).getText().toString();
	}

	@Test
	public void theDetailPagerSwipesAndDeletesAMemoQueuedForSync() throws Exception {
		// A cached sync user with the same email, so that deleting the memo is queued for that
		// account.
		Setting.setAsyncUserCache(new AsyncUser("Mei", "secret", EMAIL, "", "", 7));
		Memo first = memo("First", date(2024, 3, 1, 9), "");
		memo("Second", date(2024, 3, 2, 9), "");
		memo("Third", date(2024, 3, 3, 9), "");
		DaysMemoActivity detail = detail(first);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.detail_pager);
		assertEquals(3, pager.getAdapter().getCount());
		// The oldest memo sits at position 2 and the next one at position 1, so the pager lists
		// the newest memo first.
		assertEquals(2, pager.getCurrentItem());
		assertEquals("2024-03-01(Fri)", title(detail));
		pager.setCurrentItem(1, true);
		waitFor(() -> "2024-03-02(Sat)".equals(title(detail)));

		pager.setCurrentItem(2, false);
		detail.findViewById(R.id.memo_item_delete).performClick();
		MemoTest.ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, db().getMemoDao().queryForAll().size());
		boolean queued = false;
		// The deletion counts as queued when an unsent entry carries the memo's uuid and its
		// note's JSON string is empty.
		for (SimpleData data : AsyncDbHelper.getInstance().getSimpleDatasFromUnderSent(EMAIL)) {
			queued |= data.getUuid().equals(first.getUuid())
					&& "".equals(AsyncDbHelper.getInstance().getAsyncNotesFromUnderSent(data).getJsonString());
		}
		assertTrue(queued);
		// The pager drops the deleted page and stays open.
		assertEquals(2, pager.getAdapter().getCount());
		assertFalse(detail.isFinishing());
	}

	static String photo(String path) throws Exception {
		// Writes a JPEG under the photo folder and returns the relative path that is stored as the
		// memo's photo field.
		MemoTest.jpeg(new File(FileUtils.getPhotoPath() + path));
		return path;
	}

	static void touch(View view, int action, long downTime, long time, float x) {
		// A single-pointer event at the given x and y = 200, with no meta state.
		MotionEvent event = MotionEvent.obtain(downTime, time, action, x, 200, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void thePhotoViewerZoomsAndGoesBackToTheMemoOfThePhotoShown() throws Exception {
		Memo first = new Memo("First", date(2024, 3, 1, 9), "", "", photo("2024.03/1709283600000@2024.03.01.jpg"));
		db().insetMemo(first);
		memo("Second", date(2024, 3, 2, 9));
		Memo third = new Memo("Third", date(2024, 3, 3, 9), "", "", photo("2024.03/1709456400000@2024.03.03.jpg"));
		db().insetMemo(third);
		ActivityController<DaysMemoActivity> controller = Robolectric.buildActivity(DaysMemoActivity.class,
				new Intent().putExtra(DaysMemoActivity.KEY_MEMO_ID, (int) first.getId())).setup();
		DaysMemoActivity detail = controller.get();
		ShadowLooper.idleMainLooper();
		detail.findViewById(R.id.memo_item_photo).performClick();
		Intent viewer = next(detail);
		DaysMemoPhotosActivity photos = Robolectric.buildActivity(DaysMemoPhotosActivity.class, viewer).setup().get();
		ShadowLooper.idleMainLooper();
		PhotoGallery gallery = (PhotoGallery) photos.findViewById(R.id.memo_photo_gallery);
		// The memo without a photo adds no page, so the viewer holds two photos, and the first
		// memo's photo is at index 1.
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals(1, gallery.getSelectedItemPosition());

		// a swipe ends on the photo before; the strip's own fling animation needs a clock that runs
		gallery.setSelection(0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		long t = SystemClock.uptimeMillis();
		// Two down/up pairs 150 ms apart act as a double tap, which must zoom the shown photo to a
		// scale of 2.
		touch(gallery, MotionEvent.ACTION_DOWN, t, t, 160);
		touch(gallery, MotionEvent.ACTION_UP, t, t + 50, 160);
		touch(gallery, MotionEvent.ACTION_DOWN, t + 150, t + 150, 160);
		touch(gallery, MotionEvent.ACTION_UP, t + 150, t + 200, 160);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(2f, ((GalleryImageView) gallery.getSelectedView()).getScale(), 0.01f);

		t = SystemClock.uptimeMillis();
		// A single tap closes the viewer; the id it returns belongs to the third memo, whose photo
		// is shown after the move to index 0.
		touch(gallery, MotionEvent.ACTION_DOWN, t, t, 160);
		touch(gallery, MotionEvent.ACTION_UP, t, t + 50, 160);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(photos.isFinishing());
		Intent back = shadowOf(photos).getResultIntent();
		assertEquals((int) third.getId(), back.getIntExtra(DaysMemoPhotosActivity.KEY_ID_STRING, 0));
		// The result is delivered between pause and resume, the order in which a returning
		// activity receives it, and the detail then shows 3 March.
		controller.pause();
		shadowOf(detail).receiveResult(viewer, Activity.RESULT_OK, back);
		controller.resume();
		ShadowLooper.idleMainLooper();
		assertEquals("2024-03-03(Sun)", title(detail));
	}
}
