package com.cyvatix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyvatix.adapter.AtListAdapter;
import com.cyvatix.models.db.At;
import com.cyvatix.models.others.Setting;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The people ("Ta") screen: the Ats of the current and the last user, those with memos and those
 * without, each row opening their memos, the edit screen, a new memo or a delete. The header's
 * right button opens how their memos are shown (TaSettingActivity).
 */
public class TaActivity extends BaseActivity {

	private ExpandableListView mListView;
	private AtListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ta_activity);

		((TextView) findViewById(R.id.header_title)).setText(R.string.ta_title);
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_left_image_btn);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ImageButton btnSetting = (ImageButton) findViewById(R.id.nav_right_image_btn);
		btnSetting.setImageResource(R.drawable.nav_btn_setting);
		btnSetting.setVisibility(View.VISIBLE);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(TaActivity.this, TaSettingActivity.class));
			}
		});

		mListView = (ExpandableListView) findViewById(R.id.ta_list);
		mListView.setEmptyView(findViewById(R.id.ta_empty_view));
		mAdapter = new AtListAdapter(this, new ArrayList<At>(), new ArrayList<At>(),
				R.layout.ta_list_item, R.layout.ta_list_group);
		mListView.setAdapter(mAdapter);
	}

	/** Reloads on every return, so edits, new memos and deletions show. */
	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
	}

	/** Called by AtListAdapter for an At without memos. */
	public void deleteTaFromDb(At at) {
		try {
			getHelper().getAtDao().deleteById(at.getId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		refreshList();
	}

	private void refreshList() {
		String email = Setting.getAsyncUserCache().getEmail();
		String lastEmail = Setting.getLastAsyncUserCache().getEmail();
		mAdapter.updateList(getHelper().getAtList(true, email, lastEmail),
				getHelper().getAtList(false, email, lastEmail));
		mAdapter.notifyDataSetChanged();
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			mListView.expandGroup(i);
		}
	}
}
