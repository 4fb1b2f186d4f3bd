/*
 * Lists Days under sticky per-day headers. Each row lays out one DaysMemoItemView per memo of that
 * Day, and each header shows the date, the weekday and an optional weather icon. The Day list
 * passed in is the same list that add appends to, which is how the endless loader grows the list.
 */
package com.cyvatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvatix.R;
import com.cyvatix.models.db.Day;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.views.DaysMemoItemView;
import com.cyvatix.widgets.emilsjolander.components.StickyListHeaders.StickyListHeadersBaseAdapter;

import java.util.Date;
import java.util.List;

public class MemoListFullItemAdapter extends StickyListHeadersBaseAdapter {

    private List<Day> mDays;
    private Context mContext;
    private View.OnClickListener mClickListener;
    /**
     * The row layout must contain a LinearLayout with id memo_content, which is filled with memo
     * views.
     */
    private int resourceId;

    public MemoListFullItemAdapter(Context context, View.OnClickListener clickListener,
                                   int resourceId, List<Day> objects) {
        super(context);
        mContext = context;
        this.resourceId = resourceId;
        mDays = objects;
        mClickListener = clickListener;
    }

    /**
     * Reuses convertView through its ViewHolder tag and rebuilds the memo children every time.
     */
    @Override
    protected View getView(int position, View convertView) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resourceId, null);
            holder = new ViewHolder();
            holder.memoLists = (LinearLayout) view.findViewById(R.id.memo_content);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Day day = (Day) getItem(position);
        generateMemoList(day.getMemos(), day.getMemoExtras(), holder.memoLists, day.getDate());
        return view;
    }

    private void generateMemoList(List<Memo> memo, List<Memo_extra> memoExtra,
                                  LinearLayout memoLists, Date date) {
        // Clears the children first because a recycled row still holds the previous Day's memo
        // views.
        memoLists.removeAllViews();
        if (memo == null || memo.size() == 0) {
            return;
        }
        int size = memo.size();
        for (int i = 0; i < size; i++) {
            Memo OneMemo = null;
            Memo_extra OneMemoExtra = null;
            OneMemo = memo.get(i);
            // Extras are read by the memo's index, so memoExtra must have at least as many entries
            // as memo.
            OneMemoExtra = memoExtra.get(i);
            if (OneMemo != null) {
                DaysMemoItemView memoItemView = new DaysMemoItemView(mContext, mClickListener,
                        OneMemo, OneMemoExtra, date, i);
                memoLists.addView(memoItemView);
            }
        }
    }

    @Override
    public int getCount() {
        return mDays.size();
    }

    @Override
    public Object getItem(int position) {
        return mDays.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getHeaderView(int position, View convertView) {
        View view = convertView;
        ViewHeaderHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.days_list_header, null);
            holder = new ViewHeaderHolder();
            holder.memoWeatherEnd = (ImageView) view
                    .findViewById(R.id.memo_day_end_weather);
            holder.memoMonth = (TextView) view.findViewById(R.id.memo_day_month);
            holder.memoWeek = (TextView) view.findViewById(R.id.memo_day_week);

            view.setTag(holder);
        } else {
            holder = (ViewHeaderHolder) convertView.getTag();
        }
        Day day = (Day) getItem(position);
        // The icon only depends on index 1. It is shown whenever weatherId[1] is not -1, whatever
        // index 0 holds, and hidden otherwise.
        int[] weatherId = day.getWeather();
        if (weatherId[0] != -1 && weatherId[1] != -1) {
            holder.memoWeatherEnd.setVisibility(View.VISIBLE);
            holder.memoWeatherEnd
                    .setImageResource(ThemeUtils.getDetailWhetherRes(weatherId[1]));
        } else if (weatherId[0] == -1 && weatherId[1] != -1) {
            holder.memoWeatherEnd
                    .setImageResource(ThemeUtils.getDetailWhetherRes(weatherId[1]));
            holder.memoWeatherEnd.setVisibility(View.VISIBLE);
        } else {
            holder.memoWeatherEnd.setVisibility(View.GONE);
        }

        // Numbers are not zero-padded, so month 3 and day 7 end in "-3-7". The same string is
        // stored as the tag.
        holder.memoMonth.setText(String.valueOf(day.getYear()) + "-"
                + String.valueOf(day.getMonth()) + "-" + String.valueOf(day.getDay()));
        holder.memoMonth.setTag(String.valueOf(day.getYear()) + "-"
                + String.valueOf(day.getMonth()) + "-" + String.valueOf(day.getDay()));
        // Pattern "E" gives the short weekday name for the default locale, shown in parentheses.
        holder.memoWeek.setText("("
                + DateUtils.transform(day.getDate(), "E") + ")");
        return view;
    }

    /**
     * Uses the Day's date in milliseconds, so neighbouring rows with the same date share one
     * header.
     */
    @Override
    public long getHeaderId(int position) {
        return mDays.get(position).getDate().getTime();
    }

    static class ViewHolder {
        public LinearLayout memoLists;
    }

    static class ViewHeaderHolder {
        public ImageView memoWeatherEnd;
        public TextView memoMonth;
        public TextView memoWeek;
    }

    public void add(Day day) {
        mDays.add(day);
    }
}
