/*
 * Shows one account's transactions for a chosen date range, with the balance before the range, the
 * balance at its end, their difference, and subtotals for the first three configured statuses. The
 * action-bar list and the custom date dialog both set whereClause, startWhereClause,
 * endWhereClause and the two date labels, and then call createList, which rebuilds the rows and
 * every balance from those fields. Row buttons add row ids to selectedList, which the delete
 * action and the bulk status update use as their target. The edit, delete, status-update and note
 * actions either open other screens or write to the expense_report table and then rebuild the
 * list.
 */
package com.garvador;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The filter strings are shared instance state: every range choice rewrites them together, and
 * createList reads them all, so they must be set before createList runs.
 */
public class ExpenseAccountActivitiesBalance extends AppCompatActivity {
	/**
	 * Replaced in onCreate by the "account" extra and later by the account picker, which may set
	 * it to a comma-joined list or to "All".
	 */
	private String account = "Personal Expense";
	private Context myApp = this;
	/**
	 * Static, so it is shared by all instances of this screen; its text is the comma-separated
	 * account list that every generated filter is built from.
	 */
	private static TextView mAccountDisplay;
	private ExpenseDbAdapter mDbAdapter;
	private ListView listview;
	/**
	 * Row maps from the last createList call; context-menu positions index straight into this
	 * list.
	 */
	private List<Map<String, Object>> myData;
	/**
	 * Request code for the row editor; onActivityResult sends any code other than DEFAULT_ID and
	 * CUSTOM_VIEW_ID down the path that restores the scroll position.
	 */
	private static final int ACTIVITY_EDIT=0;
	/**
	 * Options-menu id for the bulk delete item, which is visible only while selectedList is
	 * non-empty.
	 */
	private static final int DELETE_ID = Menu.NONE + 6;
	/**
	 * DEFAULT_ID and CUSTOM_VIEW_ID are request codes that onActivityResult checks so it can put
	 * the row count in the title after a rebuild.
	 */
	private static final int DEFAULT_ID = Menu.NONE + 14;
	private static final int CUSTOM_VIEW_ID = Menu.NONE + 3;
	/**
	 * Static count of rows loaded by the most recent createList call, used to write "(n)" into the
	 * title after a list rebuild.
	 */
	static int counter;
	/**
	 * Loaded from the "transaction_time" preference each time createList runs.
	 */
	public static boolean isDisplayTransactionTime = false;
	RelativeLayout dateRangeLayout;
	/**
	 * Set together by getWhereClause and the date dialog: the range's first-day and last-day
	 * labels, the filter for rows before the range, and the filter for rows up to its end.
	 */
	String startDateStr, endDateStr, startWhereClause, endWhereClause;
	/**
	 * Created by updateInputView and read by createUpdateDialog's OK handler, so the dialog view
	 * has to be built before OK can be pressed.
	 */
	Spinner updateSpinner;
	
	private String whereClause = "", activityDesc = "";
	/**
	 * Static sort order handed to the row query; onCreate resets it to ascending date on each
	 * launch.
	 */
	private static String orderBy = "expensed ASC";
	/**
	 * Row ids (as strings) picked with the row date buttons; bulk delete and the bulk status
	 * update act on these ids instead of the current filter.
	 */
	private ArrayList<String> selectedList = new ArrayList<String>();
	MenuItem deleteItem;
	/**
	 * Title received from the caller or from preferences; restored when the selection becomes
	 * empty or a bulk update completes.
	 */
	String title = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme and action bar are applied before setContentView so that the inflated layout
		// uses them.
		ExpenseUtil2.setThemeActionBar1(this, true);
		
		mDbAdapter = new ExpenseDbAdapter(this);
		
		setContentView(R.layout.expense_activities_balance);
		ExpenseUtil2.setupInsets(this);

		listview = (ListView) findViewById(R.id.listview);
		// Registering the list makes a long press call onCreateContextMenu, which builds the
		// per-row actions.
		registerForContextMenu(listview);
		
