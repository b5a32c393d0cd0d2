/*
 * Shows daily expense bars for one account or all accounts. It builds the account clause without
 * income, collects a total per day into a sorted map, and draws keys against values as a bar
 * chart.
 */
package com.garvador;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.BarChart;

import java.util.Map;
import java.util.TreeMap;

/**
 * The date chart: one bar per day ("yyyy-MM-dd") with the day's expense in the "account" extra,
 * oldest first.
 */
public class ChartNewDate extends AppCompatActivity {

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
        // Income is filtered out, so the bars show spending only.
        String whereClause = ChartNewSummary.accountWhereClause(this, dbAdapter, account) + " and category!='Income'";
        // A TreeMap sorts its keys, and for "yyyy-MM-dd" strings text order is date order, so the
        // bars run oldest first.
        Map<String, Double> dailyAmount = new TreeMap<String, Double>();
        ChartNewMonthlyCompare.retrieveDailyAmount(dbAdapter, whereClause, dailyAmount, "expensed ASC",
                true, ChartNewSummary.isMultipleAccounts(account));

        // keySet and values iterate in the same key order, so the i-th label always matches the
        // i-th amount.
        ChartNewUtil.setBarChart((BarChart) findViewById(R.id.chart1),
                TextUtils.join(",", dailyAmount.keySet()), TextUtils.join(",", dailyAmount.values()),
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
