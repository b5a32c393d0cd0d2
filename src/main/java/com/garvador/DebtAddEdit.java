/*
 * onCreate fills the account spinner and payee suggestions, reads the extras into fields and picks
 * a mode by fromWhere. "payment" prefills the remaining amount and payee and hides the due date;
 * "Edit" loads the stored row over the defaults. Both date views open pickDate, which writes back
 * in ExpenseManager.dateFormat. save() checks the amount, sets expense_tag, splits category into
 * category and subcategory, and inserts or updates one row before marking data for sync and
 * finishing.
 */
package com.garvador;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adds or edits a lend or borrow of DebtList, or pays one back: an expense_report row with
 * property3 "$Debt". A debt keeps its due date (yyyy-MM-dd) in expense_tag and a payment keeps
 * the id of its debt ("rowIdStr") there. The "category" extra ("Income" for a borrow or a payment
 * received) is the row's category, "Uncategorized" when none is given. Returns RESULT_OK once
 * saved.
 */
public class DebtAddEdit extends AppCompatActivity {
	private ExpenseDbAdapter mDbAdapter;
	private Spinner mAccount;
	private EditText mAmount;
	private EditText mDescription;
	private AutoCompleteTextView mPayee;
	private TextView mDate;
	private TextView mDueDate;
	private String fromWhere;
	private long rowId;
	private String category;
	private String property2;
	private String tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtil2.setThemeActionBar1(this, true);
		setContentView(R.layout.debt_add_edit);
		ExpenseUtil2.setupInsets(this);
		Intent intent = getIntent();
		// The "action" extra is a string resource id for the title, lend when absent.
		setTitle(intent.getIntExtra("action", R.string.lend));
		mDbAdapter = new ExpenseDbAdapter(this);

		mAccount = findViewById(R.id.debtAccount);
		mAmount = findViewById(R.id.debtAmount);
		mPayee = findViewById(R.id.debtPayee);
		mDescription = findViewById(R.id.debtDescription);
		mDate = findViewById(R.id.debtDate);
		mDueDate = findViewById(R.id.debtDueDate);

