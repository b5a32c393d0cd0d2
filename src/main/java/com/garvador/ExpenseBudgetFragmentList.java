/*
 * Shows the stored budgets in a tabbed pager with one page per period enabled in a saved
 * preference, and for each budget lists how much is left in the day, week, month, year or
 * multi-week or multi-month interval being viewed. retrieveBudget loads every budget row once into
 * static lists grouped by frequency code. Each BudgetFragment page then builds its rows in four
 * steps: checkDateRange filters the rows for the shown period, retrieveExpensePerBudget queries
 * what was spent against each row, rolloverBalance may rewrite the row's amount, and the results
 * fill a list adapter and a totals footer. The pager, its adapter, the shown day, the budget lists
 * and the per-row where clauses are all static and shared between the activity and its pages. That
 * is why retrieveBudget has to run before the pages are built and again after any screen changes
 * the stored budgets. Row taps and context menus open edit, delete, transaction and chart screens,
 * and an OK result from any of them triggers a reload.
 */
package com.garvador;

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

public class ExpenseBudgetFragmentList extends AppCompatActivity{
	/**
	 * Request code used for every screen started from here. Both onActivityResult methods reload
	 * only when a result comes back under this code with RESULT_OK.
	 */
	private static final int ACTIVITY_EDIT=0;
    /**
     * This activity as a Context, kept for use inside dialog listeners, where this would name the
     * listener instead.
     */
    private Context myApp =this;
    private ExpenseDbAdapter mDbAdapter;
    /**
     * Date from the "date" extra in milliseconds. Zero means no date was passed, and onCreate then
     * starts the daily page on the current day.
     */
    private long expenseDate = 0;
    private String account="Personal Expense";
	/**
	 * The adapter and pager are static so the nested static fragment class can read page titles,
	 * call notifyDataSetChanged and change the current page without holding a reference to the
	 * activity.
	 */
	private static MyAdapter mAdapter;
	private static ViewPager mPager;
    /**
     * Pager position shown first. onCreate picks the page of the period at index 2 of the full
     * list, and a "tabId" extra overrides it.
     */
    private int tabId=2;
    /**
     * Day shown by the daily page, kept as separate Calendar fields with the month 0-based. These
     * are static so the activity can set them from the intent and the fragment's arrows and date
     * picker can move them.
     */
    private static int mYear;
    private static int mMonth;
    private static int mDay;
    /**
     * Where clauses for the budget rows of the page filled last, one per row and in row order.
     * retrieveExpensePerBudget rebuilds each list, so the context menu can find a row's clause
     * from the row's index.
     */
    static List<String> whereClauseDailyList=new ArrayList<String>(); 
    static List<String> whereClauseWeeklyList=new ArrayList<String>();
    static List<String> whereClauseMonthlyList=new ArrayList<String>();
    static List<String> whereClauseYearlyList=new ArrayList<String>();
    static List<String> whereClause2WeeklyList=new ArrayList<String>();
    static List<String> whereClause2MonthlyList=new ArrayList<String>();
    static List<String> whereClause3MonthlyList=new ArrayList<String>();
    static List<String> whereClause6MonthlyList=new ArrayList<String>();
    /**
     * Budget rows from the database grouped by frequency code. retrieveBudget replaces these lists
     * on every call, and checkDateRange picks from them the rows active in the shown period.
     */
    static List<Map<String,String>> myBudgetDailyData;
    static List<Map<String,String>> myBudgetWeeklyData;
    static List<Map<String,String>> myBudgetMonthlyData;
    static List<Map<String,String>> myBudgetYearlyData;
    static List<Map<String,String>> myBudget2WeeklyData;
    static List<Map<String,String>> myBudget2MonthlyData;
    static List<Map<String,String>> myBudget3MonthlyData;
    static List<Map<String,String>> myBudget6MonthlyData;
    /**
     * Theme setting read from the MY_PORTFOLIO_TITLES preferences. A value of 1, or any value
     * above 3, gives list headers and footers a fixed background color and the period label a
     * second text color.
     */
    static int themeColorInt=0;
    /**
     * budgetTabs holds the period names shown as pages, in the order of allBudgetTabs, which holds
     * every name from the period_list resource. Code tells what kind of page it is dealing with by
     * the index of its title in allBudgetTabs, not by its pager position.
     */
    public static ArrayList<String> budgetTabs=new ArrayList<String>();
    public static ArrayList<String> allBudgetTabs=new ArrayList<String>();  
    private TabLayout tabs;
	/**
	 * Parity of the week on which two-week cycles begin. weekIntervalUpdate reloads it from the
	 * BIWEEK_START_ODD preference before each redraw, and checkDateRange and rolloverBalance read
	 * this static value.
	 */
	public static boolean startOddWeek=true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBarTabPage(this);
		setContentView(R.layout.fragment_pager_new);
		mDbAdapter = new ExpenseDbAdapter(this);
		
		// The theme value is read once at creation, so the fragments see whatever was saved before
		// this activity started.
		SharedPreferences myPortfolioTitles= getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
		themeColorInt=myPortfolioTitles.getInt("THEME_COLOR", 0);
		
        // Both extras are optional. A missing "date" gives 0, and a missing "account" gives null.
        expenseDate = getIntent().getLongExtra("date", 0);
        account= getIntent().getStringExtra("account");
        setTitle(R.string.budget);

		// The period names come from one comma-separated resource string, so their positions in it
		// are the indexes the rest of the class compares against.
		String[] budgetListNames=getResources().getString(R.string.period_list).split(",");
        allBudgetTabs=new ArrayList<String>(Arrays.asList(budgetListNames));

        // budgetTabs is static and could still hold names from an earlier run, so it is replaced
        // with a fresh list before the pages are chosen.
        budgetTabs=new ArrayList<String>();
        // every period is shown by default
        String [] budgetListValues=new String[budgetListNames.length];
        for(int i=0;i<budgetListValues.length;i++)
            budgetListValues[i]="YES";

        // The default for the "budget_default" setting marks every period "YES", so with nothing
        // stored all periods appear as pages.
        String defaultValuesStr=Util.arrayToString(budgetListValues, ",");

        String val = ExpenseUtil2.getValue(myApp, mDbAdapter, "budget_default", defaultValuesStr);
        String[] valStrMulti = val.split(",");

        // The stored value is a comma-separated list of YES/NO flags matched to period names by
        // position, and a name is added when its flag equals "YES" in any letter case. For
        // example, names "A,B,C" with stored "YES,NO,yes" give the pages A and C.
        for(int i=0;i<valStrMulti.length;i++)
        {
            if("YES".equalsIgnoreCase(valStrMulti[i]))
                budgetTabs.add(budgetListNames[i]);
        }

        // The default first page is the period at index 2 of the full list, looked up among the
        // visible pages. indexOf gives -1 when that period is hidden.
        tabId= budgetTabs.indexOf(allBudgetTabs.get(2));
		tabId=getIntent().getIntExtra("tabId", tabId);
		
        // The initial day is today, or the day of the "date" extra when one was passed.
        Calendar c = Calendar.getInstance();
        
        if(expenseDate!=0)
        {
            c.setTimeInMillis(expenseDate);
        }
               
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        // Budgets are loaded before the adapter exists, so the static lists are filled by the time
        // the pager asks for its first pages.
        retrieveBudget(this,mDbAdapter);
		
		// The pager gets the adapter first, then the current item, then the tabs.
		// setupWithViewPager takes its tab labels from the adapter's getPageTitle.
		mAdapter = new MyAdapter(getSupportFragmentManager());

		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(tabId);
        
        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(mPager);

