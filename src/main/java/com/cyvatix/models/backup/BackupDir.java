package com.cyvatix.models.backup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Temporary entity of a remote backuped content-dir,
 * named in the mode of yyyy.MM.
 *
 */
public class BackupDir {

	/**
	 * remote backuped content-dir-mode: yyyy.MM
	 */
	private String dirName;
	
	/**
	 * The file count is kept as the server's string and is never parsed.
	 */
	private String dirFileNum;
	/**
	 * The dir's original id in server  
	 */
	private int dirId;
	
	/**
	 * Variable used for validate the dir name
	 */
	private static Pattern dirPattern = Pattern.compile("^(\\d{4}[\\.]\\d{2})$");
	
	/**
	 * Constructor with the name of backup-dir, the related id-information 
	 * of which is used for obtain the content.
	 * 
	 * @param dirName the backup dir's name, that is in the mode of yyyy.MM
	 * @param dirId  the the backup dir's original id in remote server.
	 * @param dirNum the number of files in the dir
	 */
	public BackupDir(String dirName, int dirId, String dirNum) {
		// Neither the constructor nor setDirName applies validatePhotoDir; validation is left to
		// callers.
		super();
		this.dirId = dirId;
		this.dirName = dirName;
		this.dirFileNum = dirNum;
	}

	/**
	 * @return the remote backuped content-dir's mode:yyyy.MM
	 */
	public String getDirName() {
		return dirName;
	}

	/**
	 * @param dirName set the remote backuped content-dir, 
	 *        dirName's format is such as yyyy.MM
	 */
	public void setDirName(String dirName) {
		this.dirName = dirName;
	}

	/**
	 * @return the original server-related content-dir's id.
	 */
	public int getDirId() {
		return dirId;
	}

	/**
	 * @param dirId set the original server-related content-dir's id
	 */
	public void setDirId(int dirId) {
		this.dirId = dirId;
	}

	/**
	 * @return the number of files in the dir
	 */
	public String getDirNum() {
		return dirFileNum;
	}

	/**
	 * @param dirNum set the number of files in the dir
	 */
	public void setDirNum(String dirNum) {
		this.dirFileNum = dirNum;
	}

	
	/**
	 * Validate the dir according to the mode given above: yyyy.MM
	 * @param dirName
	 * @return if the dirName can be identified with the pattern 
	 *         described above. 
	 */
	public static boolean validatePhotoDir(String dirName){
		// matches() needs the whole string: four digits, a dot, two digits. "2014.05" passes;
		// "2014.5", "2014-05" and " 2014.05" fail. The month value is not range-checked, so
		// "2014.13" passes. A null name throws NullPointerException.
		Matcher match = dirPattern.matcher(dirName);
		return match.matches();
	}
}
