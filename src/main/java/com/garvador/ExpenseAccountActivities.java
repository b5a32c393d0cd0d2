/*
 * onCreate reads the account, where clause and title from the intent, sets an OK result carrying
 * the account and calls createList. createList loads rows through retrieveAccountActivities in
 * date order and binds them to the row layout. Tapping a row opens the transaction editor, or the
 * mileage editor for mileage rows, with the row's values, and an OK result from it reloads the
 * list. retrieveAccountActivities is static and also serves other screens; the monthly and
 * per-item helpers hand their work to ExpenseUtil2.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the transactions that match the where clause it is given, and reads expense_report rows
 * into row maps (and CSV) for the other screens.
 */
public class ExpenseAccountActivities extends AppCompatActivity {
	private static final int ACTIVITY_EDIT = 0;
	/**
	 * The activity itself, used to build intents inside the list listener.
	 */
	private Context myApp = this;
	private ExpenseDbAdapter mDbAdapter;
	private ListView listview;
	private String account, whereClause;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtil2.setThemeActionBar1(this, true);
		setContentView(R.layout.listview);
		ExpenseUtil2.setupInsets(this);

		mDbAdapter = new ExpenseDbAdapter(this);
		listview = (ListView) findViewById(R.id.listview);

		Intent intent = getIntent();
		account = intent.getStringExtra("account");
		whereClause = Util.utlStr(intent.getStringExtra("whereClause"));
		// A saved search marked tax-only keeps the rows that carry a tax amount.
		if(intent.getBooleanExtra("isTaxOnly", false)) whereClause = ("".equals(whereClause) ? "" : whereClause + " and ") + "tax!=''";

		String title = intent.getStringExtra("title");
		// The title falls back from "title" to "activityDesc" to the account name.
		if(title == null) title = intent.getStringExtra("activityDesc");
		if(title == null) title = account;
		setTitle(title);
		if(getSupportActionBar() != null) getSupportActionBar().setSubtitle(intent.getStringExtra("currentBalance"));

		// Set up front so the caller gets RESULT_OK with the account even when the user just goes
		// back.
		Intent result = new Intent();
		result.putExtra("account", account);
		setResult(RESULT_OK, result);

