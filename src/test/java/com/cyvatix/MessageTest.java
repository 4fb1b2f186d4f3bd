package com.cyvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.HeaderViewListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.async.AsyncNotesRequest;
import com.cyvatix.modules.message.MessageHandler;
import com.cyvatix.threads.RecommendNotesFavorThread;
import com.cyvatix.utils.AsyncUtils;
import com.cyvatix.views.CommonPullRefreshListView;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.concurrent.Callable;

import server.JijiServer;

/** Jobs 24 and 25: push and the messages about one's recommended notes. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	static JijiServer server;

	@Before
	public void startServer() throws Exception {
		server = JijiServer.start(Integer.getInteger("jiji.port"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A note that the user synced, which the editors then recommend (the app has no way to). */
	static String recommendedNote(AsyncUser user) {
		String nid = AsyncUtils.generateUuid();
		AsyncNotesRequest put = new AsyncNotesRequest(AsyncNotesRequest.OPERATION_TYPE_UPDATE);
		put.setUpdateOptParams(user.getUserId(), user.getTokenString(), 0, "[{\"nid\":\"" + nid
				+ "\",\"content\":\"A walk\",\"title\":\"Walk\",\"mood\":\"4\",\"weather\":\"0\",\"create_time\":\"0\","
				+ "\"update_time\":\"0\",\"lid\":\"\",\"tas\":\"\",\"photos\":[\"\"],\"social\":{}}]");
		put.analyticsResponse();
		assertEquals(0, put.getStatusCode());
		server.recommend(nid);
		return nid;
	}

	/** Another user favours the note, as the note's page does. */
	static void favouredByAnother(String nid) {
		AsyncUser me = Setting.getAsyncUserCache();
		Setting.setAsyncUserCache(AccountTest.signUp(AccountTest.newEmail(), "secret1"));
		new RecommendNotesFavorThread(nid).run();
		Setting.setAsyncUserCache(me);
	}

	@Test
	public void pushBindsTheDeviceAndAMessageNotifiesTheUnreadCountUntilLogout() throws Exception {
		final String email = AccountTest.newEmail();
		AsyncUser amy = AccountTest.signUp(email, "secret1");
		JijiApp.getInstance().doAsyncLogin(amy);
		AccountTest.until(new Callable<Boolean>() {
			public Boolean call() {
				return server.boundDevice(email).length() > 0;
			}
		});
		favouredByAnother(recommendedNote(amy));

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage("news")));
		final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		AccountTest.until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications).getNotification(MessageHandler.NOTIFICATION_ID) != null;
			}
		});
		assertEquals(1, Setting.getAsyncUserCache().getUnReadMessageCount());
		Notification shown = shadowOf(notifications).getNotification(MessageHandler.NOTIFICATION_ID);
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MessageListActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(MessageListActivity.MESSAGE_FROM_NOTIFICATION, opens.getIntExtra(MessageListActivity.MESSAGE_FROM, 0));

		JijiApp.getInstance().doAsyncLogout();
		AccountTest.until(new Callable<Boolean>() {
			public Boolean call() {
				return server.boundDevice(email).isEmpty();
			}
		});
	}

	@Test
	public void theMessagesListPagesAndATapOpensTheNote() throws Exception {
		AsyncUser amy = AccountTest.signUp(AccountTest.newEmail(), "secret1");
		JijiApp.getInstance().doAsyncLogin(amy);
		String nid = recommendedNote(amy);
		for (int i = 0; i < 12; i++) {
			favouredByAnother(nid);
		}
		final MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		final CommonPullRefreshListView list = (CommonPullRefreshListView) screen.findViewById(R.id.message_list);
		AccountTest.until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.pageNum == 1;
			}
		});
		assertEquals(10, shown(list));
		// scrolled to the end of the list: the footer loads the next page
		list.onScroll(list, 1, list.getCount() - 1, list.getCount());
		AccountTest.until(new Callable<Boolean>() {
			public Boolean call() {
				return shown(list) == 12;
			}
		});

		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(RecommendNotesDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(nid, JijiApp.getInstance().getRecommendNotesVector().get(0).getNid());
		assertNotNull(JijiApp.getInstance().getRecommendNotesVector().get(0).getTitle());
	}

	static int shown(CommonPullRefreshListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}
}
