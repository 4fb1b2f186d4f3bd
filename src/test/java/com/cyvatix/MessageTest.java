/*
 * Runs the push and message flows against the test server: users sign up, log in, recommend a note
 * and have other users favour it, which creates the messages checked here. favouredByAnother
 * switches the cached user for a direct run of the favour thread and restores it afterwards, so
 * the test keeps acting as the original user. Polling waits cover the asynchronous parts: device
 * binding, notifications and list pages.
 */
package com.cyvatix;

import static com.cyvatix.ShareTest.rows;
import static com.cyvatix.TestUtils.server;
import static com.cyvatix.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.message.MessageHandler;
import com.cyvatix.threads.RecommendNotesFavorThread;
import com.cyvatix.views.CommonPullRefreshListView;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/** Push and the messages about one's recommended notes. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	@Before
	public void startServer() throws Exception {
		// Prepares the test server before each test through TestUtils.
		TestUtils.serverAndCard();
	}

	/** Another user favours the note, as the note's page does. */
	static void favouredByAnother(String nid) {
		// Saves the signed-in user so it can be restored after signing in as someone else.
		AsyncUser me = Setting.getAsyncUserCache();
		RecommendTest.signIn();
		// run executes the favour on this thread, so the server has it before the method returns.
		new RecommendNotesFavorThread(nid).run();
		Setting.setAsyncUserCache(me);
	}

	@Test
	public void pushBindsTheDeviceAndAMessageNotifiesTheUnreadCountUntilLogout() throws Exception {
		final String email = AccountTest.newEmail();
		AsyncUser amy = AccountTest.signUp(email, "secret1");
		JijiApp.getInstance().doAsyncLogin(amy);
		// Logging in binds the device for push on the server; the wait ends once the bound value
		// is non-empty.
		waitFor(() -> server().boundDevice(email).length() > 0);
		favouredByAnother(RecommendTest.recommend(amy, "A walk", ""));

		// Broadcasts a push message to the app's own receiver, as the push SDK would deliver it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage("news")));
		final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).getNotification(MessageHandler.NOTIFICATION_ID) != null);
		// One favour yields one unread message.
		assertEquals(1, Setting.getAsyncUserCache().getUnReadMessageCount());
		Notification shown = shadowOf(notifications).getNotification(MessageHandler.NOTIFICATION_ID);
		// Tapping the notification must open the message list, marked as coming from a
		// notification.
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MessageListActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(MessageListActivity.MESSAGE_FROM_NOTIFICATION, opens.getIntExtra(MessageListActivity.MESSAGE_FROM, 0));

		// Logout unbinds the device, which the server shows as an empty binding.
		JijiApp.getInstance().doAsyncLogout();
		waitFor(() -> server().boundDevice(email).isEmpty());
	}

	@Test
	public void theMessagesListPagesAndATapOpensTheNote() throws Exception {
		AsyncUser amy = AccountTest.signUp(AccountTest.newEmail(), "secret1");
		JijiApp.getInstance().doAsyncLogin(amy);
		String nid = RecommendTest.recommend(amy, "A walk", "");
		// Twelve favours give twelve messages, more than one page of ten.
		for (int i = 0; i < 12; i++) {
			favouredByAnother(nid);
		}
		final MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		final CommonPullRefreshListView list = (CommonPullRefreshListView) screen.findViewById(R.id.message_list);
		// pageNum reaching 1 marks the first page as loaded.
		waitFor(() -> screen.pageNum == 1);
		assertEquals(10, rows(list));
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertNotEquals("", ((TextView) row.findViewById(R.id.message_content)).getText().toString());
		// scrolled to the end of the list: the footer loads the next page
		list.onScroll(list, 1, list.getCount() - 1, list.getCount());
		// The next page adds the last two rows: 10 plus 2 makes 12.
		waitFor(() -> rows(list) == 12);

		// Taps the first data row after the header views; the opened note is placed first in the
		// app's recommended-notes vector.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(RecommendNotesDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(nid, JijiApp.getInstance().getRecommendNotesVector().get(0).getNid());
		assertNotNull(JijiApp.getInstance().getRecommendNotesVector().get(0).getTitle());
	}
}
