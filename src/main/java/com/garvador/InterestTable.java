package com.garvador;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Interest table of a deposit: one row per deposit with its date, the amount deposited, the
 * interest earned over that period and the balance. The screen shows the table for the figures
 * InterestCalculator passes; fixed deposits use getInterestTable directly.
 */
public class InterestTable extends AppCompatActivity {

    private static final String[] COMPOUNDING_METHODS = {"Daily", "Weekly", "Monthly", "Quarterly", "Semiannually", "Annually", "No Compound"};
    /** Compounding periods a year, in the order of COMPOUNDING_METHODS ("No Compound" unused). */
    private static final double[] COMPOUNDING_PERIODS = {365, 52, 12, 4, 2, 1, 1};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.interest_table);
        ExpenseUtil2.setupInsets(this);
        setTitle(R.string.interest_table);

        Bundle extras = getIntent().getExtras();
        // The compounding comes as the spinner's displayed label: its position in that list
        // gives the method.
        String[] labels = getResources().getString(R.string.compounding_list).split(",");
        String compounding = "Monthly";
        for (int i = 0; i < labels.length && i < COMPOUNDING_METHODS.length; i++) {
            if (labels[i].equals(extras.getString("Compounding"))) {
                compounding = COMPOUNDING_METHODS[i];
            }
        }
        Map<String, String> totals = new HashMap<String, String>();
        ArrayList<Map<String, String>> table = getInterestTable(
                Util.convertStrToDouble(extras.getString("Principal Amount")),
                Util.convertStrToDouble(extras.getString("Monthly Deposit")),
                Util.convertStrToDouble(extras.getString("Interest Rate")),
                (int) Util.convertStrToDouble(extras.getString("Period")),
                compounding, "1m", extras.getString("firstPaymentDate"), totals);

        ListView listView = findViewById(R.id.listview);
        int[] columns = {R.id.text1, R.id.text2, R.id.text3, R.id.text4};
        AmortizationSchedule.addTitleRow(listView, R.layout.interest_row, columns, true, "Date", "Deposit",
                "Interest", "Balance");
        AmortizationSchedule.addTitleRow(listView, R.layout.interest_row, columns, false, "Total",
                totals.get("totalDeposit"), totals.get("totalInterest"), totals.get("totalBalance"));
        listView.setAdapter(new ColorAlternatvieAdapter(this, table, R.layout.interest_row,
                new String[]{"no", "amount", "monthly interest", "balance"}, columns, null));
    }

    /**
     * One row per deposit, as InterestCalculator computes the total: the initial amount and each
     * deposit are made at the start of their period, and the balance grows by the compounding
     * over each deposit period. "No Compound" earns simple interest on the initial amount only.
     * Rows: "no" (the deposit date in ExpenseManager.dateFormat), "amount" and "monthly interest"
     * (plain numbers with 2 decimals), "balance". When totals is given it gets "totalDeposit",
     * "totalInterest" and "totalBalance".
     */
    public static ArrayList<Map<String, String>> getInterestTable(double initialAmount, double depositAmount,
            double annualRatePct, int numberOfDeposits, String compounding, String depositFrequency,
            String firstDepositDate, Map<String, String> totals) {
        double rate = annualRatePct / 100;
        double depositsPerYear = depositsPerYear(depositFrequency);
        double compoundsPerYear = 12;
        for (int i = 0; i < COMPOUNDING_PERIODS.length; i++) {
            if (COMPOUNDING_METHODS[i].equalsIgnoreCase(compounding)) {
                compoundsPerYear = COMPOUNDING_PERIODS[i];
            }
        }
        boolean simple = "No Compound".equalsIgnoreCase(compounding);
        double growth = Math.pow(1 + rate / compoundsPerYear, compoundsPerYear / depositsPerYear) - 1;

        ArrayList<Map<String, String>> table = new ArrayList<Map<String, String>>();
        double balance = 0;
        double totalDeposit = 0;
        double totalInterest = 0;
        for (int i = 0; i < numberOfDeposits; i++) {
            double deposit = i == 0 ? initialAmount + depositAmount : depositAmount;
            balance += deposit;
            double interest = simple ? initialAmount * rate / depositsPerYear : balance * growth;
            balance += interest;
            totalDeposit += deposit;
            totalInterest += interest;
            Map<String, String> row = new HashMap<String, String>();
            row.put("no", ExpenseUtil.calculateNextExpenseDate(firstDepositDate, depositFrequency, "" + i));
            row.put("amount", String.format(Locale.US, "%.2f", deposit));
            row.put("monthly interest", String.format(Locale.US, "%.2f", interest));
            row.put("balance", Util.toCurrency(balance));
            table.add(row);
        }
        if (totals != null) {
            totals.put("totalDeposit", Util.toCurrency(totalDeposit));
            totals.put("totalInterest", Util.toCurrency(totalInterest));
            totals.put("totalBalance", Util.toCurrency(totalDeposit + totalInterest));
        }
        return table;
    }

    /** Deposits a year for an ExpenseConstants frequency code; anything else counts as monthly. */
    private static double depositsPerYear(String frequency) {
        String[] codes = {"1d", "7d", "14d", "1/2m", "1m", "2m", "3m", "6m", "12m"};
        double[] perYear = {365, 52, 26, 24, 12, 6, 4, 2, 1};
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equalsIgnoreCase(frequency)) {
                return perYear[i];
            }
        }
        return 12;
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
