/*
 * An immutable holder: the constructor sets the three strings once, with no checks, so any of them
 * may be null, and the getters only read them back.
 */
package com.cyvatix.models.share;

/**
 * 评论行的标识：平台类型（sina、tenc、umeng、jiji）、所属微博id和评论id，存在视图的tag中，
 * 回复评论时读回。
 */
public class CommentBasicModel {
	private String modelType;
	private String modelWeiboId;
	private String modelCommentId;

	public CommentBasicModel(String type, String weiboId, String commentId) {
		this.modelType = type;
		this.modelWeiboId = weiboId;
		this.modelCommentId = commentId;
	}

	public String getModelType() {
		return modelType;
	}

	public String getModelWeiboId() {
		return modelWeiboId;
	}

	public String getModelCommentId() {
		return modelCommentId;
	}
}
