/*
 * Draws horizontal bars of grouped totals. The chart title decides the grouping and whether rows
 * are income. A where clause is either taken from the caller or rebuilt from the account. The rows
 * are grouped and summed through ChartNewSummary, then sorted, flattened into comma lists and
 * drawn by ChartNewUtil.
 */
package com.garvador;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.HorizontalBarChart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Horizontal bars of the totals by expense category, by income subcategory or by subcategory, as
 * the "title" extra names, for the "account" extra. A "whereClause" extra (a chart's tapped
 * category) replaces the account's rows for the subcategory chart.
 */
public class ChartNewBar extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.chart_new_custom);
        ExpenseUtil2.setupInsets(this);
        String title = getIntent().getStringExtra("title");
        setTitle(title);

        String account = getIntent().getStringExtra("account");
        String whereClause = getIntent().getStringExtra("whereClause");
        String category = getIntent().getStringExtra("category");
        ((TextView) findViewById(R.id.title)).setText(category == null ? account : category);

        ExpenseDbAdapter dbAdapter = new ExpenseDbAdapter(this);
        // The title is compared to string resources, so a caller must pass one of those exact
        // texts; any other title falls through to expense categories.
        boolean isIncome = getString(R.string.income_category_chart).equals(title);
        String type = "category";
        if (isIncome) {
            type = "Income";
        } else if (getString(R.string.subcategory_chart).equals(title)) {
            type = "subcategory";
            // For the subcategory chart, income is judged from the tapped category's clause. A
            // clause containing "category='Income'" gives green income bars.
            isIncome = whereClause != null && whereClause.contains("category='Income'");
        }
        // A passed clause is kept only for the subcategory chart; the category and income charts
        // always rebuild it from the account plus an income filter.
        if (whereClause == null || !"subcategory".equals(type)) {
            whereClause = ChartNewSummary.accountWhereClause(this, dbAdapter, account)
                    + (isIncome ? " and category='Income'" : " and category!='Income'");
        }
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        ChartNewSummary.retrieveExpenseIncomeItem(dbAdapter, whereClause, items, type,
                "expensed DESC", ChartNewSummary.isMultipleAccounts(account));
        dbAdapter.close();

        String[] chartData = ChartNewSummary.chartData(ChartNewUtil.sortMyData(items, isIncome, "name", true),
                "name", "amount");
        // Green bars for income, red for expense.
        ChartNewUtil.setHorizontalBarChart((HorizontalBarChart) findViewById(R.id.chart1), chartData[0],
                chartData[1], ChartNewSummary.textColor(this), isIncome ? Constants.GREEN : Constants.RED, null);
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
