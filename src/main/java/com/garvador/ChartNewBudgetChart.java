/*
 * Charts how one budget or saving has built up. It reads the matching transactions in date order
 * and keeps a running signed total. It folds the rows into one bar per day, each holding the total
 * reached by that day's last row. The chart is built in code with a limit line at the target
 * amount and becomes the whole content view.
 */
package com.garvador;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The chart of one budget or saving (extra "fromWhere" "Savings"): for each day with transactions
 * matching extra "whereClause", the running total spent (saved: income less expense) up to that
 * day, against a line at extra "amount". Extra "title" names the row.
 */
public class ChartNewBudgetChart extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setTitle(getIntent().getStringExtra("title"));
        boolean savings = "Savings".equals(getIntent().getStringExtra("fromWhere"));

        List<String> days = new ArrayList<String>();
        List<BarEntry> totals = new ArrayList<BarEntry>();
        double total = 0;
        ExpenseDbAdapter db = new ExpenseDbAdapter(this);
        db.open();
        // Ascending order makes the total run forward in time and keeps each day's rows together,
        // which the day check below relies on.
        Cursor c = db.fetchExpense(getIntent().getStringExtra("whereClause"), "expensed ASC");
        while (c.moveToNext()) {
            double amount = ExpenseUtil.calcTotal(0, c.getString(c.getColumnIndex("amount")));
            boolean income = "Income".equals(c.getString(c.getColumnIndex("category")));
            // A row adds when its income flag equals the savings flag, and subtracts otherwise.
            // For a saving, income 100 then expense 30 gives 70; for a budget, expenses add and
            // income subtracts.
            total += income == savings ? amount : -amount;
            String day = ExpenseUtil.covertDateLongToStr(c.getLong(c.getColumnIndex("expensed")), ExpenseManager.dateFormat);
            // A new bar is opened only when the day differs from the last one. The placeholder is
            // then overwritten after every row, so two rows of 5 and 7 on one day leave a single
            // bar of 12 (plus any earlier total).
            if (days.isEmpty() || !day.equals(days.get(days.size() - 1))) {
                days.add(day);
                // The x index is the day's position in days, which BarData uses as the matching
                // label.
                totals.add(new BarEntry(0, days.size() - 1));
            }
            totals.set(days.size() - 1, new BarEntry((float) total, days.size() - 1));
        }
        c.close();
        db.close();

        BarChart chart = new BarChart(this);
        chart.getAxisLeft().addLimitLine(new LimitLine((float) Util.convertStrToDouble(getIntent().getStringExtra("amount")),
                getString(savings ? R.string.savings : R.string.budget)));
        List<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(new BarDataSet(totals, getIntent().getStringExtra("title")));
        chart.setData(new BarData(days, dataSets));
        // The chart is created in code and set as the content view, so setupInsets runs only after
        // it is in place.
        setContentView(chart);
        ExpenseUtil2.setupInsets(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
