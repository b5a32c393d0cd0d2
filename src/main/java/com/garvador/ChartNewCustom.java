/*
 * Lets the user set chart filters (accounts, date range, expense or income, a grouping, category
 * and subcategory picks, exclusions) and turns them into a SQL where clause. When OK is pressed,
 * the clause goes through ExpenseUtil2 to collect grouped rows. getChart then flattens those rows
 * into comma-joined label and value strings and starts ChartNewCustomChart with them. The two date
 * pickers share SELECT_DATE_DIALOG_ID: onCreateDialog and onPrepareDialog record which picker is
 * open, and the date listener reads it to decide which fields to update before updateDisplay
 * refreshes both labels. The multi-choice select dialog writes comma-separated picks back into a
 * TextView, and later steps split that text to build filters.
 */
package com.garvador;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ChartNewCustom extends AppCompatActivity {

	/**
	 * Context alias for the activity, passed to the helpers and dialogs that need one.
	 */
	private Context myApp = this;
	private TextView mFromDateDisplay;
	private TextView mToDateDisplay;
	/**
	 * Start-of-range picker state. The month is zero-based as Calendar keeps it, and updateDisplay
	 * adds one when formatting.
	 */
	private int mFromYear;
	private int mFromMonth;
	private int mFromDay;
	/**
	 * End-of-range picker state, with the same zero-based month rule as the from fields.
	 */
	private int mToYear;
	private int mToMonth;
	private int mToDay;
	private TextView mCategory;
	private TextView mSubCategory;
	private TextView mAccountDisplay;
	private RadioButton rdExpense;
	private RadioButton rdIncome; 
	private RadioButton rdBalance; 
	private CheckBox mExcludeTransfer;
	private CheckBox mExcludeInitialBalance;
	private Spinner mChartTypeSpinner;
	/**
	 * Account shown when the launching intent has no account extra or an empty one.
	 */
	private String account = "Personal Expense";
		
	private RelativeLayout editCategory;
    private RelativeLayout editSubCategory;
    /**
     * Backs the chart-type spinner adapter. The radio handlers clear and refill this same instance
     * and then notify the adapter.
     */
    ArrayList<String> itemList;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
		
		setContentView(R.layout.expense_chart_custom);
        ExpenseUtil2.setupInsets(this);
		
		setTitle(getResources().getString(R.string.my_chart)); 
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
	    final Resources resources = myApp.getResources();

		// Database adapter used by every lookup and retrieval on this screen.
		mDbAdapter = new ExpenseDbAdapter(this);
		
		Intent intent = getIntent();
		account = intent.getStringExtra("account");	
		// A missing or empty extra falls back to the default account, so later splitting and
		// clause building always have text.
		if(account==null || "".equals(account)) 	account = "Personal Expense";
		mAccountDisplay = (TextView)findViewById(R.id.expenseAccount);
		mAccountDisplay.setText(account);
		
		final ImageButton editAccount = (ImageButton)findViewById(R.id.editAccount);
        ExpenseUtil2.iconStyle(myApp, editAccount, Constants.colors[5]);
		// Stored comma-separated list of every account name, defaulting to the single default
		// name. OK compares it with the displayed text to tell when every account is chosen.
		final String accountStr = ExpenseUtil2.getValue(myApp, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");
        final String[] accountNames = accountStr.split(",");
        final List<String> accountList = new ArrayList<String>(Arrays.asList(accountNames));
        // "All" is replaced by the full list, so the filters below see real account names rather
        // than the word All.
        if("All".equalsIgnoreCase(account)){
        	mAccountDisplay.setText(accountStr);
        }
        
		editAccount.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// The account picker writes the chosen names back into mAccountDisplay as
        		// comma-joined text, which OK splits again.
        		ChartNewUtil.select(myApp, accountNames, mAccountDisplay);
        	}
        });


		final ImageButton fromDateButton = (ImageButton)findViewById(R.id.fromDatePickerButton);
		fromDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// showDialog calls onCreateDialog the first time for this id and onPrepareDialog
				// on every showing. Both record the id for the date listener.
				showDialog(FROM_DATE_DIALOG_ID);
			}
		});
		
		mFromDateDisplay = (TextView)findViewById(R.id.fromDate);
		mToDateDisplay = (TextView)findViewById(R.id.toDate);

		final ImageButton toDateButton = (ImageButton)findViewById(R.id.toDatePickerButton);

		ExpenseUtil2.iconStyle(myApp, fromDateButton, Constants.colors[8]);
		ExpenseUtil2.iconStyle(myApp, toDateButton, Constants.colors[15]);

		toDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(TO_DATE_DIALOG_ID);
			}
		});
		
		// get the current date
		final Calendar c = Calendar.getInstance();  

		// From date = same day one year ago
		mFromYear = c.get(Calendar.YEAR) -1;
		mFromMonth = c.get(Calendar.MONTH);
		mFromDay = c.get(Calendar.DAY_OF_MONTH);
		
		// To date = Current date
		mToYear = c.get(Calendar.YEAR);
		mToMonth = c.get(Calendar.MONTH);
		mToDay = c.get(Calendar.DAY_OF_MONTH);

		// display the selected dates
		updateDisplay();
		
		// Chart View Type
		final String[] items = {resources.getString(R.string.category), 
				resources.getString(R.string.subcategory), 
				resources.getString(R.string.payee_payer), 
				resources.getString(R.string.payment_method), 
				resources.getString(R.string.status),
                resources.getString(R.string.tag)};
        // Copied into an ArrayList because Arrays.asList is fixed-size, and the radio handlers
        // call clear and add on this list.
        itemList = new ArrayList<String>(Arrays.asList(items));

        final ArrayAdapter<String> viewAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, itemList);
        viewAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mChartTypeSpinner = (Spinner)findViewById(R.id.chartTypeSpinner);
		
		mChartTypeSpinner.setAdapter(viewAdapter);
		mChartTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        // Position 1 is the subcategory view. The category and subcategory pickers appear only
	        // for that view with Expense checked, and are hidden otherwise. This listener reads
	        // rdExpense, editCategory and editSubCategory, which are assigned further down in
	        // onCreate, so they must stay assigned before the spinner can report a selection.
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        	if(position==1 && rdExpense.isChecked()) {
	        		editCategory.setVisibility(View.VISIBLE);
		    		editSubCategory.setVisibility(View.VISIBLE);
	        	} else {
		    		editCategory.setVisibility(View.GONE);
		    		editSubCategory.setVisibility(View.GONE);
	        	}
	        }

	        public void onNothingSelected(AdapterView<?> parent) {
	          	    // Do nothing.
	        }
	    });
		
		rdExpense = (RadioButton) findViewById(R.id.rdExpense);
		rdIncome = (RadioButton) findViewById(R.id.rdIncome);
		rdBalance = (RadioButton) findViewById(R.id.rdBalance);
		// With Balance hidden, Expense or Income decides the query. viewType stays balance only if
		// neither is checked.
		rdBalance.setVisibility(View.GONE);


        rdExpense.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Refills the six labels in the same order as items, because OK looks up items by
                // the spinner position.
                itemList.clear();
                itemList.add(resources.getString(R.string.category));
                itemList.add(resources.getString(R.string.subcategory));
                itemList.add(resources.getString(R.string.payee_payer));
                itemList.add(resources.getString(R.string.payment_method));
                itemList.add(resources.getString(R.string.status));
                itemList.add(resources.getString(R.string.tag));
                viewAdapter.notifyDataSetChanged();

                if(mChartTypeSpinner.getSelectedItemPosition()==1 && rdExpense.isChecked()) {
                    editCategory.setVisibility(View.VISIBLE);
                    editSubCategory.setVisibility(View.VISIBLE);
                }
            }
        });
        rdIncome.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                itemList.clear();
                itemList.add(resources.getString(R.string.category));
                itemList.add(resources.getString(R.string.subcategory));
                itemList.add(resources.getString(R.string.payee_payer));
                itemList.add(resources.getString(R.string.payment_method));
                itemList.add(resources.getString(R.string.status));
                itemList.add(resources.getString(R.string.tag));
                viewAdapter.notifyDataSetChanged();
                // Income cannot be narrowed by expense categories. The pickers are hidden and
                // earlier picks are cleared so they do not carry into the subcategory filter on
                // OK.
                editCategory.setVisibility(View.GONE);
                editSubCategory.setVisibility(View.GONE);
                mCategory.setText(null);
                mSubCategory.setText(null);
            }
        });
        rdBalance.setOnClickListener(new RadioButton.OnClickListener(){
            public void onClick(View v){
                // Empties the spinner list, leaving no grouping to choose.
                itemList.clear();
                viewAdapter.notifyDataSetChanged();
                editCategory.setVisibility(View.GONE);
                editSubCategory.setVisibility(View.GONE);
            }
        });
		
		mCategory = (TextView) findViewById(R.id.category);
        editCategory = (RelativeLayout)findViewById(R.id.categoryLayout);
        editCategory.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		
        		// For Expense, offers the category values of non-income rows in the displayed
        		// accounts. For Income, the only category is the literal Income, which is set
        		// directly without a dialog.
        		if(rdExpense.isChecked()) {
                    String where = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and category!='Income'";
                    List<String> list = ExpenseUtil2.getColumnItems(mDbAdapter, where, "category");
                    String[] categoryArray = list.toArray(new String[list.size()]);

					select(categoryArray, mCategory);
				}
        		if(rdIncome.isChecked()) {
					mCategory.setText("Income");
					mCategory.setTextColor(Constants.GREEN);
				}
        	}
        });
		mSubCategory = (TextView) findViewById(R.id.subcategory);
        editSubCategory = (RelativeLayout)findViewById(R.id.subcategoryLayout);
        editSubCategory.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		String where = "";
        		if(rdExpense.isChecked()) {
        			where = "account in ("+ ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and subcategory!='' and category!='Income'";
                    String categoryText = mCategory.getText().toString();
                    // With categories picked, the subcategory choices are narrowed to those
                    // categories. The IN list is built by hand; for example, the text "Food,Kid's"
                    // gives category IN ('Food','Kid''s').
                    if(!"".equals(categoryText)) {
                        String categoryStr[] = categoryText.split(",");
                        where = "account in ("+ ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and subcategory!='' and category IN ('";
                        for(int j=0; j<categoryStr.length; j++) {
                            // escape quotes inside the SQL literal
                            String categoryValue = categoryStr[j].replace("'", "''");
                            // Each value except the last is followed by a closing quote, a comma
                            // and the next opening quote. The last value only closes its quote.
                            if((j+1)<categoryStr.length) {
                                where += categoryValue+"','";
                            } else {
                                where += categoryValue+"'";
                            }
                        }
                        where += ")";
                    }
        		}
        		if(rdIncome.isChecked()) {
        			where = "account in ("+ ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and subcategory!='' and category='Income'";
        		}
       			// Runs whichever clause the checked radio left. The picks go back to mSubCategory
       			// as comma-joined text.
       			List<String> list = ExpenseUtil2.getColumnItems(mDbAdapter, where, "subcategory");
       			String[] subcategoryArray = list.toArray(new String[list.size()]);
        		select(subcategoryArray, mSubCategory);
        	}
        });
		
		
		mExcludeTransfer = (CheckBox) findViewById(R.id.excludeTransfer);
		mExcludeInitialBalance = (CheckBox) findViewById(R.id.excludeInitialBalance);

		Button mOkButton = (Button)findViewById(R.id.ok);
		Util.setButtonStyle(this, mOkButton, -1);

		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    		try {
                String accounts = mAccountDisplay.getText().toString();
                // The clause starts from the displayed accounts. The date range, the type filter
                // and the exclusions are added next, and then one grouping branch adds its own
                // terms.
                String where = "account in ("+ ExpenseUtil2.processStr(accounts) + ")";

                if(accounts!=null) {
                    String[] accountTmp = accounts.split(",");
                    // For example, "Personal Expense,Business" splits into two names, so every
                    // retrieval below is told that several accounts are involved.
                    isMultipleAccount = accountTmp.length>1;
                }

			    String start = mFromDateDisplay.getText().toString();
			    String end = mToDateDisplay.getText().toString();	
			    where += " and expensed>="+ ExpenseUtil2.getStartDate(start) +" and expensed<="+ ExpenseUtil2.getEndDate(end);
			    // Stays balance only when neither Expense nor Income is checked.
			    String viewType = "balance";
			    if(rdExpense.isChecked()) {
			    	where += " and category!='Income'";
			    	viewType = "expense";
			    }
			    if(rdIncome.isChecked()) {
			    	where += " and category='Income'";
			    	viewType = "income";
			    }
			    if(mExcludeTransfer.isChecked()) {
			    	// Transfers are excluded by category for Expense but by subcategory for
			    	// Income.
			    	if(rdExpense.isChecked()) {
			    		where += " and category!='Account Transfer' ";
			    	}
			    	if(rdIncome.isChecked()) {
			    		where += " and subcategory!='Account Transfer' ";
			    	}
			    }
			    if(mExcludeInitialBalance.isChecked()) {
			    	where += " and subcategory!='Initial Balance' ";			    	
			    }

			    // The spinner position indexes items directly, so itemList must keep the items
			    // order: 0 category, 1 subcategory, 2 payee/payer, 3 payment method, 4 status, 5
			    // tag.
			    int chartType = mChartTypeSpinner.getSelectedItemPosition();
			    String title =  items[chartType];
			    
			    // Summary for the chart screen, with parts joined by "; ": the accounts, the date
			    // range, the type label, then the grouping label (prefixed by the category text
			    // for the subcategory view), then the label of each checked exclusion.
			    String selectedItems = accounts +"; "+ start +"-"+ end;
			    if(rdExpense.isChecked()) {
			    	selectedItems += "; "+ rdExpense.getText();
			    } else {
			    	selectedItems += "; "+ rdIncome.getText();
			    }
			    if(chartType!=1) {
			    	selectedItems += "; "+ items[chartType];
			    } else {
			    	selectedItems += "; "+ mCategory.getText().toString() +": "+ items[chartType];
			    }
			    
			    if(mExcludeTransfer.isChecked()) {
			    	selectedItems += "; "+ mExcludeTransfer.getText(); 
			    }
			    if(mExcludeInitialBalance.isChecked()) {
			    	selectedItems += "; "+ mExcludeInitialBalance.getText();
			    }
			    
			    
			    // Category
			    if(chartType==0) {
			    	// Category for expense, sub-category for income
			    	List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
			    	
			    	// Account Transfer
			    	if(accounts.equalsIgnoreCase(accountStr) && where.indexOf("!='Account Transfer'")==-1) {
			    		where += " and category!='Account Transfer' ";
			    	}
			    			    	
			    	// Just above, when the displayed accounts equal the full account list and the
			    	// clause has no Account Transfer exclusion yet, transfers are excluded. The
			    	// indexOf check keeps that term from being added twice.
			    	if(rdExpense.isChecked()) {
			    		where += " and category!='Income' ";
			    		ExpenseUtil2.retrieveItemActivities(mDbAdapter, where, dataList, "category", "expensed DESC", isMultipleAccount);
					    where += " and category";
					    getChart(myApp, dataList, "0", viewType, title, accounts, where, selectedItems);
			    	} else {
			    		where += " and category='Income' ";
			    		// Income rows are grouped by subcategory, since every row here has
			    		// category Income.
			    		ExpenseUtil2.retrieveItemActivities(mDbAdapter, where, dataList, "subcategory", "expensed DESC", isMultipleAccount);
					    where += " and subcategory";		    		
					    getChart(myApp, dataList, "0", viewType, title, accounts, where, selectedItems);
			    	}
			    }
			    if(chartType==1) {
			    	List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

                    String category = mCategory.getText().toString();
			    	// "".endsWith(category) is true only for an empty string, so the negation adds
			    	// the filter for any non-empty pick.
			    	if(category!=null && !"".endsWith(category)) {
			    		where += " and category in ("+ ExpenseUtil2.processStr(category.trim()) +")";
			    	}

                    String subcategory = mSubCategory.getText().toString();
                    if(subcategory!=null && !"".endsWith(subcategory)) {
                        where += " and subcategory in ("+ ExpenseUtil2.processStr(subcategory.trim()) +")";
                    }

			    	ExpenseUtil2.retrieveItemActivities(mDbAdapter, where, dataList, "subcategory", "expensed DESC", isMultipleAccount);
			    	where += " and subcategory";
			    	getChart(myApp, dataList, "0", viewType, title, accounts, where, selectedItems);
			    }
			    
			    // Positions 2 to 4 map onto array by subtracting 2, so payee/payer groups on the
			    // property column; for example, position 3 gives payment_method.
			    if(chartType>1 && chartType<5) {
			    	List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
			    	
			    	// Account Transfer
			    	if(accounts.equalsIgnoreCase(accountStr) && where.indexOf("!='Account Transfer'")==-1) {
			    		where += " and category!='Account Transfer' ";
			    	}
			    			    	
			    	String[] array = {"property", "payment_method", "status"};	    			    	
				    ExpenseUtil2.retrieveItemActivities(mDbAdapter, where, dataList, array[chartType-2], "expensed DESC", isMultipleAccount);
				    where += " and "+ array[chartType-2];
				    getChart(myApp, dataList, "0", viewType, title, accounts, where, selectedItems);
			    }

                if(chartType==5) {
                    List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

                    // Account Transfer
                    if(accounts.equalsIgnoreCase(accountStr) && where.indexOf("!='Account Transfer'")==-1) {
                        where += " and category!='Account Transfer' ";
                    }

                    //Tag Analysis
                    where += " and expense_tag!='' ";
                    // The tag view keeps only rows with a non-empty expense_tag and uses the tag
                    // retrieval. Its clause gets no trailing column name.
                    ExpenseUtil2.retrieveTagActivities(mDbAdapter, where, dataList, "expensed DESC", isMultipleAccount);

                    getChart(myApp, dataList, "0", viewType, title, accounts, where, selectedItems);
                }
			
		    } catch (Exception e) {
		    	// Any failure while building or querying ends here. No chart starts and the screen
		    	// stays open.
		    	e.printStackTrace();
		    }
			}
		});
		
		
		Button mCancel = (Button)findViewById(R.id.cancel);
		Util.setButtonStyle(this, mCancel, -1);
		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					Intent mIntent = new Intent();
					// Cancel returns RESULT_CANCELED with an empty intent and closes the screen.
					setResult(RESULT_CANCELED, mIntent);    		
					finish();
			}
		});
	}

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
		// SELECT_DATE_DIALOG_ID, not the picker view, decides which date is updated, so that field
		// must hold the id of the dialog last created or prepared.
		public void onDateSet(DatePicker view, int year, 
				int monthOfYear, int dayOfMonth) {
			
			switch(SELECT_DATE_DIALOG_ID) {
				case FROM_DATE_DIALOG_ID:
					mFromYear = year;
					mFromMonth = monthOfYear;
					mFromDay = dayOfMonth;
					break;
				case TO_DATE_DIALOG_ID:
					mToYear = year;
					mToMonth = monthOfYear;
					mToDay = dayOfMonth;
					break;
				default:
					break;
			}
			
			updateDisplay();
		}
	};
	
	static final int FROM_DATE_DIALOG_ID = 0;
	static final int TO_DATE_DIALOG_ID = 1;
	/**
	 * Id of the most recently shown date dialog. onCreateDialog and onPrepareDialog write it, and
	 * mDateSetListener reads it.
	 */
	int SELECT_DATE_DIALOG_ID = 0;
	ExpenseDbAdapter mDbAdapter;

    ArrayList<String> acctList = new ArrayList<String>();
    /**
     * Set on each OK press from the number of comma-separated account names, and passed to every
     * retrieval call.
     */
    boolean isMultipleAccount = false;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Recorded before the picker is built, so the listener updates the matching fields.
		SELECT_DATE_DIALOG_ID = id;
		switch (id) {
		case FROM_DATE_DIALOG_ID:
			// If building or configuring the picker throws, a picker on today's date is returned
			// instead, without the week-start setting.
			try {
				DatePickerDialog pickerFromDate = new DatePickerDialog(this, mDateSetListener, mFromYear, mFromMonth, mFromDay);
				pickerFromDate.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
				return pickerFromDate;
			} catch (Exception e) {
				// Set current date to date picker
				final Calendar c = Calendar.getInstance();
				DatePickerDialog pickerFromDate = new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				return pickerFromDate;
			}
		case TO_DATE_DIALOG_ID:
			try {
				DatePickerDialog pickerToDate = new DatePickerDialog(this, mDateSetListener, mToYear, mToMonth, mToDay);
				pickerToDate.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
				return pickerToDate;
			} catch (Exception e) {
				// Set current date to date picker
				final Calendar c = Calendar.getInstance();
				DatePickerDialog pickerToDate = new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				return pickerToDate;
			}
		}
		// Ids other than the two date dialogs produce no dialog.
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// onCreateDialog runs once per id, so each later showing resets the active id here and
		// loads the stored date into the reused picker.
		SELECT_DATE_DIALOG_ID = id;
		
		switch (id) {
		case FROM_DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mFromYear, mFromMonth, mFromDay);
			break;
		case TO_DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mToYear, mToMonth, mToDay);
			break;
		}

	}

	private void updateDisplay() {
		// The month is stored zero-based, so one is added. For example, month 0 and day 5 in year
		// Y give "Y-1-5", which is parsed as yyyy-MM-dd and reformatted to the app's date format.
		String dateStr = mFromYear +"-"+ (mFromMonth + 1) +"-"+ mFromDay;
		String s = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd",ExpenseManager.dateFormat, dateStr);
   		mFromDateDisplay.setText(s);

   		dateStr = mToYear +"-"+ (mToMonth + 1) +"-"+ mToDay;
   		String s1 = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd",ExpenseManager.dateFormat, dateStr);
   		mToDateDisplay.setText(s1);
	}
	
	
	/**
	 * Flattens grouped rows into two parallel comma-joined strings, labels in xStr and values in
	 * yStr at matching positions. It then starts the chart screen with them, the total and the
	 * filter details.
	 */
	public static void getChart(Context context, List<Map<String, Object>> dataList, String message, String viewType, String title, String account, String where, String selectedItems) {
		Map<String, Object> dataMap = null;
		String xStr = "";
		String yStr = "";

		// Income sorts with the first flag true and the other views with it false. The actual
		// ordering comes from ChartNewUtil.sortMyData.
		if("income".equalsIgnoreCase(viewType)) {
			dataList = ChartNewUtil.sortMyData(dataList, true, "name", true);
		} else {
			dataList = ChartNewUtil.sortMyData(dataList, false, "name", true);
		}
		
		double sumTotal = 0.0;
		for(int i=0; i<dataList.size(); i++) {
			dataMap = dataList.get(i);
			String name = ExpenseUtil.utlStr((String) dataMap.get("name"));
			String value = ExpenseUtil.utlStr((String) dataMap.get("amount"));
			
			// Only the expense and income views add to sumTotal. For balance it stays zero.
			if("expense".equalsIgnoreCase(viewType)) {
				value = ExpenseUtil.utlStr((String) dataMap.get("expense")).replaceAll(",", "");
				sumTotal = ExpenseUtil.calcTotal(sumTotal, value);
			}
			if("income".equalsIgnoreCase(viewType)) {
				value = ExpenseUtil.utlStr((String) dataMap.get("income")).replaceAll(",", "");
				sumTotal = ExpenseUtil.calcTotal(sumTotal, value);
			}
			
			if("balance".equalsIgnoreCase(viewType)) {
				value = ExpenseUtil.utlStr((String) dataMap.get("subTotal"));
				// Balance values in parentheses become negative; for example, "(50,000.00)" turns
				// into "-50,000.00".
				if(value.indexOf("(")!=-1) {
					value = value.replace("(", "-").replace(")", "");				// (50,000.00)
				} 
			}
			value = value.replaceAll(",", "");
			
			// Minus signs are removed, so the charted values are magnitudes. For example,
			// "-50000.00" becomes "50000.00", is reformatted by convertToCurrency, and has its
			// commas stripped again so it cannot break the comma-joined list.
			if(value.indexOf("-")!=-1) {
				value = value.replace("-", "");					// -50,000.00
				value = ExpenseUtil.convertToCurrency(value);
				value = value.replaceAll(",", "");
			}
			
			// Blank names are shown as NA, so every value keeps a label.
			if(Util.strUtil(name).equals("")) name = "NA";
			// The first row starts both strings and each later row is prefixed with a comma, so n
			// rows give n labels and n values.
			if(i==0) {
				xStr = name;
				yStr = value;
			} else {
				xStr += ","+ name;
				yStr += ","+ value;
			}
		}

		String sumTotalStr = ExpenseUtil.convertToCurrency(sumTotal);

		Intent intent = new Intent(context, ChartNewCustomChart.class);
		Bundle bundle = new Bundle();
		bundle.putString("xStr", xStr);
		bundle.putString("yStr", yStr);
		bundle.putString("total", sumTotalStr);
		bundle.putString("title", title);
		bundle.putString("selectedItems", selectedItems);
		bundle.putString("viewType", viewType);
		bundle.putString("account", account);
		bundle.putString("whereClause", where);
		
		intent.putExtras(bundle);
		context.startActivity(intent);
		
	}
	
	
	
	/**
	 * Shows a multi-choice dialog over items with the names already in tv ticked, and writes the
	 * ticked names back as comma-joined text.
	 */
	private void select(final String[] items, final TextView tv) {	
		final int itemLength = items.length;
		final boolean booleanArray[] = new boolean[itemLength];

		//Preselect
		String category = tv.getText().toString();
		if(category !=null && ("".equals(category)==false)) {
			List<String> list = new ArrayList<String>(Arrays.asList(items));
			String tokens[] = category.split(",");
			// Each comma-separated token ticks the matching item, and tokens not found in items
			// are ignored. For example, items {A,B,C} with text "C,A" start with A and C ticked.
			for(int i=0; i<tokens.length; i++) {
				int pos = list.indexOf(tokens[i]);
				if(pos<itemLength && pos !=-1) {
					booleanArray[pos] = true;
				}
			}
		}
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.please_select)		
		.setMultiChoiceItems(items, booleanArray, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
				booleanArray[whichButton] = isChecked;	
			}
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {
				String item="";
				// Ticked items are joined in list order, not click order, so that example gives
				// "A,C". Ticking nothing writes empty text.
				for (int i=0; i < booleanArray.length; i++){
					if (booleanArray[i]==true){
						if("".equals(item)) item = items[i];
						else 				item += ","+ items[i];
					}
				}

                tv.setText(item);
			}
		})
		.setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Reset clears the field, so OK adds no filter for it.
				tv.setText(null);
			}
		}).show();
	}
		
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
                // The action bar home arrow acts like Back.
                onBackPressed();
	        	return true;
	        }
	        return super.onOptionsItemSelected(item);
	    }
	    
	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	    }
	    
	    
}
