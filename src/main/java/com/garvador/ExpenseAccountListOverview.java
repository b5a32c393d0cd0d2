/*
 * Shows income, expense and balance per week, month or year for one or more accounts, with running
 * totals and averages. onCreate builds the account picker dialog and the period and year spinners.
 * Each change to these, and a RESULT_OK return from the drill-down screen, calls createList.
 * createList rebuilds the SQL filter from the shown accounts, the intent's name filter and the
 * chosen year, loads rows into myData and computes the averages. It stores whereClause, myData and
 * both averages in fields that the row click handler and sendReport later read, so both depend on
 * createList having run.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpenseAccountListOverview extends AppCompatActivity {

	/**
	 * Rebuilt on every createList call around the current myData.
	 */
	private ColorAlternatvieAdapter1 adapter;
	/**
	 * The activity itself, used as the Context for dialogs, intents and settings lookups.
	 */
	private Context myApp = this;
	/**
	 * Replaced in onCreate by the intent's "account" extra, which may be null. It then serves as
	 * the dialog's fallback and as the chart menu's account, while the accounts actually queried
	 * come from mAccountDisplay.
	 */
	private String account = "Personal Expense";
    private TextView mAccountDisplay;
    private ListView listview;

    private Spinner mTimeTypeSpinner;
    private Spinner mYearSpinner;
    ArrayList<String> itemList;
    int SELECT_DATE_DIALOG_ID = FROM_DATE_DIALOG_ID;
    private static final int ACTIVITY_ACCOUNT = 0;
    
    ExpenseDbAdapter mDbAdapter;
    /**
     * Filter built by createList and reused by the row click handler, which appends a period range
     * to it.
     */
    String whereClause;
	String title = "";
	String transType = "expense";
	String total = "";
	/**
	 * Passed to the retrieve methods. Set true when more than one account is shown, and reset to
	 * false only by the dialog's OK button.
	 */
	boolean isMultipleAccounts = false;
	
	/**
	 * Averages computed in createList and shown both on screen and in the e-mailed report.
	 */
	double avgExpense = 0.0;
	double avgIncome = 0.0;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setTitle(R.string.account_summary);

        Resources r = myApp.getResources();
       	mDbAdapter = new ExpenseDbAdapter(this);

        setContentView(R.layout.expense_account_list_overview);
        ExpenseUtil2.setupInsets(this);

        mAccountDisplay = (TextView) findViewById(R.id.expenseAccount);
        mAccountDisplay.setText(account);
        RelativeLayout accountLayout = (RelativeLayout) findViewById(R.id.accountLayout); 
		// Comma-separated configured account names, defaulting to "Personal Expense". The split
		// names fix the dialog's item order and size its checkbox array.
		String listOfAccounts = ExpenseUtil2.getValue(myApp, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");
        final String[] accountNames = listOfAccounts.split(",");
        final ArrayList<String> acctList = new ArrayList<String>(Arrays.asList(accountNames));
        
        // The intent's choice overrides the field's default; with no choice the display lists
        // every configured account.
        account = this.getIntent().getStringExtra("account");
        if(account == null || "".equals(account)){
        	mAccountDisplay.setText(listOfAccounts);
        }
        
        if("All".equalsIgnoreCase(account)) {
        	mAccountDisplay.setText(listOfAccounts);
        } else if(account != null && !"".equals(account)) {
        	mAccountDisplay.setText(account);
        }
		accountLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			// Pre-checks whichever configured names the display currently shows. Shown names
    			// absent from the configuration are ignored, and a duplicate name maps to its
    			// first index through indexOf.
    			String[] accountNamesSelected = mAccountDisplay.getText().toString().split(",");
    			final boolean[] checkedModes = new boolean[accountNames.length];
    			for (int i=0;i<accountNamesSelected.length;i++) {
    				if(acctList.contains(accountNamesSelected[i])) {
    					checkedModes[acctList.indexOf(accountNamesSelected[i])] = true;
    				}
    			}
    			
				AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
			    builder.setTitle(R.string.please_select);
			    // The listener keeps checkedModes current as boxes change, so the OK handler reads
			    // the final state.
			    builder.setMultiChoiceItems(accountNames, checkedModes, 
		    			new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which,
									boolean isChecked) {
								checkedModes[which] = isChecked;
							}
		    			});
			    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		// Joins the checked names in configuration order, e.g. checking the first
			    		// and third of A,B,C gives "A,C".
			    		String selectedAccounts = "";
			    		for(int i=0;i<accountNames.length; i++) {
			    			if(checkedModes[i]) {
			    				if("".equals(selectedAccounts)) {
				    				selectedAccounts = accountNames[i];
			    				} else {
				    				selectedAccounts += "," + accountNames[i];
			    				}
			    			}
			    		}
			    		
			    		// With nothing checked, the display falls back to the account from the
			    		// intent, or to every configured account when the intent gave none or All.
			    		if("".equals(selectedAccounts)) {
			    			selectedAccounts = (account == null || "".equals(account) || "All".equalsIgnoreCase(account))
			    					? Util.arrayToString(accountNames, ",") : account;
			    		}
			    		
			    		mAccountDisplay.setText(selectedAccounts);
			    		if(selectedAccounts != null && selectedAccounts.split(",").length > 1) {
							isMultipleAccounts = true;
			    		} else {
			    			isMultipleAccounts = false;
			    		}
			    		
			    		createList();
			    	}
			    });
			    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		dialog.cancel();
			    	}
			    });
			    // Shows every configured account and reloads; createList itself sets
			    // isMultipleAccounts when more than one name results.
			    builder.setNeutralButton(R.string.select_all, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		if(accountNames.length > 0) {
				    		mAccountDisplay.setText(Util.arrayToString(accountNames, ","));
			    		}
			    		createList();
			    	}
			    });
			    builder.show();
			}
        });
        
        // Order matters: createList, sendReport and the row click handler treat position 0 as
        // weekly, 1 as monthly and 2 as yearly.
        final String[] arrayOfString = { 
    		r.getString(R.string.weekly),
    		r.getString(R.string.monthly), 
    		r.getString(R.string.yearly)};

        itemList = new ArrayList<String>(Arrays.asList(arrayOfString));

        ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, itemList);
        itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTimeTypeSpinner = (Spinner) findViewById(R.id.timeSpinner);
        mTimeTypeSpinner.setAdapter(itemAdapter);
        // The caller may preselect the period; without the extra the screen opens on monthly.
        int timeMode = this.getIntent().getIntExtra("timeMode", 1);
        mTimeTypeSpinner.setSelection(timeMode);
        mTimeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				createList();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        
        // Years are listed newest first. "All" is appended after sorting so it always sits last,
        // which createList detects by comparing the position with getCount() - 1.
        ArrayList<String> yearList = new ArrayList<String>();
    	ChartNewUtil.retrieveYearList(mDbAdapter, yearList);
    	Collections.sort(yearList, Collections.reverseOrder());
    	yearList.add("All"); 
    	
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, yearList);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mYearSpinner = (Spinner) findViewById(R.id.yearSpinner);
        mYearSpinner.setAdapter(yearAdapter);
        mYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				createList();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
   }
   
	/**
	 * Rebuilds the filter, rows, running totals and averages from the current account text and
	 * spinner positions. Any exception, e.g. a date that fails to parse, is printed and ends the
	 * rebuild at that step, so views set later keep their previous content.
	 */
	private void createList() {
		try {
			String account = mAccountDisplay.getText().toString();
			// processStr turns the comma-separated account text into the IN list. getNameFilter
			// then narrows the result to one summary item when the intent asked for it.
			whereClause = "account in (" + ExpenseUtil2.processStr(account) + ")";
			whereClause += getNameFilter();
			
			myData = new ArrayList<Map<String, Object>>();
			transType = "expense";
			// This only ever sets the flag; clearing it is left to the dialog's OK button.
			if(account != null && account.split(",").length > 1) {
				isMultipleAccounts = true;
			}

	    	HashMap<String, String> beginEndDate = new HashMap<String, String>();
	    	// Fills "fromDate" and "toDate" in ExpenseManager.dateFormat. These shorten the
	    	// averaging period when data starts late or spans several years.
	    	ExpenseAccountSummary.retrieveBeginEndDate(mDbAdapter, beginEndDate);
	    	
	    	SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat);
			
			// Default divisors for a full year: 52 weeks, 12 months, 1 year.
			long numberOfWeek = 52;
			long numberOfMonth = 12;
			long numberOfYear = 1;
			
			// A specific year is chosen. getYear receives the negated position, so position 1 asks
			// for offset -1, and returns "from - to" in the app's date format.
			if(mYearSpinner.getSelectedItemPosition() < mYearSpinner.getCount() - 1) {
				String date = ExpenseUtil.getYear(-mYearSpinner.getSelectedItemPosition());
				String[] dateRange = date.split(" - ");

				Date fromDate = sdf.parse(dateRange[0]);
    			Calendar fromDateCal = Calendar.getInstance();
    			fromDateCal.setTime(fromDate);

				Date toDate = sdf.parse(dateRange[1]);
    			Calendar toDateCal = Calendar.getInstance();
    			toDateCal.setTime(toDate);
    			
    			// Moves the end to the last millisecond of its day so transactions on the final
    			// date pass the <= bound.
    			toDateCal.set(Calendar.HOUR_OF_DAY, 23);
    			toDateCal.set(Calendar.MINUTE, 59);
    			toDateCal.set(Calendar.SECOND, 59);
    			toDateCal.set(Calendar.MILLISECOND, 999);

    			whereClause += " AND expensed>=" + fromDateCal.getTimeInMillis() + " AND expensed<=" + toDateCal.getTimeInMillis();

				Calendar now = Calendar.getInstance();
				if(mYearSpinner.getSelectedItemPosition() == 0) {
					// For the newest year, the weekly divisor counts weeks elapsed so far, rounded
					// up: 100 days since the start gives 100 / 7 = 14.3, so 15.
					numberOfWeek = (long)Math.ceil((now.getTime().getTime() - fromDateCal.getTime().getTime()) / (1000.0 * 60 * 60 * 24) / 7.0);
					Math.ceil((now.getTime().getTime() - fromDateCal.getTime().getTime()) * 12 / (1000.0 * 60 * 60 * 24) / 365.0);
				}
				
				if(mYearSpinner.getSelectedItemPosition() != 0) {
					Date tFromDate = sdf.parse(beginEndDate.get("fromDate"));
	    			Calendar tFromDateCal = Calendar.getInstance();
	    			tFromDateCal.setTime(tFromDate);
	    			// If the year began before the first recorded transaction, weeks are counted
	    			// from that transaction to the year's end instead, e.g. 70 days gives 10.
	    			if(fromDateCal.before(tFromDateCal)) {
						numberOfWeek = (long)Math.ceil((toDateCal.getTime().getTime() - tFromDateCal.getTime().getTime()) / (1000.0 * 60 * 60 * 24) / 7.0);
						Math.ceil((toDateCal.getTime().getTime() - tFromDateCal.getTime().getTime()) * 12.0 / (1000.0 * 60 * 60 * 24) / 365.0);
	    			}
				}
			}

			// Each retrieve method groups the filtered transactions by period into myData, newest
			// first per the "expensed DESC" order.
			if (mTimeTypeSpinner.getSelectedItemPosition() == 0) {
				ExpenseUtil2.retrieveWeeklyActivities(mDbAdapter, whereClause, myData, "expensed DESC", isMultipleAccounts);
			} 
			if (mTimeTypeSpinner.getSelectedItemPosition() == 1) {
				ExpenseUtil2.retrieveMonthlyActivities(mDbAdapter, whereClause, myData, "expensed DESC", isMultipleAccounts);
			} 
			if (mTimeTypeSpinner.getSelectedItemPosition() == 2) {
				ExpenseUtil2.retrieveYearlyActivities(mDbAdapter, whereClause, myData, "expensed DESC", isMultipleAccounts);
			} 

			// For "All", the divisors come from the whole recorded span, but only when both bounds
			// exist.
			if(mYearSpinner.getSelectedItemPosition() == mYearSpinner.getCount() - 1 
					&& beginEndDate.get("fromDate") != null 
					&& beginEndDate.get("toDate") != null) {
				Date fromDate = sdf.parse(beginEndDate.get("fromDate"));
    			Calendar fromDateCal = Calendar.getInstance();
    			fromDateCal.setTime(fromDate);

				Date toDate = sdf.parse(beginEndDate.get("toDate"));
    			Calendar toDateCal = Calendar.getInstance();
    			toDateCal.setTime(toDate);
    			
    			toDateCal.set(Calendar.HOUR_OF_DAY, 23);
    			toDateCal.set(Calendar.MINUTE, 59);
    			toDateCal.set(Calendar.SECOND, 59);
    			toDateCal.set(Calendar.MILLISECOND, 999);

    			numberOfWeek = (long)Math.ceil((toDateCal.getTime().getTime() - fromDateCal.getTime().getTime()) / (1000.0 * 60 * 60 * 24) / 7.0);
    			// Months are rounded up, then divided by 12 and rounded up again. A 500-day span
    			// gives ceil(500 * 12 / 365) = 17 months, then ceil(17 / 12) = 2 years.
    			numberOfYear = (long)Math.ceil((long)Math.ceil((toDateCal.getTime().getTime() - fromDateCal.getTime().getTime()) * numberOfMonth / (1000.0 * 60 * 60 * 24) / 365.0) / 12.0);
			}
 			
			double expense = 0.0;
			double income = 0.0;

			// Walks rows oldest first because the list is newest first, so each row's totals are
			// cumulative up to its period. Expenses 10, 20 and 30 from oldest to newest give
			// expenseTotal 10, 30 and 60.
			for(int k=myData.size()-1; k>=0; k--) {
				Map<String, Object> data = (Map<String, Object>) myData.get(k);
				income += Util.convertStrToDouble((String)data.get("income"));
				expense += Util.convertStrToDouble((String)data.get("expense"));
				data.put("incomeTotal", ExpenseUtil.convertToCurrencyWithMinus(income));
				data.put("expenseTotal", ExpenseUtil.convertToCurrencyWithMinus(expense));
				data.put("balanceTotal", ExpenseUtil.convertToCurrencyWithMinus(income - expense));
			}

			// Monthly averaging divides by the row count, capped at 12 and raised to 1 when there
			// are no rows. 3 rows with 900 of expense give 300; 20 rows still divide by 12.
			long records = myData.size() > numberOfMonth ? numberOfMonth : myData.size();
			records = (records <= 0 ? 1 : records);
			// Caps the weekly divisor at one year of weeks.
			numberOfWeek = numberOfWeek > 52 ? 52 : numberOfWeek;
			avgExpense = expense / records;
			avgIncome = income / records;
			
			// Weekly and yearly views replace the row-count averages with the week and year
			// divisors.
			if(mTimeTypeSpinner.getSelectedItemPosition() == 0) {
				avgExpense = expense / numberOfWeek;
				avgIncome = income / numberOfWeek;
			}

			if(mTimeTypeSpinner.getSelectedItemPosition() == 2) {
				avgExpense = expense / numberOfYear;
				avgIncome = income / numberOfYear;
			}
			
			TextView incomeLabel = (TextView) findViewById(R.id.incomeLabel);
			TextView expenseLabel = (TextView) findViewById(R.id.expenseLabel);
			TextView balanceLabel = (TextView) findViewById(R.id.balanceLabel);
			incomeLabel.setText(getString(R.string.income)+ " ("+getString(R.string.average)+")");
			expenseLabel.setText(getString(R.string.expense) + " ("+getString(R.string.average)+")");
			balanceLabel.setText(getString(R.string.balance)+ " ("+getString(R.string.average)+")");

			TextView incomeAverage = (TextView) findViewById(R.id.incomeAverage);
			TextView expenseAverage = (TextView) findViewById(R.id.expenseAverage);
			TextView balanceAverage = (TextView) findViewById(R.id.balanceAverage);
			incomeAverage.setText(ExpenseUtil.convertToCurrencyWithMinus(avgIncome));
			expenseAverage.setText(ExpenseUtil.convertToCurrencyWithMinus(avgExpense));
			balanceAverage.setText(ExpenseUtil.convertToCurrencyWithMinus(avgIncome - avgExpense));
			// A zero balance sets no colour, so the view keeps whatever colour an earlier call
			// gave it.
			if(avgIncome - avgExpense < 0) {
				balanceAverage.setTextColor(Constants.RED);
			}
			if(avgIncome - avgExpense > 0) {
				// Opaque green in ARGB form.
				balanceAverage.setTextColor(0xFF088A08);
			}
			
			listview = (ListView) findViewById(android.R.id.list);
			// Each key in the row maps is bound to the view id at the same index.
			adapter = new ColorAlternatvieAdapter1(
					this, 
					myData, 
	    			R.layout.expense_account_list_overview_row, 
	    			new String[] {"date", "dateRange", "income", "expense", "subTotal", "incomeTotal", "expenseTotal", "balanceTotal"}, 
	    			new int[] {R.id.date, R.id.dateRange, R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6});
			listview.setAdapter(adapter);
			

			// Opens the transactions of the tapped period, with bounds taken from the row's labels
			// and the current period spinner.
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {		    		
		    		Map item = (Map) listView.getItemAtPosition(position);
    				String dateLabel = (String) item.get("date");
    				if(dateLabel != null) {
	    				dateLabel = dateLabel.replace("'", "''");
    				}
			    	try {
	    				String fromDate = "";
	    				String toDate = "";
				    	// Weekly rows carry their bounds in "dateRange" as "from - to".
				    	if(mTimeTypeSpinner.getSelectedItemPosition() == 0) {
		    				String dateRangeLabel = (String) item.get("dateRange");
		    				String[] dateRange = dateRangeLabel.split(" - ");
		    				fromDate = dateRange[0];
		    				toDate = dateRange[1];
				    	}
				    	
				    	// Monthly labels must be year-month, since appending "-" and the first day
				    	// of month must give yyyy-MM-dd. The period ends the day before the same
				    	// day next month, so a first day of 15 gives the 15th to the 14th.
				    	if(mTimeTypeSpinner.getSelectedItemPosition() == 1) {
				    		dateLabel += "-" + ExpenseManager.firstDayOfMonth;
				    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				    		Date fromDateP = sdf.parse(dateLabel);
				    		fromDate = Util.convertDateFormat(dateLabel, "yyyy-MM-dd", ExpenseManager.dateFormat);
				    		Calendar c = Calendar.getInstance ();
				    		c.setTimeInMillis(fromDateP.getTime());
				    		c.add(Calendar.MONTH, 1);
				    		c.add(Calendar.DATE, -1);
				    		toDate = ExpenseUtil.covertDateLongToStr(c.getTimeInMillis(), ExpenseManager.dateFormat);
				    	}
				    	
				    	if(mTimeTypeSpinner.getSelectedItemPosition() == 2) {
				    		// Yearly labels are a year; firstMonthOfYear gets 1 added before it
				    		// fills the MM field. The period ends one day before the same date a
				    		// year later.
				    		dateLabel += "-" + (ExpenseManager.firstMonthOfYear + 1 ) + "-" + ExpenseManager.firstDayOfMonth;
				    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				    		Date fromDateP = sdf.parse(dateLabel);
				    		fromDate = Util.convertDateFormat(dateLabel, "yyyy-MM-dd", ExpenseManager.dateFormat);
				    		Calendar c = Calendar.getInstance ();
				    		c.setTimeInMillis(fromDateP.getTime());
				    		c.add(Calendar.YEAR, 1);
				    		c.add(Calendar.DATE, -1);
				    		toDate = ExpenseUtil.covertDateLongToStr(c.getTimeInMillis(), ExpenseManager.dateFormat);
				    	}
			    		
			    		// The period bounds are appended to the list's own filter, so the
			    		// drill-down keeps the account, name and year restrictions.
			    		String whereClause1 = whereClause + " AND expensed>=" + ExpenseUtil2.getStartDate(fromDate);
			    		whereClause1 += " AND expensed<=" + ExpenseUtil2.getEndDate(toDate);
						Bundle b = new Bundle();
						Intent i = new Intent(myApp, ExpenseAccountExpandableList.class);
						b.putString("title", fromDate+ " - " + toDate);
						b.putString("account", mAccountDisplay.getText().toString());
						b.putString("whereClause", whereClause1);
						b.putInt("highlightId", 1);
						i.putExtras(b);
						// A RESULT_OK return makes onActivityResult rebuild the list.
						startActivityForResult(i, ACTIVITY_ACCOUNT);
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    	}
				}
		    });	    	

		} catch (Exception e) {
    		e.printStackTrace();
		}
	}
	
	/**
	 * A summary screen opens this with the "name" of one of its items and the "typeId" of its
	 * summary type: the filter keeps that item's transactions. It is empty without a name.
	 */
	private String getNameFilter() {
		String name = getIntent().getStringExtra("name");
		if(name == null) {
			return "";
		}
		int typeId = getIntent().getIntExtra("typeId", 0);
		// Indexed by typeId, so its order must match the caller's summary types. A typeId outside
		// 0 to 12 throws, and createList catches it.
		String[] columns = {"category", "subcategory", "property", "payment_method", "status", "expense_tag", "category",
				"category", "subcategory", "expense_tag", "property", "status", "payment_method"};
		// The subcategory type names its items "category:subcategory".
		String[] parts = typeId == 6 ? name.split(":", 2) : new String[] {name};
		// Single quotes are doubled so the value stays one SQL string literal. For example, typeId
		// 6 with "Food:Lunch" yields " AND category='Food' AND subcategory='Lunch' AND
		// category!='Income'".
		String filter = " AND " + columns[typeId] + "='" + parts[0].replace("'", "''") + "'";
		if(parts.length > 1 && !"".equals(parts[1].trim())) {
			filter += " AND subcategory='" + parts[1].replace("'", "''") + "'";
		}
		// Types 1 and 8 upward keep only income rows; all other types exclude them.
		return filter + (typeId == 1 || typeId >= 8 ? " AND category='Income'" : " AND category!='Income'");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);  

		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.account_list_overview_menu, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		// The home (up) button acts like back.
		case android.R.id.home:					
			onBackPressed();
			return true;
		case R.id.email:
			sendReport();
			return true;
		case R.id.chart:
			// The chart receives the intent's account, not the accounts currently shown.
			Intent in = new Intent(myApp, ChartNewMonthlyEndBalance.class);
			Bundle b = new Bundle();
			b.putString("title", getString(R.string.chart));
			b.putString("type", "balance");
			b.putString("account", account);
			in.putExtras(b);
			myApp.startActivity(in);
			return true;
	    default:
	        return super.onOptionsItemSelected(item);

	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
        super.onActivityResult(requestCode, resultCode, extras);
        
        // Only a RESULT_OK return from the drill-down reloads, picking up any changes made there.
        if(requestCode == ACTIVITY_ACCOUNT && RESULT_OK == resultCode) {
        	createList();	
        }
	}
	
	List<Map<String, Object>> myData;
	/**
	 * Builds an HTML report from myData and the averages as last computed by createList, which
	 * must have run so myData is not null. The HTML is then handed to Util.sendEmail as the body,
	 * with a matching attachment name.
	 */
	private void sendReport() {
		StringBuffer txt = new StringBuffer("<html><head><title>");
		txt.append(getResources().getString(R.string.app_name) + "</title></head>");
		txt.append("<body style='font-family:arial'>");
		txt.append("<p><b>" + this.getResources().getString(R.string.account) + ": " + mAccountDisplay.getText().toString() + "</b></p>");
		// The period and year lines use the spinners' current texts, which match the data only if
		// createList ran after the last change.
		txt.append("<p><b>" + this.getString(R.string.date) + ": " + mTimeTypeSpinner.getSelectedItem()  + ", " + mYearSpinner.getSelectedItem() + "</b></p>");

		for(int i=0; i<myData.size(); i++){
			Map<String, Object> m = myData.get(i);
			// Even rows get a tinted background, odd rows white.
			txt.append("<table bgcolor=" + ((i / 2 * 2 == i) ?  "#FCF6CF" : "#FFFFFF") + " cellpadding=5 cellspacing=5 style=border-collapse: collapse width=50%>");

			String amountStr = (String)m.get("expense");
			String title = (String)m.get("name");
			if(amountStr == null || "".equals(amountStr)) {
				amountStr = (String)m.get("income");
			}

			txt.append("<tr align=center>");
					// createColumn appends a cell and returns the buffer, which is reassigned
					// after each call.
					txt = ExpenseCustomActivities.createColumn(txt, false, (String)m.get("date"), 0, "20%", "BLACK", "left");
			txt.append("</tr>");
			txt.append("<tr align=center>");
					txt = ExpenseCustomActivities.createColumn(txt, false, getString(R.string.income), 0, "20%", "BLACK", "left");
					txt = ExpenseCustomActivities.createColumn(txt, false, (String)m.get("income"), 0, "20%", "GREEN", "right");
					txt = ExpenseCustomActivities.createColumn(txt, false, (String)m.get("incomeTotal"), 0, "20%", "GREEN", "right");
			txt.append("</tr>");
			txt.append("<tr align=center>");
					txt = ExpenseCustomActivities.createColumn(txt, false, getString(R.string.expense), 0, "20%", "BLACK", "left");
					txt = ExpenseCustomActivities.createColumn(txt, false, (String)m.get("expense"), 0, "20%", "RED", "right");
					txt = ExpenseCustomActivities.createColumn(txt, false, (String)m.get("expenseTotal"), 0, "20%", "RED", "right");
			txt.append("</tr>");
			
			String subTotalColor = "BLACK";
			String balanceColor = "BLACK";
			// Row balance and running balance are each coloured by sign, and stay black when zero.
			if(Util.convertStrToDouble((String)m.get("subTotal")) > 0) {
				subTotalColor = "GREEN";
			}
			if(Util.convertStrToDouble((String)m.get("subTotal")) < 0) {
				subTotalColor = "RED";
			}
			if(Util.convertStrToDouble((String)m.get("balanceTotal")) > 0) {
				balanceColor = "GREEN";
			}
			if(Util.convertStrToDouble((String)m.get("balanceTotal")) < 0) {
				balanceColor = "RED";
			}
			txt.append("<tr align=center>");
					txt = ExpenseCustomActivities.createColumn(txt, false, getString(R.string.balance), 0, "20%", "BLACK", "left");
					txt = ExpenseCustomActivities.createColumn(txt, false, (String)m.get("subTotal"), 0, "20%", subTotalColor, "right");
					txt = ExpenseCustomActivities.createColumn(txt, false, (String)m.get("balanceTotal"), 0, "20%", balanceColor, "right");
			txt.append("</tr>");

			txt.append("</table>");
		}

		// A final table repeats the on-screen averages; a blank third cell keeps the three-column
		// layout.
		txt.append("<table bgcolor=#F0F0F0 cellpadding=5 cellspacing=5 style=border-collapse: collapse width=50%>");

		txt.append("<tr align=center>");
				txt = ExpenseCustomActivities.createColumn(txt, false, getString(R.string.average), 0, "20%", "BLACK", "left");
		txt.append("</tr>");
		txt.append("<tr align=center>");
				txt = ExpenseCustomActivities.createColumn(txt, false, getString(R.string.income), 0, "20%", "BLACK", "left");
				txt = ExpenseCustomActivities.createColumn(txt, false, ExpenseUtil.convertToCurrencyWithMinus(avgIncome), 0, "20%", "GREEN", "right");
				txt = ExpenseCustomActivities.createColumn(txt, false, "&nbsp;", 0, "20%", "GREEN", "right");
		txt.append("</tr>");
		txt.append("<tr align=center>");
				txt = ExpenseCustomActivities.createColumn(txt, false, getString(R.string.expense), 0, "20%", "BLACK", "left");
				txt = ExpenseCustomActivities.createColumn(txt, false, ExpenseUtil.convertToCurrencyWithMinus(avgExpense), 0, "20%", "RED", "right");
				txt = ExpenseCustomActivities.createColumn(txt, false, "&nbsp;", 0, "20%", "RED", "right");
		txt.append("</tr>");

		String balanceColor = "BLACK";
		if(avgIncome - avgExpense < 0) {
			balanceColor = "RED";
		}
		if(avgIncome - avgExpense > 0) {
			balanceColor = "GREEN";
		}
		txt.append("<tr align=center>");
				txt = ExpenseCustomActivities.createColumn(txt, false, getString(R.string.balance), 0, "20%", "BLACK", "left");
				txt = ExpenseCustomActivities.createColumn(txt, false, ExpenseUtil.convertToCurrencyWithMinus(avgIncome-avgExpense), 0, "20%", balanceColor, "right");
				txt = ExpenseCustomActivities.createColumn(txt, false, "&nbsp;", 0, "20%", "BLACK", "right");
		txt.append("</tr>");

		txt.append("</table>");

		txt.append("</body></html>");
		
		String today = Util.getCurrentDateTimeString("yyyy-MM-dd-HHmmss");
		// The timestamp keeps each report's file name distinct down to the second.
		String filename = "EM-" + getResources().getString(R.string.account_summary) + "-" + today + ".html";
 		Util.sendEmail(this, 
 			getResources().getString(R.string.app_name) + ":" + filename, 
 			getResources().getString(R.string.report_email_msg), 
 			txt.toString(),
 			filename);
	}
	
	/**
	 * Also seeds SELECT_DATE_DIALOG_ID.
	 */
	static final int FROM_DATE_DIALOG_ID = 0;
	static final int TO_DATE_DIALOG_ID = 1;
	

	/**
	 * Only defers to the superclass.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
