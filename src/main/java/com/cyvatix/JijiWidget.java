/*
 * Builds the home-screen widget each time the system asks for an update. It has two buttons that
 * open the memo creation screen in camera mode or create mode, today's date, and a prompt that
 * depends on how many days have passed since the newest memo. The same RemoteViews is pushed to
 * all widget ids after each change, so the final push carries every setting.
 */
package com.cyvatix;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.db.Memo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JijiWidget extends AppWidgetProvider {

	public static final String TAG = "JijiWidget";
	/**
	 * Rebuilt on every update and set to null when widgets are deleted.
	 */
	public RemoteViews mRemoteViews;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	/*
	 * 系统调用该方法刷新广播
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(JijiApp.getContext());
		mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		Intent cameraIntent = new Intent(context, CreateMemosActivity.class);
		cameraIntent.putExtra("com.cyvatix.CreateMemoActivity.mode", MemosFactoryActivity.MODE_FROM_CAMERA);
		cameraIntent.putExtra("com.cyvatix.CreateMemoActivity.isOpenFromWidget", true);
		// Request codes 0 and 1 keep the two PendingIntents apart, because the intents differ only
		// in extras, which PendingIntent matching ignores; FLAG_CANCEL_CURRENT replaces any
		// earlier one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, cameraIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.widget1_create_camera, pendingIntent);
		appWidgetManager.updateAppWidget(appWidgetIds, mRemoteViews);
		Intent cretaeNoteIntent = new Intent(context, CreateMemosActivity.class);
		cretaeNoteIntent.putExtra("com.cyvatix.CreateMemoActivity.mode", MemosFactoryActivity.MODE_CREATE);
		cretaeNoteIntent.putExtra("com.cyvatix.CreateMemoActivity.isOpenFromWidget", true);
		PendingIntent cretaeNotePendingIntent = PendingIntent.getActivity(context, 1, cretaeNoteIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.widget1_create_note, cretaeNotePendingIntent);
		appWidgetManager.updateAppWidget(appWidgetIds, mRemoteViews);
		// Fixed pattern with CJK year, month and day markers.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
		long currentTimeMillis = System.currentTimeMillis();
		Date curDate = new Date(currentTimeMillis);
		String str = formatter.format(curDate);
		mRemoteViews.setTextViewText(R.id.widget1_bottom_datetime, str);
		appWidgetManager.updateAppWidget(appWidgetIds, mRemoteViews);
		// Default prompt, which is kept when there is no memo.
		String noticeText = context.getString(R.string.widget_notice_do_you_want_record_something);
		Memo memo = dbHelper.getNewestMemo(true);
		if (memo != null) {
			long newestMemoDateLong = memo.getAdddate().getTime();
			// Whole days by integer division, so 80 hours gives 3 and 2.9 days gives 2.
			long daysNotCteateMemo = (curDate.getTime() - newestMemoDateLong) / (1000 * 60 * 60 * 24);
			// Under 3 days keeps the default prompt, 3 to 7 days shows the count, and more than 7
			// shows "N" instead of a number.
			if (daysNotCteateMemo < 3) {
				noticeText = context.getString(R.string.widget_notice_do_you_want_record_something);
			} else if (daysNotCteateMemo <= 7) {
				noticeText = context.getString(R.string.widget_notice_n_days_not_create_demo, daysNotCteateMemo);
			} else {
				noticeText = context.getString(R.string.widget_notice_n_days_not_create_demo, "N");
			}
		}
		mRemoteViews.setTextViewText(R.id.widget1_create_note, noticeText);
		appWidgetManager.updateAppWidget(appWidgetIds, mRemoteViews);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		mRemoteViews = null;
	}

}
