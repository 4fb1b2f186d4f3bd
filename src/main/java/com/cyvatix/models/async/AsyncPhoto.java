/*
 * Describes a note's photo for the sync payload, hashing storage keys for the full image and its
 * thumbnail from the bucket name, the user's email, a fixed tag and the file name. Without a file
 * name the payload is an empty string.
 */
package com.cyvatix.models.async;

import com.cyvatix.modules.async.HttpApiPost;
import com.cyvatix.utils.JsonUtil;
import com.cyvatix.utils.StringUtils;
import com.qiniu.qbox.up.JijiAsyncConfig;

import java.util.HashMap;
import java.util.Map;

public class AsyncPhoto extends AsyncData {
	private String photoName;
	private String email;
	public AsyncPhoto(String photoName, String email) {
		this.photoName = photoName;
		this.email = email;
	}
	public AsyncPhoto() {
	}
	@Override
	public void setDefaultDataType() {
		dataType="image";
	}
	@Override
	public String dataToJSONObject() {
		Map<String, String> photosMap=new HashMap<String, String>();
		if(StringUtils.isNullOrEmpty(photoName)){
			return "";
		}else{
			// The same bucket, email and file name always give the same keys; pid and photo_url
			// share the photo key, and only the "thumbs" tag differs for the thumbnail.
			String photoKey=HttpApiPost.getMD5Str(JijiAsyncConfig.BUCKET_NAME+email+"photo"+photoName);
			String photoThumbString=HttpApiPost.getMD5Str(JijiAsyncConfig.BUCKET_NAME+email+"thumbs"+photoName);
			photosMap.put("pid", photoKey);
			photosMap.put("photo_url", photoKey);
			photosMap.put("photo_name", photoName);
			photosMap.put("thumb", photoThumbString);
			return JsonUtil.map2json(photosMap);
		}
	}
	@Override
	public boolean saveToBufferDb() {
		// Reports success without writing anything to the buffer table.
		return true;
	}
}
