/*
 * Lists the choices of a share dialog by pairing the icon ids passed in with a string array that
 * the constructor reads once from resources. getCount uses the shorter of the two lengths, so 4
 * icons with 3 names show 3 rows and no index runs past either array. getItem returns the name,
 * and getView reuses convertView and binds both fields every time.
 */
package com.cyvatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvatix.R;

/**
 * 选择平台对话框的列表：第i行显示图标i和字符串数组的第i项。
 */
public class ShareDialogAdapter extends BaseAdapter {
	private Context mContext;
	private int[] mIconResIds;
	private String[] mNames;

	public ShareDialogAdapter(Context context, int[] iconResIds, int namesArrayResId) {
		mContext = context;
		mIconResIds = iconResIds;
		mNames = context.getResources().getStringArray(namesArrayResId);
	}

	@Override
	public int getCount() {
		return Math.min(mIconResIds.length, mNames.length);
	}

	@Override
	public Object getItem(int position) {
		return mNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Inflated against the parent without being attached, so the row gets the parent's
			// layout params.
			v = LayoutInflater.from(mContext).inflate(R.layout.share_dialog_item, parent, false);
		}
		((ImageView) v.findViewById(R.id.share_dialog_item_icon)).setImageResource(mIconResIds[position]);
		((TextView) v.findViewById(R.id.share_dialog_item_name)).setText(mNames[position]);
		return v;
	}
}
