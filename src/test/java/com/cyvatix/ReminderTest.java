/*
 * Robolectric tests of the reminder: the repeating alarm that the splash screen schedules and the
 * broadcast receiver that decides whether to post a notification, from the open, notification and
 * frequency times kept in Setting. atHour fixes the local hour by installing a fixed-offset
 * default time zone, which restoreZone undoes after each test. alarm clears notifications, sends
 * the receiver's broadcast, idles the main looper and reads back the text that was posted.
 */
package com.cyvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import com.cyvatix.models.db.Memo;
import com.cyvatix.models.others.Setting;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	private static final long HOUR = 60 * 60 * 1000L;
	private static final long DAY = 24 * HOUR;

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * The default zone from before the test, restored afterwards because atHour replaces it for
	 * the whole process.
	 */
	private TimeZone mZone;

	@Before
	public void noMemos() {
		mZone = TimeZone.getDefault();
		TestUtils.emptyDiary();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(mZone);
	}

	/** Puts the clock's local time at the given hour, by the time zone */
	private static void atHour(int hour) {
		// Sets the offset to the wanted hour minus the current UTC hour and leaves the minutes
		// alone. For example, at 14:20 UTC, hour 10 gives an offset of -4 hours and a local time
		// of 10:20.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(new SimpleTimeZone((int) ((hour - utcHour) * HOUR), "reminder"));
	}

	private NotificationManager notifications() {
		return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The alarm's broadcast; the reminder text it posted, or null */
	private String alarm() {
		// Cancelled first so that a notification left by an earlier call cannot be read back as
		// this one's.
		notifications().cancelAll();
		mApp.sendBroadcast(new Intent(mApp, AutoNotificationBroadcastReceiver.class));
		ShadowLooper.idleMainLooper();
		Notification posted = Shadows.shadowOf(notifications()).getNotification(AutoNotificationBroadcastReceiver.NOTIFICATION_ID);
		return posted == null ? null : posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void theAlarmSetAtTheStartPostsADayReminderThatOpensANewMemo() throws Exception {
		atHour(10);
		Robolectric.buildActivity(SplashActivity.class).setup();
		AlarmManager manager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm scheduled = Shadows.shadowOf(manager).getNextScheduledAlarm();
		// The alarm repeats at the app's own interval.
		assertEquals(JijiApp.ALARM_AUTO_NOTIFICATION_INTERVAL, scheduled.getIntervalMs());
		// the app was last opened a day and an hour ago
		Setting.setLastOpenAppTime(System.currentTimeMillis() - DAY - HOUR);
		// Firing the alarm's pending intent runs the receiver. With the app last opened over a day
		// ago it posts the one-day text, its tap opens a new memo in mode 101, and the frequency
		// steps up to three days.
		scheduled.operation.send();
		ShadowLooper.idleMainLooper();
		Notification posted = Shadows.shadowOf(notifications()).getNotification(AutoNotificationBroadcastReceiver.NOTIFICATION_ID);
		assertEquals(mApp.getString(R.string.auto_notification_day_content),
				posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = Shadows.shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(CreateMemosActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(101, open.getIntExtra("com.cyvatix.CreateMemoActivity.mode", 0));
		assertEquals(AutoNotificationBroadcastReceiver.THREE_DAYS_FREQUENCY, Setting.getAutoNotificationFrequency());
	}

	@Test
	public void theReminderWaitsForItsGapAndItsHoursAndTheGapGrowsFromADayToAWeek() {
		long now = System.currentTimeMillis();
		atHour(10);
		// Opened 23 hours ago, less than a day, so nothing is posted and the frequency stays at a
		// day.
		Setting.setLastOpenAppTime(now - DAY + HOUR);
		assertNull(alarm());
		assertEquals(DAY, Setting.getAutoNotificationFrequency());

		// due at three in the night: put off to nine in the evening
		Setting.setLastOpenAppTime(0);
		Setting.setAutoNotificationTime(now - DAY - HOUR);
		atHour(3);
		assertNull(alarm());
		// The put-off is stored as extra time on top of a day. From 3 at night to 9 in the evening
		// is 18 hours, and the lower bound allows for minutes past the hour.
		long putOff = Setting.getAutoNotificationFrequency() - DAY;
		assertTrue(putOff > 17 * HOUR && putOff <= 18 * HOUR);
		atHour(10);
		// At 10 in the morning the put-off still has not passed, so nothing is posted.
		assertNull(alarm());

		// Back at a one-day frequency the day text is posted; older notification times give the
		// three-day text and then the week text, and the last leaves the frequency at
		// WEEK_FREQUENCY.
		Setting.setAutoNotificationFrequency(DAY);
		assertEquals(mApp.getString(R.string.auto_notification_day_content), alarm());
		Setting.setAutoNotificationTime(now - 3 * DAY - HOUR);
		assertEquals(mApp.getString(R.string.auto_notification_three_days_content), alarm());
		Setting.setAutoNotificationTime(now - 7 * DAY - HOUR);
		assertEquals(mApp.getString(R.string.auto_notification_week_content), alarm());
		assertEquals(AutoNotificationBroadcastReceiver.WEEK_FREQUENCY, Setting.getAutoNotificationFrequency());

		// a new memo starts the count again from a day
		Setting.setAutoNotificationTime(now - 7 * DAY - HOUR);
		// The memo is dated now, later than the last notification time.
		TestUtils.db().insetMemo(new Memo("today", new Date(), null, null, null));
		assertNull(alarm());
		assertEquals(DAY, Setting.getAutoNotificationFrequency());
	}
}
