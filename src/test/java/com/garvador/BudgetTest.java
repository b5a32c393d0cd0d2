/*
 * Robolectric tests that insert budgets and transactions, open ExpenseBudgetFragmentList or
 * ExpenseSavingsFragmentList on one tab with account "All", and read row texts after paging and
 * long-press menus. The last test checks ExpenseUtil's where clauses and period strings directly.
 * setUp pins the period settings so results depend only on the current date: months start on day
 * 1, weeks on Monday, the year in January, and the accounts are Cash and Bank. Tab ids match the
 * frequency codes in the rows: "2" on tab 2 and "4" on tab 4, with savings codes such as "1002"
 * and "1004" on the savings screen.
 */
package com.garvador;

import static com.garvador.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BudgetTest {
    private ExpenseDbAdapter db;

    @Before
    public void setUp() {
        ExpenseManager.dateFormat = "yyyy-MM-dd";
        ExpenseManager.firstDayOfMonth = 1;
        ExpenseManager.firstDayOfWeek = Calendar.MONDAY;
        ExpenseManager.firstMonthOfYear = Calendar.JANUARY;
        ExpenseManager.myAccountNames = "Cash,Bank";
        db = new ExpenseDbAdapter(RuntimeEnvironment.getApplication());
        db.open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Inserts one expense_report row with both date columns set to expensed. The "Income" category
     * is what the savings tabs count as income.
     */
    private void spend(String account, String amount, String category, long expensed) {
        db.open();
        db.insert("expense_report", db.getContentValues(account, amount, category, "", "", "", "", "", "", "", "",
                "", "", "", "", expensed, expensed));
    }

    /**
     * dates is "start;end;flag" for a one-time or dated budget, and empty for one with no dates.
     */
    private void budget(String account, String category, String frequency, String amount, String alert, String dates) {
        db.open();
        db.insert("expense_budget", db.setBudgetContentValues(account, category, "All", frequency, amount, "",
                alert, dates, "", "", 0));
    }

    /** Opens a budget or savings pager on tab tabId and gives the view of that page. */
    private View page(Class<? extends AppCompatActivity> screen, int tabId) {
        // The fragment is looked up by the tag FragmentPagerAdapter gives its pages,
        // "android:switcher:<pager id>:<position>", so tabId must equal the page's position.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("account", "All")
                .putExtra("tabId", tabId);
        // setup() takes the activity through create, start, resume and visible, so the page's view
        // exists before it is read.
        AppCompatActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tabId);
        return fragment.getView();
    }

    /** The header, row and footer views the list shows. */
    private static View[] rows(View page, int listId) {
        ListView list = page.findViewById(listId);
        // Asks the adapter for every view instead of the ListView's children, so rows off screen
        // are included. The views are new and not attached to the list.
        View[] rows = new View[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getAdapter().getView(i, null, list);
        }
        return rows;
    }

    @Test
    public void monthlyBudgetShowsWhatWasSpentThisMonthAndTheArrowsMoveThePeriod() {
        long now = System.currentTimeMillis();
        // One hour after the start of last month, well inside that month.
        long lastMonth = ExpenseUtil2.getStartDate(ExpenseUtil.getMonthPeriod(-1).split(" - ")[0]) + 3600000;
        budget("Cash", "All", "2", "100", "", "");
        spend("Cash", "30", "Food", now);
        spend("Cash", "15.50", "Car", now);
        spend("Bank", "7", "Food", now);
        spend("Cash", "500", "Income", now);
        spend("Cash", "80", "Food", lastMonth);

        View page = page(ExpenseBudgetFragmentList.class, 2);
        View[] rows = rows(page, R.id.budgetList);
        // header, the budget, footer
        assertEquals(3, rows.length);
        // This month's Cash spending is 30 + 15.50 = 45.50. Bank's 7, the 500 of income and last
        // month's 80 are left out, so 100 - 45.50 = 54.50 remains.
        assertEquals("100.00", text(rows[1], R.id.text2));
        assertEquals("45.50", text(rows[1], R.id.text3));
        assertEquals("54.50", text(rows[1], R.id.text4));
        // The footer repeats the remaining total and shows spent/budget.
        assertEquals("54.50", text(rows[2], R.id.text2));
        assertEquals("45.50/100.00", text(rows[2], R.id.text4));

        // previous moves the shown period back one month. The list is read again because the
        // adapter now holds that month's figures.
        page.findViewById(R.id.previous).performClick();
        assertEquals(ExpenseUtil.getMonthPeriod(-1), text(page, R.id.expenseDate));
        // Only the 80 spent last month counts now.
        assertEquals("80.00", text(rows(page, R.id.budgetList)[1], R.id.text3));
    }

    @Test
    public void longPressAfterPagingDeletesTheBudgetOfTheShownPeriod() {
        String nextMonth = ExpenseUtil.getMonthPeriod(1).split(" - ")[0];
        // Car, listed first, starts next month; Food has no dates.
        budget("Cash", "Car", "2", "100", "", nextMonth + ";;NO");
        budget("Cash", "Food", "2", "200", "", "");

        View page = page(ExpenseBudgetFragmentList.class, 2);
        // On next month both budgets apply and Car is listed first, so child 1 is Car's 100.00
        // row.
        page.findViewById(R.id.next).performClick();
        ListView list = page.findViewById(R.id.budgetList);
        // populateItems lays out the list so getChildAt returns rows. Without it, the ListView has
        // no children.
        shadowOf(list).populateItems();
        assertEquals("100.00", text(list.getChildAt(1), R.id.text2));
        list.showContextMenuForChild(list.getChildAt(1));
        // Item 2 of the long-press menu starts the delete, and the positive button confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the delete posted to the main looper before the database is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected "1:200" means Car's row, not Food's, is the one deleted, even though the
        // page had been moved to next month.
        assertEquals("1:200", Steps.value(db, "expense_budget", "amount", "frequency='2'"));
    }

    @Test
    public void oneTimeTabCountsSpendingBetweenItsDates() {
        Calendar day = Calendar.getInstance();
        String today = ExpenseUtil.covertDateLongToStr(day.getTimeInMillis(), "yyyy-MM-dd");
        day.add(Calendar.DATE, 10);
        String inTenDays = ExpenseUtil.covertDateLongToStr(day.getTimeInMillis(), "yyyy-MM-dd");
        // A one-time budget for all accounts from today to ten days ahead. Today's 120 + 20 = 140
        // spent leaves 300 - 140 = 160. The 999 spent three days ago falls before the start date.
        budget("All", "All", "4", "300", "", today + ";" + inTenDays + ";NO");
        spend("Cash", "120", "Car", System.currentTimeMillis());
        spend("Bank", "20", "Food", System.currentTimeMillis());
        spend("Cash", "999", "Car", System.currentTimeMillis() - 3 * 86400000L);

        View[] rows = rows(page(ExpenseBudgetFragmentList.class, 4), R.id.listview);
        assertEquals(2, rows.length);
        assertEquals("140.00", text(rows[1], R.id.text3));
        assertEquals("160.00", text(rows[1], R.id.text4));
        // From today through the tenth day is 11 days, counting both ends.
        assertTrue(text(rows[1], R.id.text5).startsWith("11 days left"));
    }

    @Test
    public void oneTimeSavingShowsItsDaysLeftAndALongPressViewsAndDeletesIt() {
        Calendar day = Calendar.getInstance();
        String today = ExpenseUtil.covertDateLongToStr(day.getTimeInMillis(), "yyyy-MM-dd");
        day.add(Calendar.DATE, 10);
        // Frequency 1004 is the one-time saving shown on savings tab 4, running from today to ten
        // days ahead.
        budget("Cash", "All", "1004", "300", "", today + ";" + ExpenseUtil.covertDateLongToStr(day.getTimeInMillis(), "yyyy-MM-dd") + ";NO");
        spend("Cash", "120", "Income", System.currentTimeMillis());
        spend("Cash", "999", "Income", System.currentTimeMillis() - 3 * 86400000L);

        ListView list = page(ExpenseSavingsFragmentList.class, 4).findViewById(R.id.listview);
        assertTrue(text(list.getAdapter().getView(1, null, list), R.id.text5).startsWith("11 days left"));
        list.showContextMenuForChild(list.getChildAt(1));
        // Menu item 0 opens the transactions behind the row. Its where clause must match only the
        // 120 of income, since the 999 is before the start date.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        Intent transactions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExpenseAccountExpandableList.class.getName(), transactions.getComponent().getClassName());
        assertEquals(1, Steps.count(db, transactions.getStringExtra("whereClause")));
        list.showContextMenuForChild(list.getChildAt(1));
        // Menu item 2 deletes, confirmed by the positive button. Afterwards no 1004 row is left
        // and the adapter holds a single row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:null", Steps.value(db, "expense_budget", "amount", "frequency='1004'"));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void savingsTabCountsIncomeLessExpenseAgainstTheTarget() {
        long now = System.currentTimeMillis();
        budget("Cash", "All", "1002", "200", "", "");
        budget("Cash", "All", "2", "999", "", "");
        spend("Cash", "300", "Income", now);
        spend("Cash", "50", "Food", now);

        View[] rows = rows(page(ExpenseSavingsFragmentList.class, 2), R.id.budgetList);
        assertEquals(3, rows.length);
        // The target of 200 is measured by income minus expense: 300 - 50 = 250 saved. The row
        // shows -50.00 against the target, and the footer shows +50.00. The monthly budget of 999
        // with code "2" does not appear on the savings tab.
        assertEquals("200.00", text(rows[1], R.id.text2));
        assertEquals("250.00", text(rows[1], R.id.text3));
        assertEquals("-50.00", text(rows[1], R.id.text4));
        assertEquals("+50.00", text(rows[2], R.id.text2));
    }

    @Test
    public void whereClausesAndIntervalsFollowThePeriodSettings() {
        String week = ExpenseUtil.thisWeekWhereClause(0, "All", 2);
        // For "All", no account condition is added, and Income rows are left out.
        assertTrue(week.endsWith(" AND category!='Income'") && !week.contains("account"));
        String[] bounds = ExpenseUtil.getWeekPeriod(0).split(" - ");
        // bounds holds this week's first and last dates as strings. getStartDate and getEndDate
        // turn them into millisecond limits, and the end is inclusive through <=.
        assertEquals("expensed>=" + ExpenseUtil2.getStartDate(bounds[0]) + " AND expensed<="
                + ExpenseUtil2.getEndDate(bounds[1]) + " AND category!='Income'", week);

        for (boolean odd : new boolean[] {true, false}) {
            // Two-week blocks anchored on odd or on even weeks of the year. Each must start on
            // Monday, have Util.dayDiff give "14" from its first day to its last, contain now, and
            // match the where clause's start.
            String[] block = ExpenseUtil.getWeekIntervalPeriod(0, 2, odd).split(" - ");
            String[] next = ExpenseUtil.getWeekIntervalPeriod(1, 2, odd).split(" - ");
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(ExpenseUtil2.getStartDate(block[0]));
            assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
            assertEquals(odd, start.get(Calendar.WEEK_OF_YEAR) % 2 == 1);
            assertEquals("14", Util.dayDiff(start.getTime(), new java.util.Date(ExpenseUtil2.getStartDate(block[1]))));
            // getEndDate gives the last millisecond of its day, so adding 1 must land exactly on
            // the next block's start, leaving no gap and no overlap.
            assertEquals(ExpenseUtil2.getEndDate(block[1]) + 1, ExpenseUtil2.getStartDate(next[0]));
            long now = System.currentTimeMillis();
            assertTrue(start.getTimeInMillis() <= now && now <= ExpenseUtil2.getEndDate(block[1]));
            assertTrue(ExpenseUtil.thisWeekIntervalWhereClause(0, "All", 2, 2, odd)
                    .startsWith("expensed>=" + start.getTimeInMillis() + " AND"));
        }

        // With the year starting in February, quarters start in February, May, August and
        // November. Zero-based, these are months 1, 4, 7 and 10, all equal to 1 mod 3, which the
        // month check uses.
        ExpenseManager.firstMonthOfYear = Calendar.FEBRUARY;
        String[] quarter = ExpenseUtil.getMonthIntervalPeriod(0, 3).split(" - ");
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(ExpenseUtil2.getStartDate(quarter[0]));
        assertEquals(1, start.get(Calendar.DATE));
        assertEquals(Calendar.FEBRUARY % 3, start.get(Calendar.MONTH) % 3);
        start.add(Calendar.MONTH, 3);
        // Three months after the quarter's start is one millisecond past its inclusive end.
        assertEquals(start.getTimeInMillis(), ExpenseUtil2.getEndDate(quarter[1]) + 1);
    }
}
