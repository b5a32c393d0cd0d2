/*
 * Builds a transfer search form with from/to account pickers, a date range, a once-or-repeating
 * choice, an amount and a description. On OK it builds a SQL-style filter string from the filled
 * fields and opens ExpenseRepeatingTransferList with it in the "whereClause" extra. The two date
 * dialogs share one listener, which uses SELECT_DATE_DIALOG_ID to tell which date to change, and
 * updateDisplay redraws both dates in the app's date format. The amount can be filled from
 * CalculatorActivity through onActivityResult.
 */
package com.garvador;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class ExpenseAccountTransferSearch extends AppCompatActivity {

	private Context myApp = this;
	
	private String account = "";
	
	private TextView mFromAccountDisplay;
    private TextView mToAccountDisplay;
    private TextView mFromDateDisplay;
    private TextView mToDateDisplay;
    private EditText mDescription;

    private int mFromYear;
    private int mToYear;
    private int mFromMonth;
    private int mToMonth;
    private int mFromDay;
    private int mToDay;
    
    private static final int SAVE_ID = Menu.FIRST;
    private static final int ACTIVITY_AMOUNT = 2;
	private EditText mAmount;
	
	private RadioButton rdOnce;    	
	private RadioButton rdRepeating;
	
    static final int FROM_DATE_DIALOG_ID = 0;
    static final int TO_DATE_DIALOG_ID = 1;
    /**
     * Holds the id of the date dialog last created or prepared; mDateSetListener reads it to
     * decide whether the from or the to fields receive the picked date.
     */
    int SELECT_DATE_DIALOG_ID = 0;

    private Button btOk;
    ArrayList<String> acctList = new ArrayList<String>();
    boolean isMultipleAccount = false;
    
    ExpenseDbAdapter mDbAdapter;
    ArrayList<String> itemList;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExpenseUtil2.setThemeActionBar1(this,true);
        
        this.setTitle(this.getResources().getString(R.string.search));
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        myApp.getResources();
        
        mDbAdapter = new ExpenseDbAdapter(this);
        
        setContentView(R.layout.expense_account_transfer_search);
        ExpenseUtil2.setupInsets(this);
        
		// Comma-separated account names, with "Personal Expense" passed as the default; read once
		// here and captured by both picker listeners.
		String myAccountNames = ExpenseUtil2.getValue(myApp,mDbAdapter, "MY_ACCOUNT_NAMES",
				"Personal Expense");
		
        mFromAccountDisplay = (TextView) findViewById(R.id.fromAccount);
    	mFromAccountDisplay.setText(account);	
        ImageButton pickFromAccount = (ImageButton) findViewById(R.id.editFromAccount);
        pickFromAccount.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	// Split on commas without trimming, so each name keeps any spaces next to a comma,
            	// and select() matches the displayed text against these exact strings.
            	String[] items = myAccountNames.split(",");
                select(items, mFromAccountDisplay);
            }
        });
        
        mToAccountDisplay = (TextView) findViewById(R.id.toAccount);
        ImageButton pickToAccount = (ImageButton) findViewById(R.id.editToAccount);
        pickToAccount.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	String[] items = myAccountNames.split(",");
                select(items, mToAccountDisplay);
            }
        });
		
        ExpenseUtil2.iconStyle(myApp,pickFromAccount, Constants.colors[5]);
        ExpenseUtil2.iconStyle(myApp,pickToAccount, Constants.colors[3]);
        
		//Date from
        
        ImageButton pickFromDate = (ImageButton) findViewById(R.id.fromDatePickerButton);
        pickFromDate.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showDialog(FROM_DATE_DIALOG_ID);
            }
        });
        
        mFromDateDisplay = (TextView) findViewById(R.id.fromDate);
        mToDateDisplay = (TextView) findViewById(R.id.toDate);
        
        ImageButton pickToDate = (ImageButton) findViewById(R.id.toDatePickerButton);
        pickToDate.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showDialog(TO_DATE_DIALOG_ID);
            }
        });

        ExpenseUtil2.iconStyle(myApp,pickFromDate, Constants.colors[8]);
        ExpenseUtil2.iconStyle(myApp,pickToDate, Constants.colors[15]);
        
        final Calendar c = Calendar.getInstance();
        // The default range runs from the same month and day one year earlier up to today; months
        // stay zero-based here, and updateDisplay adds one.
        mFromYear = c.get(Calendar.YEAR) - 1;
        mFromMonth = c.get(Calendar.MONTH);
        mFromDay = c.get(Calendar.DAY_OF_MONTH);
        
        mToYear = c.get(Calendar.YEAR);
        mToMonth = c.get(Calendar.MONTH);
        mToDay = c.get(Calendar.DAY_OF_MONTH);
        updateDisplay();
        
        rdOnce = (RadioButton)findViewById(R.id.rdOnce);
        rdRepeating = (RadioButton)findViewById(R.id.rdRepeating);
        
        rdOnce.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    		}
    	});
        
        mAmount= (EditText) findViewById(R.id.amountInput);
        mAmount.addTextChangedListener(Util.tw);
        
        Intent intent = getIntent();
        // The launching intent may supply a starting amount; if the extra is absent, the field is
        // set to null and shows empty.
        String amount = intent.getStringExtra("amount");
        mAmount.setText(amount);
        
        ImageButton editAmount = (ImageButton) findViewById(R.id.editAmount);
        editAmount.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	// Sends the current amount to the calculator; its answer comes back in
            	// onActivityResult under ACTIVITY_AMOUNT.
            	Intent i = new Intent(myApp, CalculatorActivity.class);
            	Bundle bundle = new Bundle();
                bundle.putString("amount", mAmount.getText().toString());
            	i.putExtras(bundle);
            	startActivityForResult(i, ACTIVITY_AMOUNT);
            }
        });
        ExpenseUtil2.iconStyle(myApp,editAmount, Constants.colors[1]);
        
        mDescription = (EditText) findViewById(R.id.descriptionInput);
        
        btOk = (Button) findViewById(R.id.ok);
        Util.setButtonStyle(this,btOk, -1);
        btOk.setOnClickListener(new View.OnClickListener() {
        	
			public void onClick(View v) { 
				try{
				
        		// Every search is limited on first_expensed, with bounds derived from the
        		// displayed date text rather than from the int fields.
        		String whereClause = "first_expensed>="+ExpenseUtil2.getStartDate(mFromDateDisplay.getText().toString())+
        		" and first_expensed<="+ExpenseUtil2.getEndDate(mToDateDisplay.getText().toString());
			
				// The From account filters the account column and the To account filters the
				// property column; an empty display adds no condition.
				String acct = mFromAccountDisplay.getText().toString();
				if(acct!=null && !"".equals(acct))
					whereClause += " and account in ("+ExpenseUtil2.processStr(acct)+")";
				
				acct = mToAccountDisplay.getText().toString();
				if(acct!=null && !"".equals(acct))
					whereClause += " and property in ("+ExpenseUtil2.processStr(acct)+")";
				
				// When neither radio button is checked, no frequency condition is added; '0d'
				// separates one-time rows from repeating ones.
				if(rdOnce.isChecked()){
					whereClause += " and frequency='0d'";
				}
				if(rdRepeating.isChecked()){
					whereClause += " and frequency!='0d'";
				}
				
				// Commas are removed first. For example, "1,250.50" gives amount "1250.50" and
				// amountWithoutDecimal "1250", so rows with '1250.50', '1250' or anything LIKE
				// '1250.%' match.
				String amount = mAmount.getText().toString().replaceAll(",", "");
				if(amount!=null && !amount.equals("")){
					String amountWithoutDecimal = amount.trim();
					if(amountWithoutDecimal.indexOf(".")!=-1)
						amountWithoutDecimal = amountWithoutDecimal.substring(0,amountWithoutDecimal.indexOf("."));
					
					whereClause += " and (amount='"+amount.trim()+"'"+" or amount='"+amountWithoutDecimal+"'"+" or amount LIKE '"+amountWithoutDecimal+".%')";
				}
				
				// Case-insensitive substring match: input and column are both lowercased, and
				// single quotes are doubled, so "it's" becomes "it''s".
				String description = mDescription.getText().toString();
				if(description!=null && !description.equals(""))
					whereClause += " and LOWER(description) LIKE '%" + description.trim().toLowerCase().replaceAll("'", "''") + "%'";
				
				Intent i = new Intent(myApp, ExpenseRepeatingTransferList.class);
					Bundle bundle = new Bundle();
					bundle.putString("whereClause", whereClause);
				i.putExtras(bundle);
				startActivity(i);
				
        		}catch(Exception e){e.printStackTrace();}
			}
        });

        Button cancelBtn = (Button) findViewById(R.id.cancel);
        Util.setButtonStyle(this,cancelBtn, -1);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
        		Intent intent = new Intent();
                // Cancel returns RESULT_CANCELED with an empty intent to whoever started this
                // screen.
                setResult(RESULT_CANCELED, intent);
        		finish();
            }
        });
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// With showDialog this runs only the first time each id is shown, using the stored date;
    	// if construction throws, the dialog starts at today instead.
    	SELECT_DATE_DIALOG_ID = id;
    	switch (id) {
        case FROM_DATE_DIALOG_ID:
        	try{
        		return new DatePickerDialog(this, mDateSetListener, mFromYear, mFromMonth, mFromDay);
	        }catch(Exception e){
	        	final Calendar c = Calendar.getInstance();
	        	return new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	        }
        case TO_DATE_DIALOG_ID:
        	try{
        		return new DatePickerDialog(this, mDateSetListener, mToYear, mToMonth, mToDay);
        	}catch(Exception e){
	        	final Calendar c = Calendar.getInstance();
	        	return new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	        }
        }
        // Ids other than the two date ids get no dialog.
        return null;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// Runs on every showDialog, so the id is refreshed here even when a cached dialog is
    	// reused, and the picker is reset to the stored date.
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
        
    private void updateDisplay() {
    	// Calendar months are zero-based, so one is added. For example, year Y, month 0, day 5
    	// gives "Y-1-5", which is then converted from yyyy-MM-dd to ExpenseManager.dateFormat.
    	String strDate = mFromYear + "-"
                + (mFromMonth + 1) + "-" 
                + mFromDay;		
    	strDate = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", ExpenseManager.dateFormat,strDate);
        mFromDateDisplay.setText(strDate);
        
    	strDate = mToYear + "-"
                + (mToMonth + 1) + "-" 
                + mToDay;		
    	strDate = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", ExpenseManager.dateFormat,strDate);
        mToDateDisplay.setText(strDate);
    }
    
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
            	// Stores the picked date into whichever set of fields matches the dialog that
            	// opened last, then redraws both date labels.
            	switch (SELECT_DATE_DIALOG_ID) {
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
        
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The save action is always shown in the action bar and runs the same search as OK.
		menu.add(0, SAVE_ID, 0, R.string.save)
				.setIcon(R.drawable.ic_action_accept)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case SAVE_ID:
        	// After the click there is no return, so control continues to the superclass handler.
        	btOk.performClick();
            break;
        case android.R.id.home:
            // The home arrow behaves like the back key and consumes the event.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	
		
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		String resultAmount = "";
		// The amount is read for any request code; a null intent or null extras leave it as the
		// empty string.
		if (intent!=null){
			Bundle extras = intent.getExtras();			
			if(extras!=null){
				resultAmount =  extras.getString("amount");
			}
		}
		switch(requestCode) {
		case ACTIVITY_AMOUNT :
			if (RESULT_OK == resultCode){
				String otherPartyAmount;
				// replace removes every minus sign, not only the leading one, so "-45.00" becomes
				// "45.00"; a missing "amount" key leaves null, which clears the field.
				if(resultAmount!=null && resultAmount.trim().startsWith("-"))
					resultAmount = resultAmount.replace("-", "");
				otherPartyAmount = resultAmount;
				mAmount.setText(otherPartyAmount);
			}
			break;
		}
		
	}

	private void select(final String[] items, final TextView tv) {
		boolean[] checkedItems = new boolean[items.length];
		String accountName = tv.getText().toString();
		int checkedItem = -1;
		// Preselects the current text's position; an empty label, or a name not in the list, gives
		// -1, so no row starts checked.
		if(accountName!=null && !"".equals(accountName))
			checkedItem = new ArrayList(Arrays.asList(items)).indexOf(accountName);
		
		new AlertDialog.Builder(this).setTitle(R.string.please_select)
				.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Choosing a row writes it to the label at once, before OK is pressed.
						tv.setText(items[which]);
					}
				})
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								if (which != DialogInterface.BUTTON_POSITIVE) {
									tv.setText(items[which]);
								}

							}
						})
				.setNegativeButton(R.string.reset,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Reset clears the label, so the next search has no filter for
								// that account column.
								if (items.length > 0) {
									tv.setText(null);
								}
							}
						}).show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Only delegates to the superclass; the form state in the fields is kept as it is.
	    super.onConfigurationChanged(newConfig);
	}	
}