		createList();
	}

	private void createList() {
		SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
		// Set before loading because retrieveAccountActivities reads this static flag to add HH:mm
		// to each date.
		ExpenseAccountActivitiesBalance.isDisplayTransactionTime = settings.getBoolean("transaction_time", false);

		List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
		// Ascending date order makes subTotal a running balance over time.
		retrieveAccountActivities(mDbAdapter, whereClause, myData, false, "expensed ASC");

		listview.setAdapter(new ColorAlternatvieAdapter(this, myData, R.layout.expense_activities_row,
				new String[] { "dateWithDay", "income", "expense", "subTotal", "property", "paymentMethod_referenceNumber", "category", "status", "fulldescription"},
				new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6, R.id.text7, R.id.text8, R.id.text9}));

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map = (Map<String, Object>)parent.getItemAtPosition(position);
				String paymentMethod = (String)map.get("paymentMethod");
				Intent intent = new Intent(myApp, ExpenseNewTransaction.class);
				// A payment method containing "/mi" or "/km" marks a mileage entry, which opens
				// its own editor.
				if(paymentMethod.indexOf("/mi") != -1 || paymentMethod.indexOf("/km") != -1) {
					intent = new Intent(myApp, ExpenseMileageNewEdit.class);
				}

				Bundle bundle = new Bundle();
				// Row ids are kept as strings in the row map and parsed back to long here.
				bundle.putLong("rowId", Long.valueOf((String)map.get("rowId")));
				for(String key : new String[] {"date", "category", "account", "amount", "description", "paymentMethod",
						"referenceNumber", "property", "status", "property2", "tag"}) {
					bundle.putString(key, (String)map.get(key));
				}
				bundle.putString("fromWhere", "EditActivity");
				bundle.putInt("position", listview.getFirstVisiblePosition());
				intent.putExtras(bundle);
				startActivityForResult(intent, ACTIVITY_EDIT);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a saved edit reloads; a cancelled one leaves the list as it is.
		if(RESULT_OK == resultCode && ACTIVITY_EDIT == requestCode) createList();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Appends one map per expense_report row matching whereClause ("" is every row) to rows, in
	 * orderBy order (null is the table order). Every value is a String. With csv true it also
	 * returns the rows as CSV text in the ExpenseExport format; otherwise it returns "".
	 */
	public static String retrieveAccountActivities(ExpenseDbAdapter db, String whereClause, List rows, boolean csv, String orderBy) {
		// Only a database this call opened is closed in finally, so a caller's open connection
		// stays open.
		boolean opened = !db.isDbOpen();
		if(opened) db.open();

		StringBuilder csvText = new StringBuilder();
		// The delimiter is ";" only when CSV is asked for and the stored csv_delimiter is ";";
		// anything else gives ",".
		String delimiter = csv && ";".equals(ExpenseUtil2.getValue(null, db, "csv_delimiter", ",")) ? ";" : ",";
		if(csv) csvText.append(ExpenseExport.csvLine(ExpenseExport.CSV_COLUMNS, delimiter));

		double subTotal = 0;
		Cursor c = db.fetchExpense(whereClause, orderBy);
		try {
			while(c.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				// columns and keys are parallel: each column is stored under the key at the same
				// index, e.g. expense_tag as "tag" and payment_method as "paymentMethod".
				String[] columns = {"account", "amount", "category", "subcategory", "payment_method", "description",
						"reference_number", "property", "status", "property2", "expense_tag", "tax", "property4", "property3", "property5"};
				String[] keys = {"account", "amount", "categoryColumn", "subcategory", "paymentMethod", "description",
						"referenceNumber", "property", "status", "property2", "tag", "tax", "property4", "property3", "property5"};
				for(int i=0; i<columns.length; i++) {
					map.put(keys[i], Util.strUtil(c.getString(c.getColumnIndex(columns[i]))));
				}
				long expensed = c.getLong(c.getColumnIndex("expensed"));
				// The category column sits under a temporary key so "category" can hold the joined
				// "Cat:Sub" form.
				String category = (String)map.remove("categoryColumn");
				String subcategory = (String)map.get("subcategory");
				String amount = (String)map.get("amount");
				String date = ExpenseUtil.covertDateLongToStr(expensed, ExpenseManager.dateFormat);
				String dateWithDay = date + " " + ExpenseUtil.covertDateLongToStr(expensed, "EEE");
				if(ExpenseAccountActivitiesBalance.isDisplayTransactionTime) dateWithDay += " " + ExpenseUtil.covertDateLongToStr(expensed, "HH:mm");

				map.put("rowId", "" + c.getLong(c.getColumnIndex("_id")));
				map.put("dateLong", "" + expensed);
				map.put("date", date);
				map.put("dateWithDay", dateWithDay);
				map.put("category", "".equals(subcategory) ? category : category + ":" + subcategory);

				// Income rows add to the running balance and every other row takes from it.
				boolean isIncome = "Income".equals(category);
				double amountDouble = Util.convertStrToDouble(amount);
				// For example, Income 100 and then Food 30 give subTotals of 100 and 70.
				subTotal += isIncome ? amountDouble : -amountDouble;
				map.put("income", isIncome ? ExpenseUtil.convertToCurrency(amountDouble) : "");
				map.put("expense", isIncome ? "" : ExpenseUtil.convertToCurrency(amountDouble));
				map.put("subTotal", ExpenseUtil.convertToCurrencyWithMinus(subTotal));

				String paymentMethod = (String)map.get("paymentMethod");
				String referenceNumber = (String)map.get("referenceNumber");
				// "Cash" and "1234" give "Cash | 1234"; with no reference only "Cash" is shown.
				map.put("paymentMethod_referenceNumber", "".equals(referenceNumber) ? paymentMethod : paymentMethod + " | " + referenceNumber);

				String fulldescription = (String)map.get("description");
				for(String key : new String[] {"tag", "tax", "property4"}) {
					String value = (String)map.get(key);
					// Each non-empty tag, tax and property4 is appended with " | ", e.g.
					// description "Lunch" and tax "1.50" give "Lunch | 1.50".
					if(!"".equals(value)) fulldescription = "".equals(fulldescription) ? value : fulldescription + " | " + value;
				}
				map.put("fulldescription", fulldescription);
				map.put("fulldescriptionWithAccount", map.get("account") + ": " + fulldescription);
				rows.add(map);

				if(csv) {
					// The CSV line uses yyyy-MM-dd and HH:mm whatever the display format is, the
					// unformatted amount, and the row id last.
					csvText.append(ExpenseExport.csvLine(new String[] {(String)map.get("account"),
							ExpenseUtil.covertDateLongToStr(expensed, "yyyy-MM-dd"), ExpenseUtil.covertDateLongToStr(expensed, "HH:mm"),
							amount, category, subcategory, paymentMethod, (String)map.get("description"), referenceNumber,
							(String)map.get("property"), (String)map.get("status"), (String)map.get("property2"),
							(String)map.get("tag"), (String)map.get("tax"), (String)map.get("property4"), (String)map.get("property3"),
							(String)map.get("property5"), (String)map.get("rowId")}, delimiter));
				}
			}
		} finally {
			// The cursor is closed even if reading a row throws.
			c.close();
			if(opened) db.close();
		}
		return csvText.toString();
	}

	/**
	 * Totals per month period (starting on ExpenseManager.firstDayOfMonth): keys date ("yyyy-MM"),
	 * income, expense and subTotal.
	 */
	public static void retrieveMonthlyActivities(ExpenseDbAdapter db, String where, List<Map<String, Object>> out, String orderBy) {
		ExpenseUtil2.retrieveMonthlyActivities(db, where, out, orderBy, false);
	}

	/** Totals per distinct value of colName: keys name, income, expense and subTotal. */
	public static void retrieveItemActivities(ExpenseDbAdapter db, String where, List<Map<String, Object>> out, String colName, String orderBy) {
		ExpenseUtil2.retrieveItemActivities(db, where, out, colName, orderBy, false);
	}
}
