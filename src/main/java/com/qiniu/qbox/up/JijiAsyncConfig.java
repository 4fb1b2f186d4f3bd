/*
 * The access key, secret key and bucket name that AuthPolicy reads when it signs upload tokens.
 */
package com.qiniu.qbox.up;

/**
 * 计记同步在七牛存储上用的空间与密钥（照片、缩略图、头像都存放在这个空间里）。
 */
public class JijiAsyncConfig {

	public static final String ACCESS_KEY = "YOUR_QINIU_ACCESS_KEY";

	public static final String SECRET_KEY = "YOUR_QINIU_SECRET_KEY";

	public static final String BUCKET_NAME = "jiji-async";
}
