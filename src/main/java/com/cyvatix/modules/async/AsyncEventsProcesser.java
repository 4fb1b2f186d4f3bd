/*
 * Runs a sync session between the local database and the server for three kinds of records, tagged
 * "withta", "location" and "notes". runAsync checks settings and connectivity and then repeats
 * performOneCycle. Each cycle refreshes the token when needed, pulls newer server records through
 * insertBufferData, settles clashes between pulled entries and pending local changes, applies the
 * pulled entries to the app's tables, and then pushes the pending local changes one at a time.
 * Per-type sync counts and last-update times kept by AsyncDbHelper decide what is pulled, and they
 * are rewritten after every successful server reply. Failures surface as AsyncException with a
 * numeric type: type 3 restarts the cycle, and any other type ends the session.
 */
package com.cyvatix.modules.async;

import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.cyvatix.JijiApp;
import com.cyvatix.R;
import com.cyvatix.db.AsyncDbHelper;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.async.AsyncLocation;
import com.cyvatix.models.async.AsyncNotes;
import com.cyvatix.models.async.AsyncSyncCount;
import com.cyvatix.models.async.AsyncTa;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.async.SimpleData;
import com.cyvatix.models.db.At;
import com.cyvatix.models.db.Loc;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.modules.share.HttpCommentStatus;
import com.cyvatix.services.AsyncService;
import com.cyvatix.utils.AsyncUtils;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.JsonUtil;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one AsyncService. mAsyncUser and asyncDbHelper stay null until runAsync
 * calls initProcesser, so every other method assumes runAsync is already on the stack.
 */
public class AsyncEventsProcesser {
	private static final String TAG = "AsyncEventsProcesser";
	// the photo storage host; the setting jiji.server points it at this machine
	private static final String STORAGE_URL = System.getProperty("jiji.server") == null
			? "http://storage.example/" : System.getProperty("jiji.server") + "/storage/";
	private AsyncService mAsyncService;
	private DatabaseHelper dbHelper;
	private AsyncDbHelper asyncDbHelper;
	private AsyncUser mAsyncUser;
	/**
	 * Set by whichever of getDataFromServer, solveConflicts or sendDataToServer first finds work,
	 * so at most one start broadcast goes out per cycle. It is cleared only at the end of
	 * sendDataToServer, where the matching end broadcast is sent.
	 */
	private boolean hasSendStartMessage;
	/**
	 * Pending local changes that survived conflict resolution. It is emptied at the start of each
	 * cycle, filled by solveConflicts and consumed by sendDataToServer, so that call order must be
	 * kept.
	 */
	private Vector<SimpleData> mSimpleDatasUnderSent = new Vector<SimpleData>();
	
	public AsyncEventsProcesser(AsyncService mAsyncService, DatabaseHelper dbHelper) {
		this.mAsyncService = mAsyncService;
		this.dbHelper = dbHelper;
		hasSendStartMessage = false;
	}
	
	/**
	 * Re-reads the cached user on every runAsync call; refreshToken writes the updated user back
	 * to the same cache.
	 */
	private void initProcesser() {
		mAsyncUser = Setting.getAsyncUserCache();
		asyncDbHelper = AsyncDbHelper.getInstance();
	}
	
	/**
	 * InterruptedException from checkThreadStatus is not caught here and propagates straight out,
	 * without a failed broadcast. Only AsyncException is inspected.
	 */
	public void runAsync() throws InterruptedException, AsyncException {
		initProcesser();
		boolean reTryAsync = false;
		// Loops while the cached user is still valid, the service run flag is set, and either a
		// retry was requested or the helper still reports unsynced data. A cycle that pushes
		// changes can leave new work behind, so isNeedAsynced is checked again after each pass.
		do {
			reTryAsync = false;
			// The setting is read again on every pass, so a change the user makes between cycles
			// takes effect without restarting the service.
			boolean hasSetUserSetting = asyncDbHelper.hasSetUserWifiSettingForAsync(mAsyncUser.getEmail());
			boolean onlyAsyncOnWifi = asyncDbHelper.getUserWifiSettingForAsync(mAsyncUser.getEmail());
			boolean isNetWorkOk = HttpCommentStatus.isConnectingToInternet();
			boolean isWifiOk = AsyncUtils.isWifiConnected(JijiApp.getContext());
			// Order matters. With no setting saved, the method returns silently. The wifi-only
			// rule is checked before general connectivity, so a phone on mobile data with
			// wifi-only on sees the wifi message rather than the network one.
			if (!hasSetUserSetting) {
				return;
			} else if (onlyAsyncOnWifi && !isWifiOk) {
				ToastUtil.showMessage(mAsyncService, R.string.async_check_wifi_not_available);
				return;
			} else if (!isNetWorkOk) {
				ToastUtil.showMessage(mAsyncService, R.string.async_check_network_not_available);
				return;
			} else if (!AsyncUtils.isExternalStorageAvailable()) {
				ToastUtil.showMessage(mAsyncService, R.string.async_check_sdcard_not_available);
				return;
			}
			try {
				performOneCycle();
			} catch (AsyncException e){
				// Type 3 is thrown when a push gets status 20030 from the server. The cycle is
				// abandoned and the loop runs again, which pulls the newer server data first.
				switch (e.getExceptionType()) {
				case 3: {
					reTryAsync = true;
					Log.d(TAG, "Server has changes\u3002 Ignore this time\u3002 try again!");
					break;
				}
				// Every other type ends the session. A failed broadcast is sent only if a start
				// broadcast went out, so listeners never get a failure without a start.
				default: {
					if (hasSendStartMessage) {
						sendBroadcastErrorMessage();
					}
					throw e;
				}
				}
			}
			
		} while (mAsyncUser.isCachedValidate() && AsyncService.runFlag && (
				reTryAsync || asyncDbHelper.isNeedAsynced(mAsyncUser.getEmail())));
	}

	/**
	 * Start and end states share the action and extra key "async_status_broadcast"; only the
	 * extra's value differs. The start state also shows the service notification and raises the
	 * app-wide doing-async flag, which the end state lowers.
	 */
	private void sendBroadcastMessage(boolean start) {
		Intent closeIntent = new Intent();		
		if (start) {
			mAsyncService.showNotification(mAsyncUser);
			JijiApp.getInstance().setDoingAsynced(true);
			closeIntent.putExtra("async_status_broadcast", "async_status_broadcast_start");
		} else{
			JijiApp.getInstance().setDoingAsynced(false);
			closeIntent.putExtra("async_status_broadcast", "async_status_broadcast_end");
		}
		closeIntent.setAction("async_status_broadcast");
		mAsyncService.sendBroadcast(closeIntent);
	}
	
	/**
	 * Lowers the doing-async flag and broadcasts the "failed" value under the same action and key,
	 * so a listener can end its progress state.
	 */
	private void sendBroadcastErrorMessage() {
		Intent closeIntent = new Intent();		
		closeIntent.setAction("async_status_broadcast");
		JijiApp.getInstance().setDoingAsynced(false);
		closeIntent.putExtra("async_status_broadcast", "async_status_broadcast_failed");
		mAsyncService.sendBroadcast(closeIntent);
	}
	
