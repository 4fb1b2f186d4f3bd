/*
 * Restores the app database from a protobuf backup file on a background thread, while a horizontal
 * progress dialog tracks each step. The dialog is created and shown as soon as the task is
 * constructed. doInBackground reads the named file into a JijiProtos.Catalogue, wipes the database
 * through DatabaseHelper.clear(), then inserts each record list in a fixed order, each list mapped
 * onto its own slice of a 0 to 100 scale. Every step and failure goes through publishProgress as a
 * Progress object. onProgressUpdate, on the UI thread, moves the dialog, reports errors with a
 * warning, and on completion shows a toast and flags the session and async cache.
 */
package com.cyvatix.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.cyvatix.BackupActivity;
import com.cyvatix.R;
import com.cyvatix.db.AsyncDbHelper;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.dto.JijiProtos;
import com.cyvatix.models.dto.AtProtocolTranslator;
import com.cyvatix.models.dto.LinkMemoAtProtocolTranslator;
import com.cyvatix.models.dto.LinkMemoLocProtocolTranslator;
import com.cyvatix.models.dto.LocProtocolTranslator;
import com.cyvatix.models.dto.MemoExtraProtocolTranslator;
import com.cyvatix.models.dto.MemoProtocolTranslator;
import com.cyvatix.models.dto.MemoWeiboProtocolTranslator;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.utils.AlertUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.views.Progress;

import java.io.File;
import java.io.FileInputStream;
import java.sql.SQLException;
import java.util.List;

public class RestoreBackupTask extends AsyncTask<String, Progress, Void>
{
	/**
	 * Upper bound of the progress bar: the per-table bands passed to the add methods are slices of
	 * it, and the final success update uses it directly.
	 */
	private static final int MAX_PROGRESS = 100;
	private static final String cTag = "RestoreBackupTask";

	private Context mContext;
	/**
	 * Built and shown in the constructor; after that only onProgressUpdate touches it, on the UI
	 * thread.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Supplies the DAO for every table written during the restore, and its clear() runs before any
	 * insert.
	 */
	private DatabaseHelper mHelper;

	/**
	 * Shows the progress dialog at once, so it is visible before execute() is called;
	 * setCancelable(false) keeps the user from closing it mid-restore.
	 */
	public RestoreBackupTask(Context context, DatabaseHelper helper, BackupActivity backActivity)
	{
		this.mContext = context;
		this.mHelper = helper;
		this.mProgressDialog = new ProgressDialog(context);
		this.mProgressDialog.setCancelable(false);
		this.mProgressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		this.mProgressDialog.setTitle(R.string.str_import);
		this.mProgressDialog.setMessage(context.getString(R.string.str_import));
		this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.mProgressDialog.setMax(MAX_PROGRESS);
		this.mProgressDialog.show();
	}

	/**
	 * filename[0] is a file name resolved against FileUtils.getBackupPath(). Three cases end in
	 * the same fixed error text through reportError: a null or empty name, a catalogue with no
	 * memos, or any exception while reading or inserting. The method always returns null, so
	 * results reach the UI only through progress updates.
	 */
	@Override
	public Void doInBackground(String... filename)
	{
		try {
			String message = mContext.getString(R.string.unzip_backup_file);
			Log.d(cTag, message);
			// The 5% step is published before the name is checked, so the dialog moves even when
			// validation then fails.
			publishProgress(Progress.createProgress(5, message));
			if (StringUtils.isNullOrEmpty(filename[0])) {
				String msg = "备份文件校验失败,请核对文件或者重试.";
				reportError(msg);
			} else {

				message = mContext.getString(R.string.status_reading_backup);
				Log.d(cTag, message);
				publishProgress(Progress.createProgress(10, message));
				// Parse file to database
				File backupFile = new File(FileUtils.getBackupPath(), filename[0]);
				// The finally block closes the stream whether parsing succeeds or throws; a parse
				// failure then propagates to the outer catch.
				FileInputStream in = new FileInputStream(backupFile);
				JijiProtos.Catalogue catalogue;
				try {
					catalogue = JijiProtos.Catalogue.parseFrom(in);
				} finally {
					in.close();
				}
                // A backup with zero memos is rejected, and this check comes before clear(), so
                // the existing data is left in place in that case.
                if(catalogue.getMemoCount()<=0)
                {
                    String msg = "备份文件校验失败,请核对文件或者重试.";
                    reportError(msg);
                }
                else
                {
                    mHelper.clear();
                    // Bands run memos 10–20, ats 20–35, locs 35–50, loc links 50–65, at links
                    // 65–80, extras 80–91 and weibo 91–95. Only the final update below covers 95
                    // to 100.
                    addMemos(catalogue.getMemoList(), 10, 20);
                    addAts(catalogue.getAtList(), 20, 35);
                    addLocs(catalogue.getLocList(), 35, 50);
                    addLinkLoc(catalogue.getLinkMemoLocList(), 50, 65);
                    addLinkAt(catalogue.getLinkMemoAtList(), 65, 80);
                    addMemoExtra(catalogue.getMemoExtraList(), 80, 91);
                    addMemoWeibo(catalogue.getMemoWeiboList(), 91, 95);

                    message = mContext.getString(R.string.status_restore_complete);
                    publishProgress(Progress.createProgress(MAX_PROGRESS, message));
                }

			}

		} catch (Exception e) {
			// The exception detail goes only to a verbose log; the user sees the generic error
			// text.
			String message = mContext.getString(R.string.warning_restore_failed, e.getMessage());
			Log.v(cTag, message);
			String msg = "备份文件校验失败,请核对文件或者重试.";
			reportError(msg);
		}

		return null;
	}

