/*
 * Robolectric tests of the home-screen widget: the date line, the buttons that start the memo
 * editor, the config screen's result, and the notice chosen by how old the last memo is. Each
 * widget is placed anew over a diary holding one memo dated a given number of days back. A click's
 * intent is read back from the application's record of started activities.
 */
package com.cyvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.cyvatix.models.db.Memo;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * 86,400,000 ms.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/** The only memo is the given days (and an hour) old; the widget is placed anew */
	private static View widgetWithLastMemo(long daysAgo) {
		TestUtils.emptyDiary();
		// For daysAgo 7 the memo is dated 7 days and 1 hour before now, since DAY / 24 is one
		// hour. It names no person.
		TestUtils.db().insetMemo(new Memo("a memo", new Date(System.currentTimeMillis() - daysAgo * DAY - DAY / 24), null, null, null));
		ShadowAppWidgetManager manager = Shadows.shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// getViewFor returns the view built from the widget's layout for the new widget id.
		return manager.getViewFor(manager.createWidget(JijiWidget.class, R.layout.widget_layout));
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private static Intent click(View widget, int id) {
		widget.findViewById(id).performClick();
		// Returns the intent the click started, or null when none was started.
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void theWidgetButtonsOpenTheMemoEditorAndItShowsTodaysDate() {
		View widget = widgetWithLastMemo(5);
		assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()), text(widget, R.id.widget1_bottom_datetime));
		Intent note = click(widget, R.id.widget1_create_note);
		assertEquals(CreateMemosActivity.class.getName(), note.getComponent().getClassName());
		// The note button opens the editor in mode 101 and marks it as opened from the widget; the
		// camera button uses mode 104.
		assertEquals(101, note.getIntExtra("com.cyvatix.CreateMemoActivity.mode", 0));
		assertTrue(note.getBooleanExtra("com.cyvatix.CreateMemoActivity.isOpenFromWidget", false));
		Intent camera = click(widget, R.id.widget1_create_camera);
		assertEquals(104, camera.getIntExtra("com.cyvatix.CreateMemoActivity.mode", 0));
	}

	@Test
	public void theConfigScreenReturnsTheWidgetIdAsItsResult() {
		Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		// Only create() is run; the screen finishes itself within it.
		Activity activity = Robolectric.buildActivity(WidgetConfigActivity.class, intent).create().get();
		ShadowActivity shadow = Shadows.shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The -1 default makes a missing id fail the check.
		assertEquals(7, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void underThreeDaysTheWidgetAsksAndOverAWeekItSaysN() {
		String ask = RuntimeEnvironment.getApplication().getString(R.string.widget_notice_do_you_want_record_something);
		// A memo 2 days old gets the question; at 7 days the notice shows the count "7", and at 8
		// days it shows "N" in place of a number.
		assertEquals(ask, text(widgetWithLastMemo(2), R.id.widget1_create_note));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.widget_notice_n_days_not_create_demo, "7"),
				text(widgetWithLastMemo(7), R.id.widget1_create_note));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.widget_notice_n_days_not_create_demo, "N"),
				text(widgetWithLastMemo(8), R.id.widget1_create_note));
	}
}
