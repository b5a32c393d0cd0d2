/*
 * Lets the user choose a date format, the first day of the week, the first day of the month (1 to
 * 28) and the first month of the year. onCreate reads each stored preference with a default, fills
 * a spinner per setting and selects the stored value. OK converts the spinner positions back to
 * stored values, writes them to ExpenseManager's static fields and saves them as records, then
 * returns RESULT_OK. Cancel returns RESULT_CANCELED and changes nothing.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class DateSettings extends AppCompatActivity {
	private ExpenseDbAdapter mDbAdapter;
	private Context myApp = this;

	/**
	 * Each entry is a 10-character pattern, a space, and today's date in that pattern, so the list
	 * shows an example. The OK handler relies on that leading width when it cuts the pattern back
	 * out. The examples are built once, when the class is first initialized.
	 */
	public static String[] dateFormats = {
			"yyyy-MM-dd " + Util.getCurrentDateTimeString("yyyy-MM-dd"),
			"MM-dd-yyyy " + Util.getCurrentDateTimeString("MM-dd-yyyy"),
			"dd-MM-yyyy " + Util.getCurrentDateTimeString("dd-MM-yyyy"),
			"yyyy/MM/dd " + Util.getCurrentDateTimeString("yyyy/MM/dd"),
			"MM/dd/yyyy " + Util.getCurrentDateTimeString("MM/dd/yyyy"),
			"dd/MM/yyyy " + Util.getCurrentDateTimeString("dd/MM/yyyy"),
			"yyyy.MM.dd " + Util.getCurrentDateTimeString("yyyy.MM.dd"),
			"MM.dd.yyyy " + Util.getCurrentDateTimeString("MM.dd.yyyy"),
			"dd.MM.yyyy " + Util.getCurrentDateTimeString("dd.MM.yyyy")
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtil2.setThemeActionBar1(this, true);
		setContentView(R.layout.date_settings);
		ExpenseUtil2.setupInsets(this);
        setTitle(R.string.date);

        mDbAdapter = new ExpenseDbAdapter(this);

		int firstMonthOfYear = ExpenseUtil2.getValue(myApp, mDbAdapter, "firstMonthOfYear", 0);
		int firstDayOfMonth = ExpenseUtil2.getValue(myApp, mDbAdapter, "firstDayOfMonth", 1);
		int firstDayOfWeek = ExpenseUtil2.getValue(myApp, mDbAdapter, "firstDayOfWeek", Calendar.getInstance().getFirstDayOfWeek());
		String dateFormat = ExpenseUtil2.getValue(myApp, mDbAdapter, "DATE_FORMAT", "yyyy-MM-dd");

		// The stored pattern is matched against the entry prefixes; if none matches, the first
		// entry stays selected.
		int position = 0;
		for(int i=0;i<dateFormats.length;i++) {
			if( dateFormats[i].startsWith(dateFormat) ){
				position = i;
				break;
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, dateFormats);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner dateFormatsSpinner = (Spinner)findViewById(R.id.dateFormatsSpinner);
		dateFormatsSpinner.setAdapter(adapter);
		dateFormatsSpinner.setSelection(position);

		String week[] = getResources().getString(R.string.week_list).split(",");
		adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, week);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner weekSpinner = (Spinner)findViewById(R.id.weekSpinner);
		weekSpinner.setAdapter(adapter);
		// The week setting is stored 1-based, like the Calendar day constants. A value beyond the
		// list falls back to the locale's first day. For example, a stored 2 selects index 1.
		firstDayOfWeek = firstDayOfWeek > week.length ? Calendar.getInstance().getFirstDayOfWeek() : firstDayOfWeek;
		weekSpinner.setSelection(firstDayOfWeek - 1);

		// The day-of-month choices stop at 28, so the chosen day exists in every month. A stored
		// 15 selects index 14, and anything above 28 resets to 1.
		String month[] = new String[28];
		for(int i=0;i<month.length;i++)
			month[i] = "" + (i + 1);
		adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, month);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner monthSpinner = (Spinner)findViewById(R.id.monthSpinner);
		monthSpinner.setAdapter(adapter);
		firstDayOfMonth = firstDayOfMonth > month.length ? 1 : firstDayOfMonth;
		monthSpinner.setSelection(firstDayOfMonth - 1);

		month = getResources().getString(R.string.months).split(",");
		adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, month);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner firstMonthOfYearSpinner = (Spinner)findViewById(R.id.firstMonthOfYearSpinner);
		firstMonthOfYearSpinner.setAdapter(adapter);
		// The first month is stored 0-based, so it maps straight to the spinner index without
		// subtracting 1.
		firstMonthOfYear = firstMonthOfYear > month.length ? 0 : firstMonthOfYear;
		firstMonthOfYearSpinner.setSelection(firstMonthOfYear);

		Button okButton = (Button) findViewById(R.id.ok);
		Button cancelButton = (Button) findViewById(R.id.cancel);
		Util.setButtonStyle(this, okButton, -1);
		Util.setButtonStyle(this, cancelButton, -1);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int firstDayOfMonth, firstDayOfWeek, firstMonthOfYear;
				String dateFormat;

				// Each spinner position is turned back into its stored form: day of month and day
				// of week add 1, and the month stays 0-based.
				firstDayOfMonth = monthSpinner.getSelectedItemPosition() + 1;
				firstDayOfWeek = weekSpinner.getSelectedItemPosition() + 1;
				firstMonthOfYear = firstMonthOfYearSpinner.getSelectedItemPosition();
				// The trimmed entry is cut to its first 10 characters, which drops the example
				// date. For example, "MM/dd/yyyy 03/14/2024" becomes "MM/dd/yyyy".
				dateFormat = ((String)dateFormatsSpinner.getSelectedItem()).trim().substring(0, 10);


				// The static fields are set so the rest of the app sees the change at once, and
				// the records make it last across restarts.
				ExpenseManager.firstDayOfMonth =firstDayOfMonth;
				ExpenseManager.firstDayOfWeek =firstDayOfWeek;
				ExpenseManager.firstMonthOfYear=firstMonthOfYear;
				ExpenseManager.dateFormat = dateFormat;
				ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference", "firstDayOfWeek", "" + firstDayOfWeek);
				ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference", "firstDayOfMonth", "" + firstDayOfMonth);
				ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference", "DATE_FORMAT", dateFormat);
				ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference", "firstMonthOfYear", ""+firstMonthOfYear);

				Intent intent1 = new Intent(myApp, Settings.class);
				setResult(RESULT_OK, intent1);
				finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent1 = new Intent(myApp, Settings.class);
				setResult(RESULT_CANCELED, intent1);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action-bar home arrow acts like Back, leaving without saving.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
        }
	}
}
