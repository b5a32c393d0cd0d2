/*
 * Shows each fixed deposit as a tabbed pager page, with an extra page in front that covers all of
 * them. setupPage loads repeating expenses whose property3 starts with fixedDeposit and sorts them
 * by date into the static myData and NUM_ITEMS. The static nested adapter and fragment read that
 * state, so setupPage must run before the pager asks for pages. Menu items open the add/edit
 * screen or a filtered activity list. A successful edit restarts this activity on the edited
 * deposit's page, and each deposit page lists an interest table whose rows open that period's
 * transactions.
 */
package com.garvador;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FixedDeposit extends AppCompatActivity
{
	/**
	 * Menu item ids; ADD_ID and EDIT_ID also serve as request codes for startActivityForResult.
	 */
	private static final int ACTIVITY_ID=1;
	private static final int EDIT_ID=0;
	private static final int ADD_ID = 2;
	
	/**
	 * Static state shared with the static MyAdapter and ArrayListFragment classes; each setupPage
	 * call replaces it.
	 */
	private static MyAdapter mAdapter;
	private static ViewPager mPager;
	/**
	 * Page count: one per deposit plus the leading all-deposits page, or 0 when there are none (3
	 * deposits give 4 pages).
	 */
	private static int NUM_ITEMS;
	private static List<Map<String, String>> myData;
	private static ExpenseDbAdapter mDbAdapter;
	private static ArrayList<String> accountNameList = new ArrayList<String>();
	private Context myApp=this;
	private TabLayout tabs;	
	/**
	 * Account sent to the add screen; starts empty and is later set from a returned result's
	 * extras.
	 */
	private String account="";
	static String excludeTransferFlag="NO";

	/**
	 * Doubles single quotes so a value can sit inside a quoted SQL literal.
	 */
	static String sqlQuote(String value)
	{
		// Example: O'Neil becomes O''Neil, so the quote cannot end the literal early; null stays
		// null.
		return value==null ? null : value.replace("'", "''");
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		ExpenseUtil2.setThemeActionBarTabPage(this);
		setTitle(R.string.fixed_deposit);
		// The database adapter must exist before setupPage, which queries through it.
		mDbAdapter=new ExpenseDbAdapter(this);
		setupPage();
	}
	
	private void setupPage() 
	{
		ArrayList<Map<String, String>> tempList = new ArrayList<Map<String, String>>();
		myData = new ArrayList<Map<String, String>>();
		// property3 both tags a repeating expense as a fixed deposit and carries the
		// comma-separated rate, frequency and tax fields parsed in ArrayListFragment.
		String where = "property3 LIKE 'fixedDeposit%'";
		ExpenseUtil.retrieveRepeatingExpense(myApp, mDbAdapter, where, null,tempList);
		ExpenseUtil2.sortListByDate(tempList, myData, 0);
		setContentView(R.layout.fragment_pager_new);
		if (myData.size() > 0)
		{
			// Page 0 is the all-deposits page, so deposit i sits on page i+1.
			NUM_ITEMS = myData.size() + 1;
		}
		else
		{
			// With no deposits the pager has no pages and the tabs are hidden below.
			NUM_ITEMS = 0;
		}
		mAdapter = new MyAdapter(getSupportFragmentManager());
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// The description extra selects the start page; a match at myData index i opens page i+1,
		// otherwise page 0.
		String pageTitle=getIntent().getStringExtra("description");	
		int toPage=0;
		if(pageTitle!=null && !"".equals(pageTitle))
		{
			for(int i=0;i<myData.size();i++)
			{
				if(pageTitle.equals(myData.get(i).get("description")))
				{
					toPage =i+1;
					break;
				}
			}
		}
		mPager.setCurrentItem(toPage);
		tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(mPager);
        if(myData.size()==0)
        	tabs.setVisibility(View.GONE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ExpenseUtil2.getAccentColor(this));
		AppBarLayout mAppBarLayout = (AppBarLayout) findViewById(R.id.appbar);
		mAppBarLayout.setBackgroundColor(ExpenseUtil2.getAccentColor(this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, ADD_ID, 0, R.string.add).setIcon(R.drawable.cat_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, EDIT_ID, 0, R.string.edit).setIcon(R.drawable.ic_action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, ACTIVITY_ID, 0, R.string.view_account_activities).setIcon(R.drawable.ic_action_view_as_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Converts pager page p to myData index p-1 (page 2 gives index 1); page 0 clamps to index
		// 0, so Edit on the all-deposits page edits the first deposit.
		int pagerPosition=mPager.getCurrentItem()-1;
		if(pagerPosition<0)
			pagerPosition=0;		
		
		int id = item.getItemId();
		 if (id == android.R.id.home)
		 {
			 onBackPressed();
			 return true;
		 }
				
		if(item.getItemId() == ADD_ID)
		{
			// New entries open the add screen preset to the Account Transfer category with the
			// last account from a result.
			Bundle bundle= new Bundle();	
			bundle.putString("account", account);
			bundle.putString("category", "Account Transfer");
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(myApp, FixedDepositAddEdit.class);
			startActivityForResult(intent, ADD_ID);
		}
		else if(item.getItemId()==EDIT_ID)
		{	
			// With no deposits there is nothing to edit, so the click is consumed without action.
			if(myData==null || myData.size()==0)
			{
				return true;
			}
			Map<String,String> transferMap=myData.get(pagerPosition);
			Bundle bundle  = new Bundle();		
			bundle.putString("account", transferMap.get("account"));
			bundle.putString("rowId",transferMap.get("rowId"));
			bundle.putString("category", transferMap.get("category"));
			bundle.putString("fromWhere", "Edit");
			Intent intent = new Intent();
			intent.setClass(myApp, FixedDepositAddEdit.class);
			intent.putExtras(bundle);
			startActivityForResult(intent,EDIT_ID);
		}
		else if(item.getItemId()==ACTIVITY_ID )
		{
			if(myData==null || myData.size()==0)
			{
				return true;
			}
			Map<String,String> dataMap=myData.get(pagerPosition);
			String description = dataMap.get("description");
			String quoted = sqlQuote(description);
			// Matches transactions whose description is the deposit's description prefixed by
			// Interest:, Repeating: or Transfer:.
			String whereClause = "description='Interest:"+quoted+"' or description='Repeating:"+quoted+"' or description='Transfer:"+quoted+"'";
			String title = description;
			String accountName = dataMap.get("account");
				
			// On the all-deposits page the clause is rebuilt for every deposit: the first
			// iteration replaces it, later ones append, so deposits A and B give six ORed equality
			// tests.
			if(mPager.getCurrentItem()==0)
			{
				// The "All" page lists the activities of every fixed deposit
				accountName = "All";
				title = getString(R.string.fixed_deposit);
				for(int i=0;i<myData.size();i++)
				{
					description = sqlQuote(myData.get(i).get("description"));
					if(i==0)
					{
						whereClause = "description='Interest:"+description+"' or description='Repeating:"+description+"' or description='Transfer:"+description+"'";
					}
					else
					{
						whereClause = whereClause+" or description='Interest:"+description+"' or description='Repeating:"+description+"' or description='Transfer:"+description+"'";
					}
				}
			}
			Bundle bundle = new Bundle();
			Intent intent = new Intent(myApp, ExpenseAccountActivities.class);
			bundle.putString("title", title);
			bundle.putString("account", accountName);
			bundle.putString("whereClause", whereClause);
			intent.putExtras(bundle);
			startActivity(intent);
		}

		// Reached after any launch above as well, so the superclass result is returned in every
		// case except home.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{			
		super.onActivityResult(requestCode, resultCode, intent);
		// Stays empty when no extras come back, so the restarted activity opens on page 0.
		String pageTitle="";
		if (intent != null)
		{
			Bundle extras = intent.getExtras();	
			if(extras!=null)
			{
					account=extras.getString("account");
					pageTitle=extras.getString("description");
					// A returned toAccount takes precedence over account.
					if(extras.getString("toAccount")!=null)
						account=extras.getString("toAccount");
			}
		}
		if (Activity.RESULT_OK == resultCode)
		{		
			try
			{
				// Only a RESULT_OK result restarts the activity, so the deposit list is queried
				// again and the description extra reopens the edited deposit's page; other results
				// leave the screen as it is.
				finish();
				Bundle bundle=new Bundle();		 
				Intent i = new Intent(myApp, FixedDeposit.class);
				bundle.putString("description", pageTitle);
				i.putExtras(bundle);
				startActivity(i);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}	
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}
	public static class MyAdapter extends FragmentPagerAdapter 
	{

		public MyAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// Page 0 uses FixedDepositAllFragment; every other position builds an
			// ArrayListFragment that reads myData[position-1].
			if(myData.size()>0 && position==0)
			{	
				return FixedDepositAllFragment.newInstance(position);
			}
			return ArrayListFragment.newInstance(position);
		}

		@Override
		public int getCount() 
		{
			return NUM_ITEMS;
		}		

		@Override
		public CharSequence getPageTitle(int position)
		{			
			// Deposit page titles come from myData[position-1]; with no data NUM_ITEMS is 0, so no
			// title is requested.
			if(myData.size()>0 && position==0)
			{
				return "All";
			}
			Map<String,String> dataMap=myData.get(position-1);
			return dataMap.get("description");
		}

		@Override
		public int getItemPosition(Object object) 
		{
            // POSITION_NONE tells the pager that every existing page is gone, so it rebuilds pages
            // whenever the adapter reports a change.
            return POSITION_NONE;
        }
		
	}
	public static class ArrayListFragment extends Fragment 
	{
		int mNum;
		View view;
		/**
		 * num is the pager position, later mapped to myData index num-1.
		 */
		static ArrayListFragment newInstance(int num)
		{
			ArrayListFragment f = new ArrayListFragment();
			// Supply num input as an argument.
			Bundle args = new Bundle();
			args.putInt("num", num);
			f.setArguments(args);
			return f;
		}		

		@Override
		public void onSaveInstanceState(Bundle outState) 
		{
			// Puts an entry in the saved state so the bundle is never empty.
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
			super.onSaveInstanceState(outState);			
		}

		/**
		 * When creating, retrieve this instance's number from its arguments.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Without arguments defaults to 1, which maps to the first deposit.
			mNum = getArguments() != null ? getArguments().getInt("num") : 1;
		}

		/**
		 * Shows the interest table of this page's fixed deposit with a total row.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			view = inflater.inflate(R.layout.interest_table, container,false);
			// mNum is at least 1 here because position 0 is served by the all-deposits fragment
			// whenever data exists.
			Map<String,String> dataMap=myData.get(mNum-1);
				
			String property3=dataMap.get("property3");
			String rate="0",interestFrequency="Monthly",tax="0";
			if(property3!=null)
			{
				// Field 1 is the rate, 2 the interest frequency and 3 the tax; missing fields keep
				// the defaults, so "fixedDeposit,5.5,Quarterly" gives rate 5.5, Quarterly and tax
				// 0.
				String[] splitter=property3.split(",");
				if(splitter.length>1)
					rate = splitter[1];
				if(splitter.length>2)
					interestFrequency= splitter[2];
				if(splitter.length>3)
					tax = splitter[3];
			}
				
			String deposit=dataMap.get("numberOfPayment");
			String amount=dataMap.get("amount");
			String depositFrequency=dataMap.get("frequencyValue");
			double monthlyTax=Util.convertStrToDouble(tax);
			double principal=Util.convertStrToDouble(amount);
			// A blank payment count becomes 0 before parsing; a non-numeric one would throw
			// NumberFormatException.
			if(deposit==null || "".equals(deposit))
				deposit= "0";
			int numDeposit=new Integer(deposit);
			double rateOfInterst=Util.convertStrToDouble(rate);
				
			String firstExpenseDate=dataMap.get("firstExpenseDate");
			Map<String,String> totalRow = new HashMap<String, String>();
			// getInterestTable also receives totalRow, and the footer below reads its
			// totalDeposit, totalInterest and totalBalance keys.
			final ArrayList<Map<String,String>> myListData =InterestTable.getInterestTable(monthlyTax, principal, rateOfInterst, numDeposit, interestFrequency, depositFrequency,firstExpenseDate,totalRow);
			
			ListView listView=(ListView)view.findViewById(R.id.listview);			
			LayoutInflater inflaterLI = LayoutInflater.from(getActivity());
			@SuppressLint("InflateParams") final View footer = inflaterLI.inflate(R.layout.interest_row, null, false);
			// The total footer is added once and only when the table has rows; its text is still
			// set otherwise, but it is never shown.
			if(listView.getFooterViewsCount()==0 && myListData!=null && myListData.size()>0)
			{
				listView.addFooterView(footer);
			}
			SharedPreferences pref = getActivity().getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
		    int themeChoice = pref.getInt("THEME_COLOR", 0);
		    // Theme choices 1 and above 3 give the footer a fixed background color.
		    if(themeChoice==1 || themeChoice>3)
		    	footer.setBackgroundColor(0x99222222);
			TextView totalHeaderText=(TextView)footer.findViewById(R.id.text1);
			TextView totalDepositText=(TextView)footer.findViewById(R.id.text2);
			TextView totalInterestText=(TextView)footer.findViewById(R.id.text3);
			TextView totalBalanceText=(TextView)footer.findViewById(R.id.text4);
			totalHeaderText.setText(R.string.total);
			totalDepositText.setText(totalRow.get("totalDeposit"));
			totalInterestText.setText(totalRow.get("totalInterest"));
			totalBalanceText.setText(totalRow.get("totalBalance"));
			totalHeaderText.setTypeface(Typeface.DEFAULT_BOLD);
			totalDepositText.setTypeface(Typeface.DEFAULT_BOLD);
			totalInterestText.setTypeface(Typeface.DEFAULT_BOLD);
			totalBalanceText.setTypeface(Typeface.DEFAULT_BOLD);				
			// Shows the no, amount, monthly interest and balance columns in text1 to text4 of each
			// row.
			listView.setAdapter(new ColorAlternatvieAdapter(getActivity(), myListData, R.layout.interest_row,
					new String[]{"no","amount","monthly interest","balance"},new int[]{R.id.text1,R.id.text2,R.id.text3,R.id.text4},null));
			listView.setNestedScrollingEnabled( true );	
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					try 
					{	
						String noDate="";
						// The position check skips the footer, whose position equals the row
						// count.
						if(myListData!= null && position<myListData.size())
						{	
							noDate =myListData.get(position).get("no");
							Calendar calendar = Calendar.getInstance();
							if(noDate!=null)
							{
								// The row's no column holds a date in ExpenseManager.dateFormat;
								// the window runs from the start of that day to the start of the
								// next date one deposit-frequency step later, or to the end of
								// that next day for the 1/2m frequency.
								calendar.setTimeInMillis(ExpenseUtil.covertDateStrTolong(noDate, ExpenseManager.dateFormat, Locale.US));
							}
							long startDate = Util.getStartOfDayLong(calendar);			
							String dateFreq=dataMap.get("frequencyValue");
							String nextDate=ExpenseUtil.calculateNextExpenseDate(noDate,dateFreq,"1");
							if(nextDate!=null)
								calendar.setTimeInMillis(ExpenseUtil.covertDateStrTolong(nextDate, ExpenseManager.dateFormat, Locale.US));
							long finishDate = Util.getStartOfDayLong(calendar);
							if("1/2m".equalsIgnoreCase(dateFreq))
								finishDate=Util.getEndOfDayLong(calendar);
							String description = dataMap.get("description");	
							String quoted = sqlQuote(description);
							String whereClause = "(description='Interest:"+quoted+"' or description='Repeating:"+quoted+"' or description='Transfer:"+quoted+"')";
							// Both bounds are exclusive, so a transaction stamped exactly at
							// startDate is left out.
							whereClause =whereClause +" and expensed>"+startDate+" and expensed<"+finishDate;	
							String title = description;
							Bundle bundle = new Bundle();
							Intent intent = new Intent(getActivity(), ExpenseAccountActivities.class);
							bundle.putString("title", title);
							bundle.putString("account", dataMap.get("account"));
							bundle.putString("whereClause", whereClause);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					} 
					catch (Exception e) 
					{
							e.printStackTrace();
						}				
				}
			});
			return view;
		}
	}	
}
