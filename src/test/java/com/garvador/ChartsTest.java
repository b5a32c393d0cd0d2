/*
 * Checks the chart screens against a small fixed set of transactions, reading each chart's labels
 * and data sets back as strings. Forms that build a chart are filled through okOn, and the Intent
 * they start carries the x labels, y values, total and where clause. The chart screen started from
 * such an Intent is then tapped through onValueSelected or touch events, and the where clause of
 * the list it opens is counted against the database. setUp sets the static ExpenseManager settings
 * and seeds the rows before each test, and tearDown closes the database.
 */
package com.garvador;

import static com.garvador.Steps.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.AbsSpinner;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The extra instrumented package gives these tests their own sandbox, where the spinner shadow holds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChartsTest.ShadowLayoutSelectionSpinner.class, instrumentedPackages = "info.hoang8f")
public class ChartsTest {
    /**
     * Opened in setUp and closed in tearDown; the insert helper and the count checks share it.
     */
    private ExpenseDbAdapter db;

    @Before
    public void setUp() {
        // These ExpenseManager fields are static, so each test sets them: dates parse as
        // yyyy-MM-dd, months start on day 1, years start in January (month 0), and no currency
        // rates apply.
        ExpenseManager.dateFormat = "yyyy-MM-dd";
        ExpenseManager.firstDayOfMonth = 1;
        ExpenseManager.firstMonthOfYear = 0;
        ExpenseManager.allRetrieveCurrencyRate = null;
        db = new ExpenseDbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        // The account names are set in memory and also saved as a preference record.
        ExpenseManager.myAccountNames = "Cash,Bank";
        ExpenseUtil2.saveRecord(RuntimeEnvironment.getApplication(), db, "expense_preference", "MY_ACCOUNT_NAMES",
                ExpenseManager.myAccountNames);
        // Base data: Cash has 50 of Rent in February, then 10 of Food and 100 of Income in March;
        // Bank has 7 of Food in March.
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
        // Each row is stamped at 09:00 (9 × 3,600,000 ms past the day's start), clear of the
        // midnight boundary between days.
        long expensed = ExpenseUtil2.getStartDate(date) + 9 * 3600000L;
        db.insert("expense_report", db.getContentValues(account, amount, category, subcategory, "", "", "",
                "", "", "", "", "", "", "", "", expensed, expensed));
    }