	/**
	 * Maps each protobuf memo to a database Memo and stores it with createOrUpdate, so a row with
	 * an existing key is overwritten. A failing row is printed and skipped without advancing
	 * index. So with failures, progress stops short of progressEnd, and an empty list publishes
	 * nothing.
	 */
	private void addMemos(List<JijiProtos.Memo> messages, int progressStart, int progressEnd)
	{
		MemoProtocolTranslator  protocolTranslator = new MemoProtocolTranslator();
		int index = 0;
		int total = messages.size();
		String type = mContext.getString(R.string.memo_name);
		for (int i=0; i< messages.size(); i++) {
			com.cyvatix.models.db.Memo memo = protocolTranslator.fromMessage(messages.get(i));
			Log.v(cTag, memo.toString());
			try {
				mHelper.getMemoDao().createOrUpdate(memo);
				// The progress detail shows at most five characters of the content, plus an
				// ellipsis when longer: "Hello world" becomes "Hello...".
				String content = memo.getContent().length()>5? memo.getContent().substring(0, 5)+"...":memo.getContent();
				String message = mContext.getString(R.string.restore_progress, type, content);
				index++;
				// For the 10–20 band with 40 memos, the 20th stored memo gives (20-10)*20/40+10 =
				// 15.
				int percent = calculatePercent(progressStart, progressEnd, index, total);
				publishProgress(Progress.createProgress(percent, message));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Same pattern as addMemos, with the at's name as the progress detail.
	 */
	private void addAts(List<JijiProtos.At> messages, int progressStart, int progressEnd)
	{
		AtProtocolTranslator  protocolTranslator = new AtProtocolTranslator();
		int index = 0;
		int total = messages.size();
		String type = mContext.getString(R.string.at_name);
		for (int i=0; i< messages.size(); i++) {
			com.cyvatix.models.db.At memo = protocolTranslator.fromMessage(messages.get(i));
			Log.v(cTag, memo.toString());
			try {
				mHelper.getAtDao().createOrUpdate(memo);
				String message = mContext.getString(R.string.restore_progress, type, memo.getName());
				index++;
				int percent = calculatePercent(progressStart, progressEnd, index, total);
				publishProgress(Progress.createProgress(percent, message));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same pattern as addMemos, with the loc's name as the progress detail.
	 */
	private void addLocs(List<JijiProtos.Loc> messages, int progressStart, int progressEnd)
	{
		LocProtocolTranslator  protocolTranslator = new LocProtocolTranslator();
		int index = 0;
		int total = messages.size();
		String type = mContext.getString(R.string.loc_name);
		for (int i=0; i< messages.size(); i++) {
			com.cyvatix.models.db.Loc memo = protocolTranslator.fromMessage(messages.get(i));
			Log.v(cTag, memo.toString());
			try {
				mHelper.getLocDao().createOrUpdate(memo);
				String message = mContext.getString(R.string.restore_progress, type, memo.getName());
				index++;
				int percent = calculatePercent(progressStart, progressEnd, index, total);
				publishProgress(Progress.createProgress(percent, message));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Link rows have no display text, so an empty string fills the detail slot, and these rows are
	 * not logged; the 65–80 band is used.
	 */
	private void addLinkAt(List<JijiProtos.Link_memo_at> messages, int progressStart, int progressEnd)
	{
		LinkMemoAtProtocolTranslator  protocolTranslator = new LinkMemoAtProtocolTranslator();
		int index = 0;
		int total = messages.size();
		String type = mContext.getString(R.string.link_name);
		for (int i=0; i< messages.size(); i++) {
			com.cyvatix.models.db.Link_memo_at linkMemoAt = protocolTranslator.fromMessage(messages.get(i));
			try {
				mHelper.getLinkMemoAtDao().createOrUpdate(linkMemoAt);
				String message = mContext.getString(R.string.restore_progress, type, "");
				index ++;
				int percent = calculatePercent(progressStart, progressEnd, index, total);
				publishProgress(Progress.createProgress(percent, message));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs before addLinkAt in doInBackground and takes the 50–65 band; the detail slot is empty,
	 * as for at links.
	 */
	private void addLinkLoc(List<JijiProtos.Link_memo_loc> messages, int progressStart, int progressEnd)
	{
		LinkMemoLocProtocolTranslator  protocolTranslator = new LinkMemoLocProtocolTranslator();
		int index = 0;
		int total = messages.size();
		String type = mContext.getString(R.string.link_name);
		for (int i=0; i< messages.size(); i++) {
			com.cyvatix.models.db.Link_memo_loc linkMemoLoc = protocolTranslator.fromMessage(messages.get(i));
			try {
				mHelper.getLinkMemoLocDao().createOrUpdate(linkMemoLoc);
				String message = mContext.getString(R.string.restore_progress, type, "");
				index ++;
				int percent = calculatePercent(progressStart, progressEnd, index, total);
				publishProgress(Progress.createProgress(percent, message));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The type label joins the weather and emotion strings, and the detail slot receives the
	 * percent itself. That is why percent is computed before the message here.
	 */
	private void addMemoExtra(List<JijiProtos.Memo_extra> messages, int progressStart, int progressEnd)
	{
		MemoExtraProtocolTranslator  protocolTranslator = new MemoExtraProtocolTranslator();
		int index = 0;
		int total = messages.size();
		String type = mContext.getString(R.string.str_weather)+mContext.getString(R.string.str_emotion);
		for (int i=0; i< messages.size(); i++) {
			com.cyvatix.models.db.Memo_extra memoExtra = protocolTranslator.fromMessage(messages.get(i));
			Log.v(cTag, memoExtra.toString());
			try {
				mHelper.getMemoExtraDao().createOrUpdate(memoExtra);
				index ++;
				int percent = calculatePercent(progressStart, progressEnd, index, total);
				String message = mContext.getString(R.string.restore_progress, type, percent);
				publishProgress(Progress.createProgress(percent, message));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Last insert step, covering the 91–95 band; like addMemoExtra, it puts the percent in the
	 * detail slot.
	 */
	private void addMemoWeibo(List<JijiProtos.Memo_weibo> messages, int progressStart, int progressEnd)
	{
		MemoWeiboProtocolTranslator  protocolTranslator = new MemoWeiboProtocolTranslator();
		int index = 0;
		int total = messages.size();
		String type = mContext.getString(R.string.str_weibo);
		for (int i=0; i< messages.size(); i++) {
			com.cyvatix.models.db.Memo_weibo memoWeibo = protocolTranslator.fromMessage(messages.get(i));
			Log.v(cTag, memoWeibo.toString());
			try {
				mHelper.getMemoWeiboDao().createOrUpdate(memoWeibo);
				index ++;
				int percent = calculatePercent(progressStart, progressEnd, index, total);
				String message = mContext.getString(R.string.restore_progress, type, percent);
				publishProgress(Progress.createProgress(percent, message));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Linearly maps index out of total onto the band, using integer division that truncates toward
	 * progressStart. Start 80, end 91, index 1 and total 3 give 11*1/3+80 = 83. Callers only reach
	 * it inside a non-empty loop, so total is not zero there.
	 */
	private int calculatePercent(int progressStart, int progressEnd, int index, int total) {
		return (progressEnd - progressStart) * index / total + progressStart;
	}


	/**
	 * doInBackground keeps running after this call, so callers skip the restore steps themselves,
	 * as the if/else branches do.
	 */
	private void reportError(String message) {
		Log.e(cTag, message);
		publishProgress(Progress.createErrorProgress(message));
	}

    public void onPostExecute()
    {
    }
    @Override
    public void onProgressUpdate(Progress... progress)
    {
        Progress update = progress[0];
        String details = update.getDetails();
        // The progress is set before the message so the dialog gets refreshed.
        mProgressDialog.setProgress(update.getProgressPercent());
        mProgressDialog.setMessage(details);
        // On error the dialog is dismissed, and a warning with the details is shown if they are
        // not empty. Then any attached error UI action runs.
        if (update.isError()) {
            mProgressDialog.dismiss();
            if (!TextUtils.isEmpty(details)) {
                AlertUtils.showWarning(mContext, details);
                mProgressDialog.dismiss();
            }
            Runnable action = update.getErrorUIAction();
            if (action != null) {
                action.run();
            }
        } else if (update.isComplete()) {
            // update ui when completed.
            this.mProgressDialog.dismiss();
            ToastUtil.showMessage(mContext, R.string.status_restore_complete);

            // Every table was replaced, so the shared session is told memos changed and cached
            // async data is cleared.
            JijiSession.getInstance().setHasUpdatedMemo(true);
            AsyncDbHelper.getInstance().clearAsyncData();
        }
             
    }
}
