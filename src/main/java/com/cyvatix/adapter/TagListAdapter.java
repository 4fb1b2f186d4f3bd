package com.cyvatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvatix.R;
import com.cyvatix.models.db.AtTag;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;

import java.util.List;

/**
 * Rows of people ("@") tags: avatar, name and a mark on the selected ones. A missing avatar file
 * shows the default icon.
 */
public class TagListAdapter extends ArrayAdapter<AtTag> {

	private final int mResource;
	private final LayoutInflater mInflater;

	public TagListAdapter(Context context, int resource, List<AtTag> tags, ListView listView) {
		// listView: the list the rows go in, as the screen passes it.
		super(context, resource, tags);
		mResource = resource;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(mResource, parent, false);
		}
		AtTag tag = getItem(position);
		((TextView) convertView.findViewById(R.id.tag_name)).setText(tag.getName());
		ImageView avatar = (ImageView) convertView.findViewById(R.id.tag_avatar);
		String path = tag.getAvatar();
		if (!StringUtils.isNullOrEmpty(path) && FileUtils.isFileExists(path)) {
			avatar.setImageBitmap(FileUtils.readAsBitmap(path));
		} else {
			avatar.setImageResource(R.drawable.ta_icon_default);
		}
		convertView.findViewById(R.id.tag_checked).setVisibility(
				tag.isSelected() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
