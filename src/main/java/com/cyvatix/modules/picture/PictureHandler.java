/*
 * Base for picture sources: each subclass launches its source from an owner activity and later
 * saves the result into a Photo or as an avatar.
 */
package com.cyvatix.modules.picture;

import android.app.Activity;
import android.content.Intent;

import com.cyvatix.models.db.Photo;

public abstract class PictureHandler {

	public static final int PIC_FROM_DEFAULT = 0;
	public static final int PIC_FROM_CAMERA = 1;
	public static final int PIC_FROM_HAOYUN = 2;
	public static final int PIC_FROM_GALLERY = 3;
	public static final int PIC_FROM_IMAGE_INPUT = 4;
	public static final int REQUEST_PICK_PICTURE = 2;
	public static final int REQUEST_PICK_AVATAR = 3;
	
	/**
	 * Must be set through setOwnActivity before createSource or any save, since subclasses use it
	 * to launch and to resolve content.
	 */
	protected Activity _ownActivity;
	
	public void setOwnActivity(Activity a){
		_ownActivity = a;
	}

	public Activity getOwnActivity() {
		return _ownActivity;
	}

	public abstract void createSource();

	public abstract boolean save(Intent data, Photo photo);

	public abstract boolean saveAvatar(Intent data);
}
