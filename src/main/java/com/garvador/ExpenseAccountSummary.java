/*
 * Shows expense and income totals of one or more accounts, grouped by a column chosen in the
 * action bar list, with one swipeable page per date period. onCreate reads the account from the
 * intent and derives one whole-history period from the earliest and latest expense dates. It also
 * wires the radio buttons so each rebuilds the static dateList, sets NUM_ITEMS to its size and
 * then notifies MyAdapter. MyAdapter makes a SummaryFragment per position, and each fragment reads
 * the shared static state (summaryType, selectedId, dateList, mAccountDisplay, mCategory) to build
 * SQL where clauses for its list, totals row and pie chart. Because getItemPosition returns
 * POSITION_NONE, every change followed by notifyDataSetChanged rebuilds all pages from that state.
 */
package com.garvador;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.PieChart;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

	/**
	 * Most state is static so the nested static MyAdapter and SummaryFragment can read it; every
	 * instance of the activity shares those fields, which is why onCreate empties dateList before
	 * filling it.
	 */
	public class ExpenseAccountSummary extends AppCompatActivity {

	/** variable used for storing the account short names**/	
	private static String account = "Personal Expense";
	
	private TabLayout tabs;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	static ViewPager pager;

	/**
	 * Created late in onCreate; the radio and spinner listeners that call notifyDataSetChanged on
	 * it run only on user events, after it exists.
	 */
	MyAdapter mAdapter;
	/**
	 * Set to 0 by the weekly button, 2 by yearly, and 1 by all-records and monthly; passed on as
	 * "timeMode" to ExpenseAccountListOverview.
	 */
	static int timeMode = 1;
    /**
     * Position of the action bar list item, 0 to 12, in the order of summaryTypeArray. Fragments
     * branch on it: 6 adds the category filter, 7 and 8 drop account transfers, and 1 and 8 to 12
     * switch to income rows or income amounts.
     */
    static int selectedId = 0;

	/** variable used for setting time period string **/
	static String period = "Date Period:";

	/** request code used when starting the detail activities**/
	private static final int ACTIVITY_ACCOUNT = 0;
	/**
	 * Field initializers run during construction, so this holds the activity itself and serves
	 * wherever a Context is needed.
	 */
	private Context myApp = this;

    /**
     * Each map carries "fromDate" and "toDate" strings in ExpenseManager.dateFormat. The list
     * index equals the pager page position and the fragment's mNum, so the list must change
     * together with NUM_ITEMS.
     */
    static ArrayList<HashMap<String, String>> dateList = new ArrayList<HashMap<String, String>>();
    /**
     * When true, each row's amount is converted with ExpenseManager.allRetrieveCurrencyRate for
     * that row's account before summing. The account picker sets it, and each createItemList
     * recomputes it from the displayed accounts.
     */
    static boolean isMultipleAccounts = false;

    /**
     * Returned by MyAdapter.getCount. It is kept equal to dateList.size() before every
     * notifyDataSetChanged, because getPageTitle indexes dateList by page position.
     */
    static int NUM_ITEMS = 1;
	/**
	 * Shared by the activity and the fragments; createItemList replaces it with an adapter bound
	 * to the fragment's activity.
	 */
	static ExpenseDbAdapter mDbAdapter;

	/**Variables used for the time period information and associated funtions**/
	static final int FROM_DATE_DIALOG_ID = 0;
	/**
	 * Used both as showDialog ids and as values of SELECT_DATE_DIALOG_ID, which the single date
	 * listener switches on.
	 */
	static final int TO_DATE_DIALOG_ID = 1;

	/**
	 * Each button shows either its placeholder string (R.string.from_date or R.string.to_date) or
	 * a chosen date. Comparing the text with the placeholder is how the code tells whether a
	 * custom range is complete.
	 */
	private Button fromDate;
	private Button toDate;
	private RadioButton rdAll, rdWeekly, rdMonthly, rdYearly;

    /**
     * Column name used for grouping, ordering and drill-down. The exception is "Income", which
     * groups income rows by subcategory.
     */
    private static String summaryType = "category";
    static ActionBar actionBar;
    private static Spinner mSummaryTypeSpinner;

    /**
     * Remembers which date dialog was created or prepared last, so mDateSetListener knows which
     * button to fill.
     */
    int SELECT_DATE_DIALOG_ID = 0;

	/**
	 * Comma-separated account names. Fragments read this text to build every "account in (...)"
	 * clause, so the text, not the account field, decides what is summed.
	 */
	private static TextView mAccountDisplay;
	/**
	 * Comma-separated category filter, applied only while selectedId is 6.
	 */
	private static TextView mCategory;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read first so the segmented control tint can be chosen at the end of onCreate.
		int themeColor = getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE).getInt("THEME_COLOR",0);
        ExpenseUtil2.setThemeActionBarTabPage(this);
        Resources res = myApp.getResources();
        
		mDbAdapter = new ExpenseDbAdapter(this);
		// A missing or empty extra falls back to the default account below.
		account = getIntent().getStringExtra("account");

		if (account == null || "".equals(account)) {
			account = "Personal Expense";
		}

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.expense_account_summary);
        mAccountDisplay = (TextView) findViewById(R.id.expenseAccount);
        mAccountDisplay.setText(account);

        /* Account selection (single/multiple accounts) */
        RelativeLayout editAccount = (RelativeLayout) findViewById(R.id.accountLayout);
        // Comma-separated account names, with "Personal Expense" as the default value.
        final String myAccountNames = ExpenseUtil2.getValue(myApp, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");

        // For "All" the display lists every account name, so the fragments' in-clause covers them
        // all.
        if ("All".equals(account)) {
            mAccountDisplay.setText(myAccountNames);
        }
        editAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The names are split on each click, so the picker always offers the list read in
                // onCreate.
                String[] choiceAccountArray = myAccountNames.split(",");
                select(choiceAccountArray, mAccountDisplay);
            }
        });
        
        final RelativeLayout editCategory = (RelativeLayout) findViewById(R.id.categoryLayout);
        mCategory = (TextView) findViewById(R.id.category);
        editCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Category choices come only from the accounts currently displayed, so picking
            	// fewer accounts first narrows this list.
            	String whereClause = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ")";
                List<String> ColumnItems = ExpenseUtil2.getColumnItems(mDbAdapter, whereClause, "category");
            	String[] items = ColumnItems.toArray(new String[ColumnItems.size()]);
                select(items, mCategory);
            }
        });

		// Pick date range
        final HashMap<String, String> map = new HashMap<String, String>();
        // Fills map with "fromDate" from the earliest expense and "toDate" from the later of the
        // latest expense and today. Errors there leave keys missing, which keeps dateList empty
        // and NUM_ITEMS at 0.
        retrieveBeginEndDate(mDbAdapter, map);
        // dateList is static and may still hold periods from an earlier instance, so it is emptied
        // first.
        ExpenseAccountSummary.dateList.clear();
        // The radio listeners keep using this same map object: the all-records button re-adds it,
        // and a custom range overwrites its keys.
        if (map.get("fromDate") != null && map.get("toDate") != null) {
            ExpenseAccountSummary.dateList.add(map);
        }
        /** set time period value**/
        NUM_ITEMS = ExpenseAccountSummary.dateList.size();

        fromDate = (Button) findViewById(R.id.fromDate);
        toDate = (Button) findViewById(R.id.toDate);

        final LinearLayout dateLayout = (LinearLayout)findViewById(R.id.dateLayout);

        final TextView toSym = (TextView) findViewById(R.id.toSym);
        final TextView dateRange = (TextView) findViewById(R.id.dateRange);
        // The link's own text acts as its state: while it reads R.string.hide, the date buttons
        // are visible.
        dateRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = dateRange.getText().toString();
                if (title.equals(getResources().getString(R.string.hide))) {
                    dateRange.setText(getResources().getString(R.string.select_date_range));
                    fromDate.setVisibility(View.GONE);
                    toDate.setVisibility(View.GONE);
                    toSym.setVisibility(View.GONE);
                } else {
                    dateRange.setText(getResources().getString(R.string.hide));
                    fromDate.setVisibility(View.VISIBLE);
                    toDate.setVisibility(View.VISIBLE);
                    toSym.setVisibility(View.VISIBLE);
                    // May load a saved range and append it as an extra page when both buttons
                    // still show placeholders.
                    setDefaultDate();
                    if (rdAll.isChecked()) {
                        if (!"".equals(fromDate.getText().toString())) period = getResources().getString(R.string.date) + ": ";
                    }
                }
            }
        });

        fromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showDialog reuses the dialog built by onCreateDialog for this id and calls
                // onPrepareDialog before each show.
                showDialog(FROM_DATE_DIALOG_ID);
            }
        });

        toDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(TO_DATE_DIALOG_ID);
            }
        });

        rdAll = (RadioButton) findViewById(R.id.rdAll);
        rdWeekly = (RadioButton) findViewById(R.id.rdWeekly);
        rdMonthly = (RadioButton) findViewById(R.id.rdMonthly);
        rdYearly = (RadioButton) findViewById(R.id.rdYearly);

        rdAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the whole-history page. When the range buttons are shown and both hold
                // dates, the custom range replaces it instead, and those dates are written into
                // the shared map, so later weekly, monthly and yearly lists start from them too.
                dateList.clear();
                if (map.get("fromDate") != null && map.get("toDate") != null) {
                    dateList.add(map);
                }

                if (dateRange.getText().toString().equals(getResources().getString(R.string.hide))) {
                    if (!getResources().getString(R.string.to_date).equals(toDate.getText().toString()) && !getResources().getString(R.string.from_date).equals(fromDate.getText().toString())) {
                        dateList.clear();
                        map.put("fromDate", fromDate.getText().toString());
                        map.put("toDate", toDate.getText().toString());
                        if (map.get("fromDate") != null && map.get("toDate") != null) {
                            dateList.add(map);
                        }
                    }
                }

                // NUM_ITEMS must match dateList before the adapter is told to rebuild.
                NUM_ITEMS = ExpenseAccountSummary.dateList.size();
                mAdapter.notifyDataSetChanged();

                dateLayout.setVisibility(View.VISIBLE);
                timeMode = 1;
                period = getResources().getString(R.string.date);

            }
        });

        rdWeekly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rebuilds the pages as weeks covering the map's range, limited to the last five
                // years.
                dateList.clear();
                getWeekList(map, dateList);

                NUM_ITEMS = ExpenseAccountSummary.dateList.size();
                mAdapter.notifyDataSetChanged();

                // The text before the first space is matched against each page's fromDate. The tab
                // is selected after a 100 ms delay so TabLayout has rebuilt its tabs from the new
                // count.
                String title = ExpenseUtil.getWeekPeriod(0);
                selectTabAt(getCurrentIndxe(title, dateList), 100);

                // The custom range controls apply only to the all-records mode.
                dateLayout.setVisibility(View.GONE);

                timeMode = 0;
                period = getString(R.string.weekly);

            }
        });

        rdMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only OutOfMemoryError is caught here; a failure keeps whatever months were
                // already added.
                try {

                    dateList.clear();
                    // Months cover the map's range, limited to the last ten years.
                    getMonthList(map, dateList);

                    NUM_ITEMS = ExpenseAccountSummary.dateList.size();
                    mAdapter.notifyDataSetChanged();

                    String title = ExpenseUtil.getMonthPeriod(0);
                    selectTabAt(getCurrentIndxe(title, dateList), 100);

                    dateLayout.setVisibility(View.GONE);

                    // Monthly shares timeMode 1 with the all-records mode.
                    timeMode = 1;
                    period = getString(R.string.monthly);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        });

        rdYearly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dateList.clear();
                // Years have no age limit, unlike weeks and months, and start from the year start
                // on or before fromDate.
                getYearList(map, dateList);

                NUM_ITEMS = ExpenseAccountSummary.dateList.size();
                mAdapter.notifyDataSetChanged();

                String title = ExpenseUtil.getYear(0);
                selectTabAt(getCurrentIndxe(title, dateList), 100);

                dateLayout.setVisibility(View.GONE);

                timeMode = 2;
                period = getString(R.string.yearly);
            }
        });

        // setChecked does not fire the OnClickListener, so the chosen button only appears checked,
        // and dateList keeps the single whole-history page built above.
        int tabId = getIntent().getIntExtra("tabId", 0);
        if (tabId == 0) rdAll.setChecked(true);
        if (tabId == 1) rdWeekly.setChecked(true);
        if (tabId == 2) rdMonthly.setChecked(true);
        if (tabId == 3) rdYearly.setChecked(true);

        // These labels fill both the spinner and the action bar list; their positions 0 to 12 map
        // to summaryType in the two if chains below.
        String expense_category = res.getString(R.string.category);

        String income = res.getString(R.string.income);
        String payee_payer = res.getString(R.string.payee_payer);
        String payment_method = res.getString(R.string.payment_method);
        String status = res.getString(R.string.status);
        String tag_expense = res.getString(R.string.tag) + " - " + res.getString(R.string.expense);

        String subcategory = res.getString(R.string.subcategory);
        String category = res.getString(R.string.category_no_transfer);
        String income_category = res.getString(R.string.income_no_transfer);

        String tag_income = res.getString(R.string.tag) + " - " + res.getString(R.string.income);
        String payer_income = res.getString(R.string.payer) + " - " + res.getString(R.string.income);
        String status_income = res.getString(R.string.status) + " - " + res.getString(R.string.income);
        String payment_method_income = res.getString(R.string.payment_method) + " - " + res.getString(R.string.income);

        // Thirteen entries. Positions 7 to 12 reuse the columns of earlier positions and differ
        // only by the filters the fragments derive from selectedId.
        String [] summaryTypeArray = new String [] { expense_category, income, payee_payer, payment_method,  status, tag_expense,
                subcategory, category , income_category, tag_income,
                payer_income, status_income, payment_method_income };
        final List<String> alSummaryType = new ArrayList<String>(Arrays.asList(summaryTypeArray));

        ArrayAdapter<String> summaryTypeDataAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, alSummaryType);
        summaryTypeDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSummaryTypeSpinner = (Spinner) findViewById(R.id.summarySpinner);
        mSummaryTypeSpinner.setAdapter(summaryTypeDataAdapter);

        // Unlike the action bar callback, this listener leaves selectedId unchanged, so the
        // filters keyed on it stay as they were.
        mSummaryTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Positions 7 to 12 map to the same columns as earlier positions; the difference
                // lies only in selectedId.
                if (mSummaryTypeSpinner.getSelectedItemPosition() == 0) {
                    summaryType = "category";
                } else if (mSummaryTypeSpinner.getSelectedItemPosition() == 1) {
                    summaryType = "Income";
                } else if (mSummaryTypeSpinner.getSelectedItemPosition() == 2) {
                    summaryType = "property";
                } else if (mSummaryTypeSpinner.getSelectedItemPosition() == 3) {
                    summaryType = "payment_method";
                } else if (mSummaryTypeSpinner.getSelectedItemPosition() == 4) {
                    summaryType = "status";
                } else if (mSummaryTypeSpinner.getSelectedItemPosition() == 5) {
                    summaryType = "expense_tag";
                } else if (mSummaryTypeSpinner.getSelectedItemPosition() == 6) {
                    summaryType = "subcategory";
                } else if (mSummaryTypeSpinner.getSelectedItemPosition() == 7) {
                    summaryType = "category";
                } else if (mSummaryTypeSpinner.getSelectedItemPosition() == 8) {
                    summaryType = "Income";
                } else if (mSummaryTypeSpinner.getSelectedItemPosition() == 9) {
                    summaryType = "expense_tag";
                } else if (mSummaryTypeSpinner.getSelectedItemPosition() == 10) {
                    summaryType = "property";
                } else if (mSummaryTypeSpinner.getSelectedItemPosition() == 11) {
                    summaryType = "status";
                } else if (mSummaryTypeSpinner.getSelectedItemPosition() == 12) {
                    summaryType = "payment_method";
                }
                // POSITION_NONE makes every page rebuild with the new summaryType.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Adapter returning a summary fragment for each date period
        mAdapter = new MyAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(mAdapter);

        // Give the TabLayout the ViewPager
        tabs = (TabLayout) findViewById(R.id.tabs);
        // Tab labels come from MyAdapter.getPageTitle, one per dateList entry.
        tabs.setupWithViewPager(pager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ExpenseUtil2.getAccentColor(this));
        AppBarLayout appbar = (AppBarLayout) findViewById(R.id.appbar);
        appbar.setBackgroundColor(ExpenseUtil2.getAccentColor(this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A second adapter over the same labels, used for the action bar list navigation.
        ArrayAdapter<String> list = new ArrayAdapter<String>(this, R.layout.simple_spinner_actionbar_item, alSummaryType);
        list.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        ActionBar.OnNavigationListener callback = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // The category picker is hidden for every type except subcategory.
                editCategory.setVisibility(View.GONE);
                // Stored before notifyDataSetChanged, because fragments read selectedId while
                // rebuilding.
                selectedId = itemPosition;
            	if (itemPosition == 0) {
                    summaryType = "category";
                } else if (itemPosition == 1) {
                    summaryType = "Income";
                } else if (itemPosition == 2) {
                    summaryType = "property";
                } else if (itemPosition == 3) {
                    summaryType = "payment_method";
                } else if (itemPosition == 4) {
                    summaryType = "status";
                } else if (itemPosition == 5) {
                    summaryType = "expense_tag";
                } else if (itemPosition == 6) {
                    summaryType = "subcategory";
                    // Only the subcategory view shows the category picker, whose text calcTotal
                    // and createItemList add as a filter.
                    editCategory.setVisibility(View.VISIBLE);
                } else if (itemPosition == 7) {
                    summaryType = "category";
                } else if (itemPosition == 8) {
                    summaryType = "Income";
                } else if (itemPosition == 9) {
                    summaryType = "expense_tag";
                } else if (itemPosition == 10) {
                    summaryType = "property";
                } else if (itemPosition == 11) {
                    summaryType = "status";
                } else if (itemPosition == 12) {
                    summaryType = "payment_method";
                }
                mAdapter.notifyDataSetChanged();
            	return true;
            }
        };

        // Enable dropdown list navigation in the action bar
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setListNavigationCallbacks(list, callback);
        // Because selectedId is static, the list opens on the type chosen during the last use of
        // this screen.
        getSupportActionBar().setSelectedNavigationItem(selectedId);
        actionBar = getSupportActionBar();

		// Overrides any value the date range link set before this point.
		period = getResources().getString(R.string.date);

        SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.rdGroup);

        // The tint depends on the saved theme index: 1 or above 3 get one value, the rest the
        // other.
        if (themeColor == 1 || themeColor > 3) {
            segmented.setTintColor(-14816842);
        } else {
            segmented.setTintColor(-16738680);
        }
        // May show the help overlay, as decided by the stored version code.
        showOverLay(myApp);
    }
	
	/**
	 * Posts the selection to a Handler on the calling thread's looper after mills milliseconds. An
	 * index of -1, or one with no tab, is ignored; for example an empty dateList gives size 0
	 * minus 1, which is -1.
	 */
	public void selectTabAt(final int tabIndex, int mills) {
	    final Handler handler = new Handler(); 
	    handler.postDelayed(new Runnable() { 
	         @Override 
	         public void run() { 
                    if (tabs != null && tabIndex != -1 && tabs.getTabAt(tabIndex) != null) {
                        tabs.getTabAt(tabIndex).select();
                    }
	         } 
	    }, mills);
	}
	
	/**
	 * Shows a multi-choice dialog over items, prechecking those already listed in tv, and OK
	 * writes the checked items back to tv as a comma-separated list in item order. Example: items
	 * A, B, C with tv "C,A" precheck A and C, and OK after also checking B writes "A,B,C".
	 */
	private void select(final String[] items, final TextView tv){
	    final int len = items.length;
	    final boolean[] defaultItems = new boolean[len];

        String checkedItem = tv.getText().toString();
        if (checkedItem != null && !"".equals(checkedItem)) {
            List<String> chkItems = new ArrayList<String>(Arrays.asList(items));
            String[] splitedArray = checkedItem.split(",");
            for (int i = 0 ; i < splitedArray.length; i ++) {
                int chkIndex = chkItems.indexOf(splitedArray[i]);
                // Names in tv that are not among items are skipped.
                if (chkIndex < len && chkIndex != -1) defaultItems[chkIndex] = true; //Set default value
            }
        }

	    new AlertDialog.Builder(this)
				.setTitle(R.string.please_select)
				.setMultiChoiceItems(items, defaultItems, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Each toggle is written into the same array the OK handler reads.
                        defaultItems[which] = isChecked;
                    }
                })

				.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Builds the list in item order, with no comma before the first
                                // item; nothing checked gives "".
                                String _categories = "";
                                for(int i=0; i<defaultItems.length; i++){
                                    if(defaultItems[i]==true){
                                        if ("".equals(_categories)) {
                                            _categories = items[i];
                                        } else {
                                            _categories = _categories + "," + items[i];
                                        }
                                    }
                                }
                                tv.setText(_categories);
                                // The account becomes "All" when every item is chosen, and more
                                // than one choice marks the view as multi-account. This only runs
                                // for the account picker, so the category picker leaves the
                                // account state alone.
                                if (tv == mAccountDisplay) {
                                    account = _categories;
                                    // Example: three accounts all checked give "A,B,C", which
                                    // splits into 3 parts, equal to items.length, so account
                                    // becomes "All". An empty choice splits into one part, so
                                    // isMultipleAccounts becomes false.
                                    if (_categories != null && _categories.split(",").length == items.length) account = "All";
                                    if (_categories != null && _categories.split(",").length > 1) {
                                        isMultipleAccounts = true;
                                    } else isMultipleAccounts = false;
                                }
                                // Rebuilds all pages so they read the new text of tv.
                                mAdapter.notifyDataSetChanged();
                            }
                        })

                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface arg0, int arg1) {
                            }
                        })

                .setNeutralButton(R.string.select_all, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (items.length > 0) {
                            // Sets only the text; account and isMultipleAccounts keep their
                            // values, and fragments recompute isMultipleAccounts from the text
                            // when they load.
                            tv.setText(Util.arrayToString(items, ","));
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .show();
	}	
	
	/**
	 * method used for retrieving the first and last expense date
	 * of all the records into the map, used for building the tabs
	 * @param map
	 */
	public static void retrieveBeginEndDate(ExpenseDbAdapter db, HashMap<String, String> map) {

		// Any exception is printed and swallowed, leaving map with whatever keys were already put.
		try {
			
			// Opens the database only when it is closed; it is closed again at the end either way.
			if (!db.isDbOpen()) {
				db.open();
			}
			
		    // Rows come in ascending expensed order, so the first nonzero value is the earliest
		    // date and the last row holds the latest.
		    Cursor mCursor = db.fetchColumnFromExpenseTable("expensed", null, "expensed ASC");
		    
		    String strdate = "";

		    if (mCursor != null) {
		    	
		        if (mCursor.moveToFirst()) {
		        	
		        	int columnIndex;
		        	
		            columnIndex = mCursor.getColumnIndex("expensed"); 
		            int count = 0;
		            do {
		            	// Zero values are skipped; continue in a do-while still evaluates
		            	// moveToNext, so the scan moves one row.
		            	if (mCursor.getLong(columnIndex) == 0) {
		            		continue;
		            	}
		            	strdate = ExpenseUtil.covertDateLongToStr(mCursor.getLong(columnIndex), ExpenseManager.dateFormat);
		            	// Only the first nonzero date becomes fromDate.
		            	if (count == 0) {
		            		map.put("fromDate", strdate);
		            	}
		            	count ++;
		            	// After the first useful row, the cursor jumps to the second-to-last row,
		            	// so the next moveToNext lands on the last one and leaves strdate as the
		            	// latest date. Example: with 100 rows, row 0 is used, the cursor moves to
		            	// 98 and steps to 99, which sets strdate, and the loop ends.
		            	if (mCursor.getPosition() < mCursor.getCount()-2) mCursor.moveToPosition(mCursor.getCount()-2);
		            } while (mCursor.moveToNext());
		        }
		    }
		    
		    DateFormat df = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US); 
		    Date d = new Date();
		    Date date2 = d;
		    // With no dated rows, strdate stays "" and date2 stays the current time.
		    if (strdate != null && !"".equals(strdate)) {
		        date2 = df.parse(strdate);
		    }

		    d = new Date();
		    // When every expense lies in the past, toDate becomes today, so the range reaches the
		    // current period.
		    if (d.after(date2)) {
		    	strdate = df.format(d);
		    }
		    
		    // With no dated rows fromDate is never put, so onCreate adds no page.
		    map.put("toDate", strdate);		    
		    
		    if (mCursor != null) {
		    	mCursor.close();
		    }

		    db.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * method used for retrieving the year list for all time mode
	 * based on the begin date and end date
	 * @param map
	 * @param alTimePeriod
	 */
	public static void getYearList(HashMap<String, String> map, ArrayList<HashMap<String, String>> alTimePeriod) {
		
		// A parse error or missing key is swallowed, leaving alTimePeriod with the periods added
		// so far.
		try {
			
			String fromDateStr = map.get("fromDate");
			String toDateStr = map.get("toDate");
			
			// Parses with the same pattern retrieveBeginEndDate used to format the dates.
			DateFormat df = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US); 
			Date fromDate = df.parse(fromDateStr);
			Calendar c1 = Calendar.getInstance(); 
			c1.setTime(fromDate);
			// When fromDate falls before the year start in its calendar year, the period holding
			// it began in the previous year.
			c1.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
			// Example: with the year starting at month index 3, day 1, and fromDate in month index
			// 1 of year Y, the candidate start (month 3 of Y) lies after fromDate, so the start
			// moves to month 3 of Y-1.
			c1.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
			if (c1.getTime().after(fromDate)) {
				c1.add(Calendar.YEAR, -1);
			}
			
			Date toDate = df.parse(toDateStr);

			// Each pass re-anchors month and day, emits a period ending one day before the next
			// year start, then moves to that start. The loop stops once a start passes toDate, so
			// the last period contains toDate, and at least one period is added once both dates
			// parse.
			do {
				map = new HashMap<String, String>(); 
				
			    c1.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
				c1.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
			    map.put("fromDate", df.format(c1.getTime()));
			    
			    c1.add(Calendar.YEAR, 1);
			    c1.add(Calendar.DATE, -1);
			    
				map.put("toDate", df.format(c1.getTime()));
				
				alTimePeriod.add(map);
				
				// c1 now holds the next period's start, which the break test compares with toDate.
				c1.add(Calendar.DATE, 1);
				
				if (c1.getTime().after(toDate)) {
					break;
				}
			} while (true);
			
		} catch (Exception e) {
		}
	}	
	
	/**
	 * method used for setting the weeks list between the begin date
	 * (at most 5 years back) and the end date
	 * @param map
	 * @param alTimePeriod
	 */
	public static void getWeekList(HashMap<String, String> map, ArrayList<HashMap<String, String>> alTimePeriod) {
		
		// Exceptions, such as a missing key in map, are swallowed, leaving the weeks added so far.
		try {

            String fromDateStr = map.get("fromDate");

            Calendar startDate = Calendar.getInstance();
            // Limits the list to weeks starting no earlier than five years before now; expenses
            // from eight years ago still give about 260 weekly pages.
            startDate.add(Calendar.YEAR, -5);
            if (startDate.getTimeInMillis() > ExpenseUtil.covertDateStrTolong(fromDateStr, ExpenseManager.dateFormat, Locale.US)) {
                fromDateStr = ExpenseUtil.covertDateLongToStr(startDate.getTimeInMillis(), ExpenseManager.dateFormat);
            }
            String toDateStr = map.get("toDate");

            DateFormat df = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
			Date fromDate = df.parse(fromDateStr);
			Calendar c1 = Calendar.getInstance(); 
			c1.setTime(fromDate);

			Date toDate = df.parse(toDateStr);
			do {
				map = new HashMap<String, String>(); 
				
			    // Moves c1 to the configured weekday within its current calendar week before
			    // recording the start, so every period begins on that weekday.
			    c1.set(Calendar.DAY_OF_WEEK, ExpenseManager.firstDayOfWeek);
			    map.put("fromDate", df.format(c1.getTime()));
			    
			    // Adding 6 days gives a 7-day period; adding 1 more day below reaches the next
			    // start.
			    c1.add(Calendar.DATE, 6);
				map.put("toDate", df.format(c1.getTime()));
				
				alTimePeriod.add(map);
				c1.add(Calendar.DATE, 1);
				if (c1.getTime().after(toDate)) break;
			} while (true);

		} catch (Exception e) {
		}
	}

	
	/**
	 * method used for setting the months list between the begin date
	 * (at most 10 years back) and the end date
	 * @param map
	 * @param alTimePeriod
	 */
	public static void getMonthList(HashMap<String, String> map, ArrayList<HashMap<String, String>> alTimePeriod) {
		
		try {
            String fromDateStr = map.get("fromDate");

            Calendar startDate = Calendar.getInstance();
            // Limits months to those within ten years of now, about 120 pages.
            startDate.add(Calendar.YEAR, -10);
            if (startDate.getTimeInMillis() > ExpenseUtil.covertDateStrTolong(fromDateStr, ExpenseManager.dateFormat, Locale.US)) {
                fromDateStr = ExpenseUtil.covertDateLongToStr(startDate.getTimeInMillis(), ExpenseManager.dateFormat);
            }
            String toDateStr = map.get("toDate");

            DateFormat df = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
			Date fromDate = df.parse(fromDateStr);
			Calendar c1 = Calendar.getInstance(); 
			c1.setTime(fromDate);
			// With a start day after the 1st, the period holding fromDate can begin in the
			// previous month. Example: start day 15 and fromDate on the 10th give a first period
			// from the 15th of the previous month to the 14th of fromDate's month.
			if (ExpenseManager.firstDayOfMonth > 1) {
				c1.add(Calendar.MONTH, -1);
			}
			
			Date toDate = df.parse(toDateStr);
			do {
				map = new HashMap<String, String>(); 
			    // Re-anchoring the day on each pass keeps every period on the configured start day
			    // after the month arithmetic.
			    c1.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
			    map.put("fromDate", df.format(c1.getTime()));
			    
			    c1.add(Calendar.MONTH, 1);
			    c1.add(Calendar.DATE, -1);
			    
				map.put("toDate", df.format(c1.getTime()));
				
				alTimePeriod.add(map);
				c1.add(Calendar.DATE, 1);
				if (c1.getTime().after(toDate)) break;
			} while (true);
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * method used for retrieving the current index
	 * @param currentDate
	 * @param alTimePeriod
	 * @return
	 */
	public static int getCurrentIndxe(String currentDate, ArrayList<HashMap<String, String>> alTimePeriod) {
		
		// currentDate must contain a space, and the text before the first one is the period start;
		// without a space, substring throws. Returns the first page whose fromDate equals that
		// text, or 0 when none does.
		String fromDate = currentDate.substring(0, currentDate.indexOf(" "));
		for (int i = 0; i < alTimePeriod.size(); i ++) {
			HashMap<String, String> map = alTimePeriod.get(i);
			if (fromDate != null && fromDate.equals(map.get("fromDate"))) {
				return i;
			}
		}
		
		return 0;
	}
	
	 /**
	   * method used for preparing data for caller's list view
	   **/
	public static void retrieveExpenseIncomeItem(ExpenseDbAdapter db, String whereClause, List<Map<String, Object>> al,
                                                 String type, String orderBy, final boolean isMultipleAccounts) {
		// Groups the rows matched by whereClause into one map per key, with formatted "expense"
		// and "income" totals, and appends them to al in first-seen order, which follows orderBy.
		// The key is the subcategory for "Income", "category:subcategory" for "subcategory", and
		// the value of the type column otherwise.
		db.open();
		// After the loop this holds the account of the last row read, which every output map
		// receives.
		String tmpAccount = "";
		
		Cursor c = db.fetchExpense(whereClause, orderBy);

  		// expMap and incMap hold running totals as strings keyed like lsKey; lsKey keeps the key
  		// order without duplicates.
  		Map<String, String> expMap = new HashMap<String, String>();
  		Map<String, String> incMap = new HashMap<String, String>();
  		List<String> lsKey = new ArrayList<String>();

  		if (c != null && c.moveToFirst()) {

            int account_index = c.getColumnIndex("account");
            int amount_index = c.getColumnIndex("amount");
            int category_index = c.getColumnIndex("category");
            int subcategory_index = c.getColumnIndex("subcategory");
            // For "Income" the keys come from subcategory below, so the category column is read in
            // place of an "Income" column.
            int expense_index = c.getColumnIndex(type);
            if ("Income".equalsIgnoreCase(type)) {
                expense_index = c.getColumnIndex("category");
            }

            do {

                tmpAccount = c.getString(account_index);
                String amount = c.getString(amount_index);
                // With several accounts, each amount is converted with its own account's rate
                // before summing.
                if (ExpenseManager.allRetrieveCurrencyRate != null && isMultipleAccounts) {
                    String currencyRate = ExpenseManager.allRetrieveCurrencyRate.get(tmpAccount);
                    amount = ExpenseUtil2.applyRate(amount, currencyRate);
                }

                String category = c.getString(category_index);
                String subcategory = c.getString(subcategory_index);

                String payee = c.getString(expense_index);
                payee = Util.strUtil(payee);

                if ("Income".equalsIgnoreCase(type)) {
                    if (!lsKey.contains(subcategory)) {
                        lsKey.add(subcategory);
                    }
                } else if (type.equalsIgnoreCase("subcategory")) {
                    if (!lsKey.contains(category + ":" + subcategory)) {
                        lsKey.add(category + ":" + subcategory);
                    }
                } else {
                    if (!lsKey.contains(payee)) {
                        lsKey.add(payee);
                    }
                }

                // Income rows go to incMap, keyed by subcategory for the category-like types or by
                // the type column's value for tag, property, status and payment method. All other
                // rows go to expMap.
                if ("Income".equalsIgnoreCase(category) && !type.equalsIgnoreCase("expense_tag") && !type.equalsIgnoreCase("property")
                        && !type.equalsIgnoreCase("status") && !type.equalsIgnoreCase("payment_method")) {
                    if (incMap.get(subcategory) == null) {
                        incMap.put(subcategory, Util.strUtil(amount));
                    } else {
                        // addAmount returns a double, which is stored back as text. Example: rows
                        // Food 10 and Food 5 leave "15.0" under Food.
                        double preAmount = ExpenseUtil.addAmount(incMap.get(subcategory), amount);
                        incMap.put(subcategory, preAmount + "");
                    }
                } else if ("Income".equalsIgnoreCase(category) && (type.equalsIgnoreCase("expense_tag") || type.equalsIgnoreCase("property") ||
                        type.equalsIgnoreCase("status") || type.equalsIgnoreCase("payment_method"))) {
                    if (incMap.get(payee) == null) {
                        incMap.put(payee, Util.strUtil(amount));
                    } else {
                        double preAmount = ExpenseUtil.addAmount(incMap.get(payee), amount);
                        incMap.put(payee, preAmount + "");
                    }
                } else {
                    if (type.equalsIgnoreCase("subcategory")) {
                        if (expMap.get(category + ":" + subcategory) == null) {
                            expMap.put(category + ":" + subcategory, Util.strUtil(amount));
                        } else {
                            double preAmount = ExpenseUtil.addAmount(expMap.get(category + ":" + subcategory), amount);
                            expMap.put(category + ":" + subcategory, preAmount + "");
                        }
                    } else {
                        if (expMap.get(payee) == null) {
                            expMap.put(payee, Util.strUtil(amount));
                        } else {
                            double preAmount = ExpenseUtil.addAmount(expMap.get(payee), amount);
                            expMap.put(payee, preAmount + "");
                        }
                    }
                }

			} while (c.moveToNext());
		}
  		
  		// A key can have an expense, an income or both; a missing side becomes "" and is left
  		// unformatted.
  		for (int i = 0; i < lsKey.size(); i ++) {
            String tmpMain = lsKey.get(i);
			Map<String, Object> tmpMap = new HashMap<String, Object>();
			
			String payee = ExpenseUtil.utlStr(expMap.get(tmpMain));
			String income = ExpenseUtil.utlStr(incMap.get(tmpMain));
			
			tmpMap.put("name", tmpMain); 
            tmpMap.put("account", tmpAccount);
            String convertAmount = "".equals(payee) ? "" : ExpenseUtil.convertToCurrencyWithMinus(payee);
            String convertIncome = "".equals(income) ? "" : ExpenseUtil.convertToCurrency(income);
            tmpMap.put("expense", convertAmount);
            tmpMap.put("income", convertIncome);

			al.add(tmpMap);
		} 

        // The cursor is closed only after the totals are built, and the database is closed after
        // it.
        if (c != null) {
            c.close();
        }
		db.close();

	}
	
	/**
	 * Serves one SummaryFragment per dateList entry; all pages read the same static filters and
	 * differ only by position.
	 */
	public static class MyAdapter extends FragmentPagerAdapter {
		 public MyAdapter(FragmentManager fm) {
		     super(fm);
		 }

		 @Override
		 public int getCount() {
			 // Reads NUM_ITEMS rather than dateList.size(), so the two must be updated together.
			 return NUM_ITEMS;
		 }

	 	@Override
	    public Fragment getItem(int position) {
		 	return SummaryFragment.newInstance(position);
	    }

	 	@Override
	    public CharSequence getPageTitle(int position) {
	        // Generate title based on item position
	        return Util.strUtil((String) dateList.get(position).get("fromDate") + " - " + 
        			dateList.get(position).get("toDate"));
	    }
	 	  
        @Override
        public int getItemPosition(Object obj) {
            // POSITION_NONE makes ViewPager drop and recreate every page on notifyDataSetChanged,
            // so filter and period changes reach pages already shown.
            return POSITION_NONE;
        }
	}

    /**
     * A fragment that shows the summary list, totals and chart of one date period.
     */
    public static class SummaryFragment extends Fragment {
        private static final int EMAIL_ID = 0;
        private static final int SORT_ID = 3;
        private static final int SUMMARYT_NEW_ID = 2;
        private static final int SUMMARYT_TIME_ID = 1;

        /**
         * Page index into dateList, which selects this page's date bounds.
         */
        int mNum;
        private ListView listview;
        ColorCategoryIconSimpleAdapter adapter;

        /**
         * Name-sorted copy used by the sort menu item.
         */
        List<Map<String, Object>> myDataAlphabetically;
        /**
         * Rows shown in the list; the same list object is handed to the adapter, so in-place
         * changes show after notifyDataSetChanged.
         */
        List<Map<String, Object>> myData;

        private TextView expenseValue;
        private TextView incomeValue;
        private TextView balanceValue;
        private TextView balanceLabel;

        /**
         * Create a new instance of SummaryFragment, providing "num"
         * as an argument.
         */
        static SummaryFragment newInstance(int num) {
            SummaryFragment f = new SummaryFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            // The page index travels in the arguments Bundle, which the framework keeps when it
            // recreates the fragment.
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        /**
         * When creating, retrieve this instance's number from its arguments.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the page index defaults to 1.
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
            // Each page adds the options menu items below.
            setHasOptionsMenu(true);
        }

        /**
         * Builds the summary list, the totals row and the chart of this period.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated without a parent; ViewPager attaches the returned view itself.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.listview_summary, null);
            listview = (ListView) v.findViewById(R.id.listview);
            // Needs listview set above, and must run before createCategoryChart, which reads
            // myData.
            createItemList(ExpenseAccountSummary.summaryType, mNum);

            //Summary row
            expenseValue = (TextView) v.findViewById(R.id.expenseTotal);
            incomeValue = (TextView) v.findViewById(R.id.incomeTotal);
            balanceValue = (TextView) v.findViewById(R.id.balanceTotal);
            balanceLabel = (TextView) v.findViewById(R.id.balanceLabel);
            // Must run before createCategoryChart, which takes its total from expenseValue or
            // incomeValue.
            calcTotal();

            createCategoryChart(listview, myData);

            return v;
        }

        private void calcTotal() {
            // Computes income and expense totals for this page's accounts, filters and period. The
            // balance is income minus expense and, with positive income, gains expense as a
            // percentage of income. Example: income 2000 and expense 500 give a balance of 1500
            // followed by (25%).
            String whereClause = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ")";

            // The no-transfer views exclude transfer rows by both category and subcategory.
            if (selectedId == 7) whereClause = whereClause + " and category!='Account Transfer' "
                    + " and subcategory!='Account Transfer' ";

            if (selectedId == 8) whereClause = whereClause + " and category!='Account Transfer' "
                    + " and subcategory!='Account Transfer' ";

            if (selectedId == 6) {
                String category = mCategory.getText().toString();
                if (category != null && !"".equals(category)) {
                    whereClause = whereClause + " and category"
                            + " in (" + ExpenseUtil2.processStr(category.trim()) + ")";
                }
            }

            //date range filer
            if (ExpenseAccountSummary.dateList.size() > 0) {
                try {
                    HashMap<String, String> map = ExpenseAccountSummary.dateList.get(mNum);
                    String fromDate = map.get("fromDate");
                    String toDate = map.get("toDate");
                    whereClause = whereClause + " AND expensed>=" + ExpenseUtil2.getStartDate(fromDate);
                    whereClause = whereClause + " AND expensed<=" + ExpenseUtil2.getEndDate(toDate);
                } catch (Exception e) {
                }
            }

            HashMap<String, String> allCurrencyRate = null;
            // Rates are passed only for several accounts, so a single account sums its raw
            // amounts.
            if (ExpenseAccountSummary.isMultipleAccounts) allCurrencyRate = ExpenseManager.allRetrieveCurrencyRate;

            final String whereInc = whereClause + " AND category='Income'";
            final String income = ExpenseUtil2.getExpenseTotal(mDbAdapter, whereInc, allCurrencyRate);
            incomeValue.setText(income);

            // Every row that is not Income counts as expense.
            final String whereExp = whereClause + " AND category!='Income'";
            final String expense = ExpenseUtil2.getExpenseTotal(mDbAdapter, whereExp, allCurrencyRate);
            expenseValue.setText(expense);

            double dblIcnome = Util.convertStrToDouble(income) - Util.convertStrToDouble(expense);
            String strBalance = ExpenseUtil.convertToCurrencyWithMinus(dblIcnome);

            if (Util.convertStrToDouble(income) > 0) {
                // Expense as a percentage of income, formatted with the currency formatter.
                String percentage = ExpenseUtil.convertToCurrencyWithMinus(Util.convertStrToDouble(expense) * 100 / Util.convertStrToDouble(income));
                strBalance = strBalance + " (" + percentage + "%)";
                balanceLabel.setText(getString(R.string.balance) + " (-/+)");
            }
            balanceValue.setText(strBalance);

            // A zero balance keeps the default text color.
            if (dblIcnome < 0) balanceValue.setTextColor(Constants.RED);
            if (dblIcnome > 0) balanceValue.setTextColor(-16217592);
        }

        private void createItemList(String type, final int positon) {

            // Replaces the shared adapter with one bound to this fragment's activity; calcTotal
            // later uses this same instance.
            mDbAdapter = new ExpenseDbAdapter(getActivity());
            myData = new ArrayList<Map<String, Object>>();

            // Non-income rows by default; income rows for the "Income" type and for selectedId 9
            // to 12.
            String whereClause = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and category!='Income' ";

            if ("Income".equalsIgnoreCase(type) || ExpenseAccountSummary.selectedId == 9 || ExpenseAccountSummary.selectedId == 10
                    || ExpenseAccountSummary.selectedId == 11 || ExpenseAccountSummary.selectedId == 12) {
                whereClause = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and category='Income' ";
            }

            // The subcategory view starts again from non-income rows and adds the chosen
            // categories.
            if (ExpenseAccountSummary.selectedId == 6) {
                whereClause = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ") and category!='Income' ";
                String category = mCategory.getText().toString();
                if (category != null && !"".equals(category)) {
                    whereClause = whereClause + " and category"
                            + " in (" + ExpenseUtil2.processStr(category.trim()) + ")";
                }
            }

            //date range filer
            if (ExpenseAccountSummary.dateList.size() > 0) {
                try {
                    HashMap<String, String> map = ExpenseAccountSummary.dateList.get(mNum);
                    String fromDate = map.get("fromDate");
                    String toDate = map.get("toDate");
                    whereClause = whereClause + " AND expensed>=" + ExpenseUtil2.getStartDate(fromDate);
                    whereClause = whereClause + " AND expensed<=" + ExpenseUtil2.getEndDate(toDate);
                } catch (Exception e) {
                }
            }

            // 7 and 8 are the no-transfer variants of the category and income views.
            if (ExpenseAccountSummary.selectedId == 7) whereClause = whereClause + " and category!='Account Transfer' ";
            if (ExpenseAccountSummary.selectedId == 8) whereClause = whereClause + " and subcategory!='Account Transfer' ";

            // NOCASE ordering decides the key order built in retrieveExpenseIncomeItem.
            String orderBy = type + " COLLATE NOCASE ASC";
            if ("Income".equalsIgnoreCase(type)) {
                orderBy = "subcategory COLLATE NOCASE ASC";
            }

            if ("subcategory".equalsIgnoreCase(type)) {
                orderBy = "category COLLATE NOCASE ASC";
            }

            String account_names = mAccountDisplay.getText().toString();
            // This sets the activity's shared static flag from the accounts shown, on every load.
            isMultipleAccounts = !"".equals(account_names) && account_names.split(",").length > 1;

            ExpenseAccountSummary.retrieveExpenseIncomeItem(mDbAdapter, whereClause, myData, type, orderBy, isMultipleAccounts);

            boolean sort_desc = false;
            // Income-based views (1 and 8 to 12) pass true as the descending flag.
            if (ExpenseAccountSummary.selectedId == 8 || ExpenseAccountSummary.selectedId == 1 || ExpenseAccountSummary.selectedId == 9
                    || ExpenseAccountSummary.selectedId == 10 || ExpenseAccountSummary.selectedId == 11 || ExpenseAccountSummary.selectedId == 12) sort_desc = true;
            myData = ExpenseUtil2.sortMyData(myData, sort_desc, "name");
            // Kept for the sort menu item.
            myDataAlphabetically = ExpenseUtil2.sortMyDataByName(myData);

            adapter = new ColorCategoryIconSimpleAdapter(getActivity(),
                    myData, R.layout.expense_summary_category_row,
                    new String[]{"name", "expense", "income"}, new int[]{R.id.text1, R.id.text2, R.id.text3});
            listview.setAdapter(adapter);

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    @SuppressWarnings("unchecked")
                    Map<String, Object> dataMap = (Map<String, Object>) parent.getItemAtPosition(position);
                    String category = (String) dataMap.get("name");

                    // Doubling single quotes keeps names containing an apostrophe valid inside the
                    // quoted SQL literals below.
                    category = category != null ? category.replace("'", "''") : category ;

                    try {

                        String whereClause = "account in (" + ExpenseUtil2.processStr(mAccountDisplay.getText().toString()) + ")";

                        /*Income*/
                        if ("Income".equalsIgnoreCase(ExpenseAccountSummary.summaryType)) {
                            whereClause = whereClause + " AND subcategory='" + category + "' AND category='Income'";
                        } else if (ExpenseAccountSummary.selectedId == 9)  {
                            whereClause = whereClause + " AND expense_tag='" + category + "' AND category='Income'";
                        } else if (ExpenseAccountSummary.selectedId == 10)  {
                            whereClause = whereClause + " AND property='" + category + "' AND category='Income'";
                        } else if (ExpenseAccountSummary.selectedId == 11)  {
                            whereClause = whereClause + " AND status='" + category + "' AND category='Income'";
                        } else if (ExpenseAccountSummary.selectedId == 12)  {
                            whereClause = whereClause + " AND payment_method='" + category + "' AND category='Income'";
                        }
                        /*subcategory*/
                        else if ("subcategory".equalsIgnoreCase(ExpenseAccountSummary.summaryType)) {
                            // Keys of the subcategory view are "category:subcategory"; a blank
                            // subcategory part adds no subcategory condition.
                            String[] sub = category.split(":");
                            if (sub.length > 0) {
                                whereClause = whereClause + " AND category='" + sub[0] + "'";
                            }
                            if (sub.length > 1) {
                                if (!"".equals(sub[1].trim())) {
                                    whereClause = whereClause + " AND subcategory='" + sub[1] + "'";
                                }
                            }
                        } else {
                            // Other types filter on the summaryType column and exclude income
                            // rows.
                            whereClause = whereClause + " AND " + ExpenseAccountSummary.summaryType + "='" + category + "' AND category!='Income' ";
                        }

                        // Like the totals, the drill-down always applies this page's date
                        // bounds, including a single entry.
                        HashMap<String, String> map = ExpenseAccountSummary.dateList.get(mNum);
                        String fromDate = map.get("fromDate");
                        String toDate = map.get("toDate");

                        whereClause = whereClause + " AND expensed>=" + ExpenseUtil2.getStartDate(fromDate);
                        whereClause = whereClause + " AND expensed<=" + ExpenseUtil2.getEndDate(toDate);

                        // Any exception above, such as an empty dateList, is printed and no
                        // activity starts.
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(getActivity(), ExpenseAccountExpandableList.class);
                        // The title joins the clicked name with this page's range.
                        bundle.putString("title", category + ":" + fromDate + " - " + toDate);
                        bundle.putString("account", mAccountDisplay.getText().toString());
                        bundle.putString("whereClause", whereClause);
                        bundle.putInt("highlightId", 1);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, ACTIVITY_ACCOUNT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Closes the adapter after the rows are read.
            mDbAdapter.close();
            // The context menu reads myData at the long-pressed position.
            registerForContextMenu(listview);
        }

        /**
         * Create a chart for list view's footer
         *
         * @param lv
         * @param al
         */
        private void createCategoryChart(ListView lv, List<Map<String, Object>> al) {

            // Turns the rows into parallel name and amount arrays for ChartNewUtil; blank names
            // become "NA".
            final int rows = al.size();
            String[] category = new String[rows];

            String[] amount = new String[al.size()];
            for (int i = 0; i < al.size(); i++) {
                Map<String, Object> tmpMap = al.get(i);
                String cat = ExpenseUtil.utlStr((String) tmpMap.get("name"));

                String amt = ExpenseUtil.utlStr((String) tmpMap.get("expenseAmount"));
                // Income views (1 and above 7) chart income amounts and the income total; the rest
                // chart expense.
                if (ExpenseAccountSummary.selectedId == 1 || ExpenseAccountSummary.selectedId > 7) {
                    amt = ExpenseUtil.utlStr((String) tmpMap.get("incomeAmount"));
                }
                // Amounts are joined with commas below, so a comma inside one would split it into
                // several.
                amt = amt.replaceAll(",", "");
                if ("".equals(cat)) cat = "NA";
                category[i] = cat;
                amount[i] = amt;
            }

            SharedPreferences settings = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES",
                    Context.MODE_PRIVATE);
            int themeColor = settings.getInt("THEME_COLOR", 0);
            int textColor = -16777216;
            // The text color depends on the saved theme index, chosen by the same rule as the
            // activity's tint.
            if (themeColor == 1 || themeColor > 3) {
                textColor = -1;
            }

            String expense = expenseValue.getText().toString();
            String total = expense;
            if (ExpenseAccountSummary.selectedId == 1 || ExpenseAccountSummary.selectedId > 7) {
                total = incomeValue.getText().toString();
            }

            PieChart chart = new PieChart(getActivity());
            ChartNewUtil.setPieData(chart, Util.arrayToString(category, ","), Util.arrayToString(amount, ","), total, textColor);

            // The chart is attached only when the list has no footer yet and there is at least one
            // row.
            if (lv.getFooterViewsCount() == 0 && rows > 0) {
                lv.addFooterView(chart);
            }
            // Sets a fixed minimum height so the footer chart has room.
            chart.setMinimumHeight(650);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);

            // info.position indexes myData directly.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String itemName = (String) myData.get(info.position).get("name");

            menu.setHeaderTitle(getActivity().getResources().getString(R.string.weekly) + "/"
                    + getActivity().getResources().getString(R.string.monthly) + "/"
                    + getActivity().getResources().getString(R.string.yearly));
            menu.add(0, 1, 0, itemName);

            // The subcategory shortcut is offered only in the category view.
            if (ExpenseAccountSummary.selectedId == 0) {
                menu.add(0, 2, 0, itemName + ": " + getString(R.string.subcategory));
            }
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // Context item selections are passed to each fragment until one returns true, so only
            // the visible page acts on them.
            if (getUserVisibleHint()) {

                if (item.getItemId() == 1) {
                    int typeId = ExpenseAccountSummary.selectedId;
                    // The no-transfer views map back to the category and income type ids they are
                    // built on.
                    if (typeId == 7) typeId = 0;
                    if (typeId == 8) typeId = 1;

                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(getActivity(), ExpenseAccountListOverview.class);
                    // The item's title is the long-pressed row name.
                    bundle.putString("name", item.getTitle().toString());
                    bundle.putString("account", mAccountDisplay.getText().toString());
                    bundle.putInt("typeId", typeId);
                    bundle.putInt("timeMode", ExpenseAccountSummary.timeMode);
                    intent.putExtras(bundle);
                    startActivity(intent);

                }

                if (item.getItemId() == 2) {
                    String title = item.getTitle().toString();
                    int pos = title.indexOf(":");

                    // The text before the first colon is the category. Moving the action bar list
                    // to position 6 runs its callback, which sets summaryType to subcategory,
                    // shows the category picker and rebuilds the pages.
                    String category = title.substring(0, pos);
                    mCategory.setText(category);
                    actionBar.setSelectedNavigationItem(6);
                }

                return true;
            }

            return super.onContextItemSelected(item);
        }

        @Override
        public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {
            // Every page adds these items.
            menu.add(0, EMAIL_ID, 0, R.string.email_report).setIcon(R.drawable.ic_action_new_email)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, SUMMARYT_TIME_ID, 1, R.string.account_summary).setIcon(R.drawable.ic_action_view_as_list)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, SUMMARYT_NEW_ID, 2, R.string.account_summary).setIcon(R.drawable.ic_action_select_all)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, SORT_ID, 2, R.string.sort).setIcon(R.drawable.ic_action_sort_by_size)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case EMAIL_ID:
                    sendReport();
                    return true;
                case SUMMARYT_TIME_ID:
                    Bundle bundle = new Bundle();
                    // Opens the overview for the category type and the current time mode.
                    Intent intent = new Intent(getActivity(), ExpenseAccountListOverview.class);
                    bundle.putString("account", mAccountDisplay.getText().toString());
                    bundle.putInt("typeId", 0);
                    bundle.putInt("timeMode", ExpenseAccountSummary.timeMode);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_ACCOUNT);
                    return true;
                case SUMMARYT_NEW_ID:
                    bundle = new Bundle();
                    intent = new Intent(getActivity(), ExpenseCategoryExpandableActivities.class);
                    bundle.putString("account", mAccountDisplay.getText().toString());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ACTIVITY_ACCOUNT);
                    return true;
                case SORT_ID:
                    // Refills myData in place; the adapter was built on this same list, so
                    // notifyDataSetChanged shows the alphabetical order.
                    myData.clear();
                    for (int i = 0; i < myDataAlphabetically.size(); i++) {
                        myData.add(myDataAlphabetically.get(i));
                    }
                    adapter.notifyDataSetChanged();
                    return true;
                case android.R.id.home:
                    // Handled by the activity's onKeyDown.
                    getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Email the html report to designated recipient
         */
        private void sendReport() {
            // The range is taken from the pager's current page, while the totals and rows come
            // from this fragment.
            String range = ExpenseAccountSummary.dateList.get(ExpenseAccountSummary.pager.getCurrentItem()).get("fromDate")
                    + " - " + ExpenseAccountSummary.dateList.get(ExpenseAccountSummary.pager.getCurrentItem()).get("toDate");
            //============================= create HTML report ==========================================

            StringBuffer sb = new StringBuffer();
            // Builds an HTML report with the account, period, totals, a header table and one row
            // per myData entry.
            sb.append("<html>")
                    .append("<head>")
                    .append("<title>")
                    .append(getResources().getString(R.string.app_name))
                    .append("</title>")
                    .append("</head>")
                    .append("<body style='font-family:arial'>");

            sb.append("<p><b>").append(getResources().getString(R.string.account) + ": " + mAccountDisplay.getText().toString()).append("</b></p>");
            // period holds the label of the last chosen time mode.
            sb.append("<p><b>").append(period + ": " + range).append("</b></p>");
            sb.append("<p><b>").append("Income" + ": " + incomeValue.getText().toString()).append("</b></p>");
            sb.append("<p><b>").append("Expense" + ": " + expenseValue.getText().toString()).append("</b></p>");
            sb.append("<p><b>").append("Balance" + ": " + balanceValue.getText().toString()).append("</b></p>");
            sb.append("<table bgcolor=#F0F0F0 cellpadding=5 cellspacing=5 style=border-collapse: collapse width=50%>");

            sb.append("<tr>");
            sb = ExpenseCustomActivities.createColumn(sb, true, summaryType.toUpperCase(), 0, "20%", "BLACK", "left");
            sb = ExpenseCustomActivities.createColumn(sb, true, getResources().getString(R.string.amount).toUpperCase(), 0, "20%", "BLACK", "right");
            sb.append("</tr>");

            sb.append("</table>");
            sb.append("<table " + "cellpadding=5 cellspacing=5 style=border-collapse: collapse width=50%>");

            for (int i = 0; i < myData.size(); i++) {
                // add a row to table with category name and amount
                Map<String, Object> dataMap = myData.get(i);
                String rowColor = "#FFFFFF";
                // Even indexes get the tinted color; for i = 3, 3 / 2 is 1 and 1 * 2 is not 3, so
                // row 3 stays white.
                int divisor = i / 2;
                if (divisor * 2 == i) {
                    rowColor = "#FCF6CF";
                }
                sb.append("<tr bgcolor=" + rowColor + " align=center>");

                // Rows without an expense show their income.
                String amount = (String) dataMap.get("expense");
                String label = (String) dataMap.get("name");
                if (amount == null || "".equals(amount)) {
                    amount = (String) dataMap.get("income");
                }

                sb = ExpenseCustomActivities.createColumn(sb, false, label, 0, "20%", "BLACK", "left");
                sb = ExpenseCustomActivities.createColumn(sb, false, amount, 0, "20%", "BLACK", "right");
                sb.append("</tr>");
            }

            sb.append("</table>");
            sb.append("</body>");
            sb.append("</html>");
            // ==========================end create HTML report
            // ==================================

            String strdate = Util.getCurrentDateTimeString("yyyy-MM-dd-HHmmss");

            // The timestamp makes attachment names differ from second to second.
            String fileName = "EM-" + getResources().getString(R.string.account_summary) + "-" + strdate + ".html";

            Util.sendEmail(getActivity(), getResources().getString(R.string.app_name) + ":" + fileName,
                    getResources().getString(R.string.report_email_msg), sb.toString(), fileName);
        }
    }

	@Override
	protected Dialog onCreateDialog(int id) {

        // Records the id, because the single date listener has no other way to know which button
        // opened it.
        SELECT_DATE_DIALOG_ID = id;
		Dialog dialog = null;
		/** used for getting the current date**/
		Calendar cal = Calendar.getInstance();

		// Both ids build the same picker on today's date; they differ only through
		// SELECT_DATE_DIALOG_ID.
		switch (id) {
		
		case FROM_DATE_DIALOG_ID:
			
			// If setting the first weekday throws an Exception, a plain picker is built instead.
			try {
				dialog = new DatePickerDialog(this, mDateSetListener, cal.get(Calendar.YEAR), 
						cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				((DatePickerDialog) dialog).getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
			} catch (Exception e) {
				dialog = new DatePickerDialog(this, mDateSetListener, cal.get(Calendar.YEAR), 
						cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			}
			
			break;
			
		case TO_DATE_DIALOG_ID:
			
			try {
				dialog = new DatePickerDialog(this, mDateSetListener, cal.get(Calendar.YEAR), 
						cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				((DatePickerDialog) dialog).getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
			} catch (Exception e) {
				dialog = new DatePickerDialog(this, mDateSetListener, cal.get(Calendar.YEAR), 
						cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			}
			
			break;
		}
		return dialog;
	}
	
	/**
	 * listener for choose from date and todate dialog
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// The id stored by onCreateDialog or onPrepareDialog decides which button receives the
			// date.
			switch (SELECT_DATE_DIALOG_ID) {

			case FROM_DATE_DIALOG_ID:
                populateDate(year, monthOfYear, dayOfMonth, fromDate);
				break;

			case TO_DATE_DIALOG_ID:
                populateDate(year, monthOfYear, dayOfMonth, toDate);
				break;
			}

		}
	};

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// The picker is reset to today each time a dialog is shown, because onCreateDialog runs
		// only once per id.
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int dayofMonth = cal.get(Calendar.DAY_OF_MONTH);
		
		// The cached dialog skips onCreateDialog, so the id is stored here as well; otherwise the
		// listener would fill the button of whichever dialog was created last.
		SELECT_DATE_DIALOG_ID = id;
		
		switch (id) {

		case FROM_DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(year, month, dayofMonth);
			break;
			
		case TO_DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(year, month, dayofMonth);
			break;
		}
	}

	/**
	 * Populate the selected date into the relative text button
	 * @param year
	 * @param month
	 * @param day
	 * @param button (fromDate or toDate)
	 */
	private void populateDate(int year, int month, int day, Button button) {
		
		SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// DatePicker months start at 0, hence month+1. Example: year Y, month 0, day 5 becomes
		// "Y-1-5", which is then converted from the yyyy-MM-dd pattern to
		// ExpenseManager.dateFormat.
		String dateStr = String.valueOf(year) + "-" + String.valueOf(month+1) + "-" + String.valueOf(day);

		String value = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", ExpenseManager.dateFormat, dateStr);

		// The saved value is what setDefaultDate loads later.
		if (button.getId() == R.id.toDate) {
			editor.putString("toDate", value);			
		} else {
			editor.putString("fromDate", value);
		}
		editor.commit();

        // Picking the date already shown changes nothing further.
        if (button.getText().toString().equals(value)) {
            return;
        }
		button.setText(value);
		
        // A page is added only once both buttons hold dates.
        if (getResources().getString(R.string.to_date).equals(toDate.getText().toString())) {
            return;
        }

        if (getResources().getString(R.string.from_date).equals(fromDate.getText().toString())) {
            return;
        }

        final String startDate = fromDate.getText().toString();

        final String endDate = toDate.getText().toString();

        // Appends the range as a new page instead of replacing earlier ones. Example: one
        // whole-history page plus a completed range gives two pages, and index 1 is selected.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("fromDate", startDate);
        map.put("toDate", endDate);
        if (map.get("fromDate") != null && map.get("toDate") != null) {
            ExpenseAccountSummary.dateList.add(map);
        }

        NUM_ITEMS  = ExpenseAccountSummary.dateList.size();
        mAdapter.notifyDataSetChanged();
        selectTabAt(ExpenseAccountSummary.dateList.size() - 1, 100);
	}

    private void setDefaultDate() {

        // Only when both buttons still show placeholders, this fills them from the saved range and
        // appends it as a page.
        if (fromDate.getText().equals(getResources().getString(R.string.from_date)) && toDate.getText().equals(getResources().getString(R.string.to_date))) {
            SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
            String fromDateStr = settings.getString("fromDate", null);
            String toDateStr = settings.getString("toDate", null);

            // Saved dates are converted with yyyy-MM-dd as the source pattern.
            fromDateStr = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", ExpenseManager.dateFormat, fromDateStr);
            toDateStr = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", ExpenseManager.dateFormat, toDateStr);

            // A missing saved date leaves the buttons and pages unchanged.
            if (fromDateStr == null || "".equals(fromDateStr) || toDateStr == null || "".equals(toDateStr)) {
                return;
            }

            fromDate.setText(fromDateStr);
            toDate.setText(toDateStr);

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("fromDate", fromDate.getText().toString());
            map.put("toDate", toDate.getText().toString());
            if (map.get("fromDate") != null && map.get("toDate") != null) {
                ExpenseAccountSummary.dateList.add(map);
            }

            NUM_ITEMS  = ExpenseAccountSummary.dateList.size();
            mAdapter.notifyDataSetChanged();
            selectTabAt(ExpenseAccountSummary.dateList.size() - 1, 100);
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns the launching intent's account and tabId to the caller as the result and
        // finishes; every key, Back included, returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(myApp, ExpenseManager.class);
            Bundle bundle = new Bundle();
            String account = getIntent().getStringExtra("account");
            bundle.putString("account", account);
            bundle.putInt("tabId", getIntent().getIntExtra("tabId", 0));

            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);

            finish();
        }

		return false;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routed through onKeyDown, so the result is set as for a Back key.
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Compares the installed version code with the one stored under "versionCode". While the
     * stored code is missing or lower, a translucent overlay is shown each time, and only tapping
     * the overlay stores the current code.
     */
    public static void showOverLay(final Context context) {
        try {
            int ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            final SharedPreferences settings = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
            int preVer = settings.getInt("versionCode", -1);
            if (preVer == -1 || preVer < ver) {

                final int versionCode = ver;

                final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(R.layout.overlay_view);

                LinearLayout overlay = (LinearLayout)dialog.findViewById(R.id.overlayLayout);
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("versionCode", versionCode);
                        editor.commit();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } catch (Exception e) {
            // Lookup failures are printed and no overlay is shown.
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