	/**
	 * Asks the server to extend the current token. It either returns true or throws, so a false
	 * result never reaches a caller. Status 20010 becomes type 5, and any other non-zero status
	 * becomes type 6.
	 */
	private boolean refreshToken() throws InterruptedException, AsyncException {
		checkThreadStatus();
		checkNetStatus();
		
		AsyncRefreshTokenRequest request = new AsyncRefreshTokenRequest(
				String.valueOf(mAsyncUser.getUserId()), mAsyncUser.getTokenString());
		request.analyticsResponse();
		int statusCode = request.getStatusCode();
		if (statusCode == 0) {
			Log.d(TAG, "Refresh TOKEN successfully. expire: " + String.valueOf(request.getExpire()));
			// The new expiry is saved into both the in-memory user and the settings cache, so
			// isNeedRefresh and the next runAsync both see it.
			mAsyncUser.setExpireTime(request.getExpire());
			Setting.setAsyncUserCache(mAsyncUser);
			return true;
		} else if (statusCode == 20010){
			Log.d(TAG, "INVALID_TOKEN");
			throw new AsyncException(getExceptionMessageExtra() + "INVALID_TOKEN", 5);
		} else {
			Log.d(TAG, "Failed to refresh TOKEN. Error code: " + statusCode);
			throw new AsyncException(getExceptionMessageExtra() + "Failed to refresh TOKEN. Error code: " + statusCode, 6);
		}
	}
	
	/**
	 * Called between network steps so a stop request on AsyncService.runFlag ends the session at
	 * the next checkpoint rather than midway through a request.
	 */
	private void checkThreadStatus() throws InterruptedException {
		if (!AsyncService.runFlag) {
			throw new InterruptedException();
		}
	}
	
	/**
	 * Throws type 2 when no connection is reported. It is called again before each request because
	 * a long session can lose the network partway through.
	 */
	private void checkNetStatus() throws AsyncException {
		if (!HttpCommentStatus.isConnectingToInternet()) {
			Log.d(TAG, "Network is error!");
			throw new AsyncException(getExceptionMessageExtra() + "Network is not available!", 2);
		}
	}
	
	
	/**
	 * Throws type 1 when external storage is not mounted. It guards every step that reads or
	 * writes image files.
	 */
	private void checkSDCard() throws AsyncException {
		if (!AsyncUtils.isExternalStorageAvailable()) {
			Log.d(TAG, "SDcard not mount!");
			throw new AsyncException(getExceptionMessageExtra() + "SDcard not mount!", 1);
		}
	}

	/**
	 * The pull runs before the push. Pushed changes are sent with the local sync count, so the
	 * server's newer records have to be absorbed first or the server answers 20030 and the cycle
	 * is retried.
	 */
	private void performOneCycle() throws InterruptedException, AsyncException {
		if (mAsyncUser.isNeedRefresh()) {
			refreshToken();
		}
		Log.d(TAG, "Start to check async status");
		checkThreadStatus();
		// Clears entries left from an aborted earlier cycle, so only what solveConflicts adds this
		// time is pushed.
		mSimpleDatasUnderSent.clear();
		getDataFromServer();
		solveConflicts();
		sendDataToServer();
		Log.d(TAG, "Perform one async complete");
	}
	
	/**
	 * Compares server and local sync counts per type and pulls only the types whose server count
	 * is higher. The local last-update time is passed along so the server returns only newer
	 * records.
	 */
	private void getDataFromServer() throws InterruptedException, AsyncException {
		checkNetStatus();
		boolean isNeedUpdateTa = false, isNeedUpdateLocation = false, isNeedUpdateNotes = false;
		AsyncSyncCount serverSyncCount = getAllSyncCountStatusFromServer();
		if (serverSyncCount != null) {
			AsyncSyncCount localSyncCount = asyncDbHelper.getAllSyncCount(mAsyncUser.getEmail());
			// Example: a server note count of 12 against a local 10 pulls notes. Equal counts, or
			// a local count higher than the server's, pull nothing for that type.
			isNeedUpdateTa = (serverSyncCount.getWithTaSyncCount() > localSyncCount
					.getWithTaSyncCount());
			isNeedUpdateLocation = (serverSyncCount.getLocationSyncCount() > localSyncCount
					.getLocationSyncCount());
			isNeedUpdateNotes = (serverSyncCount.getNoteSyncCount() > localSyncCount
					.getNoteSyncCount());
			
			// The start broadcast is sent before any download begins, so the notification is shown
			// for the whole pull.
			if (!hasSendStartMessage && (isNeedUpdateTa || isNeedUpdateLocation || isNeedUpdateNotes)) {
				hasSendStartMessage = true;
				sendBroadcastMessage(true);
			}
			// Connectivity is checked before each type and the run flag after it, so a stop
			// request or a dropped network between types ends the cycle early.
			if (isNeedUpdateTa) {
				checkNetStatus();
				getTaFromServer(localSyncCount.getTaLastUpdateTime());
				checkThreadStatus();
			} 
			if (isNeedUpdateLocation) {
				checkNetStatus();
				getLocFromServer(localSyncCount.getLocLastUpdateTime());
				checkThreadStatus();
			} 
			if (isNeedUpdateNotes) {
				checkNetStatus();
				getNoteFromServer(localSyncCount.getNoteLastUpdateTime());
				checkThreadStatus();
			} 
		}
	}
	
	/**
	 * Splits the pending list by type and pushes withta, then location, then notes. Entries with
	 * any other type string are dropped without being sent. The end broadcast is sent here even
	 * when nothing was pushed, provided an earlier stage sent the start broadcast.
	 */
	private void sendDataToServer() throws InterruptedException, AsyncException {
		Vector<SimpleData> taSimpleDatas = new Vector<SimpleData>();
		Vector<SimpleData> locationDatas = new Vector<SimpleData>();
		Vector<SimpleData> notesDatas = new Vector<SimpleData>();
		// An empty list skips the start broadcast. If the pull and the conflict stage also found
		// nothing, the whole cycle runs without a notification.
		if (!mSimpleDatasUnderSent.isEmpty()) {
			if (!hasSendStartMessage) {
				hasSendStartMessage = true;
				sendBroadcastMessage(true);
			}
			for (SimpleData simpleData : mSimpleDatasUnderSent) {
				if (simpleData.getDataType().equals("withta")) {
					taSimpleDatas.add(simpleData);
				}
				else if (simpleData.getDataType().equals("location")) {
					locationDatas.add(simpleData);
				}
				else if (simpleData.getDataType().equals("notes")) {
					notesDatas.add(simpleData);
				}
			}
		}
		
		if (!(taSimpleDatas.isEmpty())) {
			checkThreadStatus();
			getWithTaDataFromLocal(taSimpleDatas);
		}
		if (!(locationDatas.isEmpty())) {
			checkThreadStatus();
			getLocationFromLocal(locationDatas);
		}
		if (!(notesDatas.isEmpty())) {
			checkThreadStatus();
			getNotesFromLocal(notesDatas);
		}
		// Reached only when all pushes succeed. A thrown AsyncException skips it, and runAsync
		// sends the failed broadcast instead.
		if (hasSendStartMessage) {
			hasSendStartMessage = false;
			sendBroadcastMessage(false);
		}
	}
	
