/*
 * Exports memos from the database to a new plain-text file on external storage while a progress
 * dialog shows each step. The constructor shows the dialog, and doInBackground checks the range
 * strings and then calls exportToText. exportToText opens the output file, picks memos with
 * getMemos according to the type code, writes each one with exportNoteToText and returns a STATE_
 * code. Each step goes through publishProgress to onProgressUpdate on the UI thread, which updates
 * or dismisses the dialog. An export that does not succeed deletes the file it created, using the
 * name and directory recorded when the stream was opened.
 */
package com.cyvatix.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.cyvatix.JijiApp;
import com.cyvatix.R;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.db.Memo;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.utils.AlertUtils;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.views.Progress;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Must be constructed on the UI thread, because the constructor creates and shows a
 * ProgressDialog.
 */
public class ExportNoteToTextTask extends AsyncTask<Void, Progress, Void> {

	private static final String TAG = "ExportNoteToTextTask";
	/**
	 * Used as the dialog's maximum, so published percentages map directly onto the bar.
	 */
	private static final int MAX_PROGRESS = 100;
	private Context mContext;
	private String mStart;// 以文字形式保存的起始时间
	private String mEnd;// 以文字形式保存的结束时间
	private DatabaseHelper mHelper;// DatabaseHelper uses to get db access

	private String mFileName;
	private String mFileDirectory;
	private int mType;
	private ProgressDialog mProgressDialog;

	/**
	 * Result codes returned by exportToText; doInBackground turns each returned code into a
	 * success message or an error report.
	 */
	public static final int STATE_SD_CARD_UNMOUONTED = 0;
	public static final int STATE_BACKUP_FILE_NOT_EXIST = 1;
	public static final int STATE_DATA_DESTROIED = 2;
	public static final int STATE_SYSTEM_ERROR = 3;
	public static final int STATE_SUCCESS = 4;
	public static final int STATE_EMPTY = 5;