    static <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Extras come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Each data set as its values, e.g. "50.0,10.0". */
    static List<String> sets(Chart<?> chart) {
        List<String> sets = new ArrayList<String>();
        for (DataSet<? extends Entry> set : ((ChartData<?>) chart.getData()).getDataSets()) {
            List<String> values = new ArrayList<String>();
            // getVal gives the entry's y value as a float, so values print as, for example, 50.0.
            for (Entry entry : set.getYVals()) {
                values.add(String.valueOf(entry.getVal()));
            }
            sets.add(String.join(",", values));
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
        // Only Cash spending counts: 50 of Rent in February and 10 of Food in March, while the 100
        // of Income is left out.
        assertEquals(Arrays.asList("2024-02", "2024-03"), labels(chart));
        assertEquals(Arrays.asList("50.0,10.0"), sets(chart));
    }

    @Test
    public void monthlyBalanceBarsTakeTheColourOfTheirSign() {
        Activity screen = start(ChartNewMonthlyBalance.class, "title", "Monthly Balance Chart",
                "account", "Cash");
        Chart<?> chart = screen.findViewById(R.id.chart2);
        // The sets are balance, expense and income per month: February gives 0 − 50 = −50 and
        // March gives 100 − 10 = 90.
        assertEquals(Arrays.asList("-50.0,90.0", "50.0,10.0", "0.0,100.0"), sets(chart));
        DataSet<?> balance = ((ChartData<?>) chart.getData()).getDataSets().get(0);
        // A balance bar is red when negative and green when positive.
        assertEquals(Arrays.asList(Constants.RED, Constants.GREEN), Arrays.asList(balance.getColor(0), balance.getColor(1)));
    }

    @Test
    public void monthEndBalanceRunsOnAndRedrawsForOtherAccounts() {
        ChartNewMonthlyEndBalance screen = start(ChartNewMonthlyEndBalance.class, "title", "Balance Month End",
                "account", "Cash", "type", "balance");
        Chart<?> chart = screen.findViewById(R.id.chart2);
        // Set 2 carries the balance forward month by month: −50, then −50 + 90 = 40.
        assertEquals("-50.0,40.0", sets(chart).get(2));
        ((TextView) screen.findViewById(R.id.expenseAccount)).setText("Cash,Bank");
        // Changing the account text alone redraws the chart, and Bank's 7 of March spending lowers
        // March to 33.
        assertEquals("-50.0,33.0", sets(chart).get(2));
    }

    @Test
    public void monthEndBalanceOfOneAccountAfterSeveralIsNotConvertedByRate() {
        // Cash's rate is 2 and Bank's 1, so a converted Cash figure would be doubled.
        ExpenseManager.allRetrieveCurrencyRate = new HashMap<>(Map.of("Cash", "2", "Bank", "1"));
        ChartNewMonthlyEndBalance screen = start(ChartNewMonthlyEndBalance.class, "title", "Balance Month End",
                "account", "Cash,Bank", "type", "balance");
        ((TextView) screen.findViewById(R.id.expenseAccount)).setText("Cash");
        // Going from both accounts to Cash alone must give the unconverted −50 and 40.
        assertEquals("-50.0,40.0", sets(screen.findViewById(R.id.chart2)).get(2));
    }

    @Test
    public void pieFoldsSmallCategoriesIntoOther() {
        String[] names = {"A", "B", "C", "D", "E", "F", "G"};
        String[] amounts = {"500", "200", "150", "100", "20", "10", "10"};
        for (int i = 0; i < names.length; i++) {
            // The rows fall on January 01 to 07; the single-digit day suffix holds only for up to
            // nine items.
            add("Card", amounts[i], names[i], "", "2024-01-0" + (i + 1));
        }
        PieChart pie = start(ChartNewSummary.class, "title", "Category Chart", "account", "Card")
                .findViewById(R.id.chart2);
        // Of 990 in all, A to D keep their own slices, and E, F and G (20 + 10 + 10) fold into one
        // slice labelled with their count.
        assertEquals(Arrays.asList("A", "B", "C", "D", "Other 3 items"), labels(pie));
    }

    /**
     * Sets the account list and a whole-year range for 2024, presses OK, and returns the Intent
     * that this started.
     */
    private Intent okOn(Activity form, String accounts) {
        ((TextView) form.findViewById(R.id.expenseAccount)).setText(accounts);
        ((TextView) form.findViewById(R.id.fromDate)).setText("2024-01-01");
        ((TextView) form.findViewById(R.id.toDate)).setText("2024-12-31");
        form.findViewById(R.id.ok).performClick();
        return shadowOf(form).getNextStartedActivity();
    }

    @Test
    public void myChartGroupsTheRowsAndTheResultDrillsIntoATappedBar() {
        Intent chart = okOn(start(ChartNewCustom.class, "account", "Cash"), "Cash");
        assertEquals(ChartNewCustomChart.class.getName(), chart.getComponent().getClassName());
        // Cash spending by category gives Food 10 and Rent 50, a total of 60, with the income left
        // out.
        assertEquals(Arrays.asList("Food,Rent", "10.00,50.00", "60.00"), Arrays.asList(chart.getStringExtra("xStr"),
                chart.getStringExtra("yStr"), chart.getStringExtra("total")));

        ChartNewCustomChart result = Robolectric.buildActivity(ChartNewCustomChart.class, chart).setup().get();
        Chart<?> bars = result.findViewById(R.id.chart1);
        assertEquals(Arrays.asList("Food", "Rent"), labels(bars));
        // x index 1 is Rent, and dialog item 1 lists Rent's rows, of which there is exactly one.
        result.onValueSelected(new Entry(50, 1), 0, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        String whereClause = shadowOf(result).getNextStartedActivity().getStringExtra("whereClause");
        assertTrue(whereClause.endsWith(" and category='Rent'"));
        assertEquals(1, count(db, whereClause));

        // Dialog item 0 on Food instead opens a bar chart of its subcategories labelled
        // category:subcategory, and only Lunch appears under Cash's Food.
        result.onValueSelected(new Entry(10, 0), 0, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent subcategories = shadowOf(result).getNextStartedActivity();
        Chart<?> subcategoryBars = Robolectric.buildActivity(ChartNewBar.class, subcategories).setup().get()
                .findViewById(R.id.chart1);
        assertEquals(Arrays.asList("Food:Lunch"), labels(subcategoryBars));
    }

    /** A spinner's selection reaches its listener on layout, after onCreate, as on a device. */
    @Implements(AbsSpinner.class)
    public static class ShadowLayoutSelectionSpinner extends ShadowAbsSpinner {
        @RealObject
        private AbsSpinner spinner;

        @Implementation
        @Override
        protected void setSelection(int position) {
            // The reflector's @Direct method calls AbsSpinner's real setSelection rather than
            // ShadowAbsSpinner's, so the framework's own selection handling runs.
            reflector(SelectionReflector.class, spinner).setSelection(position);
        }
    }

    @ForType(AbsSpinner.class)
    interface SelectionReflector {
        @Direct
        void setSelection(int position);
    }

    @Test
    public void filterChartKeepsTheFilteredRowsAndItsViewDrillsIntoTags() {
        ChartNewFilter form = start(ChartNewFilter.class, "title", "Filter Chart", "account", "Cash");
        ((TextView) form.findViewById(R.id.category0)).setText("Food");
        ((Spinner) form.findViewById(R.id.chartTypeSpinner)).setSelection(1);
        // Category Food with chart type 1 groups by subcategory across Cash and Bank: Bank's 7 has
        // no subcategory and shows as NA, while Cash's 10 shows as Lunch.
        Intent chart = okOn(form, "Cash,Bank");
        assertEquals(Arrays.asList("NA,Lunch", "7.00,10.00"),
                Arrays.asList(chart.getStringExtra("xStr"), chart.getStringExtra("yStr")));
        assertTrue(chart.getStringExtra("whereClause").endsWith(" and subcategory"));

        ChartNewFilterChart view = start(ChartNewFilterChart.class, "title", "Tag", "xStr", "Trip,Work",
                "yStr", "5,8", "total", "13", "whereClause", "account in ('Cash')");
        // Tapping Work (x index 1) adds a tag condition to the passed where clause; the doubled
        // space is part of the expected text.
        view.onValueSelected(new Entry(8, 1), 0, null);
        assertTrue(shadowOf(view).getNextStartedActivity().getStringExtra("whereClause")
                .startsWith("account in ('Cash') and  (expense_tag"));
    }

    @Test
    public void filterByOneTagKeepsRowsThatAlsoCarryOtherTags() {
        // April rows: 20 tagged Trip and Work, and 5 tagged Trip only.
        long expensed = ExpenseUtil2.getStartDate("2024-04-01") + 9 * 3600000L;
        db.insert("expense_report", db.getContentValues("Cash", "20", "Food", "", "", "", "", "", "", "", "Trip,Work",
                "", "", "", "", expensed, expensed));
        db.insert("expense_report", db.getContentValues("Cash", "5", "Car", "", "", "", "", "", "", "", "Trip",
                "", "", "", "", expensed, expensed));
        ChartNewFilter form = start(ChartNewFilter.class, "title", "Filter Chart", "account", "Cash");
        ((Spinner) form.findViewById(R.id.fitlerTypeSpinner)).setSelection(5);
        // Idling the main looper lets layout deliver the selection of filter type 5 before the tag
        // is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) form.findViewById(R.id.category0)).setText("Trip");
        // Both rows carry Trip, even the one with a second tag, so the total is 20 + 5 = 25.00.
        assertEquals("25.00", okOn(form, "Cash").getStringExtra("total"));
    }

    @Test
    public void homePageDetailsOpenTheirChartWhichDrillsIntoTheTappedMonth() {
        Calendar first = Calendar.getInstance();
        // The start of the current month's period, taken from the first date that
        // getMonthPeriod(0) returns.
        first.setTimeInMillis(ExpenseUtil2.getStartDate(ExpenseUtil.getMonthPeriod(0).split(" - ")[0]));
        for (String amount : new String[] {"20", "4"}) { // a minute past midnight on this month's 1st and next month's
            long expensed = first.getTimeInMillis() + 60000;
            db.insert("expense_report", db.getContentValues("Cash", amount, "Food", "", "", "", "", "", "", "", "",
                    "", "", "", "", expensed, expensed));
            // The second amount, 4, lands on next month's 1st, outside the current month.
            first.add(Calendar.MONTH, 1);
        }
        ExpenseDetails details = Robolectric.buildActivity(ExpenseDetails.class, new Intent().putExtra("account", "Cash")
                .putExtra("typeId", 2).putExtra("tabId", 3)).setup().get();
        // Menu item 1 opens the chart for the details shown; with tab 3 its bars are months ending
        // on the current one.
        shadowOf(details).clickMenuItem(1);
        Intent intent = shadowOf(details).getNextStartedActivity();
        ChartNewDetailsChart chart = Robolectric.buildActivity(ChartNewDetailsChart.class, intent).setup().get();
        List<String> months = labels(chart.findViewById(R.id.chart1));
        assertEquals(new SimpleDateFormat("MMM yyyy", Locale.US).format(System.currentTimeMillis()), months.get(months.size() - 1));
        // The last bar holds only the 20, because next month's 4 lies beyond it.
        assertTrue(sets(chart.findViewById(R.id.chart1)).get(0).endsWith("20.0"));
        chart.onValueSelected(new Entry(20, months.size() - 1), 0, null);
        // Tapping the current month lists a single row of 20.
        assertEquals("1:20", Steps.value(db, "expense_report", "amount", shadowOf(chart).getNextStartedActivity().getStringExtra("whereClause")));
        // Up to this month's end the bars are years: the tapped year's rows are listed.
        details = Robolectric.buildActivity(ExpenseDetails.class, new Intent().putExtra("account", "Cash")
                .putExtra("typeId", 2).putExtra("tabId", 4)).setup().get();
        shadowOf(details).clickMenuItem(1);
        chart = Robolectric.buildActivity(ChartNewDetailsChart.class, shadowOf(details).getNextStartedActivity()).setup().get();
        // Tapping the last year's bar lists rows that include the 20.
        chart.onValueSelected(new Entry(20, labels(chart.findViewById(R.id.chart1)).size() - 1), 0, null);
        assertTrue(Steps.value(db, "expense_report", "amount", shadowOf(chart).getNextStartedActivity().getStringExtra("whereClause")).endsWith(":20"));
    }

    @Test
    public void periodChartShowsTheMonthsAndDrillsIntoTheTappedOne() {
        Intent intent = okOn(start(ChartNewPeriod.class, "title", "Chart", "account", "Cash"), "Cash");
        // With dateType monthly, the Intent carries Cash spending for February and March, 50 and
        // 10.
        assertEquals(Arrays.asList("2024-02,2024-03", "50.00,10.00", "monthly"), Arrays.asList(
                intent.getStringExtra("xStr"), intent.getStringExtra("yStr"), intent.getStringExtra("dateType")));
        ChartNewPeriodChart chart = Robolectric.buildActivity(ChartNewPeriodChart.class, intent).setup().get();
        assertEquals(Arrays.asList("2024-02", "2024-03"), labels(chart.findViewById(R.id.chart1)));
        chart.onValueSelected(new Entry(10, 1), 0, null);
        // Tapping March lists exactly one row.
        assertEquals(1, count(db, shadowOf(chart).getNextStartedActivity().getStringExtra("whereClause")));
    }

    @Test
    public void monthlyCompareAddsUpEachCheckedMonthAndOpensTheTappedOne() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 1);
        // A yyyy-MM- prefix for the current month, completed with days 01 and 02.
        String month = new SimpleDateFormat("yyyy-MM-", Locale.US).format(day.getTime());
        add("Cash", "5", "Food", "", month + "01");
        add("Cash", "3", "Car", "", month + "02");
        ChartNewMonthlyCompare compare = start(ChartNewMonthlyCompare.class, "account", "Cash");
        Chart<?> chart = compare.findViewById(R.id.chart2);
        // The first set runs on day by day: 5 on the 1st, 5 + 3 = 8 on the 2nd, and 8 from then
        // on.
        assertTrue(sets(chart).get(0).startsWith("5.0,8.0,8.0,"));
        // The touch lands 1.25 label slots from the chart's left edge, on the second day, and the
        // list it opens is expected to hold both rows.
        float x = chart.getWidth() * 1.25f / labels(chart).size();
        // A down and an up at the same point make a tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        assertEquals(2, count(db, shadowOf(compare).getNextStartedActivity().getStringExtra("whereClause")));
    }

    @Test
    public void chartListOpensEachChartWithItsTitleAndAccount() {
        ChartNewList list = start(ChartNewList.class, "account", "Cash");
        ListView rows = list.findViewById(R.id.listview);
        // Position 0 is expected to open the category chart with its title and the list's account,
        // and position 7 the monthly chart of type income.
        rows.performItemClick(null, 0, 0);
        Intent category = shadowOf(list).getNextStartedActivity();
        rows.performItemClick(null, 7, 7);
        Intent income = shadowOf(list).getNextStartedActivity();
        assertEquals(ChartNewSummary.class.getName(), category.getComponent().getClassName());
        assertEquals(Arrays.asList("Category Chart", "Cash"),
                Arrays.asList(category.getStringExtra("title"), category.getStringExtra("account")));
        assertEquals(ChartNewMonthlyExpenseIncomeBalance.class.getName(), income.getComponent().getClassName());
        assertEquals("income", income.getStringExtra("type"));
    }
}