	/**
	 * Pushes each pending withta change in turn. An empty JSON string means delete and sends the
	 * uuid; otherwise the record is sent as an update. After each success the returned sync state
	 * is stored and the entry is removed from the under-sent table, so a failure partway leaves
	 * the remaining entries for the next session.
	 */
	private void getWithTaDataFromLocal(Vector<SimpleData> withTaDatas) throws InterruptedException, AsyncException {
		for (SimpleData simpleData : withTaDatas) {
			checkThreadStatus();
			checkNetStatus();
			
			AsyncTa asyncTa = asyncDbHelper.getAsyncTaFromUnderSent(simpleData);
			// A stored entry with no uuid is skipped and stays in the under-sent table.
			if (StringUtils.isNullOrEmpty(asyncTa.getUuid())) {
				continue;
			}
			// Re-read for every item because each successful reply above rewrites the local sync
			// count, and the server expects the current value.
			AsyncSyncCount localSyncCount = asyncDbHelper.getAllSyncCount(mAsyncUser.getEmail());
			long local_sync_count = localSyncCount.getWithTaSyncCount();
			
			// data delete
			if (StringUtils.isNullOrEmpty(asyncTa.getJsonString())) {
				// The delete request sends the stored uuid and the local count. The server replies
				// with a new last-update time and sync count, which are stored before the pending
				// entry is dropped.
				AsyncTaRequest getRequest = new AsyncTaRequest(1);
				getRequest.setDeleteOptParams(mAsyncUser.getUserId(), mAsyncUser.getTokenString(),
						simpleData.getUuid(), local_sync_count);
				getRequest.analyticsResponse();
				
				int statusCode = getRequest.getStatusCode();
				if (statusCode == 0) {
					long last_update = getRequest.getNewLastUpdateTime();
					long get_sync_count = getRequest.getTaGetSyncCount();
					updateTaSyncState(last_update, get_sync_count);
					asyncDbHelper.deleteAsyncDataUnderSent(simpleData.getUuid(), 
							simpleData.getUpdateTime());
				} else if (statusCode == 20030){
					Log.d(TAG, "Server has update. Error code: " + statusCode);
					throw new AsyncException(3);
				} else if (statusCode == 20010){
					Log.d(TAG, "INVALID_TOKEN");
					throw new AsyncException(getExceptionMessageExtra() + "INVALID_TOKEN", 5);
				} else {
					Log.d(TAG, "Failed to delete ta data. Error code: " + statusCode);
					throw new AsyncException(getExceptionMessageExtra() + "Failed to delete ta data. Error code: " + statusCode, 6);
				}
			} else { //data update
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(asyncTa.getJsonString());
					At at = AsyncTa.atFromJSONObjectAt(jsonObject);
					// The avatar field holds a local file path. The file is uploaded only if the
					// request reports it is not already on the server, and a failed upload ends
					// the session with type 6.
					if (!StringUtils.isNullOrEmpty(at.getAvatar())) {
						checkSDCard();
						if (FileUtils.isFileExists(at.getAvatar())) {
							AsyncImageRequest asyncImageRequest = new AsyncImageRequest(
									mAsyncUser.getEmail(), "avatar", 
									at.getAvatar(), at.getAvatar());
							if (!asyncImageRequest.hasUploadFile()) {
								checkThreadStatus(); 
								if (!asyncImageRequest.uploadFileToQiNiu()) {
									Log.d(TAG, "Failed to upload avatar: " + at.getAvatar());
									throw new AsyncException(getExceptionMessageExtra() + "Failed to upload avatar: " + at.getAvatar(), 6);
								}
							}
						} else {
							// If the avatar file no longer exists, the avatar is blanked and the
							// JSON rebuilt, so the server is never told about an image it cannot
							// fetch.
							at.setAvatar("");
							asyncTa = new AsyncTa(at);
							asyncTa.setJsonString(asyncTa.dataToJSONObject());
						}
					}
					
					AsyncTaRequest updateRequest = new AsyncTaRequest(2);
					updateRequest.setUpdateOptParams(
							mAsyncUser.getUserId(), 
							mAsyncUser.getTokenString(),
							local_sync_count, 
							JsonUtil.singleObjectToList(asyncTa.getJsonString()));
					
					updateRequest.analyticsResponse();
					int statusCode = updateRequest.getStatusCode();
					if (statusCode == 0) {
						long last_update = updateRequest.getNewLastUpdateTime();
						long get_sync_count = updateRequest.getTaGetSyncCount();
						updateTaSyncState(last_update, get_sync_count);
						asyncDbHelper.deleteAsyncDataUnderSent(simpleData.getUuid(), 
								simpleData.getUpdateTime());
					} else if (statusCode == 20010){
						Log.d(TAG, "INVALID_TOKEN");
						throw new AsyncException(getExceptionMessageExtra() + "INVALID_TOKEN", 5);
					} else if (statusCode == 20030){
						Log.d(TAG, "Server has update. Error code: " + statusCode);
						throw new AsyncException(3);
					} else {
						Log.d(TAG, "Failed to update ta data. Error code: " + statusCode);
						throw new AsyncException(getExceptionMessageExtra() + "Failed to update ta data. Error code: " + statusCode, 6);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same push flow as for withta entries but with no image handling. Delete sends the uuid,
	 * update sends the stored JSON, and each success stores the new sync state and drops the
	 * pending entry.
	 */
	private void getLocationFromLocal(Vector<SimpleData> locationDatas) throws InterruptedException, AsyncException {
		for (SimpleData simpleData : locationDatas) {
			checkNetStatus();
			checkThreadStatus();
			
			AsyncLocation asyncLocation = asyncDbHelper.getAsyncLocFromUnderSent(simpleData);
			if (StringUtils.isNullOrEmpty(asyncLocation.getUuid())) {
				continue;
			}
			
			AsyncLocationRequest asyncLocRequest = null;
			AsyncSyncCount localSyncCount = asyncDbHelper.getAllSyncCount(mAsyncUser.getEmail());
			long local_sync_count =  localSyncCount.getLocationSyncCount();
			// An empty JSON string marks a local deletion.
			if (StringUtils.isNullOrEmpty(asyncLocation.getJsonString())) {
				asyncLocRequest = new AsyncLocationRequest(1);
				asyncLocRequest.setDeleteOptParams(
						mAsyncUser.getUserId(), 
						mAsyncUser.getTokenString(), 
						simpleData.getUuid(),
						local_sync_count);
				asyncLocRequest.analyticsResponse();
				int statusCode = asyncLocRequest.getStatusCode();
				if (statusCode == 0) {
					long last_update = asyncLocRequest.getNewLastUpdateTime();
					long get_sync_count = asyncLocRequest.getLocGetSyncCount();
					updateLocSyncState(last_update, get_sync_count);
					asyncDbHelper.deleteAsyncDataUnderSent(simpleData.getUuid(), 
							simpleData.getUpdateTime());
				} else if (statusCode == 20030){
					Log.d(TAG, "Server has update. Error code: " + statusCode);
					throw new AsyncException(3);
				} else if (statusCode == 20010){
					Log.d(TAG, "INVALID_TOKEN");
					throw new AsyncException(getExceptionMessageExtra() + "INVALID_TOKEN", 5);
				} else {
					Log.d(TAG, "Failed to delete loc data. Error code: " + statusCode);
					throw new AsyncException(getExceptionMessageExtra() + "Failed to delete loc data. Error code: " + statusCode, 6);
				}
			} else {
				asyncLocRequest = new AsyncLocationRequest(2);
				asyncLocRequest.setUpdateOptParams(
						mAsyncUser.getUserId(),
						mAsyncUser.getTokenString(), 
						local_sync_count,
						JsonUtil.singleObjectToList(asyncLocation.getJsonString()));
				asyncLocRequest.analyticsResponse();
				int statusCode = asyncLocRequest.getStatusCode();
				if (statusCode == 0) {
					long last_update = asyncLocRequest.getNewLastUpdateTime();
					long get_sync_count = asyncLocRequest.getLocGetSyncCount();
					updateLocSyncState(last_update, get_sync_count);
					asyncDbHelper.deleteAsyncDataUnderSent(simpleData.getUuid(),
							simpleData.getUpdateTime());
				} else if (statusCode == 20030){
					Log.d(TAG, "Server has update. Error code: " + statusCode);
					throw new AsyncException(3);
				} else if (statusCode == 20010){
					Log.d(TAG, "INVALID_TOKEN");
					throw new AsyncException(getExceptionMessageExtra() + "INVALID_TOKEN", 5);
				} else {
					Log.d(TAG, "Failed to update loc data. Error code: " + statusCode);
					throw new AsyncException(getExceptionMessageExtra() + "Failed to update loc data. Error code: " + statusCode, 6);
				}
			}
		}
	}
	
	/**
	 * Pushes pending note changes. Each note's photo and thumbnail are uploaded before the note
	 * itself so the server record never points at missing images. The notification is refreshed
	 * after every entry, including skipped ones.
	 */
	private void getNotesFromLocal(Vector<SimpleData> notesDatas) throws InterruptedException, AsyncException {
		for (SimpleData simpleData : notesDatas) {
			checkNetStatus();
			checkThreadStatus();
			
			AsyncNotes asyncNotes = asyncDbHelper.getAsyncNotesFromUnderSent(simpleData);
			// Entries without a uuid are skipped, but the notification is still refreshed so its
			// progress keeps moving.
			if (StringUtils.isNullOrEmpty(asyncNotes.getUuid())) {
				refreshAsyncStatus();
				continue;
			}
			AsyncSyncCount localSyncCount = 
					asyncDbHelper.getAllSyncCount(mAsyncUser.getEmail());
			long local_sync_count = localSyncCount.getNoteSyncCount();
			if (StringUtils.isNullOrEmpty(asyncNotes.getJsonString())) { // delete
				AsyncNotesRequest request = new AsyncNotesRequest(1);
				request.setDeleteOptParams(
						mAsyncUser.getUserId(), 
						mAsyncUser.getTokenString(), 
						simpleData.getUuid(),
						local_sync_count);
				request.analyticsResponse();
				int statusCode = request.getStatusCode();
				if (statusCode == 0) {
					long last_update = request.getNewLastUpdateTime();
					long get_sync_count = request.getNoteGetSyncCount();
					updateNoteSyncState(last_update, get_sync_count);
					asyncDbHelper.deleteAsyncDataUnderSent(simpleData.getUuid(), 
							simpleData.getUpdateTime());
				} else if (statusCode == 20030){
					Log.d(TAG, "Server has update. Error code: " + statusCode);
					throw new AsyncException(3);
				} else if (statusCode == 20010){
					Log.d(TAG, "INVALID_TOKEN");
					throw new AsyncException(getExceptionMessageExtra() + "INVALID_TOKEN", 5);
				} else {
					Log.d(TAG, "Failed to delete note data. Error code: " + statusCode);
					throw new AsyncException(getExceptionMessageExtra() + "Failed to delete note data. Error code: " + statusCode, 6);
				}
			} else {
				
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(asyncNotes.getJsonString());
					asyncNotes.notesFromJSONObject(jsonObject, mAsyncUser.getEmail());
					Memo asyncMemo = asyncNotes.getMemo();
					String photoFileName = asyncMemo.getPhoto();
					// Photo names are relative. The full image lives under the photo folder and
					// its thumbnail under the thumbs folder with the same name.
					if (!StringUtils.isNullOrEmpty(photoFileName)) {
						checkSDCard();
						String localPhotoFile = "/sdcard/5jiji/photo/" + photoFileName;
						String localThumbsFile = "/sdcard/5jiji/thumbs/" + photoFileName;
						// Both files must exist. If either is missing, the photo is blanked in the
						// note JSON rather than half-uploaded.
						if (FileUtils.isFileExists(localPhotoFile) && FileUtils.isFileExists(localThumbsFile)) {
							AsyncImageRequest asyncImageRequest = new AsyncImageRequest(
									mAsyncUser.getEmail(), 
									"photo", 
									photoFileName,
									localPhotoFile);
							if (!asyncImageRequest.hasUploadFile()) {
								checkThreadStatus();
								checkSDCard();
								if (!asyncImageRequest.uploadFileToQiNiu()) {
									Log.d(TAG, "Failed to upload photo: " 
											+ "/sdcard/5jiji/photo/" + photoFileName);
									throw new AsyncException(getExceptionMessageExtra() + "Failed to upload photo: " 
											+ "/sdcard/5jiji/photo/" + photoFileName, 6);
								}
							}
							// The thumbnail goes up as a second upload with the kind "thumbs" and
							// the same file name, and it is skipped if already present.
							asyncImageRequest = new AsyncImageRequest(
									mAsyncUser.getEmail(), 
									"thumbs", 
									photoFileName,
									localThumbsFile);
							if (!asyncImageRequest.hasUploadFile()) {
								checkThreadStatus();
								checkSDCard();
								if (!asyncImageRequest.uploadFileToQiNiu()) {
									Log.d(TAG, "Failed to upload thumb: " 
											+ "/sdcard/5jiji/thumbs/" + photoFileName);
									throw new AsyncException(getExceptionMessageExtra() + "Failed to upload thumb: " 
											+ "/sdcard/5jiji/thumbs/" + photoFileName, 6);
								}
							}
						} else {
							// Rebuilds the JSON from the memo with the photo cleared, so the
							// update below sends the note without its image.
							asyncMemo.setPhoto("");
							asyncNotes.setMemo(asyncMemo);
							asyncNotes.setJsonString(asyncNotes.dataToJSONObject());
						}
					}
					checkThreadStatus();
					AsyncNotesRequest asyncNotesRequest = new AsyncNotesRequest(2);
					asyncNotesRequest.setUpdateOptParams(
							mAsyncUser.getUserId(),	
							mAsyncUser.getTokenString(), 
							local_sync_count,
							JsonUtil.singleObjectToList(asyncNotes.getJsonString()));
					asyncNotesRequest.analyticsResponse();
					int statusCode = asyncNotesRequest.getStatusCode();
					if (statusCode == 0) {
						long last_update = asyncNotesRequest.getNewLastUpdateTime();
						long get_sync_count = asyncNotesRequest.getNoteGetSyncCount();
						updateNoteSyncState(last_update, get_sync_count);
						// Only a successful note update marks the local memo as synced; deletes
						// and skipped entries leave that flag as it was.
						dbHelper.updateMemoAsyncStatus(mAsyncUser.getEmail(), true, asyncMemo.getUuid());
						asyncDbHelper.deleteAsyncDataUnderSent(simpleData.getUuid(), 
								simpleData.getUpdateTime());
					} else if (statusCode == 20030){
						Log.d(TAG, "Server has update. Error code: " + statusCode);
						throw new AsyncException(3);
					} else if (statusCode == 20010){
						Log.d(TAG, "INVALID_TOKEN");
						throw new AsyncException(getExceptionMessageExtra() + "INVALID_TOKEN", 5);
					} else {
						Log.d(TAG, "Failed to update note data. Error code: " + statusCode);
						throw new AsyncException(getExceptionMessageExtra() + "Failed to update note data. Error code: " + statusCode, 6);
					}
				} catch (JSONException e) {
						e.printStackTrace();
				}
			}
			refreshAsyncStatus();
		}
	}

	/**
	 * Reads the server's current sync count for each type. Status 0 fills a new AsyncSyncCount,
	 * 20010 throws type 5 and anything else throws type 6, so a non-null result is always returned
	 * on the normal path.
	 */
	private AsyncSyncCount getAllSyncCountStatusFromServer() throws InterruptedException,
			AsyncException {

		AsyncSyncCount serverSyncCount = null;
		AsyncStatusRequest statusRequest = 
				new AsyncStatusRequest(mAsyncUser.getUserId(), mAsyncUser.getTokenString());
		statusRequest.analyticsResponse();
		int statusCode = statusRequest.getStatusCode();
		if (statusCode == 0) { // succeed to get sync count
			Log.d(TAG, "Succeed to get SyncCount.");
			serverSyncCount = new AsyncSyncCount();
			serverSyncCount.setNoteSyncCount(statusRequest.getNoteSyncCount());
			serverSyncCount.setLocationSyncCount(statusRequest.getLocationSyncCount());
			serverSyncCount.setWithTaSyncCount(statusRequest.getWithTaSyncCount());
			checkThreadStatus();
		} else if (statusCode == 20010){
			Log.d(TAG, "INVALID_TOKEN");
			throw new AsyncException(getExceptionMessageExtra() + "INVALID_TOKEN", 5);
		} else { // failed to get sync count server error
			Log.d(TAG, "Failed to get SyncCount from server. Error code: " + statusCode);
			throw new AsyncException(getExceptionMessageExtra() + "Failed to get SyncCount from server. Error code: " + statusCode, 6);
		}
		return serverSyncCount;
	}
	
	/**
	 * Downloads withta records changed since the given time into the buffer, then stores the
	 * server's new sync state. A null list from a successful reply writes nothing and leaves the
	 * sync state untouched.
	 */
	private void getTaFromServer(long taLastUpdateTime) throws AsyncException {

		AsyncTaRequest getRequest = new AsyncTaRequest(0);
		getRequest.setGetOptParams(mAsyncUser.getUserId(), mAsyncUser.getTokenString(), 
				taLastUpdateTime);
		getRequest.analyticsResponse();
		int statusCode = getRequest.getStatusCode();
		if (statusCode == 0) {
			Vector<JSONObject> asyncTasList = getRequest.getTasGetObjects();
			Log.d(TAG, "Succeed to get ta list.");
			if (null != asyncTasList) {
				try {
					writeBufferTaDataToDb(asyncTasList);
					long last_update = getRequest.getNewLastUpdateTime();
					long get_sync_count = getRequest.getTaGetSyncCount();
					// The stored time only moves forward. Example: with a local time of 100, a
					// reply of 90 writes nothing, so the next pull asks again from 100.
					if (last_update >= taLastUpdateTime) {
						updateTaSyncState(last_update, get_sync_count);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					throw new AsyncException(getExceptionMessageExtra()+"Get ta list"+e.getMessage(), 6);
				}
			}
		} else if (statusCode == 20010){
			Log.d(TAG, "INVALID_TOKEN");
			throw new AsyncException(getExceptionMessageExtra() + "INVALID_TOKEN", 5);
		} else {
			Log.d(TAG, "Failed to get ta list. error code:" + getRequest.getStatusCode());
			throw new AsyncException(getExceptionMessageExtra() + "Failed to get ta list. error code: " + statusCode, 6);
		}
	}
	
	/**
	 * Buffers each server record under its "tid". A record flagged mark_for_del equal to 1 is
	 * stored with an empty JSON string, which the apply step later reads as a delete. A missing
	 * tid, last_update or mark_for_del field throws JSONException out to the caller.
	 */
	private void writeBufferTaDataToDb(Vector<JSONObject> asyncTasList) throws JSONException {
		for (int i = 0; i < asyncTasList.size(); i++) {
			JSONObject jsonObject = asyncTasList.get(i);
			String uuid = jsonObject.getString("tid");
			long updateTime = jsonObject.getLong("last_update");
			boolean isDeleded = false;
			if (jsonObject.getInt("mark_for_del") == 1) {
				isDeleded = true;
			}
			if (isDeleded) {
				asyncDbHelper.insertBufferData("withta",
						mAsyncUser.getEmail(),
						updateTime,
						"", 
						uuid);
			} else {
				asyncDbHelper.insertBufferData("withta",
						mAsyncUser.getEmail(),
						updateTime,
						jsonObject.toString(), 
						uuid);
			}
		}
	}
	
	/**
	 * Writes both halves of the withta sync state, last-update time and sync count, which
	 * getDataFromServer compares on the next cycle.
	 */
	private void updateTaSyncState(long last_update, long get_sync_count) {
		asyncDbHelper.updateUpdateTimeByDataType(mAsyncUser.getEmail(), 
				"withta", last_update);
		asyncDbHelper.updateSyncCountByDataType(mAsyncUser.getEmail(), 
				"withta", get_sync_count);
	}

	/**
	 * Same pull flow as getTaFromServer, applied to location records.
	 */
	private void getLocFromServer(long locLastUpdateTime) throws AsyncException {

		AsyncLocationRequest getRequest = new AsyncLocationRequest(0);
		getRequest.setGetOptParams(mAsyncUser.getUserId(), mAsyncUser.getTokenString(), 
				locLastUpdateTime);
		getRequest.analyticsResponse();
		int statusCode = getRequest.getStatusCode();
		if (statusCode == 0) {
			Vector<JSONObject> asyncTasList = getRequest.getLocGetObjects();
			Log.d(TAG, "Succeed to get loc list.");
			if (null != asyncTasList) {
				try {
					writeBufferLocDataToDb(asyncTasList);
					long last_update = getRequest.getNewLastUpdateTime();
					long get_sync_count = getRequest.getLocGetSyncCount();
					if (last_update >= locLastUpdateTime) {
						updateLocSyncState(last_update, get_sync_count);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					throw new AsyncException(getExceptionMessageExtra()+"Get loc list"+e.getMessage(), 6);
				}
			}
		} else if (statusCode == 20010){
			Log.d(TAG, "INVALID_TOKEN");
			throw new AsyncException(getExceptionMessageExtra() + "INVALID_TOKEN", 5);
		} else {
			Log.d(TAG, "Failed to get loc list. error code:" + statusCode);
			throw new AsyncException(getExceptionMessageExtra() + "Failed to get loc list. error code: " + statusCode, 6);
		}
	}
	
	/**
	 * Same buffering as writeBufferTaDataToDb, keyed by "lid".
	 */
	private void writeBufferLocDataToDb(Vector<JSONObject> asyncLocList) throws JSONException {
		for (int i = 0; i < asyncLocList.size(); i++) {
			JSONObject jsonObject = asyncLocList.get(i);
			String uuid = jsonObject.getString("lid");
			long updateTime = jsonObject.getLong("last_update");
			boolean isDeleded = false;
			if (jsonObject.getInt("mark_for_del") == 1) {
				isDeleded = true;
			}
			if (isDeleded) {
				asyncDbHelper.insertBufferData("location",
						mAsyncUser.getEmail(),
						updateTime,
						"", 
						uuid);
			} else {
				asyncDbHelper.insertBufferData("location",
						mAsyncUser.getEmail(),
						updateTime,
						jsonObject.toString(), 
						uuid);
			}
		}
	}
	
	/**
	 * Writes both halves of the location sync state.
	 */
	private void updateLocSyncState(long last_update, long get_sync_count) {
		asyncDbHelper.updateUpdateTimeByDataType(mAsyncUser.getEmail(), 
				"location", last_update);
		asyncDbHelper.updateSyncCountByDataType(mAsyncUser.getEmail(), 
				"location", get_sync_count);
	}
	
	/**
	 * Same pull flow as getTaFromServer, applied to notes.
	 */
	private void getNoteFromServer(long noteLastUpdateTime) throws AsyncException {


		AsyncNotesRequest getRequest = new AsyncNotesRequest(0);
		getRequest.setGetOptParams(mAsyncUser.getUserId(), mAsyncUser.getTokenString(), 
				noteLastUpdateTime);
		getRequest.analyticsResponse();
		int statusCode = getRequest.getStatusCode();
		if (statusCode == 0) {
			Vector<JSONObject> asyncNotesList = getRequest.getNotesGetObjects();
			Log.d(TAG, "Succeed to get note list.");
			if (null != asyncNotesList) {
				try {
					writeBufferNoteDataToDb(asyncNotesList);
					long last_update = getRequest.getNewLastUpdateTime();
					long get_sync_count = getRequest.getNoteGetSyncCount();
					if (last_update >= noteLastUpdateTime) {
						updateNoteSyncState(last_update, get_sync_count);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					throw new AsyncException(getExceptionMessageExtra()+"Get note list"+e.getMessage(), 6);
				}
			}
		} else if (statusCode == 20010){
			Log.d(TAG, "INVALID_TOKEN");
			throw new AsyncException(getExceptionMessageExtra() + "INVALID_TOKEN", 5);
		} else {
			Log.d(TAG, "Failed to get note list. error code:" + statusCode);
			throw new AsyncException(getExceptionMessageExtra() + "Failed to get note list. error code: " + statusCode, 6);
		}
	}
	
	/**
	 * Same buffering as writeBufferTaDataToDb, keyed by "nid".
	 */
	private void writeBufferNoteDataToDb(Vector<JSONObject> notesList) throws JSONException {
		for (int i = 0; i < notesList.size(); i++) {
			JSONObject jsonObject = notesList.get(i);
			String uuid = jsonObject.getString("nid");
			long updateTime = jsonObject.getLong("last_update");
			boolean isDeleded = false;
			if (jsonObject.getInt("mark_for_del") == 1) {
				isDeleded = true;
			}
			if (isDeleded) {
				asyncDbHelper.insertBufferData("notes", 
						mAsyncUser.getEmail(), 
						updateTime,
						"", 
						uuid);
			} else {
				asyncDbHelper.insertBufferData("notes", 
						mAsyncUser.getEmail(), 
						updateTime,
						jsonObject.toString(), 
						uuid);
			}
		}
	}
	
	/**
	 * Writes both halves of the notes sync state.
	 */
	private void updateNoteSyncState(long last_update, long get_sync_count) {
		asyncDbHelper.updateUpdateTimeByDataType(mAsyncUser.getEmail(), 
				"notes", last_update);
		asyncDbHelper.updateSyncCountByDataType(mAsyncUser.getEmail(), 
				"notes", get_sync_count);
	}
	
	/**
	 * Matches pulled entries against pending local changes by uuid and keeps only the newer side
	 * of each pair. It then applies the surviving pulled entries to the app's tables and hands the
	 * surviving local changes to sendDataToServer through the field.
	 */
	private void solveConflicts() throws InterruptedException, AsyncException {

		Log.d(TAG, "Start to solve conflicts");
		//get all SimpleDatas from under sent table
		Vector<SimpleData> mSimpleDatasUnderSent = 
				asyncDbHelper.getSimpleDatasFromUnderSent(mAsyncUser.getEmail());
		//get all SimpleDatas from under asynced table
		Vector<SimpleData> mSimpleDatasUnderAsynced = 
				asyncDbHelper.getSimpleDatasFromUnderAsynced(mAsyncUser.getEmail());
		
		// The losers are gathered first and removed after the nested loops, because removing from
		// a Vector while iterating over it would throw.
		List<SimpleData> noNeedSentList = new ArrayList<SimpleData>();
		List<SimpleData> noNeedAsyncedList = new ArrayList<SimpleData>();
		for (SimpleData simpleDataFromAsynced : mSimpleDatasUnderAsynced) {
			for (SimpleData simpleDataFromSent : mSimpleDatasUnderSent) {
				// Example: pulled time 200 and local time 150 drop the local change. With local
				// 200 and pulled 150, or a tie at 200, the local change wins and the pulled entry
				// is dropped, so a tie goes to the local side.
				if (simpleDataFromAsynced.getUuid().equals(simpleDataFromSent.getUuid())) { //in conflicts
					if (simpleDataFromAsynced.getUpdateTime() > simpleDataFromSent.getUpdateTime()) {
						//delete under sent data
						asyncDbHelper.deleteAsyncDataUnderSent(simpleDataFromSent.getUuid(), 
								simpleDataFromSent.getUpdateTime());
						noNeedSentList.add(simpleDataFromSent);
					} else {
						// delete under asynced data
						asyncDbHelper.deleteAsyncDataUnderAsynced(simpleDataFromAsynced.getUuid(), 
								simpleDataFromAsynced.getUpdateTime());
						noNeedAsyncedList.add(simpleDataFromAsynced);
					}
					checkThreadStatus();
				}
			}
		}	
		// removeAll relies on SimpleData equality. The loser rows are already deleted from their
		// tables above, so this only trims the in-memory lists.
		mSimpleDatasUnderSent.removeAll(noNeedSentList);
		mSimpleDatasUnderAsynced.removeAll(noNeedAsyncedList);
		Log.d(TAG, "Finish to solve conflicts");
		
		// The start broadcast goes out before the pulled entries are written to the local tables.
		if (!hasSendStartMessage && !mSimpleDatasUnderAsynced.isEmpty()) {
			hasSendStartMessage = true;
			sendBroadcastMessage(true);
		}
		
		for (SimpleData simpleData : mSimpleDatasUnderAsynced) {
			checkThreadStatus();
			writeBufferDataToSystem(simpleData);
		}
		// The local variable has the same name as the field, so "this" is needed to reach the
		// shared list that sendDataToServer reads.
		this.mSimpleDatasUnderSent.addAll(mSimpleDatasUnderSent);
	}
	
	/**
	 * Entries with an unknown type string are left as they are in the under-asynced table.
	 */
	private void writeBufferDataToSystem(SimpleData simpleData) throws InterruptedException, AsyncException {
		String dataType = simpleData.getDataType();
		if (dataType.equals("withta")) {
			writeBufferDataAtToSystem(simpleData);
		} else if (dataType.equals("location")) {
			writeBufferDataLocToSystem(simpleData);
		} else if (dataType.equals("notes")) {
			writeBufferDataNotesToSystem(simpleData);
		}
	}

	/**
	 * Applies one pulled withta entry. An empty JSON string deletes the local row by uuid;
	 * otherwise the row is matched by user email and name, then updated or created. JSON and SQL
	 * errors are reported and the entry is flagged as an error rather than ending the session;
	 * AsyncException and InterruptedException propagate and leave the entry for a later run.
	 */
	private void writeBufferDataAtToSystem(SimpleData simpleData) throws InterruptedException, AsyncException {
		AsyncTa tAsyncTa= asyncDbHelper.getAsyncTaFromUnderAsynced(simpleData);
		try {
			String jsonString = tAsyncTa.getJsonString();
			if (!StringUtils.isNullOrEmpty(jsonString)) {
				JSONObject jsonObject = new JSONObject(jsonString);
				At at = AsyncTa.atFromJSONObjectAt(jsonObject);
				
				// Matching is by name, not uuid, so a server record whose name changed becomes a
				// new local row.
				Map<String, Object> queryMap = new HashMap<String, Object>();
				queryMap.put("useremail", mAsyncUser.getEmail());
				queryMap.put("name", at.getName());
				
				List<At> allAts = dbHelper.getAtDao().queryForFieldValuesArgs(queryMap);
				at.setUseremail(mAsyncUser.getEmail());
				if (allAts.size() > 0) { //update
					At local_at = allAts.get(0);
					at.setId(local_at.getId());
					// The avatar is fetched only when it differs from the local one and its path
					// resolves under the app folder, which keeps the download from writing
					// anywhere else on storage.
					if (!StringUtils.isNullOrEmpty(at.getAvatar()) 
							&& !at.getAvatar().equals(local_at.getAvatar())
							&& isInsideFolder("/sdcard/5jiji/", at.getAvatar())) {
						checkSDCard();
						checkThreadStatus();
						// A missing file, a directory or a zero-length file at that path all count
						// as absent and trigger a download.
						if (!FileUtils.isFileExists(at.getAvatar()) 
								|| new File(at.getAvatar()).isDirectory() 
								|| new File(at.getAvatar()).length() == 0) {

							if (!AsyncUtils.downloadBitmapFromQiNiu(
									STORAGE_URL
											+ jsonObject.getString("avatar"),
									at.getAvatar())) {

								AsyncImageRequest asyncImageRequest = new AsyncImageRequest(
										mAsyncUser.getEmail(),
										"avatar",
										at.getAvatar(), at.getAvatar());
								// A failed download ends the session only when the server reports
								// the image as uploaded, or when the network is down. Otherwise
								// the row is saved with an avatar path that has no file.
								if (asyncImageRequest.hasUploadFile() || !HttpCommentStatus.isConnectingToInternet()) {
									Log.d(TAG, "Failed to download avatar for " + at.getName());
									throw new AsyncException(
											getExceptionMessageExtra()
													+ "Failed to download avatar for "
													+ at.getAvatar(),
											6);
								}
							}
						}
					}
					checkThreadStatus();
					// The local row id is copied onto the parsed object so that update targets the
					// existing row.
					dbHelper.getAtDao().update(at);
					
				} else { //insert
					// The new-row path uses the same download rules, without the changed-avatar
					// test since there is no local value to compare.
					if (!StringUtils.isNullOrEmpty(at.getAvatar())
							&& isInsideFolder("/sdcard/5jiji/", at.getAvatar())) { // download avatar
						checkSDCard();
						checkThreadStatus();
						if (!FileUtils.isFileExists(at.getAvatar())
								|| new File(at.getAvatar()).isDirectory()
								|| new File(at.getAvatar()).length() == 0) {
							if (!AsyncUtils.downloadBitmapFromQiNiu(
									STORAGE_URL
											+ jsonObject.getString("avatar"),
									at.getAvatar())) {

								AsyncImageRequest asyncImageRequest = new AsyncImageRequest(
										mAsyncUser.getEmail(),
										"avatar",
										at.getAvatar(), at.getAvatar());
								if (asyncImageRequest.hasUploadFile() || !HttpCommentStatus.isConnectingToInternet()) {
									Log.d(TAG, "Failed to download avatar for " + at.getName());
									throw new AsyncException(
											getExceptionMessageExtra()
													+ "Failed to download avatar for "
													+ at.getAvatar(),
											6);
								}
							}
						}
					}
					checkThreadStatus();
					dbHelper.getAtDao().create(at);
				}
			} else { // delete
				// Deletes by uuid, unlike the name lookup used for updates.
				DeleteBuilder<At, Integer> deleteBuilder = dbHelper.getAtDao().deleteBuilder();
				deleteBuilder.where().eq("uuid", simpleData.getUuid());
				dbHelper.getAtDao().delete(deleteBuilder.prepare());
			}
			// The pulled entry is removed only after the local tables were changed, so a thrown
			// exception keeps it for the next session.
			asyncDbHelper.deleteAsyncDataUnderAsynced(simpleData.getUuid(), simpleData.getUpdateTime());
		} catch (JSONException e1) {
			e1.printStackTrace();
			MobclickAgent.reportError(mAsyncService, getExceptionMessageExtra() + "Fail to save AsyncTa:" + e1.getMessage());
			asyncDbHelper.flagDataToError("async_under_asynced", simpleData);
		} catch (SQLException e) {
				e.printStackTrace();
				MobclickAgent.reportError(mAsyncService, getExceptionMessageExtra() + "Fail to save AsyncTa:" + e.getMessage());
				asyncDbHelper.flagDataToError("async_under_asynced", simpleData);
		}
		// Runs on the error paths too, so the notification moves on for every entry handled.
		refreshAsyncStatus();
	}
	
	/**
	 * Applies one pulled location entry with no image handling. It is matched by user email and
	 * name for update or create, or deleted by uuid when the JSON is empty. Errors are reported
	 * and flagged as in the withta case.
	 */
	private void writeBufferDataLocToSystem(SimpleData simpleData) throws InterruptedException {
		AsyncLocation asyncLoc = asyncDbHelper.getAsyncLocFromUnderAsynced(simpleData);
		try {
			String jsonString = asyncLoc.getJsonString();
			if (!StringUtils.isNullOrEmpty(jsonString)) {
				JSONObject jsonObject = new JSONObject(jsonString);
				Loc loc = AsyncLocation.locFromJSONObjectAt(jsonObject);
				
				Map<String, Object> queryMap = new HashMap<String, Object>();
				queryMap.put("useremail", mAsyncUser.getEmail());
				queryMap.put("name", loc.getName());
				// If several rows share the name, only the first is updated.
				List<Loc> allLocs = dbHelper.getLocDao().queryForFieldValuesArgs(queryMap);
				loc.setUseremail(mAsyncUser.getEmail());
				if (allLocs.size() > 0) {
					Loc local_loc = allLocs.get(0);
					loc.setId(local_loc.getId());
					dbHelper.getLocDao().update(loc);
				} else {
					dbHelper.getLocDao().create(loc);
				}
			} else {
				DeleteBuilder<Loc, Integer> deleteBuilder = dbHelper.getLocDao().deleteBuilder();
				deleteBuilder.where().eq("uuid", simpleData.getUuid());
				dbHelper.getLocDao().delete(deleteBuilder.prepare());
			}
			asyncDbHelper.deleteAsyncDataUnderAsynced(simpleData.getUuid(), simpleData.getUpdateTime());
		} catch (JSONException e1) {
			e1.printStackTrace();
			MobclickAgent.reportError(mAsyncService, getExceptionMessageExtra() + "Fail to save AsyncLocation:" + e1.getMessage());
			asyncDbHelper.flagDataToError("async_under_asynced", simpleData);
		} catch (SQLException e) {
			e.printStackTrace();
			MobclickAgent.reportError(mAsyncService, getExceptionMessageExtra() + "Fail to save AsyncLocation:" + e.getMessage());
			asyncDbHelper.flagDataToError("async_under_asynced", simpleData);
		}
		refreshAsyncStatus();
	}
	
	/**
	 * Applies one pulled note, made of a memo with its extra and weibo rows. The note is matched
	 * by user email and uuid, its photo and thumbnail are downloaded when missing, and the three
	 * rows are then updated, inserted or deleted together. Errors follow the same reporting and
	 * flagging as the other apply methods.
	 */
	private void writeBufferDataNotesToSystem(SimpleData simpleData) throws InterruptedException, AsyncException {

		AsyncNotes asyncNotes = asyncDbHelper.getAsyncNotesFromUnderAsynced(simpleData);
		try {
			String jsonString = asyncNotes.getJsonString();
			if (!StringUtils.isNullOrEmpty(jsonString)) {
				JSONObject jsonObject = new JSONObject(jsonString);
				String userEmail = mAsyncUser.getEmail();
				asyncNotes.notesFromJSONObject(jsonObject, userEmail);
				Map<String, Object> queryMap = new HashMap<String, Object>();
				queryMap.put("useremail", userEmail);
				queryMap.put("uuid", asyncNotes.getUuid());

				// Matching is by uuid here, unlike withta and location records, which match by
				// name.
				List<Memo> allMemos = dbHelper.getMemoDao().queryForFieldValues(queryMap);
				Memo memo = asyncNotes.getMemo();
				Memo_extra memo_extra = asyncNotes.getMemo_extra();
				Memo_weibo memo_weibo = asyncNotes.getMemo_weibo();
				memo.setUseremail(mAsyncUser.getEmail());
				// The photo name must resolve inside both the photo and the thumbs folders,
				// because the same name is used under each.
				if (!StringUtils.isNullOrEmpty(memo.getPhoto())
						&& isInsideFolder("/sdcard/5jiji/photo/", memo.getPhoto())
						&& isInsideFolder("/sdcard/5jiji/thumbs/", memo.getPhoto())) {
					checkSDCard();
					checkThreadStatus();
					String photoFileNameString = "/sdcard/5jiji/photo/" + memo.getPhoto();
					File photoFile = new File(photoFileNameString);
					if (!FileUtils.isFileExists(photoFileNameString) 
							|| photoFile.isDirectory()
							|| photoFile.length() == 0) {
						// A directory or an empty file at the target path is removed first so the
						// download can create the file in its place.
						if (photoFile.isDirectory() || photoFile.length() == 0) {
							FileUtils.delete(photoFileNameString);
						}
						// The download URL uses the photo key from the note JSON, not the file
						// name, while the file is saved under the name.
						if (!AsyncUtils.downloadBitmapFromQiNiu(STORAGE_URL
								+ asyncNotes.getPhotoKey(),
								photoFileNameString)) {
							AsyncImageRequest asyncImageRequest = new AsyncImageRequest(
									mAsyncUser.getEmail(), 
									"photo", 
									memo.getPhoto(),
									photoFileNameString);
							// Same rule as for avatars: the session fails only if the server
							// reports the image as present or the network is down.
							if (asyncImageRequest.hasUploadFile() || !HttpCommentStatus.isConnectingToInternet()) {
								Log.d(TAG, "Failed to download photo: " + photoFileNameString);
								throw new AsyncException(getExceptionMessageExtra() 
										+ "Failed to download photo: "
										+ asyncNotes.getPhotoKey(),
										6);
							}
						}
					}
					// The thumbnail gets the same checks, download and failure rule, using the
					// thumb key and the thumbs folder.
					String thumbNameString = "/sdcard/5jiji/thumbs/" + memo.getPhoto();
					File thumbFile = new File(thumbNameString);
					if (!FileUtils.isFileExists(thumbNameString)
							|| thumbFile.isDirectory() 
							|| thumbFile.length() == 0) {
						if (thumbFile.isDirectory() || thumbFile.length() == 0) {
							FileUtils.delete(thumbNameString);
						}
						if (!AsyncUtils.downloadBitmapFromQiNiu(STORAGE_URL
								+ asyncNotes.getThumbKey(),
								thumbNameString)) {
							AsyncImageRequest asyncImageRequest = new AsyncImageRequest(
									mAsyncUser.getEmail(), 
									"thumbs", 
									memo.getPhoto(),
									thumbNameString);
							if (asyncImageRequest.hasUploadFile() || !HttpCommentStatus.isConnectingToInternet()) {
								Log.d(TAG, "Failed to download thumb: " + thumbNameString);
								throw new AsyncException(getExceptionMessageExtra() 
										+ "Failed to download thumb: " 
												+ asyncNotes.getThumbKey(),
										6);
							}
						}
					}
				}
				checkThreadStatus();
				// For an existing memo, the memo is updated first, then its extra and weibo rows
				// are found by memo id and each is updated or created if missing.
				if (allMemos.size() > 0) {// update
					Memo local_memo = allMemos.get(0);
					int memoId = local_memo.getId();
					memo.setId(memoId);
					dbHelper.updateMemo(local_memo, memo);
					
					memo_extra.setMemoId(memoId);
					memo_weibo.setMemoId(memoId);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("memoid", memoId);
					// Both lookups use the same map keyed by memoid.
					List<Memo_extra> extraList = dbHelper.getMemoExtraDao()
							.queryForFieldValues(map);
					List<Memo_weibo> weiboList = dbHelper.getMemoWeiboDao()
							.queryForFieldValues(map);

					// memo extra
					if (extraList != null && extraList.size() > 0) {
						memo_extra.setId(extraList.get(0).getId());
						dbHelper.getMemoExtraDao().update(memo_extra);
					} else {
						dbHelper.getMemoExtraDao().create(memo_extra);
					}

					// memo weibo
					if (weiboList != null && weiboList.size() > 0) {
						memo_weibo.setId(weiboList.get(0).getId());
						dbHelper.getMemoWeiboDao().update(memo_weibo);
					} else {
						dbHelper.getMemoWeiboDao().create(memo_weibo);
					}
				} else {// insert
					// memo
					dbHelper.insetMemo(memo);
					// The new memo's id is taken from the last row returned by queryForAll and
					// then used as the link for the extra and weibo rows.
					List<Memo> localMemos = dbHelper.getMemoDao().queryForAll();
					Integer lastId = localMemos.get(localMemos.size() - 1).getId();

					// memo extra
					memo_extra.setMemoId(lastId);
					// memo weibo
					memo_weibo.setMemoId(lastId);

					dbHelper.getMemoExtraDao().create(memo_extra);
					dbHelper.getMemoWeiboDao().create(memo_weibo);
				}
			} else {// delete
				// Child rows are deleted before the memo itself. If no local memo has the uuid,
				// nothing is deleted, but the pulled entry is still removed below.
				String userEmail1 = mAsyncUser.getEmail();
				Map<String, Object> queryMap1 = new HashMap<String, Object>();
				queryMap1.put("useremail", userEmail1);
				queryMap1.put("uuid", asyncNotes.getUuid());
				
				List<Memo> allMemos1 = dbHelper.getMemoDao().queryForFieldValues(queryMap1);
				if (allMemos1.size() > 0) {
					int memoId = allMemos1.get(0).getId();
					// delete memo_extra
					DeleteBuilder<Memo_extra, Integer> deleteBuilderMemoExtra = dbHelper.getMemoExtraDao()
							.deleteBuilder();
					deleteBuilderMemoExtra.where().eq("memoid", memoId);
					dbHelper.getMemoExtraDao().delete(deleteBuilderMemoExtra.prepare());

					// delete memo_weibo
					DeleteBuilder<Memo_weibo, Integer> deleteBuilderMemoWeibo = dbHelper.getMemoWeiboDao()
							.deleteBuilder();
					deleteBuilderMemoWeibo.where().eq("memoid", memoId);
					dbHelper.getMemoWeiboDao().delete(deleteBuilderMemoWeibo.prepare());

					// delete memo
					dbHelper.deleteMemo(memoId);
				}
			}
			// Clears the pulled entry only after every table change succeeded.
			asyncDbHelper.deleteAsyncDataUnderAsynced(simpleData.getUuid(), simpleData.getUpdateTime());
			refreshAsyncStatus();
		} catch (JSONException e1) {
			e1.printStackTrace();
			MobclickAgent.reportError(mAsyncService, getExceptionMessageExtra() + "Fail to save AsyncNotes:" + e1.getMessage());
			asyncDbHelper.flagDataToError("async_under_asynced", simpleData);
		} catch (SQLException e) {
			e.printStackTrace();
			MobclickAgent.reportError(mAsyncService, getExceptionMessageExtra() + "Fail to save AsyncNotes:" + e.getMessage());
			asyncDbHelper.flagDataToError("async_under_asynced", simpleData);
		}
		refreshAsyncStatus();

	}
	

	/**
	 * Resolves both paths to canonical form and requires the target to lie strictly below the
	 * folder. Absolute names are checked as given and relative names are resolved against the
	 * folder. Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String fileName) {
		try {
			String base = new File(folder).getCanonicalPath();
			// An avatar is stored with its full path; a note's photo relative to its folder.
			String target = (new File(fileName).isAbsolute() ? new File(fileName)
					: new File(folder, fileName)).getCanonicalPath();
			// Example: folder "/sdcard/5jiji/photo/" and name "a.jpg" pass, while "../a.jpg"
			// resolves above the folder and fails. The added separator also rejects the folder
			// itself and sibling names that merely share its prefix.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Flags the session so memo views know data changed, and updates the service notification for
	 * the current user.
	 */
	private void refreshAsyncStatus() {
		JijiSession.getInstance().setHasUpdatedMemo(true);
		mAsyncService.refreshNotification(mAsyncUser);
	}

	/**
	 * Builds the prefix for every exception and report message: the user's email, " at ", the
	 * current local time as yyyy-MM-dd HH:mm:ss, then five dashes.
	 */
	private String getExceptionMessageExtra() {
		StringBuffer messageBuffer = new StringBuffer();
		messageBuffer.append(mAsyncUser.getEmail());
		messageBuffer.append(" at ");
		messageBuffer.append(DateUtils.transform(new Date(), "yyyy-MM-dd HH:mm:ss")
				.toString());
		messageBuffer.append("-----");
		return messageBuffer.toString();
	}
}
