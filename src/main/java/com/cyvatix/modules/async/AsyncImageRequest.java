/*
 * Checks whether an image is already stored in Qiniu cloud storage and uploads the local file when
 * needed, using one key for both steps. The constructor fixes uniqueKey as the MD5 of the bucket
 * name, email, image type and image name, so the same four values give the same remote key.
 * hasUploadFile looks that key up and caches the URL it finds in imageUrl. uploadFileToQiNiu sends
 * the file at localPath under the same key with a resumable block upload, so calling hasUploadFile
 * first lets a caller skip uploading an image that is already there.
 */
package com.cyvatix.modules.async;

import com.cyvatix.utils.StringUtils;
import com.qiniu.qbox.auth.DigestAuthClient;
import com.qiniu.qbox.auth.UpTokenClient;
import com.qiniu.qbox.jiji.AuthPolicy;
import com.qiniu.qbox.up.BlockProgress;
import com.qiniu.qbox.up.BlockProgressNotifier;
import com.qiniu.qbox.up.GetRet;
import com.qiniu.qbox.up.JijiAsyncConfig;
import com.qiniu.qbox.up.ProgressNotifier;
import com.qiniu.qbox.up.RSService;
import com.qiniu.qbox.up.UpClient;
import com.qiniu.qbox.up.UpService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AsyncImageRequest{

	private String userEmail;

	// 图片类型
	private String imageType;

	// 图片名称
	private String imageName;

	// 图片URL
	private String imageUrl;

	// 图片在本地的Path
	private String localPath;

	// 图片在七牛上的唯一Key (MD5)
	private String uniqueKey;

	public AsyncImageRequest(String userEmail, String imageType, String imageName, String locaPath){
		this.userEmail = userEmail;
		this.imageType = imageType;
		this.imageName = imageName;
		this.localPath = locaPath;
		// The key is computed only here; the setters for email, type and name change the fields
		// but leave uniqueKey as it was.
		this.uniqueKey = HttpApiPost.getMD5Str(JijiAsyncConfig.BUCKET_NAME + this.userEmail + this.imageType + this.imageName);
	}

	public boolean hasUploadFile() {
		boolean hasFile = false;
		DigestAuthClient conn = new DigestAuthClient();
		RSService rs = new RSService(conn, JijiAsyncConfig.BUCKET_NAME);
		try {
			// 如果已经有这个文件则返回已经缓存的内容
			GetRet getRet = rs.get(this.uniqueKey, this.uniqueKey);
			this.imageUrl = getRet.getUrl();
			if (!StringUtils.isNullOrEmpty(this.imageUrl)) {
				hasFile = true;
            }
		} catch (Exception e) {}
		return hasFile;
	}

	public boolean uploadFileToQiNiu(){
		boolean ret = false;
		String token = null;
		AuthPolicy policy = null;
		policy = new AuthPolicy(JijiAsyncConfig.BUCKET_NAME, 2592000L);
		// A fresh upload token is made for each call from a policy on the configured bucket.
		token = policy.makeAuthTokenString();

		UpTokenClient upTokenClient = new UpTokenClient(token);
		UpService upClient = new UpService(upTokenClient);

		RandomAccessFile f = null;
		try {
			f = new RandomAccessFile(this.localPath, "r");
			long fsize = f.length();
			// The block count comes from the file length, and checksums and progresses get one
			// slot per block for resumablePutFile to fill; the count is cast to int for the array
			// sizes.
			long blockCount = UpService.blockCount(fsize);
			String[] checksums = new String[(int) blockCount];
			BlockProgress[] progresses = new BlockProgress[(int) blockCount];
			// Both notifiers ignore their callbacks, so per-block progress exists only in the
			// arrays passed in.
			ProgressNotifier notifier = new ProgressNotifier(){
				public void notify(int blkIdx, String checkSum) {}
			};
			BlockProgressNotifier blockProgressNotifier = new BlockProgressNotifier(){
				public void notify(int idx, BlockProgress prog) {}
			};

			// Only an ok() result sets ret to true; any FileNotFoundException or IOException is
			// printed and the method returns false.
			if (UpClient.resumablePutFile(upClient, checksums, progresses, notifier, blockProgressNotifier, JijiAsyncConfig.BUCKET_NAME, this.uniqueKey, "", f, fsize, "CustomMeta", "").ok()){
				ret = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// Closing in finally releases the file whether or not the upload worked; a failed
			// close is printed and does not change ret.
			if(f != null){
				try {
					f.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getImageType() {
		return imageType;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

}
