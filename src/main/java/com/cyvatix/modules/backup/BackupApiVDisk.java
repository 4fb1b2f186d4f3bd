package com.cyvatix.modules.backup;

import com.cyvatix.modules.async.HttpApiPost;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's client of the cloud disk (微盘) that keeps the backups under /jijibackup. One instance
 * lives in JijiApp; it holds the login, the token and the last dologid.
 *
 * Protocol:
 * - Address: VDISK_URL + operation. VDISK_URL is {jiji.server}/vdisk/ when the system property
 *   jiji.server is set (e.g. http://127.0.0.1:8080/vdisk/), else http://vdisk.example/.
 * - Every call is a POST. All but file/upload_file send a UTF-8 application/x-www-form-urlencoded
 *   body; file/upload_file sends multipart/form-data (PostFile).
 * - Every call but auth/get_token sends "token" (from get_token; empty before it) and, once the
 *   server gave one, "dologid" (the last dologid received, decimal).
 * - Every reply is one UTF-8 JSON object with an int "err_code". Replies with err_code 0 (but
 *   get_token's), and create_dir's 6 and check_file's 1, carry an int "dologid" at the top
 *   level: a number the server counts up per token. The codes the client tells apart:
 *   0 ok; 1 wrong account or password (get_token), or no such file (check_file); 2 parent
 *   directory missing (create_dir); 3 no such directory (get_dirid_with_path); 6 name exists
 *   already (create_dir) or no such file (move_file, get_file_info); 702 token unknown or
 *   expired; 900 busy, try again. Any other non-zero code is a plain failure.
 * - Directories and files share one id space of ints > 0. The root "/" exists.
 *
 * Operations (parameters -> reply on success):
 *   auth/get_token           account, password, app_type ("sinat" a Weibo account, "local" a disk
 *                            account) -> {"err_code":0,"data":{"token":"<token>"}}
 *   auth/keep_token          token -> {"err_code":0,"dologid":N}; 702 when the token has expired
 *   dir/get_dirid_with_path  token, path (absolute, e.g. "/jijibackup/meta")
 *                            -> {"err_code":0,"dologid":N,"data":{"id":<int>}}; 3 when absent
 *   dir/getlist              token, dir_id, page (from 1), pageSize
 *                            -> {"err_code":0,"dologid":N,"data":[{"name":"<name>","id":<int>,
 *                            "sha1":"<hex of the content; "" for a directory>","file_num":"<entries
 *                            of a directory; "0" for a file>"},...]}: the sub-directories and files
 *                            of the directory, by name, that page of pageSize entries
 *   dir/create_dir           token, name, parent_id
 *                            -> {"err_code":0,"dologid":N,"data":{"dir_id":"<id>"}}; the same with
 *                            err_code 6 and the existing id when it exists; 2 when no parent_id
 *   file/upload_file         multipart fields token, dologid, path (the target directory's path),
 *                            cover ("yes": replace a file of the same name), and the file part
 *                            "file" (filename = the file's name) -> {"err_code":0,"dologid":N,
 *                            "data":{"fid":<int>,"name":"<name>","size":<bytes>,"sha1":"<hex>"}};
 *                            the server makes the missing directories of path
 *   file/move_file           token, fid, name (its name in the target), to_dir_id
 *                            -> {"err_code":0,"dologid":N}; a file of that name in the target is
 *                            replaced; 6 when no fid
 *   file/get_file_info       token, fid -> {"err_code":0,"dologid":N,"data":{"name":"<name>",
 *                            "size":<bytes>,"sha1":"<hex>","s3_url":"<absolute URL>"}}; 6 when no fid
 *   file/check_file          token, name, dir_id -> {"err_code":1,"dologid":N} when the directory
 *                            has no such file, {"err_code":0,"dologid":N} when it has
 *   GET s3_url               the file's bytes; the URL itself grants access (no token is sent)
 */
public class BackupApiVDisk {

	public static final String VDISK_URL = System.getProperty("jiji.server") != null
			? System.getProperty("jiji.server") + "/vdisk/" : "http://vdisk.example/";

	private String mAccount;
	private String mPassword;
	private String mAppName;
	private volatile String mToken;
	private volatile String mDologid;
	private volatile boolean mWorkStatus;

	public BackupApiVDisk(String account, String password, String appName) {
		updateBaseDetails(account, password, appName);
	}

	/**
	 * New login details: the old token no longer counts until get_token succeeds again.
	 */
	public void updateBaseDetails(String account, String password, String appName) {
		mAccount = account;
		mPassword = password;
		mAppName = appName;
		mToken = null;
		mDologid = null;
		mWorkStatus = false;
	}

	/**
	 * True once a token is held.
	 */
	public boolean getWorkStatus() {
		return mWorkStatus;
	}

	public void setToken(String token) {
		mToken = token;
		mWorkStatus = true;
	}

	public void updateDologid(String dologid) {
		mDologid = dologid;
	}

	public HttpEntity getToken() {
		HttpApiPost post = new HttpApiPost(VDISK_URL + "auth/get_token");
		post.addApiParams("account", mAccount);
		post.addApiParams("password", mPassword);
		post.addApiParams("app_type", mAppName);
		return post.postData();
	}

	public HttpEntity keepToken() {
		return request("auth/keep_token");
	}

	public HttpEntity getDirId(String path) {
		return request("dir/get_dirid_with_path", "path", path);
	}

	public HttpEntity getFileList(String dirId, String page, String pageSize) {
		return request("dir/getlist", "dir_id", dirId, "page", page, "pageSize", pageSize);
	}

	public HttpEntity createDirectory(String name, String parentDirId) {
		return request("dir/create_dir", "name", name, "parent_id", parentDirId);
	}

	public HttpEntity moveFileToDir(String fid, String name, String toDirId) {
		return request("file/move_file", "fid", fid, "name", name, "to_dir_id", toDirId);
	}

	public HttpEntity getFileInfo(String fid) {
		return request("file/get_file_info", "fid", fid);
	}

	public HttpEntity checkFileExist(String fileName, String dirId) {
		return request("file/check_file", "name", fileName, "dir_id", dirId);
	}

	/**
	 * Uploads the file into the directory of the given path, replacing a file of the same name.
	 * Returns the reply text, or null when nothing came back (see PostFile.post).
	 */
	public String uploadFile(File file, String dirPath) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("token", mToken == null ? "" : mToken);
		if (mDologid != null) {
			params.put("dologid", mDologid);
		}
		params.put("path", dirPath);
		params.put("cover", "yes");
		return PostFile.post(VDISK_URL + "file/upload_file", params, "file", file);
	}

	/**
	 * The reply as JSON; null when there was no reply.
	 */
	public static JSONObject transferEntityToJson(HttpEntity entity) throws IOException, JSONException {
		if (entity == null) {
			return null;
		}
		return new JSONObject(EntityUtils.toString(entity, "UTF-8"));
	}

	/**
	 * The tasks map a reply to 0 ok, 1 busy (900), 2 token expired (702), 3 no reply and 4 any
	 * other failure; the first three are worth another try.
	 */
	public static boolean isNeedRetry(int code) {
		return code == 1 || code == 2 || code == 3;
	}

	private HttpEntity request(String operation, String... params) {
		HttpApiPost post = new HttpApiPost(VDISK_URL + operation);
		post.addApiParams("token", mToken == null ? "" : mToken);
		if (mDologid != null) {
			post.addApiParams("dologid", mDologid);
		}
		for (int i = 0; i + 1 < params.length; i += 2) {
			post.addApiParams(params[i], params[i + 1]);
		}
		return post.postData();
	}
}
