/*
 * Drives the memo editor through Robolectric as a user would, then checks the rows the database
 * holds. Each test opens the editor in one of four ways: from the home page, from a memo's detail
 * page, from a share intent, or directly. It fills the editor through its views, its dialogs and
 * the tag chooser. Started activities are taken from the shadow's queue and built by hand, and
 * results are passed back with receiveResult, so each step must follow the click that starts it.
 * Every test begins from an emptied diary, and onlyMemo relies on that to find exactly one memo.
 */
package com.cyvatix;

import static com.cyvatix.TestUtils.db;
import static com.cyvatix.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.cyvatix.models.db.AtTag;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.Photo;
import com.cyvatix.modules.others.MemoDraft;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.FileUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/** Writing and editing a memo from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MemoTest {

	/**
	 * Runs before each test so that counts of memos and link rows start at zero.
	 */
	@Before
	public void emptyDiary() {
		TestUtils.emptyDiary();
	}

	/**
	 * Builds a fresh home screen through its whole setup; any activity it starts is only queued,
	 * not launched.
	 */
	static MainActivity home() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Returns the fragment the pager's adapter gives for index; callers use page 0, whose header
	 * buttons open the editor, and need its view to exist already.
	 */
	static Fragment page(MainActivity main, int index) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.list_pager);
		return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index);
	}

	/**
	 * Takes the next intent the activity started from Robolectric's queue, or null if there is
	 * none; each call consumes one, so it must come right after the click that started it.
	 */
	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Opens the tag chooser that the editor started, adds a new tag, keeps the selection. */
	static void chooseNewTag(CreateMemosActivity editor, String name) {
		// Consumes the intent the editor started, so the caller must have just clicked the people
		// or place field.
		Intent intent = next(editor);
		CreateMemoTagActivity tags = Robolectric.buildActivity(CreateMemoTagActivity.class, intent).setup().get();
		((EditText) tags.findViewById(R.id.form_item_tag)).setText(name);
		// saveNewTags is called with a null view, as its click handler would be; the new tag is
		// then expected as the list's last row.
		tags.saveNewTags(null);
		ListView list = (ListView) tags.findViewById(R.id.memo_tag_list_items);
		// last is the index of that new row: with one earlier tag plus the new one, a count of 2
		// gives index 1.
		int last = list.getAdapter().getCount() - 1;
		// Only a chooser of the with-type needs the new row clicked to select it; the default of 1
		// applies when the intent has no type extra.
		if (intent.getIntExtra("type", 1) == CreateMemoTagActivity.CREATE_ACTION_TYPE_WITH) {
			list.performItemClick(null, last, last);
		}
		// The right header button returns the chosen tags, and the chooser must have set RESULT_OK
		// before that result is passed back.
		tags.findViewById(R.id.nav_right_image_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(tags).getResultCode());
		// Passes the chooser's result to the editor as the system would after the chooser
		// finishes, here with null data.
		shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, null);
	}

	static Memo onlyMemo() throws Exception {
		// Asserts the table holds exactly one memo, which the emptied diary and a single save make
		// true.
		List<Memo> memos = db().getMemoDao().queryForAll();
		assertEquals(1, memos.size());
		return memos.get(0);
	}

	/** A real JPEG, as a camera or a gallery leaves it. */
	static File jpeg(File file) throws Exception {
		// Creates the folder the target path points into, as it may not exist yet in the test
		// sandbox.
		file.getParentFile().mkdirs();
		// A 300 by 200 RGB image with its top-left quarter filled, so the encoded file has real
		// pixels to decode.
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(0, 0, 150, 100);
		// ImageIO encodes it as JPEG; the editor later reads this file by path or URI.
		ImageIO.write(image, "jpg", file);
		return file;
	}

	static void ok(AlertDialog dialog) {
		// Clicks the positive button, then drains the main looper so that work posted by the click
		// runs before the caller asserts.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void save(CreateMemosActivity editor, String text) {
		((EditText) editor.findViewById(R.id.content)).setText(text);
		// The right header button is the save action; for blank text it shows a prompt first, as
		// emptyTextIsSavedOnlyAfterThePrompt checks.
		editor.findViewById(R.id.nav_right_image_btn).performClick();
	}

	@Test
	public void writeAMemoWithMoodWeatherDatePeopleAndAPlace() throws Exception {
		MainActivity main = home();
		// The right button on page 0's header opens the editor; its intent is then taken from the
		// home screen's queue.
		page(main, 0).getView().findViewById(R.id.nav_right_image_btn).performClick();
		Intent intent = next(main);
		CreateMemosActivity editor = Robolectric.buildActivity(CreateMemosActivity.class, intent).setup().get();

		((EditText) editor.findViewById(R.id.content)).setText("Lunch by the river");
		// The counter shows the text length: "Lunch by the river" has 18 characters.
		assertEquals("18", ((TextView) editor.findViewById(R.id.memo_content_num)).getText().toString());
		editor.findViewById(R.id.create_memo_emotion).performClick();
		// Picks mood item 1, which is stored below as temper id 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		editor.findViewById(R.id.create_memo_weather).performClick();
		// Picks weather item 2, which is stored below as weather id 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		editor.findViewById(R.id.create_memo_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 4 is May, and the memo stores 5 as its month.
		picker.updateDate(2020, 4, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		editor.findViewById(R.id.create_memo_at).performClick();
		// The people field opens the tag chooser, where Amy is created and selected.
		chooseNewTag(editor, "Amy");
		editor.findViewById(R.id.create_memo_loc).performClick();
		chooseNewTag(editor, "Riverside");
		assertEquals("Amy", ((TextView) editor.findViewById(R.id.create_memo_at)).getText().toString());
		// Saving finishes the editor with RESULT_OK.
		editor.findViewById(R.id.nav_right_image_btn).performClick();

		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Memo memo = onlyMemo();
		assertEquals("Lunch by the river", memo.getContent());
		assertEquals("Amy", memo.getAt());
		assertEquals("Riverside", memo.getLoc());
		assertEquals(2020, (int) memo.getAddyear());
		assertEquals(5, (int) memo.getAddmonth());
		assertEquals(3, (int) memo.getAddday());
		// A saved memo must carry a uuid other than the string "0".
		assertNotEquals("0", memo.getUuid());
		// Mood and weather live in a separate extra row, found by the memo's id.
		Map<String, Object> byMemo = new HashMap<String, Object>();
		byMemo.put("memoid", memo.getId());
		Memo_extra extra = db().getMemoExtraDao().queryForFieldValues(byMemo).get(0);
		assertEquals(1, (int) extra.getTemperId());
		assertEquals(2, (int) extra.getWeatherId());
		// The person and the place each leave exactly one link row.
		assertEquals(1, db().getLinkMemoAtDao().queryForAll().size());
		assertEquals(1, db().getLinkMemoLocDao().queryForAll().size());
	}

	@Test
	public void theCameraModeTakesAPhotoIntoTheMemo() throws Exception {
		MainActivity main = home();
		// The left header button opens the editor in camera mode, which fires the capture intent
		// during setup.
		page(main, 0).getView().findViewById(R.id.nav_left_image_btn).performClick();
		CreateMemosActivity editor = Robolectric.buildActivity(CreateMemosActivity.class, next(main)).setup().get();
		// The date field shows today as yyyy.MM.dd, and the same string appears in the stored
		// photo path.
		String today = DateUtils.transform(new Date(), "yyyy.MM.dd");
		assertEquals(today, ((TextView) editor.findViewById(R.id.create_memo_date)).getText().toString());
		Intent camera = next(editor);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a real JPEG to the URI the editor asked the camera to fill, as a camera app
		// would.
		jpeg(new File(output.getPath()));
		// Reporting success makes the editor import the file; waitFor polls until the success
		// toast appears, before the memo is saved.
		shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
		String saved = editor.getString(R.string.str_save_image_success);
		waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
		save(editor, "A photo");

		Memo memo = onlyMemo();
		assertTrue(memo.isPhotoExisted());
		// The stored photo path holds the separator followed by today's date.
		assertTrue(memo.getPhoto().contains(Photo.SEPERATOR + today));
		assertTrue(new File(FileUtils.getThumbsPath() + memo.getPhoto()).isFile());
		// name is everything after the first slash of the stored path, and two backup rows must
		// carry that file name.
		String name = memo.getPhoto().substring(memo.getPhoto().indexOf('/') + 1);
		assertEquals(2, db().getBackupImagesDao().queryForEq("filename", name).size());
	}

	@Test
	public void aPhotoFromTheGalleryOrSharedToTheAppGoesIntoTheMemo() throws Exception {
		// The picture sits in the photo cache folder, so both the picker URI and the share stream
		// point at a readable file.
		File picture = jpeg(new File(FileUtils.getPhotoCachePath(), "gallery.jpg"));
		CreateMemosActivity editor = Robolectric.buildActivity(CreateMemosActivity.class).setup().get();
		editor.findViewById(R.id.create_memo_photo).performClick();
		// Item 0 of the photo dialog is the album choice, which starts a chooser intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent album = next(editor);
		assertEquals(Intent.ACTION_CHOOSER, album.getAction());
		// a picker that hands back no picture saves none
		shadowOf(editor).receiveResult(album, Activity.RESULT_OK, new Intent());
		// The failure toast confirms the empty result was handled before the real picture is sent.
		String failed = editor.getString(R.string.str_save_image_fail);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// The same request intent is passed back again, now carrying a file URI for the JPEG.
		shadowOf(editor).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		String saved = editor.getString(R.string.str_save_image_success);
		waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
		save(editor, "From the gallery");
		assertTrue(onlyMemo().isPhotoExisted());

		// Clears the database so that onlyMemo again finds just the shared memo.
		db().clear();
		// An ACTION_SEND intent with an image stream, as another app's share sends it; the editor
		// takes the photo from it at start.
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
		editor = Robolectric.buildActivity(CreateMemosActivity.class, share).setup().get();
		save(editor, "Shared");
		assertTrue(onlyMemo().isPhotoExisted());
	}

	@Test
	public void backKeepsTheDraftAndTheNextMemoOffersItAgain() throws Exception {
		CreateMemosActivity editor = Robolectric.buildActivity(CreateMemosActivity.class).setup().get();
		((EditText) editor.findViewById(R.id.content)).setText("Half a thought");
		// Back with unsaved text shows a dialog, and its positive button keeps the draft and
		// closes the editor without storing a memo.
		editor.onBackPressed();
		ok((AlertDialog) ShadowDialog.getLatestDialog());
		assertTrue(editor.isFinishing());
		assertEquals(0, db().getMemoDao().queryForAll().size());

		// A new editor fills its content from the kept draft.
		editor = Robolectric.buildActivity(CreateMemosActivity.class).setup().get();
		assertEquals("Half a thought", ((EditText) editor.findViewById(R.id.content)).getText().toString());
		editor.findViewById(R.id.nav_right_image_btn).performClick();
		assertEquals("Half a thought", onlyMemo().getContent());
		// Saving the draft as a memo leaves MemoDraft with no draft.
		assertFalse(MemoDraft.getInstance().hasDraft());
	}

	@Test
	public void emptyTextIsSavedOnlyAfterThePrompt() throws Exception {
		CreateMemosActivity editor = Robolectric.buildActivity(CreateMemosActivity.class).setup().get();
		// Three spaces count as empty text, so the save shows a prompt instead of storing.
		save(editor, "   ");
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals(0, db().getMemoDao().queryForAll().size());
		// Confirming the prompt stores the text exactly as typed, spaces included.
		ok(prompt);
		assertEquals("   ", onlyMemo().getContent());
	}

	/** The device's geocoder, as Robolectric's shadow answers only for its own instance. */
	@Implements(Geocoder.class)
	public static class RiversideGeocoder {
		/**
		 * Answers every Geocoder lookup in the test with one address whatever the coordinates,
		 * ignoring max; its first line becomes the place name.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "1 River Road");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = RiversideGeocoder.class)
	public void aPlaceFromTheCurrentLocation() throws Exception {
		// AsyncTasks are routed into a paused executor, so their background work runs only when
		// runAll is called.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		LocationManager manager = (LocationManager) JijiApp.getContext().getSystemService(Context.LOCATION_SERVICE);
		// Enables GPS so the editor's location request can be answered.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		CreateMemosActivity editor = Robolectric.buildActivity(CreateMemosActivity.class).setup().get();
		// locate is called with a null view, as its click handler would be.
		editor.locate(null);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2);
		here.setLongitude(121.5);
		// Delivers a fix to the listeners the editor registered.
		shadowOf(manager).simulateLocation(here);
		// The order matters: this idle lets the location callback start the lookup task, runAll
		// runs its background geocoding, and the second idle delivers the result on the main
		// thread, which starts the tag chooser.
		ShadowLooper.idleMainLooper();
		background.runAll();
		ShadowLooper.idleMainLooper();

		Intent intent = next(editor);
		// The chooser opens in place-create mode with the geocoded line filled in.
		assertEquals(CreateMemoTagActivity.CREATE_ACTION_TYPE_LOC_CREATE, intent.getIntExtra("type", 0));
		CreateMemoTagActivity tags = Robolectric.buildActivity(CreateMemoTagActivity.class, intent).setup().get();
		assertEquals("1 River Road", ((EditText) tags.findViewById(R.id.form_item_tag)).getText().toString());
		// Saving turns the filled-in name into a place tag before the chooser returns.
		tags.saveNewTags(null);
		tags.findViewById(R.id.nav_right_image_btn).performClick();
		shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, null);
		save(editor, "Here");
		assertEquals("1 River Road", onlyMemo().getLoc());
	}

	/** Stores the memo and opens it in the editor from its detail page's edit button. */
	static CreateMemosActivity editFromDetail(Memo memo) throws Exception {
		// The memo is stored before the detail page is built, so the page can find it.
		db().insetMemo(memo);
		DaysMemoActivity detail = DaysTest.detail(memo);
		detail.findViewById(R.id.memo_item_edit).performClick();
		// The edit button's intent opens the editor with the memo loaded.
		CreateMemosActivity editor = Robolectric.buildActivity(CreateMemosActivity.class, next(detail)).setup().get();
		return editor;
	}

	@Test
	public void editAMemoFromItsDetailChangesItsTextPeopleAndPlace() throws Exception {
		// People are stored as one string joined by "|", here Amy and Bob.
		Memo memo = new Memo("Old text", DaysTest.date(2024, 3, 1, 9), "Amy|Bob", "Park", "");
		CreateMemosActivity editor = editFromDetail(memo);
		assertEquals("Old text", ((EditText) editor.findViewById(R.id.content)).getText().toString());

		editor.findViewById(R.id.create_memo_at).performClick();
		Intent intent = next(editor);
		CreateMemoTagActivity tags = Robolectric.buildActivity(CreateMemoTagActivity.class, intent).setup().get();
		ListView list = (ListView) tags.findViewById(R.id.memo_tag_list_items);
		// Every existing person comes preselected; clicking Amy's row deselects her, leaving only
		// Bob.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			AtTag tag = (AtTag) list.getAdapter().getItem(i);
			assertTrue(tag.isSelected());
			if (tag.getName().equals("Amy")) {
				list.performItemClick(null, i, i);
			}
		}
		tags.findViewById(R.id.nav_right_image_btn).performClick();
		shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, null);
		editor.findViewById(R.id.create_memo_loc).performClick();
		chooseNewTag(editor, "Lake");
		save(editor, "New text");

		Memo edited = onlyMemo();
		assertEquals("New text", edited.getContent());
		assertEquals("Bob", edited.getAt());
		assertEquals("Lake", edited.getLoc());
		// The old links do not linger: one people link and one place link remain.
		assertEquals(1, db().getLinkMemoAtDao().queryForAll().size());
		assertEquals(1, db().getLinkMemoLocDao().queryForAll().size());
		// Amy's tag row stays, but its frequency now reads 0.
		assertEquals(0, (int) db().getAtDao().queryForEq("name", "Amy").get(0).getFrequency());
		// Editing keeps the memo's uuid.
		assertEquals(memo.getUuid(), edited.getUuid());
	}

	@Test
	public void aMemoMovesBetweenPlacesWhoseNamesHaveQuotes() throws Exception {
		// Both the old and the new place contain an apostrophe, so quoted names must survive both
		// unlinking and linking.
		Memo memo = new Memo("Old text", DaysTest.date(2024, 3, 1, 9), "", "Joe's", "");
		CreateMemosActivity editor = editFromDetail(memo);
		editor.findViewById(R.id.create_memo_loc).performClick();
		chooseNewTag(editor, "Ann's Lake");
		save(editor, "New text");

		assertEquals("Ann's Lake", onlyMemo().getLoc());
		// Exactly one place link remains after the move.
		assertEquals(1, db().getLinkMemoLocDao().queryForAll().size());
	}
}
