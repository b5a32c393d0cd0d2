/*
 * Lets the user define a chart over stored expense records: pick accounts and a date range, choose
 * expense or income, set an optional filter on one column and choose the column the chart groups
 * by. The OK handler turns these choices into an SQL where clause and fetches the grouped rows
 * through ExpenseUtil2. getChart then flattens them into comma-joined label and amount strings and
 * starts ChartNewCustomChart. The two spinners share one adapter and label list, and the date
 * pickers share one callback that reads SELECT_DATE_DIALOG_ID to know which date to change. The
 * value lists in the selection dialogs come from database queries built on the current account
 * text.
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
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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

public class ChartNewFilter extends AppCompatActivity {
	
    /**
     * Serve both as managed-dialog ids for showDialog and as the switch values in
     * mDateSetListener, so the two uses must stay equal.
     */
    static final int FROM_DATE_DIALOG_ID = 0;
    static final int TO_DATE_DIALOG_ID = 1;
    
    private TextView mAccountDisplay;
	private TextView mFromDateDisplay;
    private TextView mToDateDisplay;
    /**
     * Picker state in Calendar convention: months run from 0 to 11 and are shifted by one only
     * when shown in updateDisplay.
     */
    private int mFromYear;
    private int mFromMonth;
    private int mFromDay;
    private int mToYear;
    private int mToMonth;
    private int mToDay;
    ExpenseDbAdapter mDbAdapter;
    
    private Context myApp = this;
    private String account = "Personal Expense";
    private RelativeLayout editCategory0;
    private TextView mCategoryLabel0;
    private TextView mCategory0;
    private RelativeLayout editSubCategory0;
    private TextView mSubCategory0;
    private RelativeLayout editCategory;
    private TextView mCategoryLabel;
    private TextView mCategory;
    private RelativeLayout editSubCategory;
    private TextView mSubCategory;
    private Spinner mFitlerTypeSpinner;
    private Spinner mChartTypeSpinner;
    private RadioButton rdExpense;
    private RadioButton rdIncome;
    private RadioButton rdBalance;
    private CheckBox mExcludeTransfer;
	private CheckBox mExcludeInitialBalance;
    
    /**
     * Holds the id of the date dialog last created or prepared; mDateSetListener reads it to
     * decide whether the From or the To fields receive the picked date.
     */
    int SELECT_DATE_DIALOG_ID      = 0;
	
	ArrayList<String> acctList = new ArrayList<String>();
	/**
	 * Backing list of the adapter used by both spinners; the radio-button listeners clear and
	 * refill it in place, so its positions must keep matching the position checks (0 to 5) used
	 * throughout this class.
	 */
	ArrayList<String> itemList;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.chart_filter);
		ExpenseUtil2.setupInsets(this);
		setTitle(getIntent().getStringExtra("title"));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		final Resources rsc = myApp.getResources();
        mDbAdapter = new ExpenseDbAdapter(this);

		// A missing or empty extra falls back to the default account name, so the display never
		// starts empty.
		account = getIntent().getStringExtra("account");
		if(account==null||"".equals(account)) {
			account="Personal Expense";
		}
		mAccountDisplay = (TextView) findViewById(R.id.expenseAccount);
        mAccountDisplay.setText(account );
		ImageButton editAccount = (ImageButton)findViewById(R.id.editAccount);
		ExpenseUtil2.iconStyle(myApp, editAccount, Constants.colors[5]);
		// The stored setting is one comma-separated string of account names; the split array feeds
		// the account chooser, and the raw string is compared later with the chosen accounts to
		// detect that all of them are selected.
		String accountNames = ExpenseUtil2.getValue(myApp, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");
		final String[] accountNames1 = accountNames.split(",");
		ArrayList<String> accountList = new ArrayList<String>(Arrays.asList(accountNames1));
		// For "All", the display shows every account name, so the OK handler builds an IN list
		// covering all accounts instead of matching a literal "All".
		if ("All".equalsIgnoreCase(account)) {
			mAccountDisplay.setText(accountNames);
		}
		editAccount.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ChartNewUtil.select(myApp, accountNames1, mAccountDisplay);
            }
        });
		ImageButton btnFrom = (ImageButton)findViewById(R.id.fromDatePickerButton);
        btnFrom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(FROM_DATE_DIALOG_ID);
            }
        });
		mFromDateDisplay = (TextView) findViewById(R.id.fromDate);
        mToDateDisplay = (TextView) findViewById(R.id.toDate);
		ImageButton btnTo = (ImageButton)findViewById(R.id.toDatePickerButton);
        btnTo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(TO_DATE_DIALOG_ID);
            }
        });
		ExpenseUtil2.iconStyle(myApp, btnFrom, Constants.colors[8]);
		ExpenseUtil2.iconStyle(myApp, btnTo, Constants.colors[15]);
		//calendar initialization.
        final Calendar c = Calendar.getInstance();
        mFromYear = c.get(Calendar.YEAR)-1;
        mFromMonth = c.get(Calendar.MONTH);
        mFromDay = c.get(Calendar.DAY_OF_MONTH);
        mToYear = c.get(Calendar.YEAR);
        mToMonth = c.get(Calendar.MONTH);
        mToDay = c.get(Calendar.DAY_OF_MONTH);
        updateDisplay();

		String[] items = {rsc.getString(R.string.category),rsc.getString(R.string.subcategory),
				rsc.getString(R.string.payee_payer),rsc.getString(R.string.payment_method),
				rsc.getString(R.string.status),rsc.getString(R.string.tag)};
		itemList = new ArrayList<>(Arrays.asList(items));
		final ArrayAdapter<String> viewAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, itemList);
        viewAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFitlerTypeSpinner = (Spinner) findViewById(R.id.fitlerTypeSpinner);
        mFitlerTypeSpinner.setAdapter(viewAdapter);
		mFitlerTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
				// Each filter type relabels the value row and clears the old value, since a value
				// picked for one column means nothing for another; only position 1 (sub-category)
				// shows the sub-category row.
				if(arg2==0) {
					mCategoryLabel0.setText(rsc.getString(R.string.category));
					mCategory0.setText(null);
				}
				if(arg2==1) {
                    editSubCategory0.setVisibility(View.VISIBLE);
                    mCategoryLabel0.setText(rsc.getString(R.string.category));
                    mCategory0.setText(null);
                } else {
                    editSubCategory0.setVisibility(View.GONE);
                }
				if(arg2==2) {
					mCategoryLabel0.setText(rsc.getString(R.string.payee_payer));
					mCategory0.setText(null);
				}
				if(arg2==3) {
					mCategoryLabel0.setText(rsc.getString(R.string.payment_method));
					mCategory0.setText(null);
				}
				if(arg2==4) {
					mCategoryLabel0.setText(rsc.getString(R.string.status));
					mCategory0.setText(null);
				}
				if(arg2==5) {
					mCategoryLabel0.setText(rsc.getString(R.string.tag));
					mCategory0.setText(null);
				}
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
		mCategoryLabel0 = (TextView) findViewById(R.id.categoryLabel0);
		mCategory0 = (TextView) findViewById(R.id.category0);
		editCategory0 = (RelativeLayout) findViewById(R.id.categoryLayout0);
		editCategory0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Positions 0 and 1 both pick from categories. With Expense, the choices are every
				// non-Income category in the chosen accounts; with Income, the only category is
				// the fixed "Income", set directly without a dialog.
				if(mFitlerTypeSpinner.getSelectedItemPosition()==0 || 
						mFitlerTypeSpinner.getSelectedItemPosition()==1) {
					if(rdExpense.isChecked()) {
						String query="account in ("+ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and category!='Income'";
						List<String> items = ExpenseUtil2.getColumnItems(mDbAdapter, query, "category");
						String[] objs = items.toArray(new String[items.size()]);
						select(objs, mCategory0);
					}
					if(rdIncome.isChecked()) {
						mCategory0.setText("Income");
						mCategory0.setTextColor(Constants.GREEN);
					}
				}
				// Positions 2 to 5 each list the non-empty values of one column, limited to income
				// rows or to non-income rows by the radio choice.
				if(mFitlerTypeSpinner.getSelectedItemPosition()==2) {
					String query="account in ("+ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and property!=''";
					if(rdIncome.isChecked()) {
						query=query+" and category='Income'";
					} else {
						query=query+" and category!='Income'";
					}
					List<String> items = ExpenseUtil2.getColumnItems(mDbAdapter, query, "property");
					String[] objs = items.toArray(new String[items.size()]);
					select(objs, mCategory0);
				}
				if(mFitlerTypeSpinner.getSelectedItemPosition()==3) {
					String query="account in ("+ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and payment_method!=''";
					if(rdIncome.isChecked()) {
						query=query+" and category='Income'";
					} else {
						query=query+" and category!='Income'";
					}
					List<String> items = ExpenseUtil2.getColumnItems(mDbAdapter, query, "payment_method");
					String[] objs = items.toArray(new String[items.size()]);
					select(objs, mCategory0);
				}
				if(mFitlerTypeSpinner.getSelectedItemPosition()==4) {
					String query="account in ("+ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and status!=''";
					if(rdIncome.isChecked()) {
						query=query+" and category='Income'";
					} else {
						query=query+" and category!='Income'";
					}
					List<String> items = ExpenseUtil2.getColumnItems(mDbAdapter, query, "status");
					String[] objs = items.toArray(new String[items.size()]);
					select(objs, mCategory0);
				}
				if(mFitlerTypeSpinner.getSelectedItemPosition()==5) {
					String query="account in ("+ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and expense_tag!=''";
					if(rdIncome.isChecked()) {
						query=query+" and category='Income'";
					} else {
						query=query+" and category!='Income'";
					}
					// Each expense_tag value can hold several comma-separated tags, so they are
					// split and kept once each, in order of first appearance: rows "a,b" and "b,c"
					// give a, b, c.
					List<String> items = ExpenseUtil2.getColumnItems(mDbAdapter, query, "expense_tag");
					List<String> items1 = new ArrayList<String>();
					for(int i = 0; i < items.size(); i ++) {
						String[] tmpArr = items.get(i).split(",");
						for(int j = 0; j < tmpArr.length; j ++) {
							if(!items1.contains(tmpArr[j]))
								items1.add(tmpArr[j]);
						}
					}
					String[] objs = items1.toArray(new String[items1.size()]);
					select(objs, mCategory0);
				}
			}
		});
		mSubCategory0 = (TextView) findViewById(R.id.subcategory0);
		editSubCategory0 = (RelativeLayout) findViewById(R.id.subcategoryLayout0);
		editSubCategory0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a chosen category, every non-empty sub-category in the accounts is
				// offered; otherwise the list is narrowed to the chosen categories.
				String query="account in ("+ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and subcategory!=''";
				String category = mCategory0.getText().toString();
				if(!"".equals(category)) {
					// The chosen categories are comma-joined, so they are split and rebuilt as a
					// quoted IN list: "Food,Kid's" becomes category IN ('Food','Kid''s').
					query="account in ("+ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and subcategory!='' and category IN ('";
					String cats[] = category.split(",");
					for(int i = 0; i < cats.length; i ++) {
						// quotes inside a name are doubled for the SQL literal
						if(i+1 < cats.length) {
							query+=cats[i].replace("'", "''")+"','";
						} else {
							query+=cats[i].replace("'", "''")+"'";
						}
					}
					query+=")";
				}
				List<String> items = ExpenseUtil2.getColumnItems(mDbAdapter, query, "subcategory");
				String[] objs = items.toArray(new String[items.size()]);
				select(objs, mSubCategory0);
			}
		});
		viewAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mChartTypeSpinner = (Spinner) findViewById(R.id.chartTypeSpinner);
        // Shares the filter spinner's adapter, so both spinners always show the same labels at the
        // same positions.
        mChartTypeSpinner.setAdapter(viewAdapter);
		mChartTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
				// Same relabel-and-clear logic as the filter spinner, applied to the chart type's
				// own value row.
				if(arg2==0) {
					mCategoryLabel.setText(rsc.getString(R.string.category));
					mCategory.setText(null);
				}
				if(arg2==1) {
                    editSubCategory.setVisibility(View.VISIBLE);
                    mCategoryLabel.setText(rsc.getString(R.string.category));
                    mCategory.setText(null);
                } else {
                    editSubCategory.setVisibility(View.GONE);
				}
				if(arg2==2) {
					mCategoryLabel.setText(rsc.getString(R.string.payee_payer));
					mCategory.setText(null);
				}
				if(arg2==3) {
					mCategoryLabel.setText(rsc.getString(R.string.payment_method));
					mCategory.setText(null);
				}
				if(arg2==4) {
					mCategoryLabel.setText(rsc.getString(R.string.status));
					mCategory.setText(null);
				}
				if(arg2==5) {
					mCategoryLabel.setText(rsc.getString(R.string.tag));
					mCategory.setText(null);
				}
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
		// The chart type starts at position 2 (payee/payer); this fires the listener, which sets
		// the matching label.
		mChartTypeSpinner.setSelection(2);
		rdExpense = (RadioButton) findViewById(R.id.rdExpense);
        rdIncome = (RadioButton) findViewById(R.id.rdIncome);
        rdBalance = (RadioButton) findViewById(R.id.rdBalance);
		// The balance option is hidden, so users can only pick Expense or Income.
		rdBalance.setVisibility(View.GONE);
        rdExpense.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				// Rebuilds the six labels in their fixed order and tells the adapter, which
				// redraws both spinners.
				itemList.clear();
                itemList.add(rsc.getString(R.string.category));
				itemList.add(rsc.getString(R.string.subcategory));
				itemList.add(rsc.getString(R.string.payee_payer));
				itemList.add(rsc.getString(R.string.payment_method));
				itemList.add(rsc.getString(R.string.status));
				itemList.add(rsc.getString(R.string.tag));
				viewAdapter.notifyDataSetChanged();
				// When the chart type is sub-category, both value rows are shown again in case the
				// balance listener had hidden them.
				if(mChartTypeSpinner.getSelectedItemPosition()==1) {
                    if(rdExpense.isChecked()) {
                        editCategory.setVisibility(View.VISIBLE);
                        editSubCategory.setVisibility(View.VISIBLE);
                    }
				}
            }
        });
        rdIncome.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				itemList.clear();
                itemList.add(rsc.getString(R.string.category));
				itemList.add(rsc.getString(R.string.subcategory));
				itemList.add(rsc.getString(R.string.payee_payer));
				itemList.add(rsc.getString(R.string.payment_method));
				itemList.add(rsc.getString(R.string.status));
				itemList.add(rsc.getString(R.string.tag));
				viewAdapter.notifyDataSetChanged();
            }
        });
        rdBalance.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				// Empties both spinners' label list and hides the chart value rows.
				itemList.clear();
				viewAdapter.notifyDataSetChanged();
                editCategory.setVisibility(View.GONE);
                editSubCategory.setVisibility(View.GONE);
            }
        });
		mCategoryLabel = (TextView) findViewById(R.id.categoryLabel);
		mCategory = (TextView) findViewById(R.id.category);
		editCategory = (RelativeLayout) findViewById(R.id.categoryLayout);
		editCategory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors the filter row's click handler but reads the chart spinner and writes
				// into mCategory.
				if(mChartTypeSpinner.getSelectedItemPosition()==0 ||
						mChartTypeSpinner.getSelectedItemPosition()==1) {
					if(rdExpense.isChecked()) {
						String query="account in ("+ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and category!='Income'";
						List<String> items = ExpenseUtil2.getColumnItems(mDbAdapter, query, "category");
						String[] objs = items.toArray(new String[items.size()]);
						select(objs, mCategory);
					}
					if(rdIncome.isChecked()) {
						mCategory.setText("Income");
						mCategory.setTextColor(Constants.GREEN);
					}
				}
				if(mChartTypeSpinner.getSelectedItemPosition()==2) {
					String query="account in ("+ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and property!=''";
					if(rdIncome.isChecked()) {
						query=query+" and category='Income'";
					} else {
						query=query+" and category!='Income'";
					}
					List<String> items = ExpenseUtil2.getColumnItems(mDbAdapter, query, "property");
					String[] objs = items.toArray(new String[items.size()]);
					select(objs, mCategory);
				}
				if(mChartTypeSpinner.getSelectedItemPosition()==3) {
					String query="account in ("+ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and payment_method!=''";
					if(rdIncome.isChecked()) {
						query=query+" and category='Income'";
					} else {
						query=query+" and category!='Income'";
					}
					List<String> items = ExpenseUtil2.getColumnItems(mDbAdapter, query, "payment_method");
					String[] objs = items.toArray(new String[items.size()]);
					select(objs, mCategory);
				}
				if(mChartTypeSpinner.getSelectedItemPosition()==4) {
					String query="account in ("+ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and status!=''";
					if(rdIncome.isChecked()) {
						query=query+" and category='Income'";
					} else {
						query=query+" and category!='Income'";
					}
					List<String> items = ExpenseUtil2.getColumnItems(mDbAdapter, query, "status");
					String[] objs = items.toArray(new String[items.size()]);
					select(objs, mCategory);
				}
				// Tag values are split and kept once each, as in the filter row's tag list.
				if(mChartTypeSpinner.getSelectedItemPosition()==5) {
					String query="account in ("+ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and expense_tag!=''";
					if(rdIncome.isChecked()) {
						query=query+" and category='Income'";
					} else {
						query=query+" and category!='Income'";
					}
					List<String> items = ExpenseUtil2.getColumnItems(mDbAdapter, query, "expense_tag");
					List<String> items1 = new ArrayList<String>();
					for(int i = 0; i < items.size(); i ++) {
						String[] tmpArr = items.get(i).split(",");
						for(int j = 0; j < tmpArr.length; j ++) {
							if(!items1.contains(tmpArr[j]))
								items1.add(tmpArr[j]);
						}
					}
					String[] objs = items1.toArray(new String[items1.size()]);
					select(objs, mCategory);
				}
			}
		});
		mSubCategory = (TextView) findViewById(R.id.subcategory);
		editSubCategory = (RelativeLayout) findViewById(R.id.subcategoryLayout);
		editSubCategory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String query="account in ("+ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and subcategory!=''";
				String category = mCategory.getText().toString();
				if(!"".equals(category)) {
					// Builds the same quoted IN list as the filter row's sub-category handler, but
					// from the chart row's category.
					query="account in ("+ExpenseUtil2.processStr(mAccountDisplay.getText().toString())+") and subcategory!='' and category IN ('";
					String cats[] = category.split(",");
					for(int i = 0; i < cats.length; i ++) {
						// quotes inside a name are doubled for the SQL literal
						if(i+1 < cats.length) {
							query+=cats[i].replace("'", "''")+"','";
						} else {
							query+=cats[i].replace("'", "''")+"'";
						}
					}
					query+=")";
				}
				List<String> items = ExpenseUtil2.getColumnItems(mDbAdapter, query, "subcategory");
				String[] objs = items.toArray(new String[items.size()]);
				select(objs, mSubCategory);
			}
		});
		mExcludeTransfer = (CheckBox) findViewById(R.id.excludeTransfer);
		mExcludeInitialBalance = (CheckBox) findViewById(R.id.excludeInitialBalance);

		Button okButton = (Button) findViewById(R.id.ok);
		Util.setButtonStyle(this, okButton, Color.WHITE);
		okButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

				try {
					String myAccount = mAccountDisplay.getText().toString();
					// Base clause: the chosen accounts plus the inclusive date range, each date
					// turned into a bound by ExpenseUtil2 from its displayed text.
					String query="account in ("+ExpenseUtil2.processStr(myAccount)+")";
					// More than one comma-separated account name counts as a multi-account chart,
					// and the flag is passed to the retrieval calls.
					isMultipleAccount = myAccount!=null && myAccount.split(",").length > 1;
					query+=" and expensed>="+ExpenseUtil2.getStartDate(mFromDateDisplay.getText().toString())+
							" and expensed<="+ExpenseUtil2.getEndDate(mToDateDisplay.getText().toString());
					// Stays "balance" only when neither Expense nor Income is checked; getChart
					// reads a different amount field for each view type.
					String viewType = "balance";
					if(rdExpense.isChecked()) {
						query+=" and category!='Income'";
						viewType = "expense";
					}
					if(rdIncome.isChecked()) {
						query+=" and category='Income'";
						viewType = "income";
					}
					// Transfers are excluded by category on expense rows but by sub-category on
					// income rows.
					if(mExcludeTransfer.isChecked()) {
						if(rdExpense.isChecked()) {
							query+=" and category!='Account Transfer' ";
						}
						if(rdIncome.isChecked()) {
							query+=" and subcategory!='Account Transfer' ";
						}
					}
					if(mExcludeInitialBalance.isChecked()) {
						query+=" and subcategory!='Initial Balance' ";
					}

					// The filter spinner adds at most one extra condition, on the column its
					// position selects; an empty value adds nothing.
					int selectItemNdx = mFitlerTypeSpinner.getSelectedItemPosition();
					String category0 = mCategory0.getText().toString();
					String subcategory0 = mSubCategory0.getText().toString();
					if(selectItemNdx == 0) {
						if(category0!=null && !"".equals(category0)) {
							query+=" and category in ("+ExpenseUtil2.processStr(category0.trim())+")";
						}
					} else if(selectItemNdx == 1) {
						if(category0!=null && !"".equals(category0)) {
							query+=" and category in ("+ExpenseUtil2.processStr(category0.trim())+")";
						}
						if(subcategory0!=null && !"".equals(subcategory0)) {
							query+=" and subcategory in ("+ExpenseUtil2.processStr(subcategory0.trim())+")";
						}
					} else if(selectItemNdx == 2) {
						if(category0!=null && !"".equals(category0)) {
							query+=" and property in ("+ExpenseUtil2.processStr(category0.trim())+")";
						}
					} else if(selectItemNdx == 3) {
						if(category0!=null && !"".equals(category0)) {
							query+=" and payment_method in ("+ExpenseUtil2.processStr(category0.trim())+")";
						}
					} else if(selectItemNdx == 4) {
						if(category0!=null && !"".equals(category0)) {
							query+=" and status in ("+ExpenseUtil2.processStr(category0.trim())+")";
						}
					} else if(selectItemNdx == 5) {
						if(category0!=null && !"".equals(category0)) {
							// Tags live in one comma-joined column, so they are matched through
							// processLikeStr rather than an IN list.
							query+=" and ("+ExpenseUtil2.processLikeStr("expense_tag",category0.trim())+")";
						}
					}

					int selectChrt = mChartTypeSpinner.getSelectedItemPosition();
					// chartTitle is the selected chart type's label. Position 2 sends the fixed key "payee_payer"
					// instead of the localized label.
					String chartTitle = items[selectChrt];
					if(selectChrt==2) {
						chartTitle = "payee_payer";
					}
					// Builds the human-readable summary passed as "selectedItems": accounts, date
					// range, income or expense, the filter, the chart choice and any exclusions,
					// separated by "; ".
					String summary = myAccount + "; "
							+ mFromDateDisplay.getText().toString() + "-"
							+ mToDateDisplay.getText().toString();

					if(rdExpense.isChecked()) {
						summary+="; "+rdExpense.getText();
					} else {
						summary+="; "+rdIncome.getText();
					}

					if(selectItemNdx != 1) {
						summary+="; "+items[selectItemNdx]+": "+mCategory0.getText().toString();
					} else {
						summary+="; "+mCategory0.getText().toString()+": "+items[selectItemNdx]+"";
						summary+="; "+items[selectItemNdx]+": "+mCategory0.getText().toString()+
								": "+mSubCategory0.getText().toString();
					}
					if(selectChrt != 1) {
						summary+="; "+items[selectChrt]+": "+mCategory.getText().toString();
					} else {
						summary+="; "+mCategory.getText().toString()+": "+items[selectChrt]+"";
						summary+="; "+items[selectChrt]+": "+mCategory.getText().toString()+
								": "+mSubCategory.getText().toString();
					}
					if(mExcludeTransfer.isChecked()) {
						summary+="; "+mExcludeTransfer.getText();
					}
					if(mExcludeInitialBalance.isChecked()) {
						summary+="; "+mExcludeInitialBalance.getText();
					}
					// Each branch below adds the chart row's own value filter, fetches rows
					// grouped by the chart column, appends that column name to the where clause
					// after the fetch, and calls getChart.
					String category = mCategory.getText().toString();
					if(selectChrt == 0) {
						ArrayList<Map<String, Object>> chartLabels = new ArrayList<Map<String, Object>>();
						// When every account is selected and no transfer exclusion is present yet,
						// transfers are dropped from the chart regardless of the checkbox.
						if (myAccount.equalsIgnoreCase(accountNames) && 
											query.indexOf("!='Account Transfer'") == -1) {
							query+=" and category!='Account Transfer' ";
						}
						// "".endsWith(x) is true only for an empty x, so this condition holds only
						// when a category was chosen.
						if(category!=null && !"".endsWith(category)) {
							query+=" and category in ("+ExpenseUtil2.processStr(category.trim())+")";
						}
						// Expense charts group by category; income charts group by sub-category,
						// since every income row has category Income.
						if(rdExpense.isChecked()) {
							query+=" and category!='Income' ";
							ExpenseUtil2.retrieveItemActivities(mDbAdapter, query, chartLabels, "category", "expensed DESC", isMultipleAccount);
							query+=" and category";
							getChart(myApp, chartLabels, "0", viewType, chartTitle, myAccount, query, summary);
						} else {
							query+=" and category='Income' ";
							ExpenseUtil2.retrieveItemActivities(mDbAdapter, query, chartLabels, "subcategory", "expensed DESC", isMultipleAccount);
							query+=" and subcategory";
							getChart(myApp, chartLabels, "0", viewType, chartTitle, myAccount, query, summary);
						}
					}
					// Sub-category charts apply both the category and the sub-category choices
					// before grouping by sub-category.
					if(selectChrt == 1) {
						ArrayList<Map<String, Object>> chartLabels = new ArrayList<Map<String, Object>>();
						if(category!=null && !"".endsWith(category)) {
							query+=" and category in ("+ExpenseUtil2.processStr(category.trim())+")";
						}
						String subcategory = mSubCategory.getText().toString();
						if(subcategory!=null && !"".endsWith(subcategory)) {
							query+=" and subcategory in ("+ExpenseUtil2.processStr(subcategory.trim())+")";
						}
						ExpenseUtil2.retrieveItemActivities(mDbAdapter, query, chartLabels, "subcategory", "expensed DESC", isMultipleAccount);
						query+=" and subcategory";
						getChart(myApp, chartLabels, "0", viewType, chartTitle, myAccount, query, summary);
					}
					if(selectChrt>1 && selectChrt<5) {
						ArrayList<Map<String, Object>> chartLabels = new ArrayList<Map<String, Object>>();
						if (myAccount.equalsIgnoreCase(accountNames) && 
											query.indexOf("!='Account Transfer'") == -1) {
							query+=" and category!='Account Transfer' ";
						}
						// Maps chart positions 2, 3 and 4 to their columns: position 3, for
						// example, gives tmp[1], payment_method.
						String[] tmp = {"property", "payment_method", "status"};
						if(category!=null && !"".endsWith(category)) {
							query+=" and "+tmp[selectChrt-2]+" in ("+ExpenseUtil2.processStr(category.trim())+")";
						}
						ExpenseUtil2.retrieveItemActivities(mDbAdapter, query, chartLabels, tmp[selectChrt-2], "expensed DESC", isMultipleAccount);
						query+=" and "+tmp[selectChrt-2];
						getChart(myApp, chartLabels, "0", viewType, chartTitle, myAccount, query, summary);
					}
					if(selectChrt==5) {
						ArrayList<Map<String, Object>> chartLabels = new ArrayList<Map<String, Object>>();
						if (myAccount.equalsIgnoreCase(accountNames) && 
											query.indexOf("!='Account Transfer'") == -1) {
							query+=" and category!='Account Transfer' ";
						}
						if(category!=null && !"".endsWith(category)) {
							query+=" and ("+ExpenseUtil2.processLikeStr("expense_tag",category.trim())+")";
						}
						// Tag charts skip rows without tags, and
						// ExpenseUtil2.retrieveTagActivities does the grouping instead of
						// retrieveItemActivities.
						query+=" and expense_tag!='' ";
						ExpenseUtil2.retrieveTagActivities(mDbAdapter, query, chartLabels, "expensed DESC", isMultipleAccount);
						getChart(myApp, chartLabels, "0", viewType, chartTitle, myAccount, query, summary);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        });
        Button cancelButton = (Button) findViewById(R.id.cancel);
		Util.setButtonStyle(this, cancelButton, Color.WHITE);
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Returns RESULT_CANCELED with an empty intent to the caller and closes.
                Intent mIntent = new Intent();
                setResult(RESULT_CANCELED, mIntent);
                finish();
            }
        });
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
		// The framework calls this once per id for managed dialogs; the id is recorded so the
		// shared date callback knows which date it is setting.
		SELECT_DATE_DIALOG_ID			=   id;
        
        switch (id) {
        case FROM_DATE_DIALOG_ID:
            try {
				// Opens the picker on the stored From date, using the app's first-day-of-week
				// setting.
				DatePickerDialog datePickDialog = new DatePickerDialog(this, mDateSetListener, mFromYear, mFromMonth, mFromDay);
				datePickDialog.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
				return datePickDialog;
            } catch (Exception e) {
				// If setting up the picker throws, a plain picker on today's date is returned
				// instead.
				final Calendar c = Calendar.getInstance();
				return new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR),
						c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            }
        case TO_DATE_DIALOG_ID:
            try {
				DatePickerDialog datePickDialog = new DatePickerDialog(this, mDateSetListener, mToYear, mToMonth, mToDay);
				datePickDialog.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
				return datePickDialog;
            } catch (Exception e) {
				final Calendar c = Calendar.getInstance();
				return new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR),
						c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            }
        }
        
        // Ids other than the two date dialogs have no dialog.
        return null;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// Managed dialogs are reused after the first showDialog, so the id must be recorded here
    	// as well, and the picker is reset to the stored date each time it opens.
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

    /**
     * Updates the date in the TextView
     */
    private void updateDisplay() {
        // The month is shifted from 0-based to 1-based and written without padding (index 0 gives
        // "1"); ExpenseUtil then converts the yyyy-MM-dd text into the app's date format.
        String dateStr = new StringBuilder().append(mFromYear).append("-").append(mFromMonth + 1).append("-").append(mFromDay).toString();
        dateStr = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd",ExpenseManager.dateFormat, dateStr);
        mFromDateDisplay.setText(dateStr);

        dateStr = new StringBuilder().append(mToYear).append("-").append(mToMonth + 1).append("-").append(mToDay).toString();
        dateStr = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd",ExpenseManager.dateFormat, dateStr);
        mToDateDisplay.setText(dateStr);
    }
 // the callback received when the user "sets" the Date in the DatePickerDialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
            	// Writes the picked date into the From or To fields according to the dialog last
            	// created or prepared, then refreshes both displays.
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
            	}
                updateDisplay();
            }
        };
		/**
		 * Set by the OK handler before each chart is fetched.
		 */
		boolean isMultipleAccount = false;
	/**
	 * Flattens grouped rows into the extras of the custom chart screen. title is the view type
	 * (expense, income or balance) and picks which amount field is read; condition is the summary
	 * text.
	 */
	public static void getChart(Context myApp, 
			List<Map<String, Object>> chartLabels, String maxTitle, String title, String chartTitle, 
			String account, String whereClause, String condition) {
		List<Map<String, Object>> myDataList = null;
		// Income rows are sorted with a different flag for sortMyData than the other view types.
		if(!"income".equalsIgnoreCase(title)) {
			myDataList = ChartNewUtil.sortMyData(chartLabels, false, "name", true);
		} else {
			myDataList = ChartNewUtil.sortMyData(chartLabels, true, "name", true);
		}
		String x = "";
		String y = "";
		String name = "";
		String amount = "";
		double zTotal = 0;	
        for (int i=0;i<myDataList.size();i++) {
			Map<String, Object> chartLabel = myDataList.get(i);
			name = ExpenseUtil.utlStr((String)chartLabel.get("name"));
			
			amount = ExpenseUtil.utlStr((String)chartLabel.get("amount"));
			// Expense and income amounts have thousands separators removed and are added into
			// zTotal; balance amounts are not, so the total stays zero for balance.
			if("expense".equalsIgnoreCase(title)) {
				amount = ExpenseUtil.utlStr((String)chartLabel.get("expense")).replaceAll(",", "");
				zTotal = ExpenseUtil.calcTotal(zTotal, amount);
			} 
			if("income".equalsIgnoreCase(title)) {
				amount = ExpenseUtil.utlStr((String)chartLabel.get("income")).replaceAll(",", "");
				zTotal = ExpenseUtil.calcTotal(zTotal, amount);
			}
			if("balance".equalsIgnoreCase(title)) {
				amount = ExpenseUtil.utlStr((String)chartLabel.get("subTotal"));
				// A balance shown in parentheses is read as negative: "(1,200)" becomes "-1,200".
				if(amount.indexOf("(")!=-1) {
					amount=amount.replace("(", "-").replace(")", "");
				}
			}
			// Commas are removed so that later commas in x and y separate entries only.
			amount=amount.replaceAll(",", "");
			// Any amount carrying a minus sign loses it and is reformatted through
			// convertToCurrency, again without commas.
			if(amount.indexOf("-")!=-1) {
				amount = ExpenseUtil.convertToCurrency(amount.replace("-", "")).replaceAll(",", "");
			}
			
			// Blank names become "NA" so the label list keeps one entry per amount.
			if(Util.strUtil(name).equals("")) {
				name = "NA";
			}
			// Builds two parallel comma-joined strings: rows Food 1,200.50 and Rent 800 give x
			// "Food,Rent" and y "1200.50,800".
			if(i == 0) {
				x = name;
				y = amount;
			} else {
				x += ","+name;
				y += ","+amount;
			}
		}
		String total = ExpenseUtil.convertToCurrency(zTotal);
		
        Intent i = new Intent(myApp, ChartNewCustomChart.class);
        Bundle bundle = new Bundle();
        bundle.putString("xStr", x);
		bundle.putString("yStr", y);
		bundle.putString("total", total);
        bundle.putString("title", chartTitle);
        bundle.putString("selectedItems", condition);
        bundle.putString("viewType", title);
        bundle.putString("account", account);
        bundle.putString("whereClause", whereClause);
        i.putExtras(bundle);
		myApp.startActivity(i);
    }

	/**
	 * Opens a multi-choice dialog over items and writes the checked entries, comma-joined in item
	 * order, into tv; the method returns at once and tv changes only when a button is pressed.
	 */
	private void select(final String[] items, final TextView tv) {

		final boolean[] defaultItems = new boolean[items.length];
		final String text = tv.getText().toString();
		// Values already in tv are pre-checked: items {Food, Rent, Fuel} with tv "Rent,Fuel" start
		// as [false, true, true]; names not in items are ignored.
		if(text!=null && !"".equals(text)) {
			List<String> itemList = new ArrayList<String>(Arrays.asList(items));
			String tmpArr[] = text.split(",");
			for(int i = 0; i < tmpArr.length; i ++) {
				int ndx = itemList.indexOf(tmpArr[i]);
				if(ndx<defaultItems.length && ndx!=-1) {
					defaultItems[ndx] = true;
				}
			}
		}
		new AlertDialog.Builder(this)
		.setTitle(R.string.please_select)
		.setMultiChoiceItems(items, defaultItems,
				new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
				// Toggles are tracked in the same array used as the initial checks, so OK reads
				// the final state.
				defaultItems[which] = isChecked;
			}
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				String selectedItem = "";
				for(int j = 0; j < defaultItems.length; j ++) {
					if (defaultItems[j]) {
						// Joins checked items in their list order, not in click order; with none
						// checked, tv becomes empty.
						if("".equals(selectedItem)) {
							selectedItem = items[j];
						} else {
							selectedItem += (","+items[j]);
						}
					}
				}
				tv.setText(selectedItem);
			}
		})
		.setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Reset clears the field, which later code treats as no filter.
				tv.setText(null);
			}
		})
		.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar home button acts like the back button.
		if (item.getItemId() == android.R.id.home) {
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
