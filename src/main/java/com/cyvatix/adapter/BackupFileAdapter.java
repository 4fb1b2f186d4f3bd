/*
 * Renders one row per backup file, showing its time, optional memo and photo counts, a network
 * label chosen by backup type, and a collapsible action drawer. Tapping a row records that file on
 * the hosting BackupActivity, picks which drawer content to show, and animates the drawer open or
 * closed. Each bind first resets the drawer to collapsed with normal actions. It reopens the
 * drawer with a progress tip only when the file name matches the task file held in Setting and
 * that task is upload or download. The context passed in must be a BackupActivity, because the
 * click handler casts it.
 */
package com.cyvatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvatix.BackupActivity;
import com.cyvatix.R;
import com.cyvatix.models.db.BackupRec;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.AnimanUtils;
import com.cyvatix.utils.StringUtils;

import java.util.List;

public class BackupFileAdapter extends ArrayAdapter<BackupActivity.BackupFile> {
	
	/**
	 * Layout id inflated for each new row; the context is used for the inflater, for string
	 * formatting and as the BackupActivity that receives the selection.
	 */
	private int mResId;
	private Context mContext; 
	
	static class ViewHolder {
		public LinearLayout mLayout;
		public LinearLayout operateDrawer; 
		public TextView timeTextView;
		public TextView sizeTextView;
		public TextView tipTextView;
		public TextView netDisableTextView;
		public TextView netTextView;
	}
	
	public BackupFileAdapter(Context context, int resourceId,
			List<BackupActivity.BackupFile> items) {
		super(context, resourceId, items);
		mResId = resourceId;
		mContext = context; 
	}
	
