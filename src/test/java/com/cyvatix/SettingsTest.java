/*
 * Robolectric tests of the settings page on the home screen. Each row is checked by the activity
 * it starts and its request code, or by the dialog it shows, and the account, Weibo binding,
 * reminder, theme and about flows are followed through. Every test calls openSettings first, which
 * sets the mMain field that the helpers read. Results of the started screens are passed back by
 * hand with receiveResult, and waitFor covers work done on worker threads.
 */
package com.cyvatix;

import static com.cyvatix.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.share.WeiboTencAccessToken;
import com.cyvatix.utils.ThemeUtils;
import com.weibo.sdk.android.Oauth2AccessToken;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Set by openSettings; assertOpens and tapForDialog read it, so they must only be called after
	 * it.
	 */
	private MainActivity mMain;

	/** The home screen opened on its settings page */
	private void openSettings() {
		// A tab-host extra of 1 opens home on its settings page.
		mMain = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("com.cyvatix.main.tab.host", 1)).setup().get();
	}

	/** Taps the row and checks the screen it started and the request code (-1 for none) */
	private Intent assertOpens(int rowId, Class<?> screen, int requestCode) {
		mMain.findViewById(rowId).performClick();
		// Takes the oldest activity start not yet read, so the rows must be checked in the order
		// they are clicked.
		IntentForResult started = Shadows.shadowOf(mMain).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	private Dialog tapForDialog(int rowId) {
		mMain.findViewById(rowId).performClick();
		// Idling the looper lets a dialog shown through a posted message appear before the latest
		// dialog is read.
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void everySettingsRowDoesWhatItsHandlerNames() throws Exception {
		openSettings();
		assertOpens(R.id.settings_password, PasswordActivity.class, -1);
		assertOpens(R.id.settings_backup, BackupActivity.class, -1);
		assertOpens(R.id.settings_export, ExportToTextActivity.class, -1);
		assertOpens(R.id.settings_about, AboutActivity.class, -1);
		assertOpens(R.id.settings_ta, TaActivity.class, -1);
		// the account header and the messages ask for a log in first
		assertOpens(R.id.settings_user_info, AsyncLoginActivity.class, MainActivity.SETTING_REQUEST_FOR_ASYNC_LOGIN);
		assertOpens(R.id.settings_message, AsyncLoginActivity.class, MainActivity.SETTING_REQUEST_FOR_ASYNC_LOGIN);
		// Sina's request code is the literal 12, while Tencent's uses a MainActivity constant;
		// both screens get the account type as an extra.
		assertEquals(WeiboAccountActivity.TYPE_SINA, assertOpens(R.id.settings_sina, WeiboAccountActivity.class, 12)
				.getIntExtra(WeiboAccountActivity.KEY_WEIBO_TYPE, -1));
		assertEquals(WeiboAccountActivity.TYPE_TENC, assertOpens(R.id.settings_tencent, WeiboAccountActivity.class,
				MainActivity.SETTING_REQUEST_FOR_TENCENT_OAUTH).getIntExtra(WeiboAccountActivity.KEY_WEIBO_TYPE, -1));
		// the feedback stand-in offers a message to send
		mMain.findViewById(R.id.settings_suggestion).performClick();
		// The suggestion row starts a chooser, which wraps a send intent in EXTRA_INTENT.
		Intent chooser = Shadows.shadowOf(mMain).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// the update check answers on a worker thread; Robolectric's removeDialog only forgets it
		assertTrue(tapForDialog(R.id.settings_update).isShowing());
		String latest = mMain.getString(R.string.setting_update_none);
		waitFor(() -> ShadowToast.showedToast(latest));
		// After the toast, no dialog is kept under the check-update id.
		assertNull(Shadows.shadowOf(mMain).getDialogById(MainActivity.SETTING_DIALOG_CHECK_UPDATE));

		// Exit only shows a confirmation whose message is the exit string; nothing is confirmed
		// here.
		Dialog exit = tapForDialog(R.id.settings_exit);
		assertEquals(mMain.getString(R.string.str_system_exit),
				((TextView) exit.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void withAnAccountTheHeaderOpensItAndMessagesClearTheUnreadCount() {
		// A signed-in user whose token is valid for another hour, with three unread messages.
		AsyncUser user = new AsyncUser("ann", "secret", "ann@example.com", "", "", 5);
		user.setTokenString("token");
		user.setExpireTime(System.currentTimeMillis() / 1000 + 3600);
		user.setUnReadMessageCount(3);
		user.setHasNewMessage(true);
		Setting.setAsyncUserCache(user);
		openSettings();
		assertTrue(StartTest.shows(mMain.findViewById(R.id.settings_message),
				mMain.getString(R.string.setting_message_unread, 3)));
		assertOpens(R.id.settings_user_info, AsyncUserActivity.class, MainActivity.SETTING_REQUEST_FOR_ASYNC_USER);
		assertOpens(R.id.settings_message, MessageListActivity.class, -1);
		// Opening messages sets the unread count to zero, and the row stops showing it.
		assertEquals(0, Setting.getAsyncUserCache().getUnReadMessageCount());
		assertFalse(StartTest.shows(mMain.findViewById(R.id.settings_message),
				mMain.getString(R.string.setting_message_unread, 3)));
	}

	@Test
	public void theSinaRowSignsInThroughTheAccountScreenAndNamesTheUser() throws Exception {
		openSettings();
		Intent signIn = assertOpens(R.id.settings_sina, WeiboAccountActivity.class, 12);
		// Built from the captured intent, the account screen signs in and finishes by itself once
		// the looper idles, and its result is then handed to settings.
		WeiboAccountActivity account = Robolectric.buildActivity(WeiboAccountActivity.class, signIn).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(account.isFinishing());
		Shadows.shadowOf(mMain).receiveResult(signIn, Shadows.shadowOf(account).getResultCode(),
				Shadows.shadowOf(account).getResultIntent());
		// The row is expected to name the user as weibo followed by the stored Sina user id.
		String user = "weibo" + Setting.readSinaWeiboUserId();
		// the user's name is asked on a worker thread
		waitFor(() -> StartTest.shows(mMain.findViewById(R.id.settings_sina), user));
	}

	@Test
	public void boundWeiboRowsShowTheUserAndAskBeforeUnbinding() {
		// Both accounts are bound with saved user names before the page opens, so both rows show
		// them.
		Setting.keepSinaWeiboAccessToken(new Oauth2AccessToken("sina-token", "3600"), "42");
		Setting.saveSinaWeiboUser("sina-ann");
		Setting.saveTencOauth(new WeiboTencAccessToken("tenc-token", "3600", "open", "key", "tenc-ann"));
		openSettings();
		assertTrue(StartTest.shows(mMain.findViewById(R.id.settings_sina), "sina-ann"));
		assertTrue(StartTest.shows(mMain.findViewById(R.id.settings_tencent), "tenc-ann"));
		// For each row, the positive button of the confirm dialog unbinds it and the row shows the
		// unbind text; afterwards both stored user names are empty.
		for (int row : new int[] { R.id.settings_sina, R.id.settings_tencent }) {
			((AlertDialog) tapForDialog(row)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(StartTest.shows(mMain.findViewById(row), mMain.getString(R.string.setting_weibo_unbind)));
		}
		assertEquals("", Setting.readSinaWeiboUser());
		assertEquals("", Setting.readTencAccessToken().getUserName());
	}

	@Test
	public void theReminderSwitchCancelsAndSetsTheAlarm() {
		openSettings();
		// The toggle is found inside the notification row, and it starts out on.
		TextView toggle = (TextView) mMain.findViewById(R.id.settings_notification).findViewById(R.id.settings_toggle_btn);
		assertEquals(mMain.getString(R.string.setting_on), toggle.getText().toString());
		// Switching off clears the flag and leaves no alarm scheduled; switching on sets it and
		// schedules exactly one.
		toggle.performClick();
		assertFalse(Setting.isNeedShowAutoNotification());
		assertEquals(0, scheduledAlarms());
		toggle.performClick();
		assertTrue(Setting.isNeedShowAutoNotification());
		assertEquals(1, scheduledAlarms());
	}

	private static int scheduledAlarms() {
		AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		return Shadows.shadowOf(manager).getScheduledAlarms().size();
	}

	@Test
	public void theThemeRowRemakesHomeInTheChosenThemeOnTheSettingsPage() throws Exception {
		openSettings();
		AlertDialog themes = (AlertDialog) tapForDialog(R.id.settings_theme);
		// Picking the pink theme by its index stores theme mode 2, finishes home and starts it
		// again.
		Shadows.shadowOf(themes).clickOnItem(ThemeUtils.THEME_PINK);
		assertEquals(2, Setting.getThemeMode());
		assertTrue(mMain.isFinishing());
		Intent again = Shadows.shadowOf(mMain).getNextStartedActivity();
		// The new home opens on the settings page's radio button, with the pink background and the
		// pink recommend icon, and the theme row names the pink theme.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, again).setup().get();
		assertEquals(R.id.radio_button3, ((android.widget.RadioGroup) main.findViewById(R.id.main_radio)).getCheckedRadioButtonId());
		assertEquals(R.color.theme_pink_background, windowBackground(main));
		assertEquals(R.drawable.pink_icon_menu_recommend, recommendIcon(main));
		assertTrue(StartTest.shows(main.findViewById(R.id.settings_theme),
				main.getResources().getStringArray(R.array.setting_theme_names)[2]));
		// Other screens built afterwards take the pink window background as well.
		for (Class<? extends android.app.Activity> screen : java.util.Arrays.asList(SplashActivity.class,
				PasswordActivity.class, AboutActivity.class, CreateMemosActivity.class, AsyncLoginActivity.class)) {
			assertEquals(screen.getSimpleName(), R.color.theme_pink_background,
					windowBackground(Robolectric.buildActivity(screen).setup().get()));
		}
		// With a new recommendation pending, the icon becomes the pink new-recommend variant.
		Setting.setNewRecommend(true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(R.drawable.pink_icon_menu_new_recommend, recommendIcon(main));
	}

	@Test
	public void aboutShowsTheVersionAndTheFollowLinkAndCloses() {
		openSettings();
		Intent intent = assertOpens(R.id.settings_about, AboutActivity.class, -1);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		// The version line is expected to read version 1.0, and the follow line must contain an
		// http link.
		assertEquals(about.getString(R.string.about_current_version, "1.0"),
				((TextView) about.findViewById(R.id.current_version)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.follow_us)).getText().toString().contains("http://"));
		about.findViewById(R.id.nav_left_image_btn).performClick();
		assertTrue(about.isFinishing());
	}

	/**
	 * Resolves the theme's windowBackground attribute, following references, to the resource id it
	 * ends at.
	 */
	private static int windowBackground(android.app.Activity activity) {
		TypedValue value = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
		return value.resourceId;
	}

	/**
	 * The resource id that the tab's bottom drawable, index 3 of the compound drawables, was
	 * created from.
	 */
	private static int recommendIcon(MainActivity main) {
		return Shadows.shadowOf(((RadioButton) main.findViewById(R.id.radio_button2)).getCompoundDrawables()[3])
				.getCreatedFromResId();
	}
}
