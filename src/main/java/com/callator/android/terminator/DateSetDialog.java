/*
 * Shows a date picker and passes the chosen date to the hosting Main activity as a year and day of
 * year. The stored date is applied to the picker in onStart. onDateSet clamps the year to 2000 to
 * 2099 and records only real changes. onStop then reports the date, but only if it changed, so the
 * host has to be Main.
 */
package com.callator.android.terminator;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateSetDialog extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {
	DatePickerDialog mDialog;
	int mYear, mMonth, mDay;
	int mJulian;
	boolean mDateSet;
	GregorianCalendar mCalendar;

	public DateSetDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog that the system recreates, as on rotation, gets its date back from the saved
		// state, since setDate is not called for it.
		if (savedInstanceState != null) {
			setDate(savedInstanceState.getInt("year"), savedInstanceState.getInt("month"), savedInstanceState.getInt("day"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys match those that onCreate reads back.
		outState.putInt("year", mYear);
		outState.putInt("month", mMonth);
		outState.putInt("day", mDay);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The picker starts on today's date and is moved to the stored date in onStart.
		GregorianCalendar calendar = new GregorianCalendar();
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		return dialog;
	}

	public void setDate(GregorianCalendar calendar) {
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
	}

	public void setDate(int year, int month, int day) {
		mYear = year;
		mMonth = month;
		mDay = day;
	}

	@Override
	public void onStart() {
		// The flag is cleared on each start, so reopening the dialog does not report the previous
		// choice again.
		mDateSet = false;

		DatePickerDialog dpd = (DatePickerDialog) getDialog();
		dpd.updateDate(mYear, mMonth, mDay);

		super.onStart();
	}

	@Override
	public void onStop() {
		if (mDateSet) {
			GregorianCalendar newDate = new GregorianCalendar();
			// The month is 0-based, as both DatePicker and Calendar use it.
			newDate.set(mYear, mMonth, mDay);
			int julian = newDate.get(Calendar.DAY_OF_YEAR);
			mCalendar = newDate;
			mJulian = julian;
			((Main) getActivity()).setCalendarDate(mYear, mJulian);
		}
		super.onStop();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The same range that Astrometry accepts. For example, 2150 becomes 2099 before the toast
		// is shown.
		if (year < 2000 || year > 2099) {
			year = (year < 2000) ? 2000 : year;
			year = (year > 2099) ? 2099 : year;
			Toast.makeText(getActivity(), R.string.toast_date_range_error,
					Toast.LENGTH_LONG).show();
		}

		// Picking the already stored date sets no flag, so onStop reports nothing.
		if (year != mYear || month != mMonth || day != mDay) {
			mDateSet = true;
			setDate(year, month, day);
		}
	}
}
