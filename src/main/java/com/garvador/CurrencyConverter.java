/*
 * Converts a typed amount between two currencies picked from spinners, shows the forward and
 * reverse results, and keeps chosen "FROM-TO" pairs as tappable bookmarks. onCreate calls
 * fillCurrencyData, which builds the screen from preferences read and written through
 * ExpenseDbAdapter. Each swap, bookmark tap or spinner change saves new positions and calls
 * fillCurrencyData again. Each build starts an InitTask whose background convert looks up the
 * rate, and that rate becomes the hint of the rate field. After that, convertAsTyping recomputes
 * on each keystroke from the typed rate, or from that hint when the field is empty, and the OK
 * button passes the rounded result to ExpenseNewTransaction.
 */
package com.garvador;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class CurrencyConverter extends AppCompatActivity 
{
	private EditText mAmount;
	private TextView mResultText;
	private TextView mReverseResultText;
	private EditText mExchRate;
	private Spinner mFromSpinner;
    private Spinner mToSpinner;
    private ExpenseDbAdapter mDbAdapter;
    /**
     * Rate found by the last convert. It stays zero until a lookup succeeds, and it then becomes
     * the hint that convertAsTyping falls back on.
     */
    private double fExchRate;
    /**
     * Last forward result as formatted by curRound. Both convert and convertAsTyping write it and
     * the OK button reads it, so it follows whichever ran last.
     */
    private String fResult;

    private static final int HELP_ID = 0;
    
    /**
     * Amount text carried across rebuilds: handlers copy the field's text here before calling
     * fillCurrencyData, which puts it back into the amount field. It starts at "1".
     */
    private String amount="1";
    /**
     * Reverse result built by convert on the background thread and shown by onPostExecute.
     */
    private String reverseResultStr="";
    private InitTask _initTask;
    /**
     * Watcher attached by the previous build, kept so that the next build can detach it.
     */
    private TextWatcher mTextWatcher;
    
    private Activity myApp = this;

    @Override 
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        boolean isLauncher = true;
		ExpenseUtil2.setThemeActionBar1(this,isLauncher);
        setContentView(R.layout.currency_converter);
        ExpenseUtil2.setupInsets(this);
        
        setTitle(this.getResources().getString(R.string.currency_converter));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // The adapter must exist before fillCurrencyData, which reads the saved spinner positions
        // and bookmarks through it.
        mDbAdapter = new ExpenseDbAdapter(this);
        
        fillCurrencyData();

        GoogleAdViewUtil.getGoogleAdView(this);
    }
    
    private void fillCurrencyData()
    {
    	// Saved spinner positions, which default to the first and second currency when none are
    	// stored.
    	int currencyFromSpinnerPos = ExpenseUtil2.getValue(myApp, mDbAdapter, "FROM_CURRENCY", 0);
        int currencyToSpinnerPos = ExpenseUtil2.getValue(myApp, mDbAdapter, "TO_CURRENCY", 1);
        
        @SuppressWarnings({ "unchecked", "rawtypes" })
		ArrayAdapter<String>currencyAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item, Constants.currencyNames);
        currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        mFromSpinner = (Spinner) findViewById(R.id.fromCurrencySpinner);
        mFromSpinner.setAdapter(currencyAdapter);
    	mFromSpinner.setSelection(currencyFromSpinnerPos);
        
        mToSpinner = (Spinner) findViewById(R.id.ToCurrencySpinner);
        mToSpinner.setAdapter(currencyAdapter);
    	mToSpinner.setSelection(currencyToSpinnerPos);
        
    	mAmount = (EditText)findViewById(R.id.amountInput);
    	// Restores the amount that was kept in the amount field across a rebuild.
    	mAmount.setText(amount);  
    	

    	mExchRate = (EditText)findViewById(R.id.exchRateInput);
    	mExchRate.requestFocus();
    	
    	TextWatcher tw = new TextWatcher()
    	{
    		public void afterTextChanged(Editable s){}
    		public void beforeTextChanged(CharSequence s, int start, int before, int count)
	    	{
	    	  
	    	}
    	
	    	public void onTextChanged (CharSequence s, int start, int before, int count)
	    	{
	    		// Recomputes with the current amount and rate on each change to either field.
	    		convertAsTyping();
	    	}
    	};
    	
    	// Without these removals, each rebuild would stack another copy of the watchers, and
    	// convertAsTyping would run once per earlier build on every keystroke. The old watcher is
    	// detached from both fields before the new one is attached.
    	mAmount.removeTextChangedListener(Util.tw);
    	if(mTextWatcher != null)
    	{
    		mAmount.removeTextChangedListener(mTextWatcher);
    		mExchRate.removeTextChangedListener(mTextWatcher);
    	}
    	mTextWatcher = tw;
    	mAmount.addTextChangedListener(Util.tw);
    	mAmount.addTextChangedListener(tw);
    	mExchRate.addTextChangedListener(tw);

    	ImageView switcher = (ImageView)findViewById(R.id.switcher);
    	switcher.setOnClickListener(new OnClickListener() 
    	{
            public void onClick(View v)
            {
            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(mAmount.getApplicationWindowToken(), 0);

            	// Stores the positions crosswise and then rebuilds. The rebuild selects the stored
            	// positions, so the two currencies trade places and a fresh rate is fetched.
            	ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference","FROM_CURRENCY", mToSpinner.getSelectedItemPosition()+"");
            	ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference","TO_CURRENCY",mFromSpinner.getSelectedItemPosition()+"");
            	
            	amount = mAmount.getText().toString();
            	fillCurrencyData();
            }
        });
    	
    	Button okButton = (Button)findViewById(R.id.okButton);
    	Button bookmarkButton = (Button)findViewById(R.id.bookmarkButton);
    	
    	Util.setButtonStyle(this, okButton, Color.WHITE);
    	Util.setButtonStyle(this, bookmarkButton, Color.WHITE);
    	
    	okButton.setOnClickListener(new OnClickListener() 
    	{
            public void onClick(View v)
            {
            	// The caller's fromWhere and account extras are passed on unchanged.
            	String fromWhere = CurrencyConverter.this.getIntent().getStringExtra("fromWhere");
	    		Intent i = new Intent(myApp, ExpenseNewTransaction.class);
	    		if(fResult !=null)
				{
	    			// curRound groups thousands with commas, so 1234.567891 formats as
	    			// "1,234.56789" and becomes "1234.56789" here, which gives the next screen a
	    			// plain number.
	    			fResult = fResult.replaceAll(",","");
				}
	    		Bundle data = new Bundle();
	    		data.putString("fromWhere", fromWhere);
	    		data.putString("amount", fResult);
	    		data.putString("ref", mAmount.getText().toString());
	    		data.putString("description", mResultText.getText().toString());
	    		data.putString("account", CurrencyConverter.this.getIntent().getStringExtra("account"));


	    		i.putExtras(data);
	    		// When opened from tools, this starts the transaction screen on top. Otherwise
	    		// this screen returns the data to its caller and closes.
	    		if("tools".equalsIgnoreCase(fromWhere))
	    		{
	    			startActivity(i);
	    		}
	    		else
	    		{
		    		setResult(RESULT_OK, i);
		    		finish();
	    		}
			}
        });
    	
    	final LinearLayout layoutBookmarks = (LinearLayout) findViewById(R.id.bookmarkLayout);
    	// Bookmarks are stored as one comma-separated string of "FROM-TO" codes; an empty
    	// preference has none. A rebuild replaces the labels shown.
    	layoutBookmarks.removeAllViews();
    	String cur[] = Util.strToList(ExpenseUtil2.getValue(myApp, mDbAdapter, "CURRENCY_PAIR", "")).toArray(new String[0]);
    	
		TypedValue typedValue = new TypedValue();
		// The label color comes from the theme's accent attribute.
		getTheme().resolveAttribute(R.attr.accent, typedValue, true);
		final int color = typedValue.data;
    	
    	
    	final OnClickListener click = new OnClickListener() 
    	{
		      public void onClick(View v) 
		      {
		    	  // A label "A-B" splits into "A" and "B", and each part is mapped back to a
		    	  // spinner position.
		    	  String currencies[] = ((TextView)v).getText().toString().split("-");
		    	  int from = Util.getCurrencyPos(currencies[0]);
		    	  int to = Util.getCurrencyPos(currencies[1]);
		    	  
		    	  mFromSpinner.setSelection(from);
		    	  mToSpinner.setSelection(to);
		    	  
		    	  // Saved before the rebuild so that the rebuild selects the bookmarked pair.
		    	  ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference","FROM_CURRENCY", mFromSpinner.getSelectedItemPosition()+"");
	    		  ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference","TO_CURRENCY",mToSpinner.getSelectedItemPosition()+"");
	    		  amount = mAmount.getText().toString();
	    		  fillCurrencyData();
		      }
    	};

    	final OnLongClickListener longclick = new OnLongClickListener() 
    	{
		      public boolean onLongClick(final View v) 
		      {
		    	  // Reads the list afresh on each long press, so deletions made earlier on this
		    	  // screen are kept.
		    	  final ArrayList<String> list = Util.strToList(ExpenseUtil2.getValue(myApp, mDbAdapter, "CURRENCY_PAIR", ""));
		    	  final String val = ((TextView)v).getText().toString();

		    	  // The OK button of the dialog removes the pair from the preference and the
		    	  // label from the screen.
		    	  DialogInterface.OnClickListener okDialog =  new DialogInterface.OnClickListener() 
	              {
	                public void onClick(DialogInterface dialog, int i) 
	                {
	                	// Removes the first entry equal to the label's text before the list is
	                	// joined back with commas.
	                	list.remove(val);
	                	String str = Util.listToString(list, ",");
	                	ExpenseUtil2.saveRecord(myApp, mDbAdapter, 
	                			"expense_preference","CURRENCY_PAIR", str);
	                	layoutBookmarks.removeView(v);
	                }
	              };
		    	  
	              String msg = myApp.getResources().getString(R.string.delete_msg);
	              msg = msg + val;
	    			  
	              // The dialog has OK and Cancel. Only OK runs okDialog, and Cancel leaves the
	              // bookmark in place.
	              Dialog d = Util.createFileOpenDialog(myApp, null, CurrencyConverter.this.getResources().getString(R.string.alert), android.R.drawable.ic_dialog_alert, msg, 
	  					  CurrencyConverter.this.getResources().getString(R.string.ok), okDialog, CurrencyConverter.this.getResources().getString(R.string.cancel), null);
	  	
	  	
	              d.show();
	            	  
		    	  // Returning true consumes the long press.
		    	  return true;
		      }
  		};
    	

    	
    	// Each saved pair becomes a bold, padded label that switches to the pair on a tap and
    	// offers deletion on a long press.
    	for(int i=0; i<cur.length; i++)
    	{
    		TextView label = new TextView(this);
    		label.setText(cur[i]);
    		label.setTextColor(color);
    		label.setTypeface(null, Typeface.BOLD);
    		label.setPadding(10, 10, 10, 10);
    		 
    		layoutBookmarks.addView(label);
    		label.setOnClickListener(click);
    		label.setOnLongClickListener(longclick);
    		
    		// A masked size of 3 or more means a large or extra-large screen, where labels use
    		// 20sp text.
    		if((myApp.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3) 
    		{
    			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    	    }
    		
    	}
    	
    	bookmarkButton.setOnClickListener(new OnClickListener() 
    	{
            public void onClick(View v)
            {
            	// Only the part of the code after the colon goes into the pair.
            	String from = Util.getCurrencyCode(mFromSpinner.getSelectedItem().toString()).split(":")[1];
            	String to = Util.getCurrencyCode(mToSpinner.getSelectedItem().toString()).split(":")[1];
            	String fromTo =  from+"-"+to;
            	String currencies = ExpenseUtil2.getValue(myApp, mDbAdapter, "CURRENCY_PAIR", "");

            	/* skip if already exists*/
            	if(currencies.indexOf(fromTo) != -1)
            		return;
            	
            	/* save to preference*/
            	String value = "";
            	// With nothing stored, the pair is saved as "A-B". With "A-B" stored, adding "C-D"
            	// gives "A-B,C-D".
            	if(!"".equals(currencies))
            		value = currencies+","+fromTo;
            	else	
            		value = fromTo;
            	
            	ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference","CURRENCY_PAIR", value);
            	
            	// The new label is built the same way as in the loop above, except for the
            	// large-screen text size.
            	TextView label = new TextView(myApp);
        		label.setText(fromTo);
        		label.setTextColor(color);
        		label.setTypeface(null, Typeface.BOLD);
        		label.setPadding(10, 10, 10, 10); 
        		layoutBookmarks.addView(label);
        		label.setOnClickListener(click);
        		label.setOnLongClickListener(longclick);
            }
        });
        	
    	mResultText = (TextView)findViewById(R.id.converterResult);
    	mReverseResultText = (TextView)findViewById(R.id.reverseResult);
    	
    	// The task shows a loading text, converts off the main thread, and then fills in the
    	// results.
    	_initTask = new InitTask();
    	_initTask.execute(this);
    }
    
    /**
     * Runs convert in doInBackground and publishes its string in onPostExecute. onPostExecute also
     * shows reverseResultStr, sets the rate hint and attaches both spinner listeners.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String>
    {
        protected String doInBackground(Context... cls) 
        {
        	return convert();
        }
        
        protected void onPreExecute()
        {
            super.onPreExecute();
            
            // Both results are cleared or replaced before the lookup, so stale figures are not
            // shown beside the new currencies.
            mResultText.setText(R.string.loading);
            
            if(mReverseResultText != null)
            	mReverseResultText.setText(null);
      	
        }
        
        protected void onProgressUpdate (Integer... values)
        {
        	super.onProgressUpdate(values);
        }

        protected void onCancelled ()
        {
        	super.onCancelled();
        }
  
        protected void onPostExecute(String result) 
        {
        	super.onPostExecute(result);
        	
        	mResultText.setText(result);
        	
        	if(mReverseResultText != null)
        		mReverseResultText.setText(reverseResultStr);
        	
        	// Spinner listeners are attached only after the first conversion has finished. Each
        	// selection saves its position and rebuilds the screen, which fetches the rate again.
        	// The rebuild selects the saved position anew, which is skipped so it does not rebuild
        	// again without end.
        	mFromSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        	{
        		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
        		{
        			// Compares against the stored position, and a match means the selection came
        			// from the rebuild itself.
        			if(pos == ExpenseUtil2.getValue(myApp, mDbAdapter, "FROM_CURRENCY", 0)) return;
        			amount = mAmount.getText().toString();
        			ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference","FROM_CURRENCY", mFromSpinner.getSelectedItemPosition()+"");
        			fillCurrencyData();
        		}

        		public void onNothingSelected(AdapterView<?> parent) {	}
        	});
        	mToSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        	{
        		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
        		{
        			if(pos == ExpenseUtil2.getValue(myApp, mDbAdapter, "TO_CURRENCY", 1)) return;
        			amount = mAmount.getText().toString();
        			ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference","TO_CURRENCY",mToSpinner.getSelectedItemPosition()+"");
        			fillCurrencyData();
        		}

        		public void onNothingSelected(AdapterView<?> parent) {	}
        	});
        	
        	// A zero rate, the value before any successful lookup, leaves the hint unchanged.
        	if(fExchRate != 0)
    			mExchRate.setHint(curRound(fExchRate));
    	
        }
    }
    
    /**
     * Looks up the rate for the joined from and to codes. It multiplies the amount by the rate for
     * the forward result, divides by it for the reverse, and formats both with curRound. If
     * anything throws, it returns "", and fields set before the failure keep their new values.
     */
    private String convert()
    { 
    	String result = "";
    	try
    	{
	    	String from = Util.getCurrencyCode(mFromSpinner.getSelectedItem().toString()).split(":")[1];
	    	String to = Util.getCurrencyCode(mToSpinner.getSelectedItem().toString()).split(":")[1];
	    	String 	str = mAmount.getText().toString();
	    	Double amt = Util.convertStrToDouble(str);
	    	
	    	// Rate string from CurrencyUtil for the two codes joined, converted to a double and
	    	// kept in fExchRate.
	    	fExchRate = Util.convertStrToDouble(CurrencyUtil.getExchRate(from+to));
	    	
	    	//convert
	    	Double r = amt*fExchRate;
	    	fResult = curRound(r);
	    	
	    	result = str+" "+getCurrencyName(mFromSpinner.getSelectedItem().toString());
	    	result += " = ";
	    	result += fResult+" "+getCurrencyName(mToSpinner.getSelectedItem().toString());
	    	
	    	//convert revese
	    	Double rr = amt/fExchRate;
	    	String reverseResult = curRound(rr);
	    	reverseResultStr = str+" "+getCurrencyName(mToSpinner.getSelectedItem().toString());
	    	reverseResultStr += " = ";
	    	reverseResultStr += reverseResult+" "+getCurrencyName(mFromSpinner.getSelectedItem().toString());
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return result;
    }

    /**
     * Does the same arithmetic as convert but uses the typed rate, and writes both result views
     * directly on the main thread. Failures are only printed, and the views keep what they showed
     * before.
     */
    private String convertAsTyping()
    { 
    	String result = "";
    	try
    	{
	    	String 	amountStr = mAmount.getText().toString();
	    	
	    	String 	exchStr = mExchRate.getText().toString();
	    	
	    	// An empty amount clears both results and stops.
	    	if("".equals(amountStr))
	    	{
	    		if(mResultText != null)
	    			mResultText.setText(null);
	    		
	    		if(mReverseResultText != null)
	    			mReverseResultText.setText(null);
	    		
	    		return "";
	    	}
	    	
	    	// An empty rate field falls back to the hint, which holds the rate fetched by the last
	    	// convert.
	    	if(exchStr == null || "".equals(exchStr))
	    		exchStr = mExchRate.getHint().toString();
	    	
	    	Double exchRate = Util.convertStrToDouble(exchStr);
	    		
	    	Double amt = Util.convertStrToDouble(amountStr);

	    	//convert
	    	Double r = amt*exchRate;
	    	fResult = curRound(r);
	    	
	    	
	    	result = amountStr+" "+getCurrencyName(mFromSpinner.getSelectedItem().toString());
	    	result += " = ";
	    	result += fResult+" "+getCurrencyName(mToSpinner.getSelectedItem().toString());
	    	
	    	mResultText.setText(result);
	    	
	    	//convert revese
	    	Double rr = amt/exchRate;
	    	String reverseResult = curRound(rr);
	    	// This local variable shadows the field, so the reverse text built here does not
	    	// change what onPostExecute shows.
	    	String reverseResultStr = amountStr+" "+getCurrencyName(mToSpinner.getSelectedItem().toString());
	    	reverseResultStr += " = ";
	    	reverseResultStr += reverseResult+" "+getCurrencyName(mFromSpinner.getSelectedItem().toString());
	    	
	    	mReverseResultText.setText(reverseResultStr);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return result;
    }
    
    /**
     * Values below 0.000001, including zero and negatives, return "0.000001". Other values use US
     * formatting with comma grouping, a point as the decimal sign and at most five fraction
     * digits, so 0.123456789 gives "0.12346".
     */
    public static String curRound(double d)
    {
    	String ret = "";
    	if(d < 0.000001)
    	{
    		return "0.000001";
    	}
    	
    	DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        df.setMaximumFractionDigits(5);
        
    	ret = df.format(d);    	
    	return ret;
    }
    //returns the second colon-separated part of a non-empty name
    public static String getCurrencyName(String name)
    {
    	if(name != null && !"".endsWith(name))
    		return name.split(":")[1];
    	else
    		return name;
    }
    //	************************************** Menu Options***********************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);

		// The help item is always shown in the action bar with a question-mark icon.
		menu.add(0, HELP_ID, 0, R.string.help).setIcon(R.drawable.ic_question_mark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Help opens a dialog with the converter help text and the home button acts like back.
	    // Other items go to the superclass.
	    switch (item.getItemId()) 
	    {
	    	case HELP_ID: 

	    		Util.createFileOpenDialog(myApp, null, getResources().getString(R.string.help), android.R.drawable.ic_dialog_alert, 
	    		getResources().getString(R.string.currency_converter_help), 
						getResources().getString(R.string.ok), null, null, null).show();

	    	return true;
	    	case android.R.id.home:
				onBackPressed();
				return true;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}
}
