/*
 * Drives the PIN pad through the modes its intent extras select. With no extras it sets a new PIN
 * that must be typed twice; the FROM value marks where the lock was raised; the clear flag removes
 * the stored PIN. StartTest.type enters the digits. Outcomes are read from the stored setting, the
 * header text, toasts, the dot images and the activities started. The second test's final part
 * relies on the PIN that test stored at its start.
 */
package com.cyvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.utils.ThemeUtils;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	/**
	 * The extra telling the pad where it was opened from: 1 is the app start, 3 the lock raised by
	 * the home screen.
	 */
	private static final String FROM = "com.cyvatix.message.key.passwordscreenfrom";

	private static PasswordActivity pin(Intent intent) {
		return Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
	}

	private static Intent nextStarted() {
		// Reads the shared started-activity queue, which collects starts from any activity, so one
		// helper serves both the home screen and the pad.
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void thePinIsSetTwiceFromTheSettingsUnlocksTheStartAndIsCleared() {
		// the settings row opens the pad with no extras: a new PIN, entered twice
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.settings_password).performClick();
		PasswordActivity set = pin(nextStarted());
		// After the first four digits the header asks for the PIN again, and nothing is stored
		// until the second entry matches.
		StartTest.type(set, "2580");
		assertEquals(set.getString(R.string.passwd_reinput_password),
				((TextView) set.findViewById(R.id.header_title)).getText().toString());
		assertFalse(Setting.isCachedPasswd());
		StartTest.type(set, "2580");
		assertTrue(set.isFinishing());
		assertTrue(Setting.checkPasswd("2580"));

		// at the start (from 1) the right PIN opens the home screen
		PasswordActivity unlock = pin(new Intent().putExtra(FROM, 1));
		StartTest.type(unlock, "2580");
		assertTrue(unlock.isFinishing());
		// Unlocking from 1 starts the home screen.
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

		// the same row now clears it, and the settings page shows it off
		main.findViewById(R.id.settings_password).performClick();
		Intent clear = nextStarted();
		// With a PIN stored, the same settings row asks the pad to clear it.
		assertTrue(clear.getBooleanExtra("com.cyvatix.message.key.passwordclear", false));
		PasswordActivity clearing = pin(clear);
		StartTest.type(clearing, "2580");
		assertFalse(Setting.isCachedPasswd());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(clearing).getResultCode());
		Shadows.shadowOf(main).receiveResult(clear, Activity.RESULT_OK, null);
		assertTrue(StartTest.shows(main.findViewById(R.id.settings_password), main.getString(R.string.setting_off)));
	}

	@Test
	public void aWrongPinKeepsTheLockAndTheLockOnResumeOnlyCloses() {
		Setting.savePasswd("1357");
		// Marks the session as needing the PIN, so the home screen raises the lock when it starts.
		JijiSession.getInstance().setNeedPassword(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent lock = nextStarted();
		assertEquals(3, lock.getIntExtra(FROM, 0));
		PasswordActivity pin = pin(lock);
		// One digit off: the pad stays open, a toast reports the error, and the fourth dot shows
		// the error image.
		StartTest.type(pin, "1358");
		assertFalse(pin.isFinishing());
		assertEquals(pin.getString(R.string.passwd_invalid_passwd), ShadowToast.getTextOfLatestToast());
		ImageView dot = (ImageView) pin.findViewById(R.id.passwd_four);
		assertEquals(ThemeUtils.getPasswordError(), Shadows.shadowOf(dot.getDrawable()).getCreatedFromResId());
		// After one second on the main looper the dot returns to its normal image.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(ThemeUtils.getPasswordNormal(), Shadows.shadowOf(dot.getDrawable()).getCreatedFromResId());
		// the pad starts again from the first digit
		StartTest.type(pin, "1357");
		assertTrue(pin.isFinishing());
		// Unlocking from 3 only closes the pad, starts nothing and clears the session flag.
		assertNull(nextStarted());
		assertFalse(JijiSession.getInstance().isNeedPassword());
		assertTrue(Setting.checkPasswd("1357"));

		// two different entries set nothing and ask again from the start
		PasswordActivity set = pin(new Intent());
		// Eight digits make two different entries, 1234 then 5678, so the stored PIN is unchanged
		// and the header returns to the first prompt.
		StartTest.type(set, "12345678");
		assertFalse(set.isFinishing());
		assertTrue(Setting.checkPasswd("1357"));
		assertEquals(set.getString(R.string.input_password),
				((TextView) set.findViewById(R.id.header_title)).getText().toString());
	}
}
