/*
 * Draws the localized chart names as a list and, when a name is tapped, starts the chart activity
 * that matches it, passing the tapped title and the account from the launching intent. onCreate
 * builds the label array from string resources and wraps each label in a map under key "text" for
 * the adapter. The click listener hands the tapped label to displayChart, which compares it with
 * the same resource strings to pick the target. Three labels are composed from several resources
 * and kept in fields so that displayChart can match them by equality. Which chart opens depends on
 * the label text, not on the list position.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartNewList extends AppCompatActivity {
    /**
     * The activity itself as a Context; it is the source of every chart intent and the object that
     * starts it.
     */
    Context myApp = this;
    /**
     * Replaced in onCreate by the "account" intent extra and forwarded unchanged in every chart
     * bundle; it is null when the launcher sent no such extra.
     */
    String account = "";

    /**
     * Assigned once in onCreate; displayChart matches against these exact strings, so they must be
     * filled before any click can arrive.
     */
    String weeklyMonthlyYearlyChart = "", balanceMonthEndChart = "", filterChart="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.listview);
        ExpenseUtil2.setupInsets(this);
        Intent myIntent = getIntent();
        setTitle(R.string.chart);

        // No default is applied here, so a missing extra leaves account null and null is forwarded
        // to the charts.
        this.account=myIntent.getStringExtra("account");

        Resources r = getResources();
        // Joins four resources into one label, for example weekly + "/" + monthly + "/" + yearly +
        // " " + chart, which yields the English text noted in displayChart.
        weeklyMonthlyYearlyChart=r.getString(R.string.weekly)+"/"+r.getString(R.string.monthly)+"/"+r.getString(R.string.yearly)+" "+r.getString(R.string.chart);
        balanceMonthEndChart=r.getString(R.string.balance_month_end)+" "+r.getString(R.string.chart);
        filterChart=r.getString(R.string.filter)+" "+r.getString(R.string.chart);

        // Array order is the display order; each entry must equal one of the strings displayChart
        // checks, or tapping it opens nothing.
        final String[] chartArray = new String[]{r.getString(R.string.category_chart),r.getString(R.string.monthly_compare_chart),r.getString(R.string.date_chart),
                r.getString(R.string.monthly_chart),r.getString(R.string.expense_category_chart),r.getString(R.string.income_category_chart),r.getString(R.string.monthly_expense_chart),r.getString(R.string.monthly_income_chart),r.getString(R.string.monthly_balance_chart),
                balanceMonthEndChart,r.getString(R.string.subcategory_chart),r.getString(R.string.my_chart),weeklyMonthlyYearlyChart,filterChart};
        // Each row is a single-entry map; the adapter binds the "text" key to R.id.text1 through
        // the from/to arrays below.
        List<Map<String, String>> colorList = new ArrayList<Map<String, String>>();
        for (int i = 0; i < chartArray.length; i++) {
            Map<String, String> rateItem = new HashMap<String, String>();
            rateItem.put("text", chartArray[i]);
            colorList.add(rateItem);
        }

        ListView listView = (ListView) findViewById(R.id.listview);

        ColorSimpleAdapter simpleAdpt = new ColorSimpleAdapter(this, colorList, R.layout.simple_list_item_color, new String[]{"text"}, new int[]{R.id.text1});
        listView.setAdapter(simpleAdpt);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                 // position indexes chartArray directly because the rows were added in array
                 // order.
                 displayChart(position, chartArray[position]);
            }
        });
    }

    /**
     * Uses independent if blocks rather than else-if, so every branch whose label equals the title
     * runs, and a title that matches none starts nothing; resource strings are re-read for each
     * comparison.
     */
    private void displayChart(final int position, final String title) {
        if (title.equals(getResources().getString(R.string.category_chart))) {
            Intent graphIntent = new Intent(myApp, ChartNewSummary.class);
            Bundle bundle1 = new Bundle();
            bundle1.putString("title", title);
            bundle1.putString("account", account);
            graphIntent.putExtras(bundle1);
            myApp.startActivity(graphIntent);
        }
        if (title.equals(getResources().getString(R.string.monthly_compare_chart))) {
            Intent graphIntent = new Intent(myApp, ChartNewMonthlyCompare.class);
            Bundle bundle1 = new Bundle();
            bundle1.putString("title", title);
            bundle1.putString("account", account);
            graphIntent.putExtras(bundle1);
            myApp.startActivity(graphIntent);
        }
        if (title.equals(getResources().getString(R.string.date_chart))) {
            Intent mIntent = new Intent(myApp, ChartNewDate.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("account", account);
            mIntent.putExtras(bundle);
            myApp.startActivity(mIntent);
        }
        if (title.equals(getResources().getString(R.string.monthly_chart))) {
            Intent mIntent = new Intent(myApp, ChartNewMonthly.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("account", account);
            mIntent.putExtras(bundle);
            myApp.startActivity(mIntent);
        }
        // The expense-category, income-category and subcategory labels all open ChartNewBar with
        // identical extras apart from the title string.
        if (title.equals(getResources().getString(R.string.expense_category_chart))) {
            Intent mIntent = new Intent(myApp, ChartNewBar.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("account", account);
            mIntent.putExtras(bundle);
            // startActivity on this activity is the same call as myApp.startActivity, since myApp
            // is this.
            startActivity(mIntent);
        }
        if (title.equals(getResources().getString(R.string.income_category_chart))) {
            Intent mIntent = new Intent(myApp, ChartNewBar.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("account", account);
            mIntent.putExtras(bundle);
            startActivity(mIntent);
        }
        if (title.equals(getResources().getString(R.string.subcategory_chart))) {
            Intent mIntent = new Intent(myApp, ChartNewBar.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("account", account);
            mIntent.putExtras(bundle);
            startActivity(mIntent);
        }
        if (title.equals(getResources().getString(R.string.my_chart))) {
            Intent mIntent = new Intent(myApp, ChartNewCustom.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("account", account);
            // Only this launch sends type "new" alongside the title and account.
            bundle.putString("type", "new");
            mIntent.putExtras(bundle);
            myApp.startActivity(mIntent);
        }
        if (title.equals(weeklyMonthlyYearlyChart)) { //"Weekly/Monthly/Yearly Chart"
            Intent mIntent = new Intent(myApp, ChartNewPeriod.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("account", account);
            mIntent.putExtras(bundle);
            myApp.startActivity(mIntent);
        }
        // Expense and income monthly charts share one activity and differ only in the "type"
        // extra, "expense" versus "income".
        if (title.equals(getResources().getString(R.string.monthly_expense_chart))) { //"Monthly Expense Chart"
            Intent mIntent = new Intent(myApp, ChartNewMonthlyExpenseIncomeBalance.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("account", account);
            bundle.putString("type", "expense");
            mIntent.putExtras(bundle);
            myApp.startActivity(mIntent);
        }
        if (title.equals(getResources().getString(R.string.monthly_income_chart))) { //"Monthly Income Chart"
            Intent mIntent = new Intent(myApp, ChartNewMonthlyExpenseIncomeBalance.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("type", "income");
            bundle.putString("account", account);
            mIntent.putExtras(bundle);
            myApp.startActivity(mIntent);
        }
        // The monthly balance, month-end balance and filter charts each send type "balance" but
        // open different activities.
        if (title.equals(getResources().getString(R.string.monthly_balance_chart))) { //"Monthly Balance Chart"
            Intent mIntent = new Intent(myApp, ChartNewMonthlyBalance.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("type", "balance");
            bundle.putString("account", account);
            mIntent.putExtras(bundle);
            myApp.startActivity(mIntent);
        }

        if (title.equals(balanceMonthEndChart)) { //"Balance Month End Chart"
            Intent mIntent = new Intent(myApp, ChartNewMonthlyEndBalance.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("type", "balance");
            bundle.putString("account", account);
            mIntent.putExtras(bundle);
            myApp.startActivity(mIntent);
        }

        if (title.equals(filterChart)) { //"Filter Chart"
            Intent mIntent = new Intent(myApp, ChartNewFilter.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("type", "balance");
            bundle.putString("account", account);
            mIntent.putExtras(bundle);
            myApp.startActivity(mIntent);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action-bar home item is handled, as back navigation, and the call still falls
        // through to the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
