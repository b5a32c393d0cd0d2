package com.garvador;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {
    private ExpenseDbAdapter db;

    @Before
    public void setUp() {
        ExpenseManager.dateFormat = "yyyy-MM-dd";
        ExpenseManager.firstDayOfMonth = 1;
        ExpenseManager.firstMonthOfYear = 0;
        ExpenseManager.allRetrieveCurrencyRate = null;
        db = new ExpenseDbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        ExpenseManager.myAccountNames = "Cash,Bank";
        ExpenseUtil2.saveRecord(RuntimeEnvironment.getApplication(), db, "expense_preference", "MY_ACCOUNT_NAMES",
                ExpenseManager.myAccountNames);
        add("Cash", "50", "Rent", "", "2024-02-10");
        add("Cash", "10", "Food", "Lunch", "2024-03-05");
        add("Cash", "100", "Income", "Salary", "2024-03-06");
        add("Bank", "7", "Food", "", "2024-03-07");
    }

    @After
    public void tearDown() {
        db.close();
    }

    private void add(String account, String amount, String category, String subcategory, String date) {
        long expensed = ExpenseUtil2.getStartDate(date) + 9 * 3600000L;
        db.insert("expense_report", db.getContentValues(account, amount, category, subcategory, "", "", "",
                "", "", "", "", "", "", "", "", expensed, expensed));
    }

    static <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Each data set as its label followed by its values, e.g. "Expense:50.0,10.0". */
    static List<String> sets(Chart<?> chart) {
        List<String> sets = new ArrayList<String>();
        for (DataSet<? extends Entry> set : ((ChartData<?>) chart.getData()).getDataSets()) {
            List<String> values = new ArrayList<String>();
            for (Entry entry : set.getYVals()) {
                values.add(String.valueOf(entry.getVal()));
            }
            sets.add(set.getLabel() + ":" + String.join(",", values));
        }
        return sets;
    }

    static List<String> labels(Chart<?> chart) {
        return ((ChartData<?>) chart.getData()).getXVals();
    }

    @Test
    public void monthlyExpenseChartDrawsTheAccountsMonths() {
        Activity screen = start(ChartNewMonthlyExpenseIncomeBalance.class, "title", "Monthly Expense Chart",
                "account", "Cash", "type", "expense");
        Chart<?> chart = screen.findViewById(R.id.chart2);
        assertEquals(Arrays.asList("2024-02", "2024-03"), labels(chart));
        assertEquals(Arrays.asList("Expense:50.0,10.0"), sets(chart));
    }

    @Test
    public void monthlyBalanceBarsTakeTheColourOfTheirSign() {
        Activity screen = start(ChartNewMonthlyBalance.class, "title", "Monthly Balance Chart",
                "account", "Cash");
        Chart<?> chart = screen.findViewById(R.id.chart2);
        assertEquals(Arrays.asList("Balance:-50.0,90.0", "Expense:50.0,10.0", "Income:0.0,100.0"), sets(chart));
        DataSet<?> balance = ((ChartData<?>) chart.getData()).getDataSets().get(0);
        assertEquals(Arrays.asList(Constants.RED, Constants.GREEN), Arrays.asList(balance.getColor(0), balance.getColor(1)));
    }

    @Test
    public void monthEndBalanceRunsOnAndRedrawsForOtherAccounts() {
        ChartNewMonthlyEndBalance screen = start(ChartNewMonthlyEndBalance.class, "title", "Balance Month End",
                "account", "Cash", "type", "balance");
        Chart<?> chart = screen.findViewById(R.id.chart2);
        assertEquals("Balance Month End:-50.0,40.0", sets(chart).get(2));
        ((android.widget.TextView) screen.findViewById(R.id.expenseAccount)).setText("Cash,Bank");
        assertEquals("Balance Month End:-50.0,33.0", sets(chart).get(2));
    }

    @Test
    public void categoryChartsGroupTheAccountsRows() {
        PieChart pie = start(ChartNewSummary.class, "title", "Category Chart", "account", "Cash")
                .findViewById(R.id.chart2);
        assertEquals(Arrays.asList("Rent", "Food"), labels(pie));
        assertEquals("60.00", pie.getCenterText());

        Chart<?> bars = start(ChartNewBar.class, "title", "Income Category Chart", "account", "Cash")
                .findViewById(R.id.chart1);
        assertEquals(Arrays.asList("Salary"), labels(bars));
        bars = start(ChartNewBar.class, "title", "Subcategory Chart", "account", "Cash,Bank")
                .findViewById(R.id.chart1);
        assertEquals(Arrays.asList("Food:", "Food:Lunch", "Rent:"), labels(bars));

        Chart<?> months = start(ChartNewMonthly.class, "title", "Monthly Chart", "account", "Cash")
                .findViewById(R.id.chart1);
        assertEquals(Arrays.asList("2024-02", "2024-03"), labels(months));
        assertEquals(Arrays.asList("null:50.0,10.0"), sets(months));
    }

    @Test
    public void pieFoldsSmallCategoriesIntoOther() {
        String[] names = {"A", "B", "C", "D", "E", "F", "G"};
        String[] amounts = {"500", "200", "150", "100", "20", "10", "10"};
        for (int i = 0; i < names.length; i++) {
            add("Card", amounts[i], names[i], "", "2024-01-0" + (i + 1));
        }
        PieChart pie = start(ChartNewSummary.class, "title", "Category Chart", "account", "Card")
                .findViewById(R.id.chart2);
        assertEquals(Arrays.asList("A", "B", "C", "D", "Other 3 items"), labels(pie));
    }
}
