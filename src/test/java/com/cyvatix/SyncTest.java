/*
 * Checks two-way sync of notes, people and places between installs of one account, run under
 * Robolectric. Before each test `freshInstall` resets the server and card through `TestUtils`,
 * then clears the database, the sync records and the cached user. `logIn` performs the login
 * request and hands the user to the app, after which the app asks for the sync service.
 * `runStartedSyncs` then handles every queued service intent in one `TestAsyncService`. Another
 * install is played by calling `AsyncNotesRequest`, `AsyncTaRequest` and `AsyncLocationRequest`
 * directly. Each update or delete it makes carries the sync count taken from a get request made
 * just before.
 */
package com.cyvatix;

import static com.cyvatix.TestUtils.db;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.cyvatix.db.AsyncDbHelper;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.db.At;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.async.AsyncLocationRequest;
import com.cyvatix.modules.async.AsyncLoginRequest;
import com.cyvatix.modules.async.AsyncNotesRequest;
import com.cyvatix.modules.async.AsyncTaRequest;
import com.cyvatix.services.AsyncService;
import com.cyvatix.utils.AsyncDataUtils;
import com.cyvatix.utils.AsyncUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

/** Two-way sync between installs of one account through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/** The sync service with its handler in reach, and a hook after each synced note. */
	public static class TestAsyncService extends AsyncService {
		/**
		 * A one-shot hook. The first `refreshNotification` after it is set consumes and runs it.
		 */
		Runnable afterNote;

		public void handle(Intent intent) {
			// Calls the protected handler directly, on the test thread, so each sync has finished
			// when this returns.
			onHandleIntent(intent);
		}

		@Override
		public void refreshNotification(AsyncUser user) {
			super.refreshNotification(user);
			Runnable hook = afterNote;
			// The hook is cleared before it runs, so a refresh triggered from inside it does not
			// run it again.
			afterNote = null;
			if (hook != null) {
				hook.run();
			}
		}
	}

	@Before
	public void freshInstall() throws Exception {
		TestUtils.serverAndCard();
		db().clear();
		AsyncDbHelper.getInstance().clearAsyncData();
		Setting.clearAsyncUser();
	}

	/** Logs in as the login screen does, answering the Wi-Fi prompt, which starts a sync. */
	static AsyncUser logIn(String email, boolean wifiOnly) {
		// Every test signs up with `secret1`, so this login matches those accounts.
		AsyncLoginRequest login = new AsyncLoginRequest(email, "secret1");
		login.analyticsResponse();
		AsyncUser user = new AsyncUser(login.getNickName(), "secret1", email, login.getAvatar(),
				"/sdcard/5jiji/UserAvatar.jpg", login.getUid());
		user.setExpireTime(login.getExpire());
		user.setTokenString(login.getToken());
		JijiApp.getInstance().doAsyncLogin(user);
		AsyncDataUtils.updateWifiSettingForAsync(wifiOnly, email);
		return user;
	}

	/** Runs the syncs that the app asked for, as the system starts the service. */
	static TestAsyncService runStartedSyncs(Runnable afterNote) {
		// One service instance handles every queued intent. The loop polls the queue again after
		// each one, so intents started while handling are run too.
		TestAsyncService service = Robolectric.buildService(TestAsyncService.class).create().get();
		service.afterNote = afterNote;
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// At least one sync start is required, so a call made when the app asked for none fails
		// here.
		assertNotNull(intent);
		for (; intent != null; intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
			service.handle(intent);
		}
		return service;
	}

	/** A memo written before logging in, as the editor stores it. */
	static Memo writeOffline(String content, String at, String photo) throws Exception {
		// Passes `0` as the account email. `write` queues no sync record for that value, yet the
		// first test expects such a memo to be counted after logging in and syncing.
		return write(content, at, photo, "0");
	}

	static Memo write(String content, String at, String photo, String email) throws Exception {
		// Every memo gets the place `Park` and a fresh uuid, which the tests later use as the
		// note's `nid` on the server.
		Memo memo = new Memo(content, new Date(), at, "Park", photo, email, AsyncUtils.generateUuid());
		memo.setUpdatedate(new Date());
		db().insetMemo(memo);
		Memo_extra extra = new Memo_extra();
		extra.setMemoId(memo.getId());
		// The extra row's values are read back on a second install, where the temper id must again
		// be 2.
		extra.setTemperId(2);
		extra.setWeatherId(3);
		db().getMemoExtraDao().create(extra);
		Memo_weibo weibo = new Memo_weibo();
		weibo.setMemoId(memo.getId());
		db().getMemoWeiboDao().create(weibo);
		if (!email.equals("0")) {
			// Only memos written for an account are queued here; the `false` flag is passed as the
			// editor passes it.
			AsyncDataUtils.updateNoteFromLocal(memo, extra, weibo, false);
		}
		return memo;
	}

	static Memo memo(String uuid) throws Exception {
		List<Memo> memos = db().getMemoDao().queryForEq("uuid", uuid);
		// Null when no memo has the uuid, and the first row if several do.
		return memos.isEmpty() ? null : memos.get(0);
	}

	/**
	 * Creates the parent folders and returns the bytes written, so a test can later compare a
	 * downloaded file byte for byte.
	 */
	static byte[] write(String path, String text) throws Exception {
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return text.getBytes("UTF-8");
	}

	/** The notes on the server, as another install of the account reads them. */
	static List<JSONObject> serverNotes(AsyncUser user, AsyncNotesRequest[] request) {
		// The request is handed back through the array so that callers can read its sync count for
		// a later update or delete.
		request[0] = new AsyncNotesRequest(0);
		request[0].setGetOptParams(user.getUserId(), user.getTokenString(), 0);
		request[0].analyticsResponse();
		// A status code of 0 is required; any other value fails the test here.
		assertEquals(0, request[0].getStatusCode());
		return request[0].getNotesGetObjects();
	}

	static JSONObject serverNote(AsyncUser user, String nid) throws Exception {
		for (JSONObject note : serverNotes(user, new AsyncNotesRequest[1])) {
			if (note.getString("nid").equals(nid)) {
				return note;
			}
		}
		return null;
	}

	/** Another install of the account edits a note on the server, through the app's requests. */
	static void editElsewhere(AsyncUser user, String nid, String content) throws Exception {
		AsyncNotesRequest[] get = new AsyncNotesRequest[1];
		for (JSONObject note : serverNotes(user, get)) {
			if (note.getString("nid").equals(nid)) {
				// Every matching note gets its own update, and each one reuses the sync count from
				// the single get above.
				AsyncNotesRequest put = new AsyncNotesRequest(AsyncNotesRequest.OPERATION_TYPE_UPDATE);
				put.setUpdateOptParams(user.getUserId(), user.getTokenString(), get[0].getNoteGetSyncCount(),
						"[" + note.put("content", content) + "]");
				put.analyticsResponse();
				assertEquals(0, put.getStatusCode());
			}
		}
	}

	@Test
	public void notesPeoplePlacesAndPhotosRoundTripBetweenTwoInstalls() throws Exception {
		String email = AccountTest.newEmail();
		AccountTest.signUp(email, "secret1");
		String photo = "sync" + System.nanoTime() + ".jpg";
		byte[] picture = write("/sdcard/5jiji/photo/" + photo, "photo of " + photo);
		byte[] thumb = write("/sdcard/5jiji/thumbs/" + photo, "thumb of " + photo);
		String avatarPath = "/sdcard/5jiji/cache/ta" + System.nanoTime() + ".jpg";
		byte[] avatar = write(avatarPath, "face of Tom");
		Memo written = writeOffline("Picnic", "Tom", photo);
		// The next lines expect `insetMemo` to have left a person row named by the memo's `at`
		// value.
		At tom = db().getAtDao().queryForEq("name", "Tom").get(0);
		tom.setAvatar(avatarPath);
		db().getAtDao().update(tom);
		// a face kept outside the app's folder is not written there by another install
		String outside = "/sdcard/ta" + System.nanoTime() + ".jpg";
		write(outside, "face of Ann");
		At ann = new At("Ann");
		ann.setAvatar(outside);
		db().getAtDao().create(ann);
		logIn(email, false);
		runStartedSyncs(null);
		// After the first sync, both of the first two counts for the account must be 1.
		assertEquals(1, db().getAsyncDataNum(email)[0]);
		assertEquals(1, db().getAsyncDataNum(email)[1]);

		// a second install of the account: empty tables and files, then the same login
		freshInstall();
		for (String path : new String[] { "/sdcard/5jiji/photo/" + photo, "/sdcard/5jiji/thumbs/" + photo, avatarPath, outside }) {
			new File(path).delete();
		}
		logIn(email, false);
		runStartedSyncs(null);
		Memo back = memo(written.getUuid());
		assertEquals("Picnic", back.getContent());
		assertEquals("Tom", back.getAt());
		assertEquals("Park", back.getLoc());
		assertEquals(2, (int) db().getMemoExtraDao().queryForEq("memoid", back.getId()).get(0).getTemperId());
		assertArrayEquals(picture, Files.readAllBytes(new File("/sdcard/5jiji/photo/" + photo).toPath()));
		assertArrayEquals(thumb, Files.readAllBytes(new File("/sdcard/5jiji/thumbs/" + photo).toPath()));
		assertArrayEquals(avatar, Files.readAllBytes(new File(avatarPath).toPath()));
		// The person keeps its avatar path, but no file is written there, as the next assertion
		// checks.
		assertEquals(outside, db().getAtDao().queryForEq("name", "Ann").get(0).getAvatar());
		assertFalse(new File(outside).exists());
	}

	@Test
	public void deletesTravelBothWays() throws Exception {
		String email = AccountTest.newEmail();
		AccountTest.signUp(email, "secret1");
		Memo here = writeOffline("Deleted here", "", "");
		Memo there = writeOffline("Deleted there", "", "");
		db().getAtDao().create(new At("Ann"));
		db().getAtDao().create(new At("Ben"));
		AsyncUser user = logIn(email, false);
		runStartedSyncs(null);

		// deleted on this install, as the memo and people screens do
		Memo gone = memo(here.getUuid());
		db().deleteMemo(gone.getId());
		// Deleting locally as the screens do leaves the server's note marked with `mark_for_del`
		// equal to 1 after the sync, rather than removed.
		AsyncDataUtils.deleteNoteFromLocal(gone, null, null, true);
		At ann = db().getAtDao().queryForEq("name", "Ann").get(0);
		db().getAtDao().delete(ann);
		AsyncDataUtils.deleteTaFromLocal(ann, true);
		runStartedSyncs(null);
		assertEquals(1, serverNote(user, here.getUuid()).getInt("mark_for_del"));

		// deleted on another install
		AsyncNotesRequest[] get = new AsyncNotesRequest[1];
		serverNotes(user, get);
		AsyncNotesRequest deleteNote = new AsyncNotesRequest(AsyncNotesRequest.OPERATION_TYPE_DELETE);
		// Each delete from the other install needs the sync count of a get of the same kind made
		// just before it.
		deleteNote.setDeleteOptParams(user.getUserId(), user.getTokenString(), there.getUuid(), get[0].getNoteGetSyncCount());
		deleteNote.analyticsResponse();
		AsyncTaRequest people = new AsyncTaRequest(0);
		people.setGetOptParams(user.getUserId(), user.getTokenString(), 0);
		people.analyticsResponse();
		// The people list must still hold two entries at this point.
		assertEquals(2, people.getTasGetObjects().size());
		AsyncTaRequest deleteTa = new AsyncTaRequest(1);
		deleteTa.setDeleteOptParams(user.getUserId(), user.getTokenString(),
				db().getAtDao().queryForEq("name", "Ben").get(0).getUuid(), people.getTaGetSyncCount());
		deleteTa.analyticsResponse();
		assertEquals(0, deleteTa.getStatusCode());
		AsyncLocationRequest places = new AsyncLocationRequest(0);
		places.setGetOptParams(user.getUserId(), user.getTokenString(), 0);
		places.analyticsResponse();
		AsyncLocationRequest deleteLoc = new AsyncLocationRequest(1);
		deleteLoc.setDeleteOptParams(user.getUserId(), user.getTokenString(),
				db().getLocDao().queryForEq("name", "Park").get(0).getUuid(), places.getLocGetSyncCount());
		deleteLoc.analyticsResponse();
		assertEquals(0, deleteLoc.getStatusCode());
		// `startAsync` queues a new sync so that `runStartedSyncs` has an intent to handle.
		JijiApp.getInstance().startAsync();
		runStartedSyncs(null);
		assertNull(memo(there.getUuid()));
		assertTrue(db().getAtDao().queryForEq("name", "Ben").isEmpty());
		assertTrue(db().getLocDao().queryForEq("name", "Park").isEmpty());
	}

	@Test
	public void theNewerUpdateWinsAConflict() throws Exception {
		String email = AccountTest.newEmail();
		AccountTest.signUp(email, "secret1");
		Memo first = writeOffline("first", "", "");
		Memo second = writeOffline("second", "", "");
		AsyncUser user = logIn(email, false);
		runStartedSyncs(null);

		edit(second.getUuid(), "second, edited here");
		// Sleeps a little over a second, so that the edits made after it are at least a second
		// newer than the local edit of `second`.
		Thread.sleep(1100);
		editElsewhere(user, first.getUuid(), "first, edited elsewhere");
		editElsewhere(user, second.getUuid(), "second, edited elsewhere");
		edit(first.getUuid(), "first, edited here");
		JijiApp.getInstance().startAsync();
		runStartedSyncs(null);

		// The outcome follows from timing. For `first`, the local edit is newest, so it wins both
		// here and on the server. For `second`, the remote edit is newer, so it replaces the local
		// text.
		assertEquals("first, edited here", memo(first.getUuid()).getContent());
		assertEquals("first, edited here", serverNote(user, first.getUuid()).getString("content"));
		assertEquals("second, edited elsewhere", memo(second.getUuid()).getContent());
	}

	/** Edits a memo's text as the editor does. */
	static void edit(String uuid, String content) throws Exception {
		Memo old = memo(uuid);
		// A new memo with the same uuid and fields, but new text and a new update date.
		// `updateMemo` swaps it in for the old row.
		Memo changed = new Memo(content, old.getAdddate(), old.getAt(), old.getLoc(), old.getPhoto(), old.getUseremail(), uuid);
		changed.setUpdatedate(new Date());
		db().updateMemo(old, changed);
		// The extra and weibo rows are looked up by the old memo's id and queued together with the
		// changed memo.
		AsyncDataUtils.updateNoteFromLocal(changed, db().getMemoExtraDao().queryForEq("memoid", old.getId()).get(0),
				db().getMemoWeiboDao().queryForEq("memoid", old.getId()).get(0), false);
	}

	@Test
	public void aStaleCounterIsRetriedAfterFetchingWhatChanged() throws Exception {
		String email = AccountTest.newEmail();
		AccountTest.signUp(email, "secret1");
		final Memo first = writeOffline("first", "", "");
		Memo second = writeOffline("second", "", "");
		final AsyncUser user = logIn(email, false);
		// another install changes the first note while this one is still sending the second
		runStartedSyncs(new Runnable() {
			public void run() {
				try {
					editElsewhere(user, first.getUuid(), "changed meanwhile");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		assertEquals("changed meanwhile", memo(first.getUuid()).getContent());
		assertEquals("second", serverNote(user, second.getUuid()).getString("content"));
		// Both notes must still end up counted, so the stale count has to be recovered within the
		// same run.
		assertEquals(2, db().getAsyncDataNum(email)[0]);
	}

	static void network(boolean wifi, boolean mobile) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi);
		NetworkInfo mobileInfo = ShadowNetworkInfo.newInstance(mobile ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, mobile);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
		// The active network is Wi-Fi whenever Wi-Fi is on; otherwise it is mobile, even when
		// mobile is disconnected.
		shadowOf(manager).setActiveNetworkInfo(wifi ? wifiInfo : mobileInfo);
		// The connectivity broadcast is delivered straight to the receiver, with no system
		// dispatch involved.
		new ConnectionChangeReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void aNetworkChangeSyncsAsTheWifiSettingSays() throws Exception {
		String email = AccountTest.newEmail();
		AccountTest.signUp(email, "secret1");
		network(true, false);
		logIn(email, true);
		runStartedSyncs(null);
		write("on the bus", "", "", email);
		network(false, true);
		runStartedSyncs(null);
		// With the Wi-Fi-only setting, the note written while on mobile must stay unsynced: 0
		// here, then 1 once Wi-Fi returns.
		assertEquals(0, db().getAsyncDataNum(email)[0]);
		network(true, false);
		runStartedSyncs(null);
		assertEquals(1, db().getAsyncDataNum(email)[0]);

		// a user who syncs on any network is synced when Wi-Fi comes as well
		AsyncDbHelper.getInstance().updateWifiSettingForAsync(false, email);
		write("at home", "", "", email);
		network(true, false);
		runStartedSyncs(null);
		assertEquals(2, db().getAsyncDataNum(email)[0]);

		// a tablet with Wi-Fi alone has no mobile network at all
		write("on the tablet", "", "", email);
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The mobile entry is removed entirely, while the active network is still the Wi-Fi set
		// two steps earlier; the receiver has to cope with the missing entry.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		new ConnectionChangeReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		runStartedSyncs(null);
		assertEquals(3, db().getAsyncDataNum(email)[0]);
	}

	@Test
	public void aSessionNearItsEndIsRefreshedAndABadTokenStopsTheSync() throws Exception {
		String email = AccountTest.newEmail();
		AccountTest.signUp(email, "secret1");
		AsyncUser user = logIn(email, false);
		runStartedSyncs(null);
		long now = System.currentTimeMillis() / 1000;
		// Sets expiry to one hour from now in seconds. After the sync, the stored expiry must be
		// more than seven days (604800 seconds) away, which requires that the session was
		// refreshed.
		user.setExpireTime(now + 3600);
		Setting.setAsyncUserCache(user);
		JijiApp.getInstance().startAsync();
		runStartedSyncs(null);
		assertTrue(Setting.getAsyncUserCache().getExpireTime() > now + 7 * 86400);

		user = Setting.getAsyncUserCache();
		// With an altered token, the sync must stop and show the `async_check_auth_not_available`
		// message as the latest toast.
		user.setTokenString("forged");
		Setting.setAsyncUserCache(user);
		JijiApp.getInstance().startAsync();
		runStartedSyncs(null);
		assertEquals(JijiApp.getContext().getString(R.string.async_check_auth_not_available),
				ShadowToast.getTextOfLatestToast());
	}
}
