/*
 * Robolectric tests of the recommended-notes feed on the home screen, of a note's detail screen
 * with its comments, photo, favours and reports, and of how a super user removes comments and
 * notes. Each test begins from TestUtils' server and card setup and an emptied diary. It then
 * signs accounts up with signIn, has an author share notes through ShareUnAsyncedNoteThread and
 * asks the server to recommend them. The screens are driven by building activities from captured
 * intents and clicking views, while waitFor polls for what worker threads deliver. ShareTest
 * reuses signIn, recommend and openFirst.
 */
package com.cyvatix;

import static com.cyvatix.MemoTest.home;
import static com.cyvatix.MemoTest.next;
import static com.cyvatix.MemoTest.page;
import static com.cyvatix.ShareTest.rows;
import static com.cyvatix.StartTest.shows;
import static com.cyvatix.TestUtils.db;
import static com.cyvatix.TestUtils.server;
import static com.cyvatix.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.RecommendNotes;
import com.cyvatix.models.db.Weibo_comment;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.async.AsyncGetCommentRequest;
import com.cyvatix.modules.async.AsyncRecommendNotesRequest;
import com.cyvatix.modules.async.HttpApiConst;
import com.cyvatix.modules.async.HttpApiPost;
import com.cyvatix.services.CheckUpdateService;
import com.cyvatix.threads.MessageReadCountThread;
import com.cyvatix.threads.ShareUnAsyncedNoteThread;
import com.cyvatix.utils.AsyncUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.views.CommonPullRefreshListView;
import com.cyvatix.views.PhotoGallery;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The recommended notes feed, a note's detail, commenting on it. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {

	/**
	 * Runs before each test: the server and card are set up first and the diary is emptied,
	 * because signIn, recommend and post all talk to that server.
	 */
	@Before
	public void start() throws Exception {
		TestUtils.serverAndCard();
		TestUtils.emptyDiary();
	}

	/** A new account; the app is signed in as it. */
	static AsyncUser signIn() {
		// Signs up an account with a freshly generated email and puts it in Setting's user cache,
		// which the app reads as the current user. Calling it again switches the signed-in user,
		// which is how a test acts in turn as author, commenter, reader or moderator.
		AsyncUser user = AccountTest.signUp(AccountTest.newEmail(), "secret1");
		Setting.setAsyncUserCache(user);
		return user;
	}

	/** The author shares a note (as the app does before sharing it) and the server recommends it. */
	static String recommend(AsyncUser author, String content, String photo) throws Exception {
		// The memo carries the author's email and a new UUID. That UUID is what the note is known
		// by on the server, so it is returned as the nid.
		Memo memo = new Memo(content, new Date(), "", "", photo, author.getEmail(), AsyncUtils.generateUuid());
		db().insetMemo(memo);
		// The extra record, with fixed temper and weather ids, is handed to the share thread
		// together with the memo.
		Memo_extra extra = new Memo_extra();
		extra.setMemoId(memo.getId());
		extra.setTemperId(1);
		extra.setWeatherId(2);
		// The current user is saved and the author is cached for the share, because the thread
		// posts as whoever Setting holds. The reader is restored afterwards so the caller's
		// sign-in is unchanged.
		AsyncUser reader = Setting.getAsyncUserCache();
		Setting.setAsyncUserCache(author);
		// run() rather than start(): the share completes on the test thread, so the note is
		// already on the server when it is recommended. The listener's callbacks are ignored.
		new ShareUnAsyncedNoteThread(memo, extra, new ShareUnAsyncedNoteThread.ShareUnAsyncedNoteListener() {
			public void succeedAsyncedNote() {}
			public void failAsyncPhoto() {}
			public void failAsyncNote() {}
			public void endAsyncNote() {}
		}).run();
		Setting.setAsyncUserCache(reader);
		// Fails the test unless the server reports that the recommendation was made.
		assertTrue(server().recommend(memo.getUuid()));
		return memo.getUuid();
	}

	/** Posts to the server as the user, the way the app's requests do. */
	static String post(AsyncUser user, String api, String... fields) throws Exception {
		// Builds the same kind of request the app sends, to the main API URL plus the api path,
		// carrying the user's id and token as uid and token.
		HttpApiPost post = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + api);
		post.addApiParams("uid", String.valueOf(user.getUserId()));
		post.addApiParams("token", user.getTokenString());
		// fields are read as name/value pairs, two at a time, so they must come in even numbers;
		// an odd count indexes past the end of the array.
		for (int i = 0; i < fields.length; i += 2) {
			post.addApiParams(fields[i], fields[i + 1]);
		}
		// Returns the response body as a string, for callers that want it.
		return EntityUtils.toString(post.postData());
	}

	/**
	 * The feed list lives in the home screen's page at index 2.
	 */
	static CommonPullRefreshListView feed(MainActivity main) {
		return (CommonPullRefreshListView) page(main, 2).getView().findViewById(R.id.recommend_notes_list);
	}

	static RecommendNotes note(ListView list, int row) {
		// Positions are offset by the header views, so row 0 is the first note whatever headers
		// the pull-refresh list adds.
		return (RecommendNotes) list.getAdapter().getItem(list.getHeaderViewsCount() + row);
	}

	static boolean newMark(MainActivity main) {
		// getCompoundDrawables returns left, top, right and bottom in that order, so index 3 is
		// the icon under the tab's label.
		Drawable icon = ((RadioButton) main.findViewById(R.id.radio_button2)).getCompoundDrawables()[3];
		// Robolectric records the resource a drawable was created from; the mark counts as shown
		// when that resource's entry name contains new_recommend.
		return main.getResources().getResourceEntryName(shadowOf(icon).getCreatedFromResId()).contains("new_recommend");
	}

	/**
	 * Twelve notes fill a first page of ten and leave two for the next, newest first: Note 12 is
	 * row 0, and Note 2 and Note 1 end up at rows 10 and 11.
	 */
	@Test
	public void theFeedRefreshesPagesShowsTheMessagesRowAndTheHomeTabMarksNewNotes() throws Exception {
		AsyncUser author = signIn();
		// The oldest note's nid is kept so it can be favoured later to raise the unread count.
		String first = recommend(author, "Note 1", "");
		for (int i = 2; i <= 12; i++) {
			recommend(author, "Note " + i, "");
		}
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = home.get();
		CommonPullRefreshListView feed = feed(main);
		waitFor(() -> rows(feed) == 10);
		assertEquals("Note 12", note(feed, 0).getContent());
		// Renders the first row's view as well, so the note text is checked on screen and not only
		// in the adapter.
		assertTrue(shows(feed.getAdapter().getView(feed.getHeaderViewsCount(), null, feed), "Note 12"));

		// the next page, from the footer's button
		ListAdapter adapter = feed.getAdapter();
		// The footer is the adapter's last position; clicking its get-more button asks for the
		// second page.
		adapter.getView(adapter.getCount() - 1, null, feed).findViewById(R.id.common_pull_down_list_view_foot_get_more_btn).performClick();
		waitFor(() -> rows(feed) > 10);
		assertEquals("Note 2", note(feed, 10).getContent());
		assertEquals("Note 1", note(feed, 11).getContent());

		// pulled down, the first page again, with a note recommended since
		recommend(author, "Note 13", "");
		// setRefreshing starts the pull-down reload, which replaces the list with the first page,
		// so the count drops back to ten with Note 13 on top.
		feed.setRefreshing();
		waitFor(() -> rows(feed) == 10 && "Note 13".equals(note(feed, 0).getContent()));

		// someone favours the author's note: the unread count puts the messages row first
		MessageTest.favouredByAnother(first);
		// Run on the test thread, the read-count thread fetches the unread count. The feed then
		// gains an extra first row whose item is an Integer rather than a note.
		new MessageReadCountThread().run();
		waitFor(() -> rows(feed) == 11);
		assertTrue(feed.getAdapter().getItem(feed.getHeaderViewsCount()) instanceof Integer);
		// Tapping that row opens the message list and clears the cached user's new-message flag,
		// after which the extra row is gone and ten notes remain.
		feed.performItemClick(null, feed.getHeaderViewsCount(), 0);
		assertEquals(MessageListActivity.class.getName(), next(main).getComponent().getClassName());
		assertFalse(Setting.getAsyncUserCache().hasNewMessage());
		assertEquals(10, rows(feed));

		// the check for new notes that the start asks for marks the tab, until it is opened
		recommend(author, "Note 14", "");
		// The flag is cleared first, so a mark seen afterwards can only come from the update
		// check.
		Setting.setNewRecommend(false);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent check;
		// The splash screen starts more than one service; the loop skips ahead to the one whose
		// action is CheckUpdateService.ASYNC_ACTION.
		do {
			check = shadowOf(splash.getApplication()).getNextStartedService();
		} while (!CheckUpdateService.ASYNC_ACTION.equals(check.getAction()));
		// The intent service handles the intent directly on the test thread, and idling the main
		// looper then applies whatever it posted to the home screen.
		Robolectric.buildIntentService(CheckUpdateService.class, check).handleIntent();
		ShadowLooper.idleMainLooper();
		assertTrue(newMark(main));
		((RadioButton) main.findViewById(R.id.radio_button2)).setChecked(true);
		// Checking the tab clears the mark, and pausing and resuming home must not bring it back.
		assertFalse(newMark(main));
		home.pause().resume();
		assertFalse(newMark(main));
	}

	/** Opens the feed's first note (which must be the one given) from the home screen. */
	static RecommendNotesDetailActivity openFirst(MainActivity main, String nid) throws Exception {
		CommonPullRefreshListView feed = feed(main);
		// The feed loads on a worker thread, so this waits until it has rows and the first one is
		// the expected note.
		waitFor(() -> rows(feed) > 0 && nid.equals(note(feed, 0).getNid()));
		feed.performItemClick(null, feed.getHeaderViewsCount(), 0);
		Intent open = next(main);
		assertEquals(RecommendNotesDetailActivity.class.getName(), open.getComponent().getClassName());
		// The captured intent is used to build the detail screen, as the system would start it.
		return Robolectric.buildActivity(RecommendNotesDetailActivity.class, open).setup().get();
	}

	/** Scrolls the note's comments to their end until n show and no more are asked for. */
	static ListView comments(RecommendNotesDetailActivity detail, int n) throws Exception {
		ListView list = (ListView) detail.findViewById(R.id.bounce_scroll_listview);
		// Each poll asks the adapter for its last view, which is what makes the list fetch another
		// page when it is scrolled to the end. The wait ends once n comments show and, unless n is
		// 0, the last item is non-null.
		waitFor(() -> {
			ListAdapter adapter = list.getAdapter();
			adapter.getView(adapter.getCount() - 1, null, list);
			return rows(list) == n && (n == 0 || adapter.getItem(adapter.getCount() - 1) != null);
		});
		return list;
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the server's first page of ten recommended notes and returns the given note's favour
	 * count. It returns -1 when the note is not among them, which the tests use to see that a note
	 * was taken out of the feed.
	 */
	static int favours(String nid) {
		AsyncRecommendNotesRequest request = new AsyncRecommendNotesRequest(1, 10);
		request.analyticsResponse();
		for (RecommendNotes note : request.getResults().getRecommendNotes()) {
			if (note.getNid().equals(nid)) {
				return note.getWexfavourcount();
			}
		}
		return -1;
	}

	/**
	 * Twenty-three comments make the first page show more than twenty and the next page bring the
	 * rest, newest first, so Comment 23 leads and Comment 1 ends the list.
	 */
	@Test
	public void aNoteShowsItsHeaderPhotoAndCommentsPageByPageAndTakesFavoursAndReports() throws Exception {
		AsyncUser author = signIn();
		// A JPEG is written at the thumbnail path of a dated photo name, so that the note is
		// shared with a photo.
		String photo = DaysTest.photo("2024.06/1717200000000@2024.06.01.jpg");
		MemoTest.jpeg(new File(FileUtils.getThumbsPath() + photo));
		String nid = recommend(author, "Rain on the roof", photo);
		// Each signIn switches the cached user: a separate commenter posts the comments, and then
		// a third account reads the note.
		AsyncUser commenter = signIn();
		for (int i = 1; i <= 23; i++) {
			post(commenter, "note/comments", "nid", nid, "content", "Comment " + i);
		}
		AsyncUser reader = signIn();
		RecommendNotesDetailActivity detail = openFirst(home(), nid);
		assertEquals("Rain on the roof", text(detail, R.id.recommend_notes_content));
		assertEquals(detail.getString(R.string.weibo_comment_count, 23), text(detail, R.id.comment_count));

		ListView list = (ListView) detail.findViewById(R.id.bounce_scroll_listview);
		// Asking for the last view both renders the list and starts the load; more than twenty
		// rows means the first page has arrived.
		waitFor(() -> list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list) != null && rows(list) > 20);
		assertEquals("Comment 23", ((Weibo_comment) list.getAdapter().getItem(list.getHeaderViewsCount())).getCommentscontent());
		// scrolled to the end, the next page comes in and no more is asked for
		comments(detail, 23);
		assertEquals("Comment 1", ((Weibo_comment) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getCommentscontent());

		// the photo, once loaded, opens full size
		String local = RecommendNotes.getLocalPhotoPath(JijiApp.getInstance().getRecommendNotesVector().get(0).getPhotourl());
		waitFor(() -> FileUtils.isFileExists(local));
		// With the file present, showImageDetail opens the photo screen with the local path as its
		// url extra, and that screen's gallery holds just the one photo.
		detail.showImageDetail(null);
		Intent full = next(detail);
		assertEquals(local, full.getStringExtra("com.cyvatix.DaysMemoPhotosActivity.url"));
		RecommendDetailPhotoActivity photos = Robolectric.buildActivity(RecommendDetailPhotoActivity.class, full).setup().get();
		assertEquals(1, ((PhotoGallery) photos.findViewById(R.id.memo_photo_gallery)).getAdapter().getCount());

		// favour, then take it back
		View favor = detail.findViewById(R.id.recommend_favor);
		// A favour shows in the count at once and reaches the server in the background; the second
		// click takes it back and leaves no favour row for the note in the local database.
		favor.performClick();
		assertEquals(detail.getString(R.string.weibo_favor_count, 1), text(detail, R.id.favor_count));
		waitFor(() -> favours(nid) == 1);
		favor.performClick();
		assertEquals(detail.getString(R.string.weibo_favor_count, 0), text(detail, R.id.favor_count));
		assertEquals(0, db().getRecFavorDao().queryForEq("nid", nid).size());

		// A report shows the prompt toast, and the server then records it with an entry that
		// begins with the reader's user id and a colon.
		detail.reportNotes(null);
		assertEquals(detail.getString(R.string.recommend_note_report_prompt), ShadowToast.getTextOfLatestToast());
		waitFor(() -> server().reports(nid).size() == 1);
		assertTrue(server().reports(nid).get(0).startsWith(reader.getUserId() + ":"));
	}

	@Test
	public void aCommentOnANoteShowsAtOnceComesBackFromTheServerAndCountsInTheFeed() throws Exception {
		String nid = recommend(signIn(), "Morning run", "");
		signIn();
		MainActivity main = home();
		RecommendNotesDetailActivity detail = openFirst(main, nid);
		// The note starts with no comments, so this waits for an empty, fully loaded list.
		ListView list = comments(detail, 0);

		// The comment button opens the writing screen for this note; its result is passed back by
		// hand, and the new comment shows at the top with a count of 1 before anything is
		// reloaded.
		detail.btnClickComment(null);
		Intent write = next(detail);
		assertEquals(nid, write.getStringExtra(WeiboCommentActivity.WEIBO_WEIBO_ID));
		WeiboCommentActivity sent = ShareTest.comment(write, "Well done");
		shadowOf(detail).receiveResult(write, shadowOf(sent).getResultCode(), shadowOf(sent).getResultIntent());
		assertEquals("Well done", ((Weibo_comment) list.getAdapter().getItem(list.getHeaderViewsCount())).getCommentscontent());
		assertEquals(detail.getString(R.string.weibo_comment_count, 1), text(detail, R.id.comment_count));

		// back in the feed, the note counts it; opened again, it comes from the server
		detail.onBackPressed();
		// Going back hands the detail screen's result to home, which updates the comment count in
		// the note's feed row.
		shadowOf(main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		CommonPullRefreshListView feed = feed(main);
		assertTrue(shows(feed.getAdapter().getView(feed.getHeaderViewsCount(), null, feed), detail.getString(R.string.weibo_comment_count, 1)));
		// Opened again, the detail screen fetches comments from the server, which shows that the
		// comment was really posted there.
		RecommendNotesDetailActivity again = openFirst(main, nid);
		ListView fetched = comments(again, 1);
		assertEquals("Well done", ((Weibo_comment) fetched.getAdapter().getItem(fetched.getHeaderViewsCount())).getCommentscontent());
	}

	/**
	 * Reads the first page of the note's comments from the server, as their texts in the order the
	 * server returns them.
	 */
	static List<String> serverComments(String nid) {
		AsyncGetCommentRequest request = new AsyncGetCommentRequest(1, nid);
		request.analyticsResponse();
		List<String> texts = new ArrayList<String>();
		for (Weibo_comment c : request.getComments()) {
			texts.add(c.getCommentscontent());
		}
		return texts;
	}

	static void longPress(ListView list, int row) {
		// Calls the list's long-click listener directly with the row's adapter position, headers
		// included; no view is passed.
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount() + row, 0);
	}

	@Test
	public void aSuperUserForbidsACommentItsAuthorAndANoteOthersGetNoMenu() throws Exception {
		String nid = recommend(signIn(), "Picnic", "");
		AsyncUser rude = signIn();
		// The comments are posted as Spam 1, Nice, Spam 2, and the list shows them newest first,
		// so row 0 is Spam 2 and row 2 is Spam 1.
		post(rude, "note/comments", "nid", nid, "content", "Spam 1");
		post(signIn(), "note/comments", "nid", nid, "content", "Nice");
		post(rude, "note/comments", "nid", nid, "content", "Spam 2");
		signIn();
		MainActivity main = home();
		RecommendNotesDetailActivity detail = openFirst(main, nid);
		ListView list = comments(detail, 3);
		// For an ordinary user a long press shows no dialog, so the latest dialog is still the
		// same object as before.
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		longPress(list, 0);
		assertSame(none, ShadowAlertDialog.getLatestAlertDialog());

		// The moderator is made a super user both on the server and in the account that Setting
		// caches, and the menu then appears.
		AsyncUser moderator = signIn();
		server().setSuperUser(moderator.getEmail());
		moderator.setSuperUser(true);
		Setting.setAsyncUserCache(moderator);
		longPress(list, 0);
		// The first menu item removes just the comment pressed, Spam 2. The second, used on Spam
		// 1, leaves only Nice on the server.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> serverComments(nid).equals(Arrays.asList("Nice", "Spam 1")));
		longPress(list, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> serverComments(nid).equals(Arrays.asList("Nice")));

		// in the feed, a long press on the note takes it out of the recommended notes
		CommonPullRefreshListView feed = feed(main);
		// In the feed, the first item of the long-press menu takes the note out of the recommended
		// notes. After that the server's first page no longer holds it, and a refresh drops it
		// from the top of the feed.
		longPress(feed, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> favours(nid) == -1);
		feed.setRefreshing();
		waitFor(() -> rows(feed) > 0 && !nid.equals(note(feed, 0).getNid()));
	}

	@Test
	public void withoutAnAccountFavourReportAndCommentAskForTheLogIn() throws Exception {
		String nid = recommend(signIn(), "Quiet day", "");
		// An empty AsyncUser leaves the app without a signed-in account.
		Setting.setAsyncUserCache(new AsyncUser());
		RecommendNotesDetailActivity detail = openFirst(home(), nid);
		detail.findViewById(R.id.recommend_favor).performClick();
		assertEquals(detail.getString(R.string.weibo_favor_count, 0), text(detail, R.id.favor_count));
		detail.reportNotes(null);
		detail.btnClickComment(null);
		// Each of the three actions started the log-in screen, and they are read here one after
		// another.
		for (int i = 0; i < 3; i++) {
			assertEquals(AsyncLoginActivity.class.getName(), next(detail).getComponent().getClassName());
		}
		assertEquals(detail.getString(R.string.async_check_auth_not_login), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db().getRecFavorDao().queryForEq("nid", nid).size());
		// Nothing can be awaited for a report that should not happen, so a short sleep gives any
		// background request time before the server is checked for none.
		Thread.sleep(200);
		assertTrue(server().reports(nid).isEmpty());
		assertEquals(0, favours(nid));
	}
}
