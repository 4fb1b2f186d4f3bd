package com.cyvatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvatix.R;
import com.cyvatix.models.db.Tag;

import java.util.List;

/**
 * Rows of place tags: the name and a mark on the selected ones. The list's own checked state is
 * not used: the screen keeps the selection in each tag.
 */
public class TagAdapter extends ArrayAdapter<Tag> {

	private final int mResource;
	private final LayoutInflater mInflater;

	public TagAdapter(Context context, int resource, List<Tag> tags, ListView listView) {
		// listView: the list the rows go in, as the screen passes it.
		super(context, resource, tags);
		mResource = resource;
		mInflater = LayoutInflater.from(context);
	}

	/** Unselects every tag. The caller redraws with notifyDataSetChanged. */
	public void clearTagCheckedStatus() {
		for (int i = 0; i < getCount(); i++) {
			getItem(i).setSelected(false);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(mResource, parent, false);
		}
		Tag tag = getItem(position);
		((TextView) convertView.findViewById(R.id.tag_name)).setText(tag.getName());
		convertView.findViewById(R.id.tag_checked).setVisibility(
				tag.isSelected() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
