/*
 * Shows a fixed 18-row settings list and writes each row's choice back to storage. Rows 0–2 show
 * the current value as a subtitle and open DisplaySettingSelections for editing; when that screen
 * returns, onActivityResult redraws the list so the subtitles pick up new values. Rows 3–17 carry
 * a switch: a tap flips it and saves the new state, mostly as booleans in the
 * "MY_PORTFOLIO_TITLES" preferences and, for rows 4 and 5, as YES/NO records through ExpenseUtil2
 * and the database adapter. getView reads the same keys, so the click handler and the adapter must
 * keep their position-to-key mapping in step. Back and the Up button both relaunch ExpenseManager
 * in a cleared task.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class DisplaySettingsNew extends AppCompatActivity {
	@SuppressWarnings("unused")
	private final int SETTINGS_ID = 0;
	/**
	 * Assigned in createList before the adapter is attached, because getView reads through it for
	 * rows 4 and 5.
	 */
	private ExpenseDbAdapter mDbAdapter;
	/**
	 * Holds the activity itself so the anonymous listeners and the inner adapter can pass a
	 * Context without qualifying this.
	 */
	private Context myApp = this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createList();
	}
	

	
	private void createList(){
		ExpenseUtil2.setThemeActionBar1(this, true);
		setContentView(R.layout.listview);
		ExpenseUtil2.setupInsets(this);
		mDbAdapter = new ExpenseDbAdapter(this);
		setTitle(getResources().getString(R.string.settings));
		ListView contentListView =(ListView)findViewById(R.id.listview);
		// The item list is null and the resource id is -1 because getCount is fixed at 18 and
		// getView builds every row itself, so neither is used for drawing.
		ListAdapter adapter = new ListAdapter(this, -1, null);
		contentListView.setAdapter(adapter);
		final SharedPreferences mySettings =    getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
		contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				((TextView)view.findViewById(R.id.text1)).getText().toString();
				
				// An editor is opened on every tap and committed at the end of the handler, even
				// for rows 0–2, where nothing is put into it.
				SharedPreferences.Editor mEdit = mySettings.edit();
				// rows 0-2 open a selection screen, the other rows are toggles
				if(position<3){
					Bundle bundle = new Bundle();
					Intent intent = new Intent(myApp, DisplaySettingSelections.class);
					// The "type" values are the same preference keys that getView reads to build
					// these rows' subtitles.
					if(position==0) bundle.putString("type", "ACTIONBAR_ID");
					if(position==1) bundle.putString("type", "THEME_COLOR");
					if(position==2) bundle.putString("type", "DAILY_REMINDER_TIME");
					
					intent.putExtras(bundle);
					// onActivityResult ignores both the request code and the result code, so the
					// list is redrawn on any return, including a cancel.
					startActivityForResult(intent, 0);
				}else{
					// The switch is flipped before saving, so the stored value is the new state;
					// for example, a checked HOMEPAGE row becomes unchecked and false is written.
					final Switch tgl = (Switch)view.findViewById(R.id.toggle_status);
					if(tgl.isChecked())
						tgl.setChecked(false);
					else
						tgl.setChecked(true);
				if(position==3)
					mEdit.putBoolean("HOMEPAGE", tgl.isChecked());
				if(position==4){
					// Stored as the strings YES or NO, which getView compares case-insensitively
					// when drawing the row.
					String mValue = (tgl.isChecked())? "YES":"NO";
					ExpenseUtil2.saveRecord(myApp,mDbAdapter,"expense_preference", "excludeTransfer", mValue);
				}
				if(position==5){
					String mValue = (tgl.isChecked())? "YES":"NO";
					ExpenseUtil2.saveRecord(myApp,mDbAdapter,"expense_preference", "selectAllFirstTab", mValue);
				}
				if(position==6)
					mEdit.putBoolean("EXIT_PROMPT", tgl.isChecked());
				
				if(position==7)
					mEdit.putBoolean("HOME_TODAY", tgl.isChecked());
				if(position==8)
					mEdit.putBoolean("HOME_THIS_WEEK", tgl.isChecked());
				if(position==9)
					mEdit.putBoolean("HOME_THIS_MONTH", tgl.isChecked());
				if(position==10)
					mEdit.putBoolean("HOME_YTD", tgl.isChecked());
				if(position==11)
					mEdit.putBoolean("HOME_UP_TO_DATE", tgl.isChecked());
					if(position==12)
						mEdit.putBoolean("HOME_END_OF_MONTH", tgl.isChecked());
					if(position==13)
					mEdit.putBoolean("HOME_CATEGORY_CHART", tgl.isChecked());
					if(position==14)
						mEdit.putBoolean("HOME_WEEKLY_CHART", tgl.isChecked());
					if(position==15)
						mEdit.putBoolean("HOME_CURRENT_BALANCE", tgl.isChecked());
					if(position==16)
						mEdit.putBoolean("VIEW_TRANSACTIONS", tgl.isChecked());
					// For row 17 the flip above is only provisional: mEdit.commit below runs
					// before the user answers, so the dialog's own listeners set the final state
					// and commit it.
					if(position==17){
						// The account names are one comma-separated string; "All" is added only
						// when there is more than one, so "Home,Work" gives Home, Work, All, while
						// "Personal Expense" alone gives a single choice.
						String currentAccounts = ExpenseUtil2.getValue(myApp,mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");
						String[] mAccounts =currentAccounts.split(",");
						if(mAccounts.length>1) currentAccounts +=",All";
						mAccounts =currentAccounts.split(",");
						AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
						final SharedPreferences.Editor titleEditor = mEdit;
						final String[] accountNamesArr = mAccounts;
						builder.setTitle(R.string.please_select)
								   .setSingleChoiceItems(accountNamesArr, -1, new DialogInterface.OnClickListener() {
								       public void onClick(DialogInterface dialog, int item) {                                               
								    	   tgl.setChecked(true);									    	   
								    	   titleEditor.putBoolean("HOME_DATE_RANGE_SECTION", true);
								    	   titleEditor.commit();
								    	   Intent intent = new Intent(myApp, ExpenseCustomDateRange.class);
								    	   Bundle bundle = new Bundle();
								    	   bundle.putString("fromWhere", "settings");
								    	   bundle.putString("account", accountNamesArr[item]);
								    	   intent.putExtras(bundle); 									    	
								    	   startActivity(intent);						      
								    	   dialog.dismiss();						           
								       	}
								});
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									// Cancelling puts the switch back to the stored value, undoing
									// the provisional flip made when the row was tapped.
									tgl.setChecked(mySettings.getBoolean("HOME_DATE_RANGE_SECTION", false));
								}
							});
							builder
							   .setNegativeButton(R.string.hide, new DialogInterface.OnClickListener() {
							       public void onClick(DialogInterface dialog, int id) {
									    	   // Hide turns the section off both on screen and in
									    	   // the preferences.
									    	   tgl.setChecked(false);									    	   
									    	   titleEditor.putBoolean("HOME_DATE_RANGE_SECTION", false);
									    	   titleEditor.commit();
									    	   dialog.dismiss();
							               }
							       	});
							builder.show();	
						}		
				}
				mEdit.commit();
			}
		});
	}
	class ListAdapter extends ArrayAdapter<String> {
	   	 private List<String> items;
	   	 private int textViewResourceId;
	   	 public ListAdapter(Context context, int textViewResourceId, List<String> items ) {
		            super(context, textViewResourceId, items);
		            this.items = items;
		            this.textViewResourceId = textViewResourceId;
	   	 }
	   	/**
	   	 * Every position is its own view type, so a recycled convertView always belongs to the
	   	 * same position; getView inflates a row only when none is recycled and fills it on every call.
	   	 */
	   	@Override	   	
	   	public int getViewTypeCount(){
	   		return getCount();
	   	} 	
	   	@Override
	   	public int getItemViewType(int position){
	   		return position;
	   	}
	   	@Override
	   	public View getView(int position, View convertView, ViewGroup parent){
	   		View row = convertView;
	   		// Preferences are read again on every call, so after notifyDataSetChanged each row
	   		// shows the current stored values.
	   		final SharedPreferences mySettings = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
	   		int actionBarColor = mySettings.getInt("ACTIONBAR_ID", 1);
	   		String  button_color_list = getResources().getString(R.string.button_color_list);
	   		String[] button_color = button_color_list.split(",");
	   		int themeColor = mySettings.getInt("THEME_COLOR", 0);
	   		String  background_color_list = getResources().getString(R.string.theme_background_color_list);
	   		String[] background_color = background_color_list.split(",");
	   		int reminderTime = mySettings.getInt("DAILY_REMINDER_TIME", 0);
	   		// An out-of-range stored index falls back to 0; a stored 99, for example, is shown as
	   		// the first reminder time.
	   		if(reminderTime<0||reminderTime>= DisplaySettingSelections.mReminderTime.length) reminderTime = 0;
	   				
 	   		// Rows 0–2 use a title-and-subtitle layout and the rest a title-and-switch layout;
 	   		// since each position is its own view type, a recycled row already has the right
 	   		// layout. If inflating fails, the method returns a null row.
 	   		if(row ==null){
	      	   	try{
		      	   	LayoutInflater inflater = getLayoutInflater();
		      	   	if(position<3)
		      	   		row = inflater.inflate(R.layout.settings_row, parent, false);
		      	   	else
		      	   		row = inflater.inflate(R.layout.expense_add_set_default_row, parent, false);
	      		}catch(Exception e){
	      	   		e.printStackTrace();
	      	   		return row;
	      	   	}
 	   		}
	      	   	// Filling runs on every call, for fresh and recycled rows alike, so the values are
	      	   	// never stale.
	      	   	if(position>=3){
	      	   	try{
		      	   	TextView mTitle = (TextView) row.findViewById(R.id.text1);
		      	 	final Switch  mSwitch = (Switch) row.findViewById(R.id.toggle_status);
		      	   	if(position==3){
		      	   	  	mTitle.setText(R.string.home_page);
		      	 		mSwitch.setChecked(mySettings.getBoolean("HOMEPAGE", true));
		      	   	}
		      	 	if(position==4){
		      	 		mTitle.setText(R.string.exclude_transfer);
		      	 		String mValue = ExpenseUtil2.getValue(myApp,mDbAdapter,"excludeTransfer", "NO");
		      	 		if("YES".equalsIgnoreCase(mValue))
		      	 			mSwitch.setChecked(true);
		      	 		else
		      	 			mSwitch.setChecked(false);
		      	 	}
		      	 	if(position==5){
		      	 		mTitle.setText(R.string.select_all_first_tab);
		      	 		String mValue = ExpenseUtil2.getValue(myApp,mDbAdapter,"selectAllFirstTab", "NO");
		      	 		if("YES".equalsIgnoreCase(mValue))
		      	 			mSwitch.setChecked(true);
		      	 		else
		      	 			mSwitch.setChecked(false);
		      	 	}
		      	 	if(position==6){
		      	 		mTitle.setText(R.string.prompt_before_exit);
		      	 		mSwitch.setChecked(mySettings.getBoolean("EXIT_PROMPT", true));
		      	 	}
		      	 	if(position==7){
		 	   	  	mTitle.setText(R.string.today);
		 	   	  	mSwitch.setChecked(mySettings.getBoolean("HOME_TODAY", true));
		 			}
			 		if(position==8){
			 			mTitle.setText(R.string.this_week);
			 	   	  	mSwitch.setChecked(mySettings.getBoolean("HOME_THIS_WEEK", true));
			 	 	}
		          	if(position==9){
		          		mTitle.setText(R.string.this_month);
		      	 		mSwitch.setChecked(mySettings.getBoolean("HOME_THIS_MONTH", true));
		      	 	}
		          	if(position==10){
		      	   	  	mTitle.setText(R.string.year_to_date);
		      	 		mSwitch.setChecked(mySettings.getBoolean("HOME_YTD", true));
		      	   	}
		          	if(position==11){
		 	   	  		mTitle.setText(R.string.up_to_date);
		 	   	  		mSwitch.setChecked(mySettings.getBoolean("HOME_UP_TO_DATE", false));
		 	 		}
			 		if(position==12){
			 			mTitle.setText(R.string.end_of_month);
			 			mSwitch.setChecked(mySettings.getBoolean("HOME_END_OF_MONTH", false));
			 		}
		      	 	if(position==13){
		      	   	  	mTitle.setText(R.string.category_chart);
		      	 		mSwitch.setChecked(mySettings.getBoolean("HOME_CATEGORY_CHART", true));
		      	   	}
		      	 	if(position==14){
		      	   	  	// The title is built from two strings joined by a space rather than from
		      	   	  	// one resource.
		      	   	  	mTitle.setText(getResources().getString(R.string.weekly)+" "+getResources().getString(R.string.chart));
		      	 		mSwitch.setChecked(mySettings.getBoolean("HOME_WEEKLY_CHART", true));
		      	   	}
		      	 	if(position==15){
		 	   	  		// Any colon in the current-balance text is removed before it is used as a
		 	   	  		// title.
		 	   	  		mTitle.setText(getResources().getString(R.string.current_balance).replace(":", ""));
		 	   	  		mSwitch.setChecked(mySettings.getBoolean("HOME_CURRENT_BALANCE", true));
		 	 		}
			 		if(position==16){
			 			mTitle.setText(getResources().getString(R.string.view_transactions));
			 	   	  	mSwitch.setChecked(mySettings.getBoolean("VIEW_TRANSACTIONS", true));
			 	 	}
		      	 	if(position==17){
			      	   	  	mTitle.setText(getResources().getString(R.string.select_date_range));
			      	   	  	mSwitch.setChecked(mySettings.getBoolean("HOME_DATE_RANGE_SECTION", false));
			      	}
		      	} catch (Exception e) {
		 		 	e.printStackTrace();
		 		}
		      }else{
		      	   	try{
		      	   TextView mTitle = (TextView) row.findViewById(R.id.text1);
		      	   TextView mSubTitle = (TextView) row.findViewById(R.id.text2);
		      	   if(position==0){
		      		 mTitle.setText(R.string.action_bar_color);
		      	   	 mSubTitle.setText(button_color[actionBarColor]);
		      	   }
		      	   if(position==1){
		      		 mTitle.setText(R.string.theme_background_color);
		      		 // Several stored values are folded before indexing: 2 or 3 shows entry 0, and
		      		 // 4, 5 or 7 shows entry 1, so a stored 5 displays background_color[1]; only
		      		 // the displayed index changes, not the stored value.
		      		 if(themeColor==2 || themeColor==3) themeColor=0;
		      		 if(themeColor==4||themeColor==5||themeColor==7) themeColor=1;
		      		// A value past the end of the list leaves the subtitle unchanged rather than
		      		// indexing out of range.
		      		if(themeColor<background_color.length)
		      	   	 mSubTitle.setText(background_color[themeColor]);
		      	   }
		      	   if(position==2){
		           		 mTitle.setText(R.string.daily_reminder_time);
		           		 mSubTitle.setText(DisplaySettingSelections.mReminderTime[reminderTime]);
			       }
		 	   }catch (Exception e) {
		 		 	e.printStackTrace();
		 	   }
	      }
   	 	return row;
	   	}
	 	 @Override
	   	 public int getCount() {
	   	    	 // Fixed at 18, matching positions 0–17 handled by both the click listener and
	   	    	 // getView; adding a row means updating all three.
	   	    	 return 18;
	     }

	   @Override
	   public long getItemId(int position) {
	   	 	// Row ids are simply the positions, matching the position-based dispatch in the click
	   	 	// handler.
	   	 	return position;
	   }

	 } 
			
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// The adapter is looked up from the list view again and cast to ListAdapter to trigger the
		// redraw.
		ListView contentListView = (ListView)findViewById(R.id.listview);
		((ListAdapter)contentListView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch (keyCode){
			case KeyEvent.KEYCODE_BACK:
		    	Intent intent = new Intent(this, ExpenseManager.class);
		    	// NEW_TASK together with CLEAR_TASK replaces the current task with a fresh
		    	// ExpenseManager, so this screen is not kept behind it; execution then falls
		    	// through to the default break.
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			    this.startActivity(intent);
			default:
	    		break;
		}
		// Returns false for every key, including back, so the event is never reported as consumed
		// here.
		return false;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
       switch (item.getItemId()) {
       	case android.R.id.home:
		    // A synthetic back key-down goes through dispatchKeyEvent into onKeyDown, so the Up
		    // button and the back key share the same relaunch path; true marks the menu item as
		    // handled.
		    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return true;
       	default:
       		 return super.onOptionsItemSelected(item);
       }
	}
}
