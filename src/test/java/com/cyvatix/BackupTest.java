/*
 * Robolectric tests that drive local backup and restore, the cloud-disk upload, download and
 * login, the text export and the backup limit screen through their click handlers, then check
 * database rows, files on the mounted card, dialogs and toasts. The static helpers chain into one
 * flow: openBackup builds the screen from the intent the main screen starts, createBackup confirms
 * and waits out the progress dialog, rowAction and restore act on a list row found by file name,
 * logIn hands the login activity's result back to the screen, and runService builds the started
 * service and waits for its task setting to end. Every test begins with an emptied diary and
 * image-backup table. Several tests delete the backup they made, because backup files stay on the
 * card and the list counts taken later depend on them.
 */
package com.cyvatix;

import static com.cyvatix.TestUtils.db;
import static com.cyvatix.TestUtils.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.db.At;
import com.cyvatix.models.db.Backup_images;
import com.cyvatix.models.db.Link_memo_at;
import com.cyvatix.models.db.Link_memo_loc;
import com.cyvatix.models.db.Loc;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.others.Setting;
import com.cyvatix.services.BackupService;
import com.cyvatix.utils.FileUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import server.VDiskHandler;

/** Local backup, the cloud-disk backup, export to text, the backup limit screen. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/** The card is mounted at /sdcard, where the app's paths point; the diary starts empty. */
	@Before
	public void setUp() throws Exception {
		TestUtils.serverAndCard();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		db().clear();
		// The image-backup table is cleared by its own call after db().clear(); the cloud test
		// repeats the same pair to imitate a new phone.
		TableUtils.clearTable(db().getConnectionSource(), Backup_images.class);
	}

	/**
	 * Idles the main looper first, so a dialog posted by background work exists before the latest
	 * one is read. The waitFor conditions call this on every poll.
	 */
	static AlertDialog latest() {
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok() {
		MemoTest.ok(latest());
	}

	/**
	 * The date is added to the memo through addDate before it is stored, and the last constructor
	 * argument is left empty.
	 */
	static Memo memo(String content, Date date, String at, String loc) throws Exception {
		Memo memo = new Memo(content, date, at, loc, "");
		memo.addDate(date);
		db().getMemoDao().create(memo);
		return memo;
	}

	/**
	 * Goes through MainActivity.startBackupActivity, so the backup screen receives the same intent
	 * it would get from the main screen.
	 */
	static BackupActivity openBackup() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.startBackupActivity(null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(BackupActivity.class, intent).setup().get();
	}

	static ListView files(BackupActivity backup) {
		return (ListView) backup.findViewById(R.id.listview);
	}

	/** Backs up from the screen's button; the new backup is the list's first row. */
	static String createBackup(BackupActivity backup) throws Exception {
		backup.createBackup((View) null);
		ok();
		// The confirmation is followed by a progress dialog; the backup counts as done once the
		// latest dialog is no longer a ProgressDialog. Only then is row 0 read as the new file.
		waitFor(() -> !(latest() instanceof ProgressDialog));
		return ((BackupActivity.BackupFile) files(backup).getItemAtPosition(0)).getFileName();
	}

	/** Opens the row of that backup and clicks its drawer button (0 restore, 1 upload, 2 delete). */
	static void rowAction(BackupActivity backup, String name, int button) {
		ListView list = files(backup);
		int position = 0;
		// The loop has no upper bound, so the name must be in the list.
		while (!((BackupActivity.BackupFile) list.getItemAtPosition(position)).getFileName().equals(name)) {
			position++;
		}
		// A fresh row view is built from the adapter rather than taken from the screen; clicking
		// it opens the row's drawer, and the buttons are the children of the action container's
		// first child.
		View row = list.getAdapter().getView(position, null, list);
		row.performClick();
		ViewGroup actions = (ViewGroup) row.findViewById(R.id.backup_action_content);
		((ViewGroup) actions.getChildAt(0)).getChildAt(button).performClick();
		// Lets the dialog that the button posts appear before the caller confirms it.
		ShadowLooper.idleMainLooper();
	}

	static void restore(BackupActivity backup, String name) throws Exception {
		rowAction(backup, name, 0);
		ok();
		waitFor(() -> "Restore done".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The cloud-disk login that the backup screen started, answered back to it. */
	static void logIn(BackupActivity backup, String user, String password) throws Exception {
		Intent intent = shadowOf(backup).getNextStartedActivityForResult().intent;
		BackupLoginActivity login = Robolectric.buildActivity(BackupLoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.backup_login_user)).setText(user);
		((EditText) login.findViewById(R.id.backup_login_password)).setText(password);
		login.backupLogin(null);
		// The login finishes asynchronously, so the test polls until the activity is finishing
		// before it reads the result.
		waitFor(login::isFinishing);
		shadowOf(backup).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	/**
	 * Runs the service that the backup screen started until its task ends, then stops it (its
	 * keep-alive loop sleeps no time here). It shares the screen's database, as on a device.
	 */
	static void runService(BackupActivity backup) throws Exception {
		runService(backup, "finished");
	}

	/**
	 * end is the task state expected once the service stops, either "finished" or "failed".
	 */
	static void runService(BackupActivity backup, String end) throws Exception {
		waitFor(() -> shadowOf(backup).peekNextStartedService() != null);
		// Makes the service's OpenHelperManager lookup return the test database. The next line
		// takes a helper reference for the screen as well.
		OpenHelperManager.setHelper(db());
		OpenHelperManager.getHelper(backup, DatabaseHelper.class);
		// Only create() is run on the service; the test then follows the task setting that it
		// updates.
		ServiceController<BackupService> service = Robolectric.buildService(BackupService.class,
				shadowOf(backup).getNextStartedService()).create();
		waitFor(() -> "finished".equals(Setting.getVdiskTask()) || "failed".equals(Setting.getVdiskTask()));
		service.destroy();
		assertEquals(end, Setting.getVdiskTask());
	}

	@Test
	public void aBackupRestoresEveryRowWithItsIdsIntoTheEmptiedTablesAndIsDeleted() throws Exception {
		Memo memo = new Memo("Spring outing", new Date(), "Ann", "Park", "");
		// The ids are set explicitly (memo 7, person 3, place 5), so the checks after the restore
		// prove that the ids survive and that the link rows still point at the same rows.
		memo.setId(7);
		db().getMemoDao().create(memo);
		At at = new At("Ann");
		at.setId(3);
		db().getAtDao().create(at);
		Loc loc = new Loc("Park");
		loc.setId(5);
		db().getLocDao().create(loc);
		db().getLinkMemoAtDao().create(new Link_memo_at(7, 3));
		db().getLinkMemoLocDao().create(new Link_memo_loc(7, 5));
		Memo_extra extra = new Memo_extra();
		extra.setMemoId(7);
		extra.setWeatherId(2);
		db().getMemoExtraDao().create(extra);
		db().getMemoWeiboDao().create(new Memo_weibo(7, "sina=12"));

		BackupActivity backup = openBackup();
		String name = createBackup(backup);
		// Both tables are changed after the backup: one memo is added and person 3 is removed. The
		// restore must drop the first change (one memo is left) and undo the second.
		memo("Written after the backup", new Date(), "", "");
		db().getAtDao().deleteById(3);

		restore(backup, name);
		assertEquals(1, db().getMemoDao().countOf());
		assertEquals("Spring outing", db().getMemoDao().queryForId(7).getContent());
		assertEquals("Ann", db().getAtDao().queryForId(3).getName());
		assertEquals("Park", db().getLocDao().queryForId(5).getName());
		Link_memo_at linkAt = db().getLinkMemoAtDao().queryForAll().get(0);
		assertEquals(Integer.valueOf(3), linkAt.getAt().getId());
		assertEquals(Integer.valueOf(7), linkAt.getMemo().getId());
		assertEquals(Integer.valueOf(5), db().getLinkMemoLocDao().queryForAll().get(0).getLoc().getId());
		assertEquals(Integer.valueOf(2), db().getMemoExtraDao().queryForAll().get(0).getWeatherId());
		assertEquals("sina=12", db().getMemoWeiboDao().queryForAll().get(0).getWeibo());

		int rows = files(backup).getCount();
		// Button 2 deletes the file; the list must lose exactly one row and the file must be gone
		// from the backup path.
		rowAction(backup, name, 2);
		ok();
		assertFalse(new File(FileUtils.getBackupPath(), name).exists());
		assertEquals(rows - 1, files(backup).getCount());
	}

	@Test
	public void aMemoWithoutTextIsBackedUpWithTheOthers() throws Exception {
		// A null content memo stored next to a normal one; both must come back.
		memo(null, new Date(), "", "");
		memo("Rain", new Date(), "", "");
		BackupActivity backup = openBackup();
		// Counted before the backup, because files left by earlier tests may already be listed.
		int rows = files(backup).getCount();
		String name = createBackup(backup);
		assertEquals(rows + 1, files(backup).getCount());
		// Deletes every memo through a delete builder, so a count of 2 after the restore comes
		// only from the file.
		db().getMemoDao().deleteBuilder().delete();
		restore(backup, name);
		assertEquals(2, db().getMemoDao().countOf());
	}

	@Test
	public void aBackupWithoutMemosIsRefusedAndTheDiaryStays() throws Exception {
		BackupActivity backup = openBackup();
		String name = createBackup(backup);
		memo("Kept", new Date(), "", "");

		rowAction(backup, name, 0);
		ok();
		// A refused restore ends with a dialog that is shown and is not the progress one; the memo
		// written after the backup must still be the only one.
		waitFor(() -> latest().isShowing() && !(latest() instanceof ProgressDialog));
		assertEquals(1, db().getMemoDao().countOf());
		rowAction(backup, name, 2);
		ok();
	}

	@Test
	public void aBackupGoesToTheCloudDiskWithItsPhotosAndComesBackOnANewPhone() throws Exception {
		VDiskHandler.addAccount("ann@disk", "secret");
		memo("On the cloud", new Date(), "", "");
		// The current time in the name keeps the photo unique across runs. One image-backup row is
		// stored for the photo and one for the thumbnail, both with status "create".
		String photo = System.currentTimeMillis() + "@2014.05.16@.jpg";
		Files.write(Paths.get(FileUtils.getPhotoPath("2014.05") + photo), "photo".getBytes());
		Files.write(Paths.get(FileUtils.getThumbsPath("2014.05") + photo), "thumb".getBytes());
		db().getBackupImagesDao().create(new Backup_images(photo, "photo", "create"));
		db().getBackupImagesDao().create(new Backup_images(photo, "thumbs", "create"));

		// the screen offers to upload the new backup; the platform menu's cloud disk asks a login
		BackupActivity backup = openBackup();
		String name = createBackup(backup);
		// ok() accepts the offer to upload, and item 0 of the menu that follows is the cloud disk.
		ok();
		shadowOf(latest()).clickOnItem(0);
		logIn(backup, "ann@disk", "secret");
		runService(backup);
		File bak = new File(FileUtils.getBackupPath(), name);
		// The file's bytes are kept so the downloaded copy can be compared byte for byte.
		byte[] content = Files.readAllBytes(bak.toPath());
		// more photos of that month than one page of the disk's list, all listed before this one
		for (int i = 0; i < 1020; i++) {
			// The names are the index padded to four digits, from 0000 to 1019, and they are
			// uploaded straight through the disk API rather than through the service.
			File more = new File(FileUtils.getPhotoPath("2014.05") + String.format("%04d@2014.05.16@.jpg", i));
			Files.write(more.toPath(), "more".getBytes());
			JijiApp.getInstance().getBackupApiVDisk().uploadFile(more, "/jijibackup/photo/2014.05");
		}

		// a new phone: no backup file, no photos
		bak.delete();
		new File(FileUtils.getPhotoPath("2014.05") + photo).delete();
		new File(FileUtils.getThumbsPath("2014.05") + photo).delete();
		db().clear();
		TableUtils.clearTable(db().getConnectionSource(), Backup_images.class);
		backup.backupFromNet(null);
		shadowOf(latest()).clickOnItem(0);
		waitFor(() -> latest().findViewById(R.id.backup_meta_list) != null);
		ListView metas = (ListView) latest().findViewById(R.id.backup_meta_list);
		// Exactly one backup is listed on the disk for download.
		assertEquals(1, metas.getCount());
		// light text on the dark dialog
		assertEquals(Color.WHITE, ((TextView) metas.getAdapter().getView(0, null, metas)).getCurrentTextColor());
		metas.performItemClick(null, 0, 0);
		runService(backup);
		assertEquals("100", Setting.getVdiskProcess());
		assertArrayEquals(content, Files.readAllBytes(bak.toPath()));
		assertEquals("photo", new String(Files.readAllBytes(Paths.get(FileUtils.getPhotoPath("2014.05") + photo))));
		assertEquals("thumb", new String(Files.readAllBytes(Paths.get(FileUtils.getThumbsPath("2014.05") + photo))));
		assertEquals(2, db().getBackupImagesDao().queryForEq("filename", photo).size());

		restore(backup, name);
		assertEquals("On the cloud", db().getMemoDao().queryForAll().get(0).getContent());
		rowAction(backup, name, 2);
		ok();
	}

	@Test
	public void aPhotoTheCloudDiskRefusesStaysToBeUploaded() throws Exception {
		VDiskHandler.addAccount("dee@disk", "secret");
		memo("Refused", new Date(), "", "");
		String photo = System.currentTimeMillis() + "@2014.05.16@.jpg";
		File file = new File(FileUtils.getPhotoPath("2014.05") + photo);
		Files.write(file.toPath(), "photo".getBytes());
		db().getBackupImagesDao().create(new Backup_images(photo, "photo", "create"));

		BackupActivity backup = openBackup();
		String name = createBackup(backup);
		ok();
		shadowOf(latest()).clickOnItem(0);
		logIn(backup, "dee@disk", "secret");
		// a file on the disk where the photo's month folder goes, so the disk refuses the photo
		File month = new File(FileUtils.getPhotoCachePath() + "2014.05");
		// A plain file with the month's name is uploaded into the photo folder, so it takes the
		// place where the month folder would go.
		Files.write(month.toPath(), "not a folder".getBytes());
		JijiApp.getInstance().getBackupApiVDisk().uploadFile(month, "/jijibackup/photo");
		runService(backup, "failed");
		// After the failed run, the photo's row has the status "ready".
		assertEquals("ready", db().getBackupImagesDao().queryForEq("filename", photo).get(0).getBackupStatus());
		rowAction(backup, name, 2);
		ok();
	}

	@Test
	public void theCloudDiskLoginRefusesAWrongPasswordAndKeepsTheRightOne() throws Exception {
		VDiskHandler.addAccount("bob@disk", "right");
		// The login screen is started on its own here, with no backup screen waiting for its
		// result.
		BackupLoginActivity login = Robolectric.buildActivity(BackupLoginActivity.class).setup().get();
		EditText user = (EditText) login.findViewById(R.id.backup_login_user);
		EditText password = (EditText) login.findViewById(R.id.backup_login_password);
		user.setText("bob@disk");
		password.setText("wrong");
		login.backupLogin(null);
		waitFor(() -> "Login failed, check the account and password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		// After the wrong password the login stays open and the disk API's work status is false.
		// The same activity is used again with the right password.
		assertFalse(JijiApp.getInstance().getBackupApiVDisk().getWorkStatus());

		password.setText("right");
		login.backupLogin(null);
		waitFor(login::isFinishing);
		assertEquals(BackupLoginActivity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("bob@disk", Setting.getVdiskUser());
		assertTrue(JijiApp.getInstance().getBackupApiVDisk().getWorkStatus());
	}

	@Test
	public void aBackupWithoutPhotosComesBackFromTheCloudDiskToo() throws Exception {
		VDiskHandler.addAccount("cy@disk", "secret");
		memo("No photos", new Date(), "", "");
		BackupActivity backup = openBackup();
		String name = createBackup(backup);
		// The upload starts from the row's button 1 instead of the offer made after creating the
		// backup.
		rowAction(backup, name, 1);
		shadowOf(latest()).clickOnItem(0);
		logIn(backup, "cy@disk", "secret");
		runService(backup);

		backup.backupFromNet(null);
		shadowOf(latest()).clickOnItem(0);
		waitFor(() -> latest().findViewById(R.id.backup_meta_list) != null);
		((ListView) latest().findViewById(R.id.backup_meta_list)).performItemClick(null, 0, 0);
		// The backup file is still on the card here, unlike in the new-phone test, and a dialog
		// has to be confirmed before the service runs.
		ok();
		runService(backup);
		rowAction(backup, name, 2);
		ok();
	}

	static ExportToTextActivity openExport() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.startExportActivity(null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ExportToTextActivity.class, intent).setup().get();
	}

	/** Picks the date range row, sets its two dates and exports; the new file's text, or null. */
	static String export(ExportToTextActivity export, int[] from, int[] to) throws Exception {
		ListView list = (ListView) export.findViewById(R.id.listview);
		// Position 4 is passed both as position and as id.
		list.performItemClick(null, 4, 4);
		export.selectStartDate(null);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(from[0], from[1], from[2]);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		export.selectEndDate(null);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(to[0], to[1], to[2]);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File dir = new File("/sdcard/5jiji/export/");
		// The export folder's files are counted first; an unchanged count afterwards means that
		// nothing was written and null is returned.
		int before = dir.exists() ? dir.list().length : 0;
		export.startExport(null);
		ok();
		// Ends on either outcome: a dialog that is shown and is not the progress one (for example
		// the empty-range message), or the success toast.
		waitFor(() -> latest().isShowing() && !(latest() instanceof ProgressDialog)
				|| "Diaries exported to /sdcard/5jiji/export".equals(ShadowToast.getTextOfLatestToast()));
		List<String> names = FileUtils.listFiles(dir.getPath());
		// The last name in the listing is read as the new file.
		return names.size() == before ? null
				: new String(Files.readAllBytes(new File(dir, names.get(names.size() - 1)).toPath()));
	}

	@Test
	public void theExportWritesTheChosenRangeAsText() throws Exception {
		// GregorianCalendar months start at 0 as well: 5 is 1 June, which falls outside 1 to 31
		// May, and 4 is May.
		memo("Out of range", new GregorianCalendar(2014, 5, 1, 9, 0).getTime(), "", "");
		memo("Rain", new GregorianCalendar(2014, 4, 20, 8, 5).getTime(), "", "");
		memo("Spring outing\nwith Ann", new GregorianCalendar(2014, 4, 16, 10, 30).getTime(), "Ann", "Park");

		String text = export(openExport(), new int[] {2014, 4, 1}, new int[] {2014, 4, 31});
		// Entries come oldest first, and each line ends with CRLF. The memo's own line break is
		// written as CRLF too, and an empty line follows each entry. 16 May 2014 is a Friday and
		// 20 May 2014 is a Tuesday.
		assertEquals("Time : 2014-05-16 10:30:00 Fri\r\nPeople : Ann\r\nPlace : Park\r\n"
				+ "Diary : Spring outing\r\nwith Ann\r\n\r\n"
				+ "Time : 2014-05-20 08:05:00 Tue\r\nPeople : \r\nPlace : \r\nDiary : Rain\r\n\r\n", text);
	}

	@Test
	public void anEmptyRangeIsToldAndLeavesNoFile() throws Exception {
		memo("Rain", new GregorianCalendar(2014, 4, 20, 8, 5).getTime(), "", "");
		assertEquals(null, export(openExport(), new int[] {2000, 0, 1}, new int[] {2000, 0, 2}));
		// The export folder gains no file, and the latest dialog carries this message.
		assertEquals("No diaries in this range", shadowOf(latest()).getMessage());
	}

	@Test
	public void theBackupLimitScreenOpensTheFeedback() {
		BackupLimitActivity limit = Robolectric.buildActivity(BackupLimitActivity.class).setup().get();
		limit.goToContact(null);
		Intent chooser = shadowOf(limit).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
	}
}
