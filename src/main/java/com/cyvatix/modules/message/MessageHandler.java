/*
 * A Handler bound to the main looper, so messages sent from any thread are handled on the UI
 * thread. An MSG_NEW_MESSAGE message turns its arg1 into a notification. Tapping it opens the
 * message list, marked as opened from a notification.
 */
package com.cyvatix.modules.message;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.cyvatix.MessageListActivity;
import com.cyvatix.R;
import com.cyvatix.utils.ThemeUtils;

/**
 * 在主线程上处理推送带来的新消息：显示通知，点击后打开消息列表。
 */
public class MessageHandler extends Handler {

	// arg1 carries the unread count
	public static final int MSG_NEW_MESSAGE = 1;

	/**
	 * A fixed id, so each new notification replaces the previous one instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 200;

	private Context mContext;

	public MessageHandler(Context context) {
		// The main looper, not the caller's, so worker threads can create and use this handler
		// without a looper of their own.
		super(Looper.getMainLooper());
		mContext = context;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == MSG_NEW_MESSAGE) {
			showNotification(msg.arg1);
		}
	}

	private void showNotification(int unreadCount) {
		Intent intent = new Intent(mContext, MessageListActivity.class);
		intent.putExtra(MessageListActivity.MESSAGE_FROM, MessageListActivity.MESSAGE_FROM_NOTIFICATION);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
		// extras. FLAG_IMMUTABLE stops receivers from changing the intent.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(ThemeUtils.getAppIcon())
				.setContentTitle(mContext.getString(R.string.message_notification_title))
				.setContentText(mContext.getString(R.string.message_notification_content, unreadCount))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
