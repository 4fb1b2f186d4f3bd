package com.cyvatix.utils;

import android.app.AlertDialog;
import android.content.Context;

public class AlertUtils {

	/**
	 * Shows the message in a warning dialog with an OK button. The context must be an Activity.
	 */
	public static void showWarning(Context context, String message) {
		new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(android.R.string.dialog_alert_title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
