/*
 * Robolectric tests of the main screen's calendar page: the month grid's day and lunar labels,
 * memo-day backgrounds, cell heights, taps on days of the month and on the grey days of the months
 * around it, and tapping the memo strip or the empty-day area. Two tests call the lunar-day and
 * solar-term models directly. The helpers build a fresh cell from the grid's adapter for every
 * read, so they see what the adapter currently produces for a position.
 */
package com.cyvatix;

import static com.cyvatix.DaysTest.date;
import static com.cyvatix.DaysTest.memo;
import static com.cyvatix.MemoTest.home;
import static com.cyvatix.MemoTest.next;
import static com.cyvatix.MemoTest.page;
import static com.cyvatix.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.cyvatix.adapter.DayAdapter;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.others.ChineseCalendarDay;
import com.cyvatix.models.others.DaySolarTerms;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/** The calendar month, its lunar labels, solar terms and festivals. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	@Before
	public void emptyDiary() {
		TestUtils.emptyDiary();
	}

	static String label(GridView grid, int position, int id) {
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(id)).getText().toString();
	}

	static int background(GridView grid, int position) {
		Drawable background = grid.getAdapter().getView(position, null, grid).getBackground();
		// 0 means that the cell has no background; otherwise the result is the resource id the
		// drawable was created from.
		return background == null ? 0 : shadowOf(background).getCreatedFromResId();
	}

	/** A cell's height as the grid measures it */
	static int height(GridView grid, int position) {
		View cell = grid.getAdapter().getView(position, null, grid);
		// The width is fixed at the grid's column width and the height is left unspecified, so the
		// result is the cell's own natural height.
		cell.measure(View.MeasureSpec.makeMeasureSpec(grid.getColumnWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return cell.getMeasuredHeight();
	}

	/** Not mdpi: there the day's memos are left out and a tap opens the detail at once. */
	@Test
	@Config(qualifiers = "hdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theMonthMarksMemoDaysWithLunarLabelsAndAGreyDayChoosesItsDate() throws Exception {
		memo("Dumplings", date(2024, 2, 10, 9));
		Memo dinner = memo("Dinner", date(2024, 2, 10, 20));
		memo("Spring walk", date(2024, 3, 1, 9));
		MainActivity main = home();
		View calendar = page(main, 1).getView();
		Gallery months = (Gallery) calendar.findViewById(R.id.month_gallery);
		GridView grid = (GridView) calendar.findViewById(R.id.journal_calender);
		Calendar now = Calendar.getInstance();
		// Moves the month gallery by whole months from now to February 2024. Example: in March
		// 2025 the offset is (2024-2025)*12 + 1 - 2 = -13.
		months.setSelection(months.getSelectedItemPosition() + (2024 - now.get(Calendar.YEAR)) * 12
				+ Calendar.FEBRUARY - now.get(Calendar.MONTH));
		// February 2024 begins on a Thursday, at index 4
		waitFor(() -> "1".equals(label(grid, 4, R.id.text_day)) && "2".equals(label(grid, 5, R.id.text_day)));
		assertEquals("2024", ((TextView) calendar.findViewById(R.id.header_title)).getText().toString());
		// With 1 February at index 4, day d sits at index d + 3: 7 is 4 February, 12 is 9
		// February, 13 is 10 February (the day with two memos) and 14 is 11 February.
		assertEquals("立春", label(grid, 7, R.id.text_chinese_day));
		assertEquals("除夕", label(grid, 12, R.id.text_chinese_day));
		assertEquals("春节", label(grid, 13, R.id.text_chinese_day));
		assertEquals("初二", label(grid, 14, R.id.text_chinese_day));
		assertEquals(R.drawable.calendar_item_with_memo_bg, background(grid, 13));
		assertNotEquals(R.drawable.calendar_item_with_memo_bg, background(grid, 14));
		// marked or chosen, every cell is as tall as a plain one
		int height = height(grid, 14);
		assertEquals(height, height(grid, 13));

		grid.performItemClick(null, 13, 13);
		assertEquals(height, height(grid, 13));
		assertEquals(View.VISIBLE, calendar.findViewById(R.id.memo_list_layout).getVisibility());
		calendar.findViewById(R.id.calendar_memo_item).performClick();
		// The tap on the memo strip opens the detail of the evening memo rather than the morning
		// one.
		Intent detail = next(main);
		assertEquals((int) dinner.getId(), detail.getIntExtra(DaysMemoActivity.KEY_MEMO_ID, 0));

		// the grey 1 March after 29 February
		grid.performItemClick(null, 33, 33);
		DayAdapter days = (DayAdapter) grid.getAdapter();
		assertEquals(5, days.getSelectedPositon());
		assertEquals("1", label(grid, 5, R.id.text_day));
		assertEquals("Spring walk", ((TextView) calendar.findViewById(R.id.calendar_memo_text)).getText().toString());
		// the grey 25 February before 1 March
		grid.performItemClick(null, 0, 0);
		assertEquals(4 + 24, days.getSelectedPositon());
		assertEquals("25", label(grid, 4 + 24, R.id.text_day));
		assertEquals(height, height(grid, 4 + 24));
		calendar.findViewById(R.id.no_memo_layout).performClick();
		CreateMemosActivity editor = Robolectric.buildActivity(CreateMemosActivity.class, next(main)).setup().get();
		assertEquals("2024.02.25", ((TextView) editor.findViewById(R.id.create_memo_date)).getText().toString());
	}

	@Test
	public void onMdpiATapOnADayOpensItsMemo() throws Exception {
		Memo today = memo("Today", new Date());
		MainActivity main = home();
		GridView grid = (GridView) page(main, 1).getView().findViewById(R.id.journal_calender);
		Calendar now = Calendar.getInstance();
		now.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK starts at 1 for Sunday, so the first day of the month sits at column
		// DAY_OF_WEEK - 1, and today is a further (day of month - 1) cells on. Example: a month
		// starting on Wednesday (4) with today the 10th gives 3 + 9 = 12. The second getInstance()
		// gives today, because now was moved to the 1st.
		int position = now.get(Calendar.DAY_OF_WEEK) - 1 + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
		grid.performItemClick(null, position, position);
		Intent detail = next(main);
		assertEquals((int) today.getId(), detail.getIntExtra(DaysMemoActivity.KEY_MEMO_ID, 0));
	}

	static ChineseCalendarDay lunar(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// The month is converted to Calendar's months, which start at 0, and the time is set to
		// 23:30 on that day.
		c.set(year, month - 1, day, 23, 30);
		return new ChineseCalendarDay(c);
	}

	@Test
	public void lunarDaysOfKnownDates() {
		assertEquals("正月初一", lunar(2023, 1, 22).getChineseMonthDay());
		// the last day of a long month
		assertEquals("腊月三十", lunar(2024, 2, 9).getChineseMonthDay());
		// 2023 has a leap second month from 22 March
		assertEquals("闰二月", lunar(2023, 3, 22).getChineseDayToString());
	}

	@Test
	public void solarTermsAndFestivalsOfKnownYears() {
		// The map's keys are month.day without leading zeros, for example "6.21".
		Map<String, String> y2024 = DaySolarTerms.getSolarDayMap(2024);
		assertEquals("夏至", y2024.get("6.21"));
		assertEquals("端午节", y2024.get("6.10"));
	}
}
