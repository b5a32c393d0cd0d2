/*
 * Builds the home screen for one account page. It reads the account and options from the fragment
 * arguments and loads today, week, month and year-to-date totals from the database on the calling
 * thread. It fills those rows, a list of recent transactions, a category pie chart and a seven-day
 * bar chart. Most views get click handlers that open other activities with the account, a tab id
 * and often a SQL where fragment made of an `account in (...)` filter plus millisecond bounds on
 * `expensed`. getWhereClause sets the shared fields startDateStr, endDateStr and dayLong, which
 * its callers read right after it returns. Current, up-to-date, month-end and saved date-range
 * totals are computed in AsyncTasks and written back to the views, and the balances also to shared
 * preferences.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.garvador.caldroid.CaldroidActivity;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainOverviewFragment extends Fragment {
	/**
	 * Set in onCreateView to an equality filter on the page account; the queries in setContent
	 * build their own `account in (...)` filter instead.
	 */
	String whereClause = null;
	/**
	 * Copied from the arguments and forwarded as "tabId" to most of the activities launched from
	 * this screen.
	 */
	int tabId = 0;
	private ExpenseDbAdapter mDbAdapter;
	/**
	 * Request code passed to every startActivityForResult call in this class.
	 */
	public static final  int ACTIVITY_ACCOUNT = 0;
	private static  String orderBy = "expensed ASC";
	/**
	 * Static, so all instances share one list; each onCreateView replaces it with the list from
	 * its own arguments, and the last fragment to create its view wins. It is used for the "All"
	 * page filter and by CurrentTotalTask.
	 */
	private static ArrayList<String> accountList = new ArrayList<String>();
    NestedScrollView scrollView;
    /**
     * Month/day-only pattern taken from the global date format in onCreateView; used for the short
     * range labels and chart titles.
     */
    String dateFormatMMdd = "MM-dd";
	/**
	 * "YES" (any case) makes the charts exclude account transfers; the value is also handed to the
	 * total helpers and DateRangeTask.
	 */
	String excludeTransferFlag = "NO";
	String pageAccount;
	/**
	 * Written by CurrentTotalTask on its background thread and read by click handlers as the
	 * "currentBalance" extra, so it stays null until that task has run.
	 */
	String bCurrency = null;
	/**
	 * Toggled by the income/expense radio group; it decides which side both charts query and how a
	 * tapped pie slice is filtered.
	 */
	boolean isIncome = false;
	/**
	 * startDateStr, endDateStr and dayLong are outputs of getWhereClause. The two strings are
	 * reset on each call but dayLong is not, so branches that skip it keep the previous day count.
	 */
	String startDateStr = "";
	String endDateStr = "";
	long dayLong = 0;

	
	/**
	 * Puts every value into the arguments Bundle so it survives fragment recreation; onCreateView
	 * reads back the same four keys.
	 */
	static MainOverviewFragment newInstance(int tabId, String account, ArrayList<String> accountList, String excludeTransferFlag) {
        MainOverviewFragment f = new MainOverviewFragment();

        Bundle args = new Bundle();
        args.putInt("tabId", tabId);
        args.putString("account", account);
        args.putStringArrayList("accountList", accountList);
        args.putString("excludeTransferFlag", excludeTransferFlag);
        f.setArguments(args);

        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fresh adapter is made on each view creation and is used by every synchronous query in
		// setContent and the chart builders.
		mDbAdapter = new ExpenseDbAdapter(getActivity());
		// The arguments must have been set through newInstance; the keys read here match the ones
		// it writes.
		Bundle extras = getArguments();
		pageAccount = extras.getString("account");
		accountList = extras.getStringArrayList("accountList");
		tabId = extras.getInt("tabId", 0);
		excludeTransferFlag = extras.getString("excludeTransferFlag");
		
		//set the date format
		if (ExpenseManager.dateFormat.indexOf("MM-dd") != -1) {
			dateFormatMMdd = "MM-dd";
		}
		if (ExpenseManager.dateFormat.indexOf("dd-MM") != -1) {
			dateFormatMMdd = "dd-MM";
		}
		
		if (ExpenseManager.dateFormat.indexOf("MM/dd") != -1) {
			dateFormatMMdd = "MM/dd";
		}
		if (ExpenseManager.dateFormat.indexOf("dd/MM") != -1) {
			dateFormatMMdd = "dd/MM";
		}
		
		if (ExpenseManager.dateFormat.indexOf("MM.dd") != -1) {
			dateFormatMMdd = "MM.dd";
		}
		if (ExpenseManager.dateFormat.indexOf("dd.MM") != -1) {
			dateFormatMMdd = "dd.MM";
		}
		
		whereClause = "account='" + pageAccount +"'";
		// The view is inflated unattached because the fragment returns it and the fragment manager
		// attaches it.
		scrollView = (NestedScrollView) inflater.inflate(R.layout.main_overview_fragment, container, false);
		scrollView.setFillViewport(true);

		LinearLayout titleLayout = (LinearLayout)scrollView.findViewById(R.id.titleLayout2);
		// The second title bar is hidden as soon as the page has more than one account in its
		// list.
		if (accountList.size() > 1) {
			titleLayout.setVisibility(View.GONE);
		}
		// All home totals, the transaction list and both charts are queried here before the view
		// is returned; only the balance and date-range totals are deferred to background tasks.
		setContent(scrollView);
		// Needed so that onCreateOptionsMenu below is called, which sets the activity title and
		// the mileage button.
		setHasOptionsMenu(true);
		return scrollView;
	}
	
  
	/**
	 * Fills every section of the inflated layout. It reads period totals into a string map,
	 * colours balances by sign, wires navigation listeners, applies the visibility switches from
	 * the "MY_PORTFOLIO_TITLES" preferences, then builds the transaction list and charts and
	 * starts CurrentTotalTask when a balance section is shown.
	 */
	private void setContent(final View view) {
		TextView incomeTextToday = (TextView)view.findViewById(R.id.todayIncome);
		TextView expenseTextToday =  (TextView)view.findViewById(R.id.todayExpense);
		TextView balanceTextToday =  (TextView)view.findViewById(R.id.todayBalance);
		
		TextView incomeTextTW = (TextView)view.findViewById(R.id.thisWeekIncome);
		TextView expenseTextTW =  (TextView)view.findViewById(R.id.thisWeekExpense);
		TextView balanceTextTW =  (TextView)view.findViewById(R.id.thisWeekBalance);
		
		final TextView incomeTextTM = (TextView)view.findViewById(R.id.thisMonthIncome);
		final TextView expenseTextTM =  (TextView)view.findViewById(R.id.thisMonthExpense);
		final TextView balanceTextTM =  (TextView)view.findViewById(R.id.thisMonthBalance);
		
		final TextView incomeTextYTD = (TextView)view.findViewById(R.id.ytdIncome);
		final TextView expenseTextYTD = (TextView)view.findViewById(R.id.ytdExpense);
		final TextView balanceTextYTD = (TextView)view.findViewById(R.id.ytdBalance);
		
		final TextView incomeTextNow = (TextView)view.findViewById(R.id.upToDateIncome);
		final TextView expenseTextNow = (TextView)view.findViewById(R.id.upToDateExpense);
		final TextView balanceTextNow = (TextView)view.findViewById(R.id.upToDateBalance);
		
		final TextView incomeTextMonthEnd = (TextView)view.findViewById(R.id.monthEndIncome);
		final TextView expenseTextMonthEnd = (TextView)view.findViewById(R.id.monthEndExpense);
		final TextView balanceTextMonthEnd = (TextView)view.findViewById(R.id.monthEndBalance);
		
		
		// Filled by getAllHomePageTotals with display strings under daily_, weekly_, monthly_ and
		// yearly_ keys, each with _income, _expense and _balance variants.
		Map<String, String> map = new HashMap<String, String>();
		HashMap<String, String> retrieveCurrencyRate = null;
		// Currency rates are passed only for the "All" page; for a single account the helper
		// receives null.
		if ("All".equalsIgnoreCase(pageAccount)) {
			retrieveCurrencyRate =  ExpenseManager.allRetrieveCurrencyRate;
		}
		ExpenseUtil2.getAllHomePageTotals(mDbAdapter, pageAccount, excludeTransferFlag, retrieveCurrencyRate, map);
		//today
		incomeTextToday.setText(map.get("daily_income"));
		expenseTextToday.setText(map.get("daily_expense"));
		balanceTextToday.setText(map.get("daily_balance"));	
		// A positive balance turns green and a negative one red; a zero or unparsable value keeps
		// the layout's colour. The same rule is repeated for each period below.
		if (Util.convertStrToDouble(map.get("daily_balance")) > 0) {
			balanceTextToday.setTextColor(Constants.GREEN);
		}else if (Util.convertStrToDouble(map.get("daily_balance")) < 0) {
			balanceTextToday.setTextColor(Constants.RED);
		}
		incomeTextTW.setText(map.get("weekly_income"));
		expenseTextTW.setText(map.get("weekly_expense"));
		balanceTextTW.setText(map.get("weekly_balance"));	
		if (Util.convertStrToDouble(map.get("weekly_balance")) > 0) {
			balanceTextTW.setTextColor(Constants.GREEN);
		}else if (Util.convertStrToDouble(map.get("weekly_balance")) < 0) {
			balanceTextTW.setTextColor(Constants.RED);
		}

		
		//this month
		incomeTextTM.setText(map.get("monthly_income"));
		expenseTextTM.setText(map.get("monthly_expense"));
		balanceTextTM.setText(map.get("monthly_balance"));
		if (Util.convertStrToDouble(map.get("monthly_balance")) > 0) {
			balanceTextTM.setTextColor(Constants.GREEN);
		}else if (Util.convertStrToDouble(map.get("monthly_balance")) < 0) {
			balanceTextTM.setTextColor(Constants.RED);
		}

		//(income, expense, balance) year to date
		incomeTextYTD.setText(map.get("yearly_income"));
		expenseTextYTD.setText(map.get("yearly_expense"));
		balanceTextYTD.setText(map.get("yearly_balance"));
		if (Util.convertStrToDouble(map.get("yearly_balance")) > 0) {
			balanceTextYTD.setTextColor(Constants.GREEN);
		}else if (Util.convertStrToDouble(map.get("yearly_balance")) < 0) {
			balanceTextYTD.setTextColor(Constants.RED);
		}
		
		// The ExpenseDetails listeners share one scheme: typeId 0 means balance, 1 income and 2
		// expense, and tabId 0 today, 1 this week, 2 this month, 3 year to date, and 4 both
		// up-to-date and month-end.
		balanceTextNow.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 0);
		        extras.putInt("tabId", 4);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	   
		balanceTextYTD.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 0);
		        extras.putInt("tabId", 3);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    
	    
	    balanceTextMonthEnd.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 0);
		        extras.putInt("tabId", 4);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    balanceTextTM.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 0);
		        extras.putInt("tabId", 2);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    
	    balanceTextTW.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 0);
		        extras.putInt("tabId", 1);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    
	    balanceTextToday.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 0);
		        extras.putInt("tabId", 0);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    
	    
	    
	    
	    // Income cells of each period, typeId 1, with the same tabId mapping as the balance cells.
	    incomeTextNow.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 1);
		        extras.putInt("tabId", 4);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    incomeTextMonthEnd.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 1);
		        extras.putInt("tabId", 4);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    incomeTextYTD.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 1);
		        extras.putInt("tabId", 3);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    
	    incomeTextTM.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 1);
		        extras.putInt("tabId", 2);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    
	    incomeTextToday.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 1);
		        extras.putInt("tabId", 0);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    
	    incomeTextTW.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 1);
		        extras.putInt("tabId", 1);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    
	    
	    
	    // Expense cells of each period, typeId 2, with the same tabId mapping.
	    expenseTextNow.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 2);
		        extras.putInt("tabId", 4);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    
	    expenseTextMonthEnd.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 2);
		        extras.putInt("tabId", 4);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    
	    expenseTextYTD.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 2);
		        extras.putInt("tabId", 3);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    
	    expenseTextTM.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 2);
		        extras.putInt("tabId", 2);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    
	    expenseTextToday.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 2);
		        extras.putInt("tabId", 0);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    
	    expenseTextTW.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
	        	Intent mIntent = new Intent(getActivity(), ExpenseDetails.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("typeId", 2);
		        extras.putInt("tabId", 1);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}	        				        
	    });
	    
	    
	    
	    // Summary, repeating, budget, transfer, chart, calendar and debt links each open their
	    // screen with the page account; all but summary and budget also pass the current tabId.
	    TextView summary = (TextView)view.findViewById(R.id.summary);
	    summary.setOnClickListener(new OnClickListener(){
	        public void onClick(View v){
	        	Intent mIntent = new Intent(getActivity(), ExpenseAccountSummary.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
	        }
	    });
	    
	    TextView repeating = (TextView)view.findViewById(R.id.repeating);
	    repeating.setOnClickListener(new OnClickListener(){
	        public void onClick(View v){
	        	Intent mIntent = new Intent(getActivity(), ExpenseRepeatingList.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("tabId", tabId);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
	        }
	    });
	    
	    TextView budget = (TextView)view.findViewById(R.id.budget);
	    budget.setOnClickListener(new OnClickListener(){
	        public void onClick(View v){
	        	Intent mIntent = new Intent(getActivity(), ExpenseBudgetFragmentList.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
	        }
	    });
	    
	    TextView transfer = (TextView)view.findViewById(R.id.transfer);
	    transfer.setOnClickListener(new OnClickListener(){
	        public void onClick(View view2){
	        	Intent mIntent = new Intent(getActivity(), ExpenseRepeatingTransferList.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("tabId", tabId);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
	        }
	    });
	    
	    TextView chart = (TextView)view.findViewById(R.id.chart);
	    chart.setOnClickListener(new OnClickListener(){
	    	public void onClick(View v){
	        	Intent mIntent = new Intent(getActivity(),  ChartNewList.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("tabId", tabId);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
	        }
	    });
	    
	    TextView calendar = (TextView)view.findViewById(R.id.calendar);
	    calendar.setOnClickListener(new OnClickListener(){
	    	public void onClick(View v){
	        	Intent mIntent = new Intent(getActivity(),  CaldroidActivity.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("tabId", tabId);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
	        }
	    });
	    
	    TextView debt = (TextView)view.findViewById(R.id.debt);
	    debt.setOnClickListener(new OnClickListener(){
	    	public void onClick(View v){
	        	Intent mIntent = new Intent(getActivity(), DebtList.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putInt("tabId", tabId);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
	        }
	    });

	    // Shows a popup from main_more_menu. Every item opens its screen with the same
	    // tabId/account bundle, and an unmatched item id still returns true, so the click is
	    // consumed either way.
	    final TextView moreButton= (TextView)view.findViewById(R.id.more);
	    moreButton.setOnClickListener(new OnClickListener(){
	        public void onClick(View v){
	        	PopupMenu popup = new PopupMenu(getActivity(), moreButton);
                MenuInflater inflater5 = popup.getMenuInflater();
                inflater5.inflate(R.menu.main_more_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                	public boolean onMenuItemClick(MenuItem item) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("tabId", tabId);
                        bundle.putString("account", pageAccount);
                        Intent mIntent = null;
                		switch (item.getItemId()) {
            			    case R.id.hidden_account:
            			    	mIntent = new Intent(getActivity(), ExpenseAccountHiddenList.class);
            			    	mIntent.putExtras(bundle);
            			        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
            			        return true;
            			    case R.id.activities:
            			    	mIntent = new Intent(getActivity(), ExpenseAccountActivitiesBalance.class);
            			    	mIntent.putExtras(bundle);
        			        	startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
            			        return true;
            			    case R.id.monthly_activities:
          			    	  	mIntent = new Intent(getActivity(), ExpenseAccountActivitiesMonthly.class);
          			        	mIntent.putExtras(bundle);
          			        	startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
          	    				return true;
            			    case R.id.monthly_compare_chart:
      			    	  	 	mIntent = new Intent(getActivity(), ExpenseAccountListOverviewMonthly.class);
      			        		mIntent.putExtras(bundle);
      			        	startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
      	    				return true;
            			    case R.id.search_report:
            			    	mIntent = new Intent(getActivity(), ExpenseCustomActivities.class);
            			    	mIntent.putExtras(bundle);
            			        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
            			        return true;
            			    case R.id.backup:
          			    	  	 	mIntent = new Intent(getActivity(), ExpenseDataBackupNew.class);
          			        	mIntent.putExtras(bundle);
          			        	startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
          	    				return true;
            			    case R.id.date_view: 
          			        	mIntent = new Intent(getActivity(), ExpenseAccountListOverview.class);
            			        mIntent.putExtras(bundle);
            			        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
            			        return true; 
            			    case R.id.category_view: 
          			        	mIntent = new Intent(getActivity(), ExpenseCategoryExpandableActivities.class);
            			        mIntent.putExtras(bundle);
            			        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
            			        return true;
            			    case R.id.account_group:
          			        	mIntent = new Intent(getActivity(), ExpenseAccountGroup.class);
                		        mIntent.putExtras(bundle);
                		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
            			        return true;
            			    case R.id.displaySettings:
    	                        mIntent = new Intent(getActivity(), DisplaySettingsNew.class);
    		    				mIntent.putExtras(bundle);
    		    				startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
    		    				return true;
            			}
        				return true;
                	}
                });
                popup.show();
            }
	    });
	    
	    ((TextView) view.findViewById(R.id.date)).setText(Util.getCurrentTime(ExpenseManager.dateFormat+" EEE"));
	    
	    TextView thisWeekDate = ((TextView) view.findViewById(R.id.thisWeekDate));
	    // getDayRange returns a map whose "startDate" and "endDate" are Long millisecond values,
	    // hence the casts before formatting.
	    Map<String, Object> map3 = Util.getDayRange("thisWeek");
	    thisWeekDate.setText(
	    		ExpenseUtil.covertDateLongToStr((Long)map3.get("startDate"), dateFormatMMdd)
	    		+" - "
	    		+ExpenseUtil.covertDateLongToStr((Long)map3.get("endDate"), dateFormatMMdd));
	    
	    TextView thisMonthDate = ((TextView) view.findViewById(R.id.thisMonthDate));
	    Map<String, Object> map4 = Util.getDayRange("thisMonth");
	    // Built from the month range end with the full date format; it is reused below as the
	    // month-end row label.
	    String endDay = " ~ " + ExpenseUtil.covertDateLongToStr((Long)map4.get("endDate"), ExpenseManager.dateFormat);
	    thisMonthDate.setText(
	    		ExpenseUtil.covertDateLongToStr((Long)map4.get("startDate"), dateFormatMMdd)
	    		+" - "
	    		+ExpenseUtil.covertDateLongToStr((Long)map4.get("endDate"), dateFormatMMdd));
	    
	    TextView ytdDate = ((TextView) view.findViewById(R.id.ytdDate));
	    Map<String, Object> map5 = Util.getDayRange("ytd");
	    ytdDate.setText(ExpenseUtil.covertDateLongToStr((Long)map5.get("startDate"), dateFormatMMdd)
	    		+" - "
	    		+ExpenseUtil.covertDateLongToStr((Long)map5.get("endDate"), dateFormatMMdd));
	    
	    ((TextView) view.findViewById(R.id.upToDateDate)).setText(" ~ " + ExpenseUtil.covertDateLongToStr(Util.getEndOfDayLong(), ExpenseManager.dateFormat));
	    ((TextView) view.findViewById(R.id.monthEndDate)).setText(endDay);
	    
	    // The account's auto setting is stored under "<account>_AUTO_ACCOUNT"; only "mi" or "km"
	    // shows the mileage row, which then opens the mileage activities screen.
	    String autoAccount = ExpenseUtil2.getValue(getActivity(),  mDbAdapter, pageAccount + "_AUTO_ACCOUNT", null);
	    final TextView mileage = (TextView)view.findViewById(R.id.mileage);
	    if ("mi".equals(autoAccount) || "km".equals(autoAccount)) {
	    	mileage.setVisibility(View.VISIBLE);
	    	mileage.setText(R.string.mileage);
	    	mileage.setOnClickListener(new OnClickListener(){
	    		public void onClick(View view2){
		    		Intent mIntent = new Intent(getActivity(), ExpenseAccountSummary.class);
					if ("mi".equals(autoAccount) || "km".equals(autoAccount)) {
						mIntent = new Intent(getActivity(), ExpenseMileageActivities.class);
					}
					Bundle extras = new Bundle();
	        		extras.putString("account", pageAccount);
	        		extras.putInt("tadId", 0);
	        		mIntent.putExtras(extras);
	        		startActivityForResult(mIntent, ACTIVITY_ACCOUNT);	
	    		}
	    		});
	    }
	    else {
	    	mileage.setVisibility(View.GONE);
	    }
	    
	    // For the "All" page the filter covers every account in accountList, joined with commas
	    // before processStr, e.g. ["Cash","Bank"] becomes "Cash,Bank"; otherwise it covers the
	    // page account only.
	    String accountWhere = "account in (" + ExpenseUtil2.processStr(pageAccount)+") ";
	    if ("All".equalsIgnoreCase(pageAccount)) {
	    	accountWhere = "account in (" + ExpenseUtil2.processStr(Util.listToString(accountList, ",")) +") ";
	    }
	    // Final copy so the anonymous listeners below can capture it.
	    final String whereClauseAccount = accountWhere;
	    TextView todayActivity = ((TextView) view.findViewById(R.id.todayActivity));
	    todayActivity.setOnClickListener(new OnClickListener(){
    		public void onClick(View view2){
    			// The range is computed when the row is tapped, not when the view was built, so a
    			// screen left open past midnight filters on the new day.
    			Map<String, Object> map = Util.getDayRange("today");
    			// Half-open range: rows at or after the start and strictly before the end.
    			String dateClause = whereClauseAccount+" and expensed>=" + map.get("startDate")+" and expensed<"+map.get("endDate");
    			Intent mIntent = new Intent(getActivity(), ExpenseAccountActivities.class);
				Bundle extras = new Bundle();
        		extras.putString("account", pageAccount);
        		extras.putString("whereClause", dateClause);
        		extras.putString("title", getResources().getString(R.string.today));
        		extras.putInt("tabId", tabId);
        		mIntent.putExtras(extras);
        		startActivityForResult(mIntent, ACTIVITY_ACCOUNT);	
    		}
    		});
	    TextView thisWeekActivity = ((TextView) view.findViewById(R.id.thisWeekActivity));
	    thisWeekActivity.setOnClickListener(new OnClickListener(){
    		public void onClick(View view2){
    			Map<String, Object> map = Util.getDayRange("thisWeek");
    			String dateClause = whereClauseAccount+" and expensed>=" + map.get("startDate")+" and expensed<"+map.get("endDate");
    			Intent mIntent = new Intent(getActivity(), ExpenseAccountActivities.class);
				Bundle extras = new Bundle();
        		extras.putString("account", pageAccount);
        		extras.putString("whereClause", dateClause);
        		extras.putString("title", getResources().getString(R.string.this_week));
        		extras.putInt("tabId", tabId);
        		mIntent.putExtras(extras);
        		startActivityForResult(mIntent, ACTIVITY_ACCOUNT);	
    		}
    		});
	    final TextView thisMonthActivity = ((TextView) view.findViewById(R.id.thisMonthActivity));
	    thisMonthActivity.setOnClickListener(new OnClickListener(){
    		public void onClick(View view2){
    			Map<String, Object> map = Util.getDayRange("thisMonth");
    			String dateClause = whereClauseAccount+" and expensed>=" + map.get("startDate")+" and expensed<"+map.get("endDate");
    			Intent mIntent = new Intent(getActivity(), ExpenseAccountActivities.class);
				Bundle extras = new Bundle();
        		extras.putString("account", pageAccount);
        		extras.putInt("tabId", tabId);
        		extras.putString("whereClause", dateClause);
        		extras.putString("title", getResources().getString(R.string.this_month));
        		mIntent.putExtras(extras);
        		startActivityForResult(mIntent, ACTIVITY_ACCOUNT);	
    		}
    		});
	    TextView ytdActivity= ((TextView) view.findViewById(R.id.ytdActivity));
	    ytdActivity.setOnClickListener(new OnClickListener(){
    		public void onClick(View view2){
    			Map<String, Object> map = Util.getDayRange("ytd");
    			String dateClause = whereClauseAccount+" and expensed>=" + map.get("startDate")+" and expensed<"+map.get("endDate");
    			Intent mIntent = new Intent(getActivity(), ExpenseAccountActivities.class);
				Bundle extras = new Bundle();
        		extras.putString("account", pageAccount);
        		extras.putInt("tabId", tabId);
        		extras.putString("whereClause", dateClause);
        		extras.putString("title", getResources().getString(R.string.year_to_date));
        		mIntent.putExtras(extras);
        		startActivityForResult(mIntent, ACTIVITY_ACCOUNT);	
    		}
    		});
	    TextView upToDateActivity = ((TextView) view.findViewById(R.id.upToDateActivity));
	    upToDateActivity.setOnClickListener(new OnClickListener(){
    		public void onClick(View view2){
    			// Up to date has no lower bound: everything on or before the end of today. The
    			// balance extra is bCurrency, which is null until CurrentTotalTask has finished.
    			String dateClause = whereClauseAccount+" and expensed<=" + Util.getEndOfDayLong();
    			Intent mIntent = new Intent(getActivity(), ExpenseAccountActivities.class);
				Bundle extras = new Bundle();
        		extras.putString("account", pageAccount);
        		extras.putInt("tabId", tabId);
        		extras.putString("whereClause", dateClause);
        		extras.putString("title", getResources().getString(R.string.up_to_date));
        		extras.putString("currentBalance", bCurrency);
        		mIntent.putExtras(extras);
        		startActivityForResult(mIntent, ACTIVITY_ACCOUNT);	
    		}
    		});
	    TextView monthEndActivity = ((TextView) view.findViewById(R.id.monthEndActivity));
	    monthEndActivity.setOnClickListener(new OnClickListener(){
    		public void onClick(View view2){
    			Map<String, Object> map = Util.getDayRange("monthEnd");
    			String dateClause = whereClauseAccount+" and expensed>=" + map.get("startDate")+" and expensed<"+map.get("endDate");
    			
    			Intent mIntent = new Intent(getActivity(), ExpenseAccountActivities.class);
				Bundle extras = new Bundle();
        		extras.putString("account", pageAccount);
        		extras.putInt("tabId", tabId);
        		extras.putString("whereClause", dateClause);
        		extras.putString("title", getResources().getString(R.string.end_of_month));
        		// Passes whatever the month-end balance view shows when tapped, which
        		// CurrentTotalTask fills in.
        		extras.putString("currentBalance", balanceTextMonthEnd.getText().toString());
        		mIntent.putExtras(extras);
        		startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
    		}
    		});
	    
	    // Same target and extras as the up-to-date row, attached to the always-visible current
	    // balance bar.
	    LinearLayout currentBalanceTopLayout = (LinearLayout)view.findViewById(R.id.currentBalanceTopLayout);
	    currentBalanceTopLayout.setOnClickListener(new OnClickListener(){
    		public void onClick(View view2){
    			String dateClause = whereClauseAccount+" and expensed<=" + Util.getEndOfDayLong();
    			Intent mIntent = new Intent(getActivity(), ExpenseAccountActivities.class);
				Bundle extras = new Bundle();
        		extras.putString("account", pageAccount);
        		extras.putInt("tabId", tabId);
        		extras.putString("whereClause", dateClause);
        		extras.putString("title", getResources().getString(R.string.up_to_date));
        		extras.putString("currentBalance", bCurrency);
        		mIntent.putExtras(extras);
        		startActivityForResult(mIntent, ACTIVITY_ACCOUNT);	
    		}
    		});
	    
	    LinearLayout todayTopLayout = (LinearLayout)view.findViewById(R.id.todayTopLayout);
	    LinearLayout thisWeekTopLayout = (LinearLayout)view.findViewById(R.id.thisWeekTopLayout);
	    LinearLayout thisMonthTopLayout = (LinearLayout)view.findViewById(R.id.thisMonthTopLayout);
	    LinearLayout ytdTopLayout = (LinearLayout)view.findViewById(R.id.ytdTopLayout);
	    LinearLayout upToDateTopLayout = (LinearLayout)view.findViewById(R.id.upToDateTopLayout);
	    LinearLayout monthEndTopLayout = (LinearLayout)view.findViewById(R.id.monthEndTopLayout);
	    LinearLayout dateRangeTopLayout = (LinearLayout)view.findViewById(R.id.dateRangeTopLayout);
	    
	    // Layout switches default to on for current balance, today, this week, this month and year
	    // to date, and to off for up to date, month end and the date range section.
	    SharedPreferences mySettings = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
	    
	    //set the Home screen permanent title bar
	    if (mySettings.getBoolean("HOME_CURRENT_BALANCE", true)) {
	    	currentBalanceTopLayout.setVisibility(View.VISIBLE);
	    }
	    else {
	    	currentBalanceTopLayout.setVisibility(View.GONE);
	    }
	    if (mySettings.getBoolean("HOME_TODAY", true)) {
			todayTopLayout.setVisibility(View.VISIBLE);
	    }
	    else {
	    	todayTopLayout.setVisibility(View.GONE);
	    }
	    if (mySettings.getBoolean("HOME_THIS_WEEK", true)) {
	    	thisWeekTopLayout.setVisibility(View.VISIBLE);
	    }
	    else {
	    	thisWeekTopLayout.setVisibility(View.GONE);
	    }
	    if (mySettings.getBoolean("HOME_THIS_MONTH", true)) {
	    	thisMonthTopLayout.setVisibility(View.VISIBLE);
	    }
	    else {
	    	thisMonthTopLayout.setVisibility(View.GONE);
	    }
	    if (mySettings.getBoolean("HOME_YTD", true)) {
	    	ytdTopLayout.setVisibility(View.VISIBLE);
	    }
	    else {
	    	ytdTopLayout.setVisibility(View.GONE);
	    }
	    if (mySettings.getBoolean("HOME_UP_TO_DATE", false)) {
	    	upToDateTopLayout.setVisibility(View.VISIBLE);
	    }
	    else {
	    	upToDateTopLayout.setVisibility(View.GONE);
	    }
	    if (mySettings.getBoolean("HOME_END_OF_MONTH", false)) {
	    	monthEndTopLayout.setVisibility(View.VISIBLE);
	    }
	    else {
	    	monthEndTopLayout.setVisibility(View.GONE);
	    }
	    
	    //Date Range Section
	    if (mySettings.getBoolean("HOME_DATE_RANGE_SECTION", false)) {
	    	dateRangeTopLayout.setVisibility(View.VISIBLE);
	    	String textPramas = ExpenseUtil2.getValue(getActivity(),  mDbAdapter, "homepage_date_range_input_" + pageAccount, "");
			
			if (textPramas == null || "".equals(textPramas)) {
				dateRangeTopLayout.setVisibility(View.GONE);
			}
			else {
				populateDateRangeSection(view, textPramas);
			}
	    }
	    else {
		    dateRangeTopLayout.setVisibility(View.GONE);
	    }
		
		
		RadioButton rdExpense = (RadioButton)view.findViewById(R.id.rdExpense);
		final RadioButton rdIncome = (RadioButton)view.findViewById(R.id.rdIncome);
		RadioGroup rdGroup = (RadioGroup)view.findViewById(R.id.rdGroup);
		// The charts use the same account filter as the activity rows.
		final String chartWhere = accountWhere;
		// Switching income/expense sets isIncome first and then rebuilds both charts; the
		// transaction list is not rebuilt.
		rdGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (rdIncome.getId() == checkedId) {
					isIncome = true;
				}
				if (rdExpense.getId() == checkedId) {
					isIncome = false;
				}
				populateCategoryChart(view, chartWhere);
				populateWeeklyChart(view, chartWhere);
		    }
		});
		
		//populateTransactions
		
		populateTransactions(view, chartWhere);
		
		//populateCategoryChart
		populateCategoryChart(view, chartWhere);
		
		//Weekly Chart
		populateWeeklyChart(view, chartWhere);
		
		
		// The task runs when any of the three sections it fills is visible, using the same
		// defaults as the visibility checks above.
		if (mySettings.getBoolean("HOME_UP_TO_DATE", false) 
				|| mySettings.getBoolean("HOME_END_OF_MONTH", false) 
				|| mySettings.getBoolean("HOME_CURRENT_BALANCE", true)) {
			// THREAD_POOL_EXECUTOR lets this task run alongside DateRangeTask instead of queuing
			// behind it on the default serial executor.
			new CurrentTotalTask(view, retrieveCurrencyRate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	
	}
	
	/**
	 * Shows the 20 newest transactions dated up to the end of today, with a footer that opens the
	 * full list and the display settings. The list height is fitted to one or two rows.
	 */
	private void populateTransactions(final View view, final String whereClauseAccount) {
		ListView transactionList = (ListView)view.findViewById(R.id.listviewMainPage);
	    
		SharedPreferences mySettings = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
		boolean viewTransaction = mySettings.getBoolean("VIEW_TRANSACTIONS", true);
		if (viewTransaction) {
			transactionList.setVisibility(View.VISIBLE);
			List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
			String where = whereClauseAccount  + " and expensed<=" + Util.getEndOfDayLong();
			
			// "LIMIT 20" rides on the order-by string; ties on date are broken by the most
			// recently modified row.
			ExpenseUtil2.retrieveAccountActivities(mDbAdapter, where, myData, "expensed DESC, modified DESC LIMIT 20", null);
			
			// An empty result hides the list, but the adapter and listeners are still set up.
			if (myData.size() == 0) {
				transactionList.setVisibility(View.GONE);
			}
			
	 		
			// Maps each row's keys to the seven text views of expense_activity_row_home in the
			// same order.
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), myData,
					R.layout.expense_activity_row_home,
		                new String[] {"property", "dateWithDay", "expense", "income", "category", "paymentMethod", "status"}, new int[] {R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6, R.id.text7});
			transactionList.setAdapter(adapter);
			transactionList.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The clicked row map is passed field by field to the editor; a payment method
				// containing "/mi" or "/km" opens the mileage editor instead of the normal
				// transaction screen.
				Map<String, String> tempMap = (Map<String, String>) parent.getItemAtPosition(position);
				Bundle bundle = new Bundle();
				Intent mIntent = new Intent(getActivity(),  ExpenseNewTransaction.class);
				
				String paymentMethod = tempMap.get("paymentMethod");
				if (paymentMethod.indexOf("/mi") != -1 || paymentMethod.indexOf("/km") != -1) {
					mIntent = new Intent(getActivity(),  ExpenseMileageNewEdit.class);
				}
				// rowId is held as a string in the row map and parsed to long here.
				bundle.putLong("rowId", Long.valueOf(tempMap.get("rowId")));
				bundle.putString("date", tempMap.get("date"));
				bundle.putString("category", tempMap.get("category"));
				bundle.putString("account", tempMap.get("account"));
				bundle.putString("amount", tempMap.get("amount"));
				bundle.putString("description", tempMap.get("description"));
				bundle.putString("paymentMethod", tempMap.get("paymentMethod"));
				bundle.putString("referenceNumber", tempMap.get("referenceNumber"));
				bundle.putString("property", tempMap.get("property"));
				bundle.putString("status", tempMap.get("status"));
				bundle.putString("property2", tempMap.get("property2"));
				bundle.putString("tag", tempMap.get("tag"));
				
				// Tells the editor it is editing an existing row and at which list position.
				bundle.putString("fromWhere", "EditActivity");
				bundle.putInt("position", position);
				
				mIntent.putExtras(bundle);
				startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
			}
			});
			
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View footerView = inflater.inflate(R.layout.row_two_texts, null, false);
			TextView text1 = (TextView) footerView.findViewById(R.id.text1);
			TextView text2 = (TextView) footerView.findViewById(R.id.text2);
			text1.setText(R.string.more);
			text2.setText(R.string.settings);
			text1.setOnClickListener(new OnClickListener(){
				public void onClick(View view2){
					//start activity for all transactions.
					Context context = getActivity();
					
					String dateClause = whereClauseAccount  + " and expensed<=" + Util.getEndOfDayLong();
					
					Intent mIntent = new Intent(context, ExpenseAccountActivities.class);
					Bundle extras = new Bundle();
					extras.putString("account", pageAccount);
					extras.putInt("tabId", tabId);
					extras.putString("whereClause", dateClause);
					extras.putString("title", getResources().getString(R.string.up_to_date));
					extras.putString("currentBalance", bCurrency);
					mIntent.putExtras(extras);
					startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
		    	}
			});
			text2.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Intent mIntent = new Intent(getActivity(), DisplaySettingsNew.class);
					startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
				}
			});
			// The footer is added only when the list has none yet and there is at least one row.
			if (transactionList.getFooterViewsCount() == 0 && myData.size() > 0) {
				transactionList.addFooterView(footerView);
			}
		
			// Heights are in dp scaled by display density and rounded: one row gives 100 dp and
			// two rows 150 dp, and on large or xlarge screens fewer than three rows gives 200 dp.
			// At density 2.0, 100 dp is (int)(200 + 0.5) = 200 px. With three or more rows the
			// layout's own height is kept.
			ViewGroup.LayoutParams params2 = transactionList.getLayoutParams();
			final float scale = getContext().getResources().getDisplayMetrics().density;
			if (myData.size() == 1) {
				params2.height= (int) (100 * scale + 0.5f);
			}
			if (myData.size() == 2) {
				params2.height= (int) (150 * scale + 0.5f);
			}
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
					|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				//Do something for tablet
				if (myData.size() < 3) {
					params2.height= (int) (200 * scale + 0.5f);
				}
			}
			transactionList.setLayoutParams(params2);
			
		}
		else {
			transactionList.setVisibility(View.GONE);
		}
	}
	/**
	 * Builds the pie chart for the range chosen in dateSpinner. The spinner entries come from the
	 * comma-separated homepage_date_range string, and the chosen index is saved under
	 * "HOMEPAGE_DATE_RANGE" and restored on the next build.
	 */
	private void populateCategoryChart(final View view, final String whereClauseAccount) {
		final SharedPreferences mySettings = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
		
		LinearLayout categoryChartLayout = (LinearLayout)view.findViewById(R.id.categoryChartLayout);
		
		if (mySettings.getBoolean("HOME_CATEGORY_CHART", true)) {
			categoryChartLayout.setVisibility(View.VISIBLE);
		}
		else {
			categoryChartLayout.setVisibility(View.GONE);
			return;
		}
		final TextView chartTitle = (TextView)view.findViewById(R.id.categoryChartTitle);
  	  	String date_range = getResources().getString(R.string.homepage_date_range);
        String[] dates = date_range.split(",");
        ArrayAdapter<String>  dateRangeAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item, dates);
  	  	dateRangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  	  	final Spinner dateSpinner = (Spinner) view.findViewById(R.id.dateSpinner);
  	  	dateSpinner.setAdapter(dateRangeAdapter);
  	  	dateSpinner.setSelection(mySettings.getInt("HOMEPAGE_DATE_RANGE", 0));
  	  	dateSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
        	public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
          		
          		// getWhereClause must run before the title is set, because it is what fills
          		// startDateStr and endDateStr.
          		String WhereClause = getWhereClause(dateSpinner.getSelectedItemPosition(), whereClauseAccount);
                
          		// Income charts keep only rows in category 'Income'; expense charts keep
          		// everything else.
          		if (isIncome) {
          			WhereClause = WhereClause +" and category ='Income'";
                }
        		else {
        			WhereClause = WhereClause +" and category !='Income'";
        		}
          		chartTitle.setText(startDateStr +" - "+endDateStr); 

          		createCategoryChart(view, WhereClause);
          		
        		// The chosen position is saved synchronously with commit so the next build
        		// restores it.
        		SharedPreferences.Editor mySettingEditor = mySettings.edit();
        		mySettingEditor.putInt("HOMEPAGE_DATE_RANGE", dateSpinner.getSelectedItemPosition());
        		mySettingEditor.commit();
          	}
          
          	public void onNothingSelected(AdapterView<?> parent) {
          	}
        });
  	  	// Initial build with the restored position; this call passes the date range only, without
  	  	// the Income category filter that the listener adds.
  	  	final String whereClause = getWhereClause(dateSpinner.getSelectedItemPosition(), whereClauseAccount);
  	  	createCategoryChart(view, whereClause);
	}
	
	/**
	 * Maps a spinner position to the base where clause plus date bounds on `expensed` in epoch
	 * milliseconds, and sets the range labels and dayLong (days used for the average). An unknown
	 * position, or an exception, returns whatever myWhereClause holds at that point, which is ""
	 * if no branch ran.
	 */
	String getWhereClause(int position, String whereClause) {
		String myWhereClause = "";
		startDateStr = "";
  		endDateStr = "";
		try {
			// Position 0 is the current period starting on firstDayOfMonth. With firstDayOfMonth
			// 15 and today 10 March, the day is before 15, so the month steps back: start 15 Feb
			// 00:00, end 15 Mar 00:00. dayLong counts days elapsed so far: 15 Feb to 10 Mar
			// inclusive is 24 days in a non-leap year.
			if (position == 0) {
				Calendar cal = Calendar.getInstance();
				if (cal.get(Calendar.DATE) < ExpenseManager.firstDayOfMonth){
					cal.add(Calendar.MONTH, -1);
				}
				cal.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
				long startDateLong = Util.getStartOfDayLong(cal);

				cal.add(Calendar.MONTH, 1);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				long endDateLong = cal.getTimeInMillis();

				myWhereClause = whereClause+" and expensed>=" + startDateLong +" and expensed<"+endDateLong;
				startDateStr =  ExpenseUtil.covertDateLongToStr(startDateLong, dateFormatMMdd);
		  		// Subtracting just over a second from the exclusive end makes the label show the
		  		// last included day rather than the first day of the next period.
		  		endDateStr = ExpenseUtil.covertDateLongToStr(endDateLong-1001, dateFormatMMdd);
				// Adds 1 ms to the end-of-today value before dividing by 86400000 ms per day, and
				// integer division drops any remainder.
				dayLong = (Util.getEndOfDayLong()+1-startDateLong)/86400000;

			}
				
			// Position 1 is the previous full period. With firstDayOfMonth 15 and today 10 March,
			// it steps back two months: start 15 Jan, end 15 Feb, dayLong 31.
			if (position == 1) {
				Calendar cal = Calendar.getInstance();
				if (cal.get(Calendar.DATE) < ExpenseManager.firstDayOfMonth){
					cal.add(Calendar.MONTH, -2);
				}
				else {
					cal.add(Calendar.MONTH, -1);
				}
				cal.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
				long startDateLong = Util.getStartOfDayLong(cal);

				cal.add(Calendar.MONTH, 1);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				long endDateLong = cal.getTimeInMillis();

				myWhereClause = whereClause+" and expensed>=" + startDateLong +" and expensed<"+endDateLong;
				startDateStr =  ExpenseUtil.covertDateLongToStr(startDateLong, dateFormatMMdd);
				endDateStr = ExpenseUtil.covertDateLongToStr(endDateLong-1001, dateFormatMMdd);
				dayLong = (endDateLong-startDateLong)/86400000;
					
			}
			
			// Year to date comes straight from getDayRange("ytd"), and dayLong covers its whole
			// span.
			if (position == 2) {
				Map<String, Object> map = Util.getDayRange("ytd");
				
				myWhereClause = whereClause+" and expensed>=" + map.get("startDate")+" and expensed<"+map.get("endDate");
				startDateStr = ExpenseUtil.covertDateLongToStr((Long)map.get("startDate"), dateFormatMMdd);
		  		endDateStr = ExpenseUtil.covertDateLongToStr((Long)map.get("endDate")-1001, dateFormatMMdd);
				dayLong = ((Long)map.get("endDate")+1-(Long)map.get("startDate"))/86400000;
				
			}
			
			// Positions 3 to 6 are rolling windows from the start of the day N days ago (7, 30,
			// 60, 90) to the end of today, both bounds inclusive. dayLong is set to N while the
			// window covers N+1 calendar days.
			if (position == 3) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -7);
				myWhereClause = whereClause+" and expensed>=" + Util.getStartOfDayLong(cal)+" and expensed<="+Util.getEndOfDayLong();
				startDateStr = ExpenseUtil.covertDateLongToStr(Util.getStartOfDayLong(cal), dateFormatMMdd);
				endDateStr = ExpenseUtil.covertDateLongToStr(Util.getEndOfDayLong(), dateFormatMMdd);
				dayLong = 7;
			}

			if (position == 4) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -30);
				myWhereClause = whereClause+" and expensed>=" + Util.getStartOfDayLong(cal)+" and expensed<="+Util.getEndOfDayLong();
				startDateStr = ExpenseUtil.covertDateLongToStr(Util.getStartOfDayLong(cal), dateFormatMMdd);
				endDateStr = ExpenseUtil.covertDateLongToStr(Util.getEndOfDayLong(), dateFormatMMdd);
				dayLong = 30;
			}

			if (position == 5) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -60);
				myWhereClause = whereClause+" and expensed>=" + Util.getStartOfDayLong(cal)+" and expensed<="+Util.getEndOfDayLong();
				startDateStr = ExpenseUtil.covertDateLongToStr(Util.getStartOfDayLong(cal), dateFormatMMdd);
				endDateStr = ExpenseUtil.covertDateLongToStr(Util.getEndOfDayLong(), dateFormatMMdd);
				dayLong = 60;
			}
			
			if (position == 6) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -90);
				myWhereClause = whereClause+" and expensed>=" + Util.getStartOfDayLong(cal)+" and expensed<="+Util.getEndOfDayLong();
				startDateStr = ExpenseUtil.covertDateLongToStr(Util.getStartOfDayLong(cal), dateFormatMMdd);
				endDateStr = ExpenseUtil.covertDateLongToStr(Util.getEndOfDayLong(), dateFormatMMdd);
				dayLong = 90;
			}
			
			// Position 7 is the previous fiscal year. Calendar months are zero-based, and setting
			// MILLISECOND to 1000 on 23:59:59 makes the lenient Calendar roll to midnight of the
			// fiscal start day. With a 1 January start and today 10 May 2024, the range runs from
			// 1 Jan 2023 to 1 Jan 2024, and dayLong is 365.
			if (position == 7) {
				Calendar cal = Calendar.getInstance();
				
				cal.add(Calendar.YEAR, -1);
		        
				cal.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
				cal.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
				cal.add(Calendar.DATE, -1);
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);		
				cal.set(Calendar.SECOND, 59);
				cal.set(Calendar.MILLISECOND, 1000);
				
				// When today falls before the fiscal start date in the current calendar year, the
				// fiscal year began last calendar year, so the start moves back one more year.
				if (Calendar.getInstance().get(Calendar.MONTH) < ExpenseManager.firstMonthOfYear
						|| (Calendar.getInstance().get(Calendar.MONTH) <= ExpenseManager.firstMonthOfYear 
								&& Calendar.getInstance().get(Calendar.DATE) < ExpenseManager.firstDayOfMonth)) {
					cal.add(Calendar.YEAR, -1);
				}
				
				long startDate = cal.getTimeInMillis();
				
				cal.add(Calendar.YEAR, 1);
				long endDate = cal.getTimeInMillis();
				
				myWhereClause = whereClause+" and expensed>=" + startDate+" and expensed<"+endDate;
				// Fiscal-year ranges use the full date format because the year matters in the
				// label.
				startDateStr = ExpenseUtil.covertDateLongToStr(startDate, ExpenseManager.dateFormat);
				endDateStr = ExpenseUtil.covertDateLongToStr(endDate-1000, ExpenseManager.dateFormat);
				dayLong = (endDate-startDate)/86400000;
			}
			
			// Position 8 covers everything up to the end of today. dayLong is counted from the
			// earliest transaction date reported by retrieveBeginEndDate, parsed in the app date
			// format with Locale.US.
			if (position == 8) {
				myWhereClause = whereClause+" and expensed<=" + Util.getEndOfDayLong();
				startDateStr = "~";
				endDateStr = ExpenseUtil.covertDateLongToStr(Util.getEndOfDayLong(), dateFormatMMdd);
				HashMap<String, String> map3 = new HashMap<String, String>(); 
				ExpenseAccountSummary.retrieveBeginEndDate(mDbAdapter, map3);
				if (map3.get("fromDate") != null) {
					long startDate3 = ExpenseUtil.covertDateStrTolong(map3.get("fromDate"), ExpenseManager.dateFormat, Locale.US);
					dayLong = (Util.getEndOfDayLong()+1-startDate3)/86400000;
				}
			}
			
			// Position 9 runs up to 31 Dec 23:59:59.999 of the current calendar year. When
			// ExpenseUtil.getYear(0) returns a "start - end" string, the end part replaces that
			// default through ExpenseUtil2.getEndDate.
			if (position == 9) {
				startDateStr = "~";
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.MONTH, 11);
				cal.set(Calendar.DATE, 31);
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);		
				cal.set(Calendar.SECOND, 59);
				cal.set(Calendar.MILLISECOND, 999);
				long endDate = cal.getTimeInMillis();
				endDateStr = ExpenseUtil.covertDateLongToStr(endDate, dateFormatMMdd);
				String dateRange2 = ExpenseUtil.getYear(0);
				String[] dateRanges2 = dateRange2.split(" - ");
				
				if (dateRanges2 != null && dateRanges2.length > 1) {
					endDateStr = dateRanges2[1].trim();
					endDate = ExpenseUtil2.getEndDate(endDateStr);
					endDateStr =  ExpenseUtil.covertDateLongToStr(endDate, dateFormatMMdd);					
				}
				myWhereClause = whereClause+" and expensed<=" + endDate;
				HashMap<String, String> map3 = new HashMap<String, String>(); 
				ExpenseAccountSummary.retrieveBeginEndDate(mDbAdapter, map3);
				if (map3.get("fromDate") != null) {
					long startDate3 = ExpenseUtil.covertDateStrTolong(map3.get("fromDate"), ExpenseManager.dateFormat, Locale.US);
					dayLong = (endDate+1-startDate3)/86400000;
				}
			}
			
			// Position 10 is the current fiscal year. With a start of April 1 (firstMonthOfYear 3)
			// and today 10 Feb 2024, the start rolls to 1 Apr 2024 00:00, then moves back a year
			// because February comes before April. The range is 1 Apr 2023 to 1 Apr 2024, and
			// dayLong is 366.
			if (position == 10) {
				Calendar cal = Calendar.getInstance();
				
				cal.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
		        cal.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
		        
				cal.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
				cal.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
				cal.add(Calendar.DATE, -1);
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);	
				cal.set(Calendar.SECOND, 59);
				cal.set(Calendar.MILLISECOND, 1000);
				
				if (Calendar.getInstance().get(Calendar.MONTH) < ExpenseManager.firstMonthOfYear
						|| (Calendar.getInstance().get(Calendar.MONTH) <= ExpenseManager.firstMonthOfYear 
								&& Calendar.getInstance().get(Calendar.DATE) < ExpenseManager.firstDayOfMonth)) {
					cal.add(Calendar.YEAR, -1);
				}
				
				long startDate = cal.getTimeInMillis();
				
				cal.add(Calendar.YEAR, 1);
				long endDate = cal.getTimeInMillis();
		        
		        myWhereClause = whereClause+" and expensed>=" + startDate+" and expensed<"+endDate;
				startDateStr = ExpenseUtil.covertDateLongToStr(startDate, ExpenseManager.dateFormat);
				endDateStr = ExpenseUtil.covertDateLongToStr(endDate-1000, ExpenseManager.dateFormat);
				dayLong = (endDate-startDate)/86400000;
			}
			
			// Runs from the fiscal year start to firstDayOfMonth of the month after the current
			// one, in the current year. For example, with a January 1 fiscal start and today
			// 10 May 2024, it covers 1 Jan to 1 Jun 2024. This branch returns directly.
			if (position == 11) {
				Calendar cal = Calendar.getInstance();
				
				cal.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
		        cal.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
		        
				cal.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
				cal.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
				cal.add(Calendar.DATE, -1);
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);	
				cal.set(Calendar.SECOND, 59);
				cal.set(Calendar.MILLISECOND, 1000);
				
				if (Calendar.getInstance().get(Calendar.MONTH) < ExpenseManager.firstMonthOfYear
						|| (Calendar.getInstance().get(Calendar.MONTH) <= ExpenseManager.firstMonthOfYear 
								&& Calendar.getInstance().get(Calendar.DATE) < ExpenseManager.firstDayOfMonth)) {
					cal.add(Calendar.YEAR, -1);
				}
				
				long startDate = cal.getTimeInMillis();
				
				// The end keeps the fiscal start's day-of-month and time but takes today's year
				// and the next month; a lenient Calendar rolls month 12 over, so in December the
				// end falls in January of the next year.
				cal.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
				cal.set(Calendar.MONTH, Calendar.getInstance().get(Calendar.MONTH) + 1);
				long endDate = cal.getTimeInMillis();
		        
		        myWhereClause = whereClause+" and expensed>=" + startDate+" and expensed<"+endDate;
				startDateStr = ExpenseUtil.covertDateLongToStr(startDate, dateFormatMMdd);
		  		endDateStr = ExpenseUtil.covertDateLongToStr(endDate-1001, dateFormatMMdd);
				dayLong = (endDate-startDate)/86400000;
		        return myWhereClause;
			}
		}
		catch(Exception ex) {
			// Errors are only printed; the caller then gets whatever clause and labels were set
			// before the failure.
			ex.printStackTrace();
		}
		return myWhereClause;
	}
	
	/**
	 * Queries per-category totals for the given where clause and feeds names and amounts to the
	 * pie chart, with the total and a per-day average in its centre. Tapping a slice opens an
	 * expandable list filtered to that category, or to the grouped categories of the "Other"
	 * slice.
	 */
	private void createCategoryChart(View view, String accountWhereClause) {
		boolean isAll = false;
		if ("All".equalsIgnoreCase(pageAccount)) {
			isAll = true;
		}
		List<Map<String, Object>> categoryList;
		
		ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		String categorySQL = "category";
		
		// Transfers are dropped from both category and subcategory for "YES" or the "All" page.
		// The widened clause is also the base that the slice-click filters build on.
		if ("YES".equalsIgnoreCase(excludeTransferFlag) || "All".equalsIgnoreCase(pageAccount) ) {
			accountWhereClause =  accountWhereClause + " and (category!='" + "Account Transfer' "+" and ";
			accountWhereClause = accountWhereClause + "subcategory!='" + "Account Transfer' )";
		}

		if (isIncome) {
			categorySQL = "Income";
		}
		
		String totalExpense = ChartNewSummary.retrieveExpenseIncomeItem(mDbAdapter, accountWhereClause, items, categorySQL, "expensed DESC", isAll);
		// Rows are sorted by sortMyData for the current side and then reversed before the
		// name/amount arrays are filled.
		categoryList = ExpenseUtil2.sortMyData(items, isIncome, "name");
		
		Collections.reverse(categoryList);
		
		final String[] strArr = new String[categoryList.size()];
		String[] intArr = new String[categoryList.size()];
		for (int i= 0; i < categoryList.size(); i++) {
			Map<String, Object> map = categoryList.get(i);
			String name2 = ExpenseUtil.utlStr((String)map.get("name"));
			String amt ="";
			amt= ExpenseUtil.utlStr((String)map.get("expenseAmount"));
			
			if (isIncome) {
        		amt= ExpenseUtil.utlStr((String)map.get("incomeAmount"));
    		}
			// Thousands separators are removed because the amounts are joined with commas for the
			// chart, e.g. "1,234.50" becomes "1234.50".
			amt= amt.replaceAll(",", "");
			// Blank category names become "NA" so that a slice has a label; the click handler maps
			// "NA" back to an empty subcategory for income.
			if ("".equals(name2)) {
	    		name2 = "NA";
	    	}
		  	strArr[i] = name2;
		  	intArr[i] = amt;
		 }

		SharedPreferences mySettings = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
		int themeColor =  mySettings.getInt("THEME_COLOR", 0);
		int labelColor = Color.BLACK;
		// Theme 1 and themes above 3 get white labels; all others get black.
		if (themeColor == 1 || themeColor > 3) {
			labelColor = Color.WHITE;
		}
		
		final PieChart chart = (PieChart) view.findViewById(R.id.chart2);
		if (chart != null) {
			chart.clear();
		}
		ChartNewUtil.setPieData(chart, ChartNewSummary.arrayToStringReverse(strArr, ","), ChartNewSummary.arrayToStringReverse(intArr, ","), ExpenseUtil.convertToCurrency(totalExpense), labelColor);	
	    String centerText = ExpenseUtil.convertToCurrency(totalExpense);

		// The average line appears only when dayLong is positive, e.g. a total of 300 over a
		// dayLong of 30 shows Avg 10.00.
		if (dayLong > 0) {
			centerText = ExpenseUtil.convertToCurrency(totalExpense) + "\nAvg: "+ExpenseUtil.convertToCurrency(Util.convertStrToDouble(totalExpense)/dayLong);
		}
	    chart.setCenterText(centerText);
	    final String newWhereClause = accountWhereClause;
	    chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
	      @Override
	      public void onValueSelected(Entry e, int dataSetIndex, Highlight highlight) {
	        // Taps on nothing or on a zero-value slice do nothing.
	        if (e == null || e.getVal() == 0.0)
	          return;

	        String category = chart.getXValue(e.getXIndex());
	  		// Single quotes are doubled to make a valid SQL string literal, e.g. O'Neil becomes
	  		// O''Neil. Income slices filter on subcategory instead of category.
	  		String WhereClause= newWhereClause + " and category='" + category.replace("'", "''")+"'";
	  		if (isIncome) {
	  			if ("NA".equalsIgnoreCase(category)) {
	  				category = "";
	  			}
	  			WhereClause= newWhereClause + " and subcategory='" + category.replace("'", "''")+"'";
	  		}
	  		// the "Other ... items" slice groups the remaining categories
	  		if (category.startsWith("Other") && category.endsWith("items")) {
	  			String otherCategories = "";
				// Takes the first strArr.length minus the slice index names from strArr, e.g. 10
				// names and slice index 6 give the first 4 names, joined with commas for
				// processStr.
				for( int i = 0; i < strArr.length - e.getXIndex(); i++) {	
					if ("".equals(otherCategories)) {
						otherCategories = strArr[i];
					}
					else {
						otherCategories = otherCategories +"," +strArr[i];
					}
				}
	  			if (isIncome) {
	  				WhereClause = newWhereClause + " and subcategory in (" + ExpenseUtil2.processStr(otherCategories)+ ")";
	            }
	            else {
	            	WhereClause = newWhereClause + " and category in (" + ExpenseUtil2.processStr(otherCategories)+ ")";
	            }
	  			
	  		}

	       	// The slice label becomes the title of the opened list, and the where clause carries
	       	// the range, side and transfer filters.
	       	Intent mIntent = new Intent(getActivity(), ExpenseAccountExpandableList.class);
	    	Bundle extras = new Bundle();
	    	
	        extras.putString("account", pageAccount);
	        extras.putString("whereClause", WhereClause);
	        extras.putString("title", category);
	        extras.putInt("tabId", tabId);
	        
	        mIntent.putExtras(extras);
	        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
	      }
	      @Override
	      public void onNothingSelected() {
	      }
	    });

    }
	
	
	/**
	 * Draws seven daily bars for the current side with a 7-day average line and opens that day's
	 * activities when a bar is tapped. The window ends at the last millisecond of today.
	 */
	private void populateWeeklyChart(final View view, final String accountWhereClause) {
		SharedPreferences mySettings = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
		
		LinearLayout weekChartLayout = (LinearLayout)view.findViewById(R.id.weekChartLayout);
		if (mySettings.getBoolean("HOME_WEEKLY_CHART", true)) {
			weekChartLayout.setVisibility(View.VISIBLE);
		}
		else {
			weekChartLayout.setVisibility(View.GONE);
			return;
		}
		
		List<Map<String, String>> myData = new ArrayList<Map<String, String>>();
		
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);		
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		long endDateLong = cal.getTimeInMillis();
		
		cal.add(Calendar.DATE, -7);
		// Going back seven days from 23:59:59.999 and then setting MILLISECOND to 1000 rolls to
		// midnight of the following day, so the start is six days ago at 00:00. For today 10 May,
		// the window is 4 May 00:00 to 10 May 23:59:59.999.
		cal.set(Calendar.MILLISECOND, 1000);
		long startDateLong = cal.getTimeInMillis();
		
		TextView weekChartTitle = (TextView)view.findViewById(R.id.weekChartTitle);
		
		weekChartTitle.setText(ExpenseUtil.covertDateLongToStr(startDateLong, dateFormatMMdd)
	    				+" - "
	    				+ExpenseUtil.covertDateLongToStr(endDateLong, dateFormatMMdd));
		
		String WhereClause3= accountWhereClause+ " and category!='Income'";
		
		if (isIncome) {
			WhereClause3= accountWhereClause+ " and category='Income'";
        }
		
		// The upper bound is exclusive, so the very last millisecond of today is left out.
		WhereClause3 = WhereClause3 + " and expensed>=" + startDateLong+" and expensed<"+endDateLong;
		
		if ("YES".equalsIgnoreCase(excludeTransferFlag) || "All".equalsIgnoreCase(pageAccount)) {
			WhereClause3 = WhereClause3  + " and (category!='" + "Account Transfer' "+" and ";
			WhereClause3 = WhereClause3  + "subcategory!='" + "Account Transfer' )";
		}
		
		boolean isAll = false;
		if ("All".equalsIgnoreCase(pageAccount)) {
			isAll = true;
		}
				
		// Fills myData with one map per day (keys expenseDate, amount, expenseFullDate) and
		// returns the total as a string.
		String totalExpenseStr = ExpenseUtil2.retrieveDailyExpense(mDbAdapter, WhereClause3, myData, isAll);
		
		// The average is always over 7 days, e.g. a total of 140 gives 20.00. A formatted "0.00"
		// becomes null, which is what is passed to setBarChart in place of an average.
		String averageExpense = ExpenseUtil.convertToCurrency(Util.convertStrToDouble(totalExpenseStr)/7.0);
		if ("0.00".equals(averageExpense)) {
			averageExpense = null;
		}
		
		String[] strArr = new String[myData.size()];
		String[] intArr = new String[myData.size()];
		
		for (int i = 0; i < myData.size(); i++) {
			Map<String, String> map = myData.get(i);
			String weekday = ExpenseUtil.utlStr(map.get("expenseDate"));
			String expenseAmt = ExpenseUtil.utlStr(map.get("amount"));
			String amt = expenseAmt.replaceAll(",", "");
			if ("".equals(weekday)) {
				weekday = "NA";
			}
			strArr[i] = weekday;
			intArr[i] = amt;
    	}
		int themeColor =  mySettings.getInt("THEME_COLOR", 0);
		int labelColor = Color.BLACK;
		if (themeColor == 1 || themeColor > 3) {
			labelColor = Color.WHITE;
		}
		// Expense bars are red; income bars use an opaque green ARGB value.
		int color = Color.RED;
		if (isIncome) {
			color = 0xFF008000;
		}
				
		BarChart chart = (BarChart)view.findViewById(R.id.chart1);
		ChartNewUtil.setBarChart(chart, ChartNewSummary.arrayToStringReverse(strArr, ","), ChartNewSummary.arrayToStringReverse(intArr, ","), labelColor, color, true, averageExpense);
	    final List<Map<String, String>> newMyData = myData;
	    final String newWhereClause = WhereClause3;
	    chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
		      @Override
		      public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
		        if (e == null || e.getVal() == 0.0)
		          return;
		        // The arrays were handed to the chart reversed, so bar index x corresponds to
		        // myData[6 - x]; this relies on myData holding seven entries, e.g. bar 2 maps to
		        // myData[4].
		        Map<String, String> map = newMyData.get(6-e.getXIndex());
		        String expenseFullDate = ExpenseUtil.utlStr(map.get("expenseFullDate"));
		        // The stored yyyy-MM-dd date is converted to the app format, which is what
		        // getStartDate/getEndDate parse into inclusive day bounds.
		        String expenseDate = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", ExpenseManager.dateFormat, expenseFullDate);
		        
		        String where = newWhereClause+" AND expensed>="+ ExpenseUtil2.getStartDate(expenseDate)
		    	    	  +" AND expensed<="+ ExpenseUtil2.getEndDate(expenseDate);
		        
		        Intent mIntent = new Intent(getActivity(), ExpenseAccountActivities.class);
		        Bundle extras = new Bundle();
		        extras.putString("account", pageAccount);
		        extras.putString("whereClause",	where);
		        extras.putString("title", expenseDate);
		        extras.putInt("tabId", tabId);
		        mIntent.putExtras(extras);
		        startActivityForResult(mIntent, ACTIVITY_ACCOUNT);
		      }

		      @Override
		      public void onNothingSelected() {}
		    });
    }	
	
	/**
	 * Sets the activity title with the account's currency and tints the activity's mileage
	 * floating button with the accent colour, showing it only for "mi" or "km" accounts. The
	 * activity layout must contain fab_mileage.
	 */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
	    super.onCreateOptionsMenu(menu, mi);
	    getActivity().setTitle(ExpenseManager.getTitleWithCurrency(getActivity(), mDbAdapter, pageAccount));

	    String autoAccount = ExpenseUtil2.getValue(getActivity(),  mDbAdapter, pageAccount + "_AUTO_ACCOUNT", null);
		
	    FloatingActionButton fab5 = (FloatingActionButton) getActivity().findViewById(R.id.fab_mileage);
		fab5.setBackgroundTintList(ColorStateList.valueOf(ExpenseUtil2.getAccentColor1(getActivity())));
		if ("mi".equals(autoAccount) || "km".equals(autoAccount)) {
	        fab5.setVisibility(View.VISIBLE);
	    }
	    else {
	        fab5.setVisibility(View.GONE);
	    }
    }
	
	
	
	/**
	 * Computes income, expense and balance for the saved home-page date range off the main thread.
	 * doInBackground stores the helper's result in the field map and returns a separate map1;
	 * onPostExecute reads the field, not its argument.
	 */
	protected class DateRangeTask extends AsyncTask<Context, Integer, Map<String, String>> {
		String whereClauseDateRange;
		View view;
		DateRangeTask(View view, String whereClause) {
			this.view = view;
			whereClauseDateRange = whereClause;
		}
		
		Map<String, String> map;
		@Override
		protected Map<String, String> doInBackground(Context... args0) {
			Map<String, String> map1 = new HashMap<String, String>();
			try {
				boolean isAll = false;
				if (pageAccount.equalsIgnoreCase("All")) {
					isAll = true;
				}
				
				// The background thread gets its own database adapter and closes it once the query
				// returns.
				ExpenseDbAdapter dbAdapter = new ExpenseDbAdapter(getActivity());
				
				map = ExpenseUtil2.retrieveExpenseIncomeBalance(dbAdapter, whereClauseDateRange, excludeTransferFlag, isAll);
				
				dbAdapter.close();
				return map1;
			}
			catch(Exception ex) {
				ex.printStackTrace();
				return map1;
			}
			
		}
		
		@Override
		protected void onPostExecute(final Map<String, String> map2) {
			try {
				final TextView dateRangeIncome = (TextView)view.findViewById(R.id.dateRangeIncome);
				final TextView dateRangeExpense = (TextView)view.findViewById(R.id.dateRangeExpense);
				final TextView dateRangeBalance = (TextView)view.findViewById(R.id.dateRangeBalance);
				
				// If the query threw before map was assigned, the views keep their previous text,
				// such as the "loading..." placeholder.
				if (map != null) {
					dateRangeIncome.setText(map.get("income"));
					dateRangeExpense.setText(map.get("expense"));
					dateRangeBalance.setText(map.get("balance"));
					
					// Income is always green and expense always red; the balance is coloured by
					// sign and unchanged at zero.
					dateRangeIncome.setTextColor(Constants.GREEN);
					dateRangeExpense.setTextColor(Constants.RED);
					if (Util.convertStrToDouble(map.get("balance")) > 0) {
						dateRangeBalance.setTextColor(Constants.GREEN);
					}else if (Util.convertStrToDouble(map.get("balance")) < 0) {
						dateRangeBalance.setTextColor(Constants.RED);
					}
				}
				
				
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Decodes the stored parameter string, labels the date range row and starts DateRangeTask for
	 * its totals. It also wires the row's click handlers. Any exception is printed and leaves the
	 * section partly filled.
	 */
	private void populateDateRangeSection(final View view, String textPramas) {
		try {
			final TextView dateRange = (TextView)view.findViewById(R.id.dateRange);
			final TextView dateRangeTitle = (TextView)view.findViewById(R.id.dateRangeTitle);
			final TextView dateRangeIncome = (TextView)view.findViewById(R.id.dateRangeIncome);
			final TextView dateRangeExpense = (TextView)view.findViewById(R.id.dateRangeExpense);
			final TextView dateRangeBalance = (TextView)view.findViewById(R.id.dateRangeBalance);
			
			// Only the expense cell shows the placeholder until DateRangeTask finishes.
			dateRangeExpense.setText("loading...");
			
			final String dateRangeStr = getResources().getString(R.string.homepage_date_range);
			final String[] strArr = dateRangeStr.split(",");
			final Map<String, String> paramMap = ExpenseCustomActivities.mapStrToMap(textPramas);
			String whereClauseDateRange= paramMap.get("whereClause");
			// A position equal to the number of spinner entries (one past the last preset) means a
			// custom range, whose stored whereClause and from/to dates are used as they are. A
			// missing id becomes -1.
			int spinnerPosition = ExpenseUtil2.strToInt(paramMap.get("SELECT_DATE_RANGE_ID"), -1);
			if (spinnerPosition == strArr.length) {
				dateRangeTitle.setText(this.getString(R.string.select_date_range));
				dateRange.setText(paramMap.get("fromDate") +" - "+paramMap.get("toDate"));
			}
			else {
				// For a preset, getWhereClause appends fresh date bounds to the stored base
				// clause, and only then are startDateStr and endDateStr read for the label.
				whereClauseDateRange = getWhereClause(spinnerPosition, whereClauseDateRange);
				dateRangeTitle.setText(strArr[spinnerPosition]);
				dateRange.setText(startDateStr +" - "+endDateStr);
			}
			new DateRangeTask(view, whereClauseDateRange).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			final String whereClauseDateRange2 = whereClauseDateRange;
			final TextView dateRangeActivity= ((TextView) view.findViewById(R.id.dateRangeActivity));
		    dateRangeActivity.setOnClickListener(new OnClickListener(){
	    		public void onClick(View view2){
	    			Intent mIntent = new Intent(getActivity(), ExpenseAccountActivities.class);
					Bundle extras = new Bundle();
	        		extras.putString("account", pageAccount);
	        		extras.putInt("tabId", tabId);
	        		
	        		extras.putString("whereClause", whereClauseDateRange2);
	        		extras.putString("title", dateRangeTitle.getText().toString());
	        		// Passes the balance text shown at tap time, which DateRangeTask may still be
	        		// filling.
	        		extras.putString("currentBalance", dateRangeBalance.getText().toString());
	        		mIntent.putExtras(extras);
	        		startActivityForResult(mIntent, ACTIVITY_ACCOUNT);	
	    		}
	    		});
		    
		    // Tapping the title opens the custom range picker marked as coming from the home page.
		    dateRangeTitle.setOnClickListener(new OnClickListener(){
	    		public void onClick(View view){
	    			Intent mIntent = new Intent(getActivity(), ExpenseCustomDateRange.class);
					Bundle extras = new Bundle();
	        		extras.putString("account", pageAccount);
	        		extras.putInt("tabId", tabId);
	        		extras.putString("fromWhere", "homepage");
	        		mIntent.putExtras(extras);
	        		startActivityForResult(mIntent, ACTIVITY_ACCOUNT);	
	    		}
	    		});
		    
		    // The income, expense and balance cells open ExpenseDetails with tabId 3 whichever
		    // range is chosen; typeId follows the same 1/2/0 scheme as setContent.
		    dateRangeIncome.setOnClickListener(new OnClickListener(){
	    		public void onClick(View view2){
	        		Intent mIntent2 = new Intent(getActivity(), ExpenseDetails.class);
	    	        Bundle extras2 = new Bundle();
	    	        extras2.putString("account", pageAccount);
	    	        extras2.putInt("typeId", 1);
	    	        extras2.putInt("tabId", 3);
	    	        mIntent2.putExtras(extras2);
	    	        startActivityForResult(mIntent2, ACTIVITY_ACCOUNT);
	    		}	        				        
	    	});
	    
		    dateRangeExpense.setOnClickListener(new OnClickListener(){
	    		public void onClick(View view2){
	        		Intent mIntent2 = new Intent(getActivity(), ExpenseDetails.class);
	    	        Bundle extras2 = new Bundle();
	    	        extras2.putString("account", pageAccount);
	    	        extras2.putInt("typeId", 2);
	    	        extras2.putInt("tabId", 3);
	    	        mIntent2.putExtras(extras2);
	    	        startActivityForResult(mIntent2, ACTIVITY_ACCOUNT);
	    		}	        				        
	    	});
		    
		    dateRangeBalance.setOnClickListener(new OnClickListener(){
	    		public void onClick(View view2){
	        		Intent mIntent2 = new Intent(getActivity(), ExpenseDetails.class);
	    	        Bundle extras2 = new Bundle();
	    	        extras2.putString("account", pageAccount);
	    	        extras2.putInt("typeId", 0);
	    	        extras2.putInt("tabId", 3);
	    	        mIntent2.putExtras(extras2);
	    	        startActivityForResult(mIntent2, ACTIVITY_ACCOUNT);
	    		}	        				        
	    	});
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Shows the cached current balance at once, recomputes the totals in the background, then
	 * updates the balance, up-to-date and month-end views and caches the new values per account.
	 * It reads pageAccount and accountList and writes bCurrency on the enclosing fragment.
	 */
	protected class CurrentTotalTask extends AsyncTask<Context, Integer, Map<String, String>> {
		View view;
		/**
		 * Initialised when the task is constructed, so the fragment must be attached to an
		 * activity at that moment.
		 */
		final SharedPreferences mySettings = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
    	HashMap<String, String> retrieveCurrencyRate = null;
		CurrentTotalTask(View view, HashMap<String, String> retrieveCurrencyRate) {
			this.retrieveCurrencyRate = retrieveCurrencyRate;
			this.view = view;
		}
		@Override
		protected void onPreExecute() {
			// The cached string from the last run gives an immediate value; it is empty on first
			// use, so no colour is set.
			String balance = mySettings.getString("current_balance_" + pageAccount, "");
			TextView currentBalance = ((TextView)view.findViewById(R.id.currentBalance));
			currentBalance.setText(balance);
			
			if (Util.convertStrToDouble(balance) > 0) {
				currentBalance.setTextColor(Constants.GREEN);
			}else if (Util.convertStrToDouble(balance) < 0) {
				currentBalance.setTextColor(Constants.RED);
			}
		}
		
		@Override
		protected Map<String, String> doInBackground(Context... args0) {
			Map<String, String> map = new HashMap<String, String>();
			try {
				ExpenseDbAdapter dbAdapter = new ExpenseDbAdapter(getActivity());
	  			
				// When both the up-to-date and month-end sections are off, only the balance up to
				// today is computed. The other keys then stay absent and their TextViews receive
				// null, but those sections are hidden in that case.
				if (!mySettings.getBoolean("HOME_UP_TO_DATE", false) && !mySettings.getBoolean("HOME_END_OF_MONTH", false)) {
					String where = "expensed<=" + Util.getEndOfDayLong();
					where = ExpenseUtil2.formulateWhere(where, pageAccount, Util.listToString(accountList, ","), "NO");
					// bCurrency is assigned from this background thread; click handlers read it
					// later on the main thread.
					bCurrency = ExpenseUtil2.retrieveBalance(dbAdapter, where, retrieveCurrencyRate);
					map.put("current_balance", bCurrency);
				}
				else {
					ExpenseUtil2.getAllHomePageMonthEndTotal(dbAdapter, pageAccount, excludeTransferFlag, retrieveCurrencyRate, map);
					bCurrency = map.get("current_balance");
				}
				dbAdapter.close();
				
				return map;
			}
			catch(Exception ex) {
				ex.printStackTrace();
				return map;
			}
		}
		
		@Override
		protected void onPostExecute(final Map<String, String> map) {
			// The balance cell and the up-to-date balance share the "current_balance" value and
			// its sign colouring.
			super.onPostExecute(map);
			if (map != null) {
				final TextView currentBalance = ((TextView)view.findViewById(R.id.currentBalance));
				final TextView upToDateIncome = ((TextView)view.findViewById(R.id.upToDateIncome));
				final TextView upToDateExpense = ((TextView)view.findViewById(R.id.upToDateExpense));
				final TextView upToDateBalance = ((TextView)view.findViewById(R.id.upToDateBalance));
				final TextView monthEndIncome = ((TextView)view.findViewById(R.id.monthEndIncome));
				final TextView monthEndExpense = ((TextView)view.findViewById(R.id.monthEndExpense));
				final TextView monthEndBalance = ((TextView)view.findViewById(R.id.monthEndBalance));
				
				currentBalance.setText(map.get("current_balance"));
				upToDateIncome.setText(map.get("current_income"));
				upToDateExpense.setText(map.get("current_expense"));
				upToDateBalance.setText(map.get("current_balance"));
				
				if (Util.convertStrToDouble(map.get("current_balance")) > 0) {
					upToDateBalance.setTextColor(Constants.GREEN);
					currentBalance.setTextColor(Constants.GREEN);
				}else if (Util.convertStrToDouble(map.get("current_balance")) < 0) {
					upToDateBalance.setTextColor(Constants.RED);
					currentBalance.setTextColor(Constants.RED);
				}
				
				monthEndIncome.setText(map.get("month_end_income"));
				monthEndExpense.setText(map.get("month_end_expense"));
				monthEndBalance.setText(map.get("month_end_balance"));
				if (Util.convertStrToDouble(map.get("month_end_balance")) > 0) {
					monthEndBalance.setTextColor(Constants.GREEN);
				}else if (Util.convertStrToDouble(map.get("month_end_balance")) < 0) {
					monthEndBalance.setTextColor(Constants.RED);
				}
				
				// Caches the balance, the month-end balance and a timestamp under per-account
				// keys; commit writes them synchronously before the next onPreExecute reads them.
				SharedPreferences.Editor mySettingEditor = mySettings.edit();
				mySettingEditor.putString("current_balance_" + pageAccount, map.get("current_balance"));
				mySettingEditor.putString("month_end_balance_" + pageAccount, map.get("month_end_balance"));
				mySettingEditor.putLong("current_balance_timestamp_" + pageAccount, System.currentTimeMillis());
				mySettingEditor.commit();
			}
		}
	}
}
