/*
 * Fills the about screen: it hides the right header button, sets the title, shows the installed
 * version name and a follow-us line with a coloured link, and makes the left header button close
 * the screen.
 */
package com.cyvatix;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {
	private static final String WEIBO = "http://weibo.example/diaryapp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		
		ImageButton btn_right = (ImageButton)findViewById(R.id.nav_right_image_btn);
		btn_right.setVisibility(View.GONE);
		
		TextView title = (TextView)findViewById(R.id.header_title);
		title.setText(R.string.str_about);
		
		TextView version = (TextView)findViewById(R.id.current_version);
		String versionFormat = getString(R.string.about_current_version);
		// Stays empty if the package lookup fails, so the version line is still formatted, only
		// with a blank version.
		String versionStr = "";
		try {
			PackageManager manager= getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			versionStr = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version.setText(String.format(versionFormat, versionStr).toString());

		TextView follow = (TextView)findViewById(R.id.follow_us);
		String followFormat = getString(R.string.about_follow_us);
		// Html.fromHtml below turns the font tag into coloured text. The two trailing spaces
		// become part of the inserted value.
		String weibo = "<font color='#ff6101'>" + WEIBO + "</font>  ";
		String strContent = String.format(followFormat, weibo).toString();
		follow.setText(Html.fromHtml(strContent));
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_left_image_btn);
		btnBack.setVisibility(View.VISIBLE);
		// Back only finishes this activity and returns nothing to the caller.
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				finish();
			}
			
		});
	}
}
