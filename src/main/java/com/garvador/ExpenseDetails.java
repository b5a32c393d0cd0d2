/*
 * Reads the account, type and period from the intent extras and builds a SQL where clause from
 * them. Tabs 0 to 2 query one figure per day, while tabs 3 and 4 take per-month or per-year rows
 * from the activity helpers. The rows fill the list, and their labels, amounts and total are
 * packed into the chart intent that the menu item starts.
 */
package com.garvador;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The breakdown behind a home page figure: the balance (typeId 0), income (1) or expense (2) of the
 * account for today (tabId 0), this week (1) and this month (2) day by day, for the year to date (3)
 * month by month, and up to the end of this month (4) year by year. Its Chart item draws the same
 * figures in ChartNewDetailsChart.
 */
public class ExpenseDetails extends AppCompatActivity {
    /**
     * Menu item id that onOptionsItemSelected matches to start the chart.
     */
    private static final int CHART_ID = 1;
    /**
     * Built at the end of onCreate, which always runs before the options menu can be used.
     */
    private Intent chart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        ListView listView = new ListView(this);
        listView.setId(android.R.id.list);
        setContentView(listView);
        ExpenseUtil2.setupInsets(this);

        String account = getIntent().getStringExtra("account");
        int typeId = getIntent().getIntExtra("typeId", 0);
        int tabId = getIntent().getIntExtra("tabId", 0);
        // typeId indexes this array, amountKeys and the viewType names, so it must be 0, 1 or 2.
        int[] typeNames = {R.string.balance, R.string.income, R.string.expense};
        setTitle(account + ": " + getString(typeNames[typeId]));

        // Starting from "1=1" lets each later filter be appended with " and", with or without an
        // account filter.
        String where = "1=1";
        if (account != null && !"All".equals(account)) {
            where = "account in (" + ExpenseUtil2.processStr(account) + ")";
        }
        // Kept before the type and date filters are added, so the chart receives only the account
        // filter.
        String accountWhere = where;
        if (typeId == 1) {
            where += " and category='Income'";
        } else if (typeId == 2) {
            where += " and category!='Income'";
        }
        // Rates are passed only for multiple accounts, so amounts are converted; null leaves them
        // unconverted.
        HashMap<String, String> rates = ExpenseUtil2.isMultipleAccounts(account) ? ExpenseManager.allRetrieveCurrencyRate : null;
        String today = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US).format(System.currentTimeMillis());
        // Tab 0 covers today to today; the other tabs overwrite one or both ends.
        String[] period = {today, today};
        if (tabId == 1) {
            // The period helpers return a "start - end" string, which the split turns into the two
            // bounds.
            period = ExpenseUtil.getWeekPeriod(0).split(" - ");
        } else if (tabId == 2) {
            period = ExpenseUtil.getMonthPeriod(0).split(" - ");
        } else if (tabId == 3) {
            // The year to date keeps today as its end and takes only the year's start.
            period[0] = ExpenseUtil.getYear(0).split(" - ")[0];
        } else if (tabId == 4) {
            // The start is left empty, and the end is the last day of this month.
            period = new String[]{"", ExpenseUtil.getMonthPeriod(0).split(" - ")[1]};
        }
        where += " and expensed>=" + ExpenseUtil2.getStartDate(period[0]) + " and expensed<=" + ExpenseUtil2.getEndDate(period[1]);

        ExpenseDbAdapter db = new ExpenseDbAdapter(this);
        db.open();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (tabId < 3) {
            SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(ExpenseUtil2.getStartDate(period[0]));
            // Steps a Calendar one day at a time from the start of the first date to the end of
            // the last, so a seven-day week gives seven rows.
            for (long end = ExpenseUtil2.getEndDate(period[1]); day.getTimeInMillis() <= end; day.add(Calendar.DATE, 1)) {
                String date = sdf.format(day.getTime());
                // Narrows the period clause to one day; the type and account filters still apply.
                String dayWhere = where + " and expensed>=" + ExpenseUtil2.getStartDate(date) + " and expensed<=" + ExpenseUtil2.getEndDate(date);
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("expenseDate", date);
                // Balance comes from retrieveBalance, and income or expense from getExpenseTotal,
                // each on the same day clause.
                row.put("amount", typeId == 0 ? ExpenseUtil2.retrieveBalance(db, dayWhere, rates) : ExpenseUtil2.getExpenseTotal(db, dayWhere, rates));
                rows.add(row);
            }
        } else {
            List<Map<String, Object>> periods = new ArrayList<Map<String, Object>>();
            if (tabId == 3) {
                // The last argument tells the helper to convert currencies whenever rates were
                // chosen above.
                ExpenseUtil2.retrieveMonthlyActivities(db, where, periods, "expensed ASC", rates != null);
            } else {
                ExpenseUtil2.retrieveYearlyActivities(db, where, periods, "expensed ASC", rates != null);
            }
            // Picks the per-period field that matches typeId; for example, expense (2) reads
            // "expense".
            String[] amountKeys = {"subTotal", "income", "expense"};
            for (Map<String, Object> periodRow : periods) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("expenseDate", periodRow.get("date"));
                row.put("amount", periodRow.get(amountKeys[typeId]));
                rows.add(row);
            }
        }
        // Closed only after every query in both branches has run.
        db.close();

        // the chart reads a month label as "Nov 2026" and the figures without grouping commas
        List<String> months = Util.strToList(getString(R.string.months));
        List<String> labels = new ArrayList<String>();
        List<String> amounts = new ArrayList<String>();
        double total = 0;
        for (Map<String, Object> row : rows) {
            String label = (String) row.get("expenseDate");
            // Month labels are "yyyy-MM": substring(5) gives the month, for example "03", which
            // minus one indexes months at 2, and substring(0,4) gives the year.
            labels.add(tabId == 3 ? months.get(Integer.parseInt(label.substring(5)) - 1) + " " + label.substring(0, 4) : label);
            // Amounts are stored as formatted strings; the grouping commas are removed before
            // summing into total.
            amounts.add(((String) row.get("amount")).replace(",", ""));
            total += Util.convertStrToDouble(amounts.get(amounts.size() - 1));
        }
        chart = new Intent(this, ChartNewDetailsChart.class).putExtra("xStr", TextUtils.join(",", labels))
                .putExtra("yStr", TextUtils.join(",", amounts)).putExtra("total", "" + total).putExtra("typeId", typeId)
                .putExtra("viewType", new String[] {"balance", "income", "expense"}[typeId])
                .putExtra("whereClause", accountWhere).putExtra("title", getTitle().toString()).putExtra("account", account);
        // The list shows the same rows the chart was built from, labelled by expenseDate.
        listView.setAdapter(new ExpenseArrayAdapter(this, R.layout.expense_details_row, rows, "expenseDate", typeId));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, CHART_ID, 0, R.string.chart).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == CHART_ID) {
            startActivity(chart);
            return true;
        }
        // android.R.id.home is the action bar's up arrow, handled as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
