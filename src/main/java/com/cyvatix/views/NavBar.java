package com.cyvatix.views;

import android.app.Activity;
import android.widget.TextView;

import com.cyvatix.R;

/**
 * The title of a screen's navigation bar: the header_title text of the activity's layout.
 */
public class NavBar {

	private TextView mTitle;

	public NavBar(Activity activity) {
		mTitle = (TextView) activity.findViewById(R.id.header_title);
	}

	public void setHeaderTitle(int resId) {
		mTitle.setText(resId);
	}

	public void setHeaderTitle(String text) {
		mTitle.setText(text);
	}
}
