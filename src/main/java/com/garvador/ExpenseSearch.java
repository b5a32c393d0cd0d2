/*
 * Searches the expense table and lists the matching transactions. Header filters (date range,
 * uncleared, transfer, repeating), taps on past queries, search-view suggestions and submitted
 * text each set the SQL condition in whereClause, and often queryString, before calling
 * createList. createList reloads the rows through the highlighting adapter and appends the query
 * to the stored history. Tapping a row's date button adds its id to selectedList or removes it.
 * The delete item and the status update dialog then act on that selection.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpenseSearch extends AppCompatActivity {
	private ListView listview;
	/**
	 * Menu id of the delete action; it is added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private static final int DELETE_ID = Menu.FIRST + 9;
	/**
	 * Request code used when opening the transaction editor. The report screen is also started
	 * with 0, so an OK result from it also reloads the list in onActivityResult.
	 */
	private static final int ACTIVITY_EDIT = 0;

	private Spinner updateSpinner;
	private ExpenseDbAdapter mDbAdapter;
	
	/**
	 * Sort order handed to retrieveAccountActivities; it is static, so every instance of this
	 * screen shares it.
	 */
	private static String orderBy = "expensed ASC";
    /**
     * Refers to the activity itself, so anonymous listeners can pass a Context where this would
     * mean the listener.
     */
    private Context myApp = this;
    /**
     * SQL condition for the current search. Each filter path replaces it, and createList then
     * rewrites it in place with the account restriction added.
     */
    private String whereClause = "";
    /**
     * Last search text, used as the title, the history entry and the highlight target. The header
     * filters and the date range leave it unchanged.
     */
    private String queryString = "";
    /**
     * Row ids, kept as strings, toggled by the date buttons in the list. A non-empty list makes
     * the delete item visible and narrows the update menu to these ids.
     */
    private ArrayList<String> selectedList = new ArrayList<>();
    private MenuItem deleteItem;
    String searchStr;

    private SearchView searchView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
		setContentView(R.layout.listview_ad);
        ExpenseUtil2.setupInsets(this);

		setTitle(R.string.search);

		mDbAdapter = new ExpenseDbAdapter(this);

		listview = (ListView)findViewById(R.id.listview);

		try {
	    	// This preferences file holds both the theme number and the comma-separated search
	    	// history read below.
	    	final SharedPreferences mySettings = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
			
	      	View header = LayoutInflater.from(this).inflate(R.layout.search_header, null);
	        TextView date=(TextView)header.findViewById(R.id.date);
	        TextView uncleared=(TextView)header.findViewById(R.id.uncleared);
	        TextView transfer=(TextView)header.findViewById(R.id.transfer);
	        TextView repeating=(TextView)header.findViewById(R.id.repeating);
	        TextView search_report=(TextView)header.findViewById(R.id.search_report);

	    	final int themeColor = mySettings.getInt("THEME_COLOR", 0);
     		// Theme 1 or any value above 3 gets the first header background and all other values
     		// get the second; the row adapter uses the same test.
     		if(themeColor == 1 || themeColor > 3) header.setBackgroundColor(0xFF393939);
     		else header.setBackgroundColor(0xFFF0F0F0);   

	        // The check keeps a second header from being stacked if this code runs again on the
	        // same list.
	        if(listview.getHeaderViewsCount() == 0) listview.addHeaderView(header);

	        date.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	// Every header filter collapses the search view first, which relies on
			    	// onCreateOptionsMenu having already assigned searchView.
			    	searchView.clearFocus();
	        		searchView.onActionViewCollapsed();

			    	selectDateRange();
			    }
			});

	        uncleared.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	searchView.clearFocus();
	        		searchView.onActionViewCollapsed();

			    	Resources res = getResources();
					// A LIKE with no wildcard matches the whole localized status word; in SQLite
					// it ignores ASCII case.
					whereClause = "status like '" + res.getString(R.string.uncleared) + "'";
					createList();
					// createList sets the title to queryString, so the title is set after it to
					// make the filter name win.
					setTitle(R.string.uncleared);
			    }
			});

	        transfer.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	searchView.clearFocus();
	        		searchView.onActionViewCollapsed();

			    	// The trailing % matches any description that begins with Transfer.
			    	whereClause = "description like 'Transfer%'";
					createList();
					setTitle(R.string.transfer);
			    }
			});

	        repeating.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	searchView.clearFocus();
	        		searchView.onActionViewCollapsed();

			    	whereClause = "description like 'Repeating%'";
					createList();
					setTitle(R.string.repeating);
			    }
			});

	        search_report.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	// Opens the report screen for the current account names, using request code 0.
			    	Intent i = new Intent(myApp, ExpenseCustomActivities.class);
			        Bundle bundle = new Bundle();
			        bundle.putString("account", ExpenseManager.myAccountNames);
			        i.putExtras(bundle);
			        startActivityForResult(i, 0);					
			    }
			});

            String queryStr = mySettings.getString("history", "");
			// History is stored oldest first, e.g. "rent,>50,!gas".
			final String[] queryArr = queryStr.split(",");
			List<String> list = Arrays.asList(queryArr);
			// Arrays.asList is a view over queryArr, so reversing the list reverses queryArr
			// itself. The example becomes {"!gas", ">50", "rent"}, newest first, in both the rows
			// and the click handler.
			Collections.reverse(list);

			List<Map<String, String>> dataProperty = new ArrayList<>();
			// An empty history splits into one empty entry, and the empty-string test keeps that
			// entry from becoming a row.
			for(int i=0; i<queryArr.length && !"".equals(queryStr);i++) {
				Map<String, String> map = new HashMap<>();
				map.put("text", Util.utlStr(queryArr[i]));
				dataProperty.add(map);
         	}

			SimpleAdapter propertyAdapter = new SimpleAdapter(this,
					dataProperty,
					R.layout.search_history_item,
					new String[] {"text"},
					new int[] {R.id.text1});
			
			// Until a search runs, the list shows history entries; createList later replaces both
			// this adapter and the click listener.
			listview.setAdapter(propertyAdapter);
			
			listview.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override  
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The header view takes position 0, so position is shifted back by one to
					// index queryArr; a tap on the header itself picks nothing.
					if(listview.getHeaderViewsCount() > 0) position--;
					if(position < 0) return;
					queryString = queryArr[position];
					// A leading "!" marks a negated query. Every "!" is stripped, the clause is
					// built from the rest, and the result is wrapped, e.g. "!gas" becomes NOT
					// (amount='gas' or ... LIKE '%gas%').
					if(queryArr[position].startsWith("!")) queryString = queryString.replace("!", "");
	        		whereClause = formulateWhereClause(queryString);
	        		if(queryArr[position].startsWith("!")) whereClause = "NOT (" + whereClause + ")";

					createList();
					searchView.onActionViewCollapsed();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}		        
    }
    
    /**
     * Reloads the list from whereClause. It adds the account filter, fills rows through
     * retrieveAccountActivities, installs the highlighting adapter and the edit-on-tap listener,
     * and warns on zero rows. It then stores queryString in history and shows it as the title.
     */
    private void createList() {
    	try {
    		// The field itself is rewritten, so a later call without a new clause wraps it again,
    		// e.g. ((q) AND account in (...)) AND account in (...), which selects the same rows.
    		// An empty clause gets no account filter.
    		if(!"".equals(whereClause)) whereClause = "(" + whereClause + ") AND account in (" + ExpenseUtil2.processStr(ExpenseManager.myAccountNames) + ")";

			ArrayList<Map<String, Object>> data = new ArrayList<>();
		    // data is filled by the callee; the keys listed for the adapter below must be among
		    // the ones it puts in each row map.
		    ExpenseAccountActivities.retrieveAccountActivities(mDbAdapter, whereClause, data, false, orderBy);
		    ColorAlternatvieActivitiesAdapter1 expenseAdapter = new ColorAlternatvieActivitiesAdapter1(this, data, 
		    		R.layout.expense_activities_row, 
		    		new String[] {"dateWithDay", "income", "expense", "subTotal", "property", "paymentMethod_referenceNumber", "category", "status", "fulldescriptionWithAccount"},
					new int[] {R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6, R.id.text7, R.id.text8, R.id.text9});

		    listview.setAdapter(expenseAdapter);

			// With zero rows, the empty adapter is still installed, and an alert tells the user
			// nothing matched.
			if(expenseAdapter.getCount() == 0) {
				AlertDialog df = Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.alert),
						android.R.drawable.ic_dialog_alert, getResources().getString(R.string.transaction_not_found),
						getResources().getString(R.string.ok), null, null, null);
				df.show();
			}
						    
			listview.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override  
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// getItemAtPosition already allows for the header, so position needs no shift
					// here, unlike the history listener.
					Map<String, Object> map = (Map<String, Object>)parent.getItemAtPosition(position);					
					// The header has no row.
					if(map == null) return;
					
					Bundle bundle = new Bundle();
					
					Intent i = new Intent(myApp, ExpenseNewTransaction.class);  						
	    
					final String paymentMethod = (String)map.get("paymentMethod");
					
					// Check if mileage
					if(paymentMethod.indexOf("/mi") != -1 || paymentMethod.indexOf("/km") != -1) i = new Intent(myApp, ExpenseMileageNewEdit.class);
						
	            	// rowId is kept as a string in the row map and parsed to a long for the
	            	// editor.
	            	bundle.putLong("rowId", Long.valueOf((String)map.get("rowId")));
	            	bundle.putString("date", (String)map.get("date"));
	            	bundle.putString("category", (String)map.get("category"));
	            	bundle.putString("account", (String)map.get("account"));
	            	bundle.putString("amount", (String)map.get("amount"));
	            	bundle.putString("description", (String)map.get("description"));
	            	bundle.putString("paymentMethod", (String)map.get("paymentMethod"));
	            	bundle.putString("referenceNumber", (String)map.get("referenceNumber"));
	            	bundle.putString("property", (String)map.get("property"));
	            	bundle.putString("status", (String)map.get("status"));
	            	bundle.putString("property2", (String)map.get("property2"));
	            	bundle.putString("tag", (String)map.get("tag"));
	            	bundle.putString("fromWhere", "EditActivity");
			        // The first visible row is sent along with the transaction fields.
			        bundle.putInt("position", listview.getFirstVisiblePosition());
	            	
	            	i.putExtras(bundle);
		            // ACTIVITY_EDIT makes onActivityResult reload this list when the editor
		            // returns OK.
		            startActivityForResult(i, ACTIVITY_EDIT);
				}
			});
		    
            SharedPreferences mySettings = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
            String queryStr = mySettings.getString("history", "");

			List<String> list = Util.strToList(queryStr);

			// Already existing in the list, do not add
			if(!list.contains(queryString) && !"".equals(queryString)) {
					String queryStr1;
					if ("".equals(queryStr)) queryStr1 = queryString;
					else {
						// Remove oldest if contains more than 20
						if (list.size() > 20) {
							list.remove(0);
							queryStr = Util.listToString(list, ",");
						}
						queryStr1 = queryStr + "," + queryString;
					}

					SharedPreferences.Editor ed = mySettings.edit();
					ed.putString("history", queryStr1);
					// commit writes synchronously, so the next screen build reads the updated
					// history.
					ed.commit();
			}

			setTitle(queryString);
		    
		    GoogleAdViewUtil.getGoogleAdView(this);
    	} catch (Exception e) {
			e.printStackTrace();
        }    	
    }

    @Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
    	final int id = item.getItemId();
		// The delete item is shown only while selectedList has entries.
		if (item.getItemId() == DELETE_ID) {
    		deleteMultiTransactions();
    		return true;
		} else if (id == R.id.searchReport) {
			Intent i = new Intent(this, ExpenseCustomActivities.class);
	        Bundle bundle = new Bundle();
	        bundle.putString("account", ExpenseManager.myAccountNames);
	        i.putExtras(bundle);
	        startActivityForResult(i, 0);				
		}  
		
		// Removing the key empties the stored history; the history rows already on screen are not
		// rebuilt here.
		if(id == R.id.clearSearchHistory) {
			SharedPreferences mySettings = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
			
			SharedPreferences.Editor ed = mySettings.edit();
			ed.remove("history");
			ed.commit();
			Toast.makeText(myApp, R.string.clear_search_history, Toast.LENGTH_SHORT).show();	
			
			ExpenseUtil2.reset(myApp);
		}
		
		if(id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		if (item.getItemId() == R.id.update) {

			// The menu item's title becomes the dialog's title text; the column updated is always
			// status.
			String dbColName = item.getTitle().toString();

			Resources res = getResources();
			// Status choices come from a stored comma-separated value, with R.string.status_list
			// as the default.
			String statusStr = ExpenseUtil2.getValue(myApp, mDbAdapter, "TRANSACTION_STATUS_KEY", res.getString(R.string.status_list));
			final String[] categoryValueArray = statusStr.split(",");

			// With no selection, the update uses the current whereClause, which already carries
			// the account filter after createList; a selection limits it to those ids.
			String updateWhereClause = whereClause;
			if(selectedList.size() > 0)
				updateWhereClause = "_id in (" + ExpenseUtil2.processStr(
						Util.arrayToString(selectedList.toArray(new String[selectedList.size()]), ",")) + ")";

			createUpdateDialog("status", dbColName, categoryValueArray, updateWhereClause);
			return true;
		}

		return super.onOptionsItemSelected(item);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The delete item is added before the inflated menu and is hidden until something is
		// selected.
		deleteItem = menu.add(0, DELETE_ID, 0, R.string.delete);
		deleteItem.setIcon(R.drawable.ic_action_discard).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if(selectedList.size() == 0) deleteItem.setVisible(false);
		
		getMenuInflater().inflate(R.menu.search_menu, menu);
        
        // Search Functionality
        final android.view.MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();
        // Returning false here keeps the menu from being shown when the layout provides no search
        // action view.
        if (searchView == null) return false;
        
        searchView.setQueryHint(getResources().getString(R.string.enter_keyword));
        
        searchView.setIconified(false);
               
        // text holds "value@@@label" suggestion strings in dropdown order, and staMap maps each
        // one to the column it came from. Both listeners below share them, and every keystroke
        // refills them.
        final ArrayList<String> text=new ArrayList<>();
        final Map<String, String> staMap = new HashMap<>();

        
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            public boolean onSuggestionSelect(int position) {
                return false;
            }
            public boolean onSuggestionClick(int position) {
				// position indexes text, because getAdapter built the dropdown rows in that same
				// order.
				searchStr = text.get(position);
				String[] searchStrArray = searchStr.split("@@@");
				String value = searchStrArray[0];
				
				// Single quote
				if(value.contains("'")) value = value.replace("'", "''");

				String field = staMap.get(text.get(position));
				
				// A suggestion runs an exact match on its own column, e.g. "Groceries@@@Category"
				// mapped to category gives category='Groceries'.
				whereClause = field + "='" + value + "'";
				queryString = searchStrArray[0];
				
				searchView.onActionViewCollapsed();
				createList();
				                
                return false;
            }
        });
        
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
			public boolean onQueryTextChange(String query) {

                // text is emptied on each change, so the size test below is always true after it.
                text.clear();
                
            	// The negation mark is stripped so suggestions are looked up for the bare word.
            	if(query.startsWith("!")) query = query.replace("!", "");

                // Input of one character or none gets an empty suggestion list instead of a
                // database scan.
                if(text.size() == 0 && query.length() > 1) {
                    String selection = formulateWhereClause(query.toLowerCase());
					retrieveMatchString(myApp, mDbAdapter, selection, query.toLowerCase(), text, staMap, null);
                }
                
                searchView.setSuggestionsAdapter(getAdapter(myApp, text.toArray(new String[text.size()])));
                return true;
            }

            @Override
			public boolean onQueryTextSubmit(String query) {
                searchStr = searchView.getQuery().toString();
                                    
                // Blank input is ignored, but still reported as handled.
                if(searchStr == null || "".equals(searchStr)) return true;
                else {
                	queryString = query;
                	searchView.clearFocus();

                	String query1 = queryString;
                	// Same negation handling as the history rows: strip every "!", build the
                	// clause, then wrap it in NOT (...).
                	if(queryString.startsWith("!")) query1 = query.replace("!", "");
                	
                	whereClause = formulateWhereClause(query1.toLowerCase());
                	if(queryString.startsWith("!")) whereClause = "NOT (" + whereClause + ")";
                	
                	searchView.onActionViewCollapsed();
                	createList();
                }
                
                return true;
            }
        }); 

        return true;
    }
    
    public static SimpleCursorAdapter getAdapter(Context context, String[] fields) {
        final String [] columns = new String[] { "_id", "text1", "text2" };
        
        MatrixCursor cursor = new MatrixCursor(columns);
        
        int i=0;
        for (String field: fields) {
        	String[] fieldArray = field.split("@@@");
            String[] temp = new String[3];
            
            temp[0]= Integer.toString(i++);
            temp[1] = fieldArray[0];
            temp[2] = fieldArray[1];
            cursor.addRow(temp);
        }
        
        String[] from = new String[] {"text1", "text2"};
        int[] to = new int[] {R.id.text1, R.id.text2};
                
        return new SimpleCursorAdapter(context, R.layout.search_dropdown_item, cursor, from, to);
    }  
    
    /**
     * Builds an OR of matches across the amount and eight text columns. For "12.50", query1 is
     * "12", giving amount='12.50' or amount='12' or amount LIKE '12.%', then LIKE '%12.50%' on
     * each text column.
     */
    public static String formulateWhereClause(String queryString) {
    	String query = queryString.toLowerCase().trim();
    	
		// Escape single quotes
		if (query.contains("'")) {
			// Quotes are doubled before any column text is assembled, so every branch below gets
			// the escaped form.
			query = query.replaceAll("'", "''");
		}
		
		String query1 = query;
		if(query.indexOf(".") != -1) {
			query1 = query.substring(0, query.indexOf("."));
		}
		
		String selection = "amount='" + query + "' or amount='" + query1 + "' or amount LIKE '" + query1 + ".%'";
        // A leading comparison operator compares against the amount
        if(query.startsWith(">") || query.startsWith("<") || query.startsWith(">=") || query.startsWith("<=") )
            selection = "CAST( amount AS FLOAT)" + query;

        selection += " or LOWER(property) LIKE '%" + query + "%'";
        selection += " or LOWER(subcategory) LIKE '%" + query + "%'";
        selection += " or LOWER(category) LIKE '%" + query + "%'";
        selection += " or LOWER(payment_method) LIKE '%" + query + "%'";
        selection += " or LOWER(status) LIKE '%" + query + "%'";
        selection += " or LOWER(reference_number) LIKE '%" + query + "%'";
        selection += " or LOWER(description) LIKE '%" + query + "%'";
		selection += " or LOWER(expense_tag) LIKE '%" + query + "%'";
        
        return selection;
    }
    
    public static void retrieveMatchString(Context context, ExpenseDbAdapter mDbAdapter, String whereClause, String query, ArrayList<String> text, Map<String, String> staMap, String orderby) {
    	
    	try {
		    // Opens the database only if needed; it is closed again once the scan ends.
		    if (!mDbAdapter.isDbOpen()) mDbAdapter.open();

			Cursor accountCursor = mDbAdapter.fetchExpense(whereClause, orderby);
	
			if (accountCursor != null && accountCursor.moveToFirst()) {
				long rowId;
				String account, category, amount, fulldescription;
				
				int id_col = accountCursor.getColumnIndex("_id"); 
				int account_col = accountCursor.getColumnIndex("account"); 
				int amount_col = accountCursor.getColumnIndex("amount"); 
				int category_col = accountCursor.getColumnIndex("category"); 
				int subcategory_col = accountCursor.getColumnIndex("subcategory");
				int date_col = accountCursor.getColumnIndex("expensed"); 
				int description_col = accountCursor.getColumnIndex("description");
				int paymentMethod_col = accountCursor.getColumnIndex("payment_method");
				int referenceNumber_col = accountCursor.getColumnIndex("reference_number");
				int property_col = accountCursor.getColumnIndex("property");
				int status_col = accountCursor.getColumnIndex("status");
				int property2_col = accountCursor.getColumnIndex("property2");
				int tag_col = accountCursor.getColumnIndex("expense_tag");
				int tax_col = accountCursor.getColumnIndex("tax");
				int property3_col = accountCursor.getColumnIndex("property3");
				int property4_col = accountCursor.getColumnIndex("property4");
				int property5_col = accountCursor.getColumnIndex("property5");

		        do { 
			    	rowId = accountCursor.getLong(id_col);
			    	account = Util.strUtil(accountCursor.getString(account_col));
			    	amount = Util.strUtil(accountCursor.getString(amount_col));
	
	                category = Util.strUtil(accountCursor.getString(category_col));
	                fulldescription = Util.strUtil(accountCursor.getString(description_col));
			    	String subcategory = Util.strUtil(accountCursor.getString(subcategory_col));
			    	String paymentMethod = Util.strUtil(accountCursor.getString(paymentMethod_col));
			    	String referenceNumber = Util.strUtil(accountCursor.getString(referenceNumber_col));
			    	String property1 = Util.strUtil(accountCursor.getString(property_col));
			    	String status1 = Util.strUtil(accountCursor.getString(status_col));
			    	String property21 = Util.strUtil(accountCursor.getString(property2_col));
			    	String tag1 = Util.strUtil(accountCursor.getString(tag_col));
			    	String tax1 = Util.strUtil(accountCursor.getString(tax_col));
					String property31 = Util.strUtil(accountCursor.getString(property3_col));
					String property41 = Util.strUtil(accountCursor.getString(property4_col));
					String property51 = Util.strUtil(accountCursor.getString(property5_col));

					// Numeric queries match amounts by value, so "12.5" matches a stored "12.50".
					if(Util.isNumeric(query)) {
		    			double queryAmt = Util.convertStrToDouble(query);
		    			double amountDouble = Util.convertStrToDouble(amount);
		    			if(queryAmt == amountDouble) {
			    			String staStr = amount + "@@@" + context.getResources().getString(R.string.amount);
			    			// contains keeps duplicate values out of the dropdown; the put then
			    			// rewrites the same key with the same column.
			    			if(!text.contains(staStr)) text.add(staStr);
			    			staMap.put(staStr, "amount");
			    		}	    			
		    		}
	    			
	    			int property1Idx = property1.toLowerCase().indexOf(query);
	    			if(property1Idx > -1) {
		    			String staStr = property1 + "@@@" + context.getResources().getString(R.string.payee_payer);
	    				if(!text.contains(staStr)) text.add(staStr);
		    			staMap.put(staStr, "property");
	    			}
                    
	    			int category1Idx = category.toLowerCase().indexOf(query);
	    			if(category1Idx > -1) {
		    			String staStr = category + "@@@" + context.getResources().getString(R.string.category);
	    				if(!text.contains(staStr)) text.add(staStr);
		    			staMap.put(staStr, "category");	    			
	    			}
                    
	    			int subcategory1Idx = subcategory.toLowerCase().indexOf(query);
	    			if(subcategory1Idx > -1) {
		    			String staStr = subcategory + "@@@" + context.getResources().getString(R.string.subcategory);
	    				if(!text.contains(staStr)) text.add(staStr);
		    			staMap.put(staStr, "subcategory");	    			
	    			}

	    			int paymentMethod1Idx = paymentMethod.toLowerCase().indexOf(query);
	    			if(paymentMethod1Idx > -1) {
		    			String staStr = paymentMethod + "@@@" + context.getResources().getString(R.string.payment_method);
	    				if(!text.contains(staStr)) text.add(staStr);
		    			staMap.put(staStr, "payment_method");	    			
	    			}

	    			int status1Idx = status1.toLowerCase().indexOf(query);
	    			if(status1Idx > -1) {
		    			String staStr = status1 + "@@@" + context.getResources().getString(R.string.status);
	    				if(!text.contains(staStr)) text.add(staStr);
		    			staMap.put(staStr, "status");	    			
	    			}
                    
	    			int referenceNumber1Idx = referenceNumber.toLowerCase().indexOf(query);
	    			if(referenceNumber1Idx > -1) {
		    			String staStr = referenceNumber + "@@@" + context.getResources().getString(R.string.ref);
	    				if(!text.contains(staStr)) text.add(staStr);
		    			staMap.put(staStr, "reference_number");	    			
	    			}
	    			
	    			int fulldescription1Idx = fulldescription.toLowerCase().indexOf(query);
	    			if(fulldescription1Idx > -1) {
		    			String staStr = fulldescription + "@@@" + context.getResources().getString(R.string.description);
	    				if(!text.contains(staStr)) text.add(staStr);
		    			staMap.put(staStr, "description");
	    			}

                    // Tag
                    int tag1Idx = tag1.toLowerCase().indexOf(query);
                    if(tag1Idx > -1) {
                        String staStr = tag1 + "@@@" + context.getResources().getString(R.string.tag);
                        if(!text.contains(staStr)) text.add(staStr);
                        staMap.put(staStr, "expense_tag");
                    }
		        } while (accountCursor.moveToNext());
	        }
	      
	        if (accountCursor != null) accountCursor.close();
	    	mDbAdapter.close();    
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Shows text with queryString marked red, trying three tiers. The whole text equal ignoring
     * case turns red; an exact-case substring has each occurrence wrapped; otherwise a
     * case-insensitive regex wraps matches. E.g. "Gas Station" with "gas" reaches the third tier
     * and becomes "<font color='red'>gas</font> Station".
     */
    private void highlightSearchString(TextView txt, String text) {
    	if (text.equalsIgnoreCase(queryString)) {
    		txt.setText(Html.fromHtml("<font color='red'>" + text + "</font>"));
    	} else if (text.contains(queryString)) {
    		String htmlStr = text.replace(queryString, "<font color='red'>" + queryString + "</font>");
    		txt.setText(Html.fromHtml(htmlStr));
    	} else if (text.toLowerCase().contains(queryString.toLowerCase())) {
    		// Pattern.quote and quoteReplacement keep regex characters and $ or \ in the query
    		// literal. Matches are shown in the query's own casing.
    		String htmlStr = text.replaceAll("(?i)" + Pattern.quote(queryString), Matcher.quoteReplacement("<font color='red'>" + queryString + "</font>"));
    		txt.setText(Html.fromHtml(htmlStr));
    	} else {
    		txt.setText(text);
    	}
    }    
    
    /**
     * Row adapter that alternates backgrounds, colors statuses listed in a per-account setting,
     * and makes the date button a selection toggle. It also highlights queryString in five text
     * fields.
     */
    class ColorAlternatvieActivitiesAdapter1 extends SimpleAdapter {
        private int[] colors = new int[] { 0x30FFFFFF, 0x1848ADFF };
        int normalTextColor = Color.BLACK;
        SharedPreferences mySettings;
        List<Map<String, Object>> myData;
                
        public ColorAlternatvieActivitiesAdapter1(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            
            mySettings = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
            myData = data;
        }
        
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // Two colors alternate by position, e.g. row 3 uses index 1.
            int colorPos = position % colors.length;
            
        	// Change text color
            int highlightTextColor = Constants.RED;
        	int themeColor = mySettings.getInt("THEME_COLOR", 0);
     		// Themes 1 and above 3 swap in the other color pair and text colors; these fields keep
     		// the swap for later rows.
     		if(themeColor == 1 || themeColor > 3) {
     			colors = new int[] { 0x00000000, 0x99393939 };
     			normalTextColor = Color.WHITE;
     			highlightTextColor = Color.YELLOW;
     		}
     		
     		view.setBackgroundColor(colors[colorPos]);  
     		
            // getView receives positions that already exclude the header, so they index myData
            // directly.
            Map<String, Object> map = myData.get(position);
            String account = (String)map.get("account");
            String status = (String)map.get("status");
            // Per-account comma-separated list of statuses to highlight, stored under the account
            // name plus a fixed suffix.
            String statusStr = mySettings.getString(account + "_ACTIVITY_DEFAULT_STATUS_HIGHLIGHT", "");
            if(!"".equals(status) && !"".equals(statusStr)) {
	            final String[] statusValueArray = statusStr.split(",");
				List<String> list = Arrays.asList(statusValueArray);
				ArrayList<String> statusArray = new ArrayList<>(list);
	            
				TextView statusView = (TextView)view.findViewById(R.id.text8);	            
				// A row layout without text8 is returned here without the selection toggle or
				// search highlighting.
				if(statusView == null) return view;
	            if(statusArray.contains(status)) {
	            	statusView.setTextColor(highlightTextColor);
					statusView.setTypeface(null, Typeface.BOLD);
	            } else {
	            	statusView.setTextColor(normalTextColor);
					statusView.setTypeface(null, Typeface.NORMAL);
	            }
            }
            
            // text1 is bound from dateWithDay and also serves as the selection toggle.
            final Button check = (Button)view.findViewById(R.id.text1);
            final String rowId = (String)map.get("rowId");
            // The color is reset on each bind because recycled views carry the previous row's
            // color.
            if(selectedList.contains(rowId)) check.setTextColor(Constants.RED);
            else check.setTextColor(normalTextColor);
            
            check.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {                	
                	if(selectedList.contains(rowId)) {
                		selectedList.remove(rowId);
                		check.setTextColor(normalTextColor);
                	}
                	else {
                		selectedList.add(rowId);
                		check.setTextColor(Constants.RED);
                	}
                	
                	// While anything is selected, the title shows the count and the delete item is
                	// visible.
                	if(selectedList.size() > 0) {
                		setTitle("" + selectedList.size());
            			deleteItem.setVisible(true);
                		searchView.onActionViewCollapsed();
                	}
                	else {
                		setTitle(null);
                		deleteItem.setVisible(false);
                	}
                }
            });
            
                        
			highlightSearchString((TextView)view.findViewById(R.id.text5), (String)map.get("property"));
			highlightSearchString((TextView)view.findViewById(R.id.text6), (String)map.get("paymentMethod_referenceNumber"));
			highlightSearchString((TextView)view.findViewById(R.id.text7), (String)map.get("category"));
			highlightSearchString((TextView)view.findViewById(R.id.text8), (String)map.get("status"));            
            highlightSearchString((TextView)view.findViewById(R.id.text9), (String)map.get("fulldescriptionWithAccount"));
                        
            return view;
        }
    }
    
	/**
	 * Asks for confirmation, then deletes every selected id in one statement. On success it sets
	 * the sync flag, reloads the list and clears the selection; on failure it shows a toast.
	 */
	private void deleteMultiTransactions() {
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

			    String idStr = Util.arrayToString(selectedList.toArray(new String[selectedList.size()]), ",");
			    String updateWhereClause = "_id in (" + ExpenseUtil2.processStr(idStr) + ")";

				updateWhereClause = "DELETE from expense_report where " + updateWhereClause;
				
				boolean created = delete(updateWhereClause);
				if(created) {
					ExpenseUtil2.updateSyncFlag(myApp, true);
					
					Toast.makeText(myApp, R.string.delete_success_msg, Toast.LENGTH_LONG).show();

					createList();
					selectedList = new ArrayList<>();					
					deleteItem.setVisible(false);
				} else {
					Toast.makeText(myApp, R.string.delete_fail_msg, Toast.LENGTH_LONG).show();				
				}

			}
		};
			
		AlertDialog df = Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.alert),
				android.R.drawable.ic_dialog_alert, getResources().getString(R.string.delete_confirmation),
				getResources().getString(R.string.ok), listener, getResources().getString(R.string.cancel), null);
        df.show();
	}
	
	/**
	 * The parameter holds a complete SQL statement. A separate database adapter runs it, and false
	 * is returned only when execSQL throws.
	 */
	private boolean delete(String whereClause) {
        ExpenseDbAdapter mDbAdapter = new ExpenseDbAdapter(this);
        mDbAdapter.open();

		boolean created = true;
		try {
			mDbAdapter.execSQL(whereClause);
		} catch (Exception e) {
			created = false;
			e.printStackTrace();
		}

        mDbAdapter.close();
		
		return created;
	}
	
	/**
	 * Shows a spinner of values. On OK, the chosen one is written to column dbColName of
	 * expense_report rows matching updateWhereClause. The update result sets the sync flag, and
	 * then the list reloads and the selection clears.
	 */
	public void createUpdateDialog(String dbColName, String dialogTitle, String[] valueArray, String updateWhereClause) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {

				if(!mDbAdapter.isDbOpen()) mDbAdapter.open();
				
				// Position -1 means nothing is selected, which happens only with an empty value
				// list; no update is made then.
				if(updateSpinner.getSelectedItemPosition() == -1) return;
				String updateStr = valueArray[updateSpinner.getSelectedItemPosition()];
				
				boolean updated = mDbAdapter.update("expense_report", updateWhereClause, dbColName, updateStr);
				ExpenseUtil2.updateSyncFlag(myApp, updated);
				
				createList();
				setTitle(null);

				selectedList = new ArrayList<>();
				deleteItem.setVisible(false);
		    }
		};
    	
		AlertDialog df = Util.createFileOpenDialog(this, updateInputView(dialogTitle, valueArray),
				getResources().getString(R.string.update) + ": " + dialogTitle, android.R.drawable.ic_dialog_info, null,
				getResources().getString(R.string.ok), listener, getResources().getString(R.string.cancel), null);
	    df.show();
	}
	
	/**
	 * Builds the dialog body: an italic note, a label and a spinner of valueArray. The spinner is
	 * stored in updateSpinner for the OK listener to read.
	 */
	private LinearLayout updateInputView(String dialogTitle, String[] valueArray) {
		LinearLayout layout = new LinearLayout(this);
	    layout.setOrientation(LinearLayout.VERTICAL);
	    layout.setPadding(5, 5, 5, 5);

	    SpannableString str = SpannableString.valueOf(getResources().getText(R.string.update_note));
	    str.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, str.length(), 0);
	    final TextView note = new TextView(this);
	    note.setText(str);
        note.setTextSize(14);
	    note.setPadding(10, 5, 5, 5);

	    final TextView newValueTxt = new TextView(this);
	    newValueTxt.setText(R.string.new_value);
        newValueTxt.setTextSize(18);
	    newValueTxt.setPadding(10, 5, 5, 5);

	    updateSpinner = new Spinner(this);
	    final ArrayAdapter<String> categorySpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, valueArray);
		categorySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		updateSpinner.setAdapter(categorySpinnerAdapter);

	    layout.addView(note, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    layout.addView(newValueTxt, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    layout.addView(updateSpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    
	    return layout;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK return from the editor reloads the list.
		if (RESULT_OK == resultCode && ACTIVITY_EDIT == requestCode) createList();
	}
	
	/**
	 * Lists the comma-split names from R.string.date_range. The picked index goes to
	 * getWhereClause, which returns a comma-separated date pair. One part sets only a lower bound
	 * on expensed, and two parts give expensed>=start and expensed<=end.
	 */
	private void selectDateRange() {
        Resources res = getResources();
        String dateRangeStr = res.getString(R.string.date_range);
        final String[] dateRangeArray = dateRangeStr.split(",");
        
		AlertDialog.Builder adb = new AlertDialog.Builder(ExpenseSearch.this);
		adb.setTitle(R.string.please_select);
		adb.setSingleChoiceItems(dateRangeArray, -1, new DialogInterface.OnClickListener() {

			@Override
            public void onClick(DialogInterface dialog, int which) {
				String dateStr = ExpenseCustomActivities.getWhereClause(mDbAdapter, which, null, null);
				final String[] dates = dateStr.split(",");
				if(dates.length > 0) {				        
					long startDate = ExpenseUtil2.getStartDate(dates[0]);
					whereClause = "expensed>=" + startDate;
				}
				if(dates.length > 1) {
					long startDate = ExpenseUtil2.getStartDate(dates[0]);
					long endDate = ExpenseUtil2.getEndDate(dates[1]);
					whereClause = "expensed>=" + startDate + " and expensed<=" + endDate;
				}
				
				createList();
				// The title is set after createList so the range name replaces the title it set.
				setTitle(dateRangeArray[which]);

                dialog.dismiss();					
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
			}}).show();
	}
    
}
