/*
 * Lets the user set up a chart and then opens it. The user picks one or more accounts, a from/to
 * date range, a weekly, monthly or yearly grouping, and a breakdown by category, subcategory,
 * payee/payer, payment method, status or tag, with optional values for it. On OK the choices
 * become an SQL where clause, ExpenseUtil2 fetches the grouped activity rows, and getChart packs
 * them into extras for ChartNewPeriodChart. The date pickers share one listener, which uses
 * SELECT_DATE_DIALOG_ID to know which end of the range changed. Value pickers write comma-joined
 * strings that the OK handler turns back into IN clauses.
 */
package com.garvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartNewPeriod extends AppCompatActivity {

	/**
	 * The activity itself, used as the Context for resources, dialogs, the database adapter and
	 * the static helpers.
	 */
	private Context myApp = this;
	
	/**
	 * Ids passed to showDialog. They also choose which set of date fields onDateSet writes into.
	 */
	static final int FROM_DATE_DIALOG_ID = 0, TO_DATE_DIALOG_ID = 1;
	
	/**
	 * Fallback account name, used when the intent supplies no account or an empty one.
	 */
	private String account = "Personal Expense";
	private TextView mAccountDisplay;
	private TextView mFromDateDisplay;
	private TextView mToDateDisplay;
	/**
	 * Picker state for the range. Months are zero-based as in Calendar and DatePicker, so
	 * updateDisplay adds one before formatting.
	 */
	private int mFromYear, mFromMonth, mFromDay;
	private int mToYear, mToMonth, mToDay;
	
	private RelativeLayout editCategory;
	private RelativeLayout editSubCategory;
	
	/** storing the dates in a List**/
	static ArrayList<HashMap<String, String>> dateList = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Id of the date dialog last created or prepared. onDateSet reads it to tell whether the from
	 * date or the to date was set.
	 */
	int SELECT_DATE_DIALOG_ID = 0;

	ExpenseDbAdapter mDbAdapter;
	ArrayList<String> acctList=new ArrayList<String>();
	ArrayList<String> itemList;
	/**
	 * Set on each OK click when the account text holds more than one comma-separated name. It is
	 * forwarded to every retrieve helper.
	 */
	boolean isMultipleAccounts = false;
	
	private TextView mCategoryLabel;
    private TextView mCategory;
    
    private TextView mSubCategory;
    
    
	/**
	 * Its positions 0 to 5 follow the order of the items array built in onCreate.
	 */
	private Spinner mChartTypeSpinner; 
	private RadioButton rdWeekly,rdMonthly, rdYearly;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtil2.setThemeActionBar1(this, true);
		setContentView(R.layout.expense_chart_period);
		ExpenseUtil2.setupInsets(this);
		Intent i=getIntent();
        String strTitle =i.getStringExtra("title");
		setTitle(strTitle);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		final Resources rsc = myApp.getResources();
		mDbAdapter=new ExpenseDbAdapter(this);
		
		// A missing or empty account extra falls back to the default, so the display and the
		// account IN clause are never empty at start.
		account = getIntent().getStringExtra("account");
		if(account == null || "".equals(account)){
			account = "Personal Expense";
		}
		mAccountDisplay=(TextView)findViewById(R.id.expenseAccount);
		mAccountDisplay.setText(account);
		ImageButton btnAcctSelect=(ImageButton)findViewById(R.id.editAccount);
		
		int colorCode = Constants.colors[5];
		ExpenseUtil2.iconStyle(myApp, btnAcctSelect, colorCode);
		// Reads the comma-separated account names stored under MY_ACCOUNT_NAMES, defaulting to
		// "Personal Expense". The split names feed the account picker.
		String sharedAccount=ExpenseUtil2.getValue(myApp, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");
		final String[] accountNames=sharedAccount.split(",");
		ArrayList accountList = new ArrayList(Arrays.asList(accountNames));
		// For "All" in any case, the display shows every stored name joined by commas. The OK
		// handler's IN clause then covers all accounts.
		if("All".equalsIgnoreCase(account)) {
		    mAccountDisplay.setText(sharedAccount);
		}
		btnAcctSelect.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
                
				ChartNewUtil.select(myApp, accountNames, mAccountDisplay);
			}
			
		});
		        
		ImageButton btnPickDate=(ImageButton)findViewById(R.id.fromDatePickerButton);
		
		btnPickDate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDialog(FROM_DATE_DIALOG_ID);
			}
			
		});
		
		mFromDateDisplay = (TextView)findViewById(R.id.fromDate);
		mToDateDisplay = (TextView)findViewById(R.id.toDate);
		
		ImageButton btnPickToDate=(ImageButton)findViewById(R.id.toDatePickerButton);
		 colorCode = Constants.colors[8];
		ExpenseUtil2.iconStyle(myApp, btnPickDate, colorCode);
		colorCode = Constants.colors[15];
		ExpenseUtil2.iconStyle(myApp, btnPickToDate, colorCode);
		
		
		btnPickToDate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDialog(TO_DATE_DIALOG_ID);
			}
			
		});
		
		// get the current date
        final Calendar c = Calendar.getInstance();
        // The default range runs from the same day one year ago up to today. Only the year is
        // shifted, so month and day match at both ends.
        mFromYear = c.get(Calendar.YEAR)-1;
        mFromMonth = c.get(Calendar.MONTH);
        mFromDay = c.get(Calendar.DAY_OF_MONTH);
        
        mToYear = c.get(Calendar.YEAR);
        mToMonth = c.get(Calendar.MONTH);
        mToDay = c.get(Calendar.DAY_OF_MONTH);

        // display the current date
        updateDisplay();
        
        // This order fixes the spinner positions that every position check below relies on. It
        // also fixes the items[chartType] lookup used in the chart title.
        String items[] = {rsc.getString(R.string.category), 
        		rsc.getString(R.string.subcategory), 
        		rsc.getString(R.string.payee_payer),
        		rsc.getString(R.string.payment_method),
        		rsc.getString(R.string.status),
        		rsc.getString(R.string.tag)};
        itemList = new ArrayList(Arrays.asList(items));
        ArrayAdapter dataAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item, itemList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        mChartTypeSpinner = (Spinner) findViewById(R.id.chartTypeSpinner);
        mChartTypeSpinner.setAdapter(dataAdapter);
        mChartTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	// Changing the dimension relabels the value row and clears the values picked so far,
        	// because they came from a different column. Position 1 keeps the category label and
        	// shows the subcategory row.
        	public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
        		if(position == 0) {
        			mCategoryLabel.setText(rsc.getString(R.string.category));  
        			mCategory.setText(null);
        		}
        		if(position == 1) {
        		    editSubCategory.setVisibility(View.VISIBLE);
        			mCategoryLabel.setText(rsc.getString(R.string.category));  
        			mCategory.setText(null);
        		} else {
        		    // The subcategory row is visible only for position 1. Its text is kept, but
        		    // only the position 1 branch of the OK handler reads it.
        		    editSubCategory.setVisibility(View.GONE);
        		}
        		if(position == 2) {
        			mCategoryLabel.setText(rsc.getString(R.string.payee_payer));
        			mCategory.setText(null);
        		}
        		if(position == 3) {
        			mCategoryLabel.setText(rsc.getString(R.string.payment_method));
        			mCategory.setText(null);
        		}
        		if(position == 4) {
        			mCategoryLabel.setText(rsc.getString(R.string.status));
        			mCategory.setText(null);
        		}
        		if(position == 5) {
        			mCategoryLabel.setText(rsc.getString(R.string.tag));
        			mCategory.setText(null);
        		}

            }
        	  
        	public void onNothingSelected(AdapterView<?> parent) {
    		}
        	
        });
        
        SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.rdGroup);
	 	// The tint is chosen from the stored THEME_COLOR (default 0). Value 1 or anything above 3
	 	// gets the first tint; 0, 2 and 3 get the second.
	 	SharedPreferences myPrefs = this.getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
	 	int theme = myPrefs.getInt("THEME_COLOR", 0);
	 	if(theme == 1 || theme > 3) {
	 		segmented.setTintColor(0xff1de9b6);
	 	} else {
	 		segmented.setTintColor(0xff009688);
	 	}
        rdWeekly = (RadioButton)findViewById(R.id.rdWeekly);
        rdMonthly = (RadioButton)findViewById(R.id.rdMonthly);
        rdYearly = (RadioButton)findViewById(R.id.rdYearly);
        
        mCategoryLabel = (TextView) findViewById(R.id.categoryLabel);
        mCategory=(TextView)findViewById(R.id.category);
        editCategory = (RelativeLayout)findViewById(R.id.categoryLayout);
        editCategory.setOnClickListener(new View.OnClickListener(){
            // Fills the value picker from the column that matches the spinner position, limited to
            // the accounts on display. Positions 0 and 1 read category, 2 reads property, 3
            // payment_method, 4 status and 5 expense_tag. Positions 2 to 5 skip empty values, and
            // 3 to 5 also skip rows whose category is Income.
            public void onClick(View v) {
            	if(mChartTypeSpinner.getSelectedItemPosition() == 0 || mChartTypeSpinner.getSelectedItemPosition() == 1) {
            		// The account IN list is built by ExpenseUtil2.processStr from the
            		// comma-separated account text on display.
            		String dbQuery = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ")";
            	    List categoryList = ExpenseUtil2.getColumnItems(mDbAdapter, dbQuery, "category");
            	    String[] category = (String[])categoryList.toArray(new String[categoryList.size()]);
                    select(category, mCategory);
            	}
            	if(mChartTypeSpinner.getSelectedItemPosition() == 2) {
            		String dbQuery = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and property!=''";
              	    List propertyList = ExpenseUtil2.getColumnItems(mDbAdapter, dbQuery, "property");
              	  String[] property = (String[])propertyList.toArray(new String[propertyList.size()]);
              	    select(property, mCategory);
            	}
            	if(mChartTypeSpinner.getSelectedItemPosition() == 3) {
            		String dbQuery = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and payment_method!='' and category!='Income'";
            		List paymentMethodList = ExpenseUtil2.getColumnItems(mDbAdapter, dbQuery, "payment_method");
            		String paymentMethod[] = (String[])paymentMethodList.toArray(new String[paymentMethodList.size()]);
            		select(paymentMethod, mCategory);
            	}
            	if(mChartTypeSpinner.getSelectedItemPosition() == 4) {
            		String dbQuery = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and status!='' and category!='Income'";
            		List statusList = ExpenseUtil2.getColumnItems(mDbAdapter, dbQuery, "status");
            		String status[] = (String[])statusList.toArray(new String[statusList.size()]);
            		select(status, mCategory);
            	}
            	if(mChartTypeSpinner.getSelectedItemPosition() == 5) {
            		String dbQuery = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and expense_tag!='' and category!='Income'";
            		List<String> expenseTagList = ExpenseUtil2.getColumnItems(mDbAdapter, dbQuery, "expense_tag");
            		// A tag row can hold several tags joined by commas, so each row is split and
            		// each tag kept once. For example, rows "a,b" and "b,c" give a, b, c in
            		// first-seen order.
            		List uniQuerees = new ArrayList();
            		for (int i = 0; i < expenseTagList.size(); i++) {
            			String nameArr[] = expenseTagList.get(i).split(",");
            			for(int j=0; j<nameArr.length; j++) {
            				if(!uniQuerees.contains(nameArr[j])) {
            					uniQuerees.add(nameArr[j]);
            				}
            			}
            		}
            		
            	   
            	    String status[] = (String[])uniQuerees.toArray(new String[uniQuerees.size()]);
            		select(status, mCategory);
            	}
            }
        });
        mSubCategory = (TextView)findViewById(R.id.subcategory);
        
        editSubCategory = (RelativeLayout)findViewById(R.id.subcategoryLayout);
        editSubCategory.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            	// With no category picked, every non-empty subcategory of the accounts is offered.
            	// Otherwise the list is limited to the picked categories.
            	String dbQuery = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and subcategory!=''";
            	String cat = mCategory.getText().toString();
            	if(!"".equals(cat)) {
            		// Builds a quoted IN list by hand, doubling single quotes in each name. For
            		// example, "Food,Kid's" gives category IN ('Food','Kid''s').
            		dbQuery = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and subcategory!='' and category IN ('";
              		String strQuerees[] = cat.split(",");
            	    for(int i=0; i < strQuerees.length; i++) {
            		    // Each name but the last ends with a closing quote, a comma and an opening
            		    // quote; the last ends with just the closing quote.
            		    if(i+1 < strQuerees.length)
            			    dbQuery = dbQuery + strQuerees[i].replace("'", "''") + "','";
            	    	else
            	    		dbQuery = dbQuery + strQuerees[i].replace("'", "''") + "'";
            	    }
            	    dbQuery = dbQuery + ")";
            	}
            	List subCategoryList = ExpenseUtil2.getColumnItems(mDbAdapter, dbQuery, "subcategory");
            	String[] subcategory = (String[])subCategoryList.toArray(new String[subCategoryList.size()]);
                select(subcategory, mSubCategory);
            }
        });
        
        Button btnOk=(Button)findViewById(R.id.ok);
        Util.setButtonStyle(this, btnOk, Color.WHITE);
		btnOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
				String accounts = mAccountDisplay.getText().toString();
				String dbQuery = "account in (" + ExpenseUtil2.processStr(accounts) + ")";
				// Any comma in the account text means several accounts, e.g. "Personal
				// Expense,Business" splits into 2 and sets the flag.
				isMultipleAccounts = accounts != null && accounts.split(",").length > 1;
				
				// Both bounds are inclusive on the expensed column. The display strings are
				// converted by getStartDate and getEndDate.
				dbQuery += " and expensed>=" + ExpenseUtil2.getStartDate(mFromDateDisplay.getText().toString()) + " and expensed<=" + ExpenseUtil2.getEndDate(mToDateDisplay.getText().toString());
				int chartType = mChartTypeSpinner.getSelectedItemPosition();
				// The range is first appended to the static dateList. The checked grouping then
				// clears the list and has ExpenseAccountSummary refill it with one entry per week,
				// month or year of cDate; its size goes to the chart as count.
				HashMap<String, String> cDate= new HashMap<String, String>();
		        cDate.put("fromDate", mFromDateDisplay.getText().toString());
		        cDate.put("toDate", mToDateDisplay.getText().toString());			
				if(cDate.get("fromDate")!=null && cDate.get("toDate")!=null){
					dateList.add(cDate);
				}
				// Starts as monthly, so the type stays "monthly" if no radio button is checked.
				String type = "monthly";
				if(rdWeekly.isChecked()){
					type = "weekly";
					dateList.clear();
					ExpenseAccountSummary.getWeekList(cDate, dateList);
				}
							
				if(rdMonthly.isChecked()){
					type = "monthly";
					dateList.clear();
					ExpenseAccountSummary.getMonthList(cDate, dateList);
				}
				if(rdYearly.isChecked()){
					type = "yearly";
					dateList.clear();
					ExpenseAccountSummary.getYearList(cDate, dateList);
				}
				
				// The title reads accounts; from-to; grouping label; dimension label. The picked
				// values follow after ": ", and for the subcategory dimension the subcategories
				// follow after "-". For example: "Personal Expense; <from>-<to>; Monthly;
				// Category: Food".
				String title = accounts + "; " + mFromDateDisplay.getText().toString() + "-" + mToDateDisplay.getText().toString();
				if(rdWeekly.isChecked()){
					title = title + "; " + rdWeekly.getText();
				} else if(rdYearly.isChecked()){
					title = title + "; " + rdYearly.getText();
				} else {
					title = title + "; " + rdMonthly.getText();
				}
				title = title + "; " + items[chartType];
				if(!"".equals(mCategory.getText().toString())) {
					title = title + ": " + mCategory.getText().toString();
				}
				if(!"".equals(mSubCategory.getText().toString()) && chartType == 1) {
					title = title + "-" + mSubCategory.getText().toString();
				}

				// Category breakdown: optionally filtered by the picked categories, then grouped
				// by the checked period.
				if(chartType == 0) {
					String category = "";
					ArrayList<Map<String, Object>> activities = new ArrayList<Map<String, Object>>();
					category = mCategory.getText().toString();
					String strTitle = "";
					if(!"".equals(category))
						strTitle = category;
					else
						strTitle = getResources().getString(R.string.all_categories);
				   
					// "".endsWith(category) is true only for an empty category, so the negation
					// adds the filter exactly when categories were picked.
					if(category != null && ! "".endsWith(category)) {
					    dbQuery = dbQuery + " and category in (" + ExpenseUtil2.processStr(category.trim())	+ ")";
					}
					
					// Each helper fills activities with grouped rows sorted by expensed ascending.
					// Only the helper for the checked grouping runs.
					if(rdMonthly.isChecked()){	 
						ExpenseUtil2.retrieveMonthlyActivities(mDbAdapter, dbQuery, activities,
								"expensed ASC", isMultipleAccounts);
					}
					if(rdWeekly.isChecked()){	 
						ExpenseUtil2.retrieveWeeklyActivities(mDbAdapter, dbQuery, activities,
								"expensed ASC", isMultipleAccounts);
					}
					
					if(rdYearly.isChecked()){	 
						ExpenseUtil2.retrieveYearlyActivities(mDbAdapter, dbQuery, activities,
								"expensed ASC", isMultipleAccounts);
					}
					String view = "";
					// The view follows the picked categories. With no "Income" in the text the
					// view is expense, and the forwarded where clause drops Income rows. Exactly
					// "Income" gives the income view. A mix such as "Food,Income" gives balance.
					// The Income exclusion is added after retrieval, so it only affects the clause
					// handed to the chart screen.
					if(category.trim().indexOf("Income") == -1) {
						dbQuery =  dbQuery + " and category!='Income'";
						view = "expense";
					} else if("Income".equals(category.trim())) {
						view = "income";
					} else {
						view = "balance";
					}
					
					getChart(myApp, activities, "0", view,
			    			strTitle, accounts, dbQuery, type, title, dateList.size());
			    }
				// Subcategory breakdown: the category and subcategory filters are both applied
				// when present.
				if(chartType == 1) {
						String category = "";
						String subCategory = "";
						ArrayList<Map<String, Object>> activities = new ArrayList<Map<String, Object>>();
						category = mCategory.getText().toString();
						if(category != null && !"".equals(category))
							dbQuery = dbQuery + " and category in (" + ExpenseUtil2.processStr(category.trim())	+ ")";
							
						subCategory = mSubCategory.getText().toString();
						if(subCategory != null && !"".equals(subCategory))
							dbQuery = dbQuery + " and subcategory in (" + ExpenseUtil2.processStr(subCategory.trim())	+ ")";
						
						String strTitle = "";
						if(!"".equals(category))
							strTitle = category;
						else
							strTitle = getResources().getString(R.string.all_categories);
					    // Picked subcategories replace the title with "category:subcategory". With
					    // no category picked this gives ":" followed by the subcategories.
					    if(!"".equals(subCategory)){
						     strTitle = category + ":" + subCategory;
					    } else if ("".equals(category)) {
					    	 strTitle = getResources().getString(R.string.all_categories);
					    }
						 if(rdMonthly.isChecked()){	 
							 ExpenseUtil2.retrieveMonthlyActivities(mDbAdapter, dbQuery, activities,
									"expensed ASC", isMultipleAccounts);
						 }
						 if(rdWeekly.isChecked()){	 
							 ExpenseUtil2.retrieveWeeklyActivities(mDbAdapter, dbQuery, activities,
										"expensed ASC", isMultipleAccounts);
						 }
						 if(rdYearly.isChecked()){	
							 ExpenseUtil2.retrieveYearlyActivities(mDbAdapter, dbQuery, activities,
										"expensed ASC", isMultipleAccounts);
						 }
						String view = "";
						if(category.trim().indexOf("Income") == -1) {
							dbQuery =  dbQuery + " and category!='Income'";
							view = "expense";
						} else if("Income".equals(category.trim())) {
							view = "income";
						} else {
							view = "balance";
						}
						 
					    getChart(myApp, activities, "0", view,
				    			strTitle, accounts, dbQuery, type, title, dateList.size());
			    }
				// Payee/payer breakdown: filters on the property column, always uses the balance
				// view and keeps income rows in the where clause.
				if(chartType == 2) {
					String category = "";
					ArrayList<Map<String, Object>> activities = new ArrayList<Map<String, Object>>();
					category = mCategory.getText().toString();
					String strTitle = "";
					if(!"".equals(category))
						strTitle = getResources().getString(R.string.payee_payer) + ": " + category;
					else
						strTitle = getResources().getString(R.string.payee_payer);
				   
					if(category != null && ! "".endsWith(category)) {
					    dbQuery = dbQuery + " and property in (" + ExpenseUtil2.processStr(category.trim()) + ")";
					}
					if(rdMonthly.isChecked()){
						ExpenseUtil2.retrieveMonthlyActivities(mDbAdapter, dbQuery, activities,
								"expensed ASC", isMultipleAccounts);
					}
					if(rdWeekly.isChecked()){
				        ExpenseUtil2.retrieveWeeklyActivities(mDbAdapter, dbQuery, activities,
										"expensed ASC", isMultipleAccounts);
				    }
					
					if(rdYearly.isChecked()){	
						ExpenseUtil2.retrieveYearlyActivities(mDbAdapter, dbQuery, activities,
								"expensed ASC", isMultipleAccounts);
					}
					
					getChart(myApp, activities, "0", "balance",
			    			strTitle, accounts, dbQuery, type, title, dateList.size());
				 }
				// Payment-method breakdown, always shown as expense.
				if(chartType == 3) {
					String category = "";
					ArrayList<Map<String, Object>> activities = new ArrayList<Map<String, Object>>();
					category = mCategory.getText().toString();
					String strTitle = "";
					if(!"".equals(category))
						strTitle = getResources().getString(R.string.payment_method) + ": " + category;
					else
						strTitle = getResources().getString(R.string.payment_method);
				   
					if(category != null && ! "".endsWith(category)) {
					    dbQuery = dbQuery + " and payment_method in (" + ExpenseUtil2.processStr(category.trim()) + ")";
					}
					if(rdMonthly.isChecked()){
						ExpenseUtil2.retrieveMonthlyActivities(mDbAdapter, dbQuery, activities,
								"expensed ASC", isMultipleAccounts);
					}
					if(rdWeekly.isChecked()){
				        ExpenseUtil2.retrieveWeeklyActivities(mDbAdapter, dbQuery, activities,
										"expensed ASC", isMultipleAccounts);
				    }
					
					if(rdYearly.isChecked()){	
						ExpenseUtil2.retrieveYearlyActivities(mDbAdapter, dbQuery, activities,
								"expensed ASC", isMultipleAccounts);
					}
					// Appended after retrieval, so the exclusion reaches only the where clause
					// given to the chart screen, not the activities already fetched.
					dbQuery =  dbQuery + " and category!='Income'";
					getChart(myApp, activities, "0", "expense",
			    			strTitle, accounts, dbQuery, type, title, dateList.size());
				 }
				// Status breakdown, built the same way as payment method but filtering on the
				// status column.
				if(chartType == 4) {
					String category = "";
					ArrayList<Map<String, Object>> activities = new ArrayList<Map<String, Object>>();
					category = mCategory.getText().toString();
					String strTitle = "";
					if(!"".equals(category))
						strTitle = getResources().getString(R.string.status) + ": " + category;
					else
						strTitle = getResources().getString(R.string.status);
				   
					if(category != null && ! "".endsWith(category)) {
					    dbQuery = dbQuery + " and status in (" + ExpenseUtil2.processStr(category.trim()) + ")";
					}
					if(rdMonthly.isChecked()){
						ExpenseUtil2.retrieveMonthlyActivities(mDbAdapter, dbQuery, activities,
								"expensed ASC", isMultipleAccounts);
					}
					if(rdWeekly.isChecked()){
				        ExpenseUtil2.retrieveWeeklyActivities(mDbAdapter, dbQuery, activities,
										"expensed ASC", isMultipleAccounts);
				    }
					
					if(rdYearly.isChecked()){	
						ExpenseUtil2.retrieveYearlyActivities(mDbAdapter, dbQuery, activities,
								"expensed ASC", isMultipleAccounts);
					}
					dbQuery =  dbQuery + " and category!='Income'";
					getChart(myApp, activities, "0", "expense",
			    			strTitle, accounts, dbQuery, type, title, dateList.size());
				 }
				// Tag breakdown. Tags are stored comma-joined in expense_tag, so the filter comes
				// from ExpenseCustomActivities.processLikeQuery instead of an IN list.
				if(chartType == 5) {
					String category = "";
					ArrayList<Map<String, Object>> activities = new ArrayList<Map<String, Object>>();
					category = mCategory.getText().toString();
					String strTitle = "";
					if(!"".equals(category))
						strTitle = getResources().getString(R.string.tag) + ": " + category;
					else
						strTitle = getResources().getString(R.string.tag);
					if(category != null && ! "".endsWith(category)) {
					    dbQuery = dbQuery + " and  (" + ExpenseCustomActivities.processLikeQuery("expense_tag", category.trim()) + ")";
					}
					if(rdMonthly.isChecked()){
						ExpenseUtil2.retrieveMonthlyActivities(mDbAdapter, dbQuery, activities,
								"expensed ASC", isMultipleAccounts);
					}
					if(rdWeekly.isChecked()){
				        ExpenseUtil2.retrieveWeeklyActivities(mDbAdapter, dbQuery, activities,
										"expensed ASC", isMultipleAccounts);
				    }
					
					if(rdYearly.isChecked()){	
						ExpenseUtil2.retrieveYearlyActivities(mDbAdapter, dbQuery, activities,
								"expensed ASC", isMultipleAccounts);
					}
					dbQuery =  dbQuery + " and category!='Income'";
					getChart(myApp, activities, "0", "expense",
			    			strTitle, accounts, dbQuery, type, title, dateList.size());
				 }
				
				} catch(Exception e){
					// Any failure while building the query, retrieving rows or starting the chart
					// screen is printed, and this screen stays open.
					e.printStackTrace();
				}
			}
		});
		
		Button btnCancel=(Button)findViewById(R.id.cancel);
		Util.setButtonStyle(this, btnCancel, Color.WHITE);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i=new Intent();				
				// Cancel returns RESULT_CANCELED with an empty intent and closes the screen.
				ChartNewPeriod.this.setResult(Activity.RESULT_CANCELED, i);
				ChartNewPeriod.this.finish();
			}
			
		});
	}
	
	/**
	 * showDialog creates the dialog for an id once and reuses it later. Creation starts from the
	 * stored from or to date; if that throws, the dialog starts at today. Ids other than the two
	 * date ids return null.
	 */
	protected Dialog onCreateDialog(int id) {
		SELECT_DATE_DIALOG_ID = id;
	    switch (id) {
	    case FROM_DATE_DIALOG_ID:
	    	try {
	    		DatePickerDialog dialog = new DatePickerDialog(this, mDateSetListener, mFromYear, mFromMonth, mFromDay);
	    		// The picker's first day of the week follows ExpenseManager.firstDayOfWeek.
	    		dialog.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
	    		return dialog;
	    	}catch(Exception e) {
	    		final Calendar c = Calendar.getInstance();
		        return new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	    	}
	    case TO_DATE_DIALOG_ID:
	    	try {
	    	   DatePickerDialog dialog = new DatePickerDialog(this, mDateSetListener, mToYear, mToMonth, mToDay);
	    	   dialog.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
	    	   return dialog;
	    	}catch(Exception e) {
	    		final Calendar c = Calendar.getInstance();
		        return new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	    	}
	    }
	    return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// This runs before every show, including shows of a reused dialog that skip
		// onCreateDialog. Recording the id here keeps onDateSet writing to the range end that is
		// actually open.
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


	// updates the date in the Date TextView
    private void updateDisplay() {
    	// Builds an unpadded year-month-day string with the month made one-based, then converts it
    	// from yyyy-MM-dd into ExpenseManager.dateFormat. For example, year Y, month index 0 and
    	// day 5 give "Y-1-5".
    	String strDate = mFromYear + "-" + (mFromMonth + 1) + "-" + mFromDay;
    	String convsDate = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", 
        		  ExpenseManager.dateFormat, strDate);
        mFromDateDisplay.setText(convsDate);
        
        strDate = mToYear + "-" + (mToMonth + 1) + "-" + mToDay;
    	convsDate = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", 
        		  ExpenseManager.dateFormat, strDate);
        mToDateDisplay.setText(convsDate);
    }
 // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

            // Stores the picked date in the range end given by SELECT_DATE_DIALOG_ID, then
            // refreshes both text views.
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
            	switch (SELECT_DATE_DIALOG_ID) {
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
            	}
                updateDisplay();
            }
        };
    /**
     * Launches nothing when activities is null or empty. Otherwise it turns each row into one x
     * value (its date) and one y value (its amount), joining each into a comma-separated string in
     * row order. Both strings go to ChartNewPeriodChart with the total, titles and the where
     * clause.
     */
    public static void getChart(Context myApp, List<Map<String, Object>> activities, String catgId, String viewType,
			String title, String account, String dbQuery, String dateType, String selectedItems, int weekCount) {
   		 if(activities != null && activities.size()!=0){
                 String xStr = "";
                 String yStr = "";
                 double total = 0.0;
                 String dateRange[] = new String[activities.size()];
                 
				for(int i=0;i<activities.size();i++){
					Map<String, Object> item=activities.get(i);
					String amount = ExpenseUtil.utlStr((String)item.get("amount"));
					String expenseDate = ExpenseUtil.utlStr((String)item.get("expenseDate"));
					// For every view type other than CATEGORY_VIEW, the x value comes from the
					// "date" key instead of "expenseDate".
					if(!viewType.equals("CATEGORY_VIEW")) {
						expenseDate = ExpenseUtil.utlStr((String)item.get("date"));
					}
					
					// Expense and income views read their own key, drop thousands separators and
					// add the value to total. The balance view reads subTotal and adds nothing, so
					// its total stays 0.0.
					if("expense".equalsIgnoreCase(viewType)) {
						amount = ExpenseUtil.utlStr((String)item.get("expense"));
						amount = amount.replaceAll(",", "");
						total = ExpenseUtil.calcTotal(total, amount);
					}
					if("income".equalsIgnoreCase(viewType)) {
						amount = ExpenseUtil.utlStr((String)item.get("income"));
						amount = amount.replaceAll(",", "");
						total = ExpenseUtil.calcTotal(total, amount);
					}
					if("balance".equalsIgnoreCase(viewType)) {
						amount = ExpenseUtil.utlStr((String)item.get("subTotal"));
						// A balance written in parentheses is made negative first, e.g.
						// "(1,234.50)" becomes "-1,234.50".
						if(amount.indexOf("(") != -1) {
							amount = amount.replace("(", "-").replace(")", "");
						}
					}
					// Commas are removed from every amount so they cannot clash with the commas
					// that separate y values.
					amount = amount.replaceAll(",", "");
					// Any minus sign is stripped and the number is reformatted by
					// convertToCurrency with its commas removed. For example, "-1234.50" is
					// re-passed as "1234.50".
					if(amount.indexOf("-") != -1) {
						amount = amount.replace("-", "");
						amount =  ExpenseUtil.convertToCurrency(amount).replaceAll(",", "");
					}
					if(i == 0) {
						xStr = expenseDate;
	                    yStr = amount;
					} else {
						 xStr = xStr + "," + expenseDate;
	                     yStr = yStr + "," + amount;
					}
					// Only weekly charts fill dateRange; for other groupings every entry stays
					// null.
					if("weekly".equalsIgnoreCase(dateType)) {
						dateRange[i] = ExpenseUtil.utlStr((String)item.get("dateRange"));
					}
				}
				String totalStr = ExpenseUtil.convertToCurrency(total);
				Intent myIntent=new Intent(myApp, ChartNewPeriodChart.class); 
	            Bundle extras = new Bundle();
	            extras.putString("xStr", xStr);
	            extras.putString("yStr", yStr);
	            extras.putString("total", totalStr);
	            extras.putString("title", title);
	            extras.putString("viewType", viewType);
	            extras.putString("dateType", dateType);
	            extras.putString("account", account);
	            extras.putString("whereClause", dbQuery);
	            extras.putStringArray("dateRange", dateRange);
	            extras.putString("selectedItems", selectedItems);
	            // Count of periods that the OK handler put in dateList for the chosen grouping.
	            extras.putInt("count", weekCount);
	            myIntent.putExtras(extras);
	            myApp.startActivity(myIntent);
	    	}
	}
    
    /**
     * Shows a multi-choice list of array, pre-checking the values already in tv's comma-separated
     * text; values not found in array are ignored. OK writes the checked items joined by commas,
     * in array order. Reset clears tv.
     */
    private void select(final String[] array, final TextView tv) {
    	final boolean[] defaultItems = new boolean[array.length];
    	final int len = defaultItems.length;
        String selectedStr = tv.getText().toString();
        
     	//selected items
     	if(selectedStr != null && !"".equals(selectedStr)) {
     		List aList = new ArrayList(Arrays.asList( array ));
     		String selectedValues[] = selectedStr.split(",");
     		for(int i=0; i<selectedValues.length; i++) {
     		  int idx = aList.indexOf(selectedValues[i]);
     		  if(idx < len && idx != -1)
     		    defaultItems[idx] = true;
     		}
     	}
     
     	AlertDialog.Builder builder = new AlertDialog.Builder(this);
     	builder.setTitle(R.string.please_select)
     	       .setMultiChoiceItems(array, defaultItems, new DialogInterface.OnMultiChoiceClickListener() {
     	           public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
     	        	  // The same defaultItems array is read by the OK handler, so each toggle is
     	        	  // recorded here as it happens.
     	        	  defaultItems[indexSelected] = isChecked;
     	           }
     	       })
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                	  String selItem = "";
                	  for(int i=0; i<defaultItems.length; i++) {
                		  if(defaultItems[i]) {
                			  if("".equals(selItem)) {
                				  selItem = array[i];
                			  } else {
                				  // Each further checked item is joined with a comma, with no
                				  // spaces. This is the format that the split calls and processStr
                				  // receive.
                				  selItem =  selItem + "," + array[i];
                			  }
                		  }
                	  }
                	  tv.setText(selItem);
                  }
              })
              .setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                	  tv.setText(null);
                  }
              })
       .show();
    }
    
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Up in the action bar behaves like the back key and closes this screen without a
				// result.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
    
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Nothing is rebuilt here, so the views and the picked values stay as they are when the
        // configuration changes.
        super.onConfigurationChanged(newConfig);
    }
}
