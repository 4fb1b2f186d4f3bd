/*
 * Writes every row of the memo-related database tables into one protocol buffer Catalogue file in
 * the backup directory, showing progress in a dialog. doInBackground checks external storage,
 * recreates the file named by its first argument and calls writeBackup, whose six writers each
 * fill the builder and report progress within their own slice of the 5 to 99 percent range. Each
 * Progress is published to onProgressUpdate on the UI thread, which updates the dialog, shows
 * errors, and on completion records a BackupRec and moves the activity on. Constructing the task
 * shows the dialog at once.
 */
package com.cyvatix.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.cyvatix.BackupActivity;
import com.cyvatix.JijiApp;
import com.cyvatix.R;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.dto.JijiProtos;
import com.cyvatix.models.db.At;
import com.cyvatix.models.db.BackupRec;
import com.cyvatix.models.db.Link_memo_at;
import com.cyvatix.models.db.Link_memo_loc;
import com.cyvatix.models.db.Loc;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.dto.AtProtocolTranslator;
import com.cyvatix.models.dto.LinkMemoAtProtocolTranslator;
import com.cyvatix.models.dto.LinkMemoLocProtocolTranslator;
import com.cyvatix.models.dto.LocProtocolTranslator;
import com.cyvatix.models.dto.MemoExtraProtocolTranslator;
import com.cyvatix.models.dto.MemoProtocolTranslator;
import com.cyvatix.models.dto.MemoWeiboProtocolTranslator;
import com.cyvatix.utils.AlertUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.views.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task for creating a backup file.
 */
public class CreateBackupTask extends AsyncTask<String, Progress, Void> {
    /**
     * Starts as EDITING; onProgressUpdate moves it to ERROR or COMPLETE through setState.
     */
    private enum State {
        EDITING,
        IN_PROGRESS,
        COMPLETE,
        ERROR
    }
    private static final String TAG = "CreateBackupTask";
    /**
     * Used as the dialog maximum, so the percentages computed below map directly onto the progress
     * bar.
     */
    private static final int MAX_PROGRESS = 100;     


    private ProgressDialog mProgressDialog;
    private Context mContext;
    private DatabaseHelper mHelper;
    private BackupActivity mActivity;
    private State mState = State.EDITING;
    /**
     * Holds only the file name without its directory; set in doInBackground before any write and
     * later stored in the BackupRec created on completion.
     */
    private String mBackupFileString;

    public CreateBackupTask(Context context, DatabaseHelper helper,
    		BackupActivity activity) {
        mContext = context;
        mHelper = helper;
        mActivity = activity;

        // The dialog cannot be cancelled by the user, so it stays up until an error or completion
        // update dismisses it.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIcon(android.R.drawable.ic_dialog_alert);
        mProgressDialog.setTitle(R.string.str_backup);
        mProgressDialog.setMessage(context.getString(R.string.str_backup));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(MAX_PROGRESS);
        mProgressDialog.show();
    }

    private void setState(State value) {
        if(mState != value) {
            mState = value;
        }
    }

    @Override
    public Void doInBackground(String... args) {
        try {
        	String message;

            message = JijiApp.getContext().getString(
                    R.string.status_checking_media);
            Log.d(TAG, message);
            publishProgress(Progress.createProgress(0, message));

            String state = Environment.getExternalStorageState();
            // When storage is not mounted an error progress is published and nothing is written;
            // the task then ends by returning null.
            if(!Environment.MEDIA_MOUNTED.equals(state)) {
                message = JijiApp.getContext().getString(
                        R.string.warning_media_not_mounted);
                reportError(message);
            } else {
                // args[0] is taken as a file name relative to FileUtils.getBackupPath(), so the
                // caller must pass at least one argument.
                File backupFile = new File(FileUtils.getBackupPath(),  args[0]); 
                mBackupFileString = backupFile.getName();

                message = JijiApp.getContext().getString(
                		R.string.status_creating_backup);
                Log.d(TAG, message);
                publishProgress(Progress.createProgress(5, message));

                // An existing file of the same name is deleted and recreated so the new catalogue
                // replaces it rather than mixing with old bytes.
                if(backupFile.exists()) {
                    backupFile.delete();
                }
                backupFile.createNewFile();

                FileOutputStream out = new FileOutputStream(backupFile);
                // The finally block closes the stream even when writeBackup throws, before the
                // catch below deletes the partial file.
                try {
                    writeBackup(out);
                } finally {
                    out.close();
                }

                // Published only after the whole catalogue has been written and the stream closed.
                Progress rec = Progress.createProgress(
                        100, mContext.getString(R.string.backup_complete));
                publishProgress(rec);

            }
        } catch (Exception e) {
        	e.printStackTrace();
            // Any failure removes the partly written file and reports the media-not-mounted
            // message, whatever the cause was.
            File backupFile = new File(FileUtils.getBackupPath(), args[0]); 
            if(backupFile.exists()) {
                backupFile.delete();
            }

            String message = JijiApp.getContext().getString(
                    R.string.warning_media_not_mounted);
            reportError(message);
        }
        return null;
    }

