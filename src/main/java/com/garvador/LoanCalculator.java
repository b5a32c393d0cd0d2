/*
 * Runs a loan and mortgage payment calculator screen. Inputs come from intent extras and a saved
 * PMI rate, and the calculate handler turns amount, rate, term and optional extra payment, tax,
 * insurance and PMI into figures shown on screen and collected into a text summary. calcLoan
 * supplies the base payment, and the calculate step stores monthlyPaymentWithExtra and totalMonth,
 * which the OK handler later forwards to the repeating-transaction screen, so OK reflects the
 * latest calculation. The Advanced button's caption doubles as the flag that decides whether tax,
 * insurance and PMI inputs count.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class LoanCalculator extends AppCompatActivity {
	EditText etLoanAmount;
	EditText etAnnualInterestRate;
	EditText etLoanYear;
	EditText etLoanMonth;
	/**
	 * Loan term in months from the latest calculation, shortened to the payoff month when an extra
	 * payment is entered; the OK handler sends it on.
	 */
	int totalMonth;
	Button btAdvanced;
	EditText extraPerMonth;
	EditText propertyPrice;
	EditText propertyTax;
	EditText insurance;
	EditText pmi;
	private String myBodyText;
	private Context myApp=this;
	/**
	 * Base monthly payment plus any extra payment, without tax, insurance or PMI; it stays 0.0
	 * until a calculation runs.
	 */
	double monthlyPaymentWithExtra;



	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtil2. setThemeActionBar1(this,true);
		// The view lookups in fillLoanCalculator need this layout in place first, so that call
		// must come after it.
		setContentView(R.layout.loan_calculator);
        ExpenseUtil2.setupInsets(this);
		setTitle(getIntent().getStringExtra("title"));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


		fillLoanCalculator();
        GoogleAdViewUtil.getGoogleAdView(this);
    }


	private void fillLoanCalculator(){
		etLoanAmount = (EditText)findViewById(R.id.loanAmount);
        etAnnualInterestRate = (EditText)findViewById(R.id.interestRate);
		etLoanYear = (EditText)findViewById(R.id.loanYear);
		etLoanMonth = (EditText)findViewById(R.id.loanMonth);
		// Amount, rate and months are pre-filled from the caller; the years field is not, so an
		// incoming term is expressed entirely in months.
		etLoanAmount.setText(getIntent().getStringExtra("loanAmount"));
		etAnnualInterestRate.setText(getIntent().getStringExtra("interestRate"));
		etLoanMonth.setText(getIntent().getStringExtra("months"));

		LinearLayout advancedLayout = (LinearLayout)findViewById(R.id.advancedLayout);

		Button calcButton = (Button) findViewById(R.id.calc);
		Button resetButton=(Button)findViewById(R.id.reset);
		btAdvanced = (Button)findViewById(R.id.advanced);
		Button okButton=(Button)findViewById(R.id.okButton);
		Button amortizationButton=(Button)findViewById(R.id.amortization);

		Util.setButtonStyle(this,calcButton,-1);
		Util.setButtonStyle(this,resetButton,-1);
		Util.setButtonStyle(this,okButton,-1);
		Util.setButtonStyle(this,amortizationButton,-1);
		final TextView tvMonthly = (TextView) findViewById(R.id.monthlyPayment);
		final TextView tvTotal = (TextView) findViewById(R.id.totalPayment);
        final TextView tvTotalInterest=(TextView)findViewById(R.id.totalInterest);
        final TextView tvAnnualPayment=(TextView)findViewById(R.id.annualPayment);
		final TextView tvMortgageConstant=(TextView)findViewById(R.id.mortgageConstant);
		final LinearLayout resultLayout = (LinearLayout) findViewById(R.id.loanResults);

        extraPerMonth=(EditText)findViewById(R.id.extraPerMonth);
        final TextView interestSaving = (TextView)findViewById(R.id.interestSaving);
        final TextView earlierBy=(TextView)findViewById(R.id.earlierBy);
		final LinearLayout extraLayout= (LinearLayout)findViewById(R.id.extraResults);

		propertyPrice=(EditText)findViewById(R.id.propertyPrice);
        propertyTax=(EditText)findViewById(R.id.propertyTax);
        insurance=(EditText)findViewById(R.id.insurance);
        pmi=(EditText)findViewById(R.id.pmi);

		// The PMI rate is remembered across visits: read here, and written back under the same key
		// after a calculation that applies PMI.
		SharedPreferences mySettings = this.getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
		pmi.setText(mySettings.getString("pmi",""));
		final TextView pmiMonthlyPayment = (TextView)findViewById(R.id.pmiMonthlyPayment);
       final TextView pmiMonthlyPaymentLabel = (TextView)findViewById(R.id.pmiMonthlyPaymentLabel);
       final TextView pmiMonthlyPaymentText = (TextView)findViewById(R.id.pmiMonthlyPaymentText);
        final TextView pmiAmountText = (TextView)findViewById(R.id.pmiAmount);
        final LinearLayout pmiMonthlyPaymentLayout=(LinearLayout)findViewById(R.id.pmiMonthlyPaymentLayout);
        // Util.tw is attached only to the amount and extra-payment fields.
        etLoanAmount.addTextChangedListener(Util.tw);
		extraPerMonth.addTextChangedListener(Util.tw);



		calcButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				try{
					double loanAmount = Util.convertStrToDouble(etLoanAmount.getText().toString());
					double annualInterestRate = Util.convertStrToDouble(etAnnualInterestRate.getText().toString());
					String year = etLoanYear.getText().toString();
					// Blank year or month fields count as zero; non-numeric text makes parseInt
					// throw, and the catch turns that into the invalid-number alert.
					if("".equals(year)){
						year="0";
					}
					String month = etLoanMonth.getText().toString();
					if("".equals(month)){
						month="0";
					}
					int loanMonth=Integer.parseInt(year)*12+Integer.parseInt(month);
					// A zero-month term leaves the results untouched, which also keeps calcLoan
					// from dividing by zero.
					if(loanMonth!=0){
					    totalMonth = loanMonth;
						double monthlyPayment;
						double totalPayment;
                        monthlyPayment = calcLoan(loanAmount, annualInterestRate, loanMonth);
						totalPayment =  calcLoan(loanAmount, annualInterestRate, loanMonth)*loanMonth;
						// At 0% calcLoan rounds amount/months to cents, so payment times months
						// can miss the principal (1000 over 3 months gives 333.33 × 3 = 999.99);
						// the total is set to the principal itself.
						if(annualInterestRate==0){
							totalPayment = loanAmount;
						}
						double totalInterest = totalPayment - loanAmount;

                        String amountYouSave="";
                        double monthInterest;
                        monthlyPaymentWithExtra=monthlyPayment;
						if(!"".equals(extraPerMonth.getText().toString())){


                            monthInterest = annualInterestRate/100/12;
                            monthlyPaymentWithExtra = monthlyPayment+Util.convertStrToDouble(extraPerMonth.getText().toString());
							// Months to clear principal P at monthly rate r paying M is n = -log(1
							// - rP/M)/log(1 + r), rounded up. Example: 100000 at 6% (r = 0.005)
							// costs 599.55 over 360 months; with 100 extra, M = 699.55 gives n ≈
							// 251.5, so 252 months, 108 earlier.
							totalMonth =(int) Math.round(Math.ceil(-Math.log10(1-monthInterest*loanAmount/monthlyPaymentWithExtra)/Math.log10(1+monthInterest)));
							// The total paid uses the fractional month count times the payment,
							// rounded to cents; in the example about 251.5 × 699.55 ≈ 175,937.
							double paidTotal=Math.round(-Math.log10(1-monthInterest*loanAmount/monthlyPaymentWithExtra)/Math.log10(1+monthInterest)*monthlyPaymentWithExtra*100)/(double)100;
							// At 0% the log formula divides by log10(1) = 0, so the count becomes
							// principal over payment rounded up and the total is the principal.
							if(annualInterestRate==0){
								totalMonth = (int) Math.round(Math.ceil(loanAmount/monthlyPaymentWithExtra));
								paidTotal=loanAmount;
							}
							// Savings compare the standard-term total with the early-payoff total;
							// afterwards the displayed totals switch to the extra-payment figures.
							amountYouSave= Util.toCurrency(totalPayment-paidTotal);
							interestSaving.setText(amountYouSave);
							earlierBy.setText(loanMonth-totalMonth+"");
							extraLayout.setVisibility(View.VISIBLE);
							totalInterest = paidTotal-loanAmount;
							totalPayment=paidTotal;

                        }else
							extraLayout.setVisibility(View.GONE);
						// Loan payment used to shrink the balance in the PMI simulation, taken
						// before tax and insurance are added so only principal and interest move
						// the balance.
						double aveExtraPayment=monthlyPayment;
						if(!"".equals(extraPerMonth.getText().toString().trim()))
							aveExtraPayment=monthlyPayment+Util.convertStrToDouble(extraPerMonth.getText().toString());
						// "Basic" on the toggle means the advanced panel is open, and tax,
						// insurance and PMI count only then. Annual tax and insurance are spread
						// over twelve months and added for the full original term, even when an
						// extra payment shortens the loan.
						if(!"".equals(propertyTax.getText().toString().trim())&&"Basic".equals(btAdvanced.getText().toString())){
                            double monthlyTax = Util.convertStrToDouble(propertyTax.getText().toString())/12;
							monthlyPayment=monthlyPayment+monthlyTax;
							totalPayment=totalPayment+monthlyTax*loanMonth;
						}
						if(!"".equals(insurance.getText().toString().trim())&&"Basic".equals(btAdvanced.getText().toString())){
                            double monthlyIns=Util.convertStrToDouble(insurance.getText().toString())/12;
							monthlyPayment=monthlyPayment+monthlyIns;
							totalPayment=totalPayment+monthlyIns*loanMonth;
						}

						double pmiPayment;
						double loanPmiPayment=0;
						int pmiTime=0;
						boolean addInsurance=false;
						// PMI additionally needs both a rate and a property price.
						if(!"".equals(pmi.getText().toString().trim())&&!"".equals(propertyPrice.getText().toString().trim())&&"Basic".equals(btAdvanced.getText().toString())){
                            double proCost=Util.convertStrToDouble(propertyPrice.getText().toString().trim());
                            double ltv = loanAmount/proCost;

                            // unless ltv>80% and loan<=property cost, no PMI
                            if(!(ltv>0.8&&loanAmount<=proCost)){
                                pmiMonthlyPaymentLayout.setVisibility(View.GONE);
                            } else {

                                addInsurance=true;
                                double pmiRate=Util.convertStrToDouble(pmi.getText().toString());
                                // The premium is the annual rate on the original loan amount, per
                                // month: 1% on 200000 gives 166.67, added to a payment that
                                // already includes tax and insurance.
                                pmiPayment=pmiRate/100*loanAmount/12;
                                loanPmiPayment=monthlyPayment+pmiPayment;
                                double loanRemain=loanAmount;
                                // count the months until the remaining loan drops to 80% of the property price
                                for(int i=1;i<loanMonth;i++){
                                    // Each simulated month, the payment minus that month's
                                    // interest on the current balance comes off the balance. When
                                    // the balance first reaches 80% at month i, pmiTime becomes i
                                    // - 1, the number of premiums the earlier passes added to the
                                    // total.
                                    loanRemain=loanRemain-(aveExtraPayment-loanRemain*annualInterestRate/100/12);
                                    ltv=loanRemain/proCost;
                                    if(ltv<=0.8){
                                        pmiTime=i-1;
                                        break;
                                    }
                                    totalPayment=totalPayment+pmiPayment;
                                }
                                pmiMonthlyPaymentLabel.setText("First " + pmiTime + " months: ");
                                pmiMonthlyPayment.setText(Util.toCurrency(loanPmiPayment));
                                pmiAmountText.setText(Util.toCurrency(pmiPayment));
                                pmiMonthlyPaymentText.setText("After " + pmiTime + " months");
                                if (!"".equals(Util.toCurrency(loanPmiPayment)))
                                    pmiMonthlyPaymentLayout.setVisibility(View.VISIBLE);
                                // commit writes synchronously, so the rate is stored before the
                                // handler returns.
                                SharedPreferences.Editor editor = mySettings.edit();
                                editor.putString("pmi", pmi.getText().toString());
                                editor.commit();
                            }
						}else
							pmiMonthlyPaymentLayout.setVisibility(View.GONE);

						tvMonthly.setText(Util.toCurrency(monthlyPayment));
						tvTotal.setText(Util.toCurrency(totalPayment));
                        tvTotalInterest.setText(Util.toCurrency(totalInterest));
                        // Annual payment and mortgage constant use the monthly figure with tax and
                        // insurance but without PMI; the constant is the yearly payment as a
                        // percent of the loan, e.g. 599.55 × 12 / 100000 = 7.19%.
                        double annualPayment=monthlyPayment*12;
                        tvAnnualPayment.setText(Util.toCurrency(annualPayment));
                        double mortgageConstant=100*monthlyPayment*12/loanAmount;
						tvMortgageConstant.setText(Util.toCurrency(mortgageConstant)+"%");
						resultLayout.setVisibility(View.VISIBLE);
                        // A plain-text summary of inputs and results is rebuilt from scratch on
                        // every calculation and kept in myBodyText rather than shown on screen.
                        myBodyText = "Loan Amount: "+etLoanAmount.getText().toString()+"\n";
						myBodyText = myBodyText + "Interest Rate: "+etAnnualInterestRate.getText().toString()
										+"% per year \n";
                        String year1 = etLoanYear.getText().toString();
                        String month1 = etLoanMonth.getText().toString();

						if("".equals(etLoanYear.getText().toString())){
                            year1="0";
                        }
						if("".equals(etLoanMonth.getText().toString())){
                            month1="0";
                        }
                        myBodyText = myBodyText + "Loan Term: "+year1+" years "
                                +month1+" months\n";
                        if(!"".equals(extraPerMonth.getText().toString())){
                            myBodyText=myBodyText + "Extra Payment Per Month: "+extraPerMonth.getText().toString()+ "\n";
                        }
                        if(!"".equals(propertyTax.getText().toString().trim())&&"Basic".equals(btAdvanced.getText().toString())){
                            myBodyText=myBodyText+"Property Tax: "+propertyTax.getText().toString()+" per year\n";
                        }
                        if(!"".equals(insurance.getText().toString().trim())){
                            myBodyText=myBodyText+"Insurance: "+insurance.getText().toString()+" per year\n";
                        }
                        if(addInsurance){
                            myBodyText=myBodyText+"PMI: "+pmi.getText().toString()+"% per year\n";
                            myBodyText=myBodyText+"Property Price: "+propertyPrice.getText().toString()+"\n";
                        }

						myBodyText=myBodyText+"\nYou will pay: \n\n";
						// When PMI applies, the summary lists the higher early payment first, then
						// the payment after PMI ends.
						if(addInsurance) {
							myBodyText = myBodyText + "First " + pmiTime + " months: "+Util.toCurrency(loanPmiPayment)+"\n";
                            myBodyText=myBodyText+"Monthly PMI: "+pmiAmountText.getText().toString()+"\n\n";

                            myBodyText=myBodyText+"After "+pmiTime+" months:\n";
                        }

                        myBodyText=myBodyText+"Monthly payment: "+Util.toCurrency(monthlyPayment)+"\n";
                        myBodyText=myBodyText+"Total payment: "+Util.toCurrency(totalPayment)+"\n";
                        myBodyText=myBodyText+"Total Interest: "+Util.toCurrency(totalInterest)+"\n";
                        myBodyText=myBodyText+"Annual Payment: "+tvAnnualPayment.getText().toString()+"\n";
                        myBodyText=myBodyText+"Mortgage Constant: "+tvMortgageConstant.getText().toString()+"\n\n";

                        // With an extra payment, a newline is put in front of the whole text and
                        // the savings section is appended.
                        if(!"".equals(extraPerMonth.getText().toString())){
							myBodyText="\n"+myBodyText+"With Additional Payment: \n";
							myBodyText=myBodyText+"Interest Saving: "+amountYouSave+"\n";
							myBodyText=myBodyText+"Payoff Earlier by: \n";
						}

					}
				}catch (NumberFormatException e){
					// The exception aborts the rest of the calculation, so results from an earlier
					// run stay on screen.
					showInvalidNumberAlert();
				}
			}
		});

		//advanced button clicked, toggle the advanced options
		btAdvanced.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Button bt = ((Button) v);
				// The caption is the only record of the panel state: "Advanced" means closed,
				// "Basic" means open, and the calculate and amortization handlers test for
				// "Basic".
				if ("Advanced".equalsIgnoreCase(bt.getText().toString())) {
					advancedLayout.setVisibility(View.VISIBLE);
					bt.setText("Basic");
				} else {

					advancedLayout.setVisibility(View.GONE);
					bt.setText("Advanced");
				}
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Util.reset(myApp);
			}
		});



		//click ok
		okButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// fromWhere is passed on so the next screen also knows where the flow started.
				String fromWhere = getIntent().getStringExtra("fromWhere");

				//go to expenseRepeatingTransaction screen.
				Intent i = new Intent(myApp,ExpenseRepeatingTransaction.class);
				// Sends the payment with any extra but without tax, insurance or PMI, plus the
				// possibly shortened term; commas from the currency format are stripped so the
				// receiver gets a plain number string. Before any calculation both are 0.
				String monthlyAmount = Util.toCurrency(monthlyPaymentWithExtra);
				String months = totalMonth+"";
                if(monthlyAmount!=null&&!"".equals(monthlyAmount))
				    monthlyAmount = monthlyAmount.replaceAll(",","");
				Bundle b=new Bundle();
				b.putString("fromWhere", fromWhere);
				b.putString("monthlyPayment", monthlyAmount );
				b.putString("month", months);
				b.putString("account", getIntent().getStringExtra("account"));
				i.putExtras(b);

				//not from tools, return the result to the caller
				if(!"tools".equalsIgnoreCase(fromWhere)){
					setResult(RESULT_OK,i);
					finish();
				}
				else //from tools, go the repeating transaction screen
					startActivity(i);
			}
		});

		//amortization button clicked
		amortizationButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					String years = etLoanYear.getText().toString();
					if("".equals(years)){
						years="0";
					}
					String months = etLoanMonth.getText().toString();
					if("".equals(months)){
						months="0";
					}
					int loanPeriods;
					try{
						// Same term rule as the calculate handler; non-numeric text shows the
						// alert and stops the handler.
						loanPeriods=Integer.parseInt(years)*12+Integer.parseInt(months);
					}catch (NumberFormatException e){
						showInvalidNumberAlert();
						return;
					}
					// The schedule opens only with a non-zero term and a non-empty amount and
					// rate; otherwise the tap does nothing.
					if(loanPeriods!=0&&!"".equals(etLoanAmount.getText().toString())
								&&!"".equals(etAnnualInterestRate.getText().toString())){
						Bundle b=new Bundle();
						b.putString("Loan Amount", etLoanAmount.getText().toString());
						b.putString("Interest Rate",etAnnualInterestRate.getText().toString());
						b.putInt("Loan Period", loanPeriods);
						if(!"".equals(extraPerMonth.getText().toString()))
							b.putString("Extra Monthly", extraPerMonth.getText().toString());
						b.putInt("Loan Period", loanPeriods);
						// Tax, insurance and PMI go along only while the advanced panel is open,
						// matching the calculate handler's rule.
						if(!"".equals(propertyTax.getText().toString().trim())&&"Basic".equals(btAdvanced.getText().toString())){
							b.putString("Property Tax", propertyTax.getText().toString().trim());
						}		
						if(!"".equals(insurance.getText().toString().trim())&&"Basic".equals(btAdvanced.getText().toString())){
							b.putString("Property Insurance", insurance.getText().toString().trim());
						}
						if(!"".equals(pmi.getText().toString().trim())&&!"".equals(propertyPrice.getText().toString().trim())&&"Basic".equals(btAdvanced.getText().toString())){
							b.putString("Property Price", propertyPrice.getText().toString().trim());
                            b.putString("PMI", pmi.getText().toString().trim());
						}
							
						Intent i = new Intent(myApp,AmortizationSchedule.class);
						i.putExtras(b);
						startActivity(i);
					}
				}
		});
		
}

	/**
	 * The dialog's Close button only dismisses it; the entered values stay as they are.
	 */
	private void showInvalidNumberAlert(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(myApp);
		alertDialog.setTitle("Attention").setMessage("Please enter a valid number!").
				setPositiveButton("Close",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}




/**
 * Returns the level monthly payment, rounded to cents, for a loan of amount at an annual percent
 * rate over month payments, using P·r·(1+r)^n / ((1+r)^n − 1). Example: 100000 at 6% for 360
 * months gives 599.55.
 */
public static double calcLoan(double amount, double annualInterestRate, int month) {
    // Obtain monthly interest rate
    double monthlyInterestRate = annualInterestRate / 100 / 12;

    // Compute monthly payment
    double monthlyPayment = 0;
    monthlyPayment = amount * monthlyInterestRate *
            Math.pow(1 + monthlyInterestRate, month) /
            (Math.pow(1 + monthlyInterestRate, month) - 1);
    // At a zero rate the formula is 0/0 (NaN), so the payment becomes an even split; month must be
    // non-zero, as the calculate handler ensures.
    if(monthlyInterestRate==0){
        monthlyPayment = amount /month;
    }
    // Callers multiplying this by the term work with the rounded figure, which is why the
    // zero-rate total is set to the principal directly.
    monthlyPayment = Math.round(monthlyPayment*100)/(double)100;


    return monthlyPayment;
}

	@Override

	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar home arrow acts like the back button.
		if (item.getItemId() == android.R.id.home) {
			// go back
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


}