	public View getView(final int position, View convertView, final ViewGroup parent) {
		
		ViewHolder holder; 
		// New rows are inflated once and their views cached in a ViewHolder stored as the row's
		// tag; recycled rows reuse that holder instead of searching the view tree again.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(mResId, null);
			holder = new ViewHolder(); 
			holder.mLayout = (LinearLayout) convertView.findViewById(R.id.backup_item_layout);
			holder.operateDrawer = (LinearLayout) convertView.findViewById(R.id.backup_item_action_content);
			holder.timeTextView = (TextView) convertView.findViewById(R.id.time);
			holder.sizeTextView = (TextView) convertView.findViewById(R.id.backup_restore_item_details);
			holder.tipTextView = (TextView) convertView.findViewById(R.id.tip);
			holder.netDisableTextView = (TextView) convertView.findViewById(R.id.netdisk_disabled); 
			holder.netTextView = (TextView) convertView.findViewById(R.id.netdisk);  
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		final BackupActivity.BackupFile item = getItem(position);
		holder.timeTextView.setText(item.getTime());
		
		// The details line is hidden only when both counts are null or empty; if just one is
		// present, both values are still passed to the format string.
		if (StringUtils.isNullOrEmpty(item.getMemoNum()) && StringUtils.isNullOrEmpty(item.getPhotoNum())) {
			holder.sizeTextView.setVisibility(View.GONE);
		}
		else {
			holder.sizeTextView.setVisibility(View.VISIBLE);
			holder.sizeTextView.setText(mContext.getString(R.string.backup_restore_details, item.getMemoNum(), item.getPhotoNum()));
		}
		
		// A back type equal to BackupRec.TYPE_LOCAL shows the netdisk_disabled label; every other
		// type shows the netdisk label instead.
		if (item.getBackType().equals(String.valueOf(BackupRec.TYPE_LOCAL))) {
			holder.netDisableTextView.setVisibility(View.VISIBLE);
			holder.netTextView.setVisibility(View.GONE);
		}
		else {
			holder.netDisableTextView.setVisibility(View.GONE);
			holder.netTextView.setVisibility(View.VISIBLE);
		}
		
		final int curPosition = position; 
		holder.mLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The drawer is looked up inside the tapped layout rather than taken from the
				// holder, so the listener needs to capture only final values.
				LinearLayout operateDrawer = (LinearLayout) v.findViewById(R.id.backup_item_action_content);
				AnimanUtils.AnimationExpandListener expandListener = new AnimanUtils.AnimationExpandListener(){
					@Override
					public void expandStart(boolean isExpand) {
						// When a drawer opens on the last visible row, the list scrolls one row
						// further at the start so the drawer has room, then back to the row at the
						// end. Example: last visible position 7 and row 7 tapped gives a scroll to
						// 8, then to 7.
						if (isExpand) {
							if (((ListView) parent).getLastVisiblePosition() == curPosition)
								((ListView) parent).smoothScrollToPosition(curPosition + 1);
						}
					}
					
					@Override
					public void expandEnd(boolean isExpand) {
						if (isExpand) {
							if (((ListView) parent).getLastVisiblePosition() == curPosition)
								((ListView) parent).smoothScrollToPosition(curPosition);
						}
					}
					
				};
				
				((BackupActivity) mContext).setSelectBackupFile(item);
				String taskTypeString = Setting.getVdiskTask(); 
				// While this file's upload or download is running, the drawer shows the run
				// content in place of the normal actions.
				if (item.getFileName().equals(Setting.getVdiskTaskFile()) 
						&& (taskTypeString.equals("upload") 
						|| taskTypeString.equals("download"))) {
					operateDrawer.findViewById(R.id.backup_action_content).setVisibility(View.GONE);
					operateDrawer.findViewById(R.id.backup_run_action_content).setVisibility(View.VISIBLE);
				}
				else {
					operateDrawer.findViewById(R.id.backup_run_action_content).setVisibility(View.GONE);
					operateDrawer.findViewById(R.id.backup_action_content).setVisibility(View.VISIBLE);
				}
				// GONE means the drawer is collapsed, so it expands; any other state collapses it.
				// Clearing first drops any animation still attached from an earlier tap.
				if (operateDrawer.getVisibility() == View.GONE) {
					Animation animation = AnimanUtils.expand(operateDrawer, true, expandListener);
					operateDrawer.clearAnimation();
					operateDrawer.setAnimation(animation);
					animation.start();
				}
				else { 
					Animation animation = AnimanUtils.expand(operateDrawer, false, expandListener);
					operateDrawer.clearAnimation();
					operateDrawer.setAnimation(animation);
					animation.start();
				}
			}
			
		});
		
		// Set the default operate drawer gone. 
		holder.operateDrawer.setTag(String.valueOf(position));
		// Rows are recycled, so drawer state is reset on every bind; without this, an expanded
		// drawer or run content from another file would show on this row.
		holder.operateDrawer.findViewById(R.id.backup_action_content).setVisibility(View.VISIBLE);
		holder.operateDrawer.findViewById(R.id.backup_run_action_content).setVisibility(View.GONE);
		holder.operateDrawer.setVisibility(View.GONE);
		// The empty-name check stops a file with no name from matching an empty task file name.
		if (!"".equals(item.getFileName()) 
				&& item.getFileName().equals(Setting.getVdiskTaskFile())) {
			holder.tipTextView.setVisibility(View.VISIBLE);
			// A missing progress counts as 0, and the value is capped at 100 before being shown,
			// so a stored "130" displays as "100%".
			String progress = StringUtils.isNullOrEmpty(Setting.getVdiskProcess())?"0":Setting.getVdiskProcess();
			if (Setting.getVdiskTask().equals("upload")) {
				holder.operateDrawer.findViewById(R.id.backup_action_content).setVisibility(View.GONE);
				holder.operateDrawer.findViewById(R.id.backup_run_action_content).setVisibility(View.VISIBLE);
				holder.operateDrawer.setVisibility(View.VISIBLE);
				holder.tipTextView.setText(mContext.getString(R.string.backup_upload_doing, String.valueOf(Math.min(100, Integer.parseInt(progress)))+"%"));
			}
			else if (Setting.getVdiskTask().equals("download")) {
				holder.operateDrawer.findViewById(R.id.backup_action_content).setVisibility(View.GONE);
				holder.operateDrawer.findViewById(R.id.backup_run_action_content).setVisibility(View.VISIBLE);
				holder.operateDrawer.setVisibility(View.VISIBLE);
				holder.tipTextView.setText(mContext.getString(R.string.backup_download_doing, String.valueOf(Math.min(100, Integer.parseInt(progress)))+"%"));
			}
			else if (Setting.getVdiskTask().equals("paused")) {
				holder.tipTextView.setText(mContext.getString(R.string.backup_service_paused));
			}
			else if (Setting.getVdiskTask().equals("finished")) {
				holder.tipTextView.setText(mContext.getString(R.string.backup_service_finished));
			}
			else{
				holder.tipTextView.setText(mContext.getString(R.string.backup_service_is_failed));
			}
		}
		else {
			// The tip is hidden on rows that do not match so a recycled view does not keep another
			// file's status.
			holder.tipTextView.setVisibility(View.GONE);
		}
		return convertView;
	}

}
