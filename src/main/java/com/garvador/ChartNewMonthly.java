/*
 * Shows one bar per month of spending for an account or all accounts. The monthly rows come from
 * ExpenseUtil2 in ascending order, are flattened into label and amount lists, and are drawn as red
 * bars.
 */
package com.garvador;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.BarChart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The monthly chart: one bar per month period ("yyyy-MM") with its expense in the "account" extra,
 * oldest first.
 */
public class ChartNewMonthly extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.chart_new_vbar_pie);
        ExpenseUtil2.setupInsets(this);
        setTitle(getIntent().getStringExtra("title"));

        String account = getIntent().getStringExtra("account");
        ((TextView) findViewById(R.id.title)).setText(account);
        ExpenseDbAdapter dbAdapter = new ExpenseDbAdapter(this);
        List<Map<String, Object>> months = new ArrayList<Map<String, Object>>();
        // Unlike the date chart, no income filter is added here; the rows are read by their "date"
        // and "expense" keys below.
        ExpenseUtil2.retrieveMonthlyActivities(dbAdapter, ChartNewSummary.accountWhereClause(this, dbAdapter, account),
                months, "expensed ASC", ChartNewSummary.isMultipleAccounts(account));
        dbAdapter.close();

        // chartData strips commas, brackets and minus signs, so an expense shown as "(1,200.00)"
        // plots as 1200.00.
        String[] chartData = ChartNewSummary.chartData(months, "date", "expense");
        ChartNewUtil.setBarChart((BarChart) findViewById(R.id.chart1), chartData[0], chartData[1],
                ChartNewSummary.textColor(this), Constants.RED, true, null);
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
