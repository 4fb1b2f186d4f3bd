/*
 * Drives the app's screens under Robolectric, starting from the manifest's launcher activity. Each
 * screen is built from the intent that the previous one started. `next` idles the main looper so
 * that delayed starts fire, then takes the queued intent, and `start` builds and sets up that
 * activity. `shoot` appends a name to `mShown` and draws the view into a PNG whose number is that
 * name's position in the list, and the tour test checks the whole list at the end. Swipes go to
 * the decor view as touch events, and taps go through text search and `performClick`.
 */
package com.cyvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.cyvatix.fragments.SettingsFragment;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.others.Setting;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test method, so this list starts empty in every test.
	 * Its size also gives the number in each screenshot's file name.
	 */
	private final List<String> mShown = new ArrayList<String>();

	/**
	 * The README's tour: starts the manifest's launcher twice, as on a first install and again with a
	 * PIN set, follows the screens it opens and writes a screenshot of each to the build folder's
	 * screens/.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theLauncherLeadsThroughHelpLoginOfferAndPinToHome() throws Exception {
		// The expected list below shows that this launcher resolves to `SplashActivity`.
		shoot(start(launcher()));
		// `next` idles for two seconds so that the splash screen's delayed start has fired before
		// its intent is read.
		Activity help = shoot(next());
		// the help pages, swiped up; a swipe on the last one moves on
		for (int page = 2; page <= 3; page++) {
			// Each swipe runs from y 400 up to y 100 and turns one page, so the two swipes in the
			// loop reach page 3 and the swipe after the loop leaves the help screens.
			swipe(help, 150, 400, 150, 100);
			shoot(help, "HelpSupportActivity-" + page);
		}
		swipe(help, 150, 400, 150, 100);
		MainActivity main = (MainActivity) shoot(next());
		// Tab 0 is not clicked here; the screen as it opened was shot just above as plain
		// `MainActivity`.
		for (int tab = 1; tab < 4; tab++) {
			((RadioGroup) main.findViewById(R.id.main_radio)).check(radio(tab));
			// The second of idling lets the pager finish turning before the shot.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			shoot(main, "MainActivity-" + tab);
		}
		main.findViewById(R.id.settings_password).performClick();
		PasswordActivity pin = (PasswordActivity) shoot(next());
		// Eight digits are typed, and the next line requires the PIN screen to be finishing after
		// them.
		type(pin, "12341234");
		assertTrue(pin.isFinishing());
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		// Pressing back shows a dialog rather than leaving, so the shot is taken from the dialog's
		// own decor view.
		shoot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "MainActivity-exit");

		// the second start: no account, so the login offer; skipping it leads through the PIN
		shoot(start(launcher()));
		Activity startup = shoot(next());
		clickText(startup, startup.getString(R.string.async_skip_login));
		// Four digits on the PIN screen that the skip led to; the next `next` is expected to be
		// `MainActivity`.
		type(shoot(next()), "1234");
		shoot(next());
		System.out.println("screens shown: " + mShown);
		// Fourteen names in order, one for each `shoot` call in this test.
		assertEquals(Arrays.asList("SplashActivity", "HelpSupportActivity", "HelpSupportActivity-2",
				"HelpSupportActivity-3", "MainActivity", "MainActivity-1", "MainActivity-2", "MainActivity-3",
				"PasswordActivity", "MainActivity-exit", "SplashActivity", "AsyncStartupActivity",
				"PasswordActivity", "MainActivity"), mShown);
	}

	@Test
	public void theLauncherTakesASignedInUserWithoutAPinStraightHome() throws Exception {
		Setting.setHelpSupport(true);
		AsyncUser user = new AsyncUser("ann", "secret", "ann@example.com", "", "", 5);
		user.setTokenString("token");
		// Expiry is in seconds since the epoch, so this token runs out one hour from now.
		user.setExpireTime(System.currentTimeMillis() / 1000 + 3600);
		Setting.setAsyncUserCache(user);
		start(launcher());
		// Only the class of the intent started after the splash screen is checked; no activity is
		// built from it.
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void homeShowsItsFourTabsAndTheRadioBarAndSwipesTurnThePages() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.list_pager);
		// The pager must hold exactly four pages, one per radio button.
		assertEquals(4, pager.getAdapter().getCount());
		((RadioGroup) main.findViewById(R.id.main_radio)).check(R.id.radio_button3);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(3, pager.getCurrentItem());
		assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(3) instanceof SettingsFragment);
		// a swipe to the right turns back to the recommended notes, and the radio bar follows
		swipe(main, 40, 200, 300, 200);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(R.id.radio_button2, ((RadioGroup) main.findViewById(R.id.main_radio)).getCheckedRadioButtonId());
	}

	@Test
	public void homeMenuOpensANewMemoOrTheSettingsAndBackAsksBeforeLeaving() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the menu's items: 2 new memo, 1 settings
		Shadows.shadowOf(main).clickMenuItem(2);
		assertEquals(CreateMemosActivity.class.getName(), nextIntent().getComponent().getClassName());
		Shadows.shadowOf(main).clickMenuItem(1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(3, ((ViewPager) main.findViewById(R.id.list_pager)).getCurrentItem());

		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		// The first back press must not finish the activity; only the dialog's positive button
		// does that, as the lines after it check.
		assertFalse(main.isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(nextIntent().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(Setting.getBackToMinimal());
		assertTrue(main.isFinishing());
	}

	private static int radio(int tab) {
		// Maps tab index 0 to 3 onto the four radio ids; any other index throws
		// `ArrayIndexOutOfBoundsException`.
		return new int[] { R.id.radio_button0, R.id.radio_button1, R.id.radio_button2, R.id.radio_button3 }[tab];
	}

	/** The manifest's MAIN/LAUNCHER activity, as the home screen starts it */
	private Intent launcher() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(mApp.getPackageName());
		List<ResolveInfo> found = mApp.getPackageManager().queryIntentActivities(intent, 0);
		// Exactly one match is required, so a manifest with no launcher, or several, fails here.
		assertEquals(1, found.size());
		// Setting the class makes the intent explicit, so `start` can read its component.
		return intent.setClassName(mApp, found.get(0).activityInfo.name);
	}

	/** What the last screen started, after its own delays */
	private Intent nextIntent() {
		// `getNextStartedActivity` removes the intent it returns and gives null when nothing was
		// started; `start` then throws on the missing component.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return Shadows.shadowOf(mApp).getNextStartedActivity();
	}

	private Activity next() throws Exception {
		return start(nextIntent());
	}

	private static Activity start(Intent intent) throws Exception {
		// `asSubclass` throws `ClassCastException` if the named class is not an `Activity`.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A finger drawn across the screen in four steps */
	static void swipe(Activity activity, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++) {
			// Event 0 is DOWN, events 1 and 2 are MOVE, and event 3 is UP. Positions step by
			// thirds: from y 400 to 100 they are 400, 300, 200 and 100, at times t, t+20, t+40 and
			// t+60.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action,
					fromX + (toX - fromX) * i / 3, fromY + (toY - fromY) * i / 3, 0));
		}
		// Idling lets any scroll or page change started by the UP event finish before the caller
		// looks.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Taps the PIN pad's digit buttons */
	static void type(Activity pin, String digits) {
		for (char c : digits.toCharArray()) {
			// Each character is searched as a button's text, so every digit must appear as the
			// text of a view on screen.
			clickText(pin, String.valueOf(c));
		}
	}

	static void clickText(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// The first view found gets the click. If nothing shows the text, `get(0)` throws
		// `IndexOutOfBoundsException`.
		views.get(0).performClick();
	}

	/** Whether the view or one inside it shows the text */
	static boolean shows(View view, String text) {
		ArrayList<View> views = new ArrayList<View>();
		view.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// True as soon as the search finds at least one view.
		return !views.isEmpty();
	}

	private Activity shoot(Activity activity) throws Exception {
		return shoot(activity, activity.getClass().getSimpleName());
	}

	private Activity shoot(Activity activity, String name) throws Exception {
		shoot(activity.getWindow().getDecorView(), name);
		return activity;
	}

	private void shoot(View view, String name) throws Exception {
		// The name is added before the size is read, so the first shot is numbered 1.
		mShown.add(name);
		// test-classes/ lies in the build folder
		File dir = new File(new File(StartTest.class.getClassLoader().getResource("robolectric.properties").toURI())
				.getParentFile().getParentFile(), "screens");
		dir.mkdirs();
		// `createBitmap` throws on a zero width or height, so the view must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// For example, the third shot of the tour becomes `03-HelpSupportActivity-2.png`.
		File file = new File(dir, String.format("%02d-%s.png", mShown.size(), name));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen " + mShown.size() + ": " + name + " -> " + file);
	}
}
