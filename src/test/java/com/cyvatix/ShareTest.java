/*
 * Robolectric tests of sharing memos and recommended notes to WeChat, Sina Weibo and Tencent
 * Weibo, of binding and unbinding the Weibo accounts, and of a memo's comment list. Before each
 * test the diary is emptied, both Weibo tokens are cleared and the server and card are set up.
 * Tests start screens from captured intents, pick share-dialog rows by their text, and check what
 * the SDK classes recorded, such as the last WeChat request and the Weibo posts, and what the
 * server's share pages return. rows and comment are also used by RecommendTest.
 */
package com.cyvatix;

import static com.cyvatix.MemoTest.home;
import static com.cyvatix.MemoTest.next;
import static com.cyvatix.StartTest.shows;
import static com.cyvatix.TestUtils.db;
import static com.cyvatix.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.db.Weibo_comment;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.share.WeiboTencAccessToken;
import com.cyvatix.utils.AsyncUtils;
import com.cyvatix.utils.FileUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.CommentsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/** Sharing a memo to WeChat and Weibo, the Weibo accounts, a memo's comments. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Before
	public void clean() throws Exception {
		// Clearing both tokens makes every test start with no Weibo account bound, which the
		// sign-in flows depend on.
		TestUtils.emptyDiary();
		Setting.clearSinaWeiboAccessToken();
		Setting.clearTencWeiboAccessToken();
		TestUtils.serverAndCard();
	}

	/** The text view under the view that shows the text, or null. */
	static TextView find(View view, String text) {
		// Searches depth first, checking the view itself before its children in order; once a
		// match is found, found is kept and later children are no longer searched.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		TextView found = null;
		// The loop only runs for view groups, so a plain view that does not match gives null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found = found != null ? found : find(((ViewGroup) view).getChildAt(i), text);
		}
		return found;
	}

	static Memo memo(String content) {
		// The memo gets owner "0" and a fresh UUID, and is stored in the local database.
		Memo memo = new Memo(content, new Date(), "", "", "", "0", AsyncUtils.generateUuid());
		db().insetMemo(memo);
		return memo;
	}

	static void installWeChat() {
		// Registering a package named com.tencent.mm with the shadow package manager makes WeChat
		// count as installed.
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		weChat.applicationInfo = new ApplicationInfo();
		weChat.applicationInfo.packageName = "com.tencent.mm";
		shadowOf(JijiApp.getContext().getPackageManager()).installPackage(weChat);
	}

	static String get(String url) throws Exception {
		// Fails with the URL as the message unless the response is 200, then reads the body as
		// UTF-8.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, 200, connection.getResponseCode());
		return new String(connection.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Clicks the row of the share dialog that shows the text. */
	static void shareTo(int textId) {
		// Finds the row in the latest dialog's decor view by the string's text; a row that is not
		// there gives null, and the click then throws.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), JijiApp.getContext().getString(textId)).performClick();
	}

	@Test
	public void shareAnUnsyncedMemoAndItsPhotoToWeChat() throws Exception {
		String email = RecommendTest.signIn().getEmail();
		installWeChat();
		String photo = DaysTest.photo("2024.05/1714550400000@2024.05.01.jpg");
		MemoTest.jpeg(new File(FileUtils.getThumbsPath() + photo));
		Memo memo = new Memo("Tea in the garden", new Date(), "", "", photo, email, AsyncUtils.generateUuid());
		db().insetMemo(memo);
		// The last request is saved so the wait below can tell, by identity, that a new one was
		// sent.
		BaseReq before = WXAPIFactory.getLastSentReq();

		DaysMemoActivity detail = DaysTest.detail(memo);
		detail.findViewById(R.id.memo_item_share).performClick();
		shareTo(R.string.share_wechat);
		waitFor(() -> WXAPIFactory.getLastSentReq() != before);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastSentReq();
		// Shared to a WeChat chat with the memo text as the description.
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("Tea in the garden", req.message.description);
		String url = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
		// The link is the server's share page for the memo's UUID, so the unsynced memo must have
		// reached the server during the share.
		assertEquals(System.getProperty("jiji.server") + "/notesapi/share/share_note?nid=" + memo.getUuid() + "&platform=1", url);
		String page = get(url);
		assertTrue(page.contains("Tea in the garden"));
		// Ten is the length of the img src text with its opening quote, so the substring starts at
		// the image URL, which ends at the next quote; loading it checks that the photo was
		// uploaded as well.
		String img = page.substring(page.indexOf("<img src=\"") + 10);
		get(img.substring(0, img.indexOf('"')));
	}

	@Test
	public void shareAMemoToTencentWeiboWithItsLongWeiboImageAndKeepThePostId() throws Exception {
		// A bound Tencent account whose user name is mei.
		Setting.saveTencOauth(new WeiboTencAccessToken("tok", "604800", "OPENID", "OPENKEY", "mei"));
		Memo memo = new Memo("A walk by the river", new Date(), "", "", DaysTest.photo("2024.03/1709283600000@2024.03.01.jpg"));
		db().insetMemo(memo);
		// A Sina post key already recorded for the memo, used to check that the Tencent share
		// keeps it.
		Memo_weibo sina = new Memo_weibo(memo.getId(), "");
		sina.setWeiboSinaKey("123");
		db().getMemoWeiboDao().create(sina);
		// as the memo detail's share menu starts it, for Tencent
		Intent intent = new Intent(JijiApp.getContext(), WeiboShareActivity.class)
				.putExtra("com.cyvatix.weibo.memoid", memo.getId()).putExtra("com.cyvatix.weibo.type", 0);
		WeiboShareActivity share = Robolectric.buildActivity(WeiboShareActivity.class, intent).setup().get();
		assertEquals("A walk by the river" + share.getString(R.string.weibo_share_title_extra),
				((EditText) share.findViewById(R.id.weibo_share_content)).getText().toString());
		// The long-Weibo image is rendered to a cache file 435 pixels wide when the screen opens.
		assertEquals(435, BitmapFactory.decodeFile("/sdcard/5jiji/WeiboCache.jpg").getWidth());

		((EditText) share.findViewById(R.id.weibo_share_content)).setText("By the river");
		// Sending finishes the screen at once; the post itself happens on a worker thread, and the
		// success toast confirms it.
		share.shareSend(null);
		assertTrue(share.isFinishing());
		AccountTest.untilToast(R.string.weibo_long_weibo_async_tenc_success);
		// the thread keeps it through a database helper of its own
		Memo_weibo weibo = new DatabaseHelper(JijiApp.getContext()).getWeiboByMemoId(String.valueOf(memo.getId()));
		weibo.weiboFromString();
		String post = TAPI.getPosts().get(TAPI.getPosts().size() - 1);
		// The Tencent key stored is the id of the last post TAPI recorded, the Sina key is
		// unchanged, and the post carries the edited text.
		assertEquals(new JSONObject(post).getString("id"), weibo.getWeiboTencentKey());
		assertEquals("123", weibo.getWeiboSinaKey());
		assertEquals("By the river", new JSONObject(post).getString("text"));
	}

	@Test
	public void bindSinaAndTencentOnTheAccountScreenFollowTheAppAndUnbind() throws Exception {
		// Logs are cleared so that the attention thread's log line can be found by its tag.
		ShadowLog.clear();
		Memo memo = memo("Fog on the lake");
		WeiboShareActivity share = Robolectric.buildActivity(WeiboShareActivity.class, new Intent(JijiApp.getContext(), WeiboShareActivity.class)
				.putExtra("com.cyvatix.weibo.memoid", memo.getId()).putExtra("com.cyvatix.weibo.type", 1)).setup().get();
		// sending without a Sina account opens the account screen
		share.shareSend(null);
		// The account screen lists Sina first and Tencent second, and both start unbound.
		WeiboAccountActivity account = Robolectric.buildActivity(WeiboAccountActivity.class, next(share)).setup().get();
		ViewGroup rows = (ViewGroup) account.findViewById(R.id.weibo_account_list);
		View sina = rows.getChildAt(0);
		View tenc = rows.getChildAt(1);
		String none = account.getString(R.string.weibo_status_no_auth);
		assertTrue(shows(sina, none) && shows(tenc, none));

		((CheckBox) account.findViewById(R.id.weibo_attention)).setChecked(true);
		sina.performClick();
		waitFor(() -> !Setting.readSinaWeiboUser().isEmpty() && shows(sina, Setting.readSinaWeiboUser()));
		assertTrue(Setting.readSinaWeiboAccessToken().isSessionValid());
		waitFor(() -> !ShadowLog.getLogsForTag("WeiboAttentionThread").isEmpty());
		assertTrue(ShadowLog.getLogsForTag("WeiboAttentionThread").get(0).msg.startsWith("Sina attention: "));

		// Tencent signs in on its own page, then the user's name is asked for
		((CheckBox) account.findViewById(R.id.weibo_attention)).setChecked(false);
		// Tencent's row opens its OAuth page. Its result is handed back, and then the token
		// becomes valid and the row names the user.
		tenc.performClick();
		Intent oauth = next(account);
		OAuthV2AuthorizeWebView page = Robolectric.buildActivity(OAuthV2AuthorizeWebView.class, oauth).setup().get();
		shadowOf(account).receiveResult(oauth, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		waitFor(() -> Setting.readTencAccessToken().isSessionValid());
		assertTrue(shows(tenc, Setting.readTencAccessToken().getUserName()));
		// Binding from the account screen does not close it.
		assertFalse(account.isFinishing());

		// a bound row asks before it unbinds
		sina.performClick();
		// Confirming with OK unbinds Sina alone; the row shows no account again and Tencent stays
		// bound.
		MemoTest.ok(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(Setting.readSinaWeiboAccessToken().isSessionValid());
		assertTrue(shows(sina, none));
		assertTrue(Setting.readTencAccessToken().isSessionValid());
	}

	/** The comments the list shows, as text. */
	static Set<String> texts(ListView list) {
		// Header and footer positions are skipped; a set is used so that the order of the comments
		// does not matter.
		Set<String> texts = new HashSet<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			texts.add(((Weibo_comment) list.getAdapter().getItem(i)).getCommentscontent());
		}
		return texts;
	}

	@Test
	public void aMemosCommentsAreFetchedFromWeiboAndTheAppCachedAndRepliedTo() throws Exception {
		// A signed-in app user and a bound Sina token, as the comment screen needs both sources.
		AsyncUser user = new AsyncUser("Mei", "secret", "mei@example.com", "", "", 7);
		user.setTokenString("t");
		user.setExpireTime(System.currentTimeMillis() / 1000 + 3600);
		Setting.setAsyncUserCache(user);
		Setting.keepSinaWeiboAccessToken(new Oauth2AccessToken("42.sina", "3600"), "42");
		Memo memo = memo("Lunch with Ann");
		Memo_weibo weibo = new Memo_weibo(memo.getId(), "");
		// nanoTime gives the post key a value not used before, so the comment lands on a post of
		// its own.
		weibo.setWeiboSinaKey(String.valueOf(System.nanoTime()));
		db().getMemoWeiboDao().create(weibo);
		// someone comments on the memo's Sina post
		CountDownLatch done = new CountDownLatch(1);
		// Another Sina account comments on the memo's post; the latch holds the test until the
		// call reports completion.
		new CommentsAPI(new Oauth2AccessToken("9.sina", "3600")).create("Looks tasty", Long.parseLong(weibo.getWeiboSinaKey()), false,
				new RequestListener() {
					public void onComplete(String response) { done.countDown(); }
					public void onIOException(IOException e) {}
					public void onError(WeiboException e) {}
				});
		done.await();

		Intent intent = new Intent(JijiApp.getContext(), CommentsActivity.class)
				.putExtra(CommentsActivity.KEY_TYPE, CommentsActivity.KEY_TYPE_MEMO)
				.putExtra(CommentsActivity.KEY_MEMO_UUID, memo.getUuid()).putExtra(CommentsActivity.KEY_MEMO_ID, (int) memo.getId());
		CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
		ListView list = (ListView) comments.findViewById(R.id.comments_list);
		// The list fetches the Sina comment, and its row shows weibo9.
		waitFor(() -> rows(list) == 1);
		assertTrue(shows(list.getAdapter().getView(list.getHeaderViewsCount(), null, list), "weibo9"));

		// a tap on the Sina comment replies on Sina; the button adds the app's own comment
		int first = list.getHeaderViewsCount();
		// Tapping the Sina comment opens the writing screen in mode 11, which replies on Sina; the
		// right navigation button then opens it for an app comment.
		list.performItemClick(list.getAdapter().getView(first, null, list), first, 0);
		Intent reply = next(comments);
		assertEquals(11, reply.getIntExtra(WeiboCommentActivity.WEIBO_COMMENT_MODE, 0));
		comment(reply, "It was");
		comments.findViewById(R.id.nav_right_image_btn).performClick();
		comment(next(comments), "Next time with me");
		// A pull-to-refresh reloads the list, after which the Sina comment, the reply and the app
		// comment all show.
		pullToRefresh(list);
		waitFor(() -> rows(list) == 3);
		assertEquals(new HashSet<String>(Arrays.asList("Looks tasty", "It was", "Next time with me")), texts(list));
		// the pull view around the list has no footer to reset
		((com.cyvatix.views.CommonPullRefreshView) list.getParent()).onFooterRefreshComplete();
		assertEquals(3, rows(list));

		// the comments are kept, and shown again at once, newest first
		assertEquals(3, db().getWeiboCommentDao().queryForAll().size());
		CommentsActivity again = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		ListView cached = (ListView) again.findViewById(R.id.comments_list);
		assertEquals(3, rows(cached));
		assertEquals("Next time with me", ((Weibo_comment) cached.getAdapter().getItem(cached.getHeaderViewsCount())).getCommentscontent());
	}

	/**
	 * The number of data rows, leaving out the header and footer views.
	 */
	static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static void pullToRefresh(ListView list) {
		((com.cyvatix.views.CommonPullRefreshListView) list).setRefreshing();
	}

	/** Writes and sends a comment on the screen the intent opens. */
	static WeiboCommentActivity comment(Intent intent, String text) throws Exception {
		// Opens the writing screen the intent names, sends the text and waits until it finishes;
		// it is returned so its result can be passed on.
		assertEquals(WeiboCommentActivity.class.getName(), intent.getComponent().getClassName());
		WeiboCommentActivity write = Robolectric.buildActivity(WeiboCommentActivity.class, intent).setup().get();
		((EditText) write.findViewById(R.id.weibo_comment_content)).setText(text);
		write.sendComment(null);
		waitFor(() -> write.isFinishing());
		return write;
	}

	@Test
	public void sharingAMemoToSinaSignsInFirstThenPostsTheLongWeiboWithTheShareLink() throws Exception {
		// Sharing to Sina with no bound account starts the account screen. After its result the
		// auth toast shows and a user is saved, and a second share then posts.
		String email = RecommendTest.signIn().getEmail();
		Memo memo = new Memo("Snow at last", new Date(), "", "", "", email, AsyncUtils.generateUuid());
		db().insetMemo(memo);
		DaysMemoActivity detail = DaysTest.detail(memo);
		detail.findViewById(R.id.memo_item_share).performClick();
		shareTo(R.string.share_sina);
		Intent signIn = next(detail);
		assertEquals(WeiboAccountActivity.class.getName(), signIn.getComponent().getClassName());
		WeiboAccountActivity account = Robolectric.buildActivity(WeiboAccountActivity.class, signIn).setup().get();
		ShadowLooper.idleMainLooper();
		shadowOf(detail).receiveResult(signIn, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
		AccountTest.untilToast(R.string.weibo_auth_success);
		assertFalse(Setting.readSinaWeiboUser().isEmpty());

		// The post count is taken before the share so that the new post can be read by its index.
		int posts = StatusesAPI.getPosts().size();
		shareTo(R.string.share_sina);
		AccountTest.untilToast(R.string.weibo_share_success);
		JSONObject post = new JSONObject(StatusesAPI.getPosts().get(posts));
		// The text is the prefix, the memo content, the share URL with the UUID and platform=0, a
		// space and the suffix; a picture of non-zero size is attached.
		assertEquals(detail.getString(R.string.weibo_share_title_pre_extra) + "Snow at last" + RecommendNotesDetailActivity.SHARE_NOTE_URL
				+ memo.getUuid() + "&platform=0 " + detail.getString(R.string.weibo_share_title_simple_extra), post.getString("text"));
		assertTrue(post.getLong("pic_size") > 0);
	}

	@Test
	public void aRecommendedNoteGoesToTheWeChatTimelineOnlyWithWeChatInstalled() throws Exception {
		String nid = RecommendTest.recommend(RecommendTest.signIn(), "Stars over the hill", "");
		RecommendNotesDetailActivity detail = RecommendTest.openFirst(home(), nid);
		BaseReq before = WXAPIFactory.getLastSentReq();
		detail.shareNotes(null);
		shareTo(R.string.share_wechat_circle);
		// Without WeChat installed the app only shows a toast and sends no request.
		assertEquals(detail.getString(R.string.wechat_not_installed), ShadowToast.getTextOfLatestToast());
		assertTrue(before == WXAPIFactory.getLastSentReq());

		installWeChat();
		detail.shareNotes(null);
		shareTo(R.string.share_wechat_circle);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastSentReq();
		// Shared to the WeChat timeline with the note text as the title, linking to the note's
		// share page, which must load and show it.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("Stars over the hill", req.message.title);
		String url = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
		assertEquals(RecommendNotesDetailActivity.SHARE_NOTE_URL + nid + "&platform=2", url);
		assertTrue(get(url).contains("Stars over the hill"));
	}
}