		List<String> accounts = Util.strToList(ExpenseUtil2.getValue(this, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense"));
		mAccount.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_spinner_item, accounts));
		String account = intent.getStringExtra("account");
		// A missing or unknown account extra falls back to the default account; if even that is
		// not in the list, max(0, ...) selects the first entry.
		if (!accounts.contains(account)) account = ExpenseUtil.retrieveDefaultAccount(this, mDbAdapter);
		mAccount.setSelection(Math.max(0, accounts.indexOf(account)));
		// Payee suggestions are the property column of rows whose property3 is "$Debt".
		mPayee.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,
				ExpenseUtil2.getColumnItems(mDbAdapter, "property3='$Debt'", "property")));

		fromWhere = intent.getStringExtra("fromWhere");
		rowId = intent.getLongExtra("rowId", 0);
		category = intent.getStringExtra("category") == null ? "Uncategorized" : intent.getStringExtra("category");
		property2 = Util.utlStr(intent.getStringExtra("property2"));
		String dueDate = intent.getStringExtra("dueDate");
		mDate.setText(Util.getCurrentTime(ExpenseManager.dateFormat));
		// The due date shows today unless a dueDate extra is given, which is converted from
		// yyyy-MM-dd to the display format.
		mDueDate.setText(dueDate == null ? mDate.getText().toString() : Util.convertDateFormat(dueDate, "yyyy-MM-dd", ExpenseManager.dateFormat));
		if ("payment".equals(fromWhere)) {
			// For a payment the tag is the debt's id and stays fixed, since save() recomputes tag
			// only outside payment mode.
			tag = intent.getStringExtra("rowIdStr");
			// Commas are stripped so a formatted amount such as "1,250.00" parses as 1250.00.
			mAmount.setText(Util.utlStr(intent.getStringExtra("remainingAmount")).replace(",", ""));
			mPayee.setText(intent.getStringExtra("property"));
			mDueDate.setVisibility(View.GONE);
		}
		// Runs after the payment branch, so an edited row's stored values replace any prefilled
		// ones.
		if ("Edit".equals(fromWhere)) load();

		mDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickDate(mDate);
			}
		});
		mDueDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickDate(mDueDate);
			}
		});
		findViewById(R.id.debtSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	/** Fills the form from the row being edited, keeping its category. */
	private void load() {
		Map<String, String> row = ExpenseNewAccount.retrieveExpensePerId(mDbAdapter, rowId);
		// No such row leaves the form with the defaults set in onCreate.
		if (row.isEmpty()) return;
		mAmount.setText(row.get("amount"));
		mPayee.setText(row.get("property"));
		mDescription.setText(row.get("description"));
		mDate.setText(ExpenseUtil.covertDateLongToStr(Long.parseLong(row.get("dateLong")), ExpenseManager.dateFormat));
		// Rejoined as "Cat:Sub" so save() can split it back with a limit of 2.
		category = row.get("category") + ("".equals(row.get("subcategory")) ? "" : ":" + row.get("subcategory"));
	}

	private void pickDate(final TextView view) {
		Calendar shown = Calendar.getInstance();
		long date = ExpenseUtil.covertDateStrTolong(view.getText().toString(), ExpenseManager.dateFormat, Locale.US);
		// A date text that yields 0 leaves the picker on today.
		if (date != 0) shown.setTimeInMillis(date);
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
				Calendar picked = Calendar.getInstance();
				// The picker's month is 0-based like Calendar's; the time of day stays the current
				// time.
				picked.set(year, month, dayOfMonth);
				view.setText(ExpenseUtil.covertDateLongToStr(picked.getTimeInMillis(), ExpenseManager.dateFormat));
			}
		}, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
		dialog.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
		dialog.show();
	}

	private void save() {
		String amount = mAmount.getText().toString().replace(",", "").trim();
		if (Util.convertStrToDouble(amount) <= 0) {
			Toast.makeText(this, R.string.alert_valid_number_msg, Toast.LENGTH_LONG).show();
			return;
		}
		if (!"payment".equals(fromWhere)) {
			// A lend or borrow stores its due date as yyyy-MM-dd in expense_tag; a payment keeps
			// the debt id set in onCreate.
			tag = Util.convertDateFormat(mDueDate.getText().toString(), ExpenseManager.dateFormat, "yyyy-MM-dd");
		}
		// Limit 2 keeps further colons in the subcategory, e.g. "Income:Loan:Bank" gives "Income"
		// and "Loan:Bank".
		String[] categories = category.split(":", 2);
		long date = ExpenseUtil.covertDateStrTolong(mDate.getText().toString(), ExpenseManager.dateFormat, Locale.US);
		ContentValues values = mDbAdapter.getContentValues((String) mAccount.getSelectedItem(), amount, categories[0],
				categories.length > 1 ? categories[1] : "", "", mDescription.getText().toString().trim(), "",
				mPayee.getText().toString().trim(), "", property2, tag, "", "$Debt", "", "", date, System.currentTimeMillis());
		mDbAdapter.open();
		boolean saved;
		if ("Edit".equals(fromWhere)) {
			// The columns this form does not show keep their values.
			for (String column : new String[] {"payment_method", "reference_number", "status", "tax", "property4", "property5"}) {
				values.remove(column);
			}
			saved = mDbAdapter.update("expense_report", rowId, values);
		} else {
			// An insert result of -1 counts as a failed save.
			saved = mDbAdapter.insert("expense_report", values) != -1;
		}
		mDbAdapter.close();
		if (saved) {
			// Marks data as changed for sync, and RESULT_OK tells the caller to reload, only after
			// a successful write.
			ExpenseUtil2.updateSyncFlag(this, true);
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(this, R.string.alert_save_fail_msg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
