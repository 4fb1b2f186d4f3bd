/*
 * Lets a list view cycle endlessly through twelve month-name string resources. It reports
 * Integer.MAX_VALUE items and maps every position onto the array by modulo 12; for example,
 * position 25 gives 25 % 12 = 1, which is str_month_02. Each row is inflated from the layout
 * passed to the constructor, which must contain a TextView with id calendar_month_name.
 */
package com.cyvatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvatix.R;

public class MonthCycleAdapter extends BaseAdapter {
    
    private static final int[] MONTH_KINDS = {
        R.string.str_month_01, 
        R.string.str_month_02,
        R.string.str_month_03,
        R.string.str_month_04,
        R.string.str_month_05,
        R.string.str_month_06,
        R.string.str_month_07,
        R.string.str_month_08,
        R.string.str_month_09,
        R.string.str_month_10,
        R.string.str_month_11,
        R.string.str_month_12
    };
    
    private Context mContext;
    private int layout;
    
    public MonthCycleAdapter(Context context, int resLayout) {
        mContext = context;
        layout = resLayout;
    }
    
    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        // Returns the string resource id, not the month text.
        return MONTH_KINDS[position%MONTH_KINDS.length];
    }

    @Override
    public long getItemId(int position) {
        // Ids repeat every twelve positions and stay in 0 to 11, so positions 0 and 12 share the
        // same id.
        return position%MONTH_KINDS.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled view is reused as is; only its month text is replaced below.
            convertView = inflater.inflate(layout, null);
        }
        
        TextView textView = (TextView) convertView.findViewById(R.id.calendar_month_name);
        int ajustPosition = position%MONTH_KINDS.length;
        
        textView.setText(MONTH_KINDS[ajustPosition]);
        
        return convertView;
    }

}
