package com.garvador;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.PieChart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The category chart: a pie of the expense of each category in the account the screen is opened
 * with ("title" and "account" extras). Its statics group expense_report rows for the chart screens
 * and the home page.
 */
public class ChartNewSummary extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.chart_new_custom);
        ExpenseUtil2.setupInsets(this);
        setTitle(getIntent().getStringExtra("title"));

        String account = getIntent().getStringExtra("account");
        ((TextView) findViewById(R.id.title)).setText(account);
        ExpenseDbAdapter dbAdapter = new ExpenseDbAdapter(this);
        String whereClause = accountWhereClause(this, dbAdapter, account) + " and category!='Income'";
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        String total = retrieveExpenseIncomeItem(dbAdapter, whereClause, items, "category",
                "expensed DESC", isMultipleAccounts(account));
        dbAdapter.close();

        String[] chartData = chartData(ChartNewUtil.sortMyData(items, false, "name", false), "name", "amount");
        findViewById(R.id.chart1).setVisibility(View.GONE);
        PieChart pieChart = (PieChart) findViewById(R.id.chart2);
        pieChart.setVisibility(View.VISIBLE);
        ChartNewUtil.setPieData(pieChart, chartData[0], chartData[1],
                ExpenseUtil.convertToCurrency(total), textColor(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Groups the rows matching whereClause into items as ExpenseAccountSummary does (name,
     * account, expense, income) and returns the sum of their expense and income as a plain number.
     */
    public static String retrieveExpenseIncomeItem(ExpenseDbAdapter dbAdapter, String whereClause,
            List<Map<String, Object>> items, String type, String orderBy, boolean isMultipleAccounts) {
        ExpenseAccountSummary.retrieveExpenseIncomeItem(dbAdapter, whereClause, items, type, orderBy,
                isMultipleAccounts);
        double total = 0;
        for (Map<String, Object> item : items) {
            total += Util.convertStrToDouble((String) item.get("expense"))
                    + Util.convertStrToDouble((String) item.get("income"));
        }
        return String.valueOf(total);
    }

    /** Joins the array from its last element to its first, e.g. {"a","b","c"} gives "c,b,a". */
    public static String arrayToStringReverse(String[] array, String separator) {
        StringBuilder joined = new StringBuilder();
        for (int i = array.length - 1; i >= 0; i--) {
            joined.append(array[i]);
            if (i > 0) {
                joined.append(separator);
            }
        }
        return joined.toString();
    }

    /**
     * The where clause for the account a chart is opened with. No account or "All" means every
     * account in MY_ACCOUNT_NAMES, without the transfers between them; the excludeTransfer setting
     * leaves transfers out for any account.
     */
    static String accountWhereClause(Context context, ExpenseDbAdapter dbAdapter, String account) {
        boolean allAccounts = account == null || "".equals(account) || "All".equalsIgnoreCase(account);
        if (allAccounts) {
            account = ExpenseUtil2.getValue(context, dbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");
        }
        String whereClause = "account in (" + ExpenseUtil2.processStr(account) + ")";
        if (allAccounts
                || "YES".equalsIgnoreCase(ExpenseUtil2.getValue(context, dbAdapter, "excludeTransfer", "NO"))) {
            whereClause += " and (category!='Account Transfer' and subcategory!='Account Transfer')";
        }
        return whereClause;
    }

    /** True when the account extra stands for more than one account, so amounts need rates. */
    static boolean isMultipleAccounts(String account) {
        return account == null || "".equals(account) || ExpenseUtil2.isMultipleAccounts(account);
    }

    /** White text for the dark themes (THEME_COLOR 1 and above 3), black otherwise. */
    static int textColor(Context context) {
        int theme = context.getSharedPreferences("MY_PORTFOLIO_TITLES", 0).getInt("THEME_COLOR", 0);
        return theme == 1 || theme > 3 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The names (nameKey) and amounts (amountKey) of sorted report rows as the two comma lists
     * ChartNewUtil draws: a blank name becomes "NA", and amounts lose their separators and sign.
     */
    static String[] chartData(List<Map<String, Object>> items, String nameKey, String amountKey) {
        String[] names = new String[items.size()];
        String[] amounts = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            names[i] = Util.strUtil(items.get(i).get(nameKey));
            if ("".equals(names[i])) {
                names[i] = "NA";
            }
            amounts[i] = Util.strUtil(items.get(i).get(amountKey)).replaceAll("[,()-]", "");
        }
        return new String[] {Util.arrayToString(names, ","), Util.arrayToString(amounts, ",")};
    }
}
