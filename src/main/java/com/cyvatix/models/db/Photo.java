/*
 * Photo ties an image file to metadata packed into its name,
 * {createdAt}@{date}@{title}{extension}, with the title URL-encoded. The String constructors parse
 * such a name into fields, and generateFilename rebuilds one from the current fields, which save,
 * saveAvaThumbnail and rename use at call time. getFolderName turns the date text into the storage
 * folder. _path, relative to the photo root, is what isPhotoExisted and getPhotoBitmap read.
 */
package com.cyvatix.models.db;

import android.graphics.Bitmap;
import android.util.Log;

import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThumbnailUtils;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

public class Photo implements Comparable<Photo> {

	private static final String LOG_TAG = "Photo";
	public static final String SEPERATOR = "@";
	public static final String DEFAULT_EXTENSION = ".jpg";
	private static final int THUMBNAIL_WIDTH = 120;
	private static final int THUMBNAIL_HEIGHT = 120;
	/**
	 * Relative to the photo root: folder/filename, or the bare filename when the date gives no
	 * folder.
	 */
	private String _path;
	private String _filename;
	private long _createdAt;
	private String _date;
	private String _title;
	private String _extension = DEFAULT_EXTENSION;

	public Photo(long time, String extension) {
		this._createdAt = time;
		this._extension = extension;
		_date = DateUtils.transform(time, "yyyy.MM.dd");
	}

	public Photo(long time, String extension, String date) {
		this._createdAt = time;
		this._extension = extension;
		if (date != null) {
			this._date = date;
		} else {
			_date = DateUtils.transform(time, "yyyy.MM.dd");
		}
	}

	public Photo(String filename) {
		this._filename = filename;
		if (!StringUtils.isNullOrEmpty(filename)) {
			int index;
			// _path keeps the full input, while _filename and the parsing below use only the part
			// after the last slash.
			index = filename.lastIndexOf("/");
			this._path = _filename;
			if (index != -1) {
				this._path = _filename;
				filename = filename.substring(index + 1);
				this._filename = filename;
			}
			
			// remove extension
			index = filename.lastIndexOf(".");
			if (index != -1) {
				this._extension = filename.substring(index);
				filename = filename.substring(0, index);
			}

			String[] array = filename.split(SEPERATOR);
			if (array.length > 0) {
				// A non-numeric first part makes parseLong throw NumberFormatException out of the
				// constructor.
				this._createdAt = Long.parseLong(array[0].trim());
			}
			if (array.length > 1) {
				this._date = array[1].trim();
			}
			if (array.length > 2) {
				this._title = URLDecoder.decode(array[2].trim());
			}
		}
	}

	/**
	 * Constuctor with filename and path
	 * @param filename
	 * @param folderName
	 */
	public Photo(String filename, String folderName) {
		this(filename);
		this._path = folderName + "/" + filename;
	}

	public String getFilename() {
		return _filename;
	}

	public String getPath() {
		return _path;
	}

	public void setPath(String path) {
		this._path = path;
	}

	public long getCreatedAt() {
		return _createdAt;
	}

	public void setCreatedAt(long _createdAt) {
		this._createdAt = _createdAt;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String _title) {
		this._title = _title;
	}

	public String getDateText() {
		return _date;
	}
	
	public Date getDate() {
		return DateUtils.transform(_date, "yyyy.MM.dd");
	}

	public void setDate(String date) {
		this._date = date;
	}

	public void setDate(int year, int month, int day) {
		// The year is space-padded, the month and day are zero-padded, and the month is used as
		// passed: (999, 3, 9) gives " 999.03.09".
		_date = String.format("%4d.%02d.%02d", year, month, day);
	}

	public String getExtension() {
		return _extension;
	}

	public void setExtension(String _extension) {
		this._extension = _extension;
	}