        // The toolbar becomes the action bar, and both it and the app bar are painted in the
        // accent color from ExpenseUtil2.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ExpenseUtil2.getAccentColor(this));

        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        appBarLayout.setBackgroundColor(ExpenseUtil2.getAccentColor(this));
        // The up arrow this shows is handled as a back press in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
        MenuInflater inflater =getMenuInflater();
        inflater.inflate(R.menu.budget_menu, menu);
        return true;
	}
	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // The add, budget items and savings screens are started for a result. Returning from any
	    // of them with RESULT_OK makes onActivityResult reload the budgets and refresh the pages.
	    switch (item.getItemId())
	    {
	        case R.id.add:
	        	startActivityForResult(new Intent(this,ExpenseBudgetAdd.class), ACTIVITY_EDIT);
	            return true;
	        case R.id.delete:
	        	deleteAll();
				return true;
            case R.id.setDefault:
                setDefault();
                return true;
	        case R.id.budget:
	        	startActivityForResult(new Intent(this,ExpenseBudgetItems.class), ACTIVITY_EDIT);
	            return true;
	        case R.id.savings:
	        	startActivityForResult(new Intent(this,ExpenseSavingsFragmentList.class), ACTIVITY_EDIT);
	            return true;
            case android.R.id.home:
                this.onBackPressed();
                return true;	        
	    }
	    return super.onOptionsItemSelected(item);
	}
    /**
     * Lets the user choose which periods appear as pages. The choice is saved as YES/NO flags
     * under "budget_default", and onCreate reads them back.
     */
    private void setDefault() {

        String[] budgetListNames = getResources().getString(R.string.period_list).split(",");
        final boolean[] checkedBudgetListItems=new boolean[budgetListNames.length];
        final String[] valStrMulti;
        String [] budgetListValues=new String[budgetListNames.length];
        for(int i=0;i<budgetListValues.length;i++)
            budgetListValues[i]="YES";

        String defaultValuesStr=Util.arrayToString(budgetListValues, ",");

        // The same default as in onCreate is used, so with nothing saved every box starts checked.
        String val = ExpenseUtil2.getValue(myApp, mDbAdapter, "budget_default", defaultValuesStr);
        String[] savedValues = val.split(",");
        // Arrays.copyOf cuts a saved list that is longer than the period list and pads a shorter
        // one with nulls. The following loop turns those nulls into "NO", so there is one flag per
        // name. For example, three names with a saved value of "YES" give YES, NO, NO.
        valStrMulti = Arrays.copyOf(savedValues, budgetListNames.length);
        for(int i=savedValues.length;i<valStrMulti.length;i++)
            valStrMulti[i]="NO";
        // Each box starts checked when its flag equals "YES" in any letter case.
        for(int i=0;i<budgetListNames.length;i++)
        {
            if("YES".equalsIgnoreCase(valStrMulti[i]))
                checkedBudgetListItems[i]=true;
            else
                checkedBudgetListItems[i]=false;
        }

        // The title comes from the default_account string resource.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle(R.string.default_account);

        // set list items
        alertDialogBuilder.setMultiChoiceItems(budgetListNames, checkedBudgetListItems,
                new DialogInterface.OnMultiChoiceClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked)
                    {
                        if(isChecked)
                            valStrMulti[which] = "YES";
                        else
                            valStrMulti[which] = "NO";
                    }
                });
        // set positive button
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,int id)
            {
                // The flags are joined back with commas in period order and saved to the
                // "expense_preference" store under "budget_default", and then ExpenseUtil2.reset
                // is called. budgetTabs is not rebuilt here; onCreate rebuilds it from the stored
                // flags.
                String newDefaultValuesStr=Util.arrayToString(valStrMulti, ",");
                ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference", "budget_default" , newDefaultValuesStr);
                ExpenseUtil2.reset(myApp);
            }
        })
                // set negative button
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,int id)
                    {
                        // Cancel closes the dialog without writing anything, so the edited flags
                        // are dropped.
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
	protected void onActivityResult(int requestCode,int resultCode,Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// The page shown after a reload defaults to the current one. A "selected_period" extra
		// chooses a page by period name instead, which gives -1 when that period is not among the
		// visible pages.
		int selectedTabId = mPager.getCurrentItem();
		if(intent!=null)
		{
			Bundle extras = intent.getExtras();
			if(extras!=null)
				selectedTabId=budgetTabs.indexOf(extras.getString("selected_period"));
		}
		// Budgets are read again from the database and every page is refreshed only when the
		// returning screen was started with ACTIVITY_EDIT and reported RESULT_OK.
		if (requestCode == ACTIVITY_EDIT && RESULT_OK == resultCode) 
		{
        	retrieveBudget(this,mDbAdapter);
        	mAdapter.notifyDataSetChanged();
    		mPager.setCurrentItem(selectedTabId);
     	}		
	}

	/**
	 * Asks for confirmation and then deletes stored budgets in one statement.
	 */
	private void deleteAll() 
	{
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	// retrieveBudget closes the adapter after each load, so it is reopened here when
	        	// needed.
	        	if(!mDbAdapter.isDbOpen())
	        		mDbAdapter.open();
	        	// The statement keeps only the rows whose frequency text starts with "10" and
	        	// deletes all others. The sync flag is set only after a successful delete, while
	        	// the reload and page refresh below run in both outcomes.
	        	if(mDbAdapter.delete("DELETE from expense_budget where frequency not like '10%'"))
	        	{			
					ExpenseUtil2.updateSyncFlag(myApp, true);
					Toast.makeText(myApp,R.string.delete_success_msg,Toast.LENGTH_LONG).show();
	        	}
	        	else
	    			Toast.makeText(myApp,R.string.delete_fail_msg,Toast.LENGTH_LONG).show();
	        	retrieveBudget(myApp,mDbAdapter);
	        	mAdapter.notifyDataSetChanged(); 				
	        	
	        }
	    };		      
	    // The confirmation uses an alert icon, and a null cancel listener means cancel only closes
	    // the dialog.
	    AlertDialog myDialog= Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.delete_confirmation), 
				android.R.drawable.ic_dialog_alert, getResources().getString(R.string.delete_all_msg), 
				getResources().getString(R.string.ok), okListener, getResources().getString(R.string.cancel), null);
	    myDialog.show();
	}	
    
    /**
     * Pager adapter with one page per entry of budgetTabs. Titles, count and page kinds all come
     * from the static lists, so a reload plus notifyDataSetChanged is enough to reshape the pager.
     */
    public static class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override  
        public CharSequence getPageTitle(int position) {  
            // The position wraps around the number of visible periods. With three pages, for
            // example, position 4 gives the title at index 1.
            return budgetTabs.get(position % budgetTabs.size());
        } 

        @Override
        public int getCount() {
            return budgetTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
        	// The page kind is the index of the page's title in allBudgetTabs. Index 4 is served
        	// by ExpenseBudgetOnetimeFragment and every other index by BudgetFragment, and each
        	// receives its pager position.
        	if(allBudgetTabs.indexOf(budgetTabs.get(position))==4)
        		return ExpenseBudgetOnetimeFragment.newInstance(position);
        	else
        		return BudgetFragment.newInstance(position);
        }

        @Override  
        public int getItemPosition(Object object) {  
            // Returning POSITION_NONE tells the pager that no page keeps its place, so
            // notifyDataSetChanged removes and re-adds every page and each is set up again from
            // the reloaded static lists.
            return POSITION_NONE;
        }
    }  

	/**
	 * Page for one budget period. Its pager position gives a title, and the index of that title in
	 * allBudgetTabs chooses a fill method, which sets up the arrows, header, list and footer and
	 * then redraws through an update method.
	 */
	public static class BudgetFragment extends Fragment{
        TextView mDateDisplay;
        int mNum;
        ListView monthlyList;
        ListView weeklyList;
        ListView yearlyList;
        /**
         * The position is stored in the arguments rather than a field, so a fragment recreated by
         * the system can read it again in onCreate.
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
            // Workaround for bug 19917: the saved state must not be empty; any value will do
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
            super.onSaveInstanceState(outState);
        }

        /**
         * When creating, retrieve this instance's number from its arguments.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the page acts as pager position 1.
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
        }

        /**
         * vfooter is the footer currently attached to the list. popoluateFooter removes it before
         * inflating a new one, so redraws do not stack footers.
         */
        View vfooter;
        /**
         * Each page has its own database adapter, which it passes to the static query helpers.
         */
        ExpenseDbAdapter mDbAdapter;
        View view;
        /**
         * myCurrentBudgetData holds the rows of the period now shown and is replaced on every
         * redraw. myDataList keeps these rows under the page title for the context menu.
         */
        List<Map<String,String>> myCurrentBudgetData;
		Map<String,List<Map<String,String>>> myDataList=new HashMap<String,List<Map<String,String>>>(); 


        @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
		{
			view = inflater.inflate(R.layout.expense_budget_fragment, container, false);
        	return view;
        }

		@Override
        public void onActivityCreated(Bundle savedInstanceState) 
		{
		        super.onActivityCreated(savedInstanceState);
		        mDbAdapter = new ExpenseDbAdapter(getActivity());
        	    try
        		{        	    

                // The title is read back from the shared adapter by this page's position, and each
                // index of allBudgetTabs selects one fill method. Any exception during setup is
                // printed, and the page stays as inflated.
                String title = (String) mAdapter.getPageTitle(mNum);
		            if(allBudgetTabs.indexOf(title)==0)
		                fillDailyTab();
		        	if(allBudgetTabs.indexOf(title)==1)
		                fillWeeklyTab();
		        	if(allBudgetTabs.indexOf(title)==2)
		        		fillMonthlyTab();    			
					if(allBudgetTabs.indexOf(title)==3)
						fillYearlyTab();
					if(allBudgetTabs.indexOf(title)==5)
		                fillWeeklyIntervalTab(2);
		        	if(allBudgetTabs.indexOf(title)==6)
		        		fillMonthlyIntervalTab(2);
                    if(allBudgetTabs.indexOf(title)==7)
                        fillMonthlyIntervalTab(3);
                    if(allBudgetTabs.indexOf(title)==8)
                        fillMonthlyIntervalTab(6);
                    // The rows are recorded under the page title, so onContextItemSelected can
                    // look them up by the title of the visible page.
                    myDataList.put(title, myCurrentBudgetData);
                    // Only the page at index 0 keeps the date picker button.
                    if(allBudgetTabs.indexOf(title)!=0)
		        	{
		               ImageView dateImageView = (ImageView) view.findViewById(R.id.datePickerButton);
		               dateImageView.setVisibility(View.GONE);
		        	}		        
	        }
	        catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        }
		}
		/**
         * Updates the date in the TextView
         */
        private void updateDisplay() {
        	// One is added because the month is stored 0-based. For example, month index 0 and day
        	// 5 give "<year>-1-5", which is then converted into ExpenseManager.dateFormat.
        	String dateStr=mYear+"-"+(mMonth+1)+"-"+mDay;        	
        	String date=ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", ExpenseManager.dateFormat, dateStr);
            mDateDisplay.setText(date);
        }
        
        /**
         * Sets up and redraws the daily page. It runs again after every day change, so the
         * listeners are set again each time and the header check keeps the list from getting a
         * second header.
         */
        private void fillDailyTab()
        {
            mDateDisplay = (TextView) view.findViewById(R.id.expenseDate);
            ImageView dateImageView = (ImageView) view.findViewById(R.id.datePickerButton);
            // The icons come from theme attributes read through obtainStyledAttributes, so each
            // theme can supply its own images.
            Bitmap dateBitmap=((BitmapDrawable) getActivity().obtainStyledAttributes(new int[] {R.attr.today_32}).getDrawable(0)).getBitmap();
            dateImageView.setImageBitmap(dateBitmap);
            
            dateImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// The picker opens on the static day. Choosing a day stores it, moves the
                	// pager to position 0 and redraws this page for the new day.
                	DatePickerDialog dialog = new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener() 
                	{
						@Override
						public void onDateSet(DatePicker view, int year, int month, int day) 
						{
		                        mYear = year;
		                        mMonth = month;
		                        mDay = day;
		                        mPager.setCurrentItem(0);
		                        updateDisplay();
		                        fillDailyTab();
						}
					},mYear,mMonth,mDay);
                	dialog.show();
                }
            });
            
            TypedArray a1=getActivity().obtainStyledAttributes(new int[] {R.attr.next_48});
    		TypedArray a2=getActivity().obtainStyledAttributes(new int[] {R.attr.previous_48});
            
    		Bitmap beforeBitmap=((BitmapDrawable) a2.getDrawable(0)).getBitmap();
        	ImageView beforeImageView = (ImageView) view.findViewById(R.id.previous);
        	beforeImageView.setImageBitmap(beforeBitmap);
        	
        	Bitmap afterBitmap=((BitmapDrawable) a1.getDrawable(0)).getBitmap();
        	ImageView afterImageView = (ImageView) view.findViewById(R.id.next);
        	afterImageView.setImageBitmap(afterBitmap);
        	
        	beforeImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// The Calendar is rebuilt from the static fields and moved back one day, so
                	// Calendar carries the change across month and year ends. For example, day 1
                	// of a month becomes the last day of the month before. The time of day is
                	// taken from the current clock and is not used afterwards.
                	Calendar c = Calendar.getInstance();
                	
                	c.set(Calendar.DAY_OF_MONTH, mDay);
    			    c.set(Calendar.MONTH, mMonth);
    			    c.set(Calendar.YEAR, mYear); 
    			    c.add(Calendar.DATE, -1);
    			       
    			    mYear = c.get(Calendar.YEAR);
    			    mMonth = c.get(Calendar.MONTH);
    			    mDay = c.get(Calendar.DAY_OF_MONTH);
        	        fillDailyTab();
                }
            });
        	
        	afterImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {  
                	// Same as the previous arrow, one day forward, so the last day of a year
                	// becomes day 1 of the next year.
                	Calendar c = Calendar.getInstance();
			        
                	c.set(Calendar.DAY_OF_MONTH, mDay);
    			    c.set(Calendar.MONTH, mMonth);
    			    c.set(Calendar.YEAR, mYear); 
    			    c.add(Calendar.DATE, 1);
    			       
    			    mYear = c.get(Calendar.YEAR);
    			    mMonth = c.get(Calendar.MONTH);
    			    mDay = c.get(Calendar.DAY_OF_MONTH); 
                	fillDailyTab();
                }
            });
            
            // The display has to be updated before the query range is built below, because that
            // range is parsed back from the displayed text.
            updateDisplay();
            
            ListView lv=(ListView)view.findViewById(R.id.budgetList);
                        
        	// Tapping a row opens the edit screen for that row's map.
        	lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
      				@SuppressWarnings("unchecked")
                    Map<String, String> exp = (Map<String, String>) a.getItemAtPosition(position);
      						
      				edit(exp);
      			}
      	    });
        	
        	lv.setNestedScrollingEnabled(true);
        	// The displayed day is parsed back to milliseconds and then widened. Setting the hour
        	// to 0 gives the start, and 23:59:59 on the same day gives the end. The start keeps
        	// whatever minutes and seconds the parsed value has.
        	String dateStr=mDateDisplay.getText().toString();
        	long date = ExpenseUtil.covertDateStrTolong(dateStr, ExpenseManager.dateFormat, Locale.US); 
        	Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(date);
        	cal.set(Calendar.HOUR_OF_DAY, 0);
        	long startDate=cal.getTimeInMillis();
        	cal.set(Calendar.HOUR_OF_DAY, 23);
        	cal.set(Calendar.MINUTE, 59);
        	cal.set(Calendar.SECOND, 59);
        	long endDate=cal.getTimeInMillis();
        	
        	// Income rows are left out of the spending query.
        	String whereClauseDaily2 = "expensed>=" + startDate + " AND expensed<=" + endDate+" and category!='Income'";

        	// The day is passed to checkDateRange in seconds as an int. Code 0 makes
        	// checkDateRange multiply it back by 1000 to get the single day of the period.
        	myCurrentBudgetData=checkDateRange(myBudgetDailyData,(int)(date/1000),0);
            ArrayList<String> balanceList=new ArrayList<String>();
            // balanceList receives one spent amount per row in row order, and whereClauseDailyList
            // is refilled with each row's clause for the context menu.
            retrieveExpensePerBudget(mDbAdapter, whereClauseDaily2,myCurrentBudgetData,balanceList,whereClauseDailyList);


            LayoutInflater inflater =LayoutInflater.from(getActivity());
            View header= inflater.inflate(R.layout.budget_list_header, null);
            if(themeColorInt==1 || themeColorInt>3)
        		header.setBackgroundColor(0x99222222);
        	// The same ListView is refilled on every day change, so the header is added only when
        	// the list has none.
        	if(lv.getHeaderViewsCount()==0)
                lv.addHeaderView(header);
        	 
        	 // Rollover runs after the spending query and before the adapter is built. It rewrites
        	 // each row's "amount", which both the list rows and the footer read.
        	 rolloverBalance(mDbAdapter, myCurrentBudgetData,(int)(date/1000),0);
                                   
            // A new adapter is built on every redraw from the current rows and their spent
            // amounts.
            ExpenseBudgetListAdapter adapter = new ExpenseBudgetListAdapter(getActivity(),R.layout.budget_list_row, myCurrentBudgetData,balanceList);
            lv.setAdapter(adapter);
            registerForContextMenu(lv);
            popoluateFooter(lv,myCurrentBudgetData,balanceList);

        }
        
        /**
         * Period offsets changed by one on each arrow press and passed to the ExpenseUtil period
         * helpers. Each fragment holds its own counters. The weekly and two-week pages both use
         * mWeeklyCounter, and the monthly and multi-month pages use mMonthlyCounter.
         */
        private int mWeeklyCounter=0;
        private int mMonthlyCounter=0;
        private int mYearlyCounter=0;        
        
        /**
         * Sets up the weekly page once, with arrows, header and row taps, and then draws it
         * through weekUpdate. The arrows only change the offset and redraw.
         */
        private void fillWeeklyTab()
        {
        	TypedArray a1=getActivity().obtainStyledAttributes(new int[] {R.attr.next_48});
    		TypedArray a2=getActivity().obtainStyledAttributes(new int[] {R.attr.previous_48});        	
    		ImageView beforeImageView;
    		ImageView afterImageView;
        	
        	Bitmap beforeBitmap=((BitmapDrawable) a2.getDrawable(0)).getBitmap();
        	beforeImageView = (ImageView) view.findViewById(R.id.previous);
        	beforeImageView.setImageBitmap(beforeBitmap);
        	
        	Bitmap afterBitmap=((BitmapDrawable) a1.getDrawable(0)).getBitmap();
        	afterImageView = (ImageView) view.findViewById(R.id.next);
        	afterImageView.setImageBitmap(afterBitmap);
        	
        	beforeImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {  
			    	mWeeklyCounter--;
	                weekUpdate();
                }
            });
        	
        	afterImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {  
			        mWeeklyCounter++;
	                weekUpdate();
                }
            });
            
            weeklyList=(ListView)view.findViewById(R.id.budgetList);
            LayoutInflater inflater =LayoutInflater.from(getActivity());
            View header= inflater.inflate(R.layout.budget_list_header, null);
            if(themeColorInt==1 || themeColorInt>3)
        		header.setBackgroundColor(0x99222222);
        	if(weeklyList.getHeaderViewsCount()==0)
        		weeklyList.addHeaderView(header);
            
            weeklyList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
      				@SuppressWarnings("unchecked")
                    Map<String, String> exp = (Map<String, String>) a.getItemAtPosition(position);
      						
      				edit(exp);
      			}
      	    });
            weeklyList.setNestedScrollingEnabled(true);

            weekUpdate();

        }
        private void weekUpdate()
        {
        	try
        	{
            // The weekly clause for the current offset comes from ExpenseUtil, and every equality
            // test against 'null' in it is turned into an inequality.
            String whereClauseWeekly = ExpenseUtil.thisWeekWhereClause(mWeeklyCounter,"All",2);
            whereClauseWeekly=whereClauseWeekly.replace("='null'", "!='null'");  
        	// The steps run in a fixed order: filter the rows for the week, query what each spent,
        	// apply rollover, then build the adapter. Any exception is printed and leaves the list
        	// as it was.
        	myCurrentBudgetData=checkDateRange(myBudgetWeeklyData,mWeeklyCounter,1);   
            ArrayList<String> balanceList=new ArrayList<String>();
            retrieveExpensePerBudget(mDbAdapter, whereClauseWeekly,myCurrentBudgetData,balanceList,whereClauseWeeklyList);
            rolloverBalance(mDbAdapter, myCurrentBudgetData,mWeeklyCounter,1);
                   
            ExpenseBudgetListAdapter adapter = new ExpenseBudgetListAdapter(getActivity(),R.layout.budget_list_row, myCurrentBudgetData,balanceList);
            weeklyList.setAdapter(adapter);
            registerForContextMenu(weeklyList);
            
            TextView tv= (TextView)view.findViewById(R.id.expenseDate);
            // The label shows the week range for the offset. checkDateRange splits that same text
            // into its start and end.
            tv.setText(ExpenseUtil.getWeekPeriod(mWeeklyCounter));
            popoluateFooter(weeklyList,myCurrentBudgetData,balanceList);
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        	}        	
        }

        /**
         * Sets up the monthly page in the same way as the weekly one and draws it through
         * monthUpdate.
         */
        private void fillMonthlyTab()
        {
        	TypedArray a1=getActivity().obtainStyledAttributes(new int[] {R.attr.next_48});
    		TypedArray a2=getActivity().obtainStyledAttributes(new int[] {R.attr.previous_48});        	
    		
        	ImageView beforeImageView;
        	ImageView afterImageView;         	
           
        	Bitmap beforeBitmap=((BitmapDrawable) a2.getDrawable(0)).getBitmap();
        	beforeImageView = (ImageView) view.findViewById(R.id.previous);
        	beforeImageView.setImageBitmap(beforeBitmap);
        	
        	Bitmap afterBitmap=((BitmapDrawable) a1.getDrawable(0)).getBitmap();
        	afterImageView = (ImageView) view.findViewById(R.id.next);
        	afterImageView.setImageBitmap(afterBitmap);
        	
        	beforeImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {  
                	mMonthlyCounter--;
                	monthUpdate();
                }
            });
        	
        	afterImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {  
                	mMonthlyCounter++;
                	monthUpdate();
                }
            });
            monthlyList=(ListView)view.findViewById(R.id.budgetList);
            monthlyList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
      				@SuppressWarnings("unchecked")
                    Map<String, String> exp = (Map<String, String>) a.getItemAtPosition(position);
      						
      				edit(exp);
      			}
      	    });
            LayoutInflater inflater =LayoutInflater.from(getActivity());
            View header= inflater.inflate(R.layout.budget_list_header, null);
            if(themeColorInt==1 || themeColorInt>3)
        		header.setBackgroundColor(0x99222222);
        	if(monthlyList.getHeaderViewsCount()==0)
        		monthlyList.addHeaderView(header);
        	monthlyList.setNestedScrollingEnabled(true);
            monthUpdate();
            
        }
        
        private void monthUpdate()
        {
        	try
        	{
            // Builds the monthly clause for the offset and turns every equality test against
            // 'null' into an inequality.
            String whereClauseMonthly = ExpenseUtil.thisMonthWhereClause(mMonthlyCounter,"All",2);
            whereClauseMonthly=whereClauseMonthly.replace("='null'", "!='null'");  
        	// Rows are filtered for the month, their spending is queried and rollover is applied
        	// before the adapter is built, so the list and footer show the rolled-over amounts.
        	myCurrentBudgetData=checkDateRange(myBudgetMonthlyData,mMonthlyCounter,2);   
        	ArrayList<String> balanceList=new ArrayList<String>();
        	retrieveExpensePerBudget(mDbAdapter, whereClauseMonthly,myCurrentBudgetData,balanceList,whereClauseMonthlyList);
        	rolloverBalance(mDbAdapter, myCurrentBudgetData,mMonthlyCounter,2);
                   
            ExpenseBudgetListAdapter adapter = new ExpenseBudgetListAdapter(getActivity(),R.layout.budget_list_row, myCurrentBudgetData,balanceList);
            monthlyList.setAdapter(adapter);    
            registerForContextMenu(monthlyList);
            
            TextView tv= (TextView)view.findViewById(R.id.expenseDate);
            tv.setText(ExpenseUtil.getMonthPeriod(mMonthlyCounter));  
            popoluateFooter(monthlyList,myCurrentBudgetData,balanceList);
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        	}        	
        }
        
        /**
         * Sets up the yearly page in the same way and draws it through yearUpdate.
         */
        private void fillYearlyTab()
        {
        	
        	TypedArray a1=getActivity().obtainStyledAttributes(new int[] {R.attr.next_48});
    		TypedArray a2=getActivity().obtainStyledAttributes(new int[] {R.attr.previous_48});        	
    		ImageView beforeImageView;
        	ImageView afterImageView;
        	
        	Bitmap beforeBitmap=((BitmapDrawable) a2.getDrawable(0)).getBitmap();
        	beforeImageView = (ImageView) view.findViewById(R.id.previous);
        	beforeImageView.setImageBitmap(beforeBitmap);
        	
        	Bitmap afterBitmap=((BitmapDrawable) a1.getDrawable(0)).getBitmap();
        	afterImageView = (ImageView) view.findViewById(R.id.next);
        	afterImageView.setImageBitmap(afterBitmap);
        	
        	beforeImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {  
                	mYearlyCounter--;
                	yearUpdate();
                }
            });
        	
        	afterImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {  
                	mYearlyCounter++;
                	yearUpdate();
                }
            });
            yearlyList=(ListView)view.findViewById(R.id.budgetList);
            yearlyList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
      				@SuppressWarnings("unchecked")
                    Map<String, String> exp = (Map<String, String>) a.getItemAtPosition(position);
      						
      				edit(exp);
      			}
      	   });
            LayoutInflater inflater =LayoutInflater.from(getActivity());
            View header= inflater.inflate(R.layout.budget_list_header, null);
            
            if(themeColorInt==1 || themeColorInt>3)
        		header.setBackgroundColor(0x99222222);
        	if(yearlyList.getHeaderViewsCount()==0)
        		yearlyList.addHeaderView(header);
        	yearlyList.setNestedScrollingEnabled(true);
            yearUpdate();
        }
        private void yearUpdate()
        {
        	try
        	{
        		// The yearly clause for the offset comes from ExpenseUtil, with every equality
        		// test against 'null' turned into an inequality.
        		String whereClauseYearly = ExpenseUtil.thisYearWhereClause(mYearlyCounter,"All",2);
			    whereClauseYearly=whereClauseYearly.replace("='null'", "!='null'");  
        		// Code 3 makes checkDateRange and rolloverBalance take the year range from
        		// ExpenseManager.firstMonthOfYear and firstDayOfMonth rather than from the label.
        		myCurrentBudgetData=checkDateRange(myBudgetYearlyData,mYearlyCounter,3);
        		ArrayList<String> balanceList=new ArrayList<String>();
        		retrieveExpensePerBudget(mDbAdapter, whereClauseYearly,myCurrentBudgetData,balanceList,whereClauseYearlyList);
				rolloverBalance(mDbAdapter, myCurrentBudgetData,mYearlyCounter,3);
	                 
	            ExpenseBudgetListAdapter adapter = new ExpenseBudgetListAdapter(getActivity(),R.layout.budget_list_row, myCurrentBudgetData,balanceList);
	            yearlyList.setAdapter(adapter);
	            registerForContextMenu(yearlyList);
	            
	            TextView tv= (TextView)view.findViewById(R.id.expenseDate);
	            // The label shows the year for the offset.
	            tv.setText(ExpenseUtil.getYear(mYearlyCounter));  
	            popoluateFooter(yearlyList,myCurrentBudgetData,balanceList);
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        	} 
        }
        
        /**
         * Sets up a page of week-interval budgets. The interval is captured by the arrow
         * listeners, so each press redraws with the same interval, and the code here only ever
         * passes 2.
         */
        private void fillWeeklyIntervalTab(final int weekInterval)
        {
        	TypedArray a1=getActivity().obtainStyledAttributes(new int[] {R.attr.next_48});
    		TypedArray a2=getActivity().obtainStyledAttributes(new int[] {R.attr.previous_48});        	
    		ImageView beforeImageView;
    		ImageView afterImageView;
        	
        	Bitmap beforeBitmap=((BitmapDrawable) a2.getDrawable(0)).getBitmap();
        	beforeImageView = (ImageView) view.findViewById(R.id.previous);
        	beforeImageView.setImageBitmap(beforeBitmap);
        	
        	Bitmap afterBitmap=((BitmapDrawable) a1.getDrawable(0)).getBitmap();
        	afterImageView = (ImageView) view.findViewById(R.id.next);
        	afterImageView.setImageBitmap(afterBitmap);
        	
        	beforeImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {  
			    	mWeeklyCounter--;
	                weekIntervalUpdate(weekInterval);
                }
            });
        	
        	afterImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {  
			    	mWeeklyCounter++;
	                weekIntervalUpdate(weekInterval);
                }
            });
            
            weeklyList=(ListView)view.findViewById(R.id.budgetList);
            LayoutInflater inflater =LayoutInflater.from(getActivity());
            View header= inflater.inflate(R.layout.budget_list_header, null);
            
            if(themeColorInt==1 || themeColorInt>3)
        		header.setBackgroundColor(0x99222222);
        	if(weeklyList.getHeaderViewsCount()==0)
        		weeklyList.addHeaderView(header);
            
            weeklyList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
      				@SuppressWarnings("unchecked")
                    Map<String, String> exp = (Map<String, String>) a.getItemAtPosition(position);
      						
      				edit(exp);
      			}
      	    });
            weeklyList.setNestedScrollingEnabled(true);

            weekIntervalUpdate(weekInterval);

        }
        private void weekIntervalUpdate(final int weekInterval)
    	{
            // The preference is read on every redraw, so a toggle saved by the label's listener is
            // picked up in the very next pass.
            SharedPreferences myPortfolioTitles= getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
            final SharedPreferences.Editor myPortfolioEditor = myPortfolioTitles.edit();
            startOddWeek=myPortfolioTitles.getBoolean("BIWEEK_START_ODD",startOddWeek);

        	try
        	{
            // The range depends on the offset, the interval and which week parity starts a cycle,
            // and every equality test against 'null' is turned into an inequality.
            String whereClauseWeeklyInterval = ExpenseUtil.thisWeekIntervalWhereClause(mWeeklyCounter, "All", 2, weekInterval,startOddWeek);
            whereClauseWeeklyInterval=whereClauseWeeklyInterval.replace("='null'", "!='null'");
        	// Code 5 makes checkDateRange and rolloverBalance derive the two-week range from the
        	// static startOddWeek loaded above.
        	myCurrentBudgetData=checkDateRange(myBudget2WeeklyData,mWeeklyCounter,5);
        	ArrayList<String> balanceList=new ArrayList<String>();
        	retrieveExpensePerBudget(mDbAdapter, whereClauseWeeklyInterval,myCurrentBudgetData,balanceList,whereClause2WeeklyList);
			rolloverBalance(mDbAdapter, myCurrentBudgetData,mWeeklyCounter,5);
                   
            ExpenseBudgetListAdapter adapter = new ExpenseBudgetListAdapter(getActivity(),R.layout.budget_list_row, myCurrentBudgetData,balanceList);
            weeklyList.setAdapter(adapter);
            registerForContextMenu(weeklyList);
            
            TextView tv= (TextView)view.findViewById(R.id.expenseDate);
            tv.setText(ExpenseUtil.getWeekIntervalPeriod(mWeeklyCounter, weekInterval,startOddWeek));
			// The period label gets its own text color, with a second color for the same theme
			// values that change the header, as a sign that it can be tapped.
			tv.setTextColor(0xFF009688);
			if(themeColorInt==1 || themeColorInt>3)
				tv.setTextColor(0xFF1DE9B6);
            // tapping the period toggles whether the two-week cycle starts on an odd week
            tv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // The flag is written with commit before weekIntervalUpdate reads it back, so
                    // the redraw uses the toggled parity. Each redraw sets a fresh listener on the
                    // label, replacing the one before.
                    myPortfolioEditor.putBoolean("BIWEEK_START_ODD",!(startOddWeek));
                    myPortfolioEditor.commit();
                    weekIntervalUpdate(weekInterval);
                }
            });

            popoluateFooter(weeklyList,myCurrentBudgetData,balanceList);
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        	}
    	}
        
        /**
         * Sets up a page of month-interval budgets. The interval is captured by the arrow
         * listeners, and the code here passes 2, 3 or 6.
         */
        private void fillMonthlyIntervalTab(final int monthInterval)
        {
        	TypedArray a1=getActivity().obtainStyledAttributes(new int[] {R.attr.next_48});
    		TypedArray a2=getActivity().obtainStyledAttributes(new int[] {R.attr.previous_48});        	
    		
        	ImageView beforeImageView;
        	ImageView afterImageView;         	
           
        	Bitmap beforeBitmap=((BitmapDrawable) a2.getDrawable(0)).getBitmap();
        	beforeImageView = (ImageView) view.findViewById(R.id.previous);
        	beforeImageView.setImageBitmap(beforeBitmap);
        	
        	Bitmap afterBitmap=((BitmapDrawable) a1.getDrawable(0)).getBitmap();
        	afterImageView = (ImageView) view.findViewById(R.id.next);
        	afterImageView.setImageBitmap(afterBitmap);
        	
        	beforeImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {  
                	mMonthlyCounter--;
                	monthIntervalUpdate(monthInterval);
                }
            });
        	
        	afterImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {  
                	mMonthlyCounter++;
                	monthIntervalUpdate(monthInterval);
                }
            });
            monthlyList=(ListView)view.findViewById(R.id.budgetList);
            monthlyList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
      				@SuppressWarnings("unchecked")
                    Map<String, String> exp = (Map<String, String>) a.getItemAtPosition(position);
      						
      				edit(exp);
      			}
      	    });
            LayoutInflater inflater =LayoutInflater.from(getActivity());
            View header= inflater.inflate(R.layout.budget_list_header, null);
            
            if(themeColorInt==1 || themeColorInt>3)
        		header.setBackgroundColor(0x99222222);
        	if(monthlyList.getHeaderViewsCount()==0)
        		monthlyList.addHeaderView(header);
        	monthlyList.setNestedScrollingEnabled(true);
        	monthIntervalUpdate(monthInterval);
            
        }
        
        /**
         * Redraws a month-interval page. Intervals 2, 3 and 6 each have their own row list,
         * where-clause list and period code (6, 7 and 8), and no other interval value is handled.
         */
        private void monthIntervalUpdate(int monthInterval)
        {
        	try
        	{
            // The clause covers the span of the chosen interval at the offset, with every equality
            // test against 'null' turned into an inequality.
            String whereClauseMonthlyInterval = ExpenseUtil.thisMonthIntervalWhereClause(mMonthlyCounter,"All",2,monthInterval);
            whereClauseMonthlyInterval=whereClauseMonthlyInterval.replace("='null'", "!='null'");  
            ArrayList<String> balanceList=new ArrayList<String>();
            if(monthInterval==2)
            {
            	myCurrentBudgetData=checkDateRange(myBudget2MonthlyData,mMonthlyCounter,6);
            	retrieveExpensePerBudget(mDbAdapter, whereClauseMonthlyInterval,myCurrentBudgetData,balanceList,whereClause2MonthlyList);
        		rolloverBalance(mDbAdapter, myCurrentBudgetData,mMonthlyCounter,6);
            }
            if(monthInterval==3)
            {
            	myCurrentBudgetData=checkDateRange(myBudget3MonthlyData,mMonthlyCounter,7);
            	retrieveExpensePerBudget(mDbAdapter, whereClauseMonthlyInterval,myCurrentBudgetData,balanceList,whereClause3MonthlyList);
        		rolloverBalance(mDbAdapter, myCurrentBudgetData,mMonthlyCounter,7);
            }
            if(monthInterval==6)
            {
            	myCurrentBudgetData=checkDateRange(myBudget6MonthlyData,mMonthlyCounter,8);
            	retrieveExpensePerBudget(mDbAdapter, whereClauseMonthlyInterval,myCurrentBudgetData,balanceList,whereClause6MonthlyList);
        		rolloverBalance(mDbAdapter, myCurrentBudgetData,mMonthlyCounter,8);
            }
                   
            ExpenseBudgetListAdapter adapter = new ExpenseBudgetListAdapter(getActivity(),R.layout.budget_list_row, myCurrentBudgetData,balanceList);
            monthlyList.setAdapter(adapter);    
            registerForContextMenu(monthlyList);
            
            TextView tv= (TextView)view.findViewById(R.id.expenseDate);
            tv.setText(ExpenseUtil.getMonthIntervalPeriod(mMonthlyCounter,monthInterval));  
            popoluateFooter(monthlyList,myCurrentBudgetData,balanceList);
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        	}        	
        }
        /**
         * Replaces the list footer with totals for the shown rows. The footer is attached only
         * when there are rows, but its fields are filled in every case.
         */
        private void popoluateFooter(ListView lv,List<Map<String,String>> myCurrentBudgetData,ArrayList<String> balanceList)
        {
            // The old footer is removed before a new one is inflated, so repeated redraws do not
            // stack footers.
            if(lv.getFooterViewsCount()>0)
                lv.removeFooterView(vfooter);
            LayoutInflater inflater = LayoutInflater.from(getActivity());      
            vfooter = inflater.inflate(R.layout.budget_list_footer, null, false);
            if(lv.getFooterViewsCount()==0 && myCurrentBudgetData!=null && myCurrentBudgetData.size()>0)
                lv.addFooterView(vfooter);
            if(themeColorInt==1 || themeColorInt>3)
        		vfooter.setBackgroundColor(0x99222222);            
            String strMonthlyIncome="";
            String strBudget="";
            String strSpent="";
            // balanceList matches the rows by index. A null entry counts as 0.00, and commas are
            // stripped before adding.
            for(int k=0;k<myCurrentBudgetData.size();k++)
            {
            	Map<String, String> exp = myCurrentBudgetData.get(k);
            	String spent = exp.get("amount");
            	String balance = balanceList.get(k);
            	if(balance==null)
            		balance="0.00";

            	String strBalance=balance.replaceAll(",", "");
            	strMonthlyIncome=""+ExpenseUtil.addAmount(strMonthlyIncome.replaceAll(",", ""), strBalance);
            	strSpent=""+ExpenseUtil.addAmount(strSpent, spent);
            }
            
            // With no rows the balance total stays empty and is treated as 0.
            if("".equals(strMonthlyIncome))
            	strMonthlyIncome="0";
            strBudget=strMonthlyIncome;
            // The difference is the sum of row amounts minus the sum of balances. For example,
            // amounts 100 and 50 with balances 30 and 80 give 150 - 110 = 40, which is shown in
            // green, and the second field shows 110/150 after currency formatting. A result
            // starting with "-" is shown in red.
            String difference = ExpenseUtil.convertToCurrencyWithMinus(ExpenseUtil.addAmount(strSpent, "-"+strBudget));
            String budgetSpent = ExpenseUtil.convertToCurrencyWithMinus(strBudget)+"/"+ExpenseUtil.convertToCurrencyWithMinus(strSpent);

            TextView text1 = (TextView)vfooter.findViewById(R.id.text2);
            text1.setText(difference);
            TextView text2 = (TextView)vfooter.findViewById(R.id.text4);
            text2.setText(budgetSpent);
            if(difference!=null && difference.startsWith("-"))
            	text1.setTextColor(Constants.RED);
            else
            	text1.setTextColor(Constants.GREEN);
        }

        // Creates a context menu
	    @Override
		public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
		{
			super.onCreateContextMenu(menu, v, menuInfo);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    	if(info.id>=0)
	    	{
	    	  menu.setHeaderTitle(R.string.budget);
	  	      menu.add(0, 10, 0, R.string.view_transactions);	
	  	      menu.add(0, 11, 0, R.string.edit);
		      menu.add(0, 12, 0, R.string.delete);
		      // The chart item depends on the pager position, offered only at positions 0 to 2,
		      // not on the index of the period.
		      if(mPager.getCurrentItem()==0 || mPager.getCurrentItem()==1 || mPager.getCurrentItem()==2)
		      menu.add(0, 13, 0, R.string.chart);
	    	}
		}
	    
	    @Override
		public boolean onContextItemSelected(MenuItem item) 
		{
			// only the fragment of the visible page handles the selection
			if (!getUserVisibleHint())
		        return false;
	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    	// This page's rows are saved under its own title, and the rows used are looked up by
	    	// the title of the visible page. Both are the same page once the visibility check
	    	// above has passed.
	    	myDataList.put((String) mAdapter.getPageTitle(mNum), myCurrentBudgetData);
	    	List<Map<String,String>> myCBD=new ArrayList<Map<String,String>>();
	    	if(myDataList.get((String) mAdapter.getPageTitle(mPager.getCurrentItem()))!=null)
	    		myCBD=myDataList.get((String) mAdapter.getPageTitle(mPager.getCurrentItem()));
	    	// A stale or empty row list, or an id past its end, makes the selection go unhandled.
	    	if(myCBD==null || myCBD.size()==0)
	    		return false;
	    	if(info.id>=myCBD.size())
	    		return false;
            String title = (String) mAdapter.getPageTitle(mNum);
	    	// The clause comes from the static list that belongs to this page's kind. That list
	    	// was refilled in the same row order as myCBD, so the row index picks the matching
	    	// clause.
	    	String whereClause="";
	    	if(allBudgetTabs.indexOf(title)==0)
	    		whereClause = whereClauseDailyList.get(((int) info.id));
            if(allBudgetTabs.indexOf(title)==1)
                whereClause = whereClauseWeeklyList.get(((int) info.id));
	    	if(allBudgetTabs.indexOf(title)==2)
	    		whereClause = whereClauseMonthlyList.get(((int) info.id));
			if(allBudgetTabs.indexOf(title)==3)
				whereClause = whereClauseYearlyList.get(((int) info.id));
			if(allBudgetTabs.indexOf(title)==5)
                whereClause = whereClause2WeeklyList.get(((int) info.id));
			if(allBudgetTabs.indexOf(title)==6)
                whereClause = whereClause2MonthlyList.get(((int) info.id));
            if(allBudgetTabs.indexOf(title)==7)
                whereClause = whereClause3MonthlyList.get(((int) info.id));
            if(allBudgetTabs.indexOf(title)==8)
                whereClause = whereClause6MonthlyList.get(((int) info.id));
	    	Map<String, String> exp = myCBD.get(((int) info.id));
	        switch (item.getItemId()) 
	        {
	        // Opens the transaction list limited by this row's where clause, titled
	        // "account:category:subcategory".
	        case 10:
	        	String account = exp.get("account");	            
	    		String category= exp.get("category");
	    		String subcategory= exp.get("subcategory");
	        	
	    	    Bundle bPie = new Bundle();
	            Intent iPie = new Intent(getActivity(), ExpenseAccountExpandableList.class);            
	            bPie.putString("title", exp.get("account")+":"+category+":"+subcategory);
	            bPie.putString("account", exp.get("account"));
	            bPie.putString("whereClause", whereClause);
	            iPie.putExtras(bPie);
	            startActivityForResult(iPie, ACTIVITY_EDIT);

	    		break;
	        case 11:
	             edit(exp);
	        	break;
	        case 12:
	        	delete(exp);
	        	break;
	        // Opens the budget chart with the same clause, plus the pager position and the row's
	        // current amount, which may already be rolled over.
	        case 13:
	        	category= exp.get("category");
	    		subcategory= exp.get("subcategory");
	        	
	    	    bPie = new Bundle();
	            iPie = new Intent(getActivity(), ChartNewBudgetChart.class);            
	            bPie.putString("title", exp.get("account")+":"+category+":"+subcategory);
	            bPie.putString("account", exp.get("account"));
	            bPie.putString("whereClause", whereClause);
	            bPie.putInt("tab", mPager.getCurrentItem());
	            bPie.putString("amount", exp.get("amount"));
	            iPie.putExtras(bPie);
	            startActivityForResult(iPie, ACTIVITY_EDIT);

		       	break;

	        } 
	        return super.onContextItemSelected(item);
	    }
	    
	    /**
	     * With no row, opens an empty add screen. With a row, passes its fields to the same screen
	     * with "isNew" set to false.
	     */
	    private void edit(Map<?, ?> exp)
	    {
	    	if(exp==null)
	    	{
	    		startActivityForResult(new Intent(getActivity(),ExpenseBudgetAdd.class), ACTIVITY_EDIT);
	    		return;
	    	}
	    	Bundle bundle = new Bundle();
			Intent i = new Intent(getActivity(),ExpenseBudgetAdd.class);
			bundle.putString("rowId", Util.strUtil(exp.get("rowId")));
			bundle.putString("category", Util.strUtil(exp.get("category")));
			bundle.putString("account", Util.strUtil(exp.get("account")));
            // The stored amount is passed rather than "amount", because rolloverBalance may have
            // rewritten "amount" for display.
            bundle.putString("amount", Util.strUtil(exp.get("originalAmount")));
            bundle.putString("alertAmount", Util.strUtil(exp.get("alert")));
			bundle.putString("subcategory", Util.strUtil(exp.get("subcategory")));
			bundle.putString("property", Util.strUtil(exp.get("property")));
            bundle.putString("property2", Util.strUtil(exp.get("property2")));
            bundle.putString("property3", Util.strUtil(exp.get("property3")));
            bundle.putString("description", Util.strUtil(exp.get("description")));
			bundle.putBoolean("isNew", false);
            // The frequency code is passed as an int under "period".
            bundle.putInt("period", Util.convertStrToInt((String)exp.get("period")));
		    i.putExtras(bundle);
			startActivityForResult(i, ACTIVITY_EDIT);
	    }
	    /**
	     * Deletes one budget row after confirmation. A missing or empty rowId shows no dialog.
	     */
	    private void delete(Map<?, ?> exp) 
		{
	    	String strId = (String)exp.get("rowId");
	    	if(strId!=null && !"".equals(strId))
	    	{
	    		final int rowId=Integer.valueOf(strId);
		 	   	DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
		 	        	@Override
		                public void onClick(DialogInterface dialog, int which) {
		 	    	    	// The adapter may have been closed by an earlier retrieveBudget, so it
		 	    	    	// is reopened before the delete.
		 	    	    	if(!mDbAdapter.isDbOpen())
		 	    	    		mDbAdapter.open();
		 	    	    	boolean success=mDbAdapter.delete("expense_budget", rowId);
		 	    			if(success)
		 	    			{
		 	    				ExpenseUtil2.updateSyncFlag(getActivity(), success);
		 	    				Toast.makeText(getActivity(),getResources().getString(R.string.delete_success_msg),Toast.LENGTH_LONG).show();
		 	    			}
		 	    			else
		 	    				Toast.makeText(getActivity(),getResources().getString(R.string.alert_delete_fail_msg),Toast.LENGTH_LONG).show();
		 	    			
		 	    			// After the delete the budgets are reloaded and the pages rebuilt in
		 	    			// both outcomes, and the pager is asked to stay on the same position.
		 	    			retrieveBudget(getActivity(),mDbAdapter);	 	 
		 	    	    	mAdapter.notifyDataSetChanged();
		 	    	    	mPager.setCurrentItem(mPager.getCurrentItem());
		 	    	    	
		 	        	}
		 	    };
		 	    
		 	   	Resources res = getActivity().getResources();		      
		    	AlertDialog myDialog= Util.createFileOpenDialog(getActivity(), null, res.getString(R.string.delete_confirmation), 
					android.R.drawable.ic_dialog_alert, res.getString(R.string.delete_record_msg), 
					res.getString(R.string.ok), okListener, res.getString(R.string.cancel), null);
		    	myDialog.show();
	    	}
	        
	    }
	    /**
	     * Results for screens started from this fragment come back here rather than to the
	     * activity. The page stays where it is, and the reload runs only for ACTIVITY_EDIT with
	     * RESULT_OK.
	     */
	    @Override
		public void onActivityResult(int requestCode,int resultCode,Intent intent) 
		{
			super.onActivityResult(requestCode, resultCode, intent);
			int selectedTabId = mPager.getCurrentItem();
			if(intent!=null)
				intent.getExtras();
			if (requestCode == ACTIVITY_EDIT && RESULT_OK == resultCode) 
			{
	        	retrieveBudget(getActivity(),mDbAdapter);
	        	mAdapter.notifyDataSetChanged();
	    		mPager.setCurrentItem(selectedTabId);
	     	}		
		}
    }
    
    /**
     * Reads every budget row and groups the rows into the static lists by frequency code. It
     * returns false when reading fails, and it closes the cursor and the database adapter in both
     * outcomes.
     */
    private static boolean retrieveBudget(Context myApp,ExpenseDbAdapter mDbAdapter)
    {
    	// All lists are replaced before the read, so a failed read leaves every page empty rather
    	// than showing old rows.
    	myBudgetDailyData=new ArrayList<Map<String,String>>();
    	myBudgetWeeklyData=new ArrayList<Map<String,String>>();
    	myBudgetMonthlyData=new ArrayList<Map<String,String>>();
    	myBudgetYearlyData=new ArrayList<Map<String,String>>();
        myBudget2WeeklyData=new ArrayList<Map<String,String>>();
    	myBudget2MonthlyData=new ArrayList<Map<String,String>>();
        myBudget3MonthlyData=new ArrayList<Map<String,String>>();
        myBudget6MonthlyData=new ArrayList<Map<String,String>>();
    	Resources res=myApp.getResources();
    	Cursor budgetCursor=null;
    	
        try
        {
	        if(!mDbAdapter.isDbOpen())
	            mDbAdapter.open();
	        // Rows come sorted by account, category and subcategory, and the lists keep that
	        // order.
	        budgetCursor = mDbAdapter.fetchBudgetExpense(null,"account ASC, category ASC, subcategory ASC");
	        
	        if (budgetCursor != null) 
	        {
	            if ((budgetCursor.moveToFirst())) 
	            {
                    // Column indexes are looked up once, before the loop, and reused for every
                    // row.
                    int rowIdColumn = budgetCursor.getColumnIndex("_id");
                    int accountColumn = budgetCursor.getColumnIndex("account");
                    int amountColumn = budgetCursor.getColumnIndex("amount");
                    int categoryColumn = budgetCursor.getColumnIndex("category");
                    int subcategoryColumn = budgetCursor.getColumnIndex("subcategory");
                    int alertColumn = budgetCursor.getColumnIndex("alert");
                    int descriptionColumn = budgetCursor.getColumnIndex("description");
                    int frequencyColumn = budgetCursor.getColumnIndex("frequency");
                    int budgetColumn = budgetCursor.getColumnIndex("property");
                    int paymentMethodColumn = budgetCursor.getColumnIndex("property2");
                    int expenseTagsColumn = budgetCursor.getColumnIndex("property3");
	                do 
	                {
	                    String strRowid="" + budgetCursor.getLong(rowIdColumn);	
	                    String account = budgetCursor.getString(accountColumn);
	                    String amount = budgetCursor.getString(amountColumn);
	                    String category = budgetCursor.getString(categoryColumn);
	                    String subcategory = budgetCursor.getString(subcategoryColumn);
                        String description = budgetCursor.getString(descriptionColumn);
	                    String period = budgetCursor.getString(frequencyColumn);
	                    String budgetAmount = budgetCursor.getString(budgetColumn);
                        String paymentMethod = budgetCursor.getString(paymentMethodColumn);
                        String expenseTags = budgetCursor.getString(expenseTagsColumn);
	                    String alertAmount = budgetCursor.getString(alertColumn);
	                    
	        			// A subcategory equal to the all_subcategories resource string is stored
	        			// as "All", which the query builders treat as no subcategory filter.
	        			if(myApp.getResources().getString(R.string.all_subcategories).equals(subcategory))
	        				subcategory="All";
	        			
	                    Map<String,String> budget = new HashMap<String,String>();
	                    
	                    budget.put("rowId", strRowid);
	                    budget.put("account",account);	                    
	                    budget.put("category", category);
	                    budget.put("subcategory", subcategory);
	                    budget.put("period",period);	 
	                    budget.put("amount",amount);
                        // The stored amount is kept under a second key because rolloverBalance
                        // overwrites "amount". Rollover always starts from "originalAmount", so
                        // repeated redraws do not compound.
                        budget.put("originalAmount",amount);
                        budget.put("alert",alertAmount);
                        budget.put("description", description);
	                    budget.put("property",budgetAmount);
                        budget.put("property2",paymentMethod);
                        budget.put("property3",expenseTags);

	                    // Codes 0 to 3 and 5 to 8 each fill one list. Rows with any other
	                    // frequency are read but kept in none of them.
	                    if("0".equals(period))
	                    	myBudgetDailyData.add(budget);
	                    if("1".equals(period))
	                    	myBudgetWeeklyData.add(budget);
	                    if("2".equals(period))
	                    	myBudgetMonthlyData.add(budget);
	                    if("3".equals(period))
	                    	myBudgetYearlyData.add(budget);
                        if("5".equals(period))
                            myBudget2WeeklyData.add(budget);
                        if("6".equals(period))
                            myBudget2MonthlyData.add(budget);
                        if("7".equals(period))
                            myBudget3MonthlyData.add(budget);
                        if("8".equals(period))
                            myBudget6MonthlyData.add(budget);
                    }
	                while (budgetCursor.moveToNext()); 
	            }
        	}
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        	return false;
        }
		finally
		{
	        if(budgetCursor!=null)
	            budgetCursor.close();
	        // The adapter is closed after every load. Later users check isDbOpen and reopen it.
	        mDbAdapter.close();
		}
        
        return true;
    }
    
    /**
     * Queries how much has been spent against each budget row. For every row in budgetList it adds
     * one amount to balanceList and, when a list is given, the row's full where clause to
     * whereClauseList, both in row order. An exception stops the loop, and later rows get no
     * entry.
     */
    public static void retrieveExpensePerBudget(ExpenseDbAdapter mDbAdapter,String whereClause,List<Map<String,String>> budgetList,
    		List<String> balanceList, List<String> whereClauseList) 
    {
    	// The clause list is cleared first, because it has to match only the rows of this call.
    	if(whereClauseList!=null)
    		whereClauseList.clear();
    	String where="";
        // When the base clause excludes account transfers, the exact text " AND category!='Account
        // Transfer'" is removed. The exclusion is then added back only for rows whose category is
        // "All-1".
        if(whereClause!=null && whereClause.indexOf("!='Account Transfer'")!=-1)
            whereClause = whereClause.replace("AND category!='Account Transfer'", "");    			
        try
        {
	    	for(int i=0;i<budgetList.size();i++)
	    	{
	    		where=whereClause;
		    	Map<String, String> budget = budgetList.get(i);
		    	String account = budget.get("account");
		    	
		        // A named account limits the query to that account list. "All" uses every account
		        // in ExpenseManager.myAccountNames, and an empty or null account adds no account
		        // filter.
		        if(account!=null && !"".equals(account) && !"All".equalsIgnoreCase(account))
		            where = where+" and account in ("+ExpenseUtil2.processStr(account)+")";
		        if("All".equalsIgnoreCase(account))
		            where = where+" and account in ("+ExpenseUtil2.processStr(ExpenseManager.myAccountNames)+")";
		
		        String category = budget.get("category");
		    	       
		        if(category!=null && !"".equals(category))
		        {
                    // "All-1" matches every category except account transfers, "All" matches every
                    // category, and any other value is used as a category list.
                    if("All-1".equalsIgnoreCase(category))
                    {
                        where = where+" and category!='Account Transfer'";
                    }
                    if(!"All".equalsIgnoreCase(category) && !"All-1".equalsIgnoreCase(category))
                        where = where+" and category in ("+ExpenseUtil2.processStr(category.trim())+")";
		        }

                String subcategory = budget.get("subcategory");

			    if(subcategory!=null && !"".equals(subcategory))
                {
                    if(!"All".equalsIgnoreCase(subcategory)){
                        where = where + " and subcategory in (" + ExpenseUtil2.processStr(subcategory.trim()) + ")";
                    }
                }

                String paymentMethod = budget.get("property2");

                // A payment method stored under "property2" adds a payment_method filter.
                if(paymentMethod!=null && !"".equals(paymentMethod))
                {
                    where = where+" and payment_method in ("+ExpenseUtil2.processStr(paymentMethod.trim())+")";
                }

                // Splitting on "Income" with limit -1 counts how often the word occurs. More than
                // one occurrence means the row's own filters name Income, so the base exclusion of
                // Income is turned into an exclusion of empty categories.
                String[] whereParts = where.split("Income",-1);
                if(whereParts.length>2)
                    where = where.replace("category!=\'Income\'", "category!=\'\'");

                String expenseTags = budget.get("property3");

                // Tags stored under "property3" first remove every "Income" text from the clause,
                // then add a LIKE condition on expense_tag built by processLikeStr.
                if(expenseTags!=null && !"".equals(expenseTags))
                {
                    where = where.replace("Income","")+" and  ("+ExpenseUtil2.processLikeStr("expense_tag",expenseTags)+")";
                }
		        // A row that covers several accounts is queried with the stored currency rates,
		        // and any other row is queried without them.
		        String amount=ExpenseUtil2.retrieveBalance(mDbAdapter,where,
                        (ExpenseUtil2.isMultipleAccounts(account)?ExpenseManager.allRetrieveCurrencyRate:null));
		        // The sign is flipped. For example, "-45.00" becomes "45.00", "20.00" becomes
		        // "-20.00", and a zero value stays unsigned.
		        if(amount.startsWith("-"))
		        	amount=amount.replace("-", "");
		        else if(Util.convertStrToDouble(amount)!=0)
		        	amount="-"+amount;
		        balanceList.add(amount);
                if(whereClauseList!=null)
                    whereClauseList.add(where);
            }
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
    }
    
    /**
     * Returns the budgets active in the period given by an offset and a period code, reusing the
     * maps from budgetList. For period codes other than 0 it also stores "totalDays" and
     * "daysLeft" on each map it examines. A row whose dates fail to parse is printed and left out.
     */
    public static List<Map<String,String>> checkDateRange(List<Map<String,String>> budgetList,int tMonth,
    		int dateCounter)
    {
    	List<Map<String,String>> currentBudgetList=new ArrayList<Map<String,String>>();
    	String[] weekName = new String[2];
    	// For code 0, tMonth holds a day in seconds, and the period starts and ends on that day.
    	if(dateCounter==0)
    	{
    		String date=ExpenseUtil.covertDateLongToStr(tMonth*1000L, ExpenseManager.dateFormat);
			weekName[0]=date;
			weekName[1]=date;
    	}
    	// Codes 1, 2 and 5 to 8 take the period from the display text of the ExpenseUtil helpers,
    	// split on " - " into start and end.
    	if(dateCounter==1)
			weekName= ExpenseUtil.getWeekPeriod(tMonth).split(" - ");
		if(dateCounter==2)
			weekName= ExpenseUtil.getMonthPeriod(tMonth).split(" - ");
		if(dateCounter==3)
		{
			// The yearly period follows ExpenseManager.firstMonthOfYear and firstDayOfMonth. When
			// this year's start is still ahead of today the offset is lowered by one, so offset 0
			// is the budget year that contains today. For example, with the year starting at
			// Calendar month 3 and today in month 1, offset 0 begins at month 3 of the previous
			// year.
			Calendar c2 = Calendar.getInstance();
			c2.add(Calendar.YEAR, 0);
			c2.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
			c2.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
			if(c2.after(Calendar.getInstance()))
			{
				tMonth=tMonth-1;	
			}
			Calendar c = Calendar.getInstance();
			c.add(Calendar.YEAR, tMonth);
			c.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
			c.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
			weekName[0]=ExpenseUtil.covertDateLongToStr(c.getTimeInMillis(), ExpenseManager.dateFormat);
			
			c.add(Calendar.YEAR, 1);
			c.add(Calendar.DATE, -1);
			weekName[1]=ExpenseUtil.covertDateLongToStr(c.getTimeInMillis(), ExpenseManager.dateFormat);
		}
        if(dateCounter==5)
            weekName= ExpenseUtil.getWeekIntervalPeriod(tMonth,2,startOddWeek).split(" - ");
        if(dateCounter==6)
            weekName= ExpenseUtil.getMonthIntervalPeriod(tMonth,2).split(" - ");
        if(dateCounter==7)
            weekName= ExpenseUtil.getMonthIntervalPeriod(tMonth,3).split(" - ");
        if(dateCounter==8)
            weekName= ExpenseUtil.getMonthIntervalPeriod(tMonth,6).split(" - ");
    
    	// Period bounds are parsed with ExpenseManager.dateFormat in the US locale, the format the
    	// period texts were written in.
    	SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat,Locale.US);
    			
    	for(int i=0;i<budgetList.size();i++)
    	{
    		try
    		{
	    		Map<String, String> budget = budgetList.get(i);
		    		
		    	if(dateCounter!=0)
		    	{
                    String eDate = weekName[1];
                    String sDate = weekName[0];

                    Date day1 = sdf.parse(eDate);
                    Date day2 = sdf.parse(sDate);

                    // The maps are the shared static ones, so totalDays and daysLeft stay on them
                    // until the next call overwrites them.
                    String totalDays= Util.dayDiff(day2,day1);
                    budget.put("totalDays", totalDays);

                    // Days left count from today once the period has started, or from the period
                    // start for a period that lies ahead.
                    Date mDate = new Date();
                    if(day2.before(mDate))
                        day2=mDate;
                    String daysLeft= Util.dayDiff(day2,day1);
                    // An empty result from dayDiff removes any daysLeft left on the map by an
                    // earlier period.
                    if(!"".equals(daysLeft))
                    {
                        budget.put("daysLeft", daysLeft);
                    }
                    else
                        budget.remove("daysLeft");

                }
                // "property" holds the budget's own dates as "start;end" in yyyy-MM-dd, either of
                // which can be empty. A budget without it is active in every period.
                String frequency = budget.get("property");
		    	if(frequency==null || "".equals(frequency.trim()))
		    	{
		    		currentBudgetList.add(budget);
		    		continue;
		    	}	    		
		        
		        String[] dates=frequency.split(";");
		    	Date startDate = sdf.parse(weekName[0]);
		    	Date endDate = sdf.parse(weekName[1]);

                // For the yearly code the bounds are anchored again to firstMonthOfYear and
                // firstDayOfMonth within the parsed start year.
                if(dateCounter==3)
                {
                    Calendar c3 = Calendar.getInstance();
                    c3.setTime(startDate);
                    c3.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
                    c3.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
                    startDate = c3.getTime();
                    c3.add(Calendar.YEAR, 1);
                    c3.add(Calendar.DATE, -1);
                    endDate = c3.getTime();
                }
		    	
		    	// A budget is kept when its start is not after the period end and its end is not
		    	// before the period start. Only an overlap with the period is needed.
		    	if(dates.length>0 && !"".equals(dates[0]))
		    	{
		    		Date date = new SimpleDateFormat("yyyy-MM-dd",Locale.US).parse(dates[0]);
		    		if(date.after(endDate))
		    			continue;
		    	}
                if(dates.length>1 && !"".equals(dates[1]))
                {
                    Date date = new SimpleDateFormat("yyyy-MM-dd",Locale.US).parse(dates[1]);
                    if(date.before(startDate))
                        continue;
                }
                currentBudgetList.add(budget);
	        }
    		catch(Exception ex)
    		{
    			ex.printStackTrace();
    		}
    	}
    	return currentBudgetList;
    }

    /**
     * Adds unused allowance from earlier periods to each budget that has a start date and whose
     * third "property" field is not "NO". It counts the periods from the budget start to the shown
     * period, sets "amount" to (count + 1) times the stored amount minus what was spent from the
     * start up to the day before the shown period, and leaves other rows unchanged.
     */
    public static void rolloverBalance(ExpenseDbAdapter mDbAdapter,List<Map<String,String>> budgetList, int tMonth,int dateCounter)
    {
        List<Map<String,String>> currentBudgetList=new ArrayList<Map<String,String>>();
        String[] monthName = new String[2];
		// The shown period's start is found as in checkDateRange. For code 3, though, the year
		// runs from the first day of the calendar year at the offset.
		if(dateCounter==0)
		{
			String date=ExpenseUtil.covertDateLongToStr(tMonth*1000L, ExpenseManager.dateFormat);
			monthName[0]=date;
			monthName[1]=date;
		}
        if(dateCounter==1)
            monthName= ExpenseUtil.getWeekPeriod(tMonth).split(" - ");
        if(dateCounter==2)
            monthName= ExpenseUtil.getMonthPeriod(tMonth).split(" - ");
        if(dateCounter==3)
        {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.YEAR, tMonth);
            c.set(Calendar.DAY_OF_YEAR, 1);
            monthName[0]= ExpenseUtil.covertDateLongToStr(c.getTimeInMillis(), ExpenseManager.dateFormat);
            c.add(Calendar.YEAR, 1);
            c.set(Calendar.DAY_OF_YEAR, 1);
            c.add(Calendar.YEAR, -1);
            monthName[1]= ExpenseUtil.covertDateLongToStr(c.getTimeInMillis(), ExpenseManager.dateFormat);
        }
        if(dateCounter==5)
            monthName= ExpenseUtil.getWeekIntervalPeriod(tMonth,2,startOddWeek).split(" - ");
        if(dateCounter==6)
            monthName= ExpenseUtil.getMonthIntervalPeriod(tMonth,2).split(" - ");
        if(dateCounter==7)
            monthName= ExpenseUtil.getMonthIntervalPeriod(tMonth,3).split(" - ");
        if(dateCounter==8)
            monthName= ExpenseUtil.getMonthIntervalPeriod(tMonth,6).split(" - ");

        SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat,Locale.US);
        for(int k=0;k<budgetList.size();k++)
        {
            try
            {
                // The maps in budgetList are changed in place, which is how the new "amount"
                // reaches the adapter and the footer.
                Map<String, String> exp = budgetList.get(k);
            
                String frequency = exp.get("property");
                if(frequency==null || "".equals(frequency))
                {
                    currentBudgetList.add(exp);
                    continue;
                }

                // The first field is the budget start date, the second its end date, and the third
                // a rollover switch.
                String[] dates=frequency.split(";");
                
                // roll over only when a start date is set and rollover is not switched off
                if((dates.length<=0 || !"".equals(dates[0])) && (dates.length<=2 || !"NO".equalsIgnoreCase(dates[2])))
                {
                    SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd");
                    // The start is parsed as yyyy-MM-dd in the default locale. The end of the
                    // spending range is the last millisecond of the day before the shown period.
                    Date sDate = sdfs.parse(dates[0]);
                    Date eDate = sdf.parse(monthName[0]);
                    Calendar ca1 = Calendar.getInstance();
                    ca1.setTime(eDate);
                    ca1.add(Calendar.DAY_OF_YEAR, -1);
                    ca1.set(Calendar.HOUR_OF_DAY,23);
                    ca1.set(Calendar.MINUTE,59);
                    ca1.set(Calendar.SECOND,59);
                    ca1.set(Calendar.MILLISECOND,999);
                    eDate=ca1.getTime();
                    // For daily budgets the count is the number of whole days before the shown
                    // day, plus one. For example, a start three days earlier gives 2 whole days
                    // plus one, so 3. A range that ends before the start gives 0.
                    long d1 = (eDate.getTime() - sDate.getTime()) / (1000 * 60 * 60 * 24);
                    if (eDate.getTime() - sDate.getTime() < 0)
                        d1 = 0;
                    else
                        d1 = d1 + 1;
                    int numPayments = (int) d1;

                    // Weekly: the start moves to ExpenseManager.firstDayOfWeek, and days up to
                    // seven days before the period end are divided by 7, rounded up. For example,
                    // 13 days gives 1 remainder 6, so 2.
                    if(dateCounter==1)
                    {
                        Calendar ca2 = Calendar.getInstance();
                        ca2.setTime(sDate);
                        ca2.set(Calendar.DAY_OF_WEEK,ExpenseManager.firstDayOfWeek);
                        sDate=ca2.getTime();                        
                        Calendar ca3 = Calendar.getInstance();
                        eDate=sdf.parse(monthName[1]);
                        ca3.setTime(eDate);
                        ca3.add(Calendar.DAY_OF_WEEK, -7);
                        eDate=ca3.getTime();                    
                        long d2 = (eDate.getTime() - sDate.getTime()) / (1000 * 60 * 60 * 24);
                        int numPayments1 = (int) d2;
                        long x = numPayments1 % 7;
                        numPayments = (numPayments1) / 7;
                        if(x>0)
                            numPayments=numPayments+1;
                    }
                    // Monthly: the start moves to firstDayOfMonth, and the end is the day before
                    // the budget month that holds today at the offset. For example, with
                    // firstDayOfMonth 1, a start in Calendar month 2 and an end in month 4 of the
                    // same year give 2 months, plus 1 because the end day is not before the start
                    // day, so 3.
                    if(dateCounter==2)
                    {
                        Calendar ca2 = Calendar.getInstance();
                        ca2.setTime(sDate);
                        ca2.set(Calendar.DAY_OF_MONTH,ExpenseManager.firstDayOfMonth);
                        sDate=ca2.getTime();
                        Calendar ca3 = Calendar.getInstance();
                        ca3.add(Calendar.MONTH,tMonth);
                        if(ca3.get(Calendar.DAY_OF_MONTH)<ExpenseManager.firstDayOfMonth)
                            ca3.add(Calendar.MONTH,-1);
                        ca3.set(Calendar.DAY_OF_MONTH,ExpenseManager.firstDayOfMonth);
                        ca3.add(Calendar.DATE,-1);
                        eDate=ca3.getTime();
                        int year1 = ca2.get(Calendar.YEAR);
                        int year2 = ca3.get(Calendar.YEAR);
                        int month1 = ca2.get(Calendar.MONTH);
                        int month2 = ca3.get(Calendar.MONTH);
                        int monthx=(year2-year1)*12+(month2-month1);
                        if(ca3.get(Calendar.DAY_OF_MONTH)>=ca2.get(Calendar.DAY_OF_MONTH))
                            monthx=monthx+1;
                        numPayments= monthx;
                    }

                    // Yearly: the count is the number of calendar years from the start year to the
                    // year before the one at the offset. For example, a start in year Y viewed at
                    // year Y+2 gives 2.
                    if(dateCounter==3)
                    {
                        Calendar ca2 = Calendar.getInstance();
                        ca2.setTime(sDate);
                        ca2.set(Calendar.DAY_OF_YEAR,1);
                        sDate=ca2.getTime();
                        Calendar ca3 = Calendar.getInstance();
                        ca3.add(Calendar.YEAR,tMonth);
                        ca3.set(Calendar.DAY_OF_YEAR,1);
                        ca3.add(Calendar.YEAR,-1);
                        int year1 = ca2.get(Calendar.YEAR);
                        int year2 = ca3.get(Calendar.YEAR);
                        numPayments = year2 - year1 + 1;
                    }

                    // For two-weekly budgets the start is snapped to the first day of its week. It
                    // is moved back a week when the parity of WEEK_OF_YEAR does not match
                    // startOddWeek, so that cycles begin on the chosen weeks. It is moved back a
                    // further 14 days if it still lies in the future.
                    if(dateCounter==5)
                    {
                        Calendar ca2 = Calendar.getInstance();
                        ca2.setTime(sDate);
                        ca2.set(Calendar.DAY_OF_WEEK,ExpenseManager.firstDayOfWeek);
                        int weekOfYearx = ca2.get(Calendar.WEEK_OF_YEAR);
                        if(((weekOfYearx/2)*2==weekOfYearx)==startOddWeek)
                            ca2.add(Calendar.DATE,-7);
                        Calendar ca4 = Calendar.getInstance();
                        if(ca2.after(ca4))
                            ca2.add(Calendar.DATE,-14);
                        sDate=ca2.getTime();
                        Calendar ca3 = Calendar.getInstance();
                        eDate=sdf.parse(monthName[0]);
                        ca3.setTime(eDate);

                        ca3.add(Calendar.DATE, -1);
                        eDate=ca3.getTime();
                        // Days from the moved start to the day before the shown period, divided by
                        // 14 and rounded up. For example, 30 days gives 2 remainder 2, so 3.
                        long d2 = (eDate.getTime() - sDate.getTime()) / (1000 * 60 * 60 * 24);
                        int numPayments1 = (int) d2;
                        long x = numPayments1 % 14;
                        numPayments = (numPayments1) / 14;
                        if(x>0)
                            numPayments=numPayments+1;

                    }
                    if(dateCounter==6)
                    {
                        Calendar ca2 = Calendar.getInstance();
                        ca2.setTime(sDate);
                        ca2.set(Calendar.DAY_OF_MONTH,ExpenseManager.firstDayOfMonth);

                        // The start month is moved back one month when its parity differs from
                        // firstMonthOfYear, so two-month cycles line up with the budget year.
                        int numPaymentsStart= ca2.get(Calendar.MONTH);
                        if(numPaymentsStart%2!=ExpenseManager.firstMonthOfYear%2)
                            ca2.add(Calendar.MONTH,-1);
                        sDate=ca2.getTime();
                        Calendar ca3 = Calendar.getInstance();
                        eDate=sdf.parse(monthName[0]);
                        ca3.setTime(eDate);
                        ca3.add(Calendar.DATE, -1);
                        eDate=ca3.getTime();
                        int year1 = ca2.get(Calendar.YEAR);
                        int year2 = ca3.get(Calendar.YEAR);
                        int month1 = ca2.get(Calendar.MONTH);
                        int month2 = ca3.get(Calendar.MONTH);

                        // The total month difference is divided by 2. In the same year, months 2
                        // and 7 give (12*0 + 5)/2 = 2, plus 1 if the day has been reached, so 3.
                        numPayments= ((12*(year2-year1))+(month2-month1))/2
                                +(ca3.get(Calendar.DAY_OF_MONTH)>=ca2.get(Calendar.DAY_OF_MONTH)?1:0);
                    }
                    if(dateCounter==7)
                    {
                        Calendar ca2 = Calendar.getInstance();
                        ca2.setTime(sDate);
                        ca2.set(Calendar.DAY_OF_MONTH,ExpenseManager.firstDayOfMonth);
                        // ca4 begins at the budget year's first month in the start's year and
                        // moves in steps of three months, at most four steps, until it is the last
                        // quarter boundary not after the start. For example, with first month 3
                        // and a start at day 1 of month 8, it goes 3, 6, 9 and then back to 6.
                        Calendar ca4 = (Calendar)ca2.clone();
                        ca4.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
                        ca4.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
                        if(ca4.after(ca2))
                        {
                            for(int k1=0;k1<4;k1++)
                            {
                                ca4.add(Calendar.MONTH, -3);
                                if(ca4.before(ca2))
                                    break;
                            }
                        }
                        else if(ca4.before(ca2))
                        {
                            for(int k1=0;k1<4;k1++)
                            {
                                ca4.add(Calendar.MONTH, 3);
                                if(ca4.after(ca2))
                                {
                                    ca4.add(Calendar.MONTH, -3);
                                    break;
                                }
                            }
                        }
                        sDate=ca4.getTime();
                        Calendar ca3 = Calendar.getInstance();
                        eDate=sdf.parse(monthName[0]);
                        ca3.setTime(eDate);
                        ca3.add(Calendar.DATE, -1);
                        eDate=ca3.getTime();
                        int year1 = ca2.get(Calendar.YEAR);
                        int year2 = ca3.get(Calendar.YEAR);
                        int month1 = ca2.get(Calendar.MONTH);
                        int month2 = ca3.get(Calendar.MONTH);

                        // Quarters are counted as the total month difference divided by 3, plus
                        // one once the day is reached. The count uses ca2's month, while the query
                        // start uses ca4.
                        numPayments= ((12*(year2-year1))+(month2-month1))/3
                                +(ca3.get(Calendar.DAY_OF_MONTH)>=ca2.get(Calendar.DAY_OF_MONTH)?1:0);
                    }
                    if(dateCounter==8)
                    {
                        Calendar ca2 = Calendar.getInstance();
                        ca2.setTime(sDate);
                        // ca4 begins at the budget year's first month in the start's year. It
                        // moves back six months, or twice when needed, if it is after the start,
                        // and moves forward six months, undone if that overshoots, if it is before
                        // the start.
                        Calendar ca4 = (Calendar)ca2.clone();
                        ca4.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
                        ca4.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
                        if(ca4.after(ca2))
                        {
                            ca4.add(Calendar.MONTH,-6);
                            if(ca4.after(ca2)) ca4.add(Calendar.MONTH,-6);
                        }
                        else if(ca4.before(ca2))
                        {
                            ca4.add(Calendar.MONTH,6);
                            if(ca4.after(ca2)) ca4.add(Calendar.MONTH,-6);
                        }

                        sDate=ca4.getTime();
                        Calendar ca3 = Calendar.getInstance();
                        eDate=sdf.parse(monthName[0]);
                        ca3.setTime(eDate);
                        ca3.add(Calendar.DATE, -1);
                        eDate=ca3.getTime();
                        int year1 = ca2.get(Calendar.YEAR);
                        int year2 = ca3.get(Calendar.YEAR);
                        int month1 = ca2.get(Calendar.MONTH);
                        int month2 = ca3.get(Calendar.MONTH);

                        // Half-years are the total month difference divided by 6, plus one once
                        // the end day reaches the start day.
                        numPayments= ((12*(year2-year1))+(month2-month1))/6
                                +(ca3.get(Calendar.DAY_OF_MONTH)>=ca2.get(Calendar.DAY_OF_MONTH)?1:0);
                    }

                    // The spending range runs from the moved start to the day before the shown
                    // period, and Income rows are left out.
                    String where = "expensed>=" + ExpenseUtil2.getStartDate(sdf.format(sDate)) + " and expensed<=" +
                            ExpenseUtil2.getEndDate(sdf.format(eDate))+ " and category!='Income'";

                    String accounts=exp.get("account");
                    String origAmount=exp.get("originalAmount");
                    if(accounts!=null && !"".equals(accounts) && !"All".equalsIgnoreCase(accounts))
                        where = where+" and account in ("+ExpenseUtil2.processStr(accounts)+")";

                    if("All".equalsIgnoreCase(accounts))
                        where = where+" and account in ("+ExpenseUtil2.processStr(ExpenseManager.myAccountNames)+")";

                    String category = exp.get("category");

                    if(category!=null && !"".equals(category))
                    {
                        if("All-1".equalsIgnoreCase(category))
                        {
                            where = where+" and category!='Account Transfer'";
                        }
                        if(!"All".equalsIgnoreCase(category) && !"All-1".equalsIgnoreCase(category))
                            where = where+" and category in ("+ExpenseUtil2.processStr(category.trim())+")";
                    }

                    String subcategory = exp.get("subcategory");

                    if(subcategory!=null && !"".equals(subcategory))
                    {
                        if(!"All".equalsIgnoreCase(subcategory))
                            where = where+" and subcategory in ("+ExpenseUtil2.processStr(subcategory.trim())+")";
                    }

                    String paymentMethod = exp.get("property2");

                    if(paymentMethod!=null && !"".equals(paymentMethod))
                    {
                        where = where+" and payment_method in ("+ExpenseUtil2.processStr(paymentMethod.trim())+")";
                    }

                    String expenseTags = exp.get("property3");
                    // Unlike retrieveExpensePerBudget, tags here are matched as an exact
                    // expense_tag list.
                    if(expenseTags!=null && !"".equals(expenseTags))
                        where = where+" and expense_tag in ("+ExpenseUtil2.processStr(expenseTags.trim())+")";

                    // Rows that cover several accounts are queried a second time with the currency
                    // rates, and that result replaces the first.
                    String amountStr=ExpenseUtil2.getExpenseTotal(mDbAdapter, where, null);

                    if(ExpenseUtil2.isMultipleAccounts(accounts))
                        amountStr=ExpenseUtil2.getExpenseTotal(mDbAdapter,where, ExpenseManager.allRetrieveCurrencyRate);

                    amountStr=amountStr.replaceAll(",", "");

                    // For example, a stored amount of 100, 3 earlier periods and 250 spent give 4
                    // × 100 - 250 = 150 as the new "amount". A missing or non-numeric stored
                    // amount throws, the error is printed and the row keeps its old amount.
                    double total=(numPayments+1)*Double.valueOf(origAmount);

                    amountStr=""+ExpenseUtil.addAmount(total+"", "-"+amountStr);
                    exp.put("amount", ""+amountStr);
                    currentBudgetList.add(exp);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }    
    
	@Override
	public void onResume() 
	{
		super.onResume();
		// Returning to this activity rebuilds the pages, because getItemPosition reports every
		// page as changed.
		if(mAdapter!=null)
			mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
        // The system calls this only for configuration changes that the manifest declares as
        // handled, and those changes do not recreate the activity.
        super.onConfigurationChanged(config);
    }
}
