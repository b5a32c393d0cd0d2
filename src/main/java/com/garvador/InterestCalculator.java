/*
 * Computes the future value of a lump sum plus fixed monthly deposits under a chosen compounding
 * frequency, and shows the principal, interest and total. onCreate builds the screen, then
 * fillInterestCalculor wires every button. The calculate handler reads the four inputs and the
 * spinner position, compounds the lump sum, adds the deposits' value from calcInstalmentInterest,
 * and writes rounded results into three text views. The two add buttons read those result texts
 * back, so they carry a current figure only after calculate has run; the table button forwards the
 * raw inputs to InterestTable instead.
 */
package com.garvador;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class InterestCalculator extends AppCompatActivity{
	/**
	 * Anonymous listeners below use this as their Context, because inside them this refers to the
	 * listener, not the activity.
	 */
	Context myApp = this;
	
	private EditText principleInput , monthlyDepositInput , periodInput , interestRateInput;
	
	private Spinner mCompoundingSpinner;
	private TextView firstPaymentDate ;
	
	/**
	 * Matched to the spinner by position, so the comma-separated compounding_list resource must
	 * list its entries in this same order; index 2 is Monthly.
	 */
	private String[] mCompoundingMethods = {"Daily" , "Weekly" , "Monthly" , "Quarterly" , "Semiannually" , "Annually" , "No Compound" };
	
	@Override
    protected void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
		ExpenseUtil2.setThemeActionBar1(this, true);
    	setContentView(R.layout.interest_calculator);
		ExpenseUtil2.setupInsets(this);
		setTitle((getIntent().getStringExtra("title")));
		// Keeps the keyboard closed when the screen opens, even though inputs are present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		fillInterestCalculor();
        GoogleAdViewUtil.getGoogleAdView(this);
	}
	
	private void fillInterestCalculor(){
		final LinearLayout result = (LinearLayout)findViewById(R.id.results);

		Button calc = (Button)findViewById ( R.id.calc ) ;
		Button reset = (Button)findViewById ( R.id.reset ) ;

		Button addValue = (Button)findViewById ( R.id.addValue ) ;
		Button addInterest = (Button)findViewById ( R.id.addInterest ) ;
		Button interestTable = (Button)findViewById ( R.id.interestTable ) ;

		Util.setButtonStyle(InterestCalculator.this, calc, -1);
		Util.setButtonStyle(InterestCalculator.this, reset, -1);

		Util.setButtonStyle(InterestCalculator.this, addValue, -1);
		Util.setButtonStyle(InterestCalculator.this, addInterest, -1);

		Util.setButtonStyle(InterestCalculator.this, interestTable, -1);

		principleInput = (EditText)findViewById(R.id.principleInput) ;
		monthlyDepositInput = (EditText)findViewById(R.id.monthlyDepositInput) ;
		periodInput  = (EditText)findViewById(R.id.periodInput) ;
		interestRateInput  = (EditText)findViewById(R.id.interestRateInput) ;
		
		// Only the two money fields get the shared Util.tw watcher; period and rate are left as
		// typed.
		principleInput.addTextChangedListener(Util.tw);
		monthlyDepositInput.addTextChangedListener(Util.tw);

		final TextView totalPrincipalResult = (TextView)findViewById(R.id.totalPrincipalResult) ;
		final TextView interestAmountResult = (TextView)findViewById(R.id.interestAmountResult) ;
		final TextView totalResult = (TextView)findViewById(R.id.totalResult) ;
		
		String[] items = getResources().getString(R.string.compounding_list).split(",");
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mCompoundingSpinner = (Spinner)findViewById (R.id.paymentSpinner);
        mCompoundingSpinner.setAdapter(adapter);
        // Position 2 maps to Monthly in mCompoundingMethods, which is also the case the calculate
        // handler computes before any override.
        mCompoundingSpinner.setSelection(2); //monthly default
        
	    firstPaymentDate = (TextView)findViewById ( R.id.firstPaymentDate );
	    // Defaults to today, formatted with the app-wide pattern so the picker and onDateSet can
	    // parse and write it back in the same format.
	    firstPaymentDate.setText(new SimpleDateFormat ( ExpenseManager.dateFormat , Locale.US ).format(new Date()));
	    
	    View.OnClickListener firstPaymentDatelistener = new View.OnClickListener() {
           public void onClick(View v) {
        		    Calendar cal = Calendar.getInstance();
        		    try {
						SimpleDateFormat sdf = new SimpleDateFormat ( ExpenseManager.dateFormat , Locale.US );
		        		// An empty field or a parse failure leaves the calendar at today, so the
		        		// picker then opens on the current date.
		        		if(!"".equals(firstPaymentDate.getText().toString()))
		        			cal.setTime(sdf.parse(firstPaymentDate.getText().toString()));
		        	} catch (Exception ex) {
				      ex.printStackTrace();
				    }
	        		DatePickerDialog firstPaymentDatePicker = new DatePickerDialog ( myApp , 
	            		new DatePickerDialog.OnDateSetListener() {
	            			public void onDateSet ( DatePicker view , int year , int monthOfYear , int dayOfMonth ) {
	            			
	            				String yr =  "" + year;
	                			// DatePicker months are zero-based, so index 2 becomes "03"; day
	                			// and month are zero-padded to match the yyyy-MM-dd pattern passed
	                			// to convertDateFormat.
	                			String m = (monthOfYear + 1) < 10 ? ("0" + (monthOfYear + 1)) : ("" + (monthOfYear + 1));
	                			String d = dayOfMonth < 10 ? ("0" + dayOfMonth) : ("" + dayOfMonth);
	                			String selectedDate =  yr + "-" + m + "-" + d;
	                			
	                			firstPaymentDate.setText(Util.convertDateFormat ( selectedDate , "yyyy-MM-dd", ExpenseManager.dateFormat ));
	            		    }   
	            		},  cal.get ( Calendar.YEAR ) , cal.get ( Calendar.MONTH ) , cal.get ( Calendar.DAY_OF_MONTH ) );
	        		firstPaymentDatePicker.getDatePicker().setFirstDayOfWeek(ExpenseManager.firstDayOfWeek);
	   			     firstPaymentDatePicker.show();
           		}
           	};
        
	   	firstPaymentDate.setOnClickListener(firstPaymentDatelistener);
	   	
        calc.setOnClickListener(new View.OnClickListener() {   
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(principleInput.getApplicationWindowToken(), 0);
				imm.hideSoftInputFromWindow(monthlyDepositInput.getApplicationWindowToken(), 0);
				imm.hideSoftInputFromWindow(periodInput.getApplicationWindowToken(), 0);
				imm.hideSoftInputFromWindow(interestRateInput.getApplicationWindowToken(), 0);
				// Results are shown before parsing, so a later exception leaves any previous
				// figures visible.
				result.setVisibility(View.VISIBLE);
				// Uses the English label at the spinner position rather than the displayed item
				// text, so the comparisons below do not depend on the resource strings.
				String compounding = mCompoundingMethods[mCompoundingSpinner.getSelectedItemPosition()];
				try{
					// P is the lump sum, m the monthly deposit, n the period in months and r the
					// annual rate in percent; n/12.0 converts months to years below.
					double P = Util.convertStrToDouble(principleInput.getText().toString());
					double m = Util.convertStrToDouble(monthlyDepositInput.getText().toString());
					double n = Util.convertStrToDouble(periodInput.getText().toString());
					double r = Util.convertStrToDouble(interestRateInput.getText().toString());
					// Monthly result, used when no later block matches: P=1000, r=12, n=12 gives
					// 1000*1.01^12 ≈ 1126.83.
					double total = P * Math.pow((1 + (r/12.0/100)), n);
					// Deposits are counted whole, so 12.5 months means 12 deposits.
					int ni = (int)n;
					total = total + calcInstalmentInterest(m,r,12,ni);
					
					double iPow = Math.pow((1 + r/12/100), 12);
					if ("Daily".equalsIgnoreCase(compounding)) {
						// Years times 365 gives the number of daily compounding periods, so n=6
						// compounds 182.5 times.
						total  = P * Math.pow((1 + (r/365.0/100)), n/12.0*365.0);
						total = total + calcInstalmentInterest(m,r,365,ni);					
						iPow = Math.pow((1 + r/365.0/100), 365);
					}
					if ("Weekly".equalsIgnoreCase(compounding)) {
						total  = P * Math.pow((1 + (r/52.0/100)), n/12.0*52.0);
						total = total + calcInstalmentInterest(m,r,52,ni);					
						iPow = Math.pow((1 + r/52.0/100), 52);
					}

					if ("Quarterly".equalsIgnoreCase(compounding)) {
						total  = P * Math.pow((1 + (r/4.0/100)), n/3.0);
						total = total + calcInstalmentInterest(m,r,4,ni);
						iPow = Math.pow((1 + r/4.0/100), 4);
					}
					
					if ("Semiannually".equalsIgnoreCase(compounding)) {
						total  = P * Math.pow((1 + (r/2.0/100)), n/6.0);
						total = total + calcInstalmentInterest(m,r,2,ni);
						iPow = Math.pow((1 + r/2.0/100), 2);
					}

					if ("Annually".equalsIgnoreCase(compounding)) {
						total  = P * Math.pow((1 + (r/100)), n/12.0);
						total = total + calcInstalmentInterest(m,r,1,ni);
						iPow = Math.pow((1 + r/100), 1);
					}
					
					if ("No Compound".equalsIgnoreCase(compounding)) {
						// Simple interest on the lump sum, and deposits are added at face value
						// with no interest of their own.
						total  = P * (1 + (n/12.0*r/100));
						total = total + m * n;
					}	
					
					total  = Util.Round(total);
					
					// Deposits are subtracted as m*n for No Compound because that is what was
					// added above; the other modes added only ni deposits.
					double interestAmount = total - P - m*("No Compound".equalsIgnoreCase(compounding) ? n : ni);
					interestAmount = Util.Round(interestAmount);

					// Total minus interest is the lump sum plus the deposits.
					totalPrincipalResult.setText(Util.toCurrency(total - interestAmount));
		            interestAmountResult.setText(Util.toCurrency(interestAmount));
		            totalResult.setText(Util.toCurrency(total));
				}catch(Exception e){}	
			}
        });
         
        reset.setOnClickListener(new View.OnClickListener() {   
			@Override
			public void onClick(View v) {					
				Util.reset(myApp);
			}
        });
	    
        interestTable.setOnClickListener(new View.OnClickListener() {   
			@Override
			public void onClick(View v) {
			
				Bundle bundle1 = new Bundle();
                // Sends the displayed spinner label plus the raw, unparsed input texts;
                // InterestTable must read these exact keys.
                bundle1.putString("Compounding", mCompoundingSpinner.getSelectedItem().toString());
                bundle1.putString("Principal Amount", principleInput.getText().toString());
                bundle1.putString("Monthly Deposit", monthlyDepositInput.getText().toString());
                bundle1.putString("Period", periodInput.getText().toString());
                bundle1.putString("Interest Rate", interestRateInput.getText().toString());
                bundle1.putString("firstPaymentDate", firstPaymentDate.getText().toString());
                				
				Intent intent = new Intent(myApp, InterestTable.class);	
				intent.putExtras(bundle1);	
				startActivity(intent);
			}
        });
        
        addInterest.setOnClickListener(new View.OnClickListener() {   
			@Override
			public void onClick(View v) 
			{
				String fromWhere = getIntent().getStringExtra("fromWhere");
				Intent intent1 = new Intent(myApp, ExpenseNewTransaction.class);
				// Strips the grouping commas from the formatted currency so the receiver gets a
				// plain number string.
				String amount = interestAmountResult.getText().toString().replaceAll(",","");
		    	Bundle bundle1 = new Bundle();
		    	bundle1.putString("fromWhere", fromWhere);			
				bundle1.putString("amount", amount);
			    bundle1.putString("account", getIntent().getStringExtra("account"));
			    bundle1.putString("category", "Income");
			    bundle1.putString("firstPaymentDate", firstPaymentDate.getText().toString());
			    
			    intent1.putExtras(bundle1);	
			    
			    // Opened from the tools screen, it starts a new transaction; otherwise the same
			    // extras go back to the caller as the activity result.
			    if ( "tools".equalsIgnoreCase (fromWhere) ) {
			    	startActivity ( intent1 );
	            } else {
                    setResult(RESULT_OK, intent1);
				    finish();      
                }
			}
        });
        
        addValue.setOnClickListener(new View.OnClickListener() {   
			@Override
			public void onClick(View v) 
			{
				String fromWhere = getIntent().getStringExtra("fromWhere");
				Intent intent1 = new Intent(myApp, ExpenseNewTransaction.class);
				// Same flow as addInterest, but passes the full total instead of only the
				// interest.
				String amount = totalResult.getText().toString().replaceAll(",","");
		    	Bundle bundle1 = new Bundle();
		    	bundle1.putString("fromWhere", fromWhere);			
				bundle1.putString("amount", amount);
			    bundle1.putString("account", getIntent().getStringExtra("account"));
			    bundle1.putString("category", "Income");
			    bundle1.putString("firstPaymentDate", firstPaymentDate.getText().toString());
			    
			    intent1.putExtras(bundle1);	
  
			    if ( "tools".equalsIgnoreCase (fromWhere) ) {
			    	startActivity ( intent1 );
	            } else {
                    setResult(RESULT_OK, intent1);
				    finish();      
                }
			}
        });
        
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()){
    	// The action bar's up arrow behaves exactly like the back button.
    	case android.R.id.home:
    		onBackPressed();
    		return true;    
    	}      
		return super.onOptionsItemSelected(item);
    }
    
    /**
     * Always assumes deposits are made monthly; the compounding frequency comes only from
     * periodUnitNumber.
     */
    public static double calcInstalmentInterest (double payment , double interestRate , int periodUnitNumber , int periodNumber) {
        return calcInstalmentInterest(payment, interestRate, periodUnitNumber, periodNumber, "Monthly");
    }

    // Future value of periodNumber deposits, each compounded over its remaining periods
    public static double calcInstalmentInterest (double payment , double interestRate , int periodUnitNumber , int periodNumber, String compounding) {
        double interest = 0.0;
        // The rate arrives as a percent, so 12 becomes 0.12.
        interestRate = interestRate/100;

        // Divisor is the number of deposits per year, picked by label or short code; an
        // unrecognised value keeps 12.
        double divisor = 12;
        if ("Daily".equalsIgnoreCase(compounding) || "1d".equalsIgnoreCase(compounding))
            divisor = 365;
        if ("Weekly".equalsIgnoreCase(compounding) || "7d".equalsIgnoreCase(compounding))
            divisor = 52;
        if ("Biweekly".equalsIgnoreCase(compounding) || "14d".equalsIgnoreCase(compounding))
            divisor = 26;
        if ("Semimonthly".equalsIgnoreCase(compounding) || "15d".equalsIgnoreCase(compounding))
            divisor = 24;

        if ("Monthly".equalsIgnoreCase(compounding) || "1m".equalsIgnoreCase(compounding))
            divisor = 12;
        if ("Quarterly".equalsIgnoreCase(compounding) || "3m".equalsIgnoreCase(compounding))
            divisor = 4;
        if ("Semiannually".equalsIgnoreCase(compounding) || "6m".equalsIgnoreCase(compounding))
            divisor = 2;
        if ("Annually".equalsIgnoreCase(compounding) || "12m".equalsIgnoreCase(compounding))
            divisor = 1;
        for (int j = 0; j < periodNumber; j++) {
            // Deposit j has periodNumber-j deposit intervals left; dividing by divisor turns that
            // into years, and multiplying by periodUnitNumber gives its compounding periods. For
            // payment 100, 12%, monthly, two deposits: 100*1.01^2 + 100*1.01 = 203.01, with the
            // deposits included.
            interest += payment * Math.pow((1 + interestRate / periodUnitNumber), periodUnitNumber * ((periodNumber - j) / divisor));
        }
        return interest;
    }
    /**
     * Deposit j earns simple interest on its remaining months, with the annual percent turned into
     * a monthly fraction. For payment 100, rate 12 and period 2: 102 + 101 = 203; zero or negative
     * periods return 0.
     */
    public static double calcInstalmentSimpleInterest (double payment , double interestRate , int period) {
        double interest = 0.0;

        interestRate = interestRate/100/12.0;//simple interest divide 12 when month

        for (int j = 0; j < period; j++) {
            interest += payment * (1 + interestRate * (period - j));
        }
        return interest;
    }
}
