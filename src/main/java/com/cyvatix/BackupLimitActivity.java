/*
 * Plain page with the backup title: the right header button is hidden, the left one closes the
 * page, and goToContact opens the feedback screen.
 */
package com.cyvatix;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.fb.UMFeedbackService;

public class BackupLimitActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_limit_layout);
		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView(){
		((ImageButton) findViewById(R.id.nav_right_image_btn)).setVisibility(View.GONE);
		TextView title = (TextView) BackupLimitActivity.this.findViewById(R.id.header_title);
		title.setText(R.string.backup_page_title);
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_left_image_btn);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BackupLimitActivity.this.finish();
			}
		});
	}
	/**
	 * Has the View-parameter signature that android:onClick handlers require.
	 */
	public void goToContact(View view){
		UMFeedbackService.openUmengFeedbackSDK(BackupLimitActivity.this);
	}
}
