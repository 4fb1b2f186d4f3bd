/*
 * Draws one cell of a month grid per Day, pairing each position in the journal list with the same
 * position in the Chinese-calendar list. getView asks getDayType for a visual type from three
 * inputs: the selected position, the inclusive current-month index range, and whether the Day is
 * today or has journals. createView then turns that type's drawable into a layout, text colours
 * and two labels. The secondary label prefers a solar-term name from the map loaded by
 * setSpecialDay and falls back to the Chinese calendar day.
 */
package com.cyvatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvatix.R;
import com.cyvatix.models.db.Day;
import com.cyvatix.models.others.ChineseCalendarDay;
import com.cyvatix.models.others.DaySolarTerms;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class DayAdapter extends BaseAdapter {

    // day type
    static final int DEFAULT_DAY_THIS_MONTH = 0;
    /**
     * Each type value is also an index into images, so the constants 0 to 6 and that array's order
     * must stay in step.
     */
    static final int DEFAULT_DAY_OTHER_MONTH = 1;
    static final int DAY_WITH_JOURNAL = 2;
    static final int TODAY_WITH_JOURNAL = 3;
    static final int TODAY_WITHOUT_JOURNAL = 4;
    static final int SELECTED_DAY_WITH_JOURNAL = 5;
    static final int SELECTED_DAY_WITHOUT_JOURNAL = 6;

    // background per day type
    static final int[] images = new int[] {
            R.drawable.calendar_item_bg,
            R.drawable.calendar_item_bg,
            R.drawable.calendar_item_with_memo_bg,
            R.drawable.calendar_item_bg_current_items,
            R.drawable.calendar_item_bg_current,
            R.drawable.calendar_item_click_bg_items,
            R.drawable.calendar_item_click_bg
    };
    private Context _context;
    /**
     * mDays and calendarDays are read with the same position in getView, so calendarDays must be
     * at least as long as mDays.
     */
    List<Day> mDays;
    List<ChineseCalendarDay> calendarDays;
    int today;
    /**
     * Positions from indexOfFirstDay to indexOfLastDay, both inclusive, count as days of the shown
     * month; anything outside is drawn as another month.
     */
    int indexOfFirstDay;
    int indexOfLastDay;
    int _index;
    /**
     * -1 marks "nothing selected", since list positions are never negative.
     */
    transient int _selectedPositon = -1;
    /**
     * Keys are "month.day" strings built in getView; the map stays null until setSpecialDay runs,
     * and then no lookup is made.
     */
    private Map<String, String> specialDayMap;

    public DayAdapter(Context context, List<Day> _days, List<ChineseCalendarDay> cDays,
                      int indexOfFirstDay, int indexOfLastDay) {
        _context = context;
        mDays = _days;
        calendarDays = cDays;
        this.indexOfFirstDay = indexOfFirstDay;
        this.indexOfLastDay = indexOfLastDay;
    }

    /**
     * Loads the solar-term names for one year; later getView calls show them in place of the
     * Chinese day text for matching dates.
     */
    public void setSpecialDay(int year) {
        specialDayMap = DaySolarTerms.getSolarDayMap(year);
    }

    public List<Day> getJournals() {
        return mDays;
    }

    public void setJournals(List<Day> _days) {
        mDays = _days;
    }

    public int getIndexOfFirstDay() {
        return indexOfFirstDay;
    }

    /**
     * Changing either bound changes how getDayType classifies positions on the next redraw.
     */
    public void setIndexOfFirstDay(int indexOfFirstDay) {
        this.indexOfFirstDay = indexOfFirstDay;
    }

    public int getIndexOfLastDay() {
        return indexOfLastDay;
    }

    public void setIndexOfLastDay(int indexOfLastDay) {
        this.indexOfLastDay = indexOfLastDay;
    }

    public int getCount() {
        return mDays.size();
    }

    public Object getItem(int position) {
        return mDays.get(position);
    }

    /**
     * The id is just the position, so it does not follow a Day if the list is reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only the value is stored; the selected styling appears when getView next runs for that
     * position.
     */
    public void setSelectedPositon(int selectedPosition) {
        _selectedPositon = selectedPosition;
    }

    public int getSelectedPositon() {
        return _selectedPositon;
    }

    /**
     * Each call inflates a new view through createView; convertView is not reused.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        int day = mDays.get(position).getDay();
        int type = getDayType(mDays.get(position), isSelectedPosition(position), position);
        // Builds the same "month.day" key that specialDayMap uses, for example month 3 and day 21
        // give "3.21".
        String dayIndex = String.valueOf(mDays.get(position).getMonth()) + "." + String.valueOf(day);
        String cDay = "";
        if (specialDayMap != null && specialDayMap.size() > 0) {
            cDay = specialDayMap.get(dayIndex);
        }
        // A missing key yields null from the map, and that case is handled here together with an
        // empty name.
        if (StringUtils.isNullOrEmpty(cDay)) {
            cDay = calendarDays.get(position).getChineseDayToString();
        }
        View view = null;
        switch (type) {
            case DEFAULT_DAY_THIS_MONTH:
                view = createView(images[DEFAULT_DAY_THIS_MONTH], day, cDay, false,
                        isSelectedPosition(position));
                break;
            // Only the other-month type passes true for isOtherMonth, which is what turns its text
            // gray.
            case DEFAULT_DAY_OTHER_MONTH:
                view = createView(images[DEFAULT_DAY_OTHER_MONTH], day, cDay, true,
                        isSelectedPosition(position));
                break;
            case DAY_WITH_JOURNAL:
                view = createView(images[DAY_WITH_JOURNAL], day, cDay, false,
                        isSelectedPosition(position));
                break;
            case TODAY_WITH_JOURNAL:
                view = createView(images[TODAY_WITH_JOURNAL], day, cDay, false,
                        isSelectedPosition(position));
                break;
            case TODAY_WITHOUT_JOURNAL:
                view = createView(images[TODAY_WITHOUT_JOURNAL], day, cDay, false,
                        isSelectedPosition(position));
                break;
            case SELECTED_DAY_WITH_JOURNAL:
                view = createView(images[SELECTED_DAY_WITH_JOURNAL], day, cDay, false,
                        isSelectedPosition(position));
                break;
            case SELECTED_DAY_WITHOUT_JOURNAL:
                view = createView(images[SELECTED_DAY_WITHOUT_JOURNAL], day, cDay, false,
                        isSelectedPosition(position));
                break;
        }
        return view;

    }

    /**
     * Compares with _selectedPositon, so with the default -1 no position matches.
     */
    boolean isSelectedPosition(int position) {
        return position == _selectedPositon;
    }

    /**
     * Chooses the layout by comparing the drawable id. The two default types share
     * calendar_item_bg and get the plain layout. TODAY_WITHOUT_JOURNAL's calendar_item_bg_current
     * matches none of the listed drawables, so it falls to the last branch, which inflates the
     * plain layout and sets that drawable as the container background.
     */
    private View createView(int res, int day, String cDay, boolean isOtherMonth,
                            boolean isSelected) {

        LayoutInflater mInflater = (LayoutInflater) _context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View item = null;
        if (res == R.drawable.calendar_item_bg) {
            item = mInflater.inflate(R.layout.calendar_item, null);
        } else if (res == R.drawable.calendar_item_with_memo_bg) {
            item = mInflater.inflate(R.layout.calendar_item_with_memo, null);
        } else if (res == R.drawable.calendar_item_click_bg) {
            item = mInflater.inflate(R.layout.calendar_item_click, null);
        } else if (res == R.drawable.calendar_item_click_bg_items) {
            item = mInflater.inflate(R.layout.calendar_item_with_memo_click, null);
        } else if (res == R.drawable.calendar_item_bg_current_items) {
            item = mInflater.inflate(R.layout.calendar_current_item_with_memo, null);
        } else {

            // The fallback needs a LinearLayout with id text_day_container in calendar_item, or
            // the cast and background call fail.
            item = mInflater.inflate(R.layout.calendar_item, null);
            LinearLayout container = (LinearLayout) item.findViewById(R.id.text_day_container);
            container.setBackgroundResource(res);
        }
        TextView title = (TextView) item.findViewById(R.id.text_day);
        TextView cTitle = (TextView) item.findViewById(R.id.text_chinese_day);
        // White text is used for both "today" drawables and for any selected cell, whatever its
        // month.
        if (res == R.drawable.calendar_item_bg_current || res
                == R.drawable.calendar_item_bg_current_items
                || isSelected) {
            title.setTextColor(_context.getResources().getColor(R.color.white));
            cTitle.setTextColor(_context.getResources().getColor(R.color.white));
        } else {
            if (isOtherMonth) {
                title.setTextColor(_context.getResources().getColor(R.color.calendar_item_gray));
                cTitle.setTextColor(_context.getResources().getColor(R.color.calendar_item_gray));
            } else {
                // In-month day numbers follow the theme: calendar_item in normal mode and
                // style_black_memo_blue otherwise, while the Chinese label always uses
                // calendar_ch_item.
                title.setTextColor(_context.getResources()
                                                    .getColor(
                                                            ThemeUtils.isNormalMode() ? R
                                                                    .color.calendar_item
                                                                    : R.color
                                                                    .style_black_memo_blue));
                cTitle.setTextColor(_context.getResources().getColor(R.color.calendar_ch_item));
            }
        }
        title.setText(Integer.valueOf(day).toString());
        cTitle.setText(cDay);
        return item;
    }

    /**
     * The result starts at SELECTED_DAY_WITH_JOURNAL, and that value is kept whenever a selected
     * cell lies outside the month range. For example, with a range of 3 to 32, selected position 1
     * stays SELECTED_DAY_WITH_JOURNAL even if it is empty, while unselected position 1 becomes
     * DEFAULT_DAY_OTHER_MONTH.
     */
    private int getDayType(Day day, boolean isSelected, int position) {
        int result = SELECTED_DAY_WITH_JOURNAL;
        Date date = day.getDate();
        // Inside the range, selection wins over "today". An unselected cell is then split by today
        // versus other days, and by empty versus holding journals.
        if (position >= indexOfFirstDay && position <= indexOfLastDay) {
            if (isSelected) {
                if (day.isEmpty()) {
                    result = SELECTED_DAY_WITHOUT_JOURNAL;
                }
            } else {
                if (DateUtils.isToday(date)) {
                    if (!day.isEmpty()) {
                        result = TODAY_WITH_JOURNAL;
                    } else {
                        result = TODAY_WITHOUT_JOURNAL;
                    }
                } else {
                    if (!day.isEmpty()) {
                        result = DAY_WITH_JOURNAL;
                    } else {
                        result = DEFAULT_DAY_THIS_MONTH;
                    }

                }
            }
        } else {
            if (!isSelected) {
                result = DEFAULT_DAY_OTHER_MONTH;
            }
        }
        return result;
    }

}
