/*
 * Keeps a local SQLite database, through OrmLite, of notes (Memo), the At and Loc names tagged in
 * them with link tables, backup file records, and comment and recommendation data. One helper is
 * shared through getInstance, and each DAO is created on first use and cached in a field. Writes
 * to notes go through insetMemo and updateMemo. These split the pipe-separated at and loc strings,
 * create or count up At and Loc rows through updateAt and updateLoc, and add link rows; deleteMemo
 * undoes this. Reads mostly use raw SQL and map rows by column name in loadMemo and
 * loadBackup_images. onCreate and onUpgrade also run a one-time scan that registers files found on
 * storage as backup records.
 */
package com.cyvatix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.cyvatix.JijiApp;
import com.cyvatix.models.db.At;
import com.cyvatix.models.db.BackupRec;
import com.cyvatix.models.db.Backup_images;
import com.cyvatix.models.db.Link_memo_at;
import com.cyvatix.models.db.Link_memo_loc;
import com.cyvatix.models.db.Loc;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.db.QiNiuImage;
import com.cyvatix.models.db.RecommendFavor;
import com.cyvatix.models.db.RecommendNotes;
import com.cyvatix.models.db.Weibo_comment;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.AsyncDataUtils;
import com.cyvatix.utils.AsyncUtils;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The OrmLite base class calls onCreate when the database file is first made, and onUpgrade when
 * the stored version is lower than DATABASE_VERSION.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "jiji.db";
	/**
	 * onUpgrade has one block per version step, gated by oldVersion below 9 through 13, so raising
	 * this number needs a matching block there.
	 */
	private static final int DATABASE_VERSION = 13;
	
	/**
	 * Set on the first getInstance call and returned on every later call for the life of the
	 * process.
	 */
	private static DatabaseHelper instance;
	/**
	 * Static, so it lasts for the whole process: once insertHistoryPhoto has run from onCreate or
	 * onUpgrade, later calls skip the scan.
	 */
	private static boolean hasUpdateImages = false;
	private static final String LOG_TAG = "DatabaseHelper";
	/**
	 * Reads the row's at_id at column index 6. An At linked to three memos gives three identical
	 * joined rows, and distinct folds them into one row whose at_id equals at.id. An At with no
	 * link gives one row with a NULL at_id, which Cursor.getInt reads as 0.
	 */
	private static final String SQL_DISTINCT_AT_MEMO = "select distinct at.id, at.name, at.desc, at.avatar, at.uuid, at.useremail, link_memo_at.at_id as at_id from at left join link_memo_at on at.id = link_memo_at.at_id where at.useremail=? or at.useremail=?";

	/**
	 * Each DAO field stays null until its getter first runs. Some methods below call a getter and
	 * then use the field directly, so the getter call must come first.
	 */
	private Dao<Link_memo_loc, Integer> mLinkMemoLocDao;
	private Dao<At, Integer> mAtDao;
	private Dao<Link_memo_at, Integer> mLinkMemoAtDao;
	private Dao<Loc, Integer> mLocDao;
	private Dao<Memo, Integer> mMemoDao;
	private Dao<Backup_images, Integer> mBackupImagesDao;
	private Dao<BackupRec, Integer> mBackupRecDao;
	private Dao<Memo_extra, Integer> mMemoExtraDao;
	private Dao<Memo_weibo, Integer> mMemoWeiboDao;
	private Dao<Weibo_comment, Integer> mWeiboCommentDao;
	private Dao<QiNiuImage, Integer> mQiNiuImageDao;
	private Dao<RecommendNotes, Integer> mRecNotesDao;
	private Dao<RecommendFavor, Integer> mRecFavorDao;
	
	/**
	 * The null check and the assignment are not guarded by a lock, so callers should reach this
	 * first from one thread.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}
		return instance;
	}

	/**
	 * Public, so building one here makes a helper separate from the one that getInstance returns.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * createTableIfNotExists leaves existing tables alone, so onUpgrade can call this again and it
	 * only adds tables that an older schema lacks. SQLException is logged and not rethrown, so the
	 * open goes on even if a table could not be made.
	 */
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, At.class);
			TableUtils.createTableIfNotExists(connectionSource, Link_memo_at.class);
			TableUtils.createTableIfNotExists(connectionSource, Link_memo_loc.class);
			TableUtils.createTableIfNotExists(connectionSource, Loc.class);
			TableUtils.createTableIfNotExists(connectionSource, Memo.class);
			TableUtils.createTableIfNotExists(connectionSource, Backup_images.class);
			TableUtils.createTableIfNotExists(connectionSource, BackupRec.class);
			TableUtils.createTableIfNotExists(connectionSource, Memo_extra.class);
			TableUtils.createTableIfNotExists(connectionSource, Memo_weibo.class);
			TableUtils.createTableIfNotExists(connectionSource, Weibo_comment.class);
			TableUtils.createTableIfNotExists(connectionSource, QiNiuImage.class);
			TableUtils.createTableIfNotExists(connectionSource, RecommendNotes.class);
			TableUtils.createTableIfNotExists(connectionSource, RecommendFavor.class);
			
			// The photo and backup-file scan runs only after all tables exist, because it writes
			// to backup_images and backupRec.
			if (!hasUpdateImages) {
				insertHistoryPhoto();
				hasUpdateImages = true;
			}
			
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Unable to create datbases", e);
		}
	}

	/**
	 * The version blocks add up: each block runs when oldVersion is below its number. Going from 8
	 * runs all five blocks in order, and going from 11 runs only the 12 and 13 blocks. onCreate
	 * runs first, so tables added in later versions exist before any column is altered.
	 */
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// 执行 onCreate 中的新表建立
        onCreate(db, connectionSource);
        
        // Each ALTER is guarded by checkColumnInTable, so a rerun does not fail on a duplicate
        // column. The new uuid and useremail columns default to the string "0", and
        // generateUUidForHistoryData and updateOfflineDataToUser select rows by that value.
        if (oldVersion < 9) {
        	if (!checkColumnInTable(db, "memo", "uuid")) {
                db.execSQL("ALTER TABLE memo ADD uuid VARCHAR default 0;");
            }
            
            if (!checkColumnInTable(db, "memo", "useremail")) {
                db.execSQL("ALTER TABLE memo ADD useremail VARCHAR default 0;");
            }
            
            if (!checkColumnInTable(db, "memo", "isasynced")) {
                db.execSQL("ALTER TABLE memo ADD isasynced BOOLEAN;");
            }
            
            if (!checkColumnInTable(db, "loc", "useremail")) {
                db.execSQL("ALTER TABLE loc ADD useremail VARCHAR default 0;");
            }
            
            if (!checkColumnInTable(db, "loc", "uuid")) {
                db.execSQL("ALTER TABLE loc ADD uuid VARCHAR default 0;");
            }
            
            if (!checkColumnInTable(db, "at", "useremail")) {
                db.execSQL("ALTER TABLE at ADD useremail VARCHAR default 0;");
            }
            
            if (!checkColumnInTable(db, "at", "uuid")) {
                db.execSQL("ALTER TABLE at ADD uuid VARCHAR default 0;");
            }
            
            // uuid values are filled in before the rebuild. updateAssociateTables copies loc and
            // at with SELECT *, which matches columns by position. The useremail column and then
            // the uuid column were just appended in that order, which is also the order of the
            // last two columns in loc2 and at2.
            generateUUidForHistoryData();
            updateAssociateTables(db);
            
            Setting.setHelpSupport(false);
        }
        
        // weibotnum starts at -1 and weiborequesttime at 0 for rows already in memo_weibo.
        if (oldVersion < 10)
        {
        	 if (!checkColumnInTable(db, "memo_weibo", "weiborequesttime"))
			 {
			     db.execSQL("ALTER TABLE memo_weibo ADD weiborequesttime INTEGER default 0;");
			 }
        	 if (!checkColumnInTable(db, "memo_weibo", "weibotnum"))
			 {
			     db.execSQL("ALTER TABLE memo_weibo ADD weibotnum INTEGER default -1;");
			 }
        }
        
        // The remaining blocks each add nullable or zero-default columns. They follow the same
        // check-then-ALTER pattern, so running them again changes nothing.
        if (oldVersion < 11) {
        	if (!checkColumnInTable(db, "memo_extra", "wextratitle"))
			    db.execSQL("ALTER TABLE memo_extra ADD wextratitle VARCHAR default null;");
        }
        
        if (oldVersion < 12) {
        	if (!checkColumnInTable(db, "weibo_comment", "wextramemouuid"))
			    db.execSQL("ALTER TABLE weibo_comment ADD wextramemouuid VARCHAR default null;");
        }
        
        if (oldVersion < 13) {
        	if (!checkColumnInTable(db, "recommendnotes", "wexcommentcount"))
			    db.execSQL("ALTER TABLE recommendnotes ADD wexcommentcount INTEGER default 0;");
        	
        	if (!checkColumnInTable(db, "recommendnotes", "wexfavourcount"))
			    db.execSQL("ALTER TABLE recommendnotes ADD wexfavourcount INTEGER default 0;");
        }

        // onCreate ran at the start of this method and normally set the flag already. This call
        // only happens if onCreate threw before reaching its own scan.
        if (!hasUpdateImages) {
			insertHistoryPhoto();
			hasUpdateImages = true;
		}
    }
	
	/**
	 * 检查table中是否存在指定的列
	 */
	private boolean checkColumnInTable(SQLiteDatabase db, String tableName, String columnName)
	{
		// Limit "1" keeps the probe small. Cursor column names come from the table's schema even
		// when it has no rows, so an empty table still reports its columns.
		boolean isExisting = false;
		// 预先用一句sql来探测下
	    Cursor cursor = db.query(tableName, null, null, null, null, null, null, "1");  //取得表中第一行的数据
        if (cursor!=null)  
        {  
            // getColumnIndex returns -1 when the name is not among the cursor's columns, and that
            // leaves isExisting false.
            int index = cursor.getColumnIndex(columnName);  //得到目标字段的索引
            cursor.close();  
            // 存在这个字段
            if (index != -1)
            	isExisting = true;
        }

	    return isExisting;
	}
	
	/**
	 * Each getter below follows the same rule: OrmLite's getDao runs on the first call, and later
	 * calls return the cached field.
	 */
	public Dao<Memo, Integer> getMemoDao() throws SQLException {
    	if (mMemoDao == null) {
    		mMemoDao = getDao(Memo.class);
		}
		return mMemoDao;
	}
    
    public Dao<At, Integer> getAtDao() throws SQLException {
    	if (mAtDao == null) {
    		mAtDao = getDao(At.class);
		}
    	return mAtDao;
    }
    
    public Dao<Loc, Integer> getLocDao() throws SQLException {
    	if (mLocDao == null) {
    		mLocDao = getDao(Loc.class);
    	}
    	return mLocDao;
    }
    
    public Dao<Link_memo_loc, Integer> getLinkMemoLocDao() throws SQLException {
    	if (mLinkMemoLocDao == null) {
    		mLinkMemoLocDao = getDao(Link_memo_loc.class);
    	}
    	return mLinkMemoLocDao;
    }
    
    public Dao<Link_memo_at, Integer> getLinkMemoAtDao() throws SQLException {
    	if (mLinkMemoAtDao == null) {
    		mLinkMemoAtDao = getDao(Link_memo_at.class);
    	}
    	return mLinkMemoAtDao;
    }
    
    public Dao<Backup_images, Integer> getBackupImagesDao() throws SQLException {
    	if (null == mBackupImagesDao) {
    		mBackupImagesDao = getDao(Backup_images.class);
    	}
    	return mBackupImagesDao;
    }
    
    
    public Dao<BackupRec, Integer> getBackupRecDao() throws SQLException {
    	if (null == mBackupRecDao) {
    		mBackupRecDao = getDao(BackupRec.class);
    	}
    	return mBackupRecDao;
    }
    
    public Dao<Memo_extra, Integer> getMemoExtraDao() throws SQLException {
    	if (null == mMemoExtraDao) {
    		mMemoExtraDao = getDao(Memo_extra.class);
    	}
    	return mMemoExtraDao;
    }
    
    public Dao<Memo_weibo, Integer> getMemoWeiboDao() throws SQLException {
    	if (null == mMemoWeiboDao) {
    		mMemoWeiboDao = getDao(Memo_weibo.class);
    	}
    	return mMemoWeiboDao;
    }
    
    public Dao<Weibo_comment, Integer> getWeiboCommentDao() throws SQLException {
    	if (null == mWeiboCommentDao) {
    		mWeiboCommentDao = getDao(Weibo_comment.class);
    	}
    	
    	return mWeiboCommentDao;
    }
    
    /**
     * Same lazy caching as the other getters. The name is kept as it is because callers use it.
     */
    public Dao<QiNiuImage, Integer> getmQiNiuImageDao() throws SQLException {
    	if (null == mQiNiuImageDao) {
    		mQiNiuImageDao = getDao(QiNiuImage.class);
    	}
    	
    	return mQiNiuImageDao;
    }
    
    public Dao<RecommendNotes, Integer> getRecNotesDao() throws SQLException {
    	if (null == mRecNotesDao) {
    		mRecNotesDao = getDao(RecommendNotes.class);
    	}
    	
    	return mRecNotesDao;
    }
    
    public Dao<RecommendFavor, Integer> getRecFavorDao() throws SQLException {
    	if (null == mRecFavorDao) {
    		mRecFavorDao = getDao(RecommendFavor.class);
    	}
    	
    	return mRecFavorDao;
    }
    
    /**
     * Drops and recreates the eight note-related tables, which empties them. The drop ignores
     * errors for tables that are already missing. backup_images, backupRec, QiNiuImage and the
     * recommendation tables keep their rows. The cached DAO fields are not reset.
     */
    public void clear() {
    	ConnectionSource connectionSource = getConnectionSource();
    	try {
			TableUtils.dropTable(connectionSource, At.class, true);
			TableUtils.dropTable(connectionSource, Link_memo_at.class, true);
			TableUtils.dropTable(connectionSource, Link_memo_loc.class, true);
			TableUtils.dropTable(connectionSource, Loc.class, true);
			TableUtils.dropTable(connectionSource, Memo.class, true);
			TableUtils.dropTable(connectionSource, Memo_extra.class, true);
			TableUtils.dropTable(connectionSource, Memo_weibo.class, true);
			TableUtils.dropTable(connectionSource, Weibo_comment.class, true);

			TableUtils.createTable(connectionSource, At.class);
			TableUtils.createTable(connectionSource, Link_memo_at.class);
			TableUtils.createTable(connectionSource, Link_memo_loc.class);
			TableUtils.createTable(connectionSource, Loc.class);
			TableUtils.createTable(connectionSource, Memo.class);
			TableUtils.createTable(connectionSource, Memo_extra.class);
			TableUtils.createTable(connectionSource, Memo_weibo.class);
			TableUtils.createTable(connectionSource, Weibo_comment.class);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * The date string is applied only when both arguments are non-null. The memo is then inserted
     * even when dateStr is null, keeping whatever date it already had.
     */
    public void createMemo(Memo m, String dateStr) {
    	if (null != m && null != dateStr) {
    		m.addDateFromStr(dateStr);
    	}
		insetMemo(m);
    }
    
    /**
     * The parsed date only matters when no At has this name yet: updateAt keeps the stored row for
     * a known name and only raises its frequency.
     */
    public void createAt(At a, String dateStr) {
    	if (null != a && !StringUtils.isNullOrEmpty(dateStr)) {
    		a.setAdddate(DateUtils.transform(dateStr, "yyyy-MM-dd HH:mm:ss"));
    	}
    	updateAt(a);
    }
    
    /**
     * Matches on primary key through a bound SelectArg. Returns null both when no row matches and
     * when the query throws.
     */
    public At getAt(int id) {
    	try {
			Dao<At, Integer> aDao = getAtDao();
			SelectArg s = new SelectArg(id);
    		QueryBuilder<At, Integer> qb = aDao.queryBuilder();
    		Where<At, Integer> where = qb.where();
    		where.eq("id", s);
    		PreparedQuery<At> pq = qb.prepare();
    		return aDao.queryForFirst(pq);
    		
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Error in querying @AT list", e);
		}
    	
    	return null;
    }
    
    /**
     * 更新由OldMemo变为Newmemo
     */
    public int updateMemo(Memo oldMemo, Memo newMemo) throws SQLException {
    	// Returns the row count from the final update, the result of insetMemo when oldMemo has no
    	// id, or -1 before either runs. SQLExceptions from the link work are passed on to the
    	// caller.
    	int status = -1;
    	// With an existing id, the old and new name lists are compared. If old has at names A and
    	// B and new has B and C, A is counted down and unlinked, C is created or counted up and
    	// linked, and B is left as it is. Loc names follow the same steps.
    	if (oldMemo.getId() > 0) {
    		// 将原来的AT和LOC删除，增加新的AT和LOC
    		for (int i = 0; i < oldMemo.getAtList().size(); i++) {
				if (!newMemo.isContainAt(oldMemo.getAtList().get(i))) {
					// The lookup matches on name only, across all useremail values, and takes the
					// first row found.
					At at = getAtDao().queryForFirst(getAtDao().queryBuilder().where().eq("name", new SelectArg(oldMemo.getAtList().get(i))).prepare());
					if (at != null) {
		    			at.setFrequency(at.getFrequency() -1);
						getAtDao().update(at);
						DeleteBuilder<Link_memo_at, Integer> db = getLinkMemoAtDao().deleteBuilder();
			    		db.where().eq("at_id", at.getId()).and().eq("memo_id", oldMemo.getId());
			    		getLinkMemoAtDao().delete(db.prepare());
					}
				}
			}
    		
    		for(int i=0; i <newMemo.getAtList().size(); i++) {
    			if (!oldMemo.isContainAt(newMemo.getAtList().get(i))) {
	    			// updateAt returns the stored row with its id, which the new link needs. A
	    			// null result, meaning an error, means no link is made.
	    			At at = updateAt(new At(newMemo.getAtList().get(i)));
	    			if (at != null) {
	    				getLinkMemoAtDao().create(new Link_memo_at(oldMemo, at));
	    			}
    			}
    		}
    		
    		for (int i = 0; i < oldMemo.getLocList().size(); i++) {
				if (!newMemo.isContainLoc(oldMemo.getLocList().get(i))) {
					Loc loc = getLocDao().queryForFirst(getLocDao().queryBuilder().where().eq("name", new SelectArg(oldMemo.getLocList().get(i))).prepare());
	    			if (loc != null) {
	    				loc.setFrequency(loc.getFrequency() - 1);
	    				getLocDao().update(loc);
	    				DeleteBuilder<Link_memo_loc, Integer> db = getLinkMemoLocDao().deleteBuilder();
	    	    		db.where().eq("loc_id", loc).and().eq("memo_id", oldMemo);
	    	    		getLinkMemoLocDao().delete(db.prepare());
	    			}
	    		}
			}
    		
    		for (int i = 0; i < newMemo.getLocList().size(); i++) {
				if (!oldMemo.isContainLoc(newMemo.getLocList().get(i))) {
	    			Loc loc = updateLoc(new Loc(newMemo.getLocList().get(i)));
	    			if (loc != null) {
	    				getLinkMemoLocDao().create(new Link_memo_loc(oldMemo, loc));
	    			}
	    		}
			}
    		
    		// 将Memo的所有属性更换成新的Memo，最重要的就是 Photo和Date
    		newMemo.setId(oldMemo.getId());
    		// newMemo was given oldMemo's id just above, so this overwrites the existing row in
    		// place and does not add a new one.
    		status = getMemoDao().update(newMemo);
    		
    	}else {
    		Log.v(LOG_TAG, "OldMemo is not exist.");
    		// With no stored id to compare against, the new memo is inserted, creating its own At,
    		// Loc and link rows.
    		status = insetMemo(newMemo);
    	}
    	return status;
    }
    
    /**
     * Returns the result of Dao.create, or -1 if any step throws. The memo row is created first so
     * that it has a generated id before link rows refer to it. If create throws, no At, Loc or
     * link work is done.
     */
    public int insetMemo(Memo memo) {
    	int status = -1;
    	try {
			Dao<Memo, Integer> mDao = getMemoDao();
			status = mDao.create(memo);
			Log.d(LOG_TAG, "Added Memo, " + memo.getContent() + ", status:" + status + ", id: " + memo.getId());

			if (!StringUtils.isNullOrEmpty(memo.getAt())) {
				Log.d(LOG_TAG, "AT in memo is not null: " + memo.getAt());
			    // The pipe is escaped because split takes a regex. A value of "Ann|Bob" becomes
			    // two names, and each goes through updateAt and gets its own link row.
			    String[] temp = memo.getAt().split("\\|");
			    for(int i = 0; i < temp.length; i++) {
			    	At at = new At(temp[i]);
				    at = updateAt(at);
				    if (at != null) {
				    	Log.v(LOG_TAG, "Create LinkAt : memoId " + memo.getId() + " atId " + at.getId());
				    	Link_memo_at linkAt = new Link_memo_at(memo, at);
						getLinkMemoAtDao().create(linkAt);
				    }
			    }
			}
			
		    if (!StringUtils.isNullOrEmpty(memo.getLoc())) {
		    	Log.d(LOG_TAG, "Loc in memo is not null: " + memo.getLoc());
		    	// Same split as for at names. Each name is created or counted up through updateLoc
		    	// before it is linked.
		    	String[] temp = memo.getLoc().split("\\|");
		    	for(int i=0; i<temp.length; i++) {
		    		Loc loc = new Loc(temp[i]);
					loc = updateLoc(loc);
					if (loc != null) {
						Link_memo_loc linkLoc = new Link_memo_loc(memo, loc);
			    		getLinkMemoLocDao().create(linkLoc);
					}
				}
		    	Log.d(LOG_TAG, "AT in memo is not null: " + memo.getContent());
		    }
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Error in inserting memo: ", e);
		}
    	
    	return status;
    }
    
    /**
     * Create-or-increment by name. A new name is stored with frequency 1. A known name returns the
     * stored row, not the argument, with its frequency raised by one, so callers must use the
     * returned object. Returns null for null input or when any exception is caught.
     */
    public At updateAt(At at) {
    	if (at == null) {
    		return null;
    	}
    	try {    		
    		Dao<At, Integer> aDao = getAtDao();
    		SelectArg s = new SelectArg(at.getName());
    		QueryBuilder<At, Integer> qb = aDao.queryBuilder();
    		Where<At, Integer> where = qb.where();
    		where.eq("name", s);
    		PreparedQuery<At> pq = qb.prepare();
    		
    		At a = aDao.queryForFirst(pq);
    		if (a == null) {
    			at.setFrequency(1);
    			aDao.create(at);
    			Log.d(LOG_TAG, "New AT, Create new: " + at.getName());
    		} else {
    			at = a;
    			at.setFrequency(a.getFrequency() +1);
    			aDao.update(at);
    			Log.d(LOG_TAG, "Existing AT, Update: " + at.getName());
    		}
	    	return at;
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error in inserting At: " + at.getName(), e);
			return null;
		}
    }
    
    /**
     * Same create-or-increment rule as updateAt: a new name starts at frequency 1, and a known
     * name returns the stored row counted up by one. Any caught exception gives null.
     */
    public Loc updateLoc(Loc loc) {
    	try {
    		Dao<Loc, Integer> lDao = getLocDao();
    		SelectArg s = new SelectArg(loc.getName());
    		QueryBuilder<Loc, Integer> qb = lDao.queryBuilder();
    		Where<Loc, Integer> where = qb.where();
    		where.eq("name", s);
    		PreparedQuery<Loc> pq = qb.prepare();
    		
	    	Loc l = lDao.queryForFirst(pq);
			if (l == null) {
				loc.setFrequency(1);
				lDao.create(loc);
				Log.d(LOG_TAG, "New LOC, Create new: " + loc.getName());
			} else {
				loc = l;
				loc.setFrequency( l.getFrequency() + 1);
				lDao.update(loc);
				Log.d(LOG_TAG, "Existing LOC, Update: " + loc.getName());
			}
			return loc;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error in inserting Loc: " + loc.getName(), e);
			return null;
		}
    }
    
    /**
     * Undoes insetMemo using the names stored in the memo's own at and loc strings, not the link
     * table. Each name found has its frequency lowered and one matching link row removed, and the
     * memo row is deleted last. Names not found are skipped. A missing id does nothing.
     */
    public synchronized void deleteMemo(Integer id) {
    	try {
			Memo memo = getMemoDao().queryForId(id);
			if (memo != null) {
				if (memo.hasAt()) {
					String[] temp = memo.getAt().split("\\|");
					for (int i = 0; i < temp.length; i++) {
						SelectArg s = new SelectArg(temp[i]);
			    		At at = getAtDao().queryForFirst(getAtDao().queryBuilder().where().eq("name", s).prepare());
			    		
			    		if (at != null) {
			    			at.setFrequency(at.getFrequency() -1);
			    			getAtDao().update(at);
			    			// delete link_memo_at
			    			Link_memo_at linkAt = getLinkMemoAtDao().queryForFirst(getLinkMemoAtDao().queryBuilder().where().eq("at_id", at.getId()).and().eq("memo_id", id).prepare());
			    			if (linkAt != null) {
			    				getLinkMemoAtDao().delete(linkAt);
			    				Log.v(LOG_TAG, "Delete Link At.");
			    			}
			    		} else {
			    			Log.v(LOG_TAG, "temp[i] Not Exist in DB.");
			    		}
	
					}
				}
				if (memo.hasLoc()) {
					String[] temp = memo.getLoc().split("\\|");
					for (int i = 0; i < temp.length; i++) {
						SelectArg s = new SelectArg(temp[i]);
						Loc loc = getLocDao().queryForFirst(getLocDao().queryBuilder().where().eq("name", s).prepare());
						if (loc != null) {
							loc.setFrequency(loc.getFrequency() -1);
							getLocDao().update(loc);
							// Matches the link on the Loc's id and this memo's id. If none is
							// found, the frequency change above still stands.
							Link_memo_loc linkLoc = getLinkMemoLocDao().queryForFirst(getLinkMemoLocDao().queryBuilder().where().eq("loc_id", loc.getId()).and().eq("memo_id", id).prepare());
							if (linkLoc != null) {
								getLinkMemoLocDao().delete(linkLoc);
							}
						}
					}
				}
				getMemoDao().deleteById(id);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	
    }
    /**
     * 返回at列表，hasMemo==true/false代表有memo/没有memo的at列表
     */
    public List<At> getAtList(boolean hasMemo, String email, String lastEmail) {
    	// With hasMemo true, returns Ats that have at least one link row (at_id above 0). With
    	// false, returns Ats with no links (NULL at_id, read as 0). Either owner email may match.
    	// If the query has no rows, getInt on the empty cursor throws and the catch returns an
    	// empty list. Any rows already read are returned if a later one throws.
    	SQLiteDatabase db = getReadableDatabase();
    	Cursor c = null;
    	Integer atId;
    	List<At> listAt = new ArrayList<At>();
    	try {
	    	c = db.rawQuery(SQL_DISTINCT_AT_MEMO, new String[] {email, lastEmail});
	    	c.moveToFirst();
	    	do {
	    		// Index 6 is the seventh selected column, the aliased link_memo_at.at_id.
	    		atId = c.getInt(6);
	    		if (hasMemo) {
	    			// All the Ta which has memo
	    			if (atId > 0) {
	    				At at = new At();
	    				at.setId(c.getInt(0));
	    				at.setName(c.getString(1));
	    				at.setDesc(c.getString(2));
	    				at.setAvatar(c.getString(3));
	    				at.setUuid(c.getString(4));
	    				at.setUseremail(c.getString(5));
	    				listAt.add(at);
	    			}
	    		} else {
	    			// All the Ta which has no memo
	    			if (atId <= 0) {
	    				At at = new At();
	    				at.setId(c.getInt(0));
	    				at.setName(c.getString(1));
	    				at.setDesc(c.getString(2));
	    				at.setAvatar(c.getString(3));
	    				at.setUuid(c.getString(4));
	    				at.setUseremail(c.getString(5));
	    				listAt.add(at);
	    			}
	    		}
	    	} while (c.moveToNext());
	    	
	    	c.close();
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "Error query Ta list");
    		if (c!=null) {
    			c.close();
    		}
    	}
    	
    	return listAt;
    }

    /**
     * Returns memos linked to the At, oldest adddate first. An atId of zero or below returns an
     * empty list without querying.
     */
    public List<Memo> getMemoByAtId(int atId) {
    	List<Memo> listMemo = new ArrayList<Memo>();
    	Cursor c = null;
    	if (atId <= 0) {
    		return listMemo;
    	}
    	
    	// The WHERE on link_memo_at.at_id drops rows with no link, so this left join returns only
    	// linked memos. The extra memo_id column is ignored by loadMemo.
    	String sql = "select distinct memo.id as id, memo.content as content, memo.photo as photo, memo.loc as loc, memo.at as at, memo.addyear as addyear, memo.addmonth as addmonth, memo.addday as addday, memo.adddate as adddate, memo.uuid as uuid, memo.useremail as useremail, link_memo_at.memo_id as memo_id from memo left join link_memo_at on memo.id = link_memo_at.memo_id where link_memo_at.at_id = ? ORDER BY memo.adddate ASC;";

    	SQLiteDatabase db = getReadableDatabase();
    	c = db.rawQuery(sql, new String[] { String.valueOf(atId) });
    	try {
    		while (c.moveToNext()) {
    			listMemo.add(loadMemo(c));
    		}
    	} finally {
    		c.close();
    	}
    	return listMemo;
    }
    
    /**
     * 取得最新版本的Note
     */
    public Memo getNewestMemo(boolean isNeedWriteableDb)
    {
    	// Returns the memo with the greatest adddate, or null when the table is empty. Callers
    	// choose the writable database when they need it, for example while a write is in
    	// progress.
    	Memo mMemo = null;
    	String sql = "select distinct memo.id as id, memo.content as content, memo.photo as photo, memo.loc as loc, memo.at as at, memo.addyear as addyear, memo.addmonth as addmonth, memo.addday as addday, memo.adddate as adddate, memo.uuid as uuid, memo.useremail as useremail, link_memo_at.memo_id as memo_id from memo left join link_memo_at on memo.id = link_memo_at.memo_id ORDER BY memo.adddate DESC;";

    	SQLiteDatabase db;
    	if (isNeedWriteableDb)
    		db = getWritableDatabase();
    	else
    		db = getReadableDatabase();
    	
    	Cursor c = db.rawQuery(sql, null);
    	try {
    		if (c!=null && c.moveToFirst()) {
    			mMemo = loadMemo(c);
    		}
    	} finally {
    		c.close();
    	}
    	
    	return mMemo;
    }
    
    
    /**
     * When isNeedAtId is true, only memos linked to the given At are returned and the emails are
     * ignored. When it is false, the id is ignored and memos owned by either email are returned.
     * Both are newest first.
     */
    public List<Memo> getAllMemosByAtId(int id, boolean isNeedAtId, String email, String lastEmail) {

    	Cursor c = null;
    	String sql ;
    	List<Memo> l = new ArrayList<Memo>();
    	SQLiteDatabase db = getReadableDatabase();
    	
    	if (isNeedAtId) {
	    	sql = "select distinct memo.id as id, memo.content as content, memo.photo as photo, memo.loc as loc, memo.at as at, memo.addyear as addyear, memo.addmonth as addmonth, memo.addday as addday, memo.adddate as adddate, memo.uuid as uuid, memo.useremail as useremail, link_memo_at.memo_id as memo_id from memo left join link_memo_at on memo.id = link_memo_at.memo_id where link_memo_at.at_id =? ORDER BY memo.adddate DESC;";
	    	c = db.rawQuery(sql, new String[] { String.valueOf(id) });
    	} else {
    		// A memo with several links produces several joined rows that differ in nothing, since
    		// memo_id equals memo.id, so distinct folds them into one.
    		sql = "select distinct memo.id as id, memo.content as content, memo.photo as photo, memo.loc as loc, memo.at as at, memo.addyear as addyear, memo.addmonth as addmonth, memo.addday as addday, memo.adddate as adddate, memo.uuid as uuid, memo.useremail as useremail, link_memo_at.memo_id as memo_id from memo left join link_memo_at on memo.id = link_memo_at.memo_id where memo.useremail=? or memo.useremail=? ORDER BY memo.adddate DESC;";
        	c = db.rawQuery(sql, new String[] {email, lastEmail});
    	}
    	
    	try {
    		while (c.moveToNext()) {
    			l.add(loadMemo(c));
    		}
    	} finally {
    		c.close();
    	}
    	
    	return l;
    }
    
    /**
     * Without grouping, this gives the same result as the single-argument form. With grouping, the
     * query returns one row per day that has a linked memo. A non-null date adds an exclusive
     * upper bound on adddate, compared as strings by SQLite.
     */
    public List<Memo> getMemoByAtId(int atId, boolean isNeedGroup, String date) {
    	List<Memo> l ;
    	
    	if (!isNeedGroup) {
    		l = getMemoByAtId(atId);
    	} else {
    		l = new ArrayList<Memo>();
	    	Cursor c = null;
	    	if (atId <= 0) {
	    		return l;
	    	}
	    	
	    	String sql = "select distinct memo.id as id, memo.content as content, memo.photo as photo, memo.loc as loc, memo.at as at, memo.addyear as addyear, memo.addmonth as addmonth, memo.addday as addday, memo.adddate as adddate, memo.uuid as uuid, memo.useremail as useremail, link_memo_at.memo_id as memo_id from memo left join link_memo_at on memo.id = link_memo_at.memo_id where link_memo_at.at_id =? ";
	    	String[] args;
	    	if (date != null) {
	    		sql = sql + " and memo.adddate < ?";
	    		args = new String[] { String.valueOf(atId), date };
	    	} else {
	    		args = new String[] { String.valueOf(atId) };
	    	}
	    	// Memo columns are not aggregated in this GROUP BY, so SQLite fills each day's row
	    	// from one of that day's memos.
	    	sql = sql + " GROUP BY addyear, addmonth, addday ORDER BY memo.adddate ASC;";
	
	    	SQLiteDatabase db = getReadableDatabase();
	    	c = db.rawQuery(sql, args);
	    	try {
	    		while (c.moveToNext()) {
	    			l.add(loadMemo(c));
	    		}
	    	} finally {
	    		c.close();
	    	}
    	}
    	
    	return l;
    }
    
    /**
     * Reads the link table only and returns distinct memo ids for the At. An atId of zero or below
     * returns an empty list.
     */
    public List<Integer> getMemoIdByAtId(int atId) {
    	List<Integer> listMemo = new ArrayList<Integer>();
    	Cursor c = null;
    	if (atId <= 0) {
    		return listMemo;
    	}
    	
    	String sql = "select distinct link_memo_at.memo_id as memo_id from link_memo_at where link_memo_at.at_id =? ;";

    	SQLiteDatabase db = getReadableDatabase();
    	c = db.rawQuery(sql, new String[] { String.valueOf(atId) });
    	try {
    		while (c.moveToNext()) {
    			int mid = c.getInt(c.getColumnIndex("memo_id"));
    			listMemo.add(mid);
    		}
    	} finally {
    		c.close();
    	}

    	return listMemo;
    }
    
    
    /**
     * Follows at to link to memo and returns the distinct uuids of Ats owned by myEmail that are
     * tagged in the memo with this uuid. A memo uuid of "0" returns an empty list without
     * querying.
     */
    public List<String> getAtUIdByMemoUuid(String memoUuid, String myEmail) {
    	List<String> listAtUuid = new ArrayList<String>();
    	Cursor c = null;
    	if (memoUuid.equals("0")) {
    		return listAtUuid;
    	}
    	
    	String sql = "select distinct at.uuid as at_uuid from at left join link_memo_at on at.id = link_memo_at.at_id left join memo on link_memo_at.memo_id = memo.id where memo.uuid=? and at.useremail=?;";

    	SQLiteDatabase db = getReadableDatabase();
    	c = db.rawQuery(sql, new String[] { memoUuid, myEmail});
    	try {
    		while (c.moveToNext()) {
    			String mid = c.getString(c.getColumnIndex("at_uuid"));
    			listAtUuid.add(mid);
    		}
    	} finally {
    		c.close();
    	}
    	
    	return listAtUuid;
    }
    
    /**
     * Same join and filters as getAtUIdByMemoUuid, but returns At names. updateOfflineDataToUser
     * uses it to rebuild a memo's at string.
     */
    public List<String> getAtNameByMemoUuid(String memoUuid, String myEmail) {
    	List<String> listAtUuid = new ArrayList<String>();
    	Cursor c = null;
    	if (memoUuid.equals("0")) {
    		return listAtUuid;
    	}
    	
    	String sql = "select distinct at.name as at_name from at left join link_memo_at on at.id = link_memo_at.at_id left join memo on link_memo_at.memo_id = memo.id where memo.uuid=? and at.useremail=?;";

    	SQLiteDatabase db = getReadableDatabase();
    	c = db.rawQuery(sql, new String[] { memoUuid, myEmail});
    	try {
    		while (c.moveToNext()) {
    			String mid = c.getString(c.getColumnIndex("at_name"));
    			listAtUuid.add(mid);
    		}
    	} finally {
    		c.close();
    	}

    	return listAtUuid;
    }
    
    /**
     * Looks up each pipe-separated name in the memo's loc string as a Loc owned by myEmail and
     * joins the found names with '|'. Returns "" when nothing matches or on error.
     */
    private String getLocNameString(Memo memo, String myEmail) {
    	String locString = memo.getLoc();
    	if (StringUtils.isNullOrEmpty(locString))
    		return "";
    	
		List<String> names = new ArrayList<String>();
		try {
			// Names with no matching Loc for the email are dropped, and the order is kept. For
			// "Park|Home" where only Home belongs to myEmail, the result is "Home".
			for (String name : locString.split("\\|")) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("useremail", myEmail);
				map.put("name", name);
				List<Loc> locList = DatabaseHelper.getInstance(JijiApp.getContext()).getLocDao().queryForFieldValuesArgs(map);
				if (locList.size() > 0)
					names.add(locList.get(0).getName());
			}
			if (names.size() > 0)
				return StringUtils.listToString(names, '|');
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return "";
    }
    
    /**
     * Sets only the fields whose column names appear in the cursor, ignoring case. Queries that
     * select a subset, such as the day lists, leave the other fields at their defaults, and extra
     * columns such as memo_id are ignored.
     */
    private Memo loadMemo(Cursor c) {
    	Memo m = new Memo();
    	String[] names = c.getColumnNames();
    	for (String s : names) {
    		if ("id".equalsIgnoreCase(s)) {
    			m.setId(c.getInt(c.getColumnIndex(s)));
    		}
    		if ("content".equalsIgnoreCase(s)) {
    			m.setContent(c.getString(c.getColumnIndex(s)));
    		}
    		if ("addday".equalsIgnoreCase(s)) {
    			m.setAddday(c.getInt(c.getColumnIndex(s)));
    		}
    		if ("addmonth".equalsIgnoreCase(s)) {
    			m.setAddmonth(c.getInt(c.getColumnIndex(s)));
    		}
    		if ("addyear".equalsIgnoreCase(s)) {
    			m.setAddyear(c.getInt(c.getColumnIndex(s)));
    		}
    		if ("adddate".equalsIgnoreCase(s)) {
    			m.setAdddate(c.getString(c.getColumnIndex(s)));
    		}
    		if ("at".equalsIgnoreCase(s)) {
    			m.setAt(c.getString(c.getColumnIndex(s)));
    		}
    		if ("loc".equalsIgnoreCase(s)) {
    			m.setLoc(c.getString(c.getColumnIndex(s)));
    		}
    		if ("photo".equalsIgnoreCase(s)) {
    			m.setPhoto(c.getString(c.getColumnIndex(s)));
    		}
    		if ("uuid".equalsIgnoreCase(s)) {
    			m.setUuid(c.getString(c.getColumnIndex(s)));
    		}
    		if ("useremail".equalsIgnoreCase(s)) {
    			m.setUseremail(c.getString(c.getColumnIndex(s)));
    		}
    	}
    	return m;
    }
    
    /**
     * 取得根据添加记录日期排序的、属于特定年、月的、去重的日期列表。
     */
    public List<Memo> getHasMemoDays(int year, int month, String myEmail, String lastEmail) {
    	// Returns one Memo per day of the given month that has memos owned by either email. Only
    	// the addyear, addmonth, addday and adddate fields are set. A year or month of zero or
    	// below returns an empty list.
    	List<Memo> l = new ArrayList<Memo>();
    	Cursor c = null;
    	if (year <= 0 || month <= 0) {
    		return l;
    	}
    	
    	String sql = "select memo.addyear as addyear, memo.addmonth as addmonth, memo.addday as addday, memo.adddate as adddate from memo where memo.addyear =?  and memo.addmonth =?  and (memo.useremail=? or memo.useremail=?) group by addyear,addmonth,addday ORDER BY memo.adddate ASC;";


    	SQLiteDatabase db = getReadableDatabase();
    	c = db.rawQuery(sql, new String[] { String.valueOf(year), String.valueOf(month), myEmail, lastEmail });
    	try {
    		while (c.moveToNext()) {
    			l.add(loadMemo(c));
    		}
    	} finally {
    		c.close();
    	}
    	
    	return l;
    }
    
   /**
    * 取得属于该用户的、有Memo的日期(去重)；memoDate和limit只用于参数检查
    */
    public List<Memo> getHasMemoDays(Date memoDate, int limit, String myEmail) {
    	// Each Memo carries only addyear, addmonth and addday. adddate is used for ordering but is
    	// not selected, so loadMemo never sets it.
    	List<Memo> l = new ArrayList<Memo>();
    	Cursor c = null;
    	if (memoDate == null || limit <= 0) {
    		return l;
    	}
    	
    	String sql = "select distinct memo.addyear as addyear, memo.addmonth as addmonth, memo.addday as addday from memo where memo.useremail=? group by addyear,addmonth,addday ORDER BY memo.adddate ASC;";

    	SQLiteDatabase db = getReadableDatabase();
    	c = db.rawQuery(sql, new String[] {myEmail});
    	try {
    		while (c.moveToNext()) {
    			l.add(loadMemo(c));
    		}
    	} finally {
    		c.close();
    	}
    	
    	return l;
    }
    
    /**
     * Maps the id, filename, filetype and backupstatus columns by name, ignoring case. Columns the
     * query did not select stay at their defaults.
     */
    public Backup_images loadBackup_images(Cursor c) {
    	Backup_images backup_images = new Backup_images();
    	String[] names = c.getColumnNames();
    	for (String s : names) {
    		if ("id".equalsIgnoreCase(s)) {
    			backup_images.setId(c.getInt(c.getColumnIndex(s)));
    		}
    		if ("filename".equalsIgnoreCase(s)) {
    			backup_images.setFileName(c.getString(c.getColumnIndex(s)));
    		}
    		if ("filetype".equalsIgnoreCase(s)) {
    			backup_images.setFileType(c.getString(c.getColumnIndex(s)));
    		}
    		if ("backupstatus".equalsIgnoreCase(s)) {
    			backup_images.setBackupStatus(c.getString(c.getColumnIndex(s)));
    		}
    	}
    	return backup_images;
    }
    
    /**
     * Returns every backup_images row, with no status filter, in the order SQLite returns them.
     */
    public List<Backup_images> getBackupImages() {
    	List<Backup_images> l = new ArrayList<Backup_images>();
    	Cursor c = null;
    	
    	String sql = "select distinct backup_images.id as id, backup_images.filename as filename, backup_images.filetype as filetype, backup_images.backupstatus as backupstatus from backup_images;";
    	SQLiteDatabase db = getReadableDatabase();
    	c = db.rawQuery(sql, null);
    	try {
    		while (c.moveToNext()) {
    			l.add(loadBackup_images(c));
    		}
    	} finally {
    		c.close();
    	}
    	
    	return l;
    }
    
    /**
     * Each matching row replaces the last, so the result is the last row the cursor returns, or
     * null when none match. The lowercase aliases are the names passed to getColumnIndex.
     */
    public BackupRec getBackupRecsByStatus(String backupStatus) {
    	BackupRec backupRec = null;
    	Cursor c = null;
    	
    	String sql = "select distinct backupRec.id as id, backupRec.filename as filename, backupRec.memoNum as memonum, backupRec.photoNum as photonum,backupRec.backupType as backuptype, backupRec.backupStatus as backupstatus from backupRec  where backupstatus=?;";
    	SQLiteDatabase db = getReadableDatabase();
    	c = db.rawQuery(sql,new String[] {backupStatus});
    	if (c == null) {
    		return null;
    	}
    	try {

    		while (c.moveToNext()) {
    			int id = c.getInt(c.getColumnIndex("id"));
				String filename = c.getString(c.getColumnIndex("filename"));
				String memonum = c.getString(c.getColumnIndex("memonum"));
				String photonum = c.getString(c.getColumnIndex("photonum"));
				int backuptype = c.getInt(c.getColumnIndex("backuptype"));
				String backupstatus = c.getString(c.getColumnIndex("backupstatus"));
    	
				backupRec= new BackupRec(id,filename, memonum,photonum,backuptype,backupstatus);
    			
    		}
    	} finally {
    		c.close();
    	}
    	
    	return backupRec;
    }
    
    /**
     * A null or empty name returns null without querying. Otherwise, like the status lookup, the
     * last matching row wins.
     */
    public BackupRec getBackupRecsByName(String fileName) {
    	BackupRec backupRec = null;
    	Cursor c = null;
    	
    	if (StringUtils.isNullOrEmpty(fileName)) {
    		return backupRec;
    	}
    	
    	String sql = "select distinct backupRec.id as id, backupRec.filename as filename, backupRec.memoNum as memonum, backupRec.photoNum as photonum,backupRec.backupType as backuptype, backupRec.backupStatus as backupstatus from backupRec  where filename=?;";
    	SQLiteDatabase db = getReadableDatabase();
    	c = db.rawQuery(sql,new String[] {fileName});
    	if (c == null) {
    		return null;
    	}
    	try {
    		while (c.moveToNext()) {
    			int id = c.getInt(c.getColumnIndex("id"));
    			String filename = c.getString(c.getColumnIndex("filename"));
    			String memonum = c.getString(c.getColumnIndex("memonum"));
    			String photonum = c.getString(c.getColumnIndex("photonum"));
    			int backuptype = c.getInt(c.getColumnIndex("backuptype"));
    			String backupstatus = c.getString(c.getColumnIndex("backupstatus"));
    			
    			backupRec= new BackupRec(id,filename, memonum,photonum,backuptype,backupstatus);
    			
    		}
    	} finally {
    		c.close();
    	}
    	
    	return backupRec;
    }
    
    /**
     * Filters by weiboid and commentstype, sorts by commentsid descending, and takes one row.
     * Returns that row's commentsid, or "0" when there is no match or a SQLException is swallowed.
     */
    public String getLatestComment(String commentType, String weiboid) {
    	try {
			Dao<Weibo_comment, Integer> dao = getWeiboCommentDao();
			QueryBuilder<Weibo_comment, Integer> queryBuilder = dao.queryBuilder();
			Where<Weibo_comment, Integer> where = queryBuilder.where();
			where.eq("weiboid", weiboid);
			where.and();
			where.eq("commentstype", commentType);
			queryBuilder.setWhere(where);
			queryBuilder.orderBy("commentsid", false);
			queryBuilder.limit(1);
			List<Weibo_comment> list = dao.query(queryBuilder.prepare());
			if (list != null &&  list.size() > 0) {
				return list.get(0).getCommentsid();
			}
		} catch (SQLException e) {
		}
    	return "0";
    }

    /**
     * Deletes every comment whose wextramemouuid equals the argument. A SQLException is ignored,
     * so the caller cannot tell whether anything was removed.
     */
    public void deleteWeiboComment(String memoext_uuid) {
    	try {
			Dao<Weibo_comment, Integer> dao = getWeiboCommentDao();
			DeleteBuilder<Weibo_comment, Integer> queryBuilder = dao.deleteBuilder();
			Where<Weibo_comment, Integer> where = queryBuilder.where();
			where.eq("wextramemouuid", memoext_uuid);
			queryBuilder.setWhere(where);
			dao.delete(queryBuilder.prepare());
		} catch (SQLException e) {
		}
    }
    
    /**
     * Ascending order on commentstime with limit 1 returns the matching comment with the smallest
     * commentstime. Returns null when nothing matches or on error.
     */
    public Weibo_comment getLastComment(String commentType, String weiboid) {
    	try {
			Dao<Weibo_comment, Integer> dao = getWeiboCommentDao();
			QueryBuilder<Weibo_comment, Integer> queryBuilder = dao.queryBuilder();
			Where<Weibo_comment, Integer> where = queryBuilder.where();
			where.eq("weiboid", weiboid);
			where.and();
			where.eq("commentstype", commentType);
			queryBuilder.setWhere(where);
			queryBuilder.orderBy("commentstime", true);
			queryBuilder.limit(1);
			List<Weibo_comment> list = dao.query(queryBuilder.prepare());
			if (list != null &&  list.size() > 0) {
				return list.get(0);
			}
		} catch (SQLException e) {
		}
    	return null;
    }
    
    /**
     * Returns the first Memo_weibo row with this memoid, or null when there is none or the query
     * fails.
     */
    public Memo_weibo getWeiboByMemoId(String memoid) {
    	try {
			Dao<Memo_weibo, Integer> dao = getMemoWeiboDao();
    	
			Map<String, Object> map = new HashMap<String, Object>();
    		map.put("memoid", memoid);
    		List<Memo_weibo> list = dao.queryForFieldValues(map);
    		if (list !=null && list.size() > 0) {
    			return list.get(0);
    		}			
		} catch (SQLException e) {
		}
    	
    	return null;
    }
    
    /**
     * True when any stored comment has this commentsid. Query errors count as not found.
     */
    public boolean checkCommentExisit(String commentid) {
		boolean isExisting = false;
		try {
			Dao<Weibo_comment, Integer> dao = getWeiboCommentDao();
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("commentsid", commentid);
			List<Weibo_comment> list = dao.queryForFieldValues(map);
			if (list != null && list.size() > 0) {
				isExisting = true;
			}
		} catch (SQLException e) {
		}
		return isExisting;
    }
    
    /**
     * Files are told apart by the pair of filename and filetype, so the same name can be stored
     * once as "photo" and once as "thumbs". queryForFieldValuesArgs binds the values as arguments.
     */
    private boolean checkPhotoExisit(String type,String filename) {
		boolean isExisting = false;
		try {
			Dao<Backup_images, Integer> dao = getBackupImagesDao();
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("filename", filename);
			map.put("filetype", type);
			List<Backup_images> list = dao.queryForFieldValuesArgs(map);
			if (list != null && list.size() > 0) {
				isExisting = true;
			}
		} catch (SQLException e) {
		}
		return isExisting;
    }
    /**
     * True when a backupRec row already has this filename. Errors count as not found, so the
     * caller then creates a record.
     */
    private boolean checkMetaExisit(String filename) {
		boolean isExisting = false;
		try {
			Dao<BackupRec, Integer> dao = getBackupRecDao();
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("filename", filename);
			List<BackupRec> list = dao.queryForFieldValues(map);
			if (list != null && list.size() > 0) {
				isExisting = true;
			}
		} catch (SQLException e) {
		}
		return isExisting;
    }
    
    /**
     * Reads the subdirectories of two fixed storage folders and lists their files. Each file not
     * yet stored is registered in backup_images with type "photo" or "thumbs" and status "create".
     * Each file in the backup path becomes a local BackupRec with empty counts and status "ready".
     * The existence checks make reruns add only new files.
     */
    public void insertHistoryPhoto() {
    	
    	List<String> files = new ArrayList<String>();
    	List<File> dirs = FileUtils.readAllFilesInPath("/sdcard/5jiji/photo/");
    	for (int m = 0; m < dirs.size(); m++)
    	{
    		List<String> tmp = FileUtils.listFiles(dirs.get(m).getPath());
    		if (tmp != null) {
    			files.addAll(tmp);
    		}
    	}
    	Dao<Backup_images, Integer> db=null;
		try {
			// Nothing is registered if the DAO cannot be obtained. A failure on a single file is
			// printed and the loop goes on.
			db = getBackupImagesDao();
		} catch (SQLException e1) {
			e1.printStackTrace();
			return;
		}
    	for (int i = 0; i < files.size(); i++) {
    		String s = files.get(i);
    		try {
				if (!checkPhotoExisit("photo", s)) {
					db.create(new Backup_images(s, "photo", "create"));
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
    	
    	// The two lists are reused for the thumbs folder, so they are cleared first to avoid
    	// registering photo files again under "thumbs".
    	files.clear();
    	dirs.clear();
    	dirs = FileUtils.readAllFilesInPath("/sdcard/5jiji/thumbs/");
		for (int m = 0; m < dirs.size(); m++) 
		{
			List<String> tmp = FileUtils.listFiles(dirs.get(m).getPath());
			if (tmp != null) {
				files.addAll(tmp);
			}
		}		
    	for (int i = 0; i < files.size(); i++) {
    		String s = files.get(i);
    		try {
				if (!checkPhotoExisit("thumbs", s)) {
					db.create(new Backup_images(s, "thumbs", "create"));
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		List<String> files1=FileUtils.listFiles(FileUtils.getBackupPath());
		String memoNum="";
		String photoNum="";
		for (int i=0;i<files1.size();i++) 
		{
			String s = files1.get(i);
			
			Dao<BackupRec, Integer> db1;
			try 
			{
				db1 = getBackupRecDao();
				if (!checkMetaExisit(s))
				{
					db1.create(new BackupRec(s,memoNum,photoNum,BackupRec.TYPE_LOCAL,"ready"));
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * True when no backup_images row has status "ready", and also when the cursor is null. With
     * three ready rows, num is 3 and the method returns false.
     */
    public boolean checkBackupImagesStatus() {
    	int num = 0;
    	boolean ready = true;
		Cursor c = null;

    	String sql = "select count(*) from backup_images where backupstatus=?;";
    	SQLiteDatabase db = getReadableDatabase();
    	c = db.rawQuery(sql, new String[] {"ready"});
    	if (c != null) {
        	if (c!=null) {
        		while (c.moveToNext()) {
        			num = c.getInt(0);
        		}
        	}
        	c.close();
        	if (num !=0)
        		ready = false;
		}
    	return ready;
    }
    /**
     * Marks every backup_images row "ready" with no filter. After this, checkBackupImagesStatus
     * returns false while any rows exist, and getAllBackupReadyImages returns them all.
     */
    public void readyToUpload() {
    	String sql = "update backup_images set backupstatus='ready';";
    	SQLiteDatabase db = getWritableDatabase();
    	db.execSQL(sql);
    }
    
    
    
    /**
     * Returns only rows marked "ready", mapped through loadBackup_images.
     */
    public List<Backup_images> getAllBackupReadyImages() { 
    	List<Backup_images> l = new ArrayList<Backup_images>();
    	Cursor c = null;
    	
    	String sql = "select distinct backup_images.id as id, backup_images.filename as filename, backup_images.filetype as filetype, backup_images.backupstatus as backupstatus from backup_images where backupstatus=?;";
    	SQLiteDatabase db = getReadableDatabase();
    	c = db.rawQuery(sql,new String[] {"ready"});
    	try {
    		while (c.moveToNext()) {
    			l.add(loadBackup_images(c));
    		}
    	} finally {
    		c.close();
    	}
    	
    	return l;
    }
    
    /**
     * Moves rows whose useremail is "0" to newMail, in the order At, Loc, then Memo, and pushes
     * each through AsyncDataUtils. The order matters because each memo's new at and loc strings
     * are rebuilt by looking up names owned by newMail. Those names only match once the At and Loc
     * rows carry that email.
     */
    public void updateOfflineDataToUser(String newMail) {
    	if (newMail == null || StringUtils.isNullOrEmpty(newMail))
    		return;
    	if (!AsyncUtils.isEmail(newMail))
    		return;
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put("useremail", "0");
    	
    	// At
		try {
			List<At> atList = getAtDao().queryForFieldValues(map);
			Iterator<At> it = atList.iterator();
			while(it.hasNext()) {
				At at = it.next();
                at.setUseremail(newMail);
                
                // The mAtDao field is set, because getAtDao was called just above.
                mAtDao.update(at);
                
                AsyncDataUtils.updateTaFromLocal(at, false);
			}
			
			// Loc
			List<Loc> locList = getLocDao().queryForFieldValues(map);
			Iterator<Loc> itLoc = locList.iterator();
			while(itLoc.hasNext()) {
				Loc loc = itLoc.next();
				loc.setUseremail(newMail);
                
				mLocDao.update(loc);
                
                AsyncDataUtils.updateLocFromLocal(loc, false);
			}
			
    		// Memo
			List<Memo> memoList = getMemoDao().queryForFieldValues(map);
    		Iterator<Memo> memoIt = memoList.iterator();
    		while(memoIt.hasNext()) {
    			Memo memo = memoIt.next();
    			List<String> atnameList = getAtNameByMemoUuid(memo.getUuid(), newMail);
                
    			String atListString = StringUtils.listToString(atnameList, '|');
                Memo newmemo = new Memo(memo.getContent(), 
                		memo.getAdddate(),
                		atListString, 
                		getLocNameString(memo, newMail), 
                		memo.getPhoto(),
                		newMail, 
                		memo.getUuid());
                
        		// The rebuilt at and loc strings normally list the same names as before.
        		// updateMemo then finds no differences, leaves counts and links alone, and
        		// overwrites the memo row with the new email.
        		updateMemo(memo, newmemo);
        		            		
        		// Note Extra & Weibo信息
        		Map<String, Object> moreMap = new HashMap<String, Object>();
        		// updateMemo gave newmemo either the old row's id or, through insetMemo, a newly
        		// generated one, so this id points at the stored memo.
        		Integer memoId = newmemo.getId();
        		moreMap.put("memoid", memoId);
        		List<Memo_extra> memoExtraList = getMemoExtraDao().queryForFieldValues(moreMap);
        		List<Memo_weibo> memoWeiboList = getMemoWeiboDao().queryForFieldValues(moreMap);
        		Memo_extra mCurrentMemo_extra;
        		if (memoExtraList!=null && memoExtraList.size() > 0) {
        			mCurrentMemo_extra = memoExtraList.get(0);
        		} else {
        			// A memo with no extra row gets one with weather id 0 and temper id 4 before
        			// syncing, so AsyncDataUtils always receives non-null extra and weibo objects.
        			mCurrentMemo_extra = new Memo_extra();
        			mCurrentMemo_extra.setMemoId(memoId);
        			mCurrentMemo_extra.setWeatherId(0);
        			mCurrentMemo_extra.setTemperId(4);
        			getMemoExtraDao().create(mCurrentMemo_extra);
        		}
        		Memo_weibo mCurrMemo_weibo;
        		if (memoWeiboList !=null && memoWeiboList.size() > 0) {
        			mCurrMemo_weibo = memoWeiboList.get(0);
        		} else {
        			mCurrMemo_weibo = new Memo_weibo();
        			mCurrMemo_weibo.setMemoId(memoId);
        			getMemoWeiboDao().create(mCurrMemo_weibo);
        		}
                
                AsyncDataUtils.updateNoteFromLocal(newmemo, mCurrentMemo_extra, mCurrMemo_weibo, false);
    		}
    			
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 为原来数据中没有uuid的Memo、At和Loc生成uuid
     */
    public void generateUUidForHistoryData() {
    	// Each Memo, At and Loc row whose uuid is "0", the default set by the version 9 ALTERs,
    	// gets its own new value from AsyncUtils.generateUuid. The fields are used directly
    	// because each getter has just run.
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put("uuid", "0");
    	
    	try {
    		// 修改Memo表中的uuid值
    		List<Memo> memoList = getMemoDao().queryForFieldValues(map);
    		Iterator<Memo> memoIt = memoList.iterator();
    		while(memoIt.hasNext()) {
    			Memo memo = memoIt.next();
                
                memo.setUuid(AsyncUtils.generateUuid());
                
                mMemoDao.update(memo);
    		}
    		
    		List<At> atList = getAtDao().queryForFieldValues(map);
			Iterator<At> it = atList.iterator();
			while(it.hasNext()) {
				At at = it.next();
                
                at.setUuid(AsyncUtils.generateUuid());
                
                mAtDao.update(at);
			}
			
			List<Loc> locList = getLocDao().queryForFieldValues(map);
			Iterator<Loc> itLoc = locList.iterator();
			while(itLoc.hasNext()) {
				Loc loc = itLoc.next();
                
                loc.setUuid(AsyncUtils.generateUuid());
                
                mLocDao.update(loc);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 将旧版本的At和Loc数据表重建
     */
    public void updateAssociateTables(SQLiteDatabase db) {
    	// Rows are copied with SELECT *, matching columns by position, so the old tables must list
    	// their columns in the same order as these definitions. In the new tables, id is
    	// AUTOINCREMENT and name is NOT NULL.
    	String newLocTable = "CREATE TABLE `loc2` (`adddate` VARCHAR , `frequency` INTEGER , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `lat` FLOAT , `lon` FLOAT , `name` VARCHAR NOT NULL , `useremail` VARCHAR, `uuid` VARCHAR);";
    	String newAtTable = "CREATE TABLE `at2` (`adddate` VARCHAR , `avatar` VARCHAR , `desc` VARCHAR , `frequency` INTEGER , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `name` VARCHAR NOT NULL , `useremail` VARCHAR, `uuid` VARCHAR);";
    	
    	// All eight statements share one transaction. If any of them throws,
    	// setTransactionSuccessful is skipped, endTransaction rolls back to the old tables, and
    	// the exception goes on to onUpgrade.
    	db.beginTransaction();
		try {
			// Loc copy
			db.execSQL(newLocTable);
			db.execSQL("INSERT INTO loc2 SELECT * FROM loc;");
			db.execSQL("DROP TABLE loc;");
			db.execSQL("ALTER TABLE loc2 RENAME TO loc;");
			
			// At copy
			db.execSQL(newAtTable);
			db.execSQL("INSERT INTO at2 SELECT * FROM at;");
			db.execSQL("DROP TABLE at;");
			db.execSQL("ALTER TABLE at2 RENAME TO at;");
			
			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}
    }
    
    /**
     * 取得可异步数据的条目数，index-0 for memo, index-1 for photo
     */
    public int[] getAsyncDataNum(String myEmail) {
    	int[] ret = new int[2];
    	int totalMemo = 0, totalPhoto = 0;
    	
    	try {
			Dao<Memo, Integer> dao = getMemoDao();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("isasynced", true);
			map.put("useremail", myEmail);
			List<Memo> memoList = dao.queryForFieldValues(map);
			if (!memoList.isEmpty()) {
				totalMemo = memoList.size();
			}
			Iterator<Memo> it = memoList.iterator();
			while(it.hasNext()) {
				Memo memo = it.next();
				if (memo.hasPhoto()) {
					totalPhoto ++;
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	ret[0] = totalMemo;
    	ret[1] = totalPhoto;
    	
    	return ret;
    }
    
    /**
     * Sets the flag on every memo with this uuid. myEmail is not part of the match. The field
     * mMemoDao can be used because getMemoDao ran just above.
     */
    public void updateMemoAsyncStatus(String myEmail, boolean isAsynced, String memoUuid) {
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put("uuid", memoUuid);
    	try {
			List<Memo> memoList = getMemoDao().queryForFieldValues(map);
			Iterator<Memo> it = memoList.iterator();
			while(it.hasNext()) {
				Memo memo = it.next();
				memo.setIsAsynced(isAsynced);
                mMemoDao.update(memo);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
}
