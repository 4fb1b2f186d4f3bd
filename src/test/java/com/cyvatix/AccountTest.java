/*
 * Drives the sync-account screens under Robolectric from end to end: registering, logging in from
 * the start screen and inside the app, resetting and changing the password, and editing the
 * account page. Each test gets the server through TestUtils.serverAndCard and uses a fresh email,
 * so the accounts of one test do not clash with another's. Helpers register users directly through
 * AsyncRegisterRequest, type into fields, wait for a toast and pass a gallery picture through
 * CropImage. Checks read back Setting's cached user, the sync database, started services and the
 * answers of new login requests.
 */
package com.cyvatix;

import static com.cyvatix.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.async.AsyncLoginRequest;
import com.cyvatix.modules.async.AsyncRegisterRequest;
import com.cyvatix.services.AsyncService;
import com.cyvatix.utils.AsyncUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.views.CheckView;
import com.cyvatix.widgets.android.camera.CropImage;

import java.io.File;

/** The sync account, from its screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Runs before every test, so each one has the server its requests go to.
	 */
	@Before
	public void startServer() throws Exception {
		TestUtils.serverAndCard();
	}

	/**
	 * System.nanoTime gives each call a different address, so a registration does not find its
	 * email already taken.
	 */
	static String newEmail() {
		return "u" + System.nanoTime() + "@example.com";
	}

	/** Registers an account through the app's request; the user it gives is not logged in yet. */
	static AsyncUser signUp(String email, String password) {
		AsyncRegisterRequest request = new AsyncRegisterRequest(email, password, "Amy", "");
		request.analyticsResponse();
		// A status code of 0 counts as success here and in every request check below.
		assertEquals(0, request.getStatusCode());
		// The user is assembled locally from the inputs plus the uid, expiry and token the
		// response carried; tests that need a logged-in state pass it to doAsyncLogin.
		AsyncUser user = new AsyncUser("Amy", password, email, "", "/sdcard/5jiji/UserAvatar.jpg", request.getUid());
		user.setExpireTime(request.getExpire());
		user.setTokenString(request.getToken());
		return user;
	}

	static void untilToast(int resId) throws Exception {
		// Polls through TestUtils.waitFor until the newest toast has the text of resId; since only
		// the latest toast is read, a test that waits for the same text twice resets ShadowToast
		// in between.
		waitFor(() -> JijiApp.getContext().getString(resId).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Throws if the id is missing from the activity or is not an EditText.
	 */
	static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void logInAtStartThenGoHome() throws Exception {
		String email = newEmail();
		signUp(email, "secret1");
		Setting.setHelpSupport(true);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advances the main looper's clock two seconds, so the splash's delayed work runs and it
		// starts its next activity.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(AsyncStartupActivity.class.getName(), next.getComponent().getClassName());

		AsyncStartupActivity startup = Robolectric.buildActivity(AsyncStartupActivity.class, next).setup().get();
		type(startup, R.id.async_account_email, email);
		type(startup, R.id.async_account_password, "secret1");
		// The handler is called directly with a new plain View; no button is clicked.
		startup.onBtnClickLogin(new View(startup));
		untilToast(R.string.async_net_success);
		// After the success toast a dialog is open; its negative button is pressed and the looper
		// idled so the work behind the dismissal runs before the checks.
		AlertDialog wifiPrompt = ShadowAlertDialog.getLatestAlertDialog();
		wifiPrompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();

		// The login stored the email in Setting's user cache, and the start screen moved on to
		// MainActivity and finished.
		assertEquals(email, Setting.getAsyncUserCache().getEmail());
		assertEquals(MainActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(startup.isFinishing());
	}

	/** The sign covers each field in order over UTF-8, as the form sends them. */
	@Test
	public void signedRequestsCarryANicknameInChinese() throws Exception {
		String email = newEmail();
		AsyncRegisterRequest register = new AsyncRegisterRequest(email, "secret1", "小明", "");
		register.analyticsResponse();
		assertEquals(0, register.getStatusCode());
		AsyncLoginRequest login = new AsyncLoginRequest(email, "secret1");
		login.analyticsResponse();
		assertEquals(0, login.getStatusCode());
		// The nickname comes back from the login unchanged, so the Chinese characters survive both
		// signed requests.
		assertEquals("小明", login.getNickName());
	}

	@Test
	public void logInInTheAppRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
		String email = newEmail();
		signUp(email, "secret1");
		AsyncLoginActivity login = Robolectric.buildActivity(AsyncLoginActivity.class).setup().get();
		View button = new View(login);
		type(login, R.id.async_account_login_email, email);
		// Only the email is filled in, so this press must give the empty-field toast.
		login.onBtnClickLogin(button);
		untilToast(R.string.async_submit_cannot_null);
		type(login, R.id.async_account_login_password, "wrong99");
		login.onBtnClickLogin(button);
		untilToast(R.string.async_login_error);
		// A wrong password leaves no valid cached user.
		assertFalse(Setting.getAsyncUserCache().isCachedValidate());

		type(login, R.id.async_account_login_password, "secret1");
		login.onBtnClickLogin(button);
		untilToast(R.string.async_net_success);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(login.isFinishing());
		// The cached name is the one given at sign-up, not anything typed on this screen.
		assertEquals("Amy", Setting.getAsyncUserCache().getUserName());
		// "Yes" is the Wi-Fi-only choice, and the sync starts
		assertTrue(com.cyvatix.db.AsyncDbHelper.getInstance().getUserWifiSettingForAsync(email));
		// getNextStartedService takes the next started service from the queue, here the one the
		// login started.
		assertEquals(AsyncService.ASYNC_SERVICE_ACTION,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
	}

	/** A picture in the gallery: a real PNG file. */
	static Uri picture() throws Exception {
		// The file goes into the photo cache under a nanoTime name, so repeated picks do not
		// overwrite each other.
		return Uri.fromFile(MemoTest.jpeg(new File(FileUtils.getPhotoCachePath(), "pick" + System.nanoTime() + ".jpg")));
	}

	/** Picks a gallery picture from the avatar dialog, crops it, and hands the crop back. */
	static void pickAndCropAvatar(Activity screen) throws Exception {
		// Item 0 of the latest dialog is taken as the gallery choice; answering the gallery intent
		// with the picture Uri makes the screen start the crop intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent album = shadowOf(screen).getNextStartedActivity();
		shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picture()));
		Intent crop = shadowOf(screen).getNextStartedActivity();
		// The crop intent is handed to a real CropImage, whose onSave puts the framed part as a
		// Bitmap in the data extra; that result code and intent are fed back to the screen as if
		// the crop activity had returned.
		CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		// onSave does not use its View argument, so null is passed.
		cropImage.onSave(null);
		shadowOf(screen).receiveResult(crop, shadowOf(cropImage).getResultCode(), shadowOf(cropImage).getResultIntent());
	}

	@Test
	public void registerWithACroppedAvatar() throws Exception {
		AsyncLoginActivity login = Robolectric.buildActivity(AsyncLoginActivity.class).setup().get();
		login.onBtnClickAddAccount(null);
		Intent toRegister = shadowOf(login).getNextStartedActivity();
		AsyncRegisterActivity register = Robolectric.buildActivity(AsyncRegisterActivity.class, toRegister).setup().get();
		register.addAvatar(null);
		pickAndCropAvatar(register);
		// The pick is taken as done once this header view is visible.
		assertEquals(View.VISIBLE, register.findViewById(R.id.async_userinfo_detail_header_hack).getVisibility());

		String email = newEmail();
		type(register, R.id.async_account_nick, "Bea");
		type(register, R.id.async_account_email, email);
		type(register, R.id.async_account_password, "secret1");
		register.onBtnClickReg(register.findViewById(R.id.async_btn_reg));
		untilToast(R.string.async_reg_success);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The register screen finishes with RESULT_OK; that result is given to the login screen by
		// hand, which must finish in turn.
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertTrue(register.isFinishing());
		shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());

		AsyncUser user = Setting.getAsyncUserCache();
		assertEquals(email, user.getEmail());
		// The cached avatar file must be non-empty, and a copy downloaded from the avatar URL must
		// have the same length as the file at the temp avatar path.
		assertTrue(new File(user.getAvatorFileName()).length() > 0);
		// the cdn serves the avatar that was uploaded
		File copy = new File(FileUtils.getPhotoCachePath(), "avatar" + System.nanoTime());
		assertTrue(AsyncUtils.downloadBitmapFromQiNiu(user.getAvatorUrl(), copy.getPath()));
		assertEquals(new File("/sdcard/5jiji/UserTempAvatar.jpg").length(), copy.length());
	}

	static String code(Activity screen) {
		// Reads the code the CheckView shows, so a test can type the right verification code.
		return String.valueOf(((CheckView) screen.findViewById(R.id.async_checkview)).getCheckChar());
	}

	@Test
	public void forgottenPasswordIsResetForAKnownEmailOnly() throws Exception {
		String email = newEmail();
		signUp(email, "secret1");
		AsyncLoginActivity login = Robolectric.buildActivity(AsyncLoginActivity.class).setup().get();
		login.onBtnClickResetPassword(null);
		AsyncForgetPassActivity forget = Robolectric.buildActivity(AsyncForgetPassActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		View button = new View(forget);
		// A fresh, unregistered email with the right code must give the no-user toast.
		type(forget, R.id.async_account_email, newEmail());
		type(forget, R.id.async_verify_code, code(forget));
		forget.onBtnClickResetPass(button);
		untilToast(R.string.async_reset_no_user);

		type(forget, R.id.async_account_email, email);
		type(forget, R.id.async_verify_code, code(forget));
		forget.onBtnClickResetPass(button);
		untilToast(R.string.async_update_success);
		assertTrue(forget.isFinishing());
		AsyncLoginRequest old = new AsyncLoginRequest(email, "secret1");
		old.analyticsResponse();
		// After the reset the old password no longer logs in; any nonzero status counts as
		// refused.
		assertNotEquals(0, old.getStatusCode());
	}

	@Test
	public void changeThePasswordFromTheAccountPage() throws Exception {
		String email = newEmail();
		// doAsyncLogin with the signed-up user gives the account page a logged-in state without
		// going through a login screen.
		JijiApp.getInstance().doAsyncLogin(signUp(email, "secret1"));
		AsyncUserActivity page = Robolectric.buildActivity(AsyncUserActivity.class).setup().get();
		page.onBtnClickResetPass(null);
		AsyncUpdatePasswordActivity change = Robolectric.buildActivity(AsyncUpdatePasswordActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
		type(change, R.id.async_account_old_password, "secret1");
		type(change, R.id.async_account_new_password, "secret2");
		type(change, R.id.async_verify_code, code(change));
		// Old password, new password and the shown code are all filled in before the press.
		change.onBtnClickResetPass(new View(change));
		untilToast(R.string.async_update_success);
		assertTrue(change.isFinishing());
		AsyncLoginRequest again = new AsyncLoginRequest(email, "secret2");
		again.analyticsResponse();
		// The new password now logs in with status 0.
		assertEquals(0, again.getStatusCode());
	}

	@Test
	public void accountPageRenamesChangesTheAvatarSyncsAndLogsOut() throws Exception {
		String email = newEmail();
		JijiApp.getInstance().doAsyncLogin(signUp(email, "secret1"));
		AsyncUserActivity page = Robolectric.buildActivity(AsyncUserActivity.class).setup().get();
		TextView name = (TextView) page.findViewById(R.id.async_username);
		assertEquals("Amy", name.getText().toString());

		page.modifyUserName(null);
		EditText nickname = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.async_account_nickname);
		// the dialog is a panel wide enough for its two buttons
		View panel = (View) nickname.getParent();
		// Idling lets the dialog lay out, so the panel has a width to measure.
		ShadowLooper.idleMainLooper();
		// 280 dp converted to pixels by the display density: at density 2 the panel must be at
		// least 560 pixels wide.
		assertTrue(panel.getWidth() >= 280 * panel.getResources().getDisplayMetrics().density);
		assertNotNull(panel.getBackground());
		nickname.setText("Ann");
		page.updateNickConfirm(null);
		untilToast(R.string.async_update_success);
		assertEquals("Ann", name.getText().toString());

		// The latest toast still holds the rename's success text; clearing it keeps the next wait
		// from passing before the avatar update finishes.
		ShadowToast.reset();
		page.modifyAvatar(null);
		pickAndCropAvatar(page);
		untilToast(R.string.async_update_success);
		AsyncUser user = Setting.getAsyncUserCache();
		assertTrue(new File(user.getAvatorFileName()).length() > 0);
		AsyncLoginRequest again = new AsyncLoginRequest(email, "secret1");
		again.analyticsResponse();
		assertEquals("Ann", again.getNickName());
		// A new login reports the new nickname and the key of the uploaded avatar for this
		// account.
		assertEquals(user.getAvatorKey(), again.getAvatar());

		page.onBtnClickStartAsync(null);
		assertEquals(AsyncService.ASYNC_SERVICE_ACTION,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		page.onBtnClickLogout(null);
		// Logout sets result code 15, finishes the page and leaves no valid cached user.
		assertEquals(15, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
		assertFalse(Setting.getAsyncUserCache().isCachedValidate());
	}
}
