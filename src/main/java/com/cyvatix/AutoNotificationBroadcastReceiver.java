/*
 * Decides, on each received broadcast, whether to post a reminder notification that opens the
 * memo-creation screen. The baseline time and the interval are kept in Setting. Opening the app or
 * adding a memo after the baseline moves the baseline forward and resets the interval to one day.
 * Once the interval has passed, the reminder is posted only between 07:00 and 23:00; outside that
 * window isShowTime lengthens the stored interval instead. After posting, the baseline becomes now
 * and the interval climbs from one day to three days to a week, then stays at a week.
 */
package com.cyvatix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.ThemeUtils;

import java.util.Calendar;
import java.util.Date;

public class AutoNotificationBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Fixed id, so each new reminder replaces the one still shown instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 101;
	/**
	 * 24 * 60 * 60 * 1000; every interval below is a whole-day multiple of it.
	 */
	public static final long MILLSECOND_PER_DAY = 86400000L;
	public static final long DAY_FREQUENCY = MILLSECOND_PER_DAY;
	/**
	 * The three frequencies form the ladder day, three days, week. The message text is chosen by
	 * the step of the ladder that the frequency falls in.
	 */
	public static final long THREE_DAYS_FREQUENCY = MILLSECOND_PER_DAY*3;
	public static final long WEEK_FREQUENCY = MILLSECOND_PER_DAY*7;

	/**
	 * Does the whole check on the broadcast thread; nothing is scheduled or returned here.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		checkNeedPopupNotification(context);
	}
	
	// 检查计算自动提醒时间
	private void checkNeedPopupNotification(Context context) {
		// Both timestamps are epoch milliseconds read from Setting.
		long lastNotificationTime = Setting.getAutoNotificationTime();
		Log.v("lastNotificationTime", String.valueOf(lastNotificationTime));
		
		long lastOpenAppTime = Setting.getLastOpenAppTime();
		Log.v("lastOpenAppTime", String.valueOf(lastOpenAppTime));
		// 首先处理当自动提醒设置时间之后用户进入了程序
		// 假设用户这个时候肯定是知道应用存在的，那么这个时候就重新设置
		// 上次记录记录统计时间
		if (lastOpenAppTime > lastNotificationTime) {
			Setting.setAutoNotificationTime(lastOpenAppTime);
			Setting.setAutoNotificationFrequency(DAY_FREQUENCY);
			// Keeps the local copy in step so the memo comparison below measures against the new
			// baseline.
			lastNotificationTime = lastOpenAppTime;
		}
		
		DatabaseHelper dbHelper =  DatabaseHelper.getInstance(context);
		
		// 检查最新的新建备忘录时间，如果存在新建备忘录在
		// 上次统计时间之后，则重新设置最近备忘录时
		// 间
		Date newestMemoDate;
		// Stays 0 when there is no memo, so the comparison below fails for any non-negative
		// baseline.
		long newestMemoDateLong = 0;
		Memo newestMemo = dbHelper.getNewestMemo(false);
		if (newestMemo != null) {
			newestMemoDate = newestMemo.getAdddate();
			newestMemoDateLong = newestMemoDate.getTime();
		}
		Log.v("newestMemoDateLong", String.valueOf(newestMemoDateLong));
		if (newestMemoDateLong > lastNotificationTime) {
			Setting.setAutoNotificationTime(newestMemoDateLong);
			Setting.setAutoNotificationFrequency(DAY_FREQUENCY);
		}
		
		// Re-read because either branch above may have moved the baseline.
		lastNotificationTime = Setting.getAutoNotificationTime();
		Calendar nowDate = Calendar.getInstance();
		long nowDateLong = nowDate.getTimeInMillis();
		long timeDiff = nowDateLong - lastNotificationTime;
		long frequency = Setting.getAutoNotificationFrequency();
		Log.v("frequency", String.valueOf(frequency));
		// Example: with a baseline at noon on day 0 and a three-day interval, a check at noon on
		// day 2 sees two days elapsed, which is less than three, and returns early.
		if (timeDiff < frequency) {
			return;
		}
		
		// When false, isShowTime has already stretched the stored interval, so the next check
		// after 07:00 passes the elapsed test again.
		boolean isShowNotificationTime = isShowTime(frequency);
		if (!isShowNotificationTime) {
			return;
		}
		
		// The week text is the fallback for intervals of a week or more and for intervals under a
		// day. For example, 1 day plus 17.5 deferred hours still falls in [1 day, 3 days) and gets
		// the day text.
		int contentResouceId = R.string.auto_notification_week_content;
		if (frequency >= DAY_FREQUENCY && frequency < THREE_DAYS_FREQUENCY) {
			contentResouceId = R.string.auto_notification_day_content;
		} else if (frequency >= THREE_DAYS_FREQUENCY && frequency < WEEK_FREQUENCY) {
			contentResouceId = R.string.auto_notification_three_days_content;
		}
		String content = context.getString(contentResouceId);
		String title = context.getString(R.string.auto_notification_title);
	     
		// The large icon is decoded from the same resource as the small icon.
		NotificationCompat.Builder mBuilder =
			new NotificationCompat.Builder(context)
		       .setSmallIcon(ThemeUtils.getAppIcon())
		       .setLargeIcon(
		    		   BitmapFactory.decodeResource(context.getResources(),  
		    		                                    ThemeUtils.getAppIcon())) 
		       .setContentTitle(title)
		       .setContentText(content);
		
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// 设置激活App
		Intent targetIntent = new Intent(context, CreateMemosActivity.class);
		targetIntent.putExtra("com.cyvatix.CreateMemoActivity.mode", MemosFactoryActivity.MODE_CREATE);
		targetIntent.putExtra(
				"com.cyvatix.CreateMemoActivity.isOpenFromWidget", true);

		// Adds the parent activities declared for MainActivity, then the target on top, so Back
		// from the create screen walks that chain.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(targetIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		Notification notification = mBuilder.build();
		// Lights on, alert repeating until the user responds, and removal when tapped.
		notification.flags |= (Notification.FLAG_SHOW_LIGHTS
				| Notification.FLAG_INSISTENT
				| Notification.FLAG_AUTO_CANCEL);
		
		mNotificationManager.notify(NOTIFICATION_ID, notification);
		
		// 如果提醒成功，则计算下一次提醒的时间
		// 一般情况下
		// 一天-》三天-》一周
		Calendar currentCalendar = Calendar.getInstance();
		// The interval counts from the moment of posting, not from the old baseline.
		Setting.setAutoNotificationTime(currentCalendar.getTimeInMillis());
		frequency = Setting.getAutoNotificationFrequency();
		// Example: a day or any deferred value below three days becomes three days, three days or
		// more becomes a week, and a week stays a week.
		if (frequency >= WEEK_FREQUENCY) {
			Setting.setAutoNotificationFrequency(WEEK_FREQUENCY);
		} else if (frequency >= THREE_DAYS_FREQUENCY) {
			Setting.setAutoNotificationFrequency(WEEK_FREQUENCY);
		} else if (frequency >= DAY_FREQUENCY) {
			Setting.setAutoNotificationFrequency(THREE_DAYS_FREQUENCY);
		}
	}

	/**
	 * 当前提醒时间是否为早上7点到晚上11点之间
	 * 不在此时间段时，把提醒频率延后到21点
	 */
	private boolean isShowTime(long lastFrequencyTimeDiff) {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (hour >= 7 && hour < 23) {
			return true;
		}
		long timeDiff = 0;
		Calendar dateNow = Calendar.getInstance();
		if (hour < 7) {
			// Example: at 03:30 this gives 18 hours, and the lines below subtract 30 minutes, so
			// the interval grows by 17.5 hours, reaching 21:00 today. At 23:15 it gives 22 hours
			// minus 15 minutes, reaching 21:00 tomorrow. The largest value, 22 hours in
			// milliseconds, fits in an int.
			timeDiff = (21 - hour) * 60 * 60 * 1000;
		} else if (hour >= 23) {
			timeDiff = (21 - hour + 24) * 60 * 60 * 1000;
		}
		timeDiff -= dateNow.get(Calendar.MINUTE) * 60 * 1000;
		timeDiff -= dateNow.get(Calendar.SECOND) * 1000;
		timeDiff -= dateNow.get(Calendar.MILLISECOND);
		// The offset is added to the interval, not the baseline, so the elapsed check in the
		// caller passes only once that extra time has also gone by.
		Setting.setAutoNotificationFrequency(lastFrequencyTimeDiff + timeDiff);
		return false;
	}
}
