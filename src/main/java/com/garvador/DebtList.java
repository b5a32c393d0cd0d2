/*
 * Shows the debt ledger: lend and borrow entries on the debt account, each with its remaining
 * balance, plus credit, debt and net totals. Users can open, edit or settle an entry, add new
 * ones, re-sort or filter the list, delete every debt row, or email an HTML report. onCreate sets
 * a default query and calls createList, which loads rows through retrieveAccountActivities and
 * adds balances to each row with retrieveBalance. It then splits the rows into active and paid and
 * binds the adapter. The fields orderBy, whereClause and SORT_ID hold the current view and are
 * read again on every rebuild, including after a child activity returns RESULT_OK. mySortData and
 * the two totals persist between rebuilds and feed the email report.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DebtList extends AppCompatActivity {
	
	/**
	 * SQL ordering and filter handed to retrieveAccountActivities; onCreate and the menu handlers
	 * set them, and createList reads them on every rebuild.
	 */
	String orderBy;
	String whereClause;
	private Context myApp = this;
	private static final int ACTIVITY_ID = 0;

	/**
	 * Rows currently shown, active entries first and paid ones after; formulateHtml also reads
	 * this list for the report rows.
	 */
	List<Map<String, Object>> mySortData;
	/**
	 * 0 shows active and paid rows, 1 only active, 2 only paid; onOptionsItemSelected resets it to
	 * 0 on every selection before the active or paid items set it again.
	 */
	private int SORT_ID = 0;

	/**
	 * Credit sums remaining balances of rows whose category starts with "Income" (borrowed), and
	 * debt sums all other rows (lent).
	 */
	double totalCredt = 0;
	double totalDebt = 0;
	
	private ExpenseDbAdapter mDbAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtil2.setThemeActionBar1(this, true);
		setTitle(getResources().getString(R.string.debt));
		
		setContentView(R.layout.debt_list);
		ExpenseUtil2.setupInsets(this);

		mDbAdapter = new ExpenseDbAdapter(this);
		
		// Default view: entries whose expense_tag has at least two hyphens, as a yyyy-MM-dd due
		// date does, and that belong to the debt account directly or through property3.
		orderBy = "expensed ASC";
		whereClause = "expense_tag LIKE '%-%-%' AND (account='$Debt' OR property3='$Debt')";
		
		// A caller can replace the filter with its own where clause; the ordering stays at its
		// default.
		if (getIntent().getStringExtra("whereClause") != null) {
			whereClause = getIntent().getStringExtra("whereClause");
		}
		
		createList();
	}

	/**
	 * Rebuilds the list from the current orderBy, whereClause and SORT_ID, recomputes both totals
	 * and rebinds the adapter, click handler and total labels.
	 */
	private void createList() {
		// Reset needed because this method runs again after each sort, filter, deletion or child
		// result; otherwise totals would keep adding up across rebuilds.
		totalCredt = 0;
		totalDebt = 0;
		
		List<Map<String, Object>> expenseLineItems = new ArrayList<Map<String, Object>>();
		ExpenseAccountActivities.retrieveAccountActivities(mDbAdapter, whereClause, expenseLineItems, false, orderBy);
		
		mySortData = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> paidList = new ArrayList<Map<String, Object>>();
		
		for (int i = 0; i < expenseLineItems.size(); i++) {
			Map<String, Object> map = expenseLineItems.get(i);
			
			// Transactions linked to an entry carry its rowId in expense_tag; retrieveBalance also
			// writes amount, paid and remaining back into this map.
			String expense_tag = "expense_tag='" + Util.strUtil(map.get("rowId")) + "'";
			double remainingAmt = retrieveBalance(mDbAdapter, expense_tag, map, (String)map.get("amount"));
			
			String category = Util.strUtil(map.get("category"));
			
			// A remaining balance of zero or below counts as settled, e.g. a lend of 100 repaid by
			// 100 leaves 0 and moves to the paid list.
			if (remainingAmt <= 0) {
				map.put("remaining", "" + remainingAmt);
				paidList.add(map);
			} else {
				mySortData.add(map);
			}
			
			// Totals take every row, active and paid, before the SORT_ID filter below, so the
			// Active and Paid filters leave the totals unchanged.
			if (category.startsWith("Income")) {
				totalCredt = ExpenseUtil.calcTotal(totalCredt, "" + remainingAmt);
			} else {
				totalDebt = ExpenseUtil.calcTotal(totalDebt, "" + remainingAmt);
			}
		}
		
		// The filter runs only after the totals are computed; with SORT_ID 2 the active list is
		// emptied and only paid rows are appended below.
		if (SORT_ID == 1) {
			paidList.clear();
		}
		
		if (SORT_ID == 2) {
			mySortData.clear();
		}
		
		// Paid rows go after active ones, so settled entries sit at the bottom, each group still
		// in orderBy order.
		for (int j = 0; j < paidList.size(); j++) {
			mySortData.add(paidList.get(j));
		}
			
		// Set list adapter
		ListView lv = (ListView)findViewById(R.id.listview);
		// A new adapter is created on every rebuild, and the click listener below is attached
		// again each time.
		lv.setAdapter(new DebtListAdapter( this, R.layout.budget_list_row, mySortData));
	
		
		// Listen on the listview
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
				// Get the item that was clicked
				@SuppressWarnings("rawtypes")
				final Map row = (Map) parent.getItemAtPosition(position);
				// property is shown in the dialog title next to the lend or borrow label.
				String property = (String)row.get("property");
				final String category = (String)row.get("category");
				int pay = R.string.receive;
				String str = getResources().getString(R.string.lend);
				// An Income category marks borrowed money, so the title says borrow and the third
				// option becomes pay debt instead of receive.
				if (category.startsWith("Income")) {
					str = getResources().getString(R.string.borrow);
					pay = R.string.pay_debt;
				}
				String strTitle = str + " " + property;
				// The option order must match the which values 0, 1 and 2 checked in the click
				// handler.
				final String[] options = {getResources().getString(R.string.view_transactions), getResources().getString(R.string.edit), getResources().getString(pay)};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
				builder.setTitle(strTitle).setItems(options, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// view
						if (which == 0) {
							Bundle bundle = new Bundle();
	    	        		Intent intent = new Intent(myApp, DebtTransactionList.class);
	    	        		bundle.putString("account", (String)row.get("account"));
	    	        		// The map keeps rowId as a string, so it is converted before being
	    	        		// passed as a long.
	    	        		bundle.putLong("rowId", Util.convertStrToInt((String) row.get("rowId")));
	    	        		intent.putExtras(bundle);
	    	    			// With request code ACTIVITY_ID, a RESULT_OK return rebuilds
	    	    			// the list.
	    	    			startActivityForResult(intent, ACTIVITY_ID);
						} 
						
						// edit
						if (which == 1) {
							Bundle bundle = new Bundle();
	    	        		Intent intent = new Intent(myApp, DebtAddEdit.class);
	    	        		bundle.putString("account", (String)row.get("account"));
	    	        		bundle.putString("property2", (String)row.get("property2"));
	    	        		bundle.putLong("rowId", Util.convertStrToInt((String) row.get("rowId")));
	    	        		bundle.putString("fromWhere", "Edit");
	    	        		// The action starts as lend and switches to borrow for Income entries,
	    	        		// matching the dialog title.
	    	        		bundle.putInt("action", R.string.lend);
	    	        		bundle.putString("dueDate", (String)row.get("tag"));
	    	        		
	    	        		if (category.startsWith("Income")) {
	    	        			bundle.putInt("action", R.string.borrow);
	    	        		}
	    	        		intent.putExtras(bundle);
	    	    			startActivityForResult(intent, ACTIVITY_ID);
						} 	
						
						// payback
						if (which == 2) {
							Bundle bundle = new Bundle();
	    	        		Intent intent = new Intent(myApp, DebtAddEdit.class);
	    	        		bundle.putString("account", (String)row.get("account"));
	    	        		// remaining was set by retrieveBalance during createList, so the
	    	        		// payment form starts with the outstanding balance.
	    	        		bundle.putString("remainingAmount", ExpenseUtil.convertToCurrency((String)row.get("remaining")));
	    	        		// The payment path passes the id as the string extra rowIdStr, while
	    	        		// view and edit pass a long under rowId.
	    	        		bundle.putString("rowIdStr", (String)row.get("rowId"));
	    	        		bundle.putString("dueDate", (String)row.get("tag"));
	    	        		bundle.putString("property", (String)row.get("property"));
	    	        		bundle.putString("fromWhere", "payment");
	    	        		bundle.putInt("action", R.string.pay_debt);
	    	        		
	    	        		// Repaying a lend is recorded with category Income, and paying a
	    	        		// borrow keeps the default. This matches retrieveBalance: for a lend,
	    	        		// Income rows count as paid, and for a borrow, non-Income rows do.
	    	        		if (!category.startsWith("Income")) {
	    	        			bundle.putString("category", "Income");
	    	        			bundle.putInt("action", R.string.receive);
	    	        		}
	    	        		intent.putExtras(bundle);
	    	    			startActivityForResult(intent, ACTIVITY_ID);
						} 	
					}
				}); 
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	
		TextView tv1 = (TextView)findViewById(R.id.creditTotal);
		TextView tv2 = (TextView)findViewById(R.id.debtTotal);
		TextView tv4 = (TextView)findViewById(R.id.balanceTotal);
		
		tv1.setText(Util.toCurrency(totalCredt));
		tv2.setText(Util.toCurrency(totalDebt));
		// Net is credit minus debt, e.g. credit 50 and debt 80 give -30, which is shown in red.
		tv4.setText(ExpenseUtil.convertToCurrencyWithMinus(totalCredt - totalDebt));
		
		if (totalCredt - totalDebt < 0) tv4.setTextColor(Constants.RED);
		if (totalCredt - totalDebt > 0) tv4.setTextColor(Constants.GREEN);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.debt_menu, menu);
		// Each sort item's title is built at runtime as the sort label followed by its criterion.
		menu.findItem(R.id.sort_by_lend).setTitle("" + getResources().getString(R.string.sort_by) + " " + getResources().getString(R.string.lend));
		menu.findItem(R.id.sort_by_borrow).setTitle("" + getResources().getString(R.string.sort_by) + " " + getResources().getString(R.string.borrow));
		menu.findItem(R.id.sort_by_payee).setTitle("" + getResources().getString(R.string.sort_by) + " " + getResources().getString(R.string.payee_payer));
		menu.findItem(R.id.sort_by_due_date).setTitle("" + getResources().getString(R.string.sort_by) + " " + getResources().getString(R.string.due_date));
		menu.findItem(R.id.sort_by_active).setTitle("" + getResources().getString(R.string.sort_by) + " " + getResources().getString(R.string.active));
		menu.findItem(R.id.sort_by_paid).setTitle("" + getResources().getString(R.string.sort_by) + " " + getResources().getString(R.string.paid));
		return true;
	}
	
	// Handles the action bar menu selections.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cleared first so that only the active and paid items below leave a filter in place.
		SORT_ID = 0;
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// Home is turned into a back key press, so it goes through onKeyDown and finishes with
			// RESULT_OK.
			dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			return true;
		}
		if (itemId == R.id.lend) {
	        Bundle bundle = new Bundle();
       		Intent intent = new Intent();
       		bundle.putString("account", "Debt");
       		bundle.putInt("action", R.string.lend);
       		intent.putExtras(bundle);
       		intent.setClass(myApp, DebtAddEdit.class);
       		startActivityForResult(intent, ACTIVITY_ID);
		} else if (itemId == R.id.borrow) {
	        Bundle bundle2 = new Bundle();
       		Intent intent2 = new Intent();
       		bundle2.putString("account", "Debt");
       		bundle2.putString("category", "Income");
       		bundle2.putInt("action", R.string.borrow);
       		intent2.putExtras(bundle2);
       		intent2.setClass(myApp, DebtAddEdit.class);
       		startActivityForResult(intent2, ACTIVITY_ID);
		} else if (itemId == R.id.sort_by_lend) {
			// The lend and borrow views narrow by category; like the payee and due-date sorts,
			// they replace any where clause that came in the intent.
			orderBy = "expensed ASC"; 
			whereClause = "category!='Income' AND expense_tag LIKE '%-%-%' AND (account='$Debt' OR property3='$Debt')";
			createList();
		} else if (itemId == R.id.sort_by_borrow) {
			orderBy = "expensed ASC"; 
			whereClause = "category='Income' AND expense_tag LIKE '%-%-%' AND (account='$Debt' OR property3='$Debt')";
			createList();
		} else if (itemId == R.id.sort_by_payee) {
			orderBy = "property ASC, category ASC";
			whereClause = "expense_tag LIKE '%-%-%' AND (account='$Debt' OR property3='$Debt')";
			createList();
		} else if (itemId == R.id.sort_by_due_date) {
			// Due dates stored as yyyy-MM-dd sort as plain strings, so DESC puts the latest due
			// date first.
			orderBy = "expense_tag DESC";
			whereClause = "expense_tag LIKE '%-%-%' AND (account='$Debt' OR property3='$Debt')";
			createList();
		} else if (itemId == R.id.sort_by_active) {
			// Active and paid keep the current ordering and filter and only change which group is
			// kept.
			SORT_ID = 1;
			createList();
		} else if (itemId == R.id.sort_by_paid) {
			SORT_ID = 2;
			createList();
		} else if (itemId == R.id.delete_all) {
			deleteTransactions();
		} else if (itemId == R.id.report) {
			sendEmail();
		} else if (itemId == R.id.search) {
       		Intent i = new Intent(myApp, DebtSearch.class);
			startActivity(i);
		}
		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);
		// Only a RESULT_OK return rebuilds the list; a cancelled child leaves it unchanged.
		if (requestCode == ACTIVITY_ID && RESULT_OK == resultCode) {
			createList();
		}
	}

	private void deleteTransactions() {
		DialogInterface.OnClickListener dialogOkListener = new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		// delete
	    		if (!mDbAdapter.isDbOpen()) mDbAdapter.open();
	    		// Removes every row whose account or property3 is the debt account, entries and
	    		// their linked transactions alike, whatever their expense_tag.
	    		boolean results = mDbAdapter.delete("DELETE from expense_report where account='$Debt' OR property3='$Debt'");
	    		
				if (results) {
					
					// The sync flag is set only after a successful delete, just before the list is
					// rebuilt empty.
					ExpenseUtil2.updateSyncFlag(myApp, true);
					Toast.makeText(myApp, R.string.delete_success_msg, Toast.LENGTH_LONG).show();
					createList();
				} else {
					Toast.makeText(myApp, R.string.delete_fail_msg, Toast.LENGTH_LONG).show();
				}
	    	}
	    };
		
		
		// Cancel gets no listener, so it only closes the dialog without deleting.
		DialogInterface.OnClickListener cancelListener = null;
		
	    // create dialog
	    AlertDialog mDeleteDialog = Util.createFileOpenDialog(myApp, 
	    		null,
	    		getResources().getString(R.string.alert), 
	    		android.R.drawable.ic_dialog_alert,
	    		getResources().getString(R.string.delete_transactions_msg),
	    		getResources().getString(R.string.ok), 
	    		dialogOkListener,
	    		getResources().getString(R.string.cancel), 
	    		cancelListener);
	    
	    // show dialog
	    mDeleteDialog.show();
	}
	
	/**
     * Computes the remaining balance of a debt entry and stores the
     * principal, paid and remaining amounts in the given row.
     * @param myDbAdapter database adapter
     * @param whereClause filter selecting the entry's transactions
     * @param row the debt entry
     * @param totalAmount the entry's original amount
     * @return the remaining balance
     */
	public static double retrieveBalance(ExpenseDbAdapter myDbAdapter, String whereClause, Map<String, Object> row, String totalAmount) {    	
    	// Both start at the entry's own amount: totalPrincipal gathers further lending or
    	// borrowing, and totalDebtCredit becomes the remaining balance.
    	double totalDebtCredit = Util.convertStrToDouble(totalAmount);
    	double totalPrincipal = Util.convertStrToDouble(totalAmount);
    	String category = Util.strUtil(row.get("category"));
    	
		// Opens on demand and always closes at the end, so a caller looping over rows, as
		// createList does, pays an open and close per entry.
		if (!myDbAdapter.isDbOpen()) myDbAdapter.open();
		Cursor cursor = myDbAdapter.fetchExpense(whereClause, "expensed ASC");
		
		int strCategory = -1;
		int amtIndex = -1;
		String tempAmount = null;
		String tempCategory = null;
		
		double totalPaid = 0;
		
		// With a null or empty cursor, paid stays 0 and both principal and remaining equal the
		// original amount.
		if (cursor != null && cursor.moveToFirst()) {
			amtIndex = cursor.getColumnIndex("amount");
			strCategory = cursor.getColumnIndex("category");
			
			do {
				tempAmount = cursor.getString(amtIndex);
				tempCategory = cursor.getString(strCategory);

					// Which rows count as payments depends on direction. For a lend of 100 with an
					// Income row of 30 and another lend row of 20, paid receives 30 and principal
					// 20. Remaining receives -30 and then +20.
					if (category.startsWith("Income")) {
						if (!"Income".equalsIgnoreCase(tempCategory)) {
							totalPaid = ExpenseUtil.calcTotal(totalPaid, tempAmount);
							totalDebtCredit = ExpenseUtil.calcTotal(totalDebtCredit, "-" + tempAmount);
						} else {
							totalPrincipal = ExpenseUtil.calcTotal(totalPrincipal, tempAmount);
							totalDebtCredit = ExpenseUtil.calcTotal(totalDebtCredit, tempAmount);
						}
					} else {
						if ("Income".equalsIgnoreCase(tempCategory)) {
							totalPaid = ExpenseUtil.calcTotal(totalPaid, tempAmount);
							totalDebtCredit = ExpenseUtil.calcTotal(totalDebtCredit, "-" + tempAmount);
						} else {
							totalPrincipal = ExpenseUtil.calcTotal(totalPrincipal, tempAmount);
							totalDebtCredit = ExpenseUtil.calcTotal(totalDebtCredit, tempAmount);
						}
					}
			} while (cursor.moveToNext());
		}
		
		// Values are stored as strings built from doubles, e.g. "70.0", which later callers parse
		// again.
		row.put("amount", totalPrincipal + "");
		row.put("paid", totalPaid + "");
		row.put("remaining", totalDebtCredit + "");
		
		if (cursor != null) cursor.close();
		// The adapter is closed even if the caller had opened it before calling.
		myDbAdapter.close();
		return totalDebtCredit;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
 	    if (keyCode == KeyEvent.KEYCODE_BACK) {
 	    	// Back always finishes this screen with RESULT_OK and an intent naming ExpenseManager.
 	    	setResult(RESULT_OK, new Intent(myApp, ExpenseManager.class));
			finish();
	    }
	    return false;
	}
    
    private void sendEmail() {
    	Resources res = myApp.getResources();
		StringBuffer subject = new StringBuffer();
		// The report body is HTML: a header line, the lend section, the borrow section, then
		// credit, debt and balance lines.
		StringBuffer messageBody = new StringBuffer().append("<head><title>Debt Report</title></head>");
		messageBody.append("<body style='font-family:arial;font-size:14px;'><p><b>" + res.getString(R.string.debt) + " " + res.getString(R.string.report) + ": " + Util.getCurrentTime(ExpenseManager.dateFormat) + "</b></p>");
		messageBody.append(formulateHtml(true)).append("<br>").append(formulateHtml(false));
		// Totals come from the last createList and cover all rows, while the sections use
		// mySortData, which the Active or Paid filter may have shortened.
		messageBody.append("<div>" + res.getString(R.string.credit) + ": <font color='#088A08'><b>" + Util.toCurrency(totalCredt) + "</b></font></div>");
		messageBody.append("<div>" + res.getString(R.string.debt) + ": <font color='#CC0000'><b>" + Util.toCurrency(totalDebt) + "</b></font></div>");
		
		double balanceAmt = totalCredt - totalDebt;
		if (balanceAmt >= 0) 
			messageBody.append("<div>" + res.getString(R.string.balance_label) + ": <font color='#088A08'><b>" + Util.toCurrency(balanceAmt) + "</b></font></div>");
		else
			messageBody.append("<div>" + res.getString(R.string.balance_label) + ": <font color='#CC0000'><b>" + Util.toCurrency(balanceAmt) + "</b></font></div>");
		
		messageBody.append("<p>Generated by Expense Manager by Ledgerleaf Studio</p></body>");
		
		// A timestamp keeps each report file name unique to the second.
		String now = Util.getCurrentDateTimeString("yyyy-MM-dd-HHmmss");
		String reportFilename = getResources().getString(R.string.app_name) + "-" + now + ".html";

		subject.append(getResources().getString(R.string.app_name) + ":" + reportFilename);
		Util.sendEmail(myApp, subject.toString(), getResources().getString(R.string.report_email_msg), messageBody.toString(), reportFilename);
	}
    
    /**
     * Builds one report section: a header table, one row per matching entry in mySortData, then a
     * totals row. isDebt true keeps lend rows and false keeps borrow rows.
     */
    private StringBuffer formulateHtml(boolean isDebt) { 
		StringBuffer html = new StringBuffer();
		Resources res = myApp.getResources();
		
		html.append("<hr><table cellpadding=0 cellspacing=0 style='border-collapse:collapse;font-family:arial;font-size:14px;' width=100%><tr>");
		html = Util.createColumn(html, true, res.getString(R.string.account), 2, "10%", "BLACK", "center");
		html = Util.createColumn(html, true, res.getString(R.string.date), 2, "7%", "BLACK", "center");
		html = Util.createColumn(html, true, res.getString(R.string.amount), 2, "7%", "BLACK", "center");
		html = Util.createColumn(html, true, res.getString(R.string.paid), 2, "7%", "BLACK", "center");
		html = Util.createColumn(html, true, res.getString(R.string.remaining), 2, "7%", "BLACK", "center");
		html = Util.createColumn(html, true, res.getString(R.string.due_date), 2, "7%", "BLACK", "center");
		html = Util.createColumn(html, true, res.getString(R.string.overdue), 2, "10%", "BLACK", "center");
		html = Util.createColumn(html, true, res.getString(R.string.category), 2, "7%", "BLACK", "center");
		html = Util.createColumn(html, true, res.getString(R.string.payee_payer), 2, "7%", "BLACK", "center");
		html = Util.createColumn(html, true, res.getString(R.string.description), 2, "10%", "BLACK", "center");
		html.append("</tr></table><hr>");
		html.append("<table cellpadding=3 cellspacing=0 style='border-collapse:collapse;font-family:arial;font-size:14px;' width=100%>");
    
		int count = 0;
		String amount = "";
		String dueDate = "";
		String category = "";
		String categoryLabel = "";
		String bgColor;
		double showTotalAmt = 0;
		double showTotalPaid = 0;
		double showTotalBalance = 0;
		double showTotalOverdue = 0;
		
		for (int i = 0; i < mySortData.size(); i++) {
			Map<String, Object> map = mySortData.get(i);
			amount = (String) map.get("amount");
			
			// due date
			dueDate = Util.utlStr((String) map.get("tag"));
			
			// amount paid
			double paidAmt = Util.convertStrToDouble((String) map.get("paid"));
			
			// skip entries that belong to the other section
			category = (String) map.get("category");
			// A null category passes both checks, so such a row appears in both the lend and the
			// borrow section.
			if (isDebt && category != null && category.startsWith("Income")) { 
				continue;
			}
				
			if (!isDebt && category != null && !category.startsWith("Income")) { 
				continue;
			}
			count++;
			
			if (category != null && category.startsWith("Income")) {
				categoryLabel = res.getString(R.string.borrow);
				// Paid is shown negated for borrow rows, e.g. 30 paid appears as -30 and adds -30
				// to the section total.
				paidAmt = -paidAmt;
			} else {
				categoryLabel =  res.getString(R.string.lend);
			}
			
			// amount remaining
			double balanceAmt = Util.convertStrToDouble((String)map.get("remaining"));
			
			// due date
			long dueDateLong = ExpenseUtil.covertDateStrTolong(dueDate, "yyyy-MM-dd", Locale.US);
			// Comparing against the start of today means an entry due today is not yet overdue;
			// once past due, the whole remaining balance counts as overdue.
			long currentTimeLong = Util.getStartOfDayLong(Calendar.getInstance());
			
			// overdue
			double overdueAmt = 0;
			if (currentTimeLong > dueDateLong) {
				overdueAmt = balanceAmt;
			}
			
			// background color
			bgColor = "#FFFFFF";
			// True for even i, giving alternating shading; i counts every row in mySortData,
			// skipped ones included, so stripes within a section can repeat.
			if (i/2 * 2 == i) bgColor = "#FCF6CF";
			// The overdue colour overrides the stripe colour.
			if (overdueAmt > 0) bgColor = "#FF00000";
			
			// print rows data
			html.append("<tr bgcolor=" + bgColor + " align=center>");
			html = Util.createColumn(html, false, (String)map.get("account"), 2, "10%", "BLACK", "center");
			html = Util.createColumn(html, false, Util.utlStr((String)map.get("date")), 2, "7%", "BLACK", "center");
			html = Util.createColumn(html, false, amount + "&nbsp;&nbsp;&nbsp;", 2, "7%", "BLACK", "right");
			html = Util.createColumn(html, false, ExpenseUtil.convertToCurrencyWithMinus("" + paidAmt) + "&nbsp;&nbsp;&nbsp;", 2, "7%", "BLACK", "right");
			html = Util.createColumn(html, false, ExpenseUtil.convertToCurrencyWithMinus("" + balanceAmt) + "&nbsp;&nbsp;&nbsp;", 2, "7%", "BLACK", "right");
			html = Util.createColumn(html, false, dueDate, 2, "7%", "BLACK", "center");
			html = Util.createColumn(html, false, ExpenseUtil.convertToCurrencyWithMinus("" + overdueAmt) + "&nbsp;&nbsp;&nbsp;", 2, "10%", "BLACK", "right");
			html = Util.createColumn(html, false, categoryLabel, 2, "7%", "BLACK", "center");
			html = Util.createColumn(html, false, Util.utlStr((String)map.get("property")), 2, "7%", "BLACK", "center");
			html = Util.createColumn(html, false, Util.utlStr((String)map.get("description")), 2, "10%", "BLACK", "center");
			html.append("</tr>");
			
			// The amount total uses the stored amount string, while the paid total uses the
			// sign-adjusted value shown in the row.
			showTotalAmt = ExpenseUtil.calcTotal(showTotalAmt, (String)map.get("amount"));
			showTotalPaid = ExpenseUtil.calcTotal(showTotalPaid, "" + paidAmt);
			showTotalBalance = ExpenseUtil.calcTotal(showTotalBalance, "" + balanceAmt);
			showTotalOverdue = ExpenseUtil.calcTotal(showTotalOverdue, "" + overdueAmt);
		}
		
		// total
    	html.append("</table>");
    	
    	html.append("<table bgcolor=#A4D1FF cellpadding=3 cellspacing=0 style='border-collapse:collapse;font-family:arial;font-size:14px;' width=100%><tr>");
		html = Util.createColumn(html, true, "", 2, "10%", "BLACK", "center");
		html = Util.createColumn(html, true, "Total", 2, "7%", "BLACK", "center");
		html = Util.createColumn(html, true, ExpenseUtil.convertToCurrencyWithMinus(showTotalAmt) + "&nbsp;&nbsp;&nbsp;", 2, "7%", "BLACK", "right");
		html = Util.createColumn(html, true, ExpenseUtil.convertToCurrencyWithMinus(showTotalPaid) + "&nbsp;&nbsp;&nbsp;", 2, "7%", "BLACK", "right");
		html = Util.createColumn(html, true, ExpenseUtil.convertToCurrencyWithMinus(showTotalBalance) + "&nbsp;&nbsp;&nbsp;", 2, "7%", "BLACK", "right");
		html = Util.createColumn(html, true, "", 2, "7%", "BLACK", "center");
		html = Util.createColumn(html, true, ExpenseUtil.convertToCurrencyWithMinus(showTotalOverdue) + "&nbsp;&nbsp;&nbsp;", 2, "10%", "BLACK", "right");
		html = Util.createColumn(html, true, "", 2, "7%", "BLACK", "center");
		html = Util.createColumn(html, true, "", 2, "7%", "BLACK", "center");
		html = Util.createColumn(html, true, "", 2, "10%", "BLACK", "center");
		html.append("</tr>").append("</tr></table><br>");
		
		// A section with no matching rows returns an empty buffer, so the report leaves it out
		// entirely.
		if (count == 0) html = new StringBuffer();
		return html;
	}
}
