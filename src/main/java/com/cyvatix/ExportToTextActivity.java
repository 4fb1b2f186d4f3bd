/*
 * Lets the user pick an export range from a list and, for the second-to-last entry, a start and
 * end date, then on confirmation runs a background task that exports notes to text. The six date
 * fields start at today and are changed only by the two date-picker listeners. Every change calls
 * notifyDataSetChanged so the list redraws its date row. realStartExport reads the chosen row
 * index in mSelectionPos and the two dates, formatting the dates as year-month-day strings.
 * Dialogs use the showDialog ids, and onPrepareDialog resets a reused date picker to the current
 * fields.
 */
package com.cyvatix;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyvatix.tasks.ExportNoteToTextTask;

import java.util.Calendar;

public class ExportToTextActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Month fields follow Calendar and DatePicker and count from zero, so the display and the
	 * export both add one.
	 */
	private int mStartYear;
	private int mStartMonth;
	private int mStartDay;
	private int mEndYear;
	private int mEndMonth;
	private int mEndDay;
	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them, so each must
	 * differ from the two dialog ids below.
	 */
	static final int DATE_START_DIALOG_ID = 0;
	static final int DATE_END_DIALOG_ID = 1;
	private ListView mListView;
	/**
	 * Index of the checked range row; it is zero by default, so the first row is checked until the
	 * user taps another.
	 */
	private int mSelectionPos = 0;
	private static final int DIALOG_CREATE_BACKUP = 20;
	private static final int DIALOG_EXPORT_DES = 21;

	/**
	 * Inflated once in initView and reused as the body of the description dialog.
	 */
	private View mDialogDesView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export_text_activity);
		initView();
		// get the current date
		final Calendar c = Calendar.getInstance();
		// Start and end both default to today, so an untouched custom range covers a single day.
		mStartYear = mEndYear = c.get(Calendar.YEAR);
		mStartMonth = mEndMonth = c.get(Calendar.MONTH);
		mStartDay = mEndDay = c.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the index is stored here; redrawing makes getView recompute the check mark and
		// whether the date row shows.
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) mListView.getAdapter();
		mSelectionPos = position;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Runs when the start picker is confirmed; redrawing the list refreshes the start date text in
	 * the visible date row.
	 */
	private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mStartYear = year;
			mStartMonth = monthOfYear;
			mStartDay = dayOfMonth;
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) mListView.getAdapter();
			adapter.notifyDataSetChanged();
		}
	};
	private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mEndYear = year;
			mEndMonth = monthOfYear;
			mEndDay = dayOfMonth;
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) mListView.getAdapter();
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * The activity caches the dialog built in onCreateDialog and reuses it, so each time it opens
	 * the picker is reset here to the stored date rather than the date it was built with.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DATE_START_DIALOG_ID:
				((DatePickerDialog) dialog).updateDate(mStartYear, mStartMonth, mStartDay);
				break;
			case DATE_END_DIALOG_ID:
				((DatePickerDialog) dialog).updateDate(mEndYear, mEndMonth, mEndDay);
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for ids not handled below, and null is what gets returned for them.
		Dialog dialog = null;
		switch (id) {
			case DATE_START_DIALOG_ID:
				return new DatePickerDialog(this, mStartDateSetListener, mStartYear, mStartMonth, mStartDay);
			case DATE_END_DIALOG_ID:
				return new DatePickerDialog(this, mEndDateSetListener, mEndYear, mEndMonth, mEndDay);
			// Confirmation dialog: only the positive button starts the export, while the back
			// button's listener does nothing and the dialog just closes.
			case DIALOG_CREATE_BACKUP:
				DialogInterface.OnClickListener yesBtnListener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						realStartExport();
					}
				};
				DialogInterface.OnClickListener backBtnListener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
					}
				};
				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
						R.string.str_tip).setMessage(R.string.export_tip_message).setPositiveButton(
						R.string.export_start, yesBtnListener).setNegativeButton(R.string.str_back, backBtnListener)
						.create();
				break;
			// Shows the help view inflated in initView; OK only dismisses it.
			case DIALOG_EXPORT_DES:
				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
						R.string.str_des).setView(mDialogDesView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}).create();
				break;
		}
		return dialog;
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A transparent cache color hint, so the list background shows through while scrolling.
		mListView.setCacheColorHint(0);
		Resources res = getResources();
		// Row labels come from a string array; the adapter treats the last entry as a button row
		// and the second-to-last as the custom date-range row.
		String[] data = res.getStringArray(R.array.export_range);
		mListView.setAdapter(new SimpleArrayAdapter(this, R.id.text, data));
		mListView.setOnItemClickListener(this);
		ImageButton btnRight = (ImageButton) findViewById(R.id.nav_right_image_btn);
		btnRight.setImageResource(R.drawable.bg_icon_tips);
		btnRight.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDialog(DIALOG_EXPORT_DES);
			}
		});
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_left_image_btn);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		LayoutInflater factory = LayoutInflater.from(this);
		// Inflated without a parent so it can be handed to the dialog builder later.
		mDialogDesView = factory.inflate(R.layout.export_des, null);
	}

	/**
	 * Inflates every row fresh instead of reusing convertView, picking the layout by position.
	 */
	private class SimpleArrayAdapter extends ArrayAdapter<String> {

		public SimpleArrayAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// Last position is the button row, so no text or check state is set on it.
			if (position == getCount() - 1) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.export_select_item_btn, null);
			} else {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.export_select_item, null);
				CheckedTextView textView = (CheckedTextView) v.findViewById(R.id.text);
				if (textView != null) {
					textView.setText(getItem(position));
					textView.setChecked(mSelectionPos == position);
				}
				LinearLayout dateLayout = (LinearLayout) v.findViewById(R.id.date_layout);
				// The date row shows only when the custom-range item is both the row being drawn
				// and the selected one; with five labels, position 3 shows dates only while
				// mSelectionPos is 3.
				if (mSelectionPos == getCount() - 2 && position == getCount() - 2) {
					dateLayout.setVisibility(View.VISIBLE);
					EditText startDateEdit = (EditText) v.findViewById(R.id.editText1);
					// Month is shown plus one with no zero padding, so a stored month of 0 and day
					// 5 appear as year-1-5.
					startDateEdit.setText((new StringBuilder().append(mStartYear).append("-").append(mStartMonth + 1)
							.append("-").append(mStartDay)).toString());
					EditText endDateEdit = (EditText) v.findViewById(R.id.editText2);
					endDateEdit.setText((new StringBuilder().append(mEndYear).append("-").append(mEndMonth + 1)
							.append("-").append(mEndDay)).toString());
				} else if (dateLayout != null) {
					dateLayout.setVisibility(View.GONE);
				}
			}

			return v;
		}
	}

	/**
	 * Opens the start picker, whose result is delivered to mStartDateSetListener.
	 */
	public void selectStartDate(View v) {
		showDialog(DATE_START_DIALOG_ID);
	}

	public void selectEndDate(View v) {
		showDialog(DATE_END_DIALOG_ID);
	}

	/**
	 * Dates go to the task as unpadded year-month-day strings with one-based months, together with
	 * the database helper and the selected row index as is.
	 */
	private void realStartExport() {
		ExportNoteToTextTask task = new ExportNoteToTextTask(this,
				(new StringBuilder().append(mStartYear).append("-").append(mStartMonth + 1).append("-").append(
						mStartDay).toString()), (new StringBuilder().append(mEndYear).append("-").append(
						mEndMonth + 1).append("-").append(mEndDay).toString()), getHelper(), mSelectionPos);
		// Runs asynchronously; this method returns without waiting for the export.
		task.execute();
	}

	/**
	 * Does not export directly: it shows the confirmation dialog, whose positive button calls
	 * realStartExport.
	 */
	public void startExport(View v) {
		showDialog(DIALOG_CREATE_BACKUP);
	}
}
