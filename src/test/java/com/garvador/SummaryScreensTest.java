/*
 * Drives the account summary screens in Robolectric against a small set of Cash and Bank rows
 * written before each test, then compares the text of their views with totals worked out from
 * those rows. Each test starts a screen through Steps.start with an account extra, takes a
 * fragment page from the support fragment manager and fills its list so that rows exist. Taps are
 * checked by the intent they start. Every expected number comes from setUp: Cash income is 150 and
 * expense 35 over both years, and 100 and 15 of that fall in the current month.
 */
package com.garvador;

import static com.garvador.Steps.start;
import static com.garvador.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SummaryScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ExpenseDbAdapter db = new ExpenseDbAdapter(context);

    /** Cash has Food 10 + 5 and Income 100 now, Food 20 and Income 50 a year ago; Bank has Car 7. */
    @Before
    public void setUp() {
        // Rows stamped now fall in the current month and year, and the year-ago rows fall in the
        // same month of the previous year, which the monthly screens compare against.
        long now = System.currentTimeMillis();
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        db.open();
        // Registers the two account names; the Bank row keeps its 7 out of every Cash total below.
        ExpenseUtil2.saveRecord(context, db, "expense_preference", "MY_ACCOUNT_NAMES", "Cash,Bank");
        add("Cash", "10", "Food", "Lunch", now);
        add("Cash", "5", "Food", "Snack", now);
        add("Cash", "100", "Income", "Salary", now);
        add("Cash", "20", "Food", "Lunch", yearAgo.getTimeInMillis());
        add("Cash", "50", "Income", "Salary", yearAgo.getTimeInMillis());
        add("Bank", "7", "Car", "", now);
        db.close();
    }

    /**
     * Only the account, amount, category, subcategory and the two trailing time values are set,
     * and every other field is an empty string.
     */
    private void add(String account, String amount, String category, String subcategory, long expensed) {
        db.insert("expense_report", db.getContentValues(account, amount, category, subcategory, "", "", "", "",
                "", "", "", "", "", "", "", expensed, expensed));
    }

    /**
     * Robolectric does not lay out a ListView by itself, so populateItems builds its children
     * first; getChildAt can only return a row after that.
     */
    private static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /**
     * Position follows the order in which the screen added its fragments.
     */
    private static Fragment page(AppCompatActivity activity, int position) {
        return activity.getSupportFragmentManager().getFragments().get(position);
    }

    @Test
    public void summaryTotalsCategoriesAndTapFiltersTheTappedOne() {
        ExpenseAccountSummary summary = start(ExpenseAccountSummary.class, new Intent().putExtra("account", "Cash"));
        View page = page(summary, 0).getView();
        // Income is 100 + 50 = 150 and expense is 10 + 5 + 20 = 35 across both years; the balance
        // of 115 shows 35 / 150 = 23.33% beside it.
        assertEquals("150.00", text(page, R.id.incomeTotal));
        assertEquals("35.00", text(page, R.id.expenseTotal));
        assertEquals("115.00 (23.33%)", text(page, R.id.balanceTotal));
        ListView list = page.findViewById(R.id.listview);
        View food = row(list, 0);
        assertEquals("Food", text(food, R.id.text1));
        assertEquals("35.00", text(food, R.id.text2));

        // The drill-down is started for a result, so it is read with
        // getNextStartedActivityForResult; its where clause, run directly against the database,
        // matches the three Cash Food rows of 10, 5 and 20.
        list.performItemClick(food, 0, 0);
        Intent drill = shadowOf(summary).getNextStartedActivityForResult().intent;
        assertEquals(ExpenseAccountExpandableList.class.getName(), drill.getComponent().getClassName());
        db.open();
        Cursor rows = db.fetchExpense(drill.getStringExtra("whereClause"), null);
        assertEquals(3, rows.getCount());
        rows.close();
        db.close();

        // a custom range of today, kept as the only page by All, leaves out last year's rows
        summary.findViewById(R.id.dateRange).performClick();
        // Each date button opens a picker whose positive button accepts the date it shows. Idling
        // the main looper runs the work posted by that choice before the next button is pressed.
        for (int button : new int[] {R.id.fromDate, R.id.toDate}) {
            summary.findViewById(button).performClick();
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        summary.findViewById(R.id.rdAll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only today's Food rows, 10 + 5, remain.
        assertEquals("15.00", text(page(summary, 0).getView(), R.id.expenseTotal));
    }

    @Test
    public void trendOfASummaryItemShowsItsPeriodsOfThisYear() {
        ExpenseAccountSummary summary = start(ExpenseAccountSummary.class, new Intent().putExtra("account", "Cash"));
        // A menu item with id 1 and the title Food, passed straight to the page's
        // onContextItemSelected, replaces a long press on the Food row.
        RoboMenuItem trend = new RoboMenuItem(1);
        trend.setTitle("Food");
        page(summary, 0).onContextItemSelected(trend);
        Intent intent = shadowOf(summary).getNextStartedActivity();

        ExpenseAccountListOverview overview = start(ExpenseAccountListOverview.class, intent);
        View month = row(overview.findViewById(android.R.id.list), 0);
        // Row 0 holds this year's Food: no income, an expense of 10 + 5 = 15 and a balance of 0 −
        // 15; last year's 20 is left out.
        assertEquals("0.00", text(month, R.id.text1));
        assertEquals("15.00", text(month, R.id.text2));
        assertEquals("-15.00", text(month, R.id.text3));
        assertEquals("Cash", text(overview, R.id.expenseAccount));
    }

    @Test
    public void monthlyActivitiesTotalEachMonthOfAllYears() {
        ExpenseAccountActivitiesMonthly monthly = start(ExpenseAccountActivitiesMonthly.class,
                new Intent().putExtra("account", "Cash"));
        // Three rows: the all-time total first, then the current month, then the year-ago month.
        ListView list = page(monthly, 0).getView().findViewById(R.id.listview);
        View total = row(list, 0);
        assertEquals("150.00", text(total, R.id.text2));
        assertEquals("35.00", text(total, R.id.text3));
        assertEquals("115.00", text(total, R.id.text4));
        View thisMonth = row(list, 1);
        assertEquals("100.00", text(thisMonth, R.id.text2));
        assertEquals("15.00", text(thisMonth, R.id.text3));
        assertEquals("85.00", text(thisMonth, R.id.text4));
        assertEquals(3, list.getCount());
    }

    @Test
    public void monthlyCompareSetsThisYearAgainstTheLast() {
        ExpenseAccountListOverviewMonthly compare = start(ExpenseAccountListOverviewMonthly.class,
                new Intent().putExtra("account", "Cash"));
        // Row 0 sets this month against the same month a year ago. Income of 100 against 50 is
        // +100%, and expense of 15 against 20 is (15 − 20) / 20 = −25%.
        View month = row(compare.findViewById(android.R.id.list), 0);
        assertEquals("100.00", text(month, R.id.text1));
        assertEquals("50.00", text(month, R.id.text4));
        assertEquals("100.00%", text(month, R.id.text7));
        assertEquals("15.00", text(month, R.id.text2));
        assertEquals("20.00", text(month, R.id.text5));
        assertEquals("-25.00%", text(month, R.id.text8));
        // 85 is this month's balance, 100 − 15.
        assertEquals("85.00", text(compare, R.id.balanceAverage));
    }
}
