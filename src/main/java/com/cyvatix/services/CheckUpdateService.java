/*
 * Checks the server for recommended notes in an IntentService. It fetches them, inserts new ones
 * into the local table or updates existing ones matched by nid, and reduces the outcome to
 * UPDATE_UNKNOWN, UPDATE_NONE or UPDATE_EXISTS. Only UPDATE_EXISTS has effects beyond the
 * database: it sets the new-recommend flag in Setting and sends a broadcast to the UI.
 */
package com.cyvatix.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.j256.ormlite.dao.Dao;
import com.cyvatix.JijiApp;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.db.RecommendNotes;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.async.AsyncRecommendNotesRequest;
import com.cyvatix.modules.share.HttpCommentStatus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckUpdateService extends IntentService {
	public static final String SERVICE_OPT = "operation";
	public static final String SERVICE_OPT_UPDATE = "operation_update";

	public static final int INVALID_VALUE = -1;

	// 更新失败
	public static final int UPDATE_UNKNOWN = -1;
	// 没有任何更新
	public static final int UPDATE_NONE = 0;
	// 有更新信息
	public static final int UPDATE_EXISTS = 1;

	public static final String ASYNC_ACTION = JijiApp.getContext().getPackageName() + ".intentservice.checkupdate";

	private DatabaseHelper dbHelper;

	public CheckUpdateService() {
		super("CheckUpdateService");
		dbHelper = DatabaseHelper.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle aBundle = intent.getExtras();
		String operation = aBundle.getString(SERVICE_OPT);
		// Extras must carry a SERVICE_OPT string. Fetching, saving and broadcasting then run in
		// that order on the worker thread.
		if (operation.equals(SERVICE_OPT_UPDATE)) {
			int result = getUpdatesFromServer();
			saveUpdateResult(result);
			sendBroadcastToUi(result);
		}
	}

	private int getUpdatesFromServer() {
		int result = UPDATE_UNKNOWN;
		if (!HttpCommentStatus.isConnectingToInternet()) {
			// 仅仅是没有网络，就不处理了
			return result;
		} else {
			AsyncRecommendNotesRequest httpRequest = new AsyncRecommendNotesRequest(1, 10);
			httpRequest.analyticsResponse();
			AsyncRecommendNotesRequest.HttpRequestResults requestResults = httpRequest.getResults();
			// A null result or a non-zero status leaves result at UPDATE_UNKNOWN.
			if (requestResults != null && requestResults.getStatus() == 0) {
				List<RecommendNotes> recNotes = requestResults.getRecommendNotes();
				List<RecommendNotes> forReturn = new ArrayList<RecommendNotes>();
				if (recNotes.isEmpty()) {
					result = UPDATE_NONE;
				} else {
					for (RecommendNotes recNote : recNotes) {
						// A SQLException for one note is swallowed and the loop moves on to the
						// next.
						try {
							Dao<RecommendNotes, Integer> noteDao = dbHelper.getRecNotesDao();
							int toUpdate = INVALID_VALUE;
							// Only an insert raises the result to UPDATE_EXISTS. If every fetched
							// note already exists, result stays UPDATE_UNKNOWN rather than
							// UPDATE_NONE.
							if ((toUpdate = checkNotesExisit(recNote.getNid())) == INVALID_VALUE) {
								forReturn.add(recNote);
								noteDao.create(recNote);
								result = UPDATE_EXISTS;
							} else {
								forReturn.add(recNote);
								// Copies the stored row id onto the fetched note so update()
								// overwrites that row instead of adding a new one.
								recNote.setId(toUpdate);
								noteDao.update(recNote);
							}
						} catch (SQLException e) {
						}
					}
				}
			}
		}
		return result;
	}

	public int checkNotesExisit(String nid) {
		// Returns the id of the first row with this nid, or -1 (equal to INVALID_VALUE) when none
		// matches or the query throws.
		int exitId = -1;
		try {
			Dao<RecommendNotes, Integer> dao = dbHelper.getRecNotesDao();
			Map<String, Object> queryMap = new HashMap<String, Object>();
			queryMap.put("nid", nid);
			List<RecommendNotes> cblist = dao.queryForFieldValues(queryMap);
			if (cblist != null && cblist.size() > 0) {
				RecommendNotes record = cblist.get(0);
				exitId = record.getId();
			}
		} catch (SQLException e) {
		}
		return exitId;
	}

	private void saveUpdateResult(int updateResult) {
		if (updateResult == UPDATE_EXISTS) {
			// The flag is only set to true here and cleared when the recommend tab is opened, so an
			// older "new" mark survives a later UPDATE_NONE.
			Setting.setNewRecommend(true);
		}
	}

	private void sendBroadcastToUi(int updateResult) {
		// The extra carries the result value, which is always UPDATE_EXISTS (1) when sent.
		if (updateResult == UPDATE_EXISTS) {
			Intent intent = new Intent();
			intent.setAction("com.cyvatix.broadcast_recommend_new_items");
			intent.putExtra("com.cyvatix.broadcast_recommend_new_items", updateResult);
			sendBroadcast(intent);
		}
	}
}
