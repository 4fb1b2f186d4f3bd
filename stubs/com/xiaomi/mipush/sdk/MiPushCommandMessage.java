package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for Xiaomi push's command result: a command (such as "register"), its arguments, a
 * result code (0 = success) and the reason of a failure.
 */
public class MiPushCommandMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String mCommand;
	private final List<String> mArguments;
	private final long mResultCode;
	private final String mReason;

	public MiPushCommandMessage(String command, List<String> arguments, long resultCode,
			String reason) {
		mCommand = command;
		mArguments = arguments;
		mResultCode = resultCode;
		mReason = reason;
	}

	public String getCommand() {
		return mCommand;
	}

	public List<String> getCommandArguments() {
		return mArguments;
	}

	public long getResultCode() {
		return mResultCode;
	}

	public String getReason() {
		return mReason;
	}
}