    /**
     * The writers run in a fixed order over contiguous percent ranges, 5 to 20, 20 to 40 and so on
     * up to 99, so the bar only moves forward. All rows are gathered in the builder in memory and
     * serialized once at the end.
     */
    private void writeBackup(OutputStream out)
            throws IOException {
        JijiProtos.Catalogue.Builder builder =
                JijiProtos.Catalogue.newBuilder();
        writeContexts(builder, 5, 20);
        writeAts(builder, 20, 40);
        writeLocs(builder, 40, 60);
        writeLinks(builder, 60, 80);
        writeMemoExtra(builder, 80, 90);
        writeMemoWeibo(builder, 90, 99);
        builder.build().writeTo(out);
        out.close();
    }
    
    /**
     * Write all of {@link Memo}s to the backup file.
     * @param builder The protocol buffer builder.
     * @param startPercent The starting percentage.
     * @param endPercent The ending percentage.
     */
    private void writeContexts(JijiProtos.Catalogue.Builder builder,
            int startPercent, int endPercent) {
        Log.d(TAG, "Writing contexts");
        // Starting from an empty list means a failed query leaves zero entries, so that table is
        // skipped and the backup still goes on.
        List<Memo> entrys = new ArrayList<Memo>();
        try {
        	entrys = mHelper.getMemoDao().queryForAll() ;
		} catch (SQLException e) {
			e.printStackTrace();
		}
        int curCount = 0;
        
        String modelName = mContext.getString(R.string.memo_name);
        MemoProtocolTranslator trans = new MemoProtocolTranslator();
        Log.v(TAG, "Total Memos : "+entrys.size());
        for(int i = 0; i < entrys.size(); i++) {
        	JijiProtos.Memo entry = trans.toMessage(entrys.get(i));
            builder.addMemo(entry);
            
            String name = entrys.get(i).getContent();
            // The label keeps only the first 5 characters: "Hello world" becomes "Hello...". A
            // memo with null content keeps a null label and is still written.
            if (name != null && name.length() > 5) {
            	name = entrys.get(i).getContent().substring(0, 5);
            	name += "...";	
            }

        	// backup_progress is formatted with the model name and the shortened memo label for
        	// the dialog message.
        	String message = mContext.getString(R.string.backup_progress, modelName,
        			name);
            curCount++;
            // With the 5 to 20 slice and 3 memos the updates are 15*1/3+5 = 10, then 15, then 20.
            int percent = calculatePercent(startPercent,
                    endPercent, curCount,
                    entrys.size());
            Progress status = Progress.createProgress(percent, message);
            publishProgress(status);
        }
    }
    
    /**
     * Write all of {@link At}s to the backup file.
     * @param builder The protocol buffer builder.
     * @param startPercent The starting percentage.
     * @param endPercent The ending percentage.
     */
    private void writeAts(JijiProtos.Catalogue.Builder builder,
            int startPercent, int endPercent) {
        Log.d(TAG, "Writing ats");
        List<At> entrys = new ArrayList<At>();
        try {
        	entrys = mHelper.getAtDao().queryForAll() ;
		} catch (SQLException e) {
			e.printStackTrace();
		}
        int curCount = 0;
        // Each at's name is used as the item label in its progress message.
        String modelName = JijiApp.getContext().getString(R.string.at_name);
        AtProtocolTranslator trans = new AtProtocolTranslator();
        for(int i = 0; i < entrys.size(); i++) {
            JijiProtos.At entry = trans.toMessage(entrys.get(i));
            builder.addAt(entry);
            String message = JijiApp.getContext().getString(R.string.backup_progress,
            		modelName, entrys.get(i).getName());
            curCount++;
            int percent = calculatePercent(startPercent,
                    endPercent, curCount,
                    entrys.size());
            Progress status = Progress.createProgress(percent, message);
            publishProgress(status);
        }
    }
    