	/**
	 * Saving photo to file.
	 * @param bitmap
	 * @see FileUtils#saveBitmap(Bitmap, String, String)
	 * @return
	 */
	public boolean save(Bitmap bitmap) {
		boolean isSuccess = false;
		if (bitmap != null) {
			// _path takes the new name before writing and keeps it even if the write fails;
			// _filename changes only after the full-size image is saved.
			String filename = generateFilename();
			String photoFolder;
			String thumbsFolder;

			if (!StringUtils.isNullOrEmpty(getFolderName())) { //TODO 是否要根据年月日保存图片
				photoFolder = FileUtils.getPhotoPath(getFolderName());
				thumbsFolder = FileUtils.getThumbsPath(getFolderName());
				this._path = getFolderName() + "/" + filename;
			} else {
				thumbsFolder = FileUtils.getThumbsPath();
				photoFolder = FileUtils.getPhotoPath();
				this._path = filename;
			}
			Log.d(LOG_TAG, "Saving photo for image: " + photoFolder + filename);
			if (FileUtils.saveBitmap(bitmap, photoFolder, filename)) {
				// set filename
				this._filename = filename;
				
				// generate thumbnail
				Log.d(LOG_TAG, "Saving thumbnail for image: " + thumbsFolder + filename);
				// The thumbnail reuses the same file name in the thumbs folder. Once the full-size
				// write has succeeded, the caller's bitmap is recycled whatever happens here; if
				// that write failed, the bitmap is left for the caller. True needs both writes to
				// succeed.
				if (saveThumbnail(bitmap, thumbsFolder, filename)) {
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}
					isSuccess = true;
				} else {
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
		}
		return isSuccess;

	}

	public boolean saveThumbnail(Bitmap bitmap, String path, String filename) {
		// Only this 120 by 120 copy is recycled below, on success or failure; the caller's bitmap
		// is untouched.
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
		boolean isSuccess = FileUtils.saveBitmap(thumbnail, path, filename);
		if (isSuccess) {
			if (!thumbnail.isRecycled()) {
				thumbnail.recycle();
			}
		} else {
			if (!thumbnail.isRecycled()) {
				thumbnail.recycle();
			}
		}
		return isSuccess;

	}

	/**
	 * Renames only the photo-folder file, from the stored _filename to a name built from the
	 * current fields, so callers change title, date or createdAt first. On failure _filename and
	 * _path stay as they were.
	 */
	public boolean rename() {
		boolean isSuccess = false;
		String newFilename = generateFilename();
		String folderName = getFolderName();
		String photoFolder = StringUtils.isNullOrEmpty(folderName) ? FileUtils.getPhotoPath() : FileUtils.getPhotoPath(folderName);
		if (FileUtils.rename(photoFolder, _filename, newFilename)) {
			// _filename and _path both take the new name.
			this._filename = newFilename;
			this._path = StringUtils.isNullOrEmpty(folderName) ? newFilename : folderName + "/" + newFilename;
			isSuccess = true;
		}
		return isSuccess;

	}


	/**
	 * for create user ava thumbnail
	 * @param bitmap
	 * @param isNeedRecycle
	 * @return
	 */
	public boolean saveAvaThumbnail(Bitmap bitmap, boolean isNeedRecycle) {
		// Writes the bitmap unscaled into the thumbs folder and recycles it if isNeedRecycle is true.
		boolean isSuccess = false;
		if (bitmap != null) {
			String filename = generateFilename();
			String photoFolder;
			if (!StringUtils.isNullOrEmpty(getFolderName())) { //TODO 是否要根据年月日保存图片
				photoFolder = FileUtils.getThumbsPath(getFolderName());
				this._path = getFolderName() + "/" + filename;
			} else {
				photoFolder = FileUtils.getThumbsPath();
				this._path = filename;
			}

			if (FileUtils.saveBitmap(bitmap, photoFolder, filename)) {
				// set filename
				this._filename = filename;
				isSuccess = true;
			}
			if (isNeedRecycle && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		return isSuccess;
	}

	/** 
	 * Generate file name by the rule: {createdAt}@{date}@{title}[extension] 
	 */
	public String generateFilename() {
		StringBuilder buf = new StringBuilder();
		// Both separators are always written, so each field keeps its position: createdAt 500, no
		// date, no title and .jpg give 500@@.jpg. Encoding turns @ in a title into %40 and / into
		// %2F, so neither breaks the split or the path.
		buf.append(_createdAt);
		buf.append(Photo.SEPERATOR);
		if (_date != null) {
			buf.append(_date);
		}
		buf.append(Photo.SEPERATOR);
		if (!StringUtils.isNullOrEmpty(_title)) {
			buf.append(URLEncoder.encode(_title));
		}
		if (_extension != null) {
			buf.append(_extension);
		}
		return buf.toString();
	}

	public String getFolderName() {
		String folderName = "";
		// Requires a non-null date. Cutting at the last dot turns yyyy.MM.dd text into yyyy.MM;
		// text without a dot gives an empty name, which callers treat as the root folder.
		int index = _date.lastIndexOf(".");
		if (index != -1) {	
			folderName = _date.substring(0, index);
		}
		return folderName;
	}

	@Override
	public String toString() {
		return "Photo [_filename=" + _filename + ", _createdAt=" + _createdAt + ", _title=" + _title + ", _date=" + _date
				+ ", _extension=" + _extension + "]";
	}


	public boolean isPhotoExisted() {

		boolean result = false;
		if(getPath() != null){
			File f = new File(FileUtils.getPhotoPath(), getPath());
			if(f !=null &&  f.exists() && f.isFile() && f.canRead()){
				result= true;
			}else{
				result = false;
			}
		}
		return result;
	}
	
	public Bitmap getPhotoBitmap(){
		Bitmap bitmap =null;
		if(getPath() != null){
			bitmap = FileUtils.readAsBitmap(FileUtils.getPhotoPath()+getPath());
		}
		return bitmap;
	}

	@Override
	public int compareTo(Photo o) {
		long other = o.getCreatedAt();
		// Orders ascending by createdAt; comparing the values avoids the overflow that subtracting
		// longs into an int could cause.
		return this._createdAt < other ? -1 : (this._createdAt == other ? 0 : 1);
	}


}
