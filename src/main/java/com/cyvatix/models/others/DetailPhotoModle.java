package com.cyvatix.models.others;

/**
 * The display size of a photo in the memo detail, cached under "id:photo" so that a page shows
 * the photo at its final size before the bitmap is loaded.
 */
public class DetailPhotoModle {

	private int width;
	private int height;

	public DetailPhotoModle(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
