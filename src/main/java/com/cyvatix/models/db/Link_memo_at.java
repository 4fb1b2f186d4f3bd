package com.cyvatix.models.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/** 
 *  
 * A node in the collection of Link_memo_at represents a successfull many-to-many
 * association between the At entity ad the Memo entity.
 * 
 * A node means that the current Memo entity has at least one person related to it,
 * and only one node for the relations between a Memo with an At person is valid. 
 */
public class Link_memo_at implements Serializable {
	private static final long serialVersionUID = 3217200138242042430L;

	/* column names of the link table. */
	public static final String FIELD_Id = "id";
	public static final String FIELD_MEMO_ID = "memo_id";
	public static final String FIELD_AT_ID = "at_id";
	
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private Integer id;
	
	/**
	 * Only the referenced id is stored in this row, and both references are required.
	 */
	@DatabaseField(foreign = true, canBeNull = false)
	private Memo memo;
	
	@DatabaseField(foreign = true, canBeNull = false)
	private At at;
	
	
	/**
	 * This is the no-arg constructor ormlite uses when loading rows.
	 */
	public Link_memo_at() {
		
	}
	
	public Link_memo_at(Memo memo, At at) {
		this.memo = memo;
		this.at = at;
	}
	
	/**
	 * Builds Memo and At objects carrying only their ids, which is all the foreign columns store.
	 */
	public Link_memo_at(Integer memo_id, Integer at_id) {
		Memo m = new Memo();
		m.setId(memo_id);
		
		At a = new At();
		a.setId(at_id);
		
		this.memo = m;
		this.at = a;
	}
	
	
	public Integer getId(){
		return this.id;
	}
	
	public void setId(Integer id){
		this.id = id;
	}
	
	public Memo getMemo(){
		return memo;
	}
	
	public At getAt(){
		return at;
	}
	
}
