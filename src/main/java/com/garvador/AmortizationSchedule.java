package com.garvador;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Amortization schedule of the loan LoanCalculator was given: one row per month with the payment,
 * its principal and interest parts and the balance left. Extra payments shorten the loan; property
 * tax, insurance and PMI (while the balance is above 80% of the property price) are added to the
 * payment.
 */
public class AmortizationSchedule extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.amortization_list_loan);
        ExpenseUtil2.setupInsets(this);
        setTitle(R.string.amortization_schedule);

        Bundle extras = getIntent().getExtras();
        double loanAmount = Util.convertStrToDouble(extras.getString("Loan Amount"));
        double annualInterestRate = Util.convertStrToDouble(extras.getString("Interest Rate"));
        int loanPeriod = extras.getInt("Loan Period");
        double extraMonthly = Util.convertStrToDouble(extras.getString("Extra Monthly"));
        double monthlyTaxInsurance = (Util.convertStrToDouble(extras.getString("Property Tax"))
                + Util.convertStrToDouble(extras.getString("Property Insurance"))) / 12;
        double propertyPrice = Util.convertStrToDouble(extras.getString("Property Price"));
        double monthlyPmi = 0;
        // As in LoanCalculator: PMI only when the loan is above 80% of the price and not above it.
        if (propertyPrice > 0 && loanAmount / propertyPrice > 0.8 && loanAmount <= propertyPrice) {
            monthlyPmi = Util.convertStrToDouble(extras.getString("PMI")) / 100 * loanAmount / 12;
        }

        double monthlyInterestRate = annualInterestRate / 100 / 12;
        double monthlyPayment = LoanCalculator.calcLoan(loanAmount, annualInterestRate, loanPeriod) + extraMonthly;

        List<Map<String, String>> schedule = new ArrayList<Map<String, String>>();
        double balance = loanAmount;
        double totalInterest = 0;
        double totalPayment = 0;
        for (int month = 1; month <= loanPeriod && balance > 0.005; month++) {
            double interest = Math.round(balance * monthlyInterestRate * 100) / 100d;
            double principal = monthlyPayment - interest;
            // The last month pays off what is left, whatever the rounding of the payment left over.
            if (principal > balance || month == loanPeriod) {
                principal = balance;
            }
            double payment = principal + interest + monthlyTaxInsurance;
            if (balance > 0.8 * propertyPrice) {
                payment += monthlyPmi;
            }
            balance = Math.round((balance - principal) * 100) / 100d;
            totalInterest += interest;
            totalPayment += payment;
            Map<String, String> row = new HashMap<String, String>();
            row.put("no", "" + month);
            row.put("amount", Util.toCurrency(payment));
            row.put("interest", Util.toCurrency(interest));
            row.put("principal", Util.toCurrency(principal));
            row.put("balance", Util.toCurrency(balance));
            schedule.add(row);
        }

        ListView listView = findViewById(R.id.listview);
        int[] columns = {R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5};
        addTitleRow(listView, R.layout.amortization_list_row, columns, true, "No.", "Payment", "Interest",
                "Principal", "Balance");
        addTitleRow(listView, R.layout.amortization_list_row, columns, false, "Total", Util.toCurrency(totalPayment),
                Util.toCurrency(totalInterest), Util.toCurrency(loanAmount), "");
        listView.setAdapter(new ColorAlternatvieAdapter(this, schedule, R.layout.amortization_list_row,
                new String[]{"no", "amount", "interest", "principal", "balance"}, columns, null));
    }

    /** Adds a bold row of the list's row layout, texts in its columns, above (header) or below the list. */
    static void addTitleRow(ListView listView, int rowLayout, int[] columns, boolean header, String... texts) {
        View row = LayoutInflater.from(listView.getContext()).inflate(rowLayout, listView, false);
        for (int i = 0; i < columns.length; i++) {
            TextView column = row.findViewById(columns[i]);
            column.setText(texts[i]);
            column.setTypeface(Typeface.DEFAULT_BOLD);
        }
        if (header) {
            listView.addHeaderView(row, null, false);
        } else {
            listView.addFooterView(row, null, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
