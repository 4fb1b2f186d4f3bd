package com.cyvatix.models.backup;

import com.cyvatix.utils.DateUtils;

import java.util.Date;

/**
 * Temporary meta entity of remote backuped content.
 * Mainly used for transportation of getting original
 * backuped-meta's list through server directly.
 *
 */
public class BackupMeta {

	/**
	 * remote backuped content-meta-mode
	 */
	private String metaName;
	
	/**
	 * The content's original id in server  
	 */
	private String metaId;
	
	
	/**
	 * Doc content's SHA1 lable ensuring integration
	 */
	private String metaSha1;
	
	
	/**
	 * Backup-meta, involving the remote info, for 
	 * backup action. 
	 * 
	 * @param metaName
	 * @param metaId
	 * @param sha1Lable
	 */
	public BackupMeta(String metaName, String metaId, String sha1Lable) {
		super();
		this.metaName = metaName;
		this.metaId = metaId;
		this.metaSha1 = sha1Lable;
	}

	/**
	 * @return the remote backuped content-meta's mode
	 */
	public String getMetaName() {
		return metaName;
	}
	
	
	/**
	 * @param fileName set the remote backuped content-meta 
	 */
	public void setMetaName(String fileName) {
		this.metaName = fileName;
	}

	/**
	 * @return the original server-related content-meta's id.
	 */
	public String getMetaId() {
		return metaId;
	}

	/**
	 * @param metaId set the original server-related content-meta's id
	 */
	public void setMetaId(String metaId) {
		this.metaId = metaId;
	}
	
	
	/**
	 * @return get the SHA1 logo of resource file,
	 * 	       which is used to verify data at client & server sendirectly 
	 */
	public String getMetaSha1() {
		return metaSha1;
	}
	
	
	/**
	 * @param metaSha1 set the SHA1 logo of resource file,
	 * 	       which is used to verify data at client & server sendirectly 
	 */
	public void setMetaSha1(String metaSha1) {
		this.metaSha1 = metaSha1;
	}

	/**
	 * Transfer the backup file name, ending with a millisecond
	 * timestamp after the last '-', to a formatted time.
	 * 
	 * @param name original name of remote backup content-meta
	 * @return new format time
	 */
	public static String transferName(String name){
		// Only names containing both "5jiji" and "bak" are parsed; every other name yields "".
		if (name.contains("5jiji") && name.contains("bak")){
			// strip the extension
			int index = name.lastIndexOf(".");
			// Only the part after the last dot is removed, so dots earlier in the name survive.
			if (index != -1){
				name = name.substring(0,index);
			}
			
			// The segment after the last '-' must be a millisecond count. For example,
			// "5jiji-bak-1400000000000.bak" yields 1400000000000. A non-numeric last segment
			// throws NumberFormatException.
			String [] names = name.split("-");
			Date date = new Date();
			long time = 0;
			if (names.length > 0){
				time = Long.parseLong(names[names.length-1]);
			}
			// If there are no segments, time stays 0 and the result is the epoch.
			date.setTime(time);
			
			return DateUtils.transform(date, "yyyy-MM-dd HH:mm:ss");
		} else {
			return "";
		}
	}
	
	
	/**
	 * Validate the file suiting for upload in our case
	 * @param name
	 * @return
	 */
	public static boolean validateFile(String name){
		// This uses the same test as transferName, so any name accepted here reaches the timestamp
		// parsing.
		return name.contains("5jiji") && name.contains("bak")? true : false;
	}

	
}