		dateRangeLayout = (RelativeLayout)findViewById(R.id.dateRangeLayout);
		// Tapping the visible custom-range bar reopens the date-range dialog with the dates saved
		// last time.
		dateRangeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				createDateRange();
			}
		});
		
		account = this.getIntent().getStringExtra("account");
		title = this.getIntent().getStringExtra("title");
		orderBy = "expensed ASC";

		activityDesc = account + " - " + "All transactions: ";
		// A caller can pass a ready-made filter; it is used until the first navigation callback
		// replaces it with a range filter.
		whereClause = getIntent().getStringExtra("whereClause");

		// With no filter from the caller, the account's stored default filter is used, and the
		// title comes from the "<account>_activityDesc" preference, which is null when it was
		// never saved.
		if(whereClause == null || "".equals(whereClause)) {
			whereClause = "account='"+account + "' and expensed<=" + Util.getEndOfDayLong();
			if("All".equals(account)) {
				whereClause = "expensed<=" +  Util.getEndOfDayLong();
			}

			whereClause = ExpenseActivitiesDefault.getDefaultWhereClause(myApp, account);
			SharedPreferences settings2 = getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
			title = settings2.getString(account + "_activityDesc", null);
		}

		mAccountDisplay = (TextView) findViewById(R.id.expenseAccount);
		mAccountDisplay.setText(account);

		RelativeLayout myAccountLayout = (RelativeLayout)findViewById(R.id.accountLayout);
		// Reads every configured account name as one comma-joined string, falling back to
		// "Personal Expense"; for the "All" account the display shows that whole list, so range
		// filters then cover every account.
		final String myAccountNames = ExpenseUtil2.getValue(myApp, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");
		if("All".equals(account)){mAccountDisplay.setText(myAccountNames);};
		// The picker only changes the display and the account field; the new accounts take effect
		// at the next range selection, because getWhereClause reads the display text.
		myAccountLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String[] items = myAccountNames.split(",");
				select(items, mAccountDisplay);
			}
		});

		// The date-range names come from a comma-separated resource, and a "select date range"
		// entry is appended last, so its index is always itemList.size()-1.
		String[] periodicList = getResources().getString(R.string.date_range).split(",");
		
		final ArrayList<String> itemList = new ArrayList<String>(Arrays.asList(periodicList)); 
		itemList.add(getResources().getString(R.string.select_date_range));

		// The initial navigation index is the account name's position in the range list, which is
		// -1 when the name is not one of the range entries.
		int index = itemList.indexOf(account);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_actionbar_item, itemList);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

		ActionBar.OnNavigationListener onNavigationListener = new ActionBar.OnNavigationListener() {
			// Positions 0 to 9 map to the fixed ranges in getWhereClause, and the appended last
			// entry opens the custom-range dialog instead; a fixed range hides the custom-range
			// bar because its dates no longer apply.
			public boolean onNavigationItemSelected(int position, long itemId) {
				
				if(position == itemList.size()-1) {
					createDateRange();
				}else {
					dateRangeLayout.setVisibility(View.GONE);
					whereClause = getWhereClause(position);
					createList();
				}
				return true;
			}
		};

		// List navigation takes the place of the title, and the navigation callback is the only
		// path in onCreate that fills the list, so rows and balances come from whichever range it
		// selects.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setListNavigationCallbacks(adapter, onNavigationListener);
		getSupportActionBar().setSelectedNavigationItem(index);
	}

	/**
	 * Rebuilds the rows and all balance figures from the current filter fields; each action that
	 * changes data or filters calls it, and it reattaches the adapter and the item-click listener
	 * every time.
	 */
	private void createList(){
		SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
		isDisplayTransactionTime = settings.getBoolean("transaction_time", false);

		myData = new ArrayList<Map<String, Object>>();
		
		// Rows are loaded into a fresh list on each call, so myData and the adapter always match
		// what the last query returned.
		ExpenseAccountActivities.retrieveAccountActivities(mDbAdapter, whereClause, (ArrayList<Map<String, Object>>) myData, false, orderBy);
		counter = myData.size();

		
		// Each key in the string array feeds the view id at the same index, from dateWithDay into
		// text1 through fulldescription into text9.
		ColorAlternatvieActivitiesAdapter1 adapter = new ColorAlternatvieActivitiesAdapter1(this, myData, R.layout.expense_activities_row,
			new String[] { "dateWithDay", "income", "expense", "subTotal", "property", "paymentMethod_referenceNumber", "category", "status", "fulldescription"},
			new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6, R.id.text7, R.id.text8, R.id.text9});
		
		listview.setAdapter(adapter);
		
		// An empty result shows an alert, but the adapter stays attached so the list is cleared
		// and the balances below are still computed.
		if(adapter.getCount() == 0) {
			Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert,
					getResources().getString(R.string.transaction_not_found), getResources().getString(R.string.ok), null, null, null).show();
		}
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows with "/mi" or "/km" in the payment method open the mileage editor; all
				// other rows open the general transaction editor, and both receive the row's
				// fields in the bundle.
				Map<String, Object> map = (Map<String, Object>)parent.getItemAtPosition(position);
				
				Bundle bundle = new Bundle();
				
				Intent intent = new Intent(myApp, ExpenseNewTransaction.class);
				String paymentMethod = (String)map.get("paymentMethod");
				if(paymentMethod.indexOf("/mi") != -1 || paymentMethod.indexOf("/km") != -1) {
					intent = new Intent(myApp, ExpenseMileageNewEdit.class);
				}
				bundle.putLong("rowId", new Long((String)map.get("rowId")));
				bundle.putString("date", (String)map.get("date"));
				bundle.putString("category", (String)map.get("category"));

				bundle.putString("account", (String)map.get("account"));
				bundle.putString("amount", (String)map.get("amount"));
				bundle.putString("description", (String)map.get("description"));

				bundle.putString("paymentMethod", (String)map.get("paymentMethod"));
				bundle.putString("referenceNumber", (String)map.get("referenceNumber"));
				bundle.putString("property", (String)map.get("property"));
				bundle.putString("status", (String)map.get("status"));
				bundle.putString("property2", (String)map.get("property2"));
				bundle.putString("tag", (String)map.get("tag"));
				bundle.putString("fromWhere", "EditActivity");
				// The first visible position goes out with the edit, and onActivityResult reads
				// the "position" extra back to restore the scroll.
				bundle.putInt("position", listview.getFirstVisiblePosition());
				
				intent.putExtras(bundle);
				startActivityForResult(intent, ACTIVITY_EDIT);
			}
		});
		
		TextView startBalanceLabel = (TextView)findViewById(R.id.startBalanceLabel);
		TextView endBalanceLabel = (TextView)findViewById(R.id.endBalanceLabel);
		TextView netBalanceLabel = (TextView)findViewById(R.id.netBalanceLabel);
		
		String balance = getResources().getString(R.string.balance);
		// In the "All" range startDateStr is empty, so the start label is just the balance word
		// with no date in brackets.
		startBalanceLabel.setText("".equals(startDateStr)?balance:getResources().getString(R.string.balance) + " (" + startDateStr + ")");
		endBalanceLabel.setText(getResources().getString(R.string.balance) + " (" + endDateStr + ")");
		netBalanceLabel.setText(getResources().getString(R.string.amount));

		//---- create report ---//
		TextView startBalanceTV = (TextView)findViewById(R.id.startBalance);
		// The starting balance sums everything before the range and the ending balance sums
		// everything up to its end, so their difference is the net change inside the range; for
		// example a start of 100.00 and an end of 250.00 shows a net of 150.00.
		TextView endBalanceTV = (TextView)findViewById(R.id.endBalance);
		TextView netBalanceTV = (TextView)findViewById(R.id.netBalance);
		
		// A currency-rate map is passed to the balance queries only when the account value names
		// several accounts; for a single account null is passed.
		HashMap<String, String> allRetrieveCurrencyRate = ExpenseUtil2.isMultipleAccounts(account)?ExpenseManager.allRetrieveCurrencyRate:null;

		
		String startStr = ExpenseUtil2.retrieveBalance(mDbAdapter, startWhereClause, allRetrieveCurrencyRate);
		String endStr = ExpenseUtil2.retrieveBalance(mDbAdapter, endWhereClause, allRetrieveCurrencyRate);
		double df = Util.convertStrToDouble(endStr)-Util.convertStrToDouble(startStr);
		
		startBalanceTV.setText(startStr);
		endBalanceTV.setText(endStr);
		netBalanceTV.setText(ExpenseUtil.convertToCurrencyWithMinus(df));
		
		// Positive values get the fixed green color and negative ones Constants.RED; a zero keeps
		// the view's existing color, which may be left over from an earlier build.
		if(Util.convertStrToDouble(startStr) > 0)startBalanceTV.setTextColor(0xFF088A08);
		if(Util.convertStrToDouble(startStr) < 0)startBalanceTV.setTextColor(Constants.RED);
		if(Util.convertStrToDouble(endStr) > 0)endBalanceTV.setTextColor(0xFF088A08);
		if(Util.convertStrToDouble(endStr) < 0)endBalanceTV.setTextColor(Constants.RED);
		if(df > 0)netBalanceTV.setTextColor(0xFF088A08);
		if(df < 0)netBalanceTV.setTextColor(Constants.RED);

		
		// Subtotals are shown for at most the first three statuses in the configured
		// comma-separated list, each as the current filter narrowed to that status; for example a
		// list "Cleared,Pending,Void" fills all three slots.
		String[] statusArray = ExpenseUtil2.getValue(myApp, mDbAdapter, "TRANSACTION_STATUS_KEY", getResources().getString(R.string.status_list)).split(",");
		if(statusArray.length > 0) {
			String str = whereClause + " and status='" + statusArray[0] + "'";
			String s = ExpenseUtil2.retrieveBalance(mDbAdapter, str, allRetrieveCurrencyRate);
			TextView statusLabel = (TextView)findViewById(R.id.statusLabel1);
			TextView statusTV = (TextView)findViewById(R.id.statusBalance1);
			statusLabel.setText(statusArray[0]);
			statusTV.setText(s);
			
			if(Util.convertStrToDouble(s) > 0)statusTV.setTextColor(0xFF088A08);
			if(Util.convertStrToDouble(s) < 0)statusTV.setTextColor(Constants.RED);
		}
		
		// Same as the first slot, for the second configured status.
		if(statusArray.length > 1) {
			String str = whereClause + " and status='" + statusArray[1] + "'";
			String s = ExpenseUtil2.retrieveBalance(mDbAdapter, str, allRetrieveCurrencyRate);
			TextView statusLabel = (TextView)findViewById(R.id.statusLabel2);
			TextView statusTV = (TextView)findViewById(R.id.statusBalance2);
			statusLabel.setText(statusArray[1]);
			statusTV.setText(s);
			
			if(Util.convertStrToDouble(s) > 0)statusTV.setTextColor(0xFF088A08);
			if(Util.convertStrToDouble(s) < 0)statusTV.setTextColor(Constants.RED);
		}

		// Same as the first slot, for the third configured status; any later statuses in the list
		// get no subtotal.
		if(statusArray.length > 2) {
			String str = whereClause + " and status='" + statusArray[2] + "'";
			String s = ExpenseUtil2.retrieveBalance(mDbAdapter, str, allRetrieveCurrencyRate);
			TextView statusLabel = (TextView)findViewById(R.id.statusLabel3);
			TextView statusTV = (TextView)findViewById(R.id.statusBalance3);
			statusLabel.setText(statusArray[2]);
			statusTV.setText(s);
			
			if(Util.convertStrToDouble(s) > 0)statusTV.setTextColor(0xFF088A08);
			if(Util.convertStrToDouble(s) < 0)statusTV.setTextColor(Constants.RED);
		}
	}
	
	/**
	 * Builds the filter for a range index and also sets startDateStr, endDateStr, startWhereClause
	 * and endWhereClause as side effects; an index outside 0 to 9 returns whereClause unchanged
	 * and leaves those fields as they were.
	 */
	private String getWhereClause(int position) {
		// The accounts come from the display text, run through processStr to form the IN list, so
		// every range covers exactly the accounts currently shown.
		String other = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") ";
		if(position == 0) { //This month
			Calendar cal = Calendar.getInstance();

			// Months begin on ExpenseManager.firstDayOfMonth; with a first day of 15 and today the
			// 10th, the current period is last month's 15th up to this month's 15th, which is an
			// exclusive end.
			if(cal.get(Calendar.DAY_OF_MONTH) < ExpenseManager.firstDayOfMonth) {
				cal.add(Calendar.MONTH, -1);
			}
			cal.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
			long dateLong = Util.getStartOfDayLong(cal);
			cal.add(Calendar.MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			
			long dateLong1 = cal.getTimeInMillis();
			whereClause = other + " and expensed>=" + dateLong + " and expensed<" + (dateLong1);
			startDateStr = ExpenseUtil.covertDateLongToStr(dateLong, ExpenseManager.dateFormat);
			// Taking 1001 ms off the exclusive end gives a moment just before the next period, so
			// the end label shows the last day inside the range rather than the first day of the
			// next one.
			endDateStr = ExpenseUtil.covertDateLongToStr(dateLong1-1001, ExpenseManager.dateFormat);
			// startWhereClause counts everything before the range, and endWhereClause counts
			// everything before the exclusive end.
			startWhereClause = other + " and expensed<" + dateLong;
			endWhereClause = other + " and expensed<" + dateLong1;
		}
		if(position == 1) { //Last Month
			Calendar cal = Calendar.getInstance();
			// The current period starts this month or last month, depending on whether today is
			// before firstDayOfMonth, so the previous period goes back one more month; with a
			// first day of 15 and today the 10th it covers two months ago on the 15th up to last
			// month's 15th.
			if(cal.get(Calendar.DAY_OF_MONTH) < ExpenseManager.firstDayOfMonth) {
				cal.add(Calendar.MONTH, -2);
			}else {
				cal.add(Calendar.MONTH, -1);
			}
			cal.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
			long dateLong = Util.getStartOfDayLong(cal);
			cal.add(Calendar.MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			
			long dateLong1 = cal.getTimeInMillis();
			whereClause = other + " and expensed>=" + dateLong + " and expensed<" + (dateLong1);
			startDateStr = ExpenseUtil.covertDateLongToStr(dateLong, ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(dateLong1-1001, ExpenseManager.dateFormat);
			startWhereClause = other + " and expensed<" + dateLong;
			endWhereClause = other + " and expensed<" + dateLong1;
		}
		if(position == 2) { //Next Month
			Calendar cal = Calendar.getInstance();

			// The next period starts after the current one; with a first day of 15 and today the
			// 10th, adding zero months gives this month's 15th up to next month's 15th, and on or
			// after the 15th it moves one month ahead.
			if(cal.get(Calendar.DAY_OF_MONTH) < ExpenseManager.firstDayOfMonth) {
				cal.add(Calendar.MONTH, 0);
			}else {
				cal.add(Calendar.MONTH, 1);
			}
			cal.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
			long dateLong = Util.getStartOfDayLong(cal);
			cal.add(Calendar.MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			
			long dateLong1 = cal.getTimeInMillis();
			whereClause = other + " and expensed>=" + dateLong + " and expensed<" + (dateLong1);
			startDateStr = ExpenseUtil.covertDateLongToStr(dateLong, ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(dateLong1-1001, ExpenseManager.dateFormat);
			startWhereClause = other + " and expensed<" + dateLong;
			endWhereClause = other + " and expensed<" + dateLong1;
		}
		if(position == 3) { //YTD
			// Year-to-date runs from January 1 at the start of the day through the end of today,
			// with an inclusive end.
			Calendar cal4 = Calendar.getInstance();
			cal4.set(Calendar.DAY_OF_YEAR, 1);
			whereClause = other + " and expensed>=" + Util.getStartOfDayLong(cal4) + " and expensed<=" + Util.getEndOfDayLong();
			startDateStr = ExpenseUtil.covertDateLongToStr(Util.getStartOfDayLong(cal4), ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(Util.getEndOfDayLong(), ExpenseManager.dateFormat);
			startWhereClause = other + " and expensed<" + Util.getStartOfDayLong(cal4);
			endWhereClause = other + " and expensed<=" + Util.getEndOfDayLong();
		}
		if(position == 4) {
			// Positions 4 to 7 each cover a trailing window of 7, 30, 60 or 90 days back from
			// today, through the end of today; for example the 30-day window on March 31 starts at
			// the start of March 1.
			Calendar cal3 = Calendar.getInstance();
			cal3.add(Calendar.DAY_OF_YEAR, -7);
			whereClause = other + " and expensed>=" + Util.getStartOfDayLong(cal3) + " and expensed<=" + Util.getEndOfDayLong();
			startDateStr = ExpenseUtil.covertDateLongToStr(Util.getStartOfDayLong(cal3), ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(Util.getEndOfDayLong(), ExpenseManager.dateFormat);
			startWhereClause = other + " and expensed<" + Util.getStartOfDayLong(cal3);
			endWhereClause = other + " and expensed<=" + Util.getEndOfDayLong();
		}
		if(position == 5) {
			Calendar cal3 = Calendar.getInstance();
			cal3.add(Calendar.DAY_OF_YEAR, -30);
			whereClause = other + " and expensed>=" + Util.getStartOfDayLong(cal3) + " and expensed<=" + Util.getEndOfDayLong();
			startDateStr = ExpenseUtil.covertDateLongToStr(Util.getStartOfDayLong(cal3), ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(Util.getEndOfDayLong(), ExpenseManager.dateFormat);
			startWhereClause = other + " and expensed<" + Util.getStartOfDayLong(cal3);
			endWhereClause = other + " and expensed<=" + Util.getEndOfDayLong();
		}
		if(position == 6) {
			Calendar cal3 = Calendar.getInstance();
			cal3.add(Calendar.DAY_OF_YEAR, -60);
			whereClause = other + " and expensed>=" + Util.getStartOfDayLong(cal3) + " and expensed<=" + Util.getEndOfDayLong();
			startDateStr = ExpenseUtil.covertDateLongToStr(Util.getStartOfDayLong(cal3), ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(Util.getEndOfDayLong(), ExpenseManager.dateFormat);
			startWhereClause = other + " and expensed<" + Util.getStartOfDayLong(cal3);
			endWhereClause = other + " and expensed<=" + Util.getEndOfDayLong();	
		}
		if(position == 7) {
			Calendar cal3 = Calendar.getInstance();
			cal3.add(Calendar.DAY_OF_YEAR, -90);
			whereClause = other + " and expensed>=" + Util.getStartOfDayLong(cal3) + " and expensed<=" + Util.getEndOfDayLong();
			startDateStr = ExpenseUtil.covertDateLongToStr(Util.getStartOfDayLong(cal3), ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(Util.getEndOfDayLong(), ExpenseManager.dateFormat);
			startWhereClause = other + " and expensed<" + Util.getStartOfDayLong(cal3);
			endWhereClause = other + " and expensed<=" + Util.getEndOfDayLong();	
		}
		if(position == 8) { //Last year
			Calendar cal = Calendar.getInstance();

			// The previous year starts on January firstDayOfMonth and ends, exclusively, on the
			// same date one year later; 1000 ms are taken off that end for the label.
			cal.add(Calendar.YEAR, -1);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
			long dateLong = Util.getStartOfDayLong(cal);
			cal.add(Calendar.YEAR, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			
			long dateLong1 = cal.getTimeInMillis();
			whereClause = other + " and expensed>=" + dateLong + " and expensed<" + (dateLong1);
			startDateStr = ExpenseUtil.covertDateLongToStr(dateLong, ExpenseManager.dateFormat);
			endDateStr = ExpenseUtil.covertDateLongToStr(dateLong1-1000, ExpenseManager.dateFormat);
			startWhereClause = other + " and expensed<" + dateLong;
			endWhereClause = other + " and expensed<" + dateLong1;
		}
		if(position == 9) { //All
			// No date bound: the range filter is just the account list, and the start query only
			// matches rows with a negative expensed value, so the starting balance covers rows
			// dated before the epoch.
			whereClause = other;
			startDateStr = "";
			endDateStr = ExpenseUtil.covertDateLongToStr(Util.getEndOfDayLong(), ExpenseManager.dateFormat);
			startWhereClause = other + " and expensed< 0";
			endWhereClause = other + " and expensed<=" + Util.getEndOfDayLong();
		}
		return whereClause;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The bulk delete item is added hidden when nothing is selected; the row buttons and the
		// delete and update handlers toggle it through the deleteItem field.
		deleteItem = menu.add(0, DELETE_ID, 0, R.string.delete);
		deleteItem.setIcon(R.drawable.ic_action_discard).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if(selectedList.size() == 0) deleteItem.setVisible(false);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_balance_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The bulk delete item is checked before the switch because DELETE_ID is a plain code and
		// not a menu resource id.
		if(item.getItemId() == DELETE_ID) {
			deleteMultiTransactions();	
			return true;
		}
		
		switch(item.getItemId()) {
			case android.R.id.home:
			      // Home sends a synthetic back key down event, which reaches onKeyDown and
			      // returns the account to the caller.
			      dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			      return true;
			case R.id.status:
			      // Replaces the list with per-status totals for the account; tapping a total
			      // opens that status's transactions on a separate screen.
			      setTitle(account + ": "+getResources().getString(R.string.status));
				createItemList("status");
				return true;
			case R.id.update:
				String thisTitle = item.getTitle().toString();
				String[] stringArray = ExpenseUtil2.getValue(myApp, mDbAdapter, "TRANSACTION_STATUS_KEY", getResources().getString(R.string.status_list)).split(",");
				
				// The bulk status update acts on the selected rows when any are picked, and on
				// every row matching the current filter otherwise.
				String where = whereClause;
				if(selectedList.size() > 0) {
					String attrId = Util.arrayToString(selectedList.toArray(new String[selectedList.size()]), ",");
					where = "_id in ("+ExpenseUtil2.processStr(attrId)+")";
				}
				
				createUpdateDialog("status", thisTitle, stringArray, where);
				return true;
			case R.id.exportImport:
				// The export screen receives the current account and filter, so it works on the
				// rows on display.
				Intent intent1 = new Intent(myApp, ExpenseExport.class);
				Bundle bundle1 = new Bundle();
				bundle1.putString("account", account);
				bundle1.putString("whereClause", whereClause);
				intent1.putExtras(bundle1);
				startActivity(intent1);
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Extras returned by the child screen can replace the account, filter and description
		// before the list is rebuilt; with no extras, position stays 0.
		super.onActivityResult(requestCode, resultCode, intent);
		Bundle bundle;
		int position = 0;
		if(intent!=null && (bundle=intent.getExtras())!=null) {
			account = bundle.getString("account");
			if(bundle.getString("whereClause") != null) {
				whereClause = bundle.getString("whereClause");
			}
			activityDesc = bundle.getString("activityDesc");
			position = bundle.getInt("position");
		}
		
		if(RESULT_OK == resultCode) {
			// Every OK result rebuilds the list; for default or custom-view results the title gets
			// the new count, and for others, such as a finished edit, the list scrolls back to the
			// position the child returned.
			if(requestCode == CUSTOM_VIEW_ID || requestCode == DEFAULT_ID) {
				createList();
				setTitle(activityDesc + " ("+counter+")");
			}else {
				createList();
				setListviewSelection(listview, position);
			}
		}
	}
	
	/**
	 * Deletes every row that matches the current filter after confirmation, then resets the filter
	 * to all of the account's rows, doubling any apostrophes in the account name for the SQL
	 * literal.
	 */
	private void deleteTransactions() {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String sql = "DELETE from " + "expense_report" + " where " + whereClause;
				if(delete(sql)) {
					// The sync flag is set after each successful delete, in this and the other
					// delete and update paths.
					ExpenseUtil2.updateSyncFlag(myApp, true);
					Toast.makeText(myApp, R.string.delete_success_msg, Toast.LENGTH_LONG).show();
					activityDesc = account+" - " + getResources().getString(R.string.all_transactions);
					whereClause = "account='"+account.replace("'", "''")+"'";
					orderBy = "expensed ASC";
					createList();
					setTitle(account + ": " + getResources().getString(R.string.all_transactions) + " ("+counter+")");
				}else {
					Toast.makeText(myApp, R.string.delete_fail_msg, Toast.LENGTH_LONG).show();
				}
			}
		};
		
		Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert,
			getResources().getString(R.string.delete_transactions_msg),
			getResources().getString(R.string.ok), okListener,
			getResources().getString(R.string.cancel), null).show();
	}
	
	/**
	 * Deletes one row by id after confirmation, along with its receipt image stored as
	 * "<rowId>.jpg" under the receipt folder; transfer rows get a different warning message, but
	 * the same handler runs.
	 */
	private void deleteOneTransaction(Map<String, Object> map) {
		final long rowIdLong = new Long((String)map.get("rowId"));
		String category = (String)map.get("category");
		final String thisActivity = String.valueOf(getTitle());
		
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				boolean deleteSuccess = false;
				// The shared adapter may have been closed by createItemList, so it is reopened on
				// demand before the delete.
				if(!mDbAdapter.isDbOpen())mDbAdapter.open();
				try {
					deleteSuccess = mDbAdapter.delete("expense_report", rowIdLong);
					
					//Delete receipt picture
					File f = new File(Constants.SDCARD_RECEIPT+rowIdLong+".jpg");
					if(f.exists()) { f.delete(); }
				}catch(Exception e) {
					e.printStackTrace();
				}
				
				if(deleteSuccess) {
					ExpenseUtil2.updateSyncFlag(myApp, deleteSuccess);
					Toast.makeText(myApp, R.string.delete_success_msg, Toast.LENGTH_LONG).show();
					createList();
					// A title that ends in a count is rewritten with the new one; for example
					// "Food (12)" becomes "Food (11)" once counter is 11, while a title without "
					// (" is kept as it is.
					if(thisActivity.indexOf(" (") != -1) {
						String newTitle = thisActivity.substring(0, thisActivity.indexOf(" ("))+" ("+counter+")";
						setTitle(newTitle);
					}
				}else {
					Toast.makeText(myApp, R.string.alert_delete_fail_msg, Toast.LENGTH_LONG).show();
				}
			}
		};
		
		if(category != null && category.indexOf("Account Transfer") != -1) {
			Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.delete_confirmation), android.R.drawable.ic_dialog_alert, 
				getResources().getString(R.string.transfer_edit),
				getResources().getString(R.string.delete), okListener, getResources().getString(R.string.cancel), null).show();
		}else {
			Util.createFileOpenDialog(myApp, null,getResources().getString(R.string.delete_confirmation), android.R.drawable.ic_dialog_alert,
				getResources().getString(R.string.delete_record_msg),
				getResources().getString(R.string.ok), okListener, getResources().getString(R.string.cancel), null).show();
		}
	}
	
	/**
	 * Deletes every row id in selectedList in one statement, then shows all rows of the displayed
	 * accounts, empties the selection and hides the delete item.
	 */
	private void deleteMultiTransactions() {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String attrId = Util.arrayToString(selectedList.toArray(new String[selectedList.size()]), ",");
				String where = "_id in ("+ExpenseUtil2.processStr(attrId)+")";
				String sql = "DELETE from " + "expense_report" + " where " + where;
				
				if(delete(sql)) {
					ExpenseUtil2.updateSyncFlag(myApp, true);
					Toast.makeText(myApp, R.string.delete_success_msg, Toast.LENGTH_LONG).show();
					activityDesc = account+" - " + getResources().getString(R.string.all_transactions);
					whereClause = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ")";
					orderBy = "expensed ASC";
					createList();
					setTitle(account + ": " + getResources().getString(R.string.all_transactions) + " ("+counter+")");
					selectedList = new ArrayList<String>();
					deleteItem.setVisible(false);
				}else {
					Toast.makeText(myApp, R.string.delete_fail_msg, Toast.LENGTH_LONG).show();
				}
			}
		};
		
		Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert,
			getResources().getString(R.string.delete_confirmation),
			getResources().getString(R.string.ok), okListener, getResources().getString(R.string.cancel), null).show();
	}
	
	/**
	 * Runs one SQL statement on its own adapter, opened and closed around the call, and returns
	 * false only if the statement throws.
	 */
	private boolean delete(String sql) {
		ExpenseDbAdapter mDbAdapter = new ExpenseDbAdapter(this);
		mDbAdapter.open();
		boolean result = true;
		try {
			mDbAdapter.execSQL(sql);
		}catch(Exception e) {
			e.printStackTrace();
			result = false;
		}
		mDbAdapter.close();
		
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  // Back hands the account back to the caller as an OK result and finishes; for every key
		  // the method returns false without calling super.
		  if (keyCode == KeyEvent.KEYCODE_BACK) {
				Intent intent = new Intent(myApp, ExpenseManager.class);
				Bundle bundle1 = new Bundle();
				bundle1.putString("account", account);
				intent.putExtras(bundle1);
				setResult(RESULT_OK, intent);
				finish();
		  }
		  return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The per-row actions apply only to the transaction list; while createItemList's summary
		// list is shown, no menu is built.
		if(!(listview.getAdapter() instanceof ColorAlternatvieActivitiesAdapter1)) return;
		menu.setHeaderTitle(account);
		
		// Context-menu item ids 100 to 105 are matched in onContextItemSelected; "view picture" is
		// added only when property2 names a ".jpg" file.
		menu.add(0, 100, 0, R.string.delete);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
 
		String property2 = (String)myData.get(info.position).get("property2");
		if(property2 != null && property2.indexOf(".jpg") != -1) {
			menu.add(0, 101, 0, R.string.view_picture);
		}
		menu.add(0, 102, 0, "Email");
		menu.add(0, 104, 0, R.string.update_status);
		menu.add(0, 105, 0, R.string.add_to_note);
	}

	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The long-pressed position indexes myData, so the menu assumes the list still holds the
		// rows from the last createList.
		Map<String, Object> map = myData.get(info.position);
		if(item.getItemId() == 100) {
			deleteOneTransaction(map);
		}
		
		if(item.getItemId() == 101) {
			String fileName = Constants.SDCARD_RECEIPT + (String)map.get("property2");
			Intent intent = new Intent(myApp, DisplayPicture.class);
			Bundle bundle = new Bundle();
			bundle.putString("image_file", fileName);
			intent.putExtras(bundle);
			startActivity(intent); 
		}

		if(item.getItemId() == 102) {
			// The email body has one "label: value" line per field, and a field missing from the
			// map prints as "null".
			final StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.account) + ": " + (String)map.get("account") + "\n");
			sb.append(getResources().getString(R.string.date) + ": " + (String)map.get("date") + "\n");
			sb.append(getResources().getString(R.string.payee_payer) + ": " + (String)map.get("property") + "\n");
			sb.append(getResources().getString(R.string.category) + ": " + (String)map.get("category") + "\n");
			sb.append(getResources().getString(R.string.amount) + ": " + (String)map.get("amount") + "\n");
			sb.append(getResources().getString(R.string.payment_method) + ": " + (String)map.get("paymentMethod") + "\n");
			sb.append(getResources().getString(R.string.status) + ": " + (String)map.get("status") + "\n");
			sb.append(getResources().getString(R.string.ref) + ": " + (String)map.get("referenceNumber") + "\n");
			sb.append(getResources().getString(R.string.description) + ": " + (String)map.get("description") + "\n");
			sb.append(getResources().getString(R.string.tag) + ": " + (String)map.get("tag") + "\n");
			sb.append(getResources().getString(R.string.tax_vax) + ": " + (String)map.get("tax") + "\n");							

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());

			// Attach image file
			String receipt = (String)map.get("property2");
			String property2 = Constants.SDCARD_RECEIPT + receipt;
			if(receipt != null && !"".equals(receipt)) {
				// The VM policy is replaced with one built with no detections before the receipt
				// is attached.
				StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				StrictMode.setVmPolicy(builder.build());

				// The receipt is shared through a FileProvider URI whose authority is the package
				// name plus ".fileprovider", and it is attached only when property2 is non-empty.
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(myApp,
								myApp.getPackageName() + ".fileprovider", new File(property2)));
			}
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
		
		if(item.getItemId() == 104) {
			String[] items = ExpenseUtil2.getValue(myApp, mDbAdapter, "TRANSACTION_STATUS_KEY", getResources().getString(R.string.status_list)).split(",");
			ArrayList<String> itemList = new ArrayList<String>(Arrays.asList(items));

			final String rowIdStr = (String)map.get("rowId");
			// The row's current status is checked by default; when it is not in the configured
			// list, the index is -1 and no choice is checked.
			int index = itemList.indexOf((String)map.get("status"));
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.update_status);

			// Picking a status writes it straight to this row and rebuilds the list; the dialog
			// has no OK step.
			alertDialogBuilder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(!mDbAdapter.isDbOpen())mDbAdapter.open();
					String where = "_id" + "=" + rowIdStr;
					boolean rc = mDbAdapter.update("expense_report", where, "status", items[which]);
					ExpenseUtil2.updateSyncFlag(myApp, rc);
					createList();
					dialog.dismiss();
					
					if(rc) {
						Toast.makeText(getApplicationContext(), R.string.save_success_msg, Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(getApplicationContext(), R.string.alert_save_fail_msg, Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			alertDialogBuilder.show();
		}
		
		if(item.getItemId() == 105) {
			// Builds the same field summary as the email and sends it to the note editor along
			// with the row id.
			final StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.account) + ": " + (String)map.get("account") + "\n");
			sb.append(getResources().getString(R.string.date) + ": " + (String)map.get("date") + "\n");
			sb.append(getResources().getString(R.string.payee_payer) + ": " + (String)map.get("property") + "\n");
			sb.append(getResources().getString(R.string.category) + ": " + (String)map.get("category") + "\n");
			sb.append(getResources().getString(R.string.amount) + ": " + (String)map.get("amount") + "\n");
			sb.append(getResources().getString(R.string.payment_method) + ": " + (String)map.get("paymentMethod") + "\n");
			sb.append(getResources().getString(R.string.status) + ": " + (String)map.get("status") + "\n");
			sb.append(getResources().getString(R.string.ref) + ": " + (String)map.get("referenceNumber") + "\n");
			sb.append(getResources().getString(R.string.description) + ": " + (String)map.get("description") + "\n");
			sb.append(getResources().getString(R.string.tag) + ": " + (String)map.get("tag") + "\n");
			sb.append(getResources().getString(R.string.tax_vax) + ": " + (String)map.get("tax") + "\n");	
			
			Intent intent = new Intent(myApp, NoteAdd.class);
			Bundle bundle = new Bundle();
			bundle.putString("transactionId", (String)map.get("rowId"));
			bundle.putString("content", sb.toString());
			bundle.putString("fromWhere", "transaction");
			intent.putExtras(bundle);
			startActivity(intent);
		}
		
		return super.onContextItemSelected(item);
	}

	//Keep the position in view when open, edit or cancel activity
	private void setListviewSelection(final ListView list, final int pos) {
		// The first post runs after the list lays out so setSelection can act; the second waits
		// for that scroll to lay out, then focuses the row's child view, whose index is the
		// adapter position minus the first visible position.
		list.post(new Runnable() {
			@Override
			public void run() {
				list.setSelection(pos);
				list.post(new Runnable() {
					@Override
					public void run() {
						View v = list.getChildAt(pos - list.getFirstVisiblePosition());
						if(v != null) {
							v.requestFocus();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Shows a spinner of allowed values and, on OK, writes the picked value to dbColName for every
	 * row matching updateWhereClause, then rebuilds, restores the title and clears the selection.
	 */
	public void createUpdateDialog(final String dbColName, final String title, final String[] items, final String updateWhereClause) {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(!mDbAdapter.isDbOpen())mDbAdapter.open();
				// A spinner with no selection returns before any write.
				if(updateSpinner.getSelectedItemPosition() == -1)return;
				
				String newValue = items[updateSpinner.getSelectedItemPosition()];
				boolean rc = mDbAdapter.update("expense_report", updateWhereClause, dbColName, newValue);
				ExpenseUtil2.updateSyncFlag(myApp, rc);
				createList();
				setTitle(ExpenseAccountActivitiesBalance.this.title);
				selectedList = new ArrayList<String>();
				deleteItem.setVisible(false);
			}
		};
		
		Util.createFileOpenDialog(this, updateInputView(title, items), getResources().getString(R.string.update) + ": " + title, android.R.drawable.ic_dialog_info, null,
			getResources().getString(R.string.ok), okListener, getResources().getString(R.string.cancel), null).show();
	}
	
	/**
	 * Builds the update dialog body: an italic note, a label, and a new spinner saved in
	 * updateSpinner for the OK handler to read.
	 */
	private LinearLayout updateInputView(String title, String[] items) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(5, 5, 5, 5);
		
		SpannableString ss = SpannableString.valueOf( getResources().getText(R.string.update_note));
		ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, ss.length(), 0);
		TextView tv0 = new TextView(this);
		tv0.setText(ss);
		tv0.setTextSize(14);
		tv0.setPadding(10, 5, 5, 5);
		
		TextView tv1 = new TextView(this);
		tv1.setText(R.string.new_value);
		tv1.setTextSize(18);
		tv1.setPadding(10, 5, 5, 5);
		
		updateSpinner = new Spinner(this);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
		updateSpinner.setAdapter(adapter);

		layout.addView(tv0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.addView(tv1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.addView(updateSpinner, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		return layout;
	}
	
	/**
	 * Swaps the list for per-value totals grouped by idColName, using a fresh database adapter
	 * that is closed when this method ends; for "All" the totals leave out account transfers.
	 */
	private void createItemList(final String idColName) {
		if(mDbAdapter != null && mDbAdapter.isDbOpen()) mDbAdapter.close();
		mDbAdapter = new ExpenseDbAdapter(this);
		ArrayList<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
		String where = "account='"+account.replace("'", "''")+"'";
		if("All".equals(account)) {
			where = "category!='Account Transfer'  AND subcategory!='Account Transfer' ";
		}
		
		ExpenseAccountActivities.retrieveItemActivities(mDbAdapter, where, myData, idColName, idColName + " ASC");

		ColorAlternatvieAdapter daySummaryAdapter = new ColorAlternatvieAdapter(this, myData, R.layout.expense_activities_monthly,
				new String[] { "name", "income", "expense", "subTotal" }, new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4 });

		listview.setAdapter(daySummaryAdapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map = (Map<String, Object>)parent.getItemAtPosition(position);
				String category = (String)map.get("name");
				// Apostrophes in the group name are doubled so it can sit inside a quoted SQL
				// literal, and the same is done for the account name.
				if(category.indexOf("'")!=-1) { category =  category.replace("'", "''"); }
				
				try {
					// Tapping a total opens the activity list filtered to that value and account,
					// with the value named in the title; this sets this screen's whereClause too.
					whereClause = idColName+"='"+category + "' and account='"+account.replace("'", "''") + "'";
					if("All".equals(account)) {
						whereClause = idColName+"='"+category + "' AND category!='Account Transfer'  AND subcategory!='Account Transfer' ";
					}
					Intent intent = new Intent(myApp, ExpenseAccountActivities.class);
					Bundle bundle = new Bundle();
					
					bundle.putString("account", account);
					bundle.putString("whereClause", whereClause);
					bundle.putString("title", account + ": " + (String)map.get("name"));				
					
					intent.putExtras(bundle);
					startActivity(intent);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		mDbAdapter.close();
	}
	
	/**
	 * Opens a multi-choice dialog with the accounts in the display pre-checked; for example items
	 * {A,B,C} with the display "A,C" starts as {true,false,true}.
	 */
	private void select(final String[] items, final TextView tv) {
		final boolean[] defaultItems=new boolean[items.length];
		String selectedAccount = tv.getText().toString();
		if(selectedAccount != null && !"".equals(selectedAccount)) {
			List<String> itemList = new ArrayList<String>(Arrays.asList(items));

			String[] account1 = selectedAccount.split(",");
			for(int i=0; i<account1.length; i++) {
				int index = itemList.indexOf(account1[i]);
				if(index < items.length && index != -1) {
					defaultItems[index] = true;
				}
			}
		}

	    new AlertDialog.Builder(this)
	    .setTitle(R.string.please_select)
	    .setMultiChoiceItems(items, defaultItems,
	          new DialogInterface.OnMultiChoiceClickListener() {
	           public void onClick(DialogInterface dialog, int position,
	             boolean isChecked) {
	            	// Checks are tracked in defaultItems, which the OK handler reads in item
	            	// order.
	            	defaultItems[position] = isChecked;
	           }
	          })
	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {
	           // Joins checked items in list order with commas, so checking all of A, B and C
	           // gives "A,B,C"; when the count equals the number of items, the account becomes
	           // "All", and checking none leaves both the display and the account empty.
	           String str = "";
	           for (int i = 0; i < defaultItems.length; i++) {
	            if (defaultItems[i]) {
	        	   if("".equals(str)) {
	        		   str = items[i];
	        	   }else {
	        		   str = str + "," + items[i];
	        	   }
	            }
	           }
	           tv.setText(str);
	           account = str;
	           if(str != null && str.split(",").length == items.length) {
	        	   account = "All";
	           }
	        }
	      })
	      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
		  })
	      .show();
	}
	
	/**
	 * Row adapter that alternates background colors, highlights chosen statuses and turns each
	 * row's date button into a toggle that adds or removes the row's id in selectedList.
	 */
	class ColorAlternatvieActivitiesAdapter1 extends SimpleAdapter {
		/**
		 * Two alternating row backgrounds for the light theme; getView swaps in a dark pair for
		 * themes 1 and above 3.
		 */
		private int[] colors = new int[] { 0x30ffffff, 0x1848ADFF };
		
		SharedPreferences mySettings;
		List<Map<String, Object>> myData;
		int normalTextColor = Color.BLACK;

		/**
		 * This constructor loads the preferences and keeps the row list, and getView needs both.
		 */
		public ColorAlternatvieActivitiesAdapter1(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mySettings = context.getSharedPreferences("MY_PORTFOLIO_TITLES", 
					android.content.Context.MODE_PRIVATE);
			
			myData = data;
		}
		
		public ColorAlternatvieActivitiesAdapter1(Context context, List<Map<String, String>> data, int resource, String[] from, int[] to, String str) {
			super(context, data, resource, from, to);
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
		
			// Position modulo the palette size chooses the background, so even rows get the first
			// color and odd rows the second.
			int colorPos = position % colors.length;
			int selectedColor = Constants.RED;
			
			int theme = mySettings.getInt("THEME_COLOR", 0);
			if(theme == 1 || theme > 3) {
				colors = new int[] { 0x00000000, 0x99393939 };
				normalTextColor = Color.WHITE;
				selectedColor = Color.YELLOW;
			}
		
			view.setBackgroundColor(colors[colorPos]);
			Map<String, Object> map = myData.get(position);
			String thisAccount = (String)map.get("account"); 
			String status = (String)map.get("status");
			// Statuses to highlight are read per account from
			// "<account>_ACTIVITY_DEFAULT_STATUS_HIGHLIGHT" as a comma list; when it or the row's
			// status is empty, the status text keeps its styling.
			String defaultValue = mySettings.getString(thisAccount + "_ACTIVITY_DEFAULT_STATUS_HIGHLIGHT", "");
			
			if(!"".equals(status) && !"".equals(defaultValue)) {
				String[] defaultStatusArray = defaultValue.split(",");
				ArrayList<String> defaultStatusList = new ArrayList<String>(Arrays.asList(defaultStatusArray));
				
				TextView tv = (TextView)view.findViewById(R.id.text8);
				if(tv == null)return view;
				
				if(defaultStatusList.contains(status)) {
					tv.setTextColor(selectedColor);
					tv.setTypeface(null, Typeface.BOLD);
				}else {
					tv.setTextColor(normalTextColor);
					tv.setTypeface(null, Typeface.NORMAL);
				}
			}
			
			// The date button works as a selection toggle, and selected ids are shown in red, so
			// recycled views take their color from selectedList, not from their previous row.
			final Button button = (Button)view.findViewById(R.id.text1);
			final String rowId = (String)map.get("rowId");
			if(selectedList.contains(rowId)) {
				button.setTextColor(Constants.RED);
			}else {
				button.setTextColor(normalTextColor);
			}
			
			button.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					if(selectedList.contains(rowId)) {
						selectedList.remove(rowId);
						button.setTextColor(normalTextColor);
					}else {
						selectedList.add(rowId);
						button.setTextColor(Constants.RED);
					}
					
					// While rows are selected, the title shows how many and the delete item is
					// visible; with none selected, the saved title comes back and the delete item
					// hides.
					if(selectedList.size() > 0) {
						setTitle(""+selectedList.size());
						deleteItem.setVisible(true);
					}else {
						setTitle(title);
						deleteItem.setVisible(false);
					}
				}
			});
			
			return view;
		}
	}
	
	/**
	 * Opens a from/to dialog seeded with the last saved custom range; on OK it sets all the filter
	 * fields, rebuilds the list, shows the range bar and saves the dates.
	 */
	private void createDateRange() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View alertDialogView = factory.inflate(R.layout.expense_summary_date_range_dialog, null);
		final Button fromDate = (Button)alertDialogView.findViewById(R.id.fromDate);
		final Button toDate = (Button)alertDialogView.findViewById(R.id.toDate);
		final SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
		final String fromDateStr = settings.getString("fromDate", null);
		final String toDateStr = settings.getString("toDate", null);

		// Dates are stored as yyyy-MM-dd and converted to the app's display format; they are
		// filled in only when both are saved.
		if(fromDateStr != null && !"".equals(fromDateStr) && toDateStr != null && !"".equals(toDateStr)) {
		    String fromDate1 = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", ExpenseManager.dateFormat, fromDateStr);
		    String toDate1 = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", ExpenseManager.dateFormat, toDateStr);
			fromDate.setText(fromDate1);
			toDate.setText(toDate1);
		}
		
		final View.OnClickListener dateListener = new View.OnClickListener() {
			public void onClick(final View v) {
				// The picker opens on the date already in the tapped button, or today when the
				// button is empty or its text does not parse.
				Calendar cal = Calendar.getInstance();
		    	try {
			    	SimpleDateFormat dateFormat1 = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
		    		
		    		if(v.getId() == R.id.fromDate) {
		    			if(!"".equals(fromDate.getText().toString())) {
		    				cal.setTime(dateFormat1.parse(fromDate.getText().toString()));
		    			}
		    		}else {
		    			if(!"".equals(toDate.getText().toString())) {
		    				cal.setTime(dateFormat1.parse(toDate.getText().toString()));
		    			}
		    		}
		    	} catch (Exception e1) {
		    		e1.printStackTrace();
		    	}
				
				DatePickerDialog datePickerDialog = new DatePickerDialog( myApp,
		                new DatePickerDialog.OnDateSetListener() {
		                    public void onDateSet(DatePicker view, 
		                    		int year, int monthOfYear,
		                            int dayOfMonth) {
		                    	String day;
		                    	String month;
		                    	// DatePicker months start at zero, so the month is moved up by one
		                    	// and both parts are zero-padded; for example March 5 comes in as
		                    	// month 2 and becomes "03" and "05".
		                    	monthOfYear++;
		                    	month = monthOfYear+"";
		                    	if(monthOfYear < 10) month = "0" + monthOfYear;
		                    	day = dayOfMonth+"";
		                    	if(dayOfMonth < 10) day = "0" + dayOfMonth;
		                    	
		                    	
		                    	if(v.getId() == R.id.fromDate) {
		                    		fromDate.setText(Util.convertDateFormat(year + "-"+month+"-" + day, "yyyy-MM-dd", ExpenseManager.dateFormat));
		    		    		}else {
		    		    			toDate.setText(Util.convertDateFormat(year + "-"+month+"-" + day, "yyyy-MM-dd", ExpenseManager.dateFormat));
		    		            }
		                    }
		                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
				// The calendar grid uses the app's configured first day of the week.
				datePickerDialog.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
		        datePickerDialog.show();
			}
		};

		fromDate.setOnClickListener(dateListener);
		toDate.setOnClickListener(dateListener);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(myApp);
		alertDialogBuilder.setTitle(R.string.select_date_range);
		alertDialogBuilder.setView(alertDialogView);
		alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	String fromDate1 = fromDate.getText().toString();
            	String toDate1 = toDate.getText().toString();
            	// The end bound is used as exclusive, so 1000 ms are taken off it for the label,
            	// as with the fixed ranges.
            	long startDate = ExpenseUtil2.getStartDate(fromDate1);
            	long endDate = ExpenseUtil2.getEndDate(toDate1);
            	
        		// As in getWhereClause, the custom range covers the accounts currently shown.
        		String other = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") ";
        		whereClause = other + " and expensed>=" + startDate + " and expensed<" + endDate;
        		startDateStr = ExpenseUtil.covertDateLongToStr(startDate, ExpenseManager.dateFormat);
        		endDateStr = ExpenseUtil.covertDateLongToStr(endDate-1000, ExpenseManager.dateFormat);
        		startWhereClause = other + " and expensed<" + startDate;
        		endWhereClause = other + " and expensed<" + endDate;
        		
        		createList();
        		dateRangeLayout.setVisibility(View.VISIBLE);
        		TextView tv = (TextView)findViewById(R.id.dateRangeDisplay);
        		tv.setText(startDateStr + " - " + endDateStr);
        		
        		SharedPreferences.Editor editor = settings.edit();
			    String fromDate2, toDate2;
			    
  	            fromDate2 = fromDate.getText().toString();
  	            toDate2 = toDate.getText().toString();
  	            // The chosen dates are converted back to yyyy-MM-dd before saving, so the next
  	            // dialog can parse them regardless of display format.
  	            fromDate1 = ExpenseUtil.ConvertDateFormats(ExpenseManager.dateFormat, "yyyy-MM-dd", fromDate2);
  	            toDate1 = ExpenseUtil.ConvertDateFormats(ExpenseManager.dateFormat, "yyyy-MM-dd", toDate2);
  			    editor.putString("fromDate", fromDate1);
  	    		editor.putString("toDate", toDate1);

  	    		editor.commit();
            }
        });
		
		alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.show();
	}

	@Override
	protected void onDestroy() {
		// Closes the shared database adapter if it is still open before the activity is torn down.
		if(mDbAdapter != null && mDbAdapter.isDbOpen()) mDbAdapter.close();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
