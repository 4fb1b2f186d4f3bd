/*
 * Maps one row of a backup record table through ORMLite. Each row holds a backup file's name, its
 * memo and photo counts as strings, whether it is a local file or on a virtual disk, and a status
 * of ready, doing or pause. The fields are plain state set by the constructors or setters, and
 * nothing here writes to the database.
 */
package com.cyvatix.models.db;

import com.j256.ormlite.field.DatabaseField;

/**
 * BackupRec Entity
 * The entity maps to the database table.
 */
public class BackupRec {
	
	/**
	 * 类型为本地文件
	 */
	public static final int TYPE_LOCAL = 0;
	
	/**
	 * 类型为虚拟磁盘
	 */
	public static final int TYPE_VDISK = 1;
	
	/**
	 * 备份状态为ready
	 */
	public static final String STATUS_READY = "ready";
	/**
	 * 备份状态为doing
	 */
	public static final String STATUS_DO = "doing";
	/**
	 * 备份状态为pause
	 */
	public static final String STATUS_PAUSE = "pause";
	
	
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private Integer id ;
	
	/**
	 * The file name is the natural key, so the table rejects a second row with the same name and
	 * any row without one.
	 */
	@DatabaseField(unique = true, canBeNull = false)
	private String filename;
	
	@DatabaseField
	private String memoNum;
	
	@DatabaseField
	private String photoNum;
	
	@DatabaseField
	private int backupType;
	
	@DatabaseField
	private String backupStatus;
	
	
	/**
	 * Takes a known id, for rebuilding a record that is already stored; the other constructor
	 * leaves id null so that ORMLite generates it on insert.
	 */
	public BackupRec(int id, String filename, String memoNum, String photoNum, int backupType, String backupStatus) {
		super();
		this.id = id;
		this.filename = filename;
		this.memoNum = memoNum;
		this.photoNum = photoNum;
		this.backupType = backupType;
		this.backupStatus = backupStatus;
	}

	public BackupRec(String filename, String memoNum, String photoNum, int backupType, String backupStatus) {
		super();
		this.filename = filename;
		this.memoNum = memoNum;
		this.photoNum = photoNum;
		this.backupType = backupType;
		this.backupStatus = backupStatus;
	}
	
	/**
	 * No-argument constructor that ORMLite needs to create instances when reading rows.
	 */
	public BackupRec() {
		super();
	}
	
	@Override
	public String toString() {
		StringBuilder  stringBuilder = new StringBuilder();
		stringBuilder.append("id=").append(id);
		stringBuilder.append("filename=").append(filename);
		stringBuilder.append(",memoNum=").append(memoNum);
		stringBuilder.append(",photoNum=").append(photoNum);
		stringBuilder.append(",backupType=").append(backupType);
		stringBuilder.append(",backupStatu=").append(backupStatus);
		return stringBuilder.toString();
	}

	/**
	 * Unboxes the Integer id, so a record built by the five-argument or empty constructor throws
	 * NullPointerException here until it is inserted or given setId.
	 */
	public  int getId (){
		return this.id;
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	
	/**
	 * @return 备忘录的个数
	 */
	public  String getMemoNum(){
		return this.memoNum;
	}
	
	/**
	 * @return 照片的个数
	 */
	public  String getphotoNum(){
		return this.photoNum;
	}
	
	public void setMemoNum(String memoNum) {
		this.memoNum = memoNum;
	}

	public void setphotoNum(String photoNum) {
		this.photoNum = photoNum;
	}
	
	/**
	 * @return 备份类型（虚拟盘/本地）
	 */
	public int getBackType(){
		return this.backupType;
	}
	
	/**
	 * @return 备份状态（准备/进行中/暂停）
	 */
	public String getBackStatus(){
		return this.backupStatus;
	}

	public void setBackType(int backType) {
		this.backupType = backType;
	}

	public void setBackStatus(String backStatus) {
		this.backupStatus = backStatus;
	}
	
}
