/*
 * Works out a credit card payoff in one of two ways: from a balance, an annual rate and a monthly
 * payment it finds the number of months, or from a month count it finds the monthly payment. The
 * calculate handler reads the text fields, calls calcPayoff or calcLoan and shows the result text.
 * It also stores the rounded month count or the formatted payment in two fields. The pay balance
 * handler reads those fields to carry the last calculation's figures forward, then either opens
 * the repeating transaction screen or returns the figures to the caller. Both calculation methods
 * are static and touch no screen state.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CreditCardPayOffCalculator extends AppCompatActivity {

	/**
	 * Holds the activity as a Context so the anonymous listeners, where this means the listener
	 * itself, can start activities and run the reset.
	 */
	private Context myApp = this;

    /**
     * Whole months from the last payment-based calculation; it stays 0 until one has run.
     */
    int payoffMonth = 0;
    /**
     * Formatted payment from the last month-based calculation; it stays empty until one has run.
     */
    String monthlyPaymentString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ExpenseUtil2.setThemeActionBar1(this, true);
		setContentView(R.layout.credit_card_payoff_calculator);
        ExpenseUtil2.setupInsets(this);

        Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		this.setTitle(title);

        // Keeps the keyboard hidden when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		fillInterestCalculor();

        GoogleAdViewUtil.getGoogleAdView(this);
	}

	private void fillInterestCalculor() {
        final LinearLayout resultLayout = findViewById(R.id.results);
		Button calcBut = findViewById(R.id.calc);
		Button resetButton = findViewById(R.id.reset);
        Button payBalanceButton = findViewById(R.id.payBalance);

        Util.setButtonStyle(this, resetButton, -1);
        Util.setButtonStyle(this, calcBut, -1);
        Util.setButtonStyle(this, payBalanceButton, -1);

        final EditText balanceInput = findViewById(R.id.balanceInput);
        final EditText interestInput = findViewById(R.id.interestInput);
        final EditText paymentInput = findViewById(R.id.paymentInput);
        final EditText desiredMonthInput = findViewById(R.id.desiredMonthInput);
        balanceInput.addTextChangedListener(Util.tw);
        paymentInput.addTextChangedListener(Util.tw);
	
		// typing a payment clears the desired months, and the other way round
		paymentInput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					desiredMonthInput.setText("");							
				}
				return false;
			}			
		});

        desiredMonthInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    paymentInput.setText("");
                }
                return false;
            }			
        });

        final TextView result = findViewById(R.id.result);
        calcBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {				
                // Needs a balance and a rate, plus either a payment or a month count; if any of
                // these is missing, the click does nothing.
                if (!"".equals(balanceInput.getText().toString())
                        && !"".equals(interestInput.getText().toString())
                        && (!"".equals(paymentInput.getText().toString())
                        || !"".equals(desiredMonthInput.getText().toString()))) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // Each field may hold the focus, so the keyboard is hidden through every
                    // field's window token.
                    imm.hideSoftInputFromWindow(balanceInput.getApplicationWindowToken(), 0);
                    imm.hideSoftInputFromWindow(interestInput.getApplicationWindowToken(), 0);
                    imm.hideSoftInputFromWindow(paymentInput.getApplicationWindowToken(), 0);
                    imm.hideSoftInputFromWindow(desiredMonthInput.getApplicationWindowToken(), 0);
                    resultLayout.setVisibility(View.VISIBLE);

                    try {
                        double balance = Util.convertStrToDouble(balanceInput.getText().toString());
                        double interest = Util.convertStrToDouble(interestInput.getText().toString());

                        String resultStr = "";
                        // When both fields are filled, the payment field wins over the month
                        // field.
                        if (paymentInput.getText().toString() != null
                                && !"".equals(paymentInput.getText().toString())) {
                            double payment =
                                    Util.convertStrToDouble(paymentInput.getText().toString());
                            double months = calcPayoff(balance, interest, payment);
                            // Truncates to two decimals before rounding up. For example, 10.5363
                            // becomes 10.53 and then 11, while 10.004 becomes 10.00 and stays 10.
                            int oldPayoffMonth = (int)Math.ceil(Math.floor(months * 100d) / 100d);//only 2 decimals
                            resultStr = getResources()
                                    .getString(R.string.payoff_result_month)
                                    .replace("xx", "" + Util.toCurrency(months));
                            payoffMonth = oldPayoffMonth;
                            // A payment that cannot cover the monthly interest gives an infinite
                            // or NaN month count, and the error text replaces the result.
                            if (Double.isInfinite(months) || Double.isNaN(months)) {
                                resultStr = getResources().getString(
                                        R.string.payoff_result_error);
                            }
                        } else {
                            // A month count that is not a whole number throws here. The catch
                            // below shows the error text.
                            double months = Integer.parseInt(desiredMonthInput.getText().toString());
                            double payment = calcLoan(balance, interest, (int)months);
                            resultStr = getResources()
                                    .getString(R.string.payoff_result_payment)
                                    .replace("xx", Util.toCurrency(payment));

                            monthlyPaymentString = Util.toCurrency(payment);
                        }
                        result.setText(resultStr);
                    } catch (Exception e) {
                        result.setText(getResources().getString(R.string.alert_valid_number_msg));
                    }
                }
            }
        });

		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.reset(myApp);
			}			
		});

        payBalanceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String fromWhere = getIntent().getStringExtra("fromWhere");

                Intent intent = new Intent(myApp, ExpenseRepeatingTransaction.class);

                String paymentToPass = paymentInput.getText().toString();
                String monthToPass = desiredMonthInput.getText().toString();
                // Mirrors the calculate branch. With a payment typed, the month count comes from
                // payoffMonth; otherwise the payment comes from monthlyPaymentString with its
                // grouping commas removed.
                if (paymentInput.getText().toString() != null
                        && !"".equals(paymentInput.getText().toString())) {
                    monthToPass = "" + payoffMonth;
                } else {
                    paymentToPass = monthlyPaymentString.replaceAll(",", "");
                }

                Bundle b = new Bundle();
                b.putString("fromWhere", fromWhere);
                b.putString("monthlyPayment", paymentToPass);
                b.putString("month", monthToPass);
                b.putString("account", getIntent().getStringExtra("account"));
                intent.putExtras(b);

                // When opened from the tools screen, this starts a new repeating transaction; from
                // anywhere else it hands the values back as the result and closes.
                if ("tools".equalsIgnoreCase(fromWhere)) {
                    startActivity(intent);
                } else {
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
	}

    /**
     * Uses the amortized payment P·r·(1+r)^n/((1+r)^n−1), where r is the monthly rate, and rounds
     * to cents. For example, 1200 at 12% over 12 months gives r = 0.01 and a payment of about
     * 106.62.
     */
    public static double calcLoan(double principal, double annualRate, int months){
        double payment = 0.0d;
        double monthlyRate = annualRate / 100d / 12d;
        payment = (principal * monthlyRate * Math.pow(1d + monthlyRate, months))/(Math.pow(1d + monthlyRate, months) - 1d);
        // At 0% the formula divides zero by zero, so plain division replaces it: 1200 over 12
        // months gives 100.
        if (monthlyRate == 0.0d) {
            payment = principal / months;
        }
        payment = Math.round(payment * 100d) / 100d; //Only 2 digits.
        return payment;
    }

	/**
	 * Returns the fractional number of months needed to clear a balance, using
	 * -ln(1−B·r/P)/ln(1+r). For example, 1000 at 12% paying 100 gives 0.10536/0.00995, about 10.59
	 * months. If P is at most B·r, the log argument is zero or negative, and the result is
	 * infinite or NaN.
	 */
	public static double calcPayoff(double balance, double annualRate, double monthlyPayment) {
		double monthly_rate=0;
		double period=12;
		double num_payments = 0.0d;

        annualRate /= 100d; //convert to usable format
        monthly_rate=annualRate/period;
        num_payments=balance/monthlyPayment;
        // At 0% the log formula would divide by ln(1) = 0, so the month count is simply balance
        // over payment; a zero payment then gives infinity.
        if(monthly_rate==0)
            num_payments = balance/monthlyPayment;
        else
            num_payments=-Math.log(1-(balance*monthly_rate/monthlyPayment))/Math.log(1+monthly_rate);
        //-ln[1 −(balance)(monthly rate)/monthly payment]/ln(1+monthly rate)
        return num_payments;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Makes the action bar's up arrow act like the back button.
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