	/**
	 * type selects the getMemos query: 0 all memos, 1 current year, 2 current month, 3 last seven
	 * days, 4 the start..end range given as yyyy-MM-dd strings; any other value yields no list and
	 * ends as STATE_SYSTEM_ERROR.
	 */
	public ExportNoteToTextTask(Context context, String start, String end,
			DatabaseHelper mHelper, int type) {
		super();
		this.mContext = context;
		this.mStart = start;
		this.mEnd = end;
		this.mHelper = mHelper;
		this.mType = type;

		// set the dialog
		mProgressDialog = new ProgressDialog(mContext);
		// Not cancelable, so the dialog stays up until onProgressUpdate dismisses it on an error
		// or on completion.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		mProgressDialog.setTitle(R.string.str_export);
		mProgressDialog.setMessage(mContext.getString(R.string.str_export));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(MAX_PROGRESS);
		mProgressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {

		// Both range strings are required for every type, not only type 4, so an empty one stops
		// the task before any file is created.
		if (StringUtils.isNullOrEmpty(mStart)
				|| StringUtils.isNullOrEmpty(mEnd)) {
			String cause = "Error.";
			reportError(cause);
			return null;
		}

		String message = JijiApp.getContext().getString(
				R.string.status_checking_media);
		Log.d(TAG, message);
		publishProgress(Progress.createProgress(0, message));

		// Runs on the worker thread; every dialog change is deferred to onProgressUpdate through
		// publishProgress.
		int messageId = exportToText();
		Progress progress = null;
		if (messageId == STATE_SD_CARD_UNMOUONTED) {
			String cause = mContext.getString(R.string.warning_media_not_mounted);
			reportError(cause);
		} else if (messageId == STATE_SUCCESS) {
			message = mContext.getString(R.string.export_success);
			progress = Progress.createProgress(100, message);
			publishProgress(progress);
		} else if (messageId == STATE_SYSTEM_ERROR) {
			String cause = mContext.getString(R.string.str_system_error);
			reportError(cause);
		} else if (messageId == STATE_EMPTY) {
			String cause = mContext.getString(R.string.export_empty_memos);
			reportError(cause);
		}

		// delete the empty txt file
		if (messageId != STATE_SUCCESS) {
			try {
				// Both fields are set only after getExportToTextPrintStream has created a file, so
				// a failure before that point deletes nothing; errors from the delete are ignored.
				if (!StringUtils.isNullOrEmpty(mFileDirectory)
						&& !StringUtils.isNullOrEmpty(mFileName)) {
					FileUtils.delete(Environment.getExternalStorageDirectory()
							+ mFileDirectory, mFileName);
				}

			} catch (Exception e) {

			}

		}

		return null;
	}

	/**
	 * Runs on the UI thread for each publishProgress call; only the first element is read because
	 * every call here passes a single Progress.
	 */
	@Override
	public void onProgressUpdate(Progress... progress_array) {
		Progress progress = progress_array[0];

		String details = progress.getDetails();
		mProgressDialog.setProgress(progress.getProgressPercent());
		mProgressDialog.setMessage(details);

		// An error dismisses the dialog before the warning is shown, then runs any UI action
		// carried by the Progress.
		if (progress.isError()) {
			mProgressDialog.dismiss();

			if (!TextUtils.isEmpty(details)) {
				AlertUtils.showWarning(mContext, details);
				mProgressDialog.dismiss();
			}

			Runnable action = progress.getErrorUIAction();
			if (action != null) {
				action.run();
			}
		} else if (progress.isComplete()) {
			mProgressDialog.dismiss();
			ToastUtil.showMessage(mContext, R.string.export_success);
			JijiSession.getInstance().setHasUpdatedMemo(true);
		}

	}

	/**
	 * Errors go through publishProgress so that the dialog and the warning are handled on the UI
	 * thread.
	 */
	private void reportError(String cause) {
		Log.e(TAG, cause);
		publishProgress(Progress.createErrorProgress(cause));

	}

	/**
	 * Returns STATE_SUCCESS only if at least one memo was written and the stream reports no error
	 * afterwards; a null list (query failure or unknown type) gives STATE_SYSTEM_ERROR and an
	 * empty list STATE_EMPTY. Storage must be mounted and FileUtils.getBackupPath non-empty,
	 * otherwise the result is STATE_SD_CARD_UNMOUONTED.
	 */
	public int exportToText() {
		int message = 0;
		if (externalStorageAvailable()
				&& !StringUtils.isNullOrEmpty(FileUtils.getBackupPath())) {
			PrintStream print = getExportToTextPrintStream();
			if (print == null) {
				Log.e(TAG, "get print stream error");
				MobclickAgent
						.reportError(JijiApp.getContext(),
								"Get print stream error!--exportToText--"
										+ this.getClass().getName());
				message = STATE_SYSTEM_ERROR;
			} else {
				List<Memo> journalList = getMemos();
				if (journalList != null)
				{
					if (!journalList.isEmpty()) {
						// Each memo is written first, then a progress message names it by a short
						// preview of its content.
						for (int i = 0; i < journalList.size(); i++) {
							exportNoteToText(journalList.get(i), print);
							String contentStr;
							// The preview shows the first five characters plus "...". For example,
							// "Hello world" becomes "Hello...".
							if (journalList.get(i).getContent() != null && journalList.get(i).getContent().length() > 5)
								contentStr = journalList.get(i).getContent()
										.substring(0, 5)
										+ "...";
							else
								contentStr = journalList.get(i).getContent();

							String details = mContext.getString(
									R.string.export_progress,
									mContext.getString(R.string.memo_name),
									contentStr);

							// Calculate progress percentage
							int percent = calculatePercent(5, 99, i,
									journalList.size());
							publishProgress(Progress.createProgress(percent,
									details));
							message = STATE_SUCCESS;
						}
						// PrintStream does not throw IOExceptions, so checkError after the loop is
						// the only place a failed write shows up.
						if (print.checkError()) {
							message = STATE_SYSTEM_ERROR;
						}
					} else {
						message = STATE_EMPTY;
					}
				} else {
					MobclickAgent
							.reportError(JijiApp.getContext(),
									"Get memos null!--exportToText--"
											+ this.getClass().getName());
					message = STATE_SYSTEM_ERROR;
				}
				// Closed on the written, empty and null-list paths alike, before doInBackground
				// may delete the file.
				print.close();
			}
		} else {
			Log.d(TAG, "Media was not mounted");
			message = STATE_SD_CARD_UNMOUONTED;
		}

		return message;
	}

	/**
	 * Every branch sorts by adddate ascending; a SQLException is reported through MobclickAgent
	 * and leaves the result null, which exportToText treats as a system error.
	 */
	private List<Memo> getMemos() {
		List<Memo> journalList = null;
		Calendar calendar = Calendar.getInstance();

		QueryBuilder<Memo, Integer> builder = null;
		try {
			builder = mHelper.getMemoDao().queryBuilder();
		} catch (SQLException e1) {
			MobclickAgent.reportError(JijiApp.getContext(), e1.getMessage()
					+ "--getMemos--" + this.getClass().getName());
			e1.printStackTrace();
			return journalList;
		}
		PreparedQuery<Memo> statement = null;
		switch (mType) {
		case 0:
			try {
				builder.orderBy("adddate", true);
				statement = builder.prepare();
				journalList = mHelper.getMemoDao().query(statement);
				break;
			} catch (SQLException e) {
				MobclickAgent.reportError(JijiApp.getContext(), e.getMessage()
						+ "--getMemos--" + this.getClass().getName());
				e.printStackTrace();
				break;
			}

		case 1:
			try {
				// Keeps memos whose addyear equals the current calendar year.
				builder.where().eq("addyear",
						calendar.get(Calendar.YEAR));

				builder.orderBy("adddate", true);
				statement = builder.prepare();
				journalList = mHelper.getMemoDao().query(statement);
				break;
			} catch (SQLException e) {
				MobclickAgent.reportError(JijiApp.getContext(), e.getMessage()
						+ "--getMemos--" + this.getClass().getName());
				e.printStackTrace();
				break;
			}

		case 2:
			try {
				int yearIntMemo = calendar.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based, so one is added, giving 1 for January, before
				// comparing with addmonth.
				int monthIntMemo = calendar.get(Calendar.MONTH) + 1;
				Log.v(TAG, "Current Month : " + yearIntMemo + "-"
						+ monthIntMemo);
				builder.where().eq("addyear", yearIntMemo)
						.and().eq("addmonth", monthIntMemo);
				builder.orderBy("adddate", true);
				statement = builder.prepare();
				journalList = mHelper.getMemoDao().query(statement);
				break;
			} catch (SQLException e) {
				MobclickAgent.reportError(JijiApp.getContext(), e.getMessage()
						+ "--getMemos--" + this.getClass().getName());
				e.printStackTrace();
				break;
			}

		case 3:

			// The window runs from midnight seven days ago to 23:59:59 today in local time, with
			// lt making the upper bound exclusive.
			Date now = new Date();
			now.setHours(23);
			now.setMinutes(59);
			now.setSeconds(59);
			Date sevenDaysBefore = new Date();
			sevenDaysBefore.setDate(sevenDaysBefore.getDate() - 7);
			sevenDaysBefore.setHours(0);
			sevenDaysBefore.setMinutes(0);
			sevenDaysBefore.setSeconds(0);
			Log.v(TAG, sevenDaysBefore.toLocaleString() + "-->"
					+ now.toLocaleString());
			try {
				builder.where()
						.ge("adddate", sevenDaysBefore)
						.and()
						.lt("adddate", now);
				builder.orderBy("adddate", true);
				statement = builder.prepare();
				journalList = mHelper.getMemoDao().query(statement);
				break;
			} catch (SQLException e) {
				MobclickAgent.reportError(JijiApp.getContext(), e.getMessage()
						+ "--getMemos--" + this.getClass().getName());
				e.printStackTrace();
				break;
			}

		case 4:
			Date start = null;
			Date end = null;
			try {
				// The start day is moved to 00:00:00 and the end day to 23:59:59, so both given
				// days are covered up to the exclusive lt bound.
				start = DateUtils.transform(mStart, "yyyy-MM-dd");
				start.setHours(0);
				start.setMinutes(0);
				start.setSeconds(0);
				end = DateUtils.transform(mEnd, "yyyy-MM-dd");
				end.setHours(23);
				end.setMinutes(59);
				end.setSeconds(59);
				Log.v(TAG, start.toLocaleString() + "-->" + end.toLocaleString());
				builder.where().ge("adddate", start).and()
						.lt("adddate", end);
				builder.orderBy("adddate", true);
				statement = builder.prepare();
				journalList = mHelper.getMemoDao().query(statement);
				break;
			} catch (SQLException e) {
				MobclickAgent.reportError(JijiApp.getContext(), e.getMessage()
						+ "--getMemos--" + this.getClass().getName());
				e.printStackTrace();
				break;
			}

		// Unknown type codes leave the list null.
		default:
			break;
		}
		return journalList;
	}

	/**
	 * Calculate progress percentage by current position and total.
	 */
	private int calculatePercent(int start, int end, int current, int total) {
		// Integer arithmetic: for 4 memos with start 5 and end 99, indices 0 to 3 give 5, 28, 52
		// and 75, so the bar never reaches 99 here and the success message sets 100. total must be
		// non-zero; exportToText calls this only for non-empty lists.
		return (end - start) * current / total + start;

	}

	/**
	 * Writes one memo as four labelled lines (time with the weekday from the "E" pattern, then ta,
	 * loc and content) followed by a blank line, all ending in CRLF.
	 */
	private void exportNoteToText(Memo memo, PrintStream print) {
		// Newlines inside the content become CRLF so they match the line endings used between
		// fields.
		String content = StringUtils.notNullString(memo.getContent()).replace("\n", "\r\n");
		print.print(mContext.getString(R.string.export_item_time) + " : "
				+ memo.getAddDateStr() + " "
				+ DateUtils.transform(memo.getAdddate(), "E"));

		print.print("\r\n");
		print.print(mContext.getString(R.string.export_item_ta) + " : " + memo.getAt());
		print.print("\r\n");
		print.print(mContext.getString(R.string.export_item_loc) + " : " + memo.getLoc());
		print.print("\r\n");
		print.print(mContext.getString(R.string.export_item_content) + " : "
				+ content);
		print.print("\r\n");
		print.print("\r\n");
	}

	/**
	 * Returns null if the file could not be created or opened; otherwise it records the file name
	 * and directory so doInBackground can delete the file if the export fails.
	 */
	private PrintStream getExportToTextPrintStream() {
		PrintStream ps = null;
		File file = generateFileMountedOnSDcard(mContext, R.string.file_path,
				R.string.file_name_txt_format);
		if (file == null) {
			Log.e(TAG, "create file to exported failed");
		} else {
			mFileName = file.getName();
			mFileDirectory = mContext.getString(R.string.file_path);
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(file);
				ps = new PrintStream(fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return ps;
	}

	private File generateFileMountedOnSDcard(Context mContext,
			int parentPathResId, int fileNameFormatResId) {
		StringBuilder sb = new StringBuilder();

		sb.append(Environment.getExternalStorageDirectory());
		sb.append(mContext.getString(parentPathResId));
		File filedir = new File(sb.toString());
		Date nows = new Date();
		// The name is the yyyyMMdd day stamp, a hyphen and the current epoch milliseconds,
		// inserted into the file_name_txt_format resource; the milliseconds keep exports made on
		// the same day apart.
		SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd");
		String dateStr = formater.format(nows);
		String fileName = dateStr + "-" + nows.getTime();
		sb.append(mContext.getString(fileNameFormatResId, fileName));

		File file = new File(sb.toString());

		try {
			// mkdir creates only the last directory level, so the parent directories must already
			// exist for createNewFile to succeed; an IOException or SecurityException makes the
			// method return null.
			if (!filedir.exists()) {
				filedir.mkdir();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			return file;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True only for MEDIA_MOUNTED, which excludes read-only mounts.
	 */
	private boolean externalStorageAvailable() {
		// 最好设置一个自定义Exception，来方便异常捕获
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

}
