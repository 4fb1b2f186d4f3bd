/*
 * Maps one image file queued for backup to an ORMLite row: its name, its kind (photo, thumbs or
 * avatar) and a backup status of ready, create or upload. The DATA_FIELD constants spell the
 * column names that queries use. isFileExisted turns the kind into a FileUtils directory and
 * checks that the file is present and readable on disk.
 */
package com.cyvatix.models.db;

import com.j256.ormlite.field.DatabaseField;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;

import java.io.File;

/**
 * Backup_images Entity
 * The entity maps to the database table.
 */
public class Backup_images{
	
	public static final String DATA_FIELD_STATUS = "backupstatus";
	public static final String DATA_FIELD_FILENAME = "filename";
	public static final String DATA_FIELD_FILETYPE = "filetype";
	
	public static final String FILE_PHOTO = "photo";
	public static final String FILE_THUMBS = "thumbs";
	public static final String FILE_AVATAR = "avatar";
	
	
	public static final String STATUS_READY = "ready";
	public static final String STATUS_CREATE = "create";
	public static final String STATUS_UPLOAD = "upload";
	
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private Integer id ;
	
	/**
	 * Filename and filetype together form a unique combination, so one name may appear once as a
	 * photo and once as a thumbnail, but not twice under the same type.
	 */
	@DatabaseField(uniqueCombo = true, canBeNull = false)
	private String filename;
	@DatabaseField(canBeNull = false, uniqueCombo = true)
	private String filetype;
	@DatabaseField
	private String backupstatus;
	
	
	public Backup_images() {
		super();
	}

	public Backup_images(String fileName, String fileType, String backupStatus) {
		super();
		this.filename = fileName;
		this.filetype = fileType;
		this.backupstatus = backupStatus;
	}
	
	public  Integer getId (){
		// Unsaved rows have a null id, which is reported as 0 rather than null.
		return this.id == null ? 0 : this.id;
	}
	
	public void setId(Integer id){
		this.id = id;
	}
	
	public void setFileName(String name){
		filename = name;
	}
	
	public void setBackupStatus(String status){
		backupstatus = status;
	}
	
	public  String getFileName(){
		return this.filename;
	}
	
	public  String getFileType(){
		return this.filetype;
	}
	
	public void setFileType(String filetype){
		this.filetype = filetype;
	}
	
	public String getBackupStatus(){
		return this.backupstatus;
	}

	/**
	 * Returns false without touching the disk when either the name or the type is missing.
	 */
	public boolean isFileExisted(){
		if (StringUtils.isNullOrEmpty(filename) || StringUtils.isNullOrEmpty(filetype)){
			return false;
		}
		String dirString = "";
		// Chooses the directory by type: for example, filetype "thumbs" with filename "a.jpg"
		// checks a.jpg inside FileUtils.getThumbsPath().
		if (filetype.equals(Backup_images.FILE_PHOTO)){
			dirString = FileUtils.getPhotoPath();
		} else if (filetype.equals(Backup_images.FILE_THUMBS)){
			dirString = FileUtils.getThumbsPath();
		} else if (filetype.equals(Backup_images.FILE_AVATAR)){
			dirString = FileUtils.getAvatarPath();
		} 
		File file = new File(dirString, filename);
		// The path must name an existing, regular, readable file, so a directory with that name
		// counts as absent.
		if (file == null || !file.exists() || !file.isFile() || !file.canRead()){
			return false;
		}
		
		return true;
	}
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id=" + id);
		sb.append(",filename=" + filename);
		sb.append(",filetype=" + filetype);
		sb.append(",backupstatus=" + backupstatus);
		return sb.toString();
	}
	
}
