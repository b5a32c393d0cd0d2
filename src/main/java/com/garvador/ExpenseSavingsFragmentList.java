/*
 * Shows savings targets, the expense_budget rows whose frequency codes are 1000 to 1003 or 1005 to
 * 1008, in a ViewPager with one tab per enabled period. onCreate picks the enabled tabs from the
 * stored "savings_default" list, loads every row through retrieveBudget into static per-frequency
 * lists, and hands the pages to MyAdapter. Each BudgetFragment maps its tab title to a position in
 * the full period list, filters rows with checkDateRange, totals matching transactions with
 * retrieveExpensePerBudget, adjusts amounts with rolloverBalance and adds a totals footer. The
 * static date, pager, adapter, row lists and where-clause lists are shared by the activity and
 * every page, so retrieveBudget must run before pages fill, and deletes or successful edits reload
 * it and call notifyDataSetChanged to rebuild all pages.
 */
package com.garvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExpenseSavingsFragmentList extends AppCompatActivity {
	/**
	 * Holds the activity as a Context so anonymous dialog listeners, where this would mean the
	 * listener, can still reach the database helpers and show toasts.
	 */
	private Context myApp = this;
	private ExpenseDbAdapter mDbAdapter;
	/**
	 * Milliseconds from the "date" extra; 0 means none was passed, and onCreate then starts the
	 * daily tab on the current date.
	 */
	private long expenseDate = 0;
	 /**
	  * Overwritten in onCreate by the "account" extra, so it is null whenever the starting intent
	  * carries no such extra.
	  */
	 private String account = "Personal Expense";
	/**
	 * Single request code for every activity started here; both onActivityResult methods reload
	 * data only when this code comes back with RESULT_OK.
	 */
	private static final int ACTIVITY_EDIT = 0;
	/**
	 * The date shown on the daily tab, with mMonth zero-based as in Calendar.MONTH. These are
	 * static so fragments can read and change them; the date picker and the previous and next
	 * arrows write them, then refill the page.
	 */
	private static int mYear;
    private static int mMonth;
    private static int mDay;
	/**
	 * Static so the static nested BudgetFragment can reach the pager and adapter, to read the
	 * current page, map positions to titles and force a rebuild.
	 */
	private static ViewPager mPager;
	private static MyAdapter mAdapter;
	/**
	 * Pager position opened first; onCreate replaces this default with the monthly tab's position
	 * or the "tabId" extra.
	 */
	private int tabId = 2;
		
	/**
	 * Rows of expense_budget split by frequency code, rebuilt by retrieveBudget. Pages filter
	 * these maps, and rolloverBalance and checkDateRange write extra keys into the same map
	 * objects, so a change made for one page is seen by any later page using that row.
	 */
	static List<Map<String, String>> myBudgetDailyData, myBudgetWeeklyData, myBudgetMonthlyData, myBudgetYearlyData, myBudget2WeeklyData, myBudget2MonthlyData, myBudget3MonthlyData, myBudget6MonthlyData;
	/**
	 * One SQL filter per shown row of the matching period tab, in the same order as that page's
	 * data. retrieveExpensePerBudget clears and refills each list, and onContextItemSelected
	 * indexes it with the long-pressed row id to open transactions or charts.
	 */
	static List<String> whereClauseDailyList = new ArrayList<String>();
	static List<String> whereClauseWeeklyList = new ArrayList<String>();
	static List<String> whereClauseMonthlyList = new ArrayList<String>();
	static List<String> whereClauseYearlyList = new ArrayList<String>();
	static List<String> whereClause2WeeklyList = new ArrayList<String>();
	static List<String> whereClause2MonthlyList = new ArrayList<String>();
	static List<String> whereClause3MonthlyList = new ArrayList<String>();
	static List<String> whereClause6MonthlyList = new ArrayList<String>();
	private TabLayout tabs;
	/**
	 * Theme choice read from preferences; values 1 or above 3 switch list headers, footers and the
	 * two-week label to alternative colors.
	 */
	static int themeColorInt = 0;
	/**
	 * Titles of the enabled tabs in display order. A page's position is an index here, while its
	 * title's index in allBudgetTabs decides which fill method and data list it uses.
	 */
	public static ArrayList<String> budgetTabs = new ArrayList<String>();
	/**
	 * Every title from the period_list resource. The index of a title here sets its meaning: 0
	 * daily, 1 weekly, 2 monthly, 3 yearly, 4 the one-time page, 5 two-week and 6 to 8 the two-,
	 * three- and six-month pages.
	 */
	public static ArrayList<String> allBudgetTabs = new ArrayList<String>();
	/**
	 * Which week parity starts a two-week cycle. weekIntervalUpdate reloads it from the
	 * "BIWEEK_START_ODD" preference before each refresh, and checkDateRange and rolloverBalance
	 * read it for code 1005.
	 */
	public static boolean startOddWeek = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the inflated layout picks up its
		// attributes.
		ExpenseUtil2.setThemeActionBarTabPage(this);
        setContentView(R.layout.fragment_pager_new);
        mDbAdapter = new ExpenseDbAdapter(this);
        // Mode 0 is MODE_PRIVATE; the same preference file also stores "BIWEEK_START_ODD".
        SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
		themeColorInt = settings.getInt("THEME_COLOR", 0);
		this.expenseDate = getIntent().getLongExtra("date", 0);
        this.account = getIntent().getStringExtra("account");
		setTitle(R.string.savings);

		// The comma-separated period_list defines every possible tab; budgetTabs keeps only those
		// whose matching "savings_default" entry is YES.
		String[] budgetTabsArray = getResources().getString(R.string.period_list).split(",");
		allBudgetTabs = new ArrayList<String>(Arrays.asList(budgetTabsArray));
		budgetTabs = new ArrayList<String>();

		// Builds the fallback setting of one YES per period, so every tab shows when no choice was
		// saved. With five periods the default string is "YES,YES,YES,YES,YES".
		String[] defaultTab = new String[budgetTabsArray.length];
		for (int j = 0; j < defaultTab.length; j++) {
			defaultTab[j] = "YES";
		}
		String value = ExpenseUtil2.getValue(myApp, mDbAdapter, "savings_default", Util.arrayToString(defaultTab, ","));

		// The stored value is read by position, so entry i enables budgetTabsArray[i]; any entry
		// other than YES, in any case, hides that tab.
		defaultTab = value.split(",");
		for (int i = 0; i < defaultTab.length; i++) {
			if ("YES".equalsIgnoreCase(defaultTab[i])) {
				budgetTabs.add(budgetTabsArray[i]);
			}
		}

		// Defaults to the page of the monthly period (full index 2) within the enabled tabs. If
		// daily is hidden, budgetTabs starts with weekly, so this gives 1; if monthly is hidden,
		// indexOf gives -1. A "tabId" extra overrides either result.
		tabId = budgetTabs.indexOf(allBudgetTabs.get(2));
		tabId = getIntent().getIntExtra("tabId", tabId);

		// The calendar starts at now and moves to expenseDate when one was passed; its year, month
		// and day seed the daily tab.
		final Calendar c = Calendar.getInstance();
        if (expenseDate != 0) {
            c.setTimeInMillis(expenseDate);
        }
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // Must run before the adapter is attached, because pages read the static row lists as soon
        // as they are created.
        retrieveBudget(this, mDbAdapter);

        mAdapter = new MyAdapter(getSupportFragmentManager());

        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // Selecting the page is done after setAdapter, since the pager has no items before that.
        mPager.setCurrentItem(tabId);

        tabs = (TabLayout) findViewById(R.id.tabs);
		// The TabLayout takes its labels from MyAdapter.getPageTitle, i.e. the enabled period
		// names.
		tabs.setupWithViewPager(mPager);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setBackgroundColor(ExpenseUtil2.getAccentColor(this));
		AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appbar);
		appBar.setBackgroundColor(ExpenseUtil2.getAccentColor(this));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater(); // Getting the menu inflater
		inflater.inflate(R.menu.savings_menu, menu); // Inflating the menu
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every screen opened here uses ACTIVITY_EDIT, so a RESULT_OK from any of them reloads the
		// rows in onActivityResult.
		Intent i;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.add:
			i = new Intent(ExpenseSavingsFragmentList.this,ExpenseBudgetAdd.class);
            Bundle bundle = new Bundle();
            // "fromWhere" set to "Savings" tells the shared budget screens they are handling
            // savings entries.
            bundle.putString("fromWhere", "Savings");
            i.putExtras(bundle);
			startActivityForResult(i, ACTIVITY_EDIT);
			return true;
		case R.id.allSavings:
			i = new Intent(ExpenseSavingsFragmentList.this,ExpenseBudgetItems.class);
            Bundle bundle2 = new Bundle();
            bundle2.putString("fromWhere", "Savings");
            i.putExtras(bundle2);
			startActivityForResult(i, ACTIVITY_EDIT);
			return true;
		case R.id.setDefault:
			setDefault();
            return true;
        case R.id.budget:
			i = new Intent(ExpenseSavingsFragmentList.this,ExpenseBudgetFragmentList.class);
			startActivityForResult(i, ACTIVITY_EDIT);
			return true;
        case R.id.delete:
			deleteAll();
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


    /**
     * Shows a multi-choice dialog of all periods with their saved on or off state, and on OK
     * stores the new YES/NO list under "savings_default" and calls ExpenseUtil2.reset. budgetTabs
     * is built only in onCreate, so this activity's tabs follow the saved list only when onCreate
     * runs again.
     */
    private void setDefault() {
		String[] allTabs = getResources().getString(R.string.period_list).split(",");
		boolean[] selectedOptions = new boolean[allTabs.length];
		String[] defaultTab = new String[allTabs.length];
		for (int j = 0; j < defaultTab.length; j++) {
			defaultTab[j] = "YES";
		}
		String value = ExpenseUtil2.getValue(myApp, mDbAdapter, "savings_default", Util.arrayToString(defaultTab, ","));

		// The saved list is read by position like in onCreate; the dialog edits this array in
		// place, so OK stores every toggle made, while cancel just dismisses and saves nothing.
		final String[] savedTabs = value.split(",");
		for (int i = 0; i < allTabs.length; i++) {
			if ("YES".equalsIgnoreCase(savedTabs[i])) {
				selectedOptions[i] = true;
			} else {
				selectedOptions[i] = false;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.default_account)
				.setMultiChoiceItems(allTabs,selectedOptions,new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,boolean isChecked) {
						if (isChecked) {
							savedTabs[which] = "YES";
						} else {
							savedTabs[which] = "NO";
						}
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ExpenseUtil2.saveRecord(myApp, mDbAdapter,
								"expense_preference", "savings_default",
								Util.arrayToString(savedTabs, ","));
						ExpenseUtil2.reset(myApp);
					}
				}).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.show();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Defaults to the current page; a returned "selected_period" title selects that page
		// instead. indexOf gives -1 when the title is absent or not an enabled tab.
		int currentItem = mPager.getCurrentItem();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				currentItem = budgetTabs.indexOf(bundle.getString("selected_period"));
			}
		}
		// Data is reloaded before notifyDataSetChanged so the recreated pages read fresh lists,
		// and the page is selected afterwards because all pages are rebuilt.
		if (requestCode == ACTIVITY_EDIT && Activity.RESULT_OK == resultCode) {
			retrieveBudget(this, mDbAdapter);
			mAdapter.notifyDataSetChanged();
			mPager.setCurrentItem(currentItem);
		}
	}


	// Removes every savings entry (frequency codes 10xx)
	private void deleteAll() {
		// On confirmation, opens the database if needed, deletes every row whose frequency text
		// begins with "10", marks data as needing sync when the delete succeeds, and shows a
		// toast. Reload and refresh run after success and failure alike.
		DialogInterface.OnClickListener okDeleteListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (!mDbAdapter.isDbOpen()) {
					mDbAdapter.open();
				}
				if (mDbAdapter.delete("DELETE from expense_budget where frequency like '10%'")) {
					ExpenseUtil2.updateSyncFlag(myApp, true);
					Toast.makeText(myApp, R.string.delete_success_msg, Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(myApp, R.string.delete_fail_msg, Toast.LENGTH_LONG).show();
				}
				retrieveBudget(myApp, mDbAdapter);
				mAdapter.notifyDataSetChanged();
			}
		};
		Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.delete_confirmation),
				android.R.drawable.ic_dialog_alert,
				getResources().getString(R.string.delete_all_msg),
				getResources().getString(R.string.ok),
				okDeleteListener,
				getResources().getString(R.string.cancel),
				null).show();
	}


	/**
	 * Rebuilds all eight static lists from fetchBudgetExpense rows ordered by account, category
	 * and subcategory, turning each row into a string map. The lists are replaced before querying,
	 * so a failure leaves them empty; rows whose frequency is not one of the eight codes are
	 * dropped. Returns false after any exception. The cursor is closed if open and the adapter is
	 * closed in every case, so callers reopen it when they next need it.
	 */
	private static boolean retrieveBudget(Context context, ExpenseDbAdapter dbAdapter) {
		myBudgetDailyData = new ArrayList<Map<String, String>>();
		myBudgetWeeklyData = new ArrayList<Map<String, String>>();
		myBudgetMonthlyData = new ArrayList<Map<String, String>>();
		myBudgetYearlyData = new ArrayList<Map<String, String>>();
		myBudget2WeeklyData = new ArrayList<Map<String, String>>();
		myBudget2MonthlyData = new ArrayList<Map<String, String>>();
		myBudget3MonthlyData = new ArrayList<Map<String, String>>();
		myBudget6MonthlyData = new ArrayList<Map<String, String>>();
		Cursor c = null;
		boolean result;
		try {
			if (!dbAdapter.isDbOpen()) {
				dbAdapter.open();
			}
			c = dbAdapter.fetchBudgetExpense(null, "account ASC, category ASC, subcategory ASC");
			if (c != null && c.moveToFirst()) {
				int rowIdIndex = c.getColumnIndex("_id");
				int accountIndex = c.getColumnIndex("account");
				int amountIndex = c.getColumnIndex("amount");
				int categoryIndex = c.getColumnIndex("category");
				int subcategoryIndex = c.getColumnIndex("subcategory");
				int alertIndex = c.getColumnIndex("alert");
				int descriptionIndex = c.getColumnIndex("description");
				int frequencyIndex = c.getColumnIndex("frequency");
				int propertyIndex = c.getColumnIndex("property");
				int property2Index = c.getColumnIndex("property2");
				int property3Index = c.getColumnIndex("property3");
				do {
					String rowId = "" + c.getLong(rowIdIndex);
					String account = c.getString(accountIndex);
					String amount = c.getString(amountIndex);
					String category = c.getString(categoryIndex);
					String subcategory = c.getString(subcategoryIndex);
					String description = c.getString(descriptionIndex);
					String frequency = c.getString(frequencyIndex);
					String property = c.getString(propertyIndex);
					String property2 = c.getString(property2Index);
					String property3 = c.getString(property3Index);
					String alert = c.getString(alertIndex);
					// The localized all-subcategories label is stored as "All", which the
					// where-clause builders treat as no subcategory filter.
					if (context.getResources().getString(R.string.all_subcategories).equals(subcategory)) {
						subcategory = "All";
					}
					Map<String, String> row = new HashMap<String, String>();
					row.put("rowId", rowId);
					row.put("account", account);
					row.put("category", category);
					row.put("subcategory", subcategory);
					row.put("period", frequency);
					row.put("amount", amount);
					// "originalAmount" keeps the stored per-period amount, because rolloverBalance
					// may later overwrite "amount" with an accumulated value; edit passes the
					// original back to the editor.
					row.put("originalAmount", amount);
					row.put("alert", alert);
					row.put("description", description);
					row.put("property", property);
					row.put("property2", property2);
					row.put("property3", property3);
					row.put("type", "savings");
					// Independent checks on exact frequency strings; a row lands in at most one
					// list. Example: frequency "1002" goes to the monthly list, while "1004"
					// matches none and is not shown on these pages.
					if ("1000".equals(frequency)) {
						myBudgetDailyData.add(row);
					}
					if ("1001".equals(frequency)) {
						myBudgetWeeklyData.add(row);
					}
					if ("1002".equals(frequency)) {
						myBudgetMonthlyData.add(row);
					}
					if ("1003".equals(frequency)) {
						myBudgetYearlyData.add(row);
					}
					if ("1005".equals(frequency)) {
						myBudget2WeeklyData.add(row);
					}
					if ("1006".equals(frequency)) {
						myBudget2MonthlyData.add(row);
					}
					if ("1007".equals(frequency)) {
						myBudget3MonthlyData.add(row);
					}
					if ("1008".equals(frequency)) {
						myBudget6MonthlyData.add(row);
					}
				} while (c.moveToNext());
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		if (c != null) {
			c.close();
		}
		dbAdapter.close();
		return result;
	}


    /**
     * Creates one page per enabled tab. The page for full index 4 is an
     * ExpenseSavingsOnetimeFragment; every other period uses BudgetFragment. Both receive the
     * pager position, which the page later maps back to a title.
     */
    public static class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
        	return budgetTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
        	if (allBudgetTabs.indexOf(budgetTabs.get(position)) == 4) {
        		return ExpenseSavingsOnetimeFragment.newInstance(position);
        	}
        	else {
        		return BudgetFragment.newInstance(position);
        	}

        }

        @Override
        public CharSequence getPageTitle(int position) {
        	// Position is always below getCount here, so the modulo returns the title at that
        	// position.
        	return budgetTabs.get(position % budgetTabs.size());
        }

        // Forces every page to be recreated on notifyDataSetChanged
        @Override
        public int getItemPosition(Object object)
        {
            return PagerAdapter.POSITION_NONE;
        }

    }

    /**
     * One savings page. mNum is its pager position, view is its inflated root used by every fill
     * method, and vfooter is the footer view last attached, so it can be removed before a new one
     * is added.
     */
    public static class BudgetFragment extends Fragment {
        int mNum;
        ExpenseDbAdapter mDbAdapter;
        View vfooter;
        View view;


        /**
         * Create a new instance of BudgetFragment, providing "num"
         * as an argument.
         */
        static BudgetFragment newInstance(int num) {
            BudgetFragment f = new BudgetFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
        	outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        	super.onSaveInstanceState(outState);

        }
        /**
         * When creating, retrieve this instance's number from its arguments.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Falls back to position 1 when the fragment has no arguments.
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
        }


        /**
         * Inflates the savings list layout of this page.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	view = inflater.inflate(R.layout.expense_budget_fragment, container, false);
            return view;
        }

        @Override
    	public void onActivityCreated(Bundle savedInstanceState) {
    		super.onActivityCreated(savedInstanceState);
    		mDbAdapter = new ExpenseDbAdapter(getActivity());
    		try {
    			String currentTab = (String) mAdapter.getPageTitle(mNum);
    			if (allBudgetTabs.indexOf(currentTab) == 0)
    				fillDailyTab();
    			if (allBudgetTabs.indexOf(currentTab) == 1)
    				fillWeeklyTab();
    			if (allBudgetTabs.indexOf(currentTab) == 2)
    				fillMonthlyTab();
    			if (allBudgetTabs.indexOf(currentTab) == 3)
    				fillYearlyTab();
    			if (allBudgetTabs.indexOf(currentTab) == 5)
                    fillWeeklyIntervalTab(2);
				if (allBudgetTabs.indexOf(currentTab) == 6)
					fillMonthlyIntervalTab(2);
				if (allBudgetTabs.indexOf(currentTab) == 7)
					fillMonthlyIntervalTab(3);
				if (allBudgetTabs.indexOf(currentTab) == 8)
					fillMonthlyIntervalTab(6);

				myDataList.put(currentTab, myCurrentBudgetData);

				// Only the daily tab has a date picker
				if (allBudgetTabs.indexOf(currentTab) != 0)
					((ImageView)view.findViewById(R.id.datePickerButton)).setVisibility(View.GONE);

    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}

    	/**
    	 * Builds an unpadded year-month-day string from the static date, adding 1 to the
    	 * zero-based month (mMonth 2 becomes month 3), and converts it to the app's display format
    	 * for the date label.
    	 */
    	private void updateDisplay() {
            String dateValue = mYear+"-"+(mMonth+1)+"-"+mDay;
            String displayDate = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", ExpenseManager.dateFormat, dateValue);
			mDateDisplay.setText(displayDate);
		}

        /**
         * List views kept per period kind; weeklyList serves both weekly and two-week pages,
         * monthlyList serves monthly and the multi-month pages. Each fragment fills only one kind.
         */
        TextView mDateDisplay;
        ListView monthlyList;
        ListView weeklyList;
        ListView yearlyList;

    	/**
    	 * Rows shown on this page now. Each fill or navigation replaces it, and the footer and
    	 * context menu index it by row position.
    	 */
    	List<Map<String, String>> myCurrentBudgetData;
    	/**
    	 * Wires the date picker and day arrows, then filters, totals and shows the daily rows.
    	 * Each date change updates the static date and calls this method again, which re-registers
    	 * the listeners and rebuilds the list.
    	 */
    	private void fillDailyTab() {
			mDateDisplay = (TextView) view.findViewById(R.id.expenseDate);
			ImageView datePickerButton = (ImageView) view.findViewById(R.id.datePickerButton);
			// Arrow and calendar icons come from theme attributes; the casts need them to be
			// bitmap drawables.
			TypedArray attr = getActivity().obtainStyledAttributes(new int[]{R.attr.today_32});
			Drawable today_32 = attr.getDrawable(0);
			datePickerButton.setImageBitmap(((BitmapDrawable)today_32).getBitmap());
	        datePickerButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                new DatePickerDialog(getActivity(),
	                        new DatePickerDialog.OnDateSetListener() {
	                            public void onDateSet(DatePicker view, int year,
	                                                  int monthOfYear, int dayOfMonth) {
	                                // The picked date replaces the shared static date, the pager
	                                // moves to its first page, and the label is updated before the
	                                // refill, because fillDailyTab reads the date back from that
	                                // label.
	                                mYear = year;
	                                mMonth = monthOfYear;
	                                mDay = dayOfMonth;
	                                mPager.setCurrentItem(0);
	                                updateDisplay();
	                                fillDailyTab();
	                            }
	                        },
	                        mYear, mMonth, mDay).show();
	            }
	        });


			attr = getActivity().obtainStyledAttributes(new int[]{R.attr.next_48});
	        Drawable next_48 = attr.getDrawable(0);
			Bitmap next_bm = ((BitmapDrawable)next_48).getBitmap();

			attr = getActivity().obtainStyledAttributes(new int[]{R.attr.previous_48});
			Drawable previous_48 = attr.getDrawable(0);
			Bitmap previous_bm = ((BitmapDrawable)previous_48).getBitmap();

			ImageView previous = (ImageView) view.findViewById(R.id.previous);
			previous.setImageBitmap(previous_bm);
			ImageView next = (ImageView) view.findViewById(R.id.next);
			next.setImageBitmap(next_bm);

		    // add a click listener to the previous button
		    previous.setOnClickListener(new View.OnClickListener() {
		        @Override
				public void onClick(View v) {
		        	// load the data again
		        	Calendar c = Calendar.getInstance();
		            c.set(Calendar.DAY_OF_MONTH, mDay);
		            c.set(Calendar.MONTH, mMonth);
		            c.set(Calendar.YEAR, mYear);
		            c.add(Calendar.DAY_OF_MONTH, -1);

		            mYear = c.get(Calendar.YEAR);
		            mMonth = c.get(Calendar.MONTH);
		            mDay = c.get(Calendar.DAY_OF_MONTH);
		            fillDailyTab();
		        }
		    });

		    // add a click listener to the next button
		    next.setOnClickListener(new View.OnClickListener() {
		        @Override
				public void onClick(View v) {
		        	// load the data again
		        	Calendar c = Calendar.getInstance();
		            c.set(Calendar.DAY_OF_MONTH, mDay);
		            c.set(Calendar.MONTH, mMonth);
		            c.set(Calendar.YEAR, mYear);
		            c.add(Calendar.DAY_OF_MONTH, 1);

		            mYear = c.get(Calendar.YEAR);
		            mMonth = c.get(Calendar.MONTH);
		            mDay = c.get(Calendar.DAY_OF_MONTH);
		            fillDailyTab();
		        }
		    });

		    // updateDisplay must run before the date range is computed, because the range is
		    // parsed back from this label's text.
		    updateDisplay();
	    	ListView mList = (ListView) view.findViewById(R.id.budgetList);

			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    			@SuppressWarnings("unchecked")
					Map<String, String> payment = (Map<String, String>) parent.getItemAtPosition(position);
	    			edit(payment);
	    		}
	    	});

            mList.setNestedScrollingEnabled(true);

	    	long startDate = 0;
	    	long endDate = 0;

    	    Calendar cal = Calendar.getInstance();

    	    // The label text is parsed in Locale.US, then the range runs from 00:00 to 23:59:59 of
    	    // that day and becomes an inclusive filter on the expensed column.
    	    long dateDisplay = ExpenseUtil.covertDateStrTolong(mDateDisplay.getText().toString(), ExpenseManager.dateFormat, Locale.US);
    	    cal.setTimeInMillis(dateDisplay);
    	    cal.set(Calendar.HOUR_OF_DAY, 0);
            startDate = cal.getTimeInMillis();
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        	endDate = cal.getTimeInMillis();
        	String whereClauseDaily = "expensed>="+startDate+" AND expensed<="+endDate;
        	// The day is passed to checkDateRange as whole seconds in an int, and checkDateRange
        	// multiplies it back by 1000 for code 1000.
        	myCurrentBudgetData = checkDateRange(myBudgetDailyData, (int)(dateDisplay/1000), 1000);
        	List<String> accountBalance = new ArrayList<String>();
        	// Fills accountBalance with one total per row, in the same order as
        	// myCurrentBudgetData, and refills the daily where-clause list used by the context
        	// menu.
        	retrieveExpensePerBudget(mDbAdapter, whereClauseDaily, myCurrentBudgetData, accountBalance, whereClauseDailyList);

			LayoutInflater inflater = LayoutInflater.from(getActivity());
            // A header is inflated on every refill but added only when the list has none, so
            // repeated refills never stack headers.
            View vhead = inflater.inflate(R.layout.budget_savings_list_header, null);
            if (themeColorInt == 1 || themeColorInt > 3) {
            	vhead.setBackgroundColor(-1725816286);
            }
	    	if (mList.getHeaderViewsCount() == 0) {
                mList.addHeaderView(vhead);
            }
			// Runs after the totals so the adapter and footer see any rollover-adjusted "amount"
			// and the "savedFromStart" value.
			rolloverBalance(mDbAdapter, myCurrentBudgetData, (int)(dateDisplay/1000), 1000);

	    	ExpenseBudgetListAdapter items = new ExpenseBudgetListAdapter(getActivity(),R.layout.budget_list_row,myCurrentBudgetData, accountBalance);
	    	mList.setAdapter(items);
			// Enables long-press menus on the rows, handled by onCreateContextMenu and
			// onContextItemSelected.
			registerForContextMenu(mList);
            popoluateFooter(mList, myCurrentBudgetData, accountBalance);
    	}

    	/**
    	 * Offset passed to the ExpenseUtil week helpers, starting at 0 and changed by the arrows;
    	 * the weekly and two-week pages both step it.
    	 */
    	private int mWeeklyCounter = 0;
    	/**
    	 * Sets up the arrows, list header and row clicks once, then weekUpdate does the filtering
    	 * and display; the arrows only change mWeeklyCounter and call weekUpdate again.
    	 */
    	private void fillWeeklyTab() {
			TypedArray attr = getActivity().obtainStyledAttributes(new int[]{R.attr.next_48});
	        Drawable next_48 = attr.getDrawable(0);
			Bitmap next_bm = ((BitmapDrawable)next_48).getBitmap();

			attr = getActivity().obtainStyledAttributes(new int[]{R.attr.previous_48});
			Drawable previous_48 = attr.getDrawable(0);
			Bitmap previous_bm = ((BitmapDrawable)previous_48).getBitmap();

			ImageView previous = (ImageView) view.findViewById(R.id.previous);
			previous.setImageBitmap(previous_bm);
			ImageView next = (ImageView) view.findViewById(R.id.next);
			next.setImageBitmap(next_bm);

		    // add a click listener to the previous button
		    previous.setOnClickListener(new View.OnClickListener() {
		        @Override
				public void onClick(View v) {
		            mWeeklyCounter--;
		            weekUpdate();
		        }
		    });

		    // add a click listener to the next button
		    next.setOnClickListener(new View.OnClickListener() {
		        @Override
				public void onClick(View v) {
		        	mWeeklyCounter++;
		            weekUpdate();
		        }
		    });
			weeklyList = (ListView) view.findViewById(R.id.budgetList);
			LayoutInflater inflater = LayoutInflater.from(getActivity());
            View vhead = inflater.inflate(R.layout.budget_savings_list_header, null);
            if (themeColorInt == 1 || themeColorInt > 3) {
            	vhead.setBackgroundColor(-1725816286);
            }
	    	if (weeklyList.getHeaderViewsCount() == 0) {
	    		weeklyList.addHeaderView(vhead);

	    	}

	    	weeklyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    			@SuppressWarnings("unchecked")
					Map<String, String> payment = (Map<String, String>) parent.getItemAtPosition(position);
	    			edit(payment);
	    		}
	    	});
            weeklyList.setNestedScrollingEnabled(true);
		    weekUpdate();
    	}


    	/**
    	 * Builds the week's filter, selects rows active in that week, totals their transactions,
    	 * applies rollover, then replaces the adapter, label and footer. Any exception is printed
    	 * and leaves the earlier display.
    	 */
    	private void weekUpdate() {
    		try {

    		// Any equality test against the literal 'null' in the helper's clause is rewritten
    		// into an inequality against 'null'.
    		String weekWhereClause = ExpenseUtil.thisWeekWhereClause(mWeeklyCounter, "All", 2).replace("='null'", "!='null'");
    		myCurrentBudgetData = checkDateRange(myBudgetWeeklyData, mWeeklyCounter, 1001);
    		List<String> response = new ArrayList<String>();
    		retrieveExpensePerBudget(mDbAdapter, weekWhereClause, myCurrentBudgetData, response, whereClauseWeeklyList);

    		rolloverBalance(mDbAdapter, myCurrentBudgetData, mWeeklyCounter, 1001);

			ExpenseBudgetListAdapter items = new ExpenseBudgetListAdapter(getActivity(),R.layout.budget_list_row,myCurrentBudgetData, response);

	    	weeklyList.setAdapter(items);
			registerForContextMenu(weeklyList);
			((TextView)view.findViewById(R.id.expenseDate)).setText(ExpenseUtil.getWeekPeriod(mWeeklyCounter));
			popoluateFooter(weeklyList, myCurrentBudgetData, response);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}

    	/**
    	 * Offset passed to the ExpenseUtil month helpers; the monthly and two-, three- and
    	 * six-month pages step it with their arrows.
    	 */
    	private int mMonthlyCounter = 0;
    	/**
    	 * Sets up arrows, row clicks and a single header, then monthUpdate filters and shows the
    	 * month; arrows change mMonthlyCounter and call monthUpdate.
    	 */
    	private void fillMonthlyTab() {
			TypedArray attr = getActivity().obtainStyledAttributes(new int[]{R.attr.next_48});
	        Drawable next_48 = attr.getDrawable(0);
			Bitmap next_bm = ((BitmapDrawable)next_48).getBitmap();

			attr = getActivity().obtainStyledAttributes(new int[]{R.attr.previous_48});
			Drawable previous_48 = attr.getDrawable(0);
			Bitmap previous_bm = ((BitmapDrawable)previous_48).getBitmap();

			ImageView previous = (ImageView) view.findViewById(R.id.previous);
			previous.setImageBitmap(previous_bm);
			ImageView next = (ImageView) view.findViewById(R.id.next);
			next.setImageBitmap(next_bm);


		    // add a click listener to the previous button
		    previous.setOnClickListener(new View.OnClickListener() {
		        @Override
				public void onClick(View v) {
		            mMonthlyCounter--;
		            monthUpdate();
		        }
		    });

		    // add a click listener to the next button
		    next.setOnClickListener(new View.OnClickListener() {
		        @Override
				public void onClick(View v) {
		        	mMonthlyCounter++;
		        	monthUpdate();
		        }
		    });
			monthlyList = (ListView) view.findViewById(R.id.budgetList);

			monthlyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    			@SuppressWarnings("unchecked")
					Map<String, String> payment = (Map<String, String>) parent.getItemAtPosition(position);
	    			edit(payment);
	    		}
	    	});

			LayoutInflater inflater = LayoutInflater.from(getActivity());
            View vhead = inflater.inflate(R.layout.budget_savings_list_header, null);
            if (themeColorInt == 1 || themeColorInt > 3) {
            	vhead.setBackgroundColor(-1725816286);
            }
	    	if (monthlyList.getHeaderViewsCount() == 0) {
	    		monthlyList.addHeaderView(vhead);
	    	}
            monthlyList.setNestedScrollingEnabled(true);
			monthUpdate();
    	}


    	/**
    	 * Same steps as weekUpdate for the month at mMonthlyCounter, using code 1002 and the
    	 * monthly where-clause list.
    	 */
    	private void monthUpdate() {
        	try {
			String monthWhereClause = ExpenseUtil.thisMonthWhereClause(mMonthlyCounter, "All", 2).replace("='null'", "!='null'");
			myCurrentBudgetData = checkDateRange(myBudgetMonthlyData, mMonthlyCounter, 1002);
			List<String> response = new ArrayList<String>();
			retrieveExpensePerBudget(mDbAdapter, monthWhereClause, myCurrentBudgetData, response, whereClauseMonthlyList);

			rolloverBalance(mDbAdapter, myCurrentBudgetData, mMonthlyCounter, 1002);

			ExpenseBudgetListAdapter items = new ExpenseBudgetListAdapter(getActivity(),R.layout.budget_list_row,myCurrentBudgetData, response);

	    	monthlyList.setAdapter(items);
			registerForContextMenu(monthlyList);

            ((TextView)view.findViewById(R.id.expenseDate)).setText(ExpenseUtil.getMonthPeriod(mMonthlyCounter));
			popoluateFooter(monthlyList, myCurrentBudgetData, response);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
    	}

    	/**
    	 * Offset passed to the ExpenseUtil year helpers and stepped by this page's arrows.
    	 */
    	private int mYearlyCounter = 0;
    	/**
    	 * Sets up arrows, row clicks and a single header, then yearUpdate filters and shows the
    	 * year; arrows change mYearlyCounter and call yearUpdate.
    	 */
    	private void fillYearlyTab() {
			TypedArray attr = getActivity().obtainStyledAttributes(new int[]{R.attr.next_48});
	        Drawable next_48 = attr.getDrawable(0);
			Bitmap next_bm = ((BitmapDrawable)next_48).getBitmap();

			attr = getActivity().obtainStyledAttributes(new int[]{R.attr.previous_48});
			Drawable previous_48 = attr.getDrawable(0);
			Bitmap previous_bm = ((BitmapDrawable)previous_48).getBitmap();

			ImageView previous = (ImageView) view.findViewById(R.id.previous);
			previous.setImageBitmap(previous_bm);
			ImageView next = (ImageView) view.findViewById(R.id.next);
			next.setImageBitmap(next_bm);

		    // add a click listener to the previous button
		    previous.setOnClickListener(new View.OnClickListener() {
		        @Override
				public void onClick(View v) {
		            mYearlyCounter--;
		            yearUpdate();
		        }
		    });

		    // add a click listener to the next button
		    next.setOnClickListener(new View.OnClickListener() {
		        @Override
				public void onClick(View v) {
		        	mYearlyCounter++;
		        	yearUpdate();
		        }
		    });
			yearlyList = (ListView) view.findViewById(R.id.budgetList);

			yearlyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    			@SuppressWarnings("unchecked")
					Map<String, String> payment = (Map<String, String>) parent.getItemAtPosition(position);
	    			edit(payment);
	    		}
	    	});

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View vhead = inflater.inflate(R.layout.budget_savings_list_header, null);
            if (themeColorInt == 1 || themeColorInt > 3) {
            	vhead.setBackgroundColor(-1725816286);
            }
	    	if (yearlyList.getHeaderViewsCount() == 0) {
	    		yearlyList.addHeaderView(vhead);
	    	}
            yearlyList.setNestedScrollingEnabled(true);
			yearUpdate();
    	}


    	/**
    	 * Same steps as weekUpdate for the year at mYearlyCounter, using code 1003, the yearly
    	 * where-clause list and ExpenseUtil.getYear for the label.
    	 */
    	private void yearUpdate() {
        	try {
            String monthWhereClause = ExpenseUtil.thisYearWhereClause(mYearlyCounter, "All", 2).replace("='null'", "!='null'");
            myCurrentBudgetData = checkDateRange(myBudgetYearlyData, mYearlyCounter, 1003);
            List<String> response = new ArrayList<String>();
            retrieveExpensePerBudget(mDbAdapter, monthWhereClause, myCurrentBudgetData, response, whereClauseYearlyList);
			rolloverBalance(mDbAdapter, myCurrentBudgetData, mYearlyCounter, 1003);

			ExpenseBudgetListAdapter items = new ExpenseBudgetListAdapter(getActivity(),R.layout.budget_list_row,myCurrentBudgetData, response);

	    	yearlyList.setAdapter(items);
			registerForContextMenu(yearlyList);
            ((TextView)view.findViewById(R.id.expenseDate)).setText(ExpenseUtil.getYear(mYearlyCounter));
			popoluateFooter(yearlyList, myCurrentBudgetData, response);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
    	}


    	/**
    	 * Same setup as fillWeeklyTab, with interval captured so the arrow listeners pass it on to
    	 * weekIntervalUpdate.
    	 */
    	private void fillWeeklyIntervalTab(final int interval) {
			TypedArray attr = getActivity().obtainStyledAttributes(new int[]{R.attr.next_48});
	        Drawable next_48 = attr.getDrawable(0);
			Bitmap next_bm = ((BitmapDrawable)next_48).getBitmap();

			attr = getActivity().obtainStyledAttributes(new int[]{R.attr.previous_48});
			Drawable previous_48 = attr.getDrawable(0);
			Bitmap previous_bm = ((BitmapDrawable)previous_48).getBitmap();

			ImageView previous = (ImageView) view.findViewById(R.id.previous);
			previous.setImageBitmap(previous_bm);
			ImageView next = (ImageView) view.findViewById(R.id.next);
			next.setImageBitmap(next_bm);

		    // add a click listener to the previous button
		    previous.setOnClickListener(new View.OnClickListener() {
		        @Override
				public void onClick(View v) {
		            mWeeklyCounter--;
		            weekIntervalUpdate(interval);
		        }
		    });

		    // add a click listener to the next button
		    next.setOnClickListener(new View.OnClickListener() {
		        @Override
				public void onClick(View v) {
		        	mWeeklyCounter++;
		        	weekIntervalUpdate(interval);
		        }
		    });
			weeklyList = (ListView) view.findViewById(R.id.budgetList);
			LayoutInflater inflater = LayoutInflater.from(getActivity());
            View vhead = inflater.inflate(R.layout.budget_savings_list_header, null);
            if (themeColorInt == 1 || themeColorInt > 3) {
            	vhead.setBackgroundColor(-1725816286);
            }
	    	if (weeklyList.getHeaderViewsCount() == 0) {
	    		weeklyList.addHeaderView(vhead);

	    	}

	    	weeklyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    			@SuppressWarnings("unchecked")
					Map<String, String> payment = (Map<String, String>) parent.getItemAtPosition(position);
	    			edit(payment);
	    		}
	    	});
            weeklyList.setNestedScrollingEnabled(true);
		    weekIntervalUpdate(interval);

    	}


    	/**
    	 * Reloads startOddWeek from preferences, then filters, totals and shows the interval
    	 * period. The data list and code are fixed to the two-week ones, while interval changes
    	 * only the SQL range and label.
    	 */
    	private void weekIntervalUpdate(final int interval) {
			SharedPreferences settings = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
			final SharedPreferences.Editor editor = settings.edit();
			startOddWeek = settings.getBoolean("BIWEEK_START_ODD", startOddWeek);
            try {

    		String weekWhereClause = ExpenseUtil.thisWeekIntervalWhereClause(mWeeklyCounter, "All", 2, interval, startOddWeek).replace("='null'", "!='null'");
    		myCurrentBudgetData = checkDateRange(myBudget2WeeklyData, mWeeklyCounter, 1005);
    		List<String> response = new ArrayList<String>();
    		retrieveExpensePerBudget(mDbAdapter, weekWhereClause, myCurrentBudgetData, response, whereClause2WeeklyList);

    		rolloverBalance(mDbAdapter, myCurrentBudgetData, mWeeklyCounter, 1005);

            ExpenseBudgetListAdapter items = new ExpenseBudgetListAdapter(getActivity(),R.layout.budget_list_row,myCurrentBudgetData, response);

            weeklyList.setAdapter(items);
            registerForContextMenu(weeklyList);
            TextView periodTextView = (TextView)view.findViewById(R.id.expenseDate);
            periodTextView.setText(ExpenseUtil.getWeekIntervalPeriod(mWeeklyCounter, interval, startOddWeek));
            // The label gets a distinct text color, and another one for themes 1 and above 3.
            periodTextView.setTextColor(-16738680);
			if (themeColorInt == 1 || themeColorInt > 3) {
				periodTextView.setTextColor(-14816842);
			}
			// Tapping the period toggles between odd and even starting weeks
			periodTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Stores the opposite parity and commits it before refreshing, because
					// weekIntervalUpdate reads the flag back from preferences; each tap switches
					// between the two cycle alignments.
					editor.putBoolean("BIWEEK_START_ODD", !startOddWeek);
					editor.commit();
					weekIntervalUpdate(interval);
				}
			});
			popoluateFooter(weeklyList, myCurrentBudgetData, response);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}



    	/**
    	 * Same setup as fillMonthlyTab, with interval captured so the arrows pass it to
    	 * monthIntervalUpdate.
    	 */
    	private void fillMonthlyIntervalTab(final int interval) {
			TypedArray attr = getActivity().obtainStyledAttributes(new int[]{R.attr.next_48});
	        Drawable next_48 = attr.getDrawable(0);
			Bitmap next_bm = ((BitmapDrawable)next_48).getBitmap();

			attr = getActivity().obtainStyledAttributes(new int[]{R.attr.previous_48});
			Drawable previous_48 = attr.getDrawable(0);
			Bitmap previous_bm = ((BitmapDrawable)previous_48).getBitmap();

			ImageView previous = (ImageView) view.findViewById(R.id.previous);
			previous.setImageBitmap(previous_bm);
			ImageView next = (ImageView) view.findViewById(R.id.next);
			next.setImageBitmap(next_bm);


		    // add a click listener to the previous button
		    previous.setOnClickListener(new View.OnClickListener() {
		        @Override
				public void onClick(View v) {
		            mMonthlyCounter--;
		            monthIntervalUpdate(interval);
		        }
		    });

		    // add a click listener to the next button
		    next.setOnClickListener(new View.OnClickListener() {
		        @Override
				public void onClick(View v) {
		        	mMonthlyCounter++;
		        	monthIntervalUpdate(interval);
		        }
		    });
			monthlyList = (ListView) view.findViewById(R.id.budgetList);

			monthlyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    			@SuppressWarnings("unchecked")
					Map<String, String> payment = (Map<String, String>) parent.getItemAtPosition(position);
	    			edit(payment);
	    		}
	    	});

			LayoutInflater inflater = LayoutInflater.from(getActivity());
            View vhead = inflater.inflate(R.layout.budget_savings_list_header, null);
            if (themeColorInt == 1 || themeColorInt > 3) {
            	vhead.setBackgroundColor(-1725816286);
            }
	    	if (monthlyList.getHeaderViewsCount() == 0) {
	    		monthlyList.addHeaderView(vhead);
	    	}
            monthlyList.setNestedScrollingEnabled(true);
			monthIntervalUpdate(interval);
    	}


    	/**
    	 * Chooses the data list, frequency code and where-clause list by interval: 2 uses code
    	 * 1006, 3 uses 1007 and 6 uses 1008. For any other value no branch runs, so
    	 * myCurrentBudgetData keeps its earlier rows while response stays empty.
    	 */
    	private void monthIntervalUpdate(int interval) {
        	try {
            		String monthWhereClause = ExpenseUtil.thisMonthIntervalWhereClause(mMonthlyCounter, "All", 2, interval).replace("='null'", "!='null'");
            		List<String> response = new ArrayList<String>();
            		if (interval == 2) {
            		myCurrentBudgetData = checkDateRange(myBudget2MonthlyData, mMonthlyCounter, 1006);
            		retrieveExpensePerBudget(mDbAdapter, monthWhereClause, myCurrentBudgetData, response, whereClause2MonthlyList);
            		rolloverBalance(mDbAdapter, myCurrentBudgetData, mMonthlyCounter, 1006);
            		}
            		if (interval == 3) {
                		myCurrentBudgetData = checkDateRange(myBudget3MonthlyData, mMonthlyCounter, 1007);
                		retrieveExpensePerBudget(mDbAdapter, monthWhereClause, myCurrentBudgetData, response, whereClause3MonthlyList);
                		rolloverBalance(mDbAdapter, myCurrentBudgetData, mMonthlyCounter, 1007);
                		}
            		if (interval == 6) {
                		myCurrentBudgetData = checkDateRange(myBudget6MonthlyData, mMonthlyCounter, 1008);
                		retrieveExpensePerBudget(mDbAdapter, monthWhereClause, myCurrentBudgetData, response, whereClause6MonthlyList);
                		rolloverBalance(mDbAdapter, myCurrentBudgetData, mMonthlyCounter, 1008);
                		}

			ExpenseBudgetListAdapter items = new ExpenseBudgetListAdapter(getActivity(),R.layout.budget_list_row,myCurrentBudgetData, response);

	    	monthlyList.setAdapter(items);
			registerForContextMenu(monthlyList);

            ((TextView)view.findViewById(R.id.expenseDate)).setText(ExpenseUtil.getMonthIntervalPeriod(mMonthlyCounter, interval));
			popoluateFooter(monthlyList, myCurrentBudgetData, response);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
    	}

    	/**
    	 * Replaces the footer with a fresh one, attached only when rows exist, and fills it with
    	 * totals. It sums spent totals, row amounts and, for rows with rollover, "savedFromStart"
    	 * plus the period total. accountBalance must hold at least one entry per row, in row
    	 * order, as retrieveExpensePerBudget builds it.
    	 */
    	private void popoluateFooter(ListView localMonthlyList, List<Map<String, String>> localBudgetData, List<String> accountBalance) {
			if (localMonthlyList.getFooterViewsCount() > 0) {
				localMonthlyList.removeFooterView(vfooter);
			}

			LayoutInflater inflater = LayoutInflater.from(getActivity());
            vfooter = inflater.inflate(R.layout.budget_savings_list_footer, null, false);

            if (localMonthlyList.getFooterViewsCount() == 0) {
            	if (localBudgetData != null && localBudgetData.size() > 0) {
            		localMonthlyList.addFooterView(vfooter);
            	}
            }

			if (themeColorInt == 1 || themeColorInt > 3) {
				vfooter.setBackgroundColor(-1725816286);
			}
			String currentExpense = "";
    		String currentBudget = "";
    		String currentSaved = "";

			for(int i=0; i < localBudgetData.size(); i++) {
				Map<String, String> map = (Map<String, String>) localBudgetData.get(i);
				String amount = (String)map.get("amount");
				String total = accountBalance.get(i);
				// A row with no total counts as zero, and commas are removed so addAmount can
				// parse the number.
				if (total == null) {
					total = "0.00";
				}
				total = total.replaceAll(",", "");
				currentExpense = ExpenseUtil.addAmount(currentExpense.replaceAll(",", ""), total) + "";

				currentBudget = ExpenseUtil.addAmount(currentBudget, amount) + "";
				if (map.get("savedFromStart") != null) {
					String standardSaved = total;
					String fromStartSaved = (String) map.get("savedFromStart");

					currentSaved = ExpenseUtil.addAmount(currentSaved, (Util.convertStrToDouble(fromStartSaved) + Util.convertStrToDouble(standardSaved)) + "") + "";
				}
    		}
			// With no rows the expense sum stays empty; "0" keeps the "-" prefix below from
			// forming a lone minus sign.
			if ("".equals(currentExpense)) {
				currentExpense = "0";
			}
    		// Remaining amount is budget minus spent. Example: budget 100 and spent 30 give 70,
    		// shown in red as "-70"; spent 130 gives -30, and the leading minus is turned into
    		// "+", so "+30" shows in green.
    		double total = ExpenseUtil.addAmount(currentBudget, "-" + currentExpense);
    		String totalStr = ExpenseUtil.convertToCurrencyWithMinus(total);
    		// text4 shows spent over budget, for example "30/100" before currency formatting.
    		String totalStr2 = ExpenseUtil.convertToCurrencyWithMinus(currentExpense) + "/" + ExpenseUtil.convertToCurrencyWithMinus(currentBudget);


            TextView amountWidget = (TextView) vfooter.findViewById(R.id.text2);

            TextView remainingAmount = (TextView) vfooter.findViewById(R.id.text4);
            remainingAmount.setText(totalStr2);

            TextView savedAmount = (TextView) vfooter.findViewById(R.id.text6);
            savedAmount.setText(ExpenseUtil.convertToCurrencyWithMinus(currentSaved));

            if (totalStr != null && totalStr.startsWith("-")) {
                amountWidget.setTextColor(Constants.GREEN);
                totalStr = totalStr.replace("-", "+");
                amountWidget.setText(totalStr);
            } else {
                amountWidget.setTextColor(Constants.RED);
                amountWidget.setText("-" + totalStr);
            }
    	}

    	@Override
    	public void onCreateContextMenu(ContextMenu menu, View v,
    			ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            // HeaderViewListAdapter reports id -1 for header and footer rows, so long-pressing
            // them opens no menu.
            AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (mi.id < 0) {
				return;
			}
            menu.setHeaderTitle(R.string.savings);
			// Item ids 10 to 13 are matched by number in onContextItemSelected: transactions,
			// edit, delete and chart.
			menu.add(0, 10, 0, R.string.view_transactions);
            menu.add(0, 11, 0, R.string.edit);
            menu.add(0, 12, 0, R.string.delete);
            // The chart entry depends on the pager position, not the period type, so it appears on
            // the first three enabled tabs whatever periods they are.
            if (mPager.getCurrentItem() == 0 || mPager.getCurrentItem() == 1 || mPager.getCurrentItem() == 2) {
            	menu.add(0, 13, 0, R.string.chart);
            }
    	}



    	@Override
    	public boolean onContextItemSelected(MenuItem item) {
    		// Context item events go to each fragment in turn; pages not visible to the user
    		// return false so the visible page handles the event.
    		if (!this.getUserVisibleHint())
			return false;

    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    		// Caches this page's rows under its title, then reads the rows of the page the pager
    		// is showing. An empty list or a row id beyond the list ends handling.
    		myDataList.put((String) mAdapter.getPageTitle(mNum), myCurrentBudgetData);
    		List<Map<String, String>> localBudgetData = new ArrayList<Map<String, String>>();
    		if (myDataList.get((String)mAdapter.getPageTitle(mPager.getCurrentItem())) != null) {
    			localBudgetData = myDataList.get((String)mAdapter.getPageTitle(mPager.getCurrentItem()));
    		}
    		if (localBudgetData == null || localBudgetData.size() == 0 || info.id >= localBudgetData.size()) {
            	return false;
            }

    		// The where clause comes from the list for this page's period, indexed by the
    		// long-pressed row id. Full index 4 has no list here, so the clause stays empty.
    		String whereClause = "";
    		String dayText =  (String) mAdapter.getPageTitle(mNum);
    		if (allBudgetTabs.indexOf(dayText) == 0) {
    		    whereClause = whereClauseDailyList.get((int)info.id);
    		}

    		if (allBudgetTabs.indexOf(dayText) == 1) {
    		    whereClause = whereClauseWeeklyList.get((int)info.id);
    		}

    		if (allBudgetTabs.indexOf(dayText) == 2) {
    		    whereClause = whereClauseMonthlyList.get((int)info.id);
    		}
    		if (allBudgetTabs.indexOf(dayText) == 3) {
    		    whereClause = whereClauseYearlyList.get((int)info.id);
    		}

    		if (allBudgetTabs.indexOf(dayText) == 5) {
    		    whereClause = whereClause2WeeklyList.get((int)info.id);
    		}

    		if (allBudgetTabs.indexOf(dayText) == 6) {
    		    whereClause = whereClause2MonthlyList.get((int)info.id);
    		}
    		if (allBudgetTabs.indexOf(dayText) == 7) {
    		    whereClause = whereClause3MonthlyList.get((int)info.id);
    		}
    		if (allBudgetTabs.indexOf(dayText) == 8) {
    		    whereClause = whereClause6MonthlyList.get((int)info.id);
    		}

    		Map<String, String> map = (Map<String, String>) localBudgetData.get((int)info.id);

    		// Opens the transaction list for the row, titled account:category:subcategory and
    		// filtered by the row's where clause from the last refresh.
    		if (item.getItemId() == 10) {
    			String category = (String)map.get("category");
                String subCategory = (String)map.get("subcategory");

                Bundle bundle = new Bundle();
                Intent newIntent = new Intent(getActivity(), ExpenseAccountExpandableList.class);
				bundle.putString("title", (String)map.get("account")+":"+category+":" + subCategory);
                bundle.putString("account", (String)map.get("account"));
                bundle.putString("whereClause", whereClause);
                newIntent.putExtras(bundle);

                startActivityForResult(newIntent, ACTIVITY_EDIT);
    		}
            if (item.getItemId() == 11) {
            	edit(map);
            }
            if (item.getItemId() == 12) {
    			delete(map);
    		}
    		if (item.getItemId() == 13) {
                String category = (String)map.get("category");
                String subCategory = (String)map.get("subcategory");

                Bundle bundle = new Bundle();
                // Opens the chart with the row's filter, current tab position and per-period
                // amount, marked as savings.
                Intent newIntent = new Intent(getActivity(), ChartNewBudgetChart.class);
                bundle.putString("title", (String)map.get("account")+":"+category+":" + subCategory);
                bundle.putString("account", (String)map.get("account"));
                bundle.putString("whereClause", whereClause);
                bundle.putInt("tab", mPager.getCurrentItem());
                bundle.putString("amount", (String)map.get("amount"));
                bundle.putString("fromWhere", "Savings");
                newIntent.putExtras(bundle);

                startActivityForResult(newIntent, ACTIVITY_EDIT);
    		}
    		return super.onContextItemSelected(item);
    	}


    	/**
    	 * A null map opens an empty editor for a new savings entry; otherwise every stored field
    	 * is passed for editing.
    	 */
    	private void edit(Map<?, ?> map) {
    		if(map == null) {
    			Intent i = new Intent(getActivity(), ExpenseBudgetAdd.class);
    			Bundle bundle = new Bundle();
                bundle.putString("fromWhere", "Savings");
    			i.putExtras(bundle);
				startActivityForResult(i, ACTIVITY_EDIT);
    			return;
    		}
    			Bundle bundle = new Bundle();
    			Intent i = new Intent(getActivity(), ExpenseBudgetAdd.class);
    			bundle.putString("rowId", Util.strUtil(map.get("rowId")));
    			bundle.putString("account", Util.strUtil(map.get("account")));
    			bundle.putString("subcategory", Util.strUtil(map.get("subcategory")));
    			bundle.putString("category", Util.strUtil(map.get("category")));
    			bundle.putString("property", Util.strUtil(map.get("property")));
    			bundle.putString("property2", Util.strUtil(map.get("property2")));
    			bundle.putString("property3", Util.strUtil(map.get("property3")));
    			bundle.putString("alertAmount", Util.strUtil(map.get("alert")));
    			// The editor gets "originalAmount", so a rollover-adjusted "amount" is never saved
    			// back as the per-period value.
    			bundle.putString("amount", Util.strUtil(map.get("originalAmount")));
    			bundle.putString("description", Util.strUtil(map.get("description")));

    			bundle.putString("fromWhere", "Savings");
    			bundle.putBoolean("isNew", false);

    			// The editor receives the frequency as an offset from 1000; "1002" becomes 2 and
    			// "1008" becomes 8.
    			bundle.putInt("period", Util.convertStrToInt((String) map.get("period")) - 1000);
    			i.putExtras(bundle);
				startActivityForResult(i, ACTIVITY_EDIT);
    		
    	}



    	private void delete(Map<?, ?> map) {
    		// A missing or empty row id aborts; Integer.valueOf throws for a non-numeric id or one
    		// outside the int range.
    		String rowIdStr = (String) map.get("rowId");
    		if (rowIdStr == null || "".equals(rowIdStr))
    			return;
    		final int rowId = Integer.valueOf(rowIdStr);
    		// On confirmation, deletes the row by id, marks sync on success, shows a toast, then
    		// reloads all rows and rebuilds every page in either case.
    		DialogInterface.OnClickListener okDeleteListener = new DialogInterface.OnClickListener() {
                  @Override
				public void onClick(DialogInterface dialog, int whichButton) {
                	if (!mDbAdapter.isDbOpen()) {
                		mDbAdapter.open();
                	}
                	boolean result = mDbAdapter.delete("expense_budget", rowId);
                	if (result) {
    					ExpenseUtil2.updateSyncFlag(getActivity(), result);
    					Toast.makeText(getActivity(),getResources().getString(R.string.delete_success_msg),Toast.LENGTH_LONG).show();
    				}
    				else {
    					Toast.makeText(getActivity(),getResources().getString(R.string.alert_delete_fail_msg),Toast.LENGTH_LONG).show();
    				}

                    retrieveBudget(getActivity(), mDbAdapter);
                    mAdapter.notifyDataSetChanged();
                    // Reselects the current page after notifyDataSetChanged, which recreates all
                    // pages through POSITION_NONE.
                    mPager.setCurrentItem(mPager.getCurrentItem());

                  }
    		};
    		Resources resource = getActivity().getResources();
            Util.createFileOpenDialog(getActivity(), null,resource.getString(R.string.delete_confirmation),
            		android.R.drawable.ic_dialog_alert,
            		resource.getString(R.string.delete_record_msg),
            		resource.getString(R.string.ok),
            		okDeleteListener,
            		resource.getString(R.string.cancel),
            		null).show();
    	}

    	/**
    	 * Per-page cache from tab title to its shown rows, filled in onActivityCreated and
    	 * onContextItemSelected.
    	 */
    	Map<String, List<Map<String, String>>> myDataList = new HashMap<String, List<Map<String, String>>>();

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			super.onActivityResult(requestCode, resultCode, intent);
            int currentItem = mPager.getCurrentItem();
            if (intent != null) {
                intent.getExtras();
            }
			// Same reload as the activity's onActivityResult for results of screens this page
			// started, keeping the page the pager was on.
			if (requestCode == ACTIVITY_EDIT && Activity.RESULT_OK == resultCode) {
                retrieveBudget(getActivity(), mDbAdapter);
                mAdapter.notifyDataSetChanged();
                mPager.setCurrentItem(currentItem);
			}
		}
    }

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			// Recreates every page on each resume so pages refill from the static lists; this does
			// not reload from the database.
			mAdapter.notifyDataSetChanged();
		}
	}


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


	/**
	 * Returns a new list of the rows active in one period, given by counter and a frequency code.
	 * For non-daily codes it also writes "totalDays" and "daysLeft" into the shared row maps. The
	 * period is first built as a start and end string in the app's date format.
	 */
	public static List<Map<String, String>> checkDateRange(List<Map<String, String>> dataList, int counter, int method) {
		List<Map<String, String>> localData = new ArrayList<Map<String, String>>();
		SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
		SimpleDateFormat sdfsql = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String[] actualAdjustedDate = new String[2];
		if (method == 1000) {
			// For daily, counter holds seconds; multiplying by 1000 restores milliseconds, and the
			// period starts and ends on that day.
			double currentDate = counter * 1000L;
			actualAdjustedDate[0] = ExpenseUtil.covertDateLongToStr((long)currentDate, ExpenseManager.dateFormat);
			actualAdjustedDate[1] = actualAdjustedDate[0];
		}

		if (method == 1001) {
			String currentPeriod = ExpenseUtil.getWeekPeriod(counter);
			// Period helpers return "start - end" text, so splitting on " - " yields the start and
			// end strings.
			actualAdjustedDate  = currentPeriod.split(" - ");
		}

		if (method == 1002) {
			String currentPeriod = ExpenseUtil.getMonthPeriod(counter);
			actualAdjustedDate  = currentPeriod.split(" - ");
		}

		if (method == 1003) {
            // Year 0 is the fiscal year containing today: if this calendar year's fiscal start is
            // still ahead, counter drops by one. Example: fiscal start in month index 3, today in
            // month index 1, counter 0 becomes -1, so the year starts in month 3 of last year and
            // ends one year minus one day later.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.YEAR, 0);
            c.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
            c.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);

			Calendar mCalendarNow = Calendar.getInstance();
            if(c.after(mCalendarNow)) {
                counter = counter - 1;
            }

            c = Calendar.getInstance();
            c.add(Calendar.YEAR, counter);
            c.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
            c.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);

			actualAdjustedDate[0] = ExpenseUtil.covertDateLongToStr(c.getTimeInMillis(), ExpenseManager.dateFormat);

            c.add(Calendar.YEAR, 1);
            c.add(Calendar.DATE, -1);
			actualAdjustedDate[1] = ExpenseUtil.covertDateLongToStr(c.getTimeInMillis(), ExpenseManager.dateFormat);
		}

		if (method == 1005) {
			actualAdjustedDate  = ExpenseUtil.getWeekIntervalPeriod(counter, 2, startOddWeek).split(" - ");
		}

		if (method == 1006) {

			actualAdjustedDate  = ExpenseUtil.getMonthIntervalPeriod(counter, 2).split(" - ");
		}
		if (method == 1007) {
			actualAdjustedDate  = ExpenseUtil.getMonthIntervalPeriod(counter, 3).split(" - ");
		}
		if (method == 1008) {
			actualAdjustedDate  = ExpenseUtil.getMonthIntervalPeriod(counter, 6).split(" - ");
		}

		for (int i=0; i < dataList.size(); i++) {
			try {

			Map<String, String> row = (Map<String, String>) dataList.get(i);
			if (method != 1000) {
				Date endDate = sdf.parse(actualAdjustedDate[1]);
				Date startDate = sdf.parse(actualAdjustedDate[0]);
				row.put("totalDays", Util.dayDiff(startDate, endDate));

                // Days left are counted from today once the period has begun; an empty dayDiff
                // result removes any earlier "daysLeft".
                if(startDate.before(new Date())) {
                    startDate = new Date();
                }
				String daysLeft = Util.dayDiff(startDate, endDate);
				if (!"".equals(daysLeft)) {
					row.put("daysLeft", daysLeft);
				} else {
					row.remove("daysLeft");
				}
			}
			// property holds ";"-separated fields, a yyyy-MM-dd start then an end; rows without it
			// are always active.
			String propertyStr = row.get("property");

			if (propertyStr == null || "".equals(propertyStr.trim())) {
				localData.add(row);
				continue;
			}
			String[] propertySplit = propertyStr.split(";");
			Date actualStartDate = sdf.parse(actualAdjustedDate[0]);
			Date actualEndDate = sdf.parse(actualAdjustedDate[1]);

            // For yearly, start and end are reset to the fiscal month and day in the start's year,
            // ending one year minus one day later.
            if (method == 1003) {
                Calendar c = Calendar.getInstance();
                c.setTime(actualStartDate);
                c.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
                c.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
                actualStartDate = c.getTime();
                c.add(Calendar.YEAR, 1);
                c.add(Calendar.DATE, -1);
                actualEndDate = c.getTime();
            }

			// A row is kept unless its start is after the period end or its end is before the
			// period start; empty start or end fields skip that check.
			if (propertySplit.length > 0 && !"".equals(propertySplit[0]) && sdfsql.parse(propertySplit[0]).after(actualEndDate)) {
				// starts after the displayed period
            } else if (propertySplit.length > 1 && !"".equals(propertySplit[1]) && sdfsql.parse(propertySplit[1]).before(actualStartDate)) {
				// ended before the displayed period
			} else {
				localData.add(row);
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return localData;
	}

	/**
	 * For each row whose property has a start date and whose third field is not "NO", counts the
	 * whole periods from that start to the day before the shown period. It then sums spending over
	 * that span and sets "amount" to the per-period amount times (periods + 1) minus that
	 * spending, and "savedFromStart" to the formatted spending. Results are written into the maps
	 * in dataList.
	 */
	public static void rolloverBalance(ExpenseDbAdapter mDbAdapter, List<Map<String, String>> dataList, int counter, int method) {
		List<Map<String, String>> localData = new ArrayList<Map<String, String>>();
		String[] actualAdjustedDate = new String[2];
		if (method == 1000) {
			double currentDate = counter * 1000L;
			actualAdjustedDate[0] = ExpenseUtil.covertDateLongToStr((long)currentDate, ExpenseManager.dateFormat);
			actualAdjustedDate[1] = actualAdjustedDate[0];
		}

		if (method == 1001) {
			String currentPeriod = ExpenseUtil.getWeekPeriod(counter);
			actualAdjustedDate  = currentPeriod.split(" - ");
		}

		if (method == 1002) {
			String currentPeriod = ExpenseUtil.getMonthPeriod(counter);
			actualAdjustedDate  = currentPeriod.split(" - ");
		}

        if (method == 1003) {
            Calendar c = Calendar.getInstance();
            // For yearly, the start is day 1 of the calendar year counter years from now.
            c.add(Calendar.YEAR, counter);
            c.set(Calendar.DAY_OF_YEAR,1);
            actualAdjustedDate[0] = ExpenseUtil.covertDateLongToStr(c.getTimeInMillis(), ExpenseManager.dateFormat);

            c.add(Calendar.YEAR, 1);
            c.set(Calendar.DAY_OF_YEAR,1);
            c.add(Calendar.YEAR, -1);
            actualAdjustedDate[1] = ExpenseUtil.covertDateLongToStr(c.getTimeInMillis(), ExpenseManager.dateFormat);
        }

		if (method == 1005) {
			actualAdjustedDate  = ExpenseUtil.getWeekIntervalPeriod(counter, 2, startOddWeek).split(" - ");
		}

		if (method == 1006) {

			actualAdjustedDate  = ExpenseUtil.getMonthIntervalPeriod(counter, 2).split(" - ");
		}
		if (method == 1007) {
			actualAdjustedDate  = ExpenseUtil.getMonthIntervalPeriod(counter, 3).split(" - ");
		}

		if (method == 1008) {
			actualAdjustedDate  = ExpenseUtil.getMonthIntervalPeriod(counter, 6).split(" - ");
		}
		SimpleDateFormat sdfsql = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);

		for (int i=0; i < dataList.size(); i++) {
			try {
			Map<String, String> row = (Map<String, String>) dataList.get(i);
			String propertyStr = (String) row.get("property");
			if (propertyStr == null || "".equals(propertyStr)) {
				localData.add(row);
				continue;
			}
			String[] propertySplit = propertyStr.split(";");

			// Rollover needs a start date and is skipped when switched off ("NO")
			if (!(propertySplit.length > 0 && "".equals(propertySplit[0])) &&
					!(propertySplit.length > 2 && "NO".equalsIgnoreCase(propertySplit[2]))
					) {
				// The start date is parsed as yyyy-MM-dd; actualDate becomes the last millisecond
				// of the day before the period starts.
				Date rolloverDate = sdfsql.parse(propertySplit[0]);
				Date actualDate = sdf.parse(actualAdjustedDate[0]);
				Calendar c = Calendar.getInstance();
				c.setTime(actualDate);
				c.add(Calendar.DATE, -1);
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.set(Calendar.SECOND, 59);
				c.set(Calendar.MILLISECOND, 999);
				actualDate = c.getTime();
				// Days are counted by floor division of the time gap, plus one when the gap is
				// non-negative. Example: a start three days before the period gives a gap of three
				// days minus 1 ms, floor 2, plus 1 gives 3; a later start gives 0.
				long daysApart = (actualDate.getTime() - rolloverDate.getTime()) / (24 * 60 * 60 * 1000);
				if ((actualDate.getTime() - rolloverDate.getTime()) >= 0) {
					daysApart = daysApart + 1;
				} else {
					daysApart = 0;
				}
				int occurrence = (int) daysApart;

				// Weekly: the start snaps to the first day of its week, and the count is the gap
				// up to seven days before the period end, rounded up to whole weeks. Example:
				// snapped start W and period end W+20 give a 13-day gap, 13/7 = 1 with remainder
				// 6, so 2.
				if (method == 1001) {
					c = Calendar.getInstance();
					c.setTime(rolloverDate);
					c.set(Calendar.DAY_OF_WEEK, ExpenseManager.firstDayOfWeek);
					rolloverDate = c.getTime();
					c = Calendar.getInstance();
					c.setTime(sdf.parse(actualAdjustedDate[1]));
					c.add(Calendar.DATE, -7);
					actualDate = c.getTime();
					daysApart = (actualDate.getTime() - rolloverDate.getTime()) / (24 * 60 * 60 * 1000);
					daysApart = daysApart / 7;
					if ((actualDate.getTime() - rolloverDate.getTime()) / (24 * 60 * 60 * 1000) % 7 > 0) {
						daysApart++;
					}
					occurrence = (int) daysApart;

				}
				// Monthly: the start snaps to the first day of its budget month. The day before
				// the shown period is found from today shifted by counter months, stepping back
				// one month when today is before the month's first budget day. Example: first day
				// 1, start in month m, shown period m+3: the day before is the last day of m+2,
				// giving (2) + 1 = 3.
				if (method == 1002){
					c = Calendar.getInstance();
					c.setTime(rolloverDate);
					c.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
					rolloverDate = c.getTime();
					c = Calendar.getInstance();
					c.add(Calendar.MONTH, counter);
					if (c.get(Calendar.DATE) < ExpenseManager.firstDayOfMonth) {
						c.add(Calendar.MONTH, -1);
					}
					c.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
					c.add(Calendar.DATE, -1);
					actualDate = c.getTime();
					int month1 = c.get(Calendar.MONTH);
					int year1 = c.get(Calendar.YEAR);
					int day1 = c.get(Calendar.DATE);
					c.setTime(rolloverDate);
					int month2 = c.get(Calendar.MONTH);
					int year2 = c.get(Calendar.YEAR);
					int day2 = c.get(Calendar.DATE);
					int numOfMonths = ((year1 - year2) * 12) + (month1 - month2) + (day1>=day2?1:0);
					occurrence = numOfMonths;
				}


				// Yearly: counts calendar years from the start's year to the year before the shown
				// one, plus one. With counter 0, a start this year gives 0 and a start last year
				// gives 1.
				if (method == 1003) {
					c = Calendar.getInstance();
					c.setTime(rolloverDate);
					c.set(Calendar.DAY_OF_YEAR, 1);
					rolloverDate = c.getTime();
					c = Calendar.getInstance();
					c.add(Calendar.YEAR, counter);
					c.set(Calendar.DAY_OF_YEAR, 1);
					c.add(Calendar.YEAR, -1);
					int year1 = c.get(Calendar.YEAR);
					c.setTime(rolloverDate);
					int year2 = c.get(Calendar.YEAR);
					int numOfYear = year1 - year2+1;
					occurrence = numOfYear;
				}

				// Two-week: the start snaps to its week's first day and is aligned to the chosen
				// parity; an anchor still in the future moves back one cycle. The gap to the day
				// before the period is rounded up to 14-day cycles; a start 28 days before gives
				// 27 days, 27/14 = 1 with remainder 13, so 2.
				if (method == 1005) {
					c = Calendar.getInstance();
					c.setTime(rolloverDate);
					c.set(Calendar.DAY_OF_WEEK, ExpenseManager.firstDayOfWeek);
					int weekNo = c.get(Calendar.WEEK_OF_YEAR);
					// An anchor whose week parity does not match startOddWeek is stepped back a
					// week, so cycles begin on the chosen weeks.
					if (((weekNo / 2 * 2) == weekNo) == startOddWeek) {
						c.add(Calendar.DATE, -7);
					}
					if (c.after(Calendar.getInstance())) {
						c.add(Calendar.DAY_OF_MONTH, -14);
					}
					rolloverDate = c.getTime();
					c = Calendar.getInstance();
					c.setTime(sdf.parse(actualAdjustedDate[0]));
					c.add(Calendar.DATE, -1);
					actualDate = c.getTime();
					daysApart = (actualDate.getTime() - rolloverDate.getTime()) / (24 * 60 * 60 * 1000);
					daysApart = daysApart / 14;
					if ((actualDate.getTime() - rolloverDate.getTime()) / (24 * 60 * 60 * 1000) % 14 > 0) {
						daysApart++;
					}
					occurrence = (int) daysApart;
				}



				if (method == 1006) {
					c = Calendar.getInstance();
					c.setTime(rolloverDate);
					c.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
					// The anchor moves to a month with the same parity as the fiscal first month.
					// Example: fiscal month index 0 and start month 3 give anchor month 2; an
					// anchor in month 2 and a period starting in month 8 give (7-2)/2 + 1 = 3
					// blocks.
					if ((c.get(Calendar.MONTH) % 2) != (ExpenseManager.firstMonthOfYear % 2)) {
						c.add(Calendar.MONTH, -1);
					}
					rolloverDate = c.getTime();
					c = Calendar.getInstance();
					c.setTime(sdf.parse(actualAdjustedDate[0]));
					c.add(Calendar.DAY_OF_MONTH, -1);
					actualDate = c.getTime();
					int month1 = c.get(Calendar.MONTH);
					int year1 = c.get(Calendar.YEAR);
					int day1 = c.get(Calendar.DATE);
					c.setTime(rolloverDate);
					int month2 = c.get(Calendar.MONTH);
					int year2 = c.get(Calendar.YEAR);
					int day2 = c.get(Calendar.DATE);

					// The total month difference is divided into two-month blocks.
					int numOfMonths = (((year1 - year2) * 12) + (month1 - month2)) / 2 + (day1>=day2?1:0);
					occurrence = numOfMonths;
				}

				if (method == 1007) {
					c = Calendar.getInstance();
					c.setTime(rolloverDate);
					c.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);

					// c1 starts at the fiscal start in the start's year and moves by up to four
					// quarters to the quarter start at or before c. That quarter start begins the
					// spending query, while the quarter count below is measured from c itself.
					Calendar c1 = (Calendar) c.clone();
					c1.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
					c1.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);

					if (c1.after(c)) {
						for(int j=0; j < 4; j++) {
							c1.add(Calendar.MONTH, -3);
							if (c1.before(c)) {
								break;
							}
						}
					}
					else if (c1.before(c)) {
						for(int j=0; j < 4; j++) {
							c1.add(Calendar.MONTH, 3);
							if (c1.after(c)) {
								c1.add(Calendar.MONTH, -3);
								break;
							}
						}
					}

					rolloverDate = c1.getTime();
					int month2 = c.get(Calendar.MONTH);
					int year2 = c.get(Calendar.YEAR);
					int day2 = c.get(Calendar.DATE);
					c = Calendar.getInstance();
					c.setTime(sdf.parse(actualAdjustedDate[0]));
					c.add(Calendar.DAY_OF_MONTH, -1);
					actualDate = c.getTime();
					int month1 = c.get(Calendar.MONTH);
					int year1 = c.get(Calendar.YEAR);
					int day1 = c.get(Calendar.DATE);
					// The total month difference is divided into quarters. For example, 12 - 1 = 11
					// gives 3 quarters.
					int numOfMonths = (((year1 - year2) * 12) + (month1 - month2)) / 3 + (day1>=day2?1:0);
					occurrence = numOfMonths;
				}

				if (method == 1008) {
					c = Calendar.getInstance();
					c.setTime(rolloverDate);

					// c1 is the fiscal start in the start's year, moved by up to two half-years
					// back, or one forward and back, to the half-year start at or before c. It
					// begins the spending query, while the count below uses c's own month and day.
					Calendar c1 = (Calendar) c.clone();
					c1.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
					c1.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);

					if (c1.after(c)) {
						c1.add(Calendar.MONTH, -6);
						if (c1.after(c)) {
							c1.add(Calendar.MONTH, -6);
						}
					}
					else if (c1.before(c)) {
						c1.add(Calendar.MONTH, 6);
						if (c1.after(c)) {
							c1.add(Calendar.MONTH, -6);
						}
					}

					rolloverDate = c1.getTime();
					int month2 = c.get(Calendar.MONTH);
					int year2 = c.get(Calendar.YEAR);
					int day2 = c.get(Calendar.DATE);
					c = Calendar.getInstance();
					c.setTime(sdf.parse(actualAdjustedDate[0]));
					c.add(Calendar.DAY_OF_MONTH, -1);
					actualDate = c.getTime();
					int month1 = c.get(Calendar.MONTH);
					int year1 = c.get(Calendar.YEAR);
					int day1 = c.get(Calendar.DATE);
					// The total month difference is divided into halves. For example, 7 / 6 = 1.
					int numOfMonths = (((year1 - year2) * 12) + (month1 - month2)) / 6 + (day1>=day2?1:0);
					occurrence = numOfMonths;
				}



				// Spending runs from the anchored start to the end of the day before the shown
				// period; the filters match retrieveExpensePerBudget except that a row without a
				// category is limited to category 'Income'.
				String whereClause = "expensed>=" + ExpenseUtil2.getStartDate(sdf.format(rolloverDate)) + " and expensed<=" + ExpenseUtil2.getEndDate(sdf.format(actualDate));

				String account = (String) row.get("account");
				String rolloverAmount = (String) row.get("originalAmount");
				if (account != null && !"".equals(account) && !"All".equalsIgnoreCase(account)) {
					whereClause = whereClause + " and account in (" + ExpenseUtil2.processStr(account) + ")";
				}
				// "All" expands to every account in ExpenseManager.myAccountNames.
				if ("All".equalsIgnoreCase(account)) {
					whereClause = whereClause + " and account in (" + ExpenseUtil2.processStr(ExpenseManager.myAccountNames) + ")";
				}
				String category = (String) row.get("category");
				if (category != null && !"".equals(category)) {
					// "All-1" keeps every category except Account Transfer; "All" adds no category
					// filter.
					if ("All-1".equalsIgnoreCase(category)) {
						whereClause = whereClause + " and category!='Account Transfer'";
					}
					if (!"All".equalsIgnoreCase(category) && !"All-1".equalsIgnoreCase(category)) {
	        			whereClause = whereClause + " and category in (" + ExpenseUtil2.processStr(category.trim()) + ")";
	        		}
				} else {
					whereClause = whereClause + " and category='Income'";
				}


				String subcategory = (String) row.get("subcategory");
				if (subcategory != null && !"".equals(subcategory) && !"All".equalsIgnoreCase(subcategory)) {
					whereClause = whereClause + " and subcategory in (" + ExpenseUtil2.processStr(subcategory.trim()) + ")";
				}

				String property2 = (String) row.get("property2");
				if (property2 != null && !"".equals(property2)) {
					whereClause = whereClause + " and payment_method in (" + ExpenseUtil2.processStr(property2.trim()) + ")";
				}

				String property3 = (String) row.get("property3");
				if (property3 != null && !"".equals(property3)) {
					whereClause = whereClause + " and expense_tag in (" + ExpenseUtil2.processStr(property3.trim()) + ")";
				}
				String ret = ExpenseUtil2.getExpenseTotal(mDbAdapter, whereClause, ExpenseManager.allRetrieveCurrencyRate).replaceAll(",", "");
				// Example: per-period amount 50, three earlier periods and 120 spent give 50 × 4 −
				// 120 = 80. A missing or non-numeric amount throws, and the row keeps its old
				// values.
				row.put("amount", "" + ExpenseUtil.addAmount((Double.valueOf(rolloverAmount)*(occurrence + 1))+"", "-" + ret));
				row.put("savedFromStart", ExpenseUtil.convertToCurrencyWithMinus(ret));
				localData.add(row);
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


    /**
     * Adds one spending total per row to response, in row order, and the exact filter used for
     * each row to whereClauseList, which is cleared first. response is not cleared, so callers
     * pass a new list. An exception stops the loop, leaving both lists covering only the rows
     * processed so far.
     */
    public static void retrieveExpensePerBudget(ExpenseDbAdapter dbAdapter, String whereClause, List<Map<String, String>> budgetData, List<String> response, List<String> whereClauseList) {
    Map<String, String> map = null;
    try {
    	if (whereClauseList != null) {
    		whereClauseList.clear();
    	}
    	String whereClause1 = whereClause;
    	// Removes the period clause's "AND category!='Account Transfer'" text, so only "All-1"
    	// rows add that exclusion back below.
    	if (whereClause != null && whereClause.indexOf("!='Account Transfer'") != -1) {
    		whereClause1 = whereClause.replace("AND category!='Account Transfer'", "");
    	}
    	for(int i=0; i < budgetData.size(); i++) {
    		map = budgetData.get(i);
        	String whereClauseLocal = whereClause1;
        	String account = map.get("account");
        	if( account != null && !"".equals(account) && !"All".equalsIgnoreCase(account) ) {
        		whereClauseLocal =whereClauseLocal + " and account in ("+ExpenseUtil2.processStr(account)+")";
        	}
        	if ("All".equalsIgnoreCase(account)) {
        		whereClauseLocal = whereClauseLocal + " and account in ("+ExpenseUtil2.processStr(ExpenseManager.myAccountNames)+")";
        	}

        	// A null or empty category adds no category filter here.
        	String category = (String) map.get("category");
        	if(category != null && !"".equals(category)) {
        		if ("All-1".equalsIgnoreCase(category)) {
        			whereClauseLocal = whereClauseLocal + " and category!='Account Transfer'";
        		}
        		if (!"All".equalsIgnoreCase(category) && !"All-1".equalsIgnoreCase(category)) {
        			whereClauseLocal = whereClauseLocal + " and category in ("+ExpenseUtil2.processStr(category.trim())+")";
        		}
        	}


        	String subcategory = (String) map.get("subcategory");
        	if(subcategory != null && !"".equals(subcategory)&& !"All".equalsIgnoreCase(subcategory)) {
				whereClauseLocal = whereClauseLocal + " and subcategory in ("+ExpenseUtil2.processStr(subcategory.trim())+")";
        	}

        	String property2 = (String) map.get("property2");
        	if (property2 != null && !"".equals(property2)) {
        		whereClauseLocal = whereClauseLocal + " and payment_method in ("+ExpenseUtil2.processStr(property2.trim())+")";
        	}

        	// Any "category!='Income'" text in the built clause is rewritten to "category!=''"
        	// before the tag condition is added.
        	String deleteWhereClause = whereClauseLocal.replace("category!='Income'", "category!=''");

			String property3 = (String) map.get("property3");
			if (property3 != null && !"".equals(property3)) {
				deleteWhereClause = deleteWhereClause + " and  ("+ExpenseUtil2.processLikeStr("expense_tag", property3)+")";
			}

        	// A currency rate is passed only when isMultipleAccounts is true for the row's
        	// account; the same clause is stored for the context menu so transactions and charts
        	// match this total.
        	response.add(ExpenseUtil2.retrieveBalance(dbAdapter, deleteWhereClause,ExpenseUtil2.isMultipleAccounts(account)?ExpenseManager.allRetrieveCurrencyRate:null));
        	if (whereClauseList != null) {
        		whereClauseList.add(deleteWhereClause);
        	}
    	}
    } catch (Exception e) {
    	e.printStackTrace();
    }
}
}
