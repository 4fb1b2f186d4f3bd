package com.cyvatix.models.backup;

/**
 * Temporary photo entity of remote backuped  content.
 * Mainly used for transportation of getting 
 * backuped photo's list through server directly.
 *
 */
public class BackupPhoto {


	/**
	 * remote backuped content-photo-mode
	 */
	private String photoName;
	
	/**
	 * The content's original id in server  
	 */
	private String photoId;
	
	
	/**
	 * Doc content's SHA1 lable ensuring integration
	 */
	private String photoSha1;

	
	/**
	 * The photo's file type
	 */
	private String photoType;
	
	/**
	 * Backup-photo, involving the remote info, for 
	 * backup action. 
	 * 
	 * @param photoName
	 * @param photoId
	 * @param sha1Lable
	 * @param photoType
	 */
	public BackupPhoto(String photoName, String photoId, String sha1Lable, String photoType) {
		// All values are stored as given, without checks.
		super();
		this.photoName = photoName;
		this.photoId = photoId;
		this.photoSha1 = sha1Lable;
		this.photoType = photoType;
	}

	/**
	 * @return the remote backuped content-photo's mode
	 */
	public String getPhotoName() {
		return photoName;
	}
	
	
	/**
	 * @param fileName set the remote backuped content-photo 
	 */
	public void setPhotoName(String fileName) {
		this.photoName = fileName;
	}

	/**
	 * @return the original server-related content-photo's id.
	 */
	public String getPhotoId() {
		return photoId;
	}

	/**
	 * @param photoId set the original server-related content-photo's id
	 */
	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}
	
	
	/**
	 * @return get the SHA1 logo of resource file,
	 * 	       which is used to verify data at client & server sendirectly 
	 */
	public String getPhotoSha1() {
		return photoSha1;
	}
	
	
	/**
	 * @param photoSha1 set the SHA1 logo of resource file,
	 * 	       which is used to verify data at client & server sendirectly 
	 */
	public void setPhotoSha1(String photoSha1) {
		this.photoSha1 = photoSha1;
	}
	
	/**
	 * @return the photo's file type
	 */
	public String getPhotoType() {
		return photoType;
	}
	
	
	/**
	 * @param photoType set the photo's file type 
	 */
	public void setPhotoType(String photoType) {
		this.photoType = photoType;
	}

	/**
	 * Validate the file suiting for upload in our case
	 * @param name
	 * @return
	 */
	public static boolean validateFile(String name){
		// A '@' anywhere in the name is the only criterion. A null name throws
		// NullPointerException.
		return name.contains("@");
	}
	
	/**
	 * @return use photo name and photo type to return file name
	 */
	public String titleToString(){
		// The two parts are joined with no separator, so photoType must carry its own dot. For
		// example, "img" + ".jpg" gives "img.jpg". A null part appears as "null".
		return photoName + photoType;
	}
	
}
