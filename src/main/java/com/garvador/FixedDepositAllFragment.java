/*
 * Lists fixed deposits stored as repeating entries, totals their deposits and interest, and offers
 * edit, copy, delete or stop, and calendar actions on each row. onActivityCreated creates the
 * database adapter and then calls createList. createList reads the rows whose property3 starts
 * with fixedDeposit, runs each through InterestTable, fills the three summary labels and binds
 * myData to the list. myData is shared state: the list adapter, the context menu header and every
 * context action index it by the same position. Row clicks and Copy open FixedDepositAddEdit,
 * while Delete and Stop go through a confirmation dialog that writes to expense_repeating and
 * expense_report.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FixedDepositAllFragment extends Fragment {
	/**
	 * Request code for every FixedDepositAddEdit launch in this fragment, both from row clicks and
	 * from the Copy action.
	 */
	private static final int ACTIVITY_REPEATING = 0;
	private ExpenseDbAdapter mDbAdapter;
	/**
	 * Rows in display order. Context menu positions index straight into this list, so it must be
	 * the same list that is handed to mAdapter.
	 */
	private List<Map<String, String>> myData;
	View view;
	private String account = "Personal Expense";
	ColorAlternatvieAdapter mAdapter;
	/**
	 * Stores num in the arguments bundle so the value survives fragment recreation; onCreate reads
	 * it back into mNum.
	 */
	static FixedDepositAllFragment newInstance(int num) {
		FixedDepositAllFragment f = new FixedDepositAllFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	/**
	 * Puts a placeholder value so the saved state is never empty.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	}
	
	int mNum;

	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment built without newInstance has no arguments, so mNum falls back to 1.
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;
		
	}

	/**
	 * Inflates the fixed deposit list layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		// The view is kept in a field because createList later looks up the list and labels
		// through it, from onActivityCreated.
		view = inflater.inflate(R.layout.fixed_deposit_list, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// createList uses mDbAdapter, so the adapter must be assigned before that call.
		mDbAdapter = new ExpenseDbAdapter(this.getActivity());
		createList();
		
	}  
	 
	private void createList() {
		// Runs before the query so the rows read below reflect whatever this call does to the
		// stored repeating payments.
		ExpenseUtil.checkRepeatingPayment(this.getActivity(),mDbAdapter);
		ListView lv = (ListView)view.findViewById(android.R.id.list);
		lv.setItemsCanFocus(true);
		
		List<Map<String, String>> expenseData =  new ArrayList<Map<String, String>>();
		
		myData = new ArrayList<Map<String,String>>();
		
		// Matches any property3 value that begins with fixedDeposit, for example
		// "fixedDeposit,5,Monthly,3.5".
		String selection = "property3 LIKE 'fixedDeposit%'";        
		ExpenseUtil.retrieveRepeatingExpense(this.getActivity(),mDbAdapter,selection,null,expenseData);
		// myData was just created empty, so any rows it holds after this call come from
		// expenseData through this sort.
		ExpenseUtil2.sortListByDate(expenseData, myData, 0);
		double totalInterest=0;
		double totalDeposit=0;
		double totalBalance = 0;
		// Each row gets its own InterestTable run; its deposit and interest are added to the
		// running totals, and a display string is stored back into the same map.
		for(int i=0;i<myData.size();i++){					
			Map<String, String> map = myData.get(i);
			Util.convertStrToDouble(map.get("amount"));
			String property = map.get("property3");
			int paidCycleInt = Util.convertStrToInt(map.get("paidCycleInt"));
			String payDay = "0";
			String payCycle="Monthly";
			double interestRate=0;
			// property3 is comma separated and item 0 is skipped. For "fixedDeposit,5,Monthly,3.5"
			// payDay becomes "5", payCycle "Monthly" and interestRate 3.5. Missing items keep the
			// defaults "0", "Monthly" and 0.
			if(property!=null) {
				String[] items = property.split(",");
				if(items.length>1)
					payDay = items[1];
				if(items.length>2)
					payCycle = items[2];
				if(items.length>3)
					interestRate = Util.convertStrToDouble(items[3]);
			}
			String majorAmount = map.get("amount");
			
			String frequency=map.get("frequencyValue");
			
			// The row amount is passed as the second argument and the parsed payDay as the third,
			// in the order getInterestTable takes them.
			double interestPercentage = Util.convertStrToDouble(majorAmount);
			double interestRateNumber= Util.convertStrToDouble(payDay);
			String firstPaymentDateStr = map.get("firstExpenseDate");
			
			Map<String,String> resultMap = new HashMap<String, String>();
			// Fills resultMap with totalDeposit, totalInterest and totalBalance strings, which are
			// read right below.
			InterestTable.getInterestTable(
					interestRate, interestPercentage,
					interestRateNumber,
					paidCycleInt, payCycle, frequency,	firstPaymentDateStr,
					resultMap);
			totalDeposit += Util.convertStrToDouble(resultMap.get("totalDeposit"));
			totalInterest += Util.convertStrToDouble(resultMap.get("totalInterest"));
			// Builds the text bound to text9. For example, a deposit of 1000 with 35 interest
			// yields "1000 + 35 = 1035", taking the balance from resultMap.
			map.put("totalPaidBalance", resultMap.get("totalDeposit")+" + "+resultMap.get("totalInterest")+" = "+resultMap.get("totalBalance")); 
			// Recomputed on every pass from the running totals, so after the loop it equals
			// deposit plus interest. With no rows, all three totals stay 0.
			totalBalance = totalDeposit + totalInterest;
		}	
		
		TextView interestLabel = (TextView) view.findViewById(R.id.interestLabel);
		TextView depositLabel = (TextView) view.findViewById(R.id.depositLabel);
		TextView balanceLabel = (TextView) view.findViewById(R.id.balanceLabel);
		interestLabel.setText(this.getString(R.string.total) + " " + this.getString(R.string.interest_amount));
		depositLabel.setText(this.getString(R.string.total) + " " + this.getString(R.string.deposit));
		balanceLabel.setText(this.getString(R.string.total) + " " + this.getString(R.string.balance));
		
		TextView interest = (TextView) view.findViewById(R.id.interestTotal);
		TextView deposit = (TextView) view.findViewById(R.id.depositTotal);
		TextView balance = (TextView) view.findViewById(R.id.balanceTotal);
		interest.setText(Util.toCurrency(totalInterest));
		deposit.setText(Util.toCurrency(totalDeposit));
		balance.setText(Util.toCurrency(totalBalance));
		
		// The from and to arrays pair by index, so description goes to text1 and account goes to
		// text10; both arrays must stay the same length and order.
		mAdapter = new ColorAlternatvieAdapter(this.getActivity(), myData, 
        		R.layout.fixed_income_row, 
        		new String[] { 
        		"description",
        		"frequency",
        		"expenseAmount",
        		"incomeAmount",
        		"property","paidCycleText","category",
        		"nextPaymentDateStr", "totalPaidBalance",
        		"account"}, 
        		new int[] { R.id.text1,
        		R.id.text2,
        		R.id.text3,
        		R.id.text4,R.id.text5,R.id.text6,
        		R.id.text7,R.id.text8,
        		R.id.text9,R.id.text10}, null);
        
     	
		lv.setAdapter(mAdapter);
		lv.setNestedScrollingEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	
            	// The clicked item is the row's map from myData. Its account, rowId and category
            	// go to the editor, and fromWhere "Edit" marks the launch as an edit of that row.
            	final Map o = (Map) parent.getItemAtPosition(position);
            	
            	Bundle bundle = new Bundle();
            	Intent i = new Intent(FixedDepositAllFragment.this.getActivity(), FixedDepositAddEdit.class);
            	
            	bundle.putString("account", (String)o.get("account"));
				bundle.putString("rowId", (String)o.get("rowId"));
				bundle.putString("category", (String)o.get("category"));
				
				bundle.putString("fromWhere", "Edit");
        		i.putExtras(bundle);
            	
            	startActivityForResult(i, ACTIVITY_REPEATING);
  
            	
            }
        });
        
        // Enables long presses on the list, which build their menu in onCreateContextMenu.
        registerForContextMenu(lv);
	
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Only the deposit list gets these entries, and info.position indexes myData for the
		// header title.
		if (v.getId() == android.R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
			menu.setHeaderTitle((String) myData.get(info.position).get("description"));
			// Item ids 2, 3 and 4 must match the checks in onContextItemSelected.
			menu.add(0, 2, 0, R.string.delete);
			menu.add(0, 3, 0, R.string.saveas);
			menu.add(0, 4, 0, getString(R.string.add) + ": Google Calendar");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
			// The entry is fetched before the id checks, so every action works on the long-pressed
			// row of myData.
			Map<String, String> entry = myData.get(info.position);
			
		if (item.getItemId() == 2) {
			String description = entry.get("description");
			
        	
        	String rowId = entry.get("rowId");
        	String categoryName = entry.get("category");
        	
        	int rowId_v = 0;
			// rowId_v stays 0 when rowId is null or empty.
			if(rowId!=null && !"".endsWith(rowId)){
				rowId_v = Integer.valueOf(rowId);
			}
			delete(rowId_v, description, categoryName);
		} 
		
		// Copy sends the account and rowId without a category, and fromWhere "Copy" instead of
		// "Edit".
		if (item.getItemId() ==3) {
        	String rowId = entry.get("rowId");
			Bundle bundle = new Bundle(); 
        	Intent i = new Intent(getActivity(), FixedDepositAddEdit.class);
			bundle.putString("account", entry.get("account"));
			bundle.putString("rowId", rowId);
			
			bundle.putString("fromWhere", "Copy");
    		i.putExtras(bundle);
        	startActivityForResult(i, ACTIVITY_REPEATING);
		}
		
		if (item.getItemId() == 4) {
			
			String firstPaymentDate = entry.get("firstExpenseDate");
			
			// firstExpenseDate is parsed with the app's date format in Locale.US to give the event
			// start time.
			long startDate = ExpenseUtil.covertDateStrTolong(firstPaymentDate, ExpenseManager.dateFormat, Locale.US);
			
			// The template count is replaced by numberOfPayment, then the frequency is swapped in.
			// For example, 12 payments with "Quarterly" give "FREQ=MONTHLY;INTERVAL=3;COUNT=12".
			String rruleTemp = "FREQ=DAILY;COUNT=10";
			String str = entry.get("numberOfPayment");
			rruleTemp = rruleTemp.replace("10", str);
			String str2 = entry.get("frequency");
			// Each comparison uses a different label, so at most one branch rewrites the rule; a
			// frequency that matches none keeps FREQ=DAILY.
			if("Daily".equalsIgnoreCase(str2)){
				rruleTemp = rruleTemp.replace("DAILY", "DAILY");
			}
			if("Weekly".equalsIgnoreCase(str2)){
				rruleTemp = rruleTemp.replace("DAILY", "WEEKLY");
			}
			if("Every 2 weeks".equalsIgnoreCase(str2)){
				rruleTemp = rruleTemp.replace("FREQ=DAILY", "FREQ=WEEKLY;INTERVAL=2");
			}
			if("Twice a month".equalsIgnoreCase(str2)){
				rruleTemp = rruleTemp.replace("FREQ=DAILY", "FREQ=DAILY;INTERVAL=15");
			}
			if("Every 4 weeks".equalsIgnoreCase(str2)){
				rruleTemp = rruleTemp.replace("FREQ=DAILY", "FREQ=WEEKLY;INTERVAL=4");
			}
			if("Monthly".equalsIgnoreCase(str2)){
				rruleTemp = rruleTemp.replace("DAILY", "MONTHLY");
			}
			if("Every 2 month".equalsIgnoreCase(str2)){
				rruleTemp = rruleTemp.replace("FREQ=DAILY", "FREQ=MONTHLY;INTERVAL=2");
			}
			if("Quarterly".equalsIgnoreCase(str2)){
				rruleTemp = rruleTemp.replace("FREQ=DAILY", "FREQ=MONTHLY;INTERVAL=3");
			}
			if("Every 6 month".equalsIgnoreCase(str2)){
				rruleTemp = rruleTemp.replace("FREQ=DAILY", "FREQ=MONTHLY;INTERVAL=6");
			}
			if("Yearly".equalsIgnoreCase(str2)){
				rruleTemp = rruleTemp.replace("DAILY", "YEARLY");
			}
			
			final String recurringRule = rruleTemp;
			   

	         // Opens a calendar insert screen prefilled as an all-day, free-time recurring event
	         // titled with the row description.
	         Intent intent = new Intent(Intent.ACTION_INSERT)
	             .setData(CalendarContract.Events.CONTENT_URI)
	             .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate)
	             .putExtra(CalendarContract.Events.RRULE, recurringRule)
	             .putExtra(CalendarContract.Events.ALL_DAY, true)
                 .putExtra(CalendarContract.Events.TITLE, entry.get("description"))
                 .putExtra(CalendarContract.Events.DESCRIPTION, entry.get("desc"))
                 .putExtra(CalendarContract.Events.AVAILABILITY,
                         CalendarContract.Events.AVAILABILITY_FREE);
	         startActivity(intent);
			
		}
		

		
			
		// Every branch falls through to here, so the return value always comes from the
		// superclass.
		return super.onContextItemSelected(item);
	}	
	
	// Doubles single quotes so the value can sit inside a quoted SQL literal.
	private static String escapeSql(String value) {
		// For example, "O'Neil" becomes "O''Neil"; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Shows a non-cancelable dialog with three choices. Delete removes the repeating row and all
	 * its report entries. Stop removes the row and only future report entries, then marks the
	 * remaining ones as stopped. Cancel only closes the dialog.
	 */
	private void delete(final int rowId,final String description, final String categoryName) {
		
		// Every piece of SQL text below embeds the escaped description, while the replacement
		// values built for update use the raw description.
		final String sqlDescription = escapeSql(description);
		
		DialogInterface.OnClickListener stopListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	
            		
            		// The adapter is opened only if it is not already open, whereas the Delete
            		// listener opens it unconditionally.
            		if(!mDbAdapter.isDbOpen()) 
    					mDbAdapter.open();
            		boolean status = mDbAdapter.delete(
            				"expense_repeating", rowId);
            		
            		// Report entries tied to this deposit are matched by any of three description
            		// prefixes: Interest:, Repeating: or Transfer:.
            		String transferDescription = "(description='Interest:"+sqlDescription+"'"
						+ " or description='Repeating:"+sqlDescription+"'"
						+ " or description='Transfer:"+sqlDescription+"')";
            		Date dt = new Date();
            		// expensed is compared with the current time in milliseconds, so only entries
            		// dated now or later are removed and past entries are kept.
            		String repeatingDescription = transferDescription+" and expensed>="+dt.getTime();
            		String sql = "DELETE from "
    				+ "expense_report"+ " where " + repeatingDescription;
            		mDbAdapter.execSQL(sql);
            		
            		String key = "description";
            		String typeName = "Repeating:";
            		// Account Transfer rows were recorded with the Transfer: prefix, and every
            		// other category uses Repeating:.
            		if("Account Transfer".equals(categoryName)){
            			typeName = "Transfer:";	
            		}
            		// For the description "Bond A", the WHERE text is description='Repeating:Bond
            		// A' and matching rows are renamed to "Repeating:Bond A - Stopped".
            		String oldDescription = key+"='"+typeName+sqlDescription+"'";
            		String newDescription = typeName+description+" - Stopped";
            		mDbAdapter.update("expense_report", oldDescription, key, newDescription);
            		
            		String interestKey = "description";
            		// Past interest entries are renamed the same way, for example to
            		// "Interest:Bond A - Stopped".
            		String interestOldDescription = key+"='Interest:"+sqlDescription+"'";
            		String interestNewDescription = "Interest:"+description+" - Stopped";
            		mDbAdapter.update("expense_report", interestOldDescription, interestKey, interestNewDescription);
            		
            		mDbAdapter.close();
            		// On success the sync flag is updated and FixedDeposit is started again; on
            		// failure an alert with the delete failure message is shown.
            		if (status) {
    					ExpenseUtil2.updateSyncFlag(FixedDepositAllFragment.this.getActivity(), status);
            			startActivity(new Intent(FixedDepositAllFragment.this.getActivity(), 
            					FixedDeposit.class));
            		} else {
            			String title = getResources().getString(R.string.alert_delete_fail_msg);
        				String ok = FixedDepositAllFragment.this.getResources().getString(R.string.ok);
        				String error = FixedDepositAllFragment.this.getResources().getString(R.string.alert);
        				Util.createFileOpenDialog(FixedDepositAllFragment.this.getActivity(), 
        						null , error, android.R.drawable.ic_dialog_alert, 
        						title, ok, null, null, null ).show();
            		}

                }

            };
            // Unlike Stop, this listener applies no date limit, so past and future report entries
            // with any of the three prefixes are all deleted.
            DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	
                		mDbAdapter.open();
                		boolean status = mDbAdapter.delete(
                				"expense_repeating", rowId);

        				String transferDescription = "(description='Interest:"+sqlDescription+"'"
        						+ " or description='Repeating:"+sqlDescription+"'"
        						+ " or description='Transfer:"+sqlDescription+"')";
                		String sql = "DELETE from "
        				+ "expense_report"+ " where " + transferDescription;
                		mDbAdapter.execSQL(sql);
                		
                		mDbAdapter.close();
                		if (status) {
        					ExpenseUtil2.updateSyncFlag(FixedDepositAllFragment.this.getActivity(), status);
                			startActivity(new Intent(FixedDepositAllFragment.this.getActivity(), 
                					FixedDeposit.class));
                		} else {
                			String title = getResources().getString(R.string.alert_delete_fail_msg);
            				String ok = FixedDepositAllFragment.this.getResources().getString(R.string.ok);
            				String error = FixedDepositAllFragment.this.getResources().getString(R.string.alert);
            				Util.createFileOpenDialog(FixedDepositAllFragment.this.getActivity(), 
            						null , error, android.R.drawable.ic_dialog_alert, 
            						title, ok, null, null, null ).show();
                		}

                    }

                };
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        	// Because the dialog is not cancelable, back presses and outside taps do not dismiss
        	// it; the Cancel button has no listener and simply closes it.
        	builder.setTitle(getResources().getString(R.string.delete_confirmation))
        	.setMessage(getResources().getString(R.string.delete_repeating_msg))
        	.setCancelable(false)
        	.setPositiveButton(getResources().getString(R.string.delete), deleteListener)
        	.setNeutralButton(getResources().getString(R.string.stop), stopListener)
            .setNegativeButton(getResources().getString(R.string.cancel), null);
            builder.show();
      }
	
}
