/*
 * Builds and shows an amortization schedule for one loan from the intent extras that the loan
 * list's amortization menu item sends. fillScheduleData turns the annual rate into a rate per
 * payment period, then steps through the payments: each row holds the due date, payment, interest,
 * principal and remaining balance, and the date moves forward by the payment frequency. The rows
 * are bound to a five-column list, and the home button returns to the previous screen.
 */
package com.garvador;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extras read: loan (comma-separated, second field balance, third annual percent rate), amount,
 * period, frequency and firstExpenseDateLong.
 */
public class ExpenseRepeatingLoanAmortization extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.amortization_list_loan);
        ExpenseUtil2.setupInsets(this);

        // The schedule is computed once when the screen is created.
        List<Map<String, Object>> data = fillScheduleData();
        ListView lv = findViewById(R.id.listview);
        ColorAlternatvieAdapter adapter = new ColorAlternatvieAdapter(
                this, data, R.layout.amortization_list_row,
                new String[]{"no", "amount", "interest", "principal", "balance"},
                new int[]{R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5});
        lv.setAdapter(adapter);
    }

    private List<Map<String, Object>> fillScheduleData() {
        // A null loan extra or one with fewer than three comma-separated fields throws here or
        // below.
        String loan= getIntent().getStringExtra("loan");
        String[] loan1 = loan.split(",");
        String amount = getIntent().getStringExtra("amount");
        String period = getIntent().getStringExtra("period");
        int period1 = Util.convertStrToInt(period);
        String frequency1= getIntent().getStringExtra("frequency");
        String firstExpenseDateLong= getIntent().getStringExtra("firstExpenseDateLong");

        Calendar calendar1 = Calendar.getInstance();
        // The start date arrives as a string of epoch milliseconds.
        calendar1.setTimeInMillis(Long.valueOf(firstExpenseDateLong));

        double balance = Util.convertStrToDouble(Util.strUtil(loan1[1]));
        // The percent is turned into a fraction; e.g. 12 becomes 0.12, and each frequency branch
        // below then converts it to a rate per period.
        double rate = Util.convertStrToDouble(Util.strUtil(loan1[2])) / 100.0;
        // Each branch treats rate/12 as a monthly rate and compounds it over one period; e.g. at
        // 12% monthly gives 0.01, quarterly gives 1.01^3-1 = 0.030301.
        if ("1d".equalsIgnoreCase( frequency1 )) {
            rate = ((Math.pow((1+ rate / 12.0), (double) 12 / (double) 365) - 1) * (double) 365) / (double) 365;
        }
        if ("7d".equalsIgnoreCase( frequency1 )) {
            rate = ((Math.pow((1+ rate / 12.0), (double) 12 / (double) 52) - 1) * (double) 52) / (double) 52;
        }
        if ("14d".equalsIgnoreCase( frequency1 )) {
            rate = ((Math.pow((1+ rate / 12.0), (double) 12 / (double) 26) - 1) * (double) 26) / (double) 26;
        }
        if ("28d".equalsIgnoreCase( frequency1 )) {
            rate = ((Math.pow((1+ rate / 12.0), (double) 12 / (double) 13) - 1) * (double) 13) / (double) 13;
        }
        if ("1/2m".equalsIgnoreCase( frequency1 )) {
            // Half-monthly uses the square root of the monthly factor, e.g. 1.01^0.5-1 is about
            // 0.004988 at 12%.
            rate = ((Math.pow((1+ rate / 12.0), (double) 1 /   (double)2) - 1) * (double) 24) / (double) 24;
        }
        if ("1m".equalsIgnoreCase( frequency1 )) {
            rate = ((Math.pow((1+ rate / 12.0), 1) - 1) * (double)12) / (double) 12;
        }
        if ("2m".equalsIgnoreCase( frequency1 )) {
            rate = ((Math.pow((1+ rate / 12.0), 2) - 1) * (double)6) / (double) 6;
        }
        if ("3m".equalsIgnoreCase( frequency1 )) {
            rate = ((Math.pow((1+ rate / 12.0), 3) - 1) * (double)4) / (double) 4;
        }
        if ("6m".equalsIgnoreCase( frequency1 )) {
            rate = ((Math.pow((1+ rate / 12.0), 6) - 1) * (double)2) / (double) 2;
        }
        if ("12m".equalsIgnoreCase( frequency1 )) {
            rate = ((Math.pow((1+ rate / 12.0), 12) - 1) * (double)1) / (double) 1;
        }

        // The scheduled payment per period; it stays fixed until the payoff amount drops below it.
        double payment = Util.convertStrToDouble(Util.strUtil(amount));
        double interest = 0;
        double principle = 0;

        List<Map<String, Object>> scheduleList = new ArrayList<Map<String, Object>>();
        for(int i=1; i<= period1; i++) {
            Map<String, Object> scheduleRow = new HashMap<String, Object>();
            // Holds the previous row's payment, which starts as the scheduled amount.
            double lastPayment = payment;

            //date
            String expenseDate = ExpenseUtil.covertDateLongToStr(calendar1.getTimeInMillis(), ExpenseManager.dateFormat);
            scheduleRow.put("no", ""+ expenseDate );

            //payment
            payment = (balance * rate ) + balance;
            // Pays the smaller of the previous payment and the full payoff (balance plus
            // interest); e.g. balance 100, rate 0.01, amount 30 pays 30 with interest 1, principal
            // 29, balance 71, and a final balance of 10.30 pays 10.40 and clears it.
            if (!(lastPayment > payment))
                payment = lastPayment; //last payment
            scheduleRow.put("amount", Util.toCurrency(payment));

            //interest
            interest = balance * rate;
            scheduleRow.put("interest", Util.toCurrency(interest));

            //principle
            principle = payment - interest;
            scheduleRow.put("principal", Util.toCurrency(principle));

            //balance
            balance = balance - principle;
            // The last allowed period or any overpayment shows a zero balance.
            balance = (i==period1 ||  balance<=0) ? 0 : balance;
            scheduleRow.put("balance", Util.toCurrency(balance));

            scheduleList.add(scheduleRow);

            //new date calculated from new frequency
            if (Math.round(balance)<=0) break;
            // Stops the schedule once the balance rounds to zero, so a loan paid off early has
            // fewer rows than period; otherwise the date advances by the frequency.
            if ("1d".equalsIgnoreCase( frequency1 ))
                calendar1.add(java.util.Calendar.DAY_OF_YEAR, 1);
            if ("7d".equalsIgnoreCase( frequency1 ))
                calendar1.add(java.util.Calendar.DAY_OF_YEAR, 7);
            if ("14d".equalsIgnoreCase( frequency1 ))
                calendar1.add(java.util.Calendar.DAY_OF_YEAR, 14);
            if ("28d".equalsIgnoreCase( frequency1 ))
                calendar1.add(java.util.Calendar.DAY_OF_YEAR, 28);
            // Half-monthly dates move from the 1st to the 16th, and from any other day to the 1st
            // of the next month.
            if ("1/2m".equalsIgnoreCase( frequency1 ) ) {
                if (calendar1.get(Calendar.DAY_OF_MONTH)==1)
                    calendar1.add(java.util.Calendar.DAY_OF_YEAR, 15);
                else {
                    calendar1.add(java.util.Calendar.MONTH, 1);
                    calendar1.set(Calendar.DAY_OF_MONTH, 1);
                }
            }
            if ("1m".equalsIgnoreCase( frequency1 ))
                calendar1.add(java.util.Calendar.MONTH, 1);
            if ("2m".equalsIgnoreCase( frequency1 ))
                calendar1.add(java.util.Calendar.MONTH, 2);
            if ("3m".equalsIgnoreCase( frequency1 ))
                calendar1.add(java.util.Calendar.MONTH, 3);
            if ("6m".equalsIgnoreCase( frequency1 ))
                calendar1.add(java.util.Calendar.MONTH, 6);
            if ("12m".equalsIgnoreCase( frequency1 ))
                calendar1.add(java.util.Calendar.MONTH, 12);

        }
        return scheduleList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar home button behaves like the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
