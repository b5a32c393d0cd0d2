/*
 * Searches the user's notes and shows the matches in a list, starting from a list of past search
 * terms kept in shared preferences. Tapping a past term, submitting typed text or picking a
 * suggestion sets whereClause and queryString and then calls createList, which loads the matching
 * notes into myData, swaps the list's adapter and adds the term to the stored history. myData is
 * shared by the row adapter, the row click handler and the context-menu handlers, which all look
 * rows up by position. The context menu offers edit, delete with confirmation, opening a linked
 * transaction, and sending the note by email or SMS.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Html;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteSearch extends AppCompatActivity{

	/**
	 * Both request codes are 0, so a result from the edit screen is handled by the ACTIVITY_ADD
	 * case in onActivityResult.
	 */
	private static final int ACTIVITY_ADD	= 0, ACTIVITY_EDIT = 0;
	private static final int DELETE_ID	= 10;
    private ExpenseDbAdapter mDbAdapter;
	/**
	 * Rows of the current result list; rebuilt on each createList call and read by position by the
	 * adapter and the context menu.
	 */
	private ArrayList<Map<String,String>> myData;
	private MenuItem  deleteItem;
	private Context myApp = this;
    /**
     * SQL filter passed to NoteList.retrieveNotes; it must be set before createList is called.
     */
    private String whereClause = "";
    /**
     * Term as the user picked or typed it; createList stores it in the search history unless it is
     * empty.
     */
    private String queryString = "";
	/**
	 * Number of notes found by the last createList, shown in the title and passed to NoteAdd.
	 */
	private int counter = 0;
    private ListView listview;
    private Spinner updateSpinner;
    private ArrayList<String> selectedList = new ArrayList<String>();
    int themeColorInt = 0;
    private SearchView searchView;
    String searchStr;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtil2.setThemeActionBar1(this, true);
		setContentView(R.layout.listview_ad);
        ExpenseUtil2.setupInsets(this);
		setTitle(R.string.search);
		mDbAdapter = new ExpenseDbAdapter(this);
		listview = findViewById(R.id.listview);

        try {
            SharedPreferences prefs = getSharedPreferences(
                    "MY_PORTFOLIO_TITLES", 0);

            // History is one comma-joined string, oldest term first, as createList appends new
            // terms at the end.
            String[] arr = prefs.getString("note_search_history", "")
                    .split(",");

            // Arrays.asList is backed by arr, so the reverse below also reorders arr itself, and
            // the click handler reads arr in the same newest-first order as the rows.
            List numbersList = Arrays.asList(arr);

            // newest searches first
            Collections.reverse(numbersList);
            List<Map<String, String>> data = new ArrayList<>();
            String str = prefs.getString("note_search_history", "");
            // An empty preference splits into one empty element, so the check on str keeps that
            // case from producing a blank row.
            for (int i = 0; i < arr.length && (!"".equals(str)); i++) {
                Map<String, String> item = new HashMap<>();
                item.put("text", Util.utlStr(arr[i]));
                data.add(item);
            }

            SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.search_history_item, new String[]{"text"}, new int[]{R.id.text1});
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int selPosition = position;
                    // Positions count header views, so one is subtracted to index into arr when a
                    // header is present.
                    if (listview.getHeaderViewsCount() > 0)
                        selPosition = position - 1;

                    queryString = arr[selPosition];
                    whereClause = NoteSearch.formulateWhereClause(queryString);
                    createList();
                    // The collapse runs after createList and assumes onCreateOptionsMenu has
                    // already set searchView.
                    NoteSearch.this.searchView.onActionViewCollapsed();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

	}

	/**
	 * Rebuilds the result list for the current whereClause, sorted with note_order taken as a
	 * number, then records queryString in the history.
	 */
	private void createList() {
		myData = new ArrayList<Map<String,String>>();
		counter = NoteList.retrieveNotes(mDbAdapter, whereClause, "note_order*1 ASC", myData);
		
		SharedPreferences prefs;
		setTitle(getResources().getString(R.string.note) + " (" + counter + ")");
		ListView listview = findViewById(R.id.listview);
		
		
        // A new adapter over the new myData is set on each call, so the history adapter from
        // onCreate is replaced.
        NoteAdapter adapter = new NoteAdapter();
        listview.setAdapter(adapter);
        
        Drawable divider = getResources().getDrawable(android.R.drawable.divider_horizontal_bright);
	    listview.setDivider(divider);
	    listview.setDividerHeight(1);
	    listview.setOnItemClickListener( new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
	        	Map<String, String> m = (Map<String,String>)av.getItemAtPosition(position);
				
				Intent i = new Intent(myApp, com.garvador.NoteAdd.class);
				Bundle b = new Bundle();
				
				// Opens NoteAdd in edit mode for the tapped note's rowId, along with the result
				// count.
				b.putInt("count", counter);
				b.putString("rowId", (String)m.get("rowId"));
				b.putString("where", "edit");
				i.putExtras(b);
				startActivityForResult(i, ACTIVITY_EDIT);
			}
	    });

		registerForContextMenu(listview);
        prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);

        String oldStr = prefs.getString("note_search_history", "");
        ArrayList<String> strList = Util.strToList(oldStr);

        // remember the query, keeping the history short
        if (!strList.contains(queryString) && !"".equals(queryString)) {
            if ("".equals(oldStr)) {
                oldStr = queryString;
            } else {
                // Drops the oldest term once more than 20 are stored before appending, so the
                // history levels off at 21: with 21 terms, index 0 is removed, leaving 20, and the
                // new one makes 21 again.
                if (strList.size() > 20) {
                    strList.remove(0);
                    oldStr = Util.listToString(strList, ",");
                }
                oldStr = oldStr + "," + queryString;
            }

            SharedPreferences.Editor PortofolioTitle = prefs.edit();
            PortofolioTitle.putString("note_search_history", oldStr);
            // commit writes synchronously, so the history is saved before the method returns.
            PortofolioTitle.commit();
        }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(v.getId() == R.id.listview) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;			
			Map<String, String> map = myData.get(info.position);
			String title = map.get("description");
			String transactionId = (String) map.get("transactionId");
			
			menu.setHeaderTitle(title);
			menu.add(0, 1, 0, R.string.edit);
			menu.add(0, 2, 0, R.string.delete);
			// The item for viewing the linked transaction is added only when the note has a
			// non-empty transactionId.
			if(transactionId != null && !"".equalsIgnoreCase(transactionId)){
				menu.add(0, 3, 0, R.string.view_transactions);
			}
			menu.add(0, 4, 0, "Email");
			menu.add(0, 5, 0, "SMS");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  Map<String, String> map = myData.get(info.position);
	  // Item ids 1 to 5 match the ones added in onCreateContextMenu.
	  if (item.getItemId() == 1) {
		  Intent i = new Intent(myApp, com.garvador.NoteAdd.class);
			Bundle b = new Bundle();
			b.putInt("count", counter);
			b.putString("rowId", (String)map.get("rowId"));
			b.putString("where", "edit");
			i.putExtras(b);
			startActivityForResult(i, ACTIVITY_EDIT);
	      return false;
	  } else if (item.getItemId() == 2) {
	    delete((String)map.get("rowId"), (String)map.get("title"));
	    
	    return false;
	  } else if (item.getItemId() == 3) {
	      Bundle b = new Bundle();
		  Intent i = new Intent(myApp, ExpenseNewTransaction.class);
		  ArrayList<Map<String,Object>> myTransactionData = new ArrayList<Map<String,Object>>();
		  // Loads the linked transaction by its _id; if none is found, nothing is opened.
		  String where = "_id=" +  (String)map.get("transactionId");		  
		  ExpenseAccountActivities.retrieveAccountActivities(mDbAdapter, where, myTransactionData, false, null);
		  if(myTransactionData.size() == 0) return false;
		  Map<String,Object> amap = myTransactionData.get(0);

			String paymentMethod = (String)amap.get("paymentMethod");
			// A payment method containing "/mi" or "/km" marks a mileage entry, which opens the
			// mileage editor instead of the transaction editor.
			if(paymentMethod.indexOf("/mi") != -1 || paymentMethod.indexOf("/km") != -1){
				i = new Intent(myApp, ExpenseMileageNewEdit.class);					
			}


		  // The transaction's fields are copied into the extras so the editor opens already filled
		  // in.
		  b.putLong("rowId", Long.valueOf((String)map.get("transactionId")));
		  b.putString("date", (String)amap.get("date"));
		  b.putString("category", (String)amap.get("category"));
		  b.putString("account", (String)amap.get("account"));
		  b.putString("amount", (String)amap.get("amount"));  	
		  b.putString("description", (String)amap.get("description"));  	
		  
		  b.putString("paymentMethod", (String)amap.get("paymentMethod")); 	
		  b.putString("referenceNumber", (String)amap.get("referenceNumber"));		  
			
			b.putString("property",(String)amap.get("property"));
					  
			b.putString("status", (String)amap.get("status"));
			b.putString("property2", (String)amap.get("property2"));
			
			b.putString("fromWhere", "EditActivity");			
				
			i.putExtras(b); 			
			startActivity(i);    
	      return false;
	  } else if (item.getItemId() == 4) {

		  StringBuffer body = new StringBuffer();  
		  String result = "<b>" + (String)map.get("date") + "</b> " + (String)map.get("content");
		  // The date is wrapped in bold tags and the whole string run through Html.fromHtml;
		  // appending the result as text keeps only the plain text, so markup in the content is
		  // stripped too.
		  body.append(Html.fromHtml(result)+ "\n" );  

		  Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.setType("plain/text");
		    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
		    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + ": " +(String)map.get("title"));
		    sendIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
		    startActivity(Intent.createChooser(sendIntent, "Send mail..."));	
	}else if (item.getItemId() == 5) { 		  	  
		  StringBuffer body = new StringBuffer();  
		  body.append(getResources().getString(R.string.app_name) + ": " +(String)map.get("title") + "\n");
		  String result = "<b>" + (String)map.get("date") + "</b> " + (String)map.get("content");
		  body.append(Html.fromHtml(result)+ "\n" );  
		    
		    // Aims the share intent at the default SMS app when there is one; otherwise a plain
		    // send intent is started.
		    String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
		    		    		    
		    Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
		    if (defaultSmsPackageName != null)
		    {			
		        sendIntent.setPackage(defaultSmsPackageName);		        
		    }		    
		    startActivity(sendIntent);	
		  
	} 
	  // The email and SMS branches fall through to here instead of returning false.
	  return super.onContextItemSelected(item);
	}
    /**
     * Asks for confirmation before deleting the note row; description is only used in the dialog
     * text.
     */
    private void delete(final String rowIdString, String description){
		AlertDialog.Builder builder = new AlertDialog.Builder(myApp);		
		builder.setTitle(R.string.delete_confirmation);
		String msg = getResources().getText(R.string.delete_msg).toString();
		builder.setMessage(msg + description + "?")
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				boolean b = false;		
				int rowId = -1;
				try{
					if(rowIdString != null && !"".equals(rowIdString)){
						// A missing or non-numeric id leaves rowId at -1, and then OK does
						// nothing.
						rowId = Integer.valueOf(rowIdString);
					}
				}catch(Exception ex){}
						
				if(rowId != -1){
					// The adapter is opened here if needed, because this can run after the
					// database was closed elsewhere.
					if(!mDbAdapter.isDbOpen())mDbAdapter.open();
					b = mDbAdapter.delete("expense_note", rowId);
					if(b){
						Toast.makeText(myApp, R.string.delete_success_msg, Toast.LENGTH_LONG).show();
		    			ExpenseUtil2.updateSyncFlag(myApp, b);	    							
						// After a successful delete, the sync flag is updated and the list is
						// rebuilt with the same whereClause.
						createList();
					}else {
						Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.alert), 
								android.R.drawable.ic_dialog_alert, 
								getResources().getString(R.string.alert_delete_fail_msg), 
								getResources().getString(R.string.ok), null, null, null).show();
					}
				}
			}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
			}).show();
		
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
		 MenuInflater inflater = getMenuInflater();    
		 inflater.inflate(R.menu.search_menu, menu);
		 
		// The search menu also has update and report items; this screen hides them.
		final MenuItem searchMenuItem = menu.findItem(R.id.update);
		MenuItem searchItem = menu.findItem(R.id.searchReport);
		searchMenuItem.setVisible(false);
		
		searchItem.setVisible(false);
		final MenuItem searchMenuItem1 = menu.findItem(R.id.search);
		searchView = (SearchView) searchMenuItem1.getActionView();
		// Without an action view, false is returned and the menu is not shown.
		if (searchView == null) {
			return false;
		}

		searchView.setQueryHint(getResources().getString(R.string.enter_keyword));
		// Expanding the view at once makes the search field ready to type into.
		searchView.setIconified(false);
				
		final ArrayList<String> sList = new ArrayList<String>();
		Map<String, String> myMap = new HashMap<>();
		SearchView.OnSuggestionListener suggestionListener = new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				searchStr = sList.get(position);
				
				String s = sList.get(position);
				// A suggestion string holds the keyword before "@@@"; single quotes are doubled so
				// the keyword can sit inside a SQL string literal.
				String[] arr = s.split("@@@");
				String keyword = arr[0];
				if(keyword.contains("'")) keyword = keyword.replaceAll("'", "''");
				String columnStr = myMap.get(s);
				
				// Suggestions match one column exactly, not the LIKE search used for typed text.
				whereClause = columnStr + "='" + keyword + "'";
				queryString = arr[0];
				searchView.onActionViewCollapsed();
				createList();
				return false;
			}
		};

		searchView.setOnSuggestionListener(suggestionListener);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {

				searchStr = NoteSearch.this.searchView.getQuery().toString();
				if (searchStr != null && !"".equals(searchStr)) {
					NoteSearch.this.searchView.clearFocus();
					// The filter is built from the lowercased query, while queryString keeps the
					// original case for the history.
					whereClause = NoteSearch.formulateWhereClause(query.toLowerCase());
					queryString = query;
					searchView.onActionViewCollapsed();
					createList();

				}

				// Returning true consumes the submit, so the SearchView does not fire its own
				// search intent.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {

				return true;
			}
		});
    	 return true;
    }
    
    /**
     * Builds a case-insensitive substring filter on title or content: "Bob's " becomes bob''s,
     * giving LOWER(note_title) LIKE '%bob''s%' or LOWER(note_content) LIKE '%bob''s%'.
     */
    public static String formulateWhereClause(String keyword){		
		keyword = keyword.toLowerCase().trim();		
		// Doubling each single quote keeps the keyword inside the quoted SQL literal.
		if(keyword.contains("'")) keyword = keyword.replaceAll("'", "''");
		
		String amt = "";
		if(keyword.indexOf(".") != -1){
			amt = keyword.substring(0, keyword.indexOf("."));
		}
			
		String where = "LOWER(note_title) LIKE '%" + keyword + "%'";              
		where += " or LOWER(note_content) LIKE '%" + keyword + "%'";
		return where;
	}

		
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled returns leave the list as it is; any OK return reloads it, since both request
		// codes are 0.
		if (RESULT_OK == resultCode) {
			switch(requestCode) {
			case ACTIVITY_ADD:
				
				createList();
				break;
			}
		}
	}

    @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back finishes the screen with RESULT_OK and passes back the account extra it was started
    	// with.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		Intent intent = new Intent();
    		Bundle b = new Bundle();
			b.putString("account", getIntent().getStringExtra("account"));
			intent.putExtras(b);
    		setResult(RESULT_OK, intent);
    		this.finish();
    	}
		return false;
     }	

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    	
    	int itemId = item.getItemId();
		// Clearing removes the history key; the rows on screen stay as they are until the list is
		// rebuilt.
		if (itemId == R.id.clearSearchHistory) {
			SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
			SharedPreferences.Editor PortofolioTitle = prefs.edit();
			PortofolioTitle.remove("note_search_history");
			PortofolioTitle.commit();
			Toast.makeText(myApp, R.string.clear_search_history, Toast.LENGTH_SHORT).show();
			ExpenseUtil2.reset(myApp);
		}

		if (item.getItemId() == android.R.id.home) { // handle the click
			// Sending a back key routes Home through onKeyDown, so it returns the same result as
			// the Back key.
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			return true;
		}
		return super.onOptionsItemSelected(item);
    }

	class NoteAdapter extends ArrayAdapter<Map<String,String>> {
	    NoteAdapter() {
	      // The adapter is built over the myData present when it is made; createList makes a new
	      // adapter for each new list.
	      super(NoteSearch.this, R.layout.touch_list_note_row, myData);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	      View row=convertView;
	      // Recycled rows are reused; a new one is inflated only when none is given.
	      if (row==null) {
	        LayoutInflater inflater=getLayoutInflater();
	      
	        row=inflater.inflate(R.layout.touch_list_note_row, parent, false);
	      }
	      RelativeLayout layout = row.findViewById(R.id.topLayout);	        
	      
			// Odd positions get a tinted background, darker when themeColorInt is 1 or above 3;
			// even positions clear it, so a recycled odd row does not keep its tint.
			if((position / 2) * 2 != position) {  //use even and odd to separate rows				
				layout.setBackgroundColor(0x1848ADFF);
				if(themeColorInt == 1 || themeColorInt > 3){
					layout.setBackgroundColor(0x99393939);
				}				
			} else {
				layout.setBackground(null);
			}
	      ImageView iv = (ImageView)row.findViewById(R.id.icon);
	      iv.setVisibility(View.GONE);
	      
	      Map<String,String> map = myData.get(position);
	        
	      TextView label = row.findViewById(R.id.text1);
	      TextView textBox = row.findViewById(R.id.text2);
	              
	      label.setText(map.get("title"));
	      
	      // The second line shows the date above the note content.
	      textBox.setText(map.get("date") + "\n" + map.get("content"));        
	      return(row);
	    }
	}
}
