/*
 * Lists BackupMeta items, each as one row whose meta_title text is BackupMeta.transferName applied
 * to the item's meta name.
 */
package com.cyvatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvatix.R;
import com.cyvatix.models.backup.BackupMeta;

import java.util.List;

/*set meta on backup*/
public class BackupMetaAdapter extends ArrayAdapter<BackupMeta>{
	
	private int mResId;
	private Context mContent; 
	
	
	public BackupMetaAdapter(Context context, int textViewResourceId,
			List<BackupMeta> objects) {
		super(context, textViewResourceId, objects);
		mResId = textViewResourceId;
		mContent = context; 
	}
	
	/**
	 * A recycled view is reused and only a missing one is inflated; with no holder, the title view
	 * is looked up again on every bind.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)mContent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(mResId, null);
		}
		BackupMeta iteMeta = getItem(position);
		TextView content = (TextView) v.findViewById(R.id.meta_title);
		content.setText(BackupMeta.transferName(iteMeta.getMetaName()));
		return v;
	}

}