    /**
     * Write all of {@link Loc}s to the backup file.
     * @param builder The protocol buffer builder.
     * @param startPercent The starting percentage.
     * @param endPercent The ending percentage.
     */
    private void writeLocs(JijiProtos.Catalogue.Builder builder,
            int startPercent, int endPercent) {
        Log.d(TAG, "Writing locs");
        List<Loc> entrys = new ArrayList<Loc>();
        try {
        	entrys = mHelper.getLocDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
        int curCount = 0;
        String modelName = JijiApp.getContext().getString(R.string.loc_name);
        LocProtocolTranslator trans = new LocProtocolTranslator();
        for(int i = 0; i < entrys.size(); i++) {
            JijiProtos.Loc entry = trans.toMessage(entrys.get(i));
            builder.addLoc(entry);
            String message = JijiApp.getContext().getString(R.string.backup_progress,
            		modelName, entrys.get(i).getName());
            curCount++;
            int percent = calculatePercent(startPercent,
                    endPercent, curCount,
                    entrys.size());
            Progress status = Progress.createProgress(percent, message);
            publishProgress(status);
        }
    }

    /**
     * Write all of {@link Memo_extra}s to the backup file.
     * @param builder The protocol buffer builder.
     * @param startPercent The starting percentage.
     * @param endPercent The ending percentage.
     */
    private void writeMemoExtra(JijiProtos.Catalogue.Builder builder,
    		int startPercent, int endPercent) {
        Log.d(TAG, "Writing extras");
        List<Memo_extra> entrys = new ArrayList<Memo_extra>();
        try {
        	entrys = mHelper.getMemoExtraDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
        int curCount = 0;
        MemoExtraProtocolTranslator trans = new MemoExtraProtocolTranslator();
        // The model name is the weather string followed by the emotion string, and the message is
        // formatted with the percent as its second argument in place of an item name.
        String modelName = JijiApp.getContext().getString(R.string.str_weather) + 
        		JijiApp.getContext().getString(R.string.str_emotion);
        for(int i = 0; i < entrys.size(); i++) {
            JijiProtos.Memo_extra entry = trans.toMessage(entrys.get(i));
            builder.addMemoExtra(entry);
            curCount++;
            int percent = calculatePercent(startPercent,
                    endPercent, curCount,
                    entrys.size());
            String message = JijiApp.getContext().getString(R.string.backup_progress,
            		modelName, percent);
            Progress status = Progress.createProgress(percent, message);
            publishProgress(status);
        }
    }

    /**
     * Write all of {@link Memo_weibo}s to the backup file.
     * @param builder The protocol buffer builder.
     * @param startPercent The starting percentage.
     * @param endPercent The ending percentage.
     */
    private void writeMemoWeibo(JijiProtos.Catalogue.Builder builder,
    		int startPercent, int endPercent) {
        Log.d(TAG, "Writing weibo");
        List<Memo_weibo> entrys = new ArrayList<Memo_weibo>();
        try {
        	entrys = mHelper.getMemoWeiboDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
        int curCount = 0;
        MemoWeiboProtocolTranslator trans = new MemoWeiboProtocolTranslator();
        String modelName = JijiApp.getContext().getString(R.string.str_weibo);
        for(int i = 0; i < entrys.size(); i++) {
            JijiProtos.Memo_weibo entry = trans.toMessage(entrys.get(i));
            // Null translations are neither added nor counted, while the total stays the full list
            // size, so with skipped rows the last percent stays below endPercent.
            if(entry != null) {
                builder.addMemoWeibo(entry);
                curCount++;
                int percent = calculatePercent(startPercent,
                        endPercent, curCount,
                        entrys.size());
                String message = JijiApp.getContext().getString(R.string.backup_progress,
                		modelName, percent);
                Progress status = Progress.createProgress(percent, message);
                publishProgress(status);
            }
        }
    }
    
    /**
     * Write all of {@link Link_memo_loc}s and {@link Link_memo_at}s to the backup file.
     * @param builder The protocol buffer builder.
     * @param startPercent The starting percentage.
     * @param endPercent The ending percentage.
     */
    private void writeLinks(JijiProtos.Catalogue.Builder builder,
    		int startPercent, int endPercent) {
        Log.d(TAG, "Writing Links");
        List<Link_memo_loc> linkMemoLocs = new ArrayList<Link_memo_loc>();
        try {
        	linkMemoLocs = mHelper.getLinkMemoLocDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
        
        List<Link_memo_at> linkMemoAts = new ArrayList<Link_memo_at>();
        try {
        	linkMemoAts = mHelper.getLinkMemoAtDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
        
        int curCount = 0;
        // Both link kinds share one count so the two loops together span 60 to 80; with 2 location
        // links and 2 at links the updates are 65, 70, 75, 80.
        int totalCount = linkMemoLocs.size() + linkMemoAts.size();
        String modelName = JijiApp.getContext().getString(R.string.link_name);
        
        //write Link_memo_loc
        LinkMemoLocProtocolTranslator trans1 = new LinkMemoLocProtocolTranslator();
        for(int i = 0; i < linkMemoLocs.size(); i++) {
            JijiProtos.Link_memo_loc entry = trans1.toMessage(linkMemoLocs.get(i));
            builder.addLinkMemoLoc(entry);
            // Link messages carry an empty item label.
            String message = JijiApp.getContext().getString(R.string.backup_progress,
            		modelName, "");
            curCount++;
            int percent = calculatePercent(startPercent,
                    endPercent, curCount,
                    totalCount);
            Progress status = Progress.createProgress(percent, message);
            publishProgress(status);
        }
        
        //write Link_memo_At
        LinkMemoAtProtocolTranslator trans2 = new LinkMemoAtProtocolTranslator();
        for(int i = 0; i < linkMemoAts.size(); i++) {
            JijiProtos.Link_memo_at entry = trans2.toMessage(linkMemoAts.get(i));
            builder.addLinkMemoAt(entry);
            String message = JijiApp.getContext().getString(R.string.backup_progress,
            		modelName, "");
            curCount++;
            int percent = calculatePercent(startPercent,
                    endPercent, curCount,
                    totalCount);
            Progress status = Progress.createProgress(percent, message);
            publishProgress(status);
        }
    }

    /**
     * Multiplication comes before integer division to keep precision, and the result is truncated:
     * for 20 to 40 with 1 of 3 done it is 20*1/3+20 = 6+20 = 26. Callers only reach it inside a
     * loop over a non-empty list, so totalCount is at least 1.
     */
    private int calculatePercent(int startPercent, int endPercent,
            int curCount, int totalCount) {
        return (endPercent - startPercent) * curCount / totalCount
                + startPercent;
    }

    /**
     * Publishing an error does not stop the task by itself; the caller must skip the remaining
     * work, as the storage check does with its else branch.
     */
    private void reportError(String message) {
        Log.e(TAG, message);
        Progress status = Progress.createErrorProgress(message);
        publishProgress(status);
    }

    @Override
    public void onProgressUpdate(Progress... values) {
        // Only the first value is read, which holds because every publishProgress call here passes
        // a single Progress.
        Progress curProgress = values[0];
        String message = curProgress.getDetails();

        mProgressDialog.setProgress(curProgress.getProgressPercent());
        mProgressDialog.setMessage(message);
        // On error the dialog is dismissed and a warning shown when there is a message; a Progress
        // carrying an error UI action runs it in place of setting ERROR.
        if(curProgress.isError()) {
            mProgressDialog.dismiss();
            if(!TextUtils.isEmpty(message)) {
                AlertUtils.showWarning(mContext, message);
            }
            Runnable runnable = curProgress.getErrorUIAction();
            if(runnable != null) {
                runnable.run();
            }
            else {
                setState(State.ERROR);
            }
        } else if (curProgress.isComplete()) {
            setState(State.COMPLETE);
            // Both counts stay empty strings if either query fails, and the BackupRec is still
            // created with them.
            String memoNums = "";
            String photoNums = ""; 
            try {
	        	// Counts memos whose photo field equals the empty string; photoNums is the total
	        	// minus those. With 10 memos of which 7 have an empty photo the record gets "10"
	        	// memos and "3" photos.
	        	Map<String, Object> map = new HashMap<String, Object>();
				map.put("photo", "");
				List<Memo> entrys = mHelper.getMemoDao().queryForFieldValues(map);
				int base = entrys.size();
				 
				List<Memo> entrys2 = mHelper.getMemoDao().queryForAll();
				memoNums = String.valueOf(entrys2.size());
				photoNums = String.valueOf(entrys2.size() - base);
			} catch (SQLException e) {
				e.printStackTrace();
			}
            
          //add update backuprecord
            BackupRec backupRec = new BackupRec(mBackupFileString, memoNums, photoNums, 
            				BackupRec.TYPE_LOCAL, "ready");
			try {
				// createIfNotExists leaves an equal existing record in place instead of adding a
				// second one.
				mHelper.getBackupRecDao().createIfNotExists(backupRec);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// The dialog is dismissed only after the record is saved, then the activity is
			// refreshed so the new record can appear.
			mProgressDialog.dismiss();
			//refresh Activity's View
			mActivity.refresh();
			
			//go to menu back/new
			((BackupActivity)mContext).gotoNetBackupMenu();
        }
    }

    public void onPostExecute() {
    }
}
