/*
 * Checked exception carrying a numeric failure type with its message, so callers can branch on the
 * kind of sync failure.
 */
package com.cyvatix.modules.async;

/**
 * 同步失败的原因：1 SD卡不可用，2 网络不可用，3 服务器数据已更新（重新同步），5 token无效，6 其他错误。
 */
public class AsyncException extends Exception {

	private static final long serialVersionUID = 1L;

	private int exceptionType;

	public AsyncException(String message, int type) {
		super(message);
		this.exceptionType = type;
	}

	public AsyncException(int type) {
		// Without a message, the text is built from the type; type 5 gives "Async exception type
		// 5".
		this("Async exception type " + type, type);
	}

	public int getExceptionType() {
		return exceptionType;
	}
}
