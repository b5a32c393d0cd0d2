package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    private void spend(String account, String amount, String category, long expensed) {
        db.open();
        db.insert("expense_report", db.getContentValues(account, amount, category, "", "", "", "", "", "", "", "",
                "", "", "", "", expensed, expensed));
    }

    private long budget(String account, String category, String frequency, String amount, String alert, String dates) {
        db.open();
        return db.insert("expense_budget", db.setBudgetContentValues(account, category, "All", frequency, amount, "",
                alert, dates, "", "", 0));
    }

    /** Opens a budget or savings pager on tab tabId and gives the view of that page. */
    private View page(Class<? extends AppCompatActivity> screen, int tabId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("account", "All")
                .putExtra("tabId", tabId);
        AppCompatActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tabId);
        return fragment.getView();
    }

    /** The header, row and footer views the list shows. */
    private static View[] rows(View page, int listId) {
        ListView list = page.findViewById(listId);
        View[] rows = new View[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getAdapter().getView(i, null, list);
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void monthlyBudgetShowsWhatWasSpentThisMonthAndTheArrowsMoveThePeriod() {
        long now = System.currentTimeMillis();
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
        assertEquals("100.00", text(rows[1], R.id.text2));
        assertEquals("45.50", text(rows[1], R.id.text3));
        assertEquals("54.50", text(rows[1], R.id.text4));
        assertEquals("54.50", text(rows[2], R.id.text2));
        assertEquals("45.50/100.00", text(rows[2], R.id.text4));

        page.findViewById(R.id.previous).performClick();
        assertEquals(ExpenseUtil.getMonthPeriod(-1), text(page, R.id.expenseDate));
        assertEquals("80.00", text(rows(page, R.id.budgetList)[1], R.id.text3));
    }

    @Test
    public void oneTimeTabCountsSpendingBetweenItsDates() {
        Calendar day = Calendar.getInstance();
        String today = ExpenseUtil.covertDateLongToStr(day.getTimeInMillis(), "yyyy-MM-dd");
        day.add(Calendar.DATE, 10);
        String inTenDays = ExpenseUtil.covertDateLongToStr(day.getTimeInMillis(), "yyyy-MM-dd");
        budget("All", "All", "4", "300", "", today + ";" + inTenDays + ";NO");
        spend("Cash", "120", "Car", System.currentTimeMillis());
        spend("Bank", "20", "Food", System.currentTimeMillis());
        spend("Cash", "999", "Car", System.currentTimeMillis() - 3 * 86400000L);

        View[] rows = rows(page(ExpenseBudgetFragmentList.class, 4), R.id.listview);
        assertEquals(2, rows.length);
        assertEquals("140.00", text(rows[1], R.id.text3));
        assertEquals("160.00", text(rows[1], R.id.text4));
        assertTrue(text(rows[1], R.id.text5).startsWith("11 days left"));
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
        assertEquals("200.00", text(rows[1], R.id.text2));
        assertEquals("250.00", text(rows[1], R.id.text3));
        assertEquals("-50.00", text(rows[1], R.id.text4));
        assertEquals("+50.00", text(rows[2], R.id.text2));
    }

    @Test
    public void editorSavesTheBudgetAndNamesItsPeriod() {
        long rowId = budget("Cash", "Food", "2", "100", "80", "");
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ExpenseBudgetAdd.class)
                .putExtra("rowId", "" + rowId).putExtra("account", "Cash").putExtra("category", "Food")
                .putExtra("subcategory", "All").putExtra("amount", "100").putExtra("alertAmount", "80")
                .putExtra("isNew", false).putExtra("period", 2);
        ExpenseBudgetAdd editor = Robolectric.buildActivity(ExpenseBudgetAdd.class, edit).setup().get();
        assertEquals("80", ((TextView) editor.findViewById(R.id.alertAmount)).getText().toString());
        ((TextView) editor.findViewById(R.id.amount)).setText("250");
        editor.findViewById(R.id.save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Monthly", shadowOf(editor).getResultIntent().getStringExtra("selected_period"));
        db.open();
        android.database.Cursor c = db.fetchBudgetExpense("_id=" + rowId, null);
        assertTrue(c.moveToFirst());
        assertEquals("250", c.getString(c.getColumnIndex("amount")));
        assertEquals("2", c.getString(c.getColumnIndex("frequency")));
        c.close();

        Intent newSaving = new Intent(RuntimeEnvironment.getApplication(), ExpenseBudgetAdd.class)
                .putExtra("fromWhere", "Savings");
        ExpenseBudgetAdd savings = Robolectric.buildActivity(ExpenseBudgetAdd.class, newSaving).setup().get();
        ((TextView) savings.findViewById(R.id.amount)).setText("40");
        savings.findViewById(R.id.save).performClick();
        db.open();
        c = db.fetchBudgetExpense("frequency='1002' and account='All' and category='All'", null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void budgetAlertFiresOncePeriodSpendingReachesTheAlertAmount() {
        budget("Cash", "Food", "2", "100", "60", "");
        budget("Cash", "Car", "2", "100", "", "");
        spend("Cash", "50", "Food", System.currentTimeMillis());
        spend("Cash", "500", "Car", System.currentTimeMillis());
        ArrayList<Map<String, String>> daily = new ArrayList<>(), weekly = new ArrayList<>(),
                monthly = new ArrayList<>(), yearly = new ArrayList<>();
        ExpenseUtil2.prepareBudgetAlerts(RuntimeEnvironment.getApplication(), db, daily, weekly, monthly, yearly);
        assertEquals(1, monthly.size());
        String where = ExpenseUtil.thisMonthWhereClause(0, "All", 2);

        List<String> spent = new ArrayList<>();
        ExpenseBudgetFragmentList.retrieveExpensePerBudget(db, where, monthly, spent, null);
        assertEquals("", ExpenseUtil2.checkBudget(RuntimeEnvironment.getApplication(), monthly, spent));

        spend("Cash", "10", "Food", System.currentTimeMillis());
        spent.clear();
        ExpenseBudgetFragmentList.retrieveExpensePerBudget(db, where, monthly, spent, null);
        assertEquals("Cash:Food:All 60.00/100.00", ExpenseUtil2.checkBudget(RuntimeEnvironment.getApplication(), monthly, spent));
    }

    @Test
    public void whereClausesAndIntervalsFollowThePeriodSettings() {
        String week = ExpenseUtil.thisWeekWhereClause(0, "All", 2);
        assertTrue(week.endsWith(" AND category!='Income'") && !week.contains("account"));
        String[] bounds = ExpenseUtil.getWeekPeriod(0).split(" - ");
        assertEquals("expensed>=" + ExpenseUtil2.getStartDate(bounds[0]) + " AND expensed<="
                + ExpenseUtil2.getEndDate(bounds[1]) + " AND category!='Income'", week);

        for (boolean odd : new boolean[] {true, false}) {
            String[] block = ExpenseUtil.getWeekIntervalPeriod(0, 2, odd).split(" - ");
            String[] next = ExpenseUtil.getWeekIntervalPeriod(1, 2, odd).split(" - ");
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(ExpenseUtil2.getStartDate(block[0]));
            assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
            assertEquals(odd, start.get(Calendar.WEEK_OF_YEAR) % 2 == 1);
            assertEquals("14", Util.dayDiff(start.getTime(), new java.util.Date(ExpenseUtil2.getStartDate(block[1]))));
            assertEquals(ExpenseUtil2.getEndDate(block[1]) + 1, ExpenseUtil2.getStartDate(next[0]));
            long now = System.currentTimeMillis();
            assertTrue(start.getTimeInMillis() <= now && now <= ExpenseUtil2.getEndDate(block[1]));
            assertTrue(ExpenseUtil.thisWeekIntervalWhereClause(0, "All", 2, 2, odd)
                    .startsWith("expensed>=" + start.getTimeInMillis() + " AND"));
        }

        ExpenseManager.firstMonthOfYear = Calendar.FEBRUARY;
        String[] quarter = ExpenseUtil.getMonthIntervalPeriod(0, 3).split(" - ");
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(ExpenseUtil2.getStartDate(quarter[0]));
        assertEquals(1, start.get(Calendar.DATE));
        assertEquals(Calendar.FEBRUARY % 3, start.get(Calendar.MONTH) % 3);
        start.add(Calendar.MONTH, 3);
        assertEquals(start.getTimeInMillis(), ExpenseUtil2.getEndDate(quarter[1]) + 1);
    }
}
