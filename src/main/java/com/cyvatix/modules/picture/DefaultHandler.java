/*
 * No-op picture source: it launches nothing and reports every save and avatar save as failed.
 */
package com.cyvatix.modules.picture;

import android.content.Intent;

import com.cyvatix.models.db.Photo;

public class DefaultHandler extends PictureHandler {

	@Override
	public void createSource() {

	}

	@Override
	public boolean save(Intent data, Photo photo) {
		return false;
	}

	@Override
	public boolean saveAvatar(Intent data) {
		return false;
	}

}
