package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's base request: a transaction id and a check of its arguments.
 */
public abstract class BaseReq {

	public String transaction;

	public abstract boolean checkArgs();
}
