/*
 * Checks ExpenseUtil2's period, balance and tag summaries and ExpenseUtil's current-period strings
 * against rows on dates the test picks. setUp fixes the static ExpenseManager settings: dates
 * written yyyy-MM-dd, months starting on the 15th, weeks on Monday, years in April. These fields
 * are static, so they are set again before every test. Each row is stamped nine hours after the
 * start of its date.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpenseReportsTest {
    private ExpenseDbAdapter db;

    @Before
    public void setUp() {
        // These static settings hold for the whole process, so each test sets them again instead
        // of relying on earlier values.
        ExpenseManager.dateFormat = "yyyy-MM-dd";
        ExpenseManager.firstDayOfMonth = 15;
        ExpenseManager.firstDayOfWeek = Calendar.MONDAY;
        ExpenseManager.firstMonthOfYear = Calendar.APRIL;
        db = new ExpenseDbAdapter(RuntimeEnvironment.getApplication());
        db.open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    private void add(String account, String amount, String category, String subcategory, String tag, String date) {
        // Nine hours past the day's start puts the stamp inside the day rather than on its
        // boundary.
        long expensed = ExpenseUtil2.getStartDate(date) + 9 * 3600000L;
        db.insert("expense_report", db.getContentValues(account, amount, category, subcategory, "", "", "", "",
                "", "", tag, "", "", "", "", expensed, expensed));
    }

    @Test
    public void periodsStartOnTheConfiguredDays() {
        add("A", "10", "Food", "", "", "2024-03-10");
        add("A", "5", "Food", "", "", "2024-03-11");
        add("A", "100", "Income", "Salary", "", "2024-03-14");
        add("A", "2.5", "Food", "", "", "2024-03-15");
        add("A", "1", "Food", "", "", "2024-04-20");

        List<Map<String, Object>> months = new ArrayList<>();
        ExpenseUtil2.retrieveMonthlyActivities(db, null, months, "expensed ASC", false);
        // With months starting on the 15th, Mar 10, 11 and 14 fall in Feb 15 to Mar 14 (labelled
        // 2024-02), Mar 15 in the next period and Apr 20 in the one after, which gives three
        // months.
        assertEquals(3, months.size());
        assertEquals("2024-02", months.get(0).get("date"));
        assertEquals("2024-02-15 - 2024-03-14", months.get(0).get("dateRange"));
        // The first month has expenses 10 + 5 = 15, income 100, and a subtotal of 100 - 15 = 85.
        assertEquals(Arrays.asList("15.00", "100.00", "85.00"), Arrays.asList(months.get(0).get("expense"),
                months.get(0).get("income"), months.get(0).get("subTotal")));

        List<Map<String, Object>> weeks = new ArrayList<>();
        ExpenseUtil2.retrieveWeeklyActivities(db, null, weeks, "expensed DESC", false);
        assertEquals(3, weeks.size());
        // Weeks start on Monday. Sunday Mar 10 closes the week Mar 4 to 10, Mar 11, 14 and 15
        // share Mar 11 to 17, and Apr 20 lies in Apr 15 to 21. Sorted descending, the March 11
        // week sits at index 1.
        assertEquals("2024-03-11 - 2024-03-17", weeks.get(1).get("dateRange"));

        List<Map<String, Object>> years = new ArrayList<>();
        ExpenseUtil2.retrieveYearlyActivities(db, null, years, "expensed ASC", false);
        // Years start on April 15, so every March 2024 row belongs to the year labelled 2023, and
        // Apr 20 opens the next one.
        assertEquals("2023", years.get(0).get("date"));
        assertEquals("2024-04-15 - 2025-04-14", years.get(1).get("dateRange"));

        String[] month = ExpenseUtil.getMonthPeriod(0).split(" - ");
        String[] next = ExpenseUtil.getMonthPeriod(1).split(" - ");
        String[] week = ExpenseUtil.getWeekPeriod(0).split(" - ");
        long now = System.currentTimeMillis();
        // The live month period starts on the 15th and ends exactly one millisecond before the
        // next period starts.
        assertTrue(month[0].endsWith("-15") && ExpenseUtil2.getEndDate(month[1]) + 1 == ExpenseUtil2.getStartDate(next[0]));
        assertTrue(ExpenseUtil2.getStartDate(month[0]) <= now && now <= ExpenseUtil2.getEndDate(month[1]));
        Calendar weekStart = Calendar.getInstance();
        weekStart.setTimeInMillis(ExpenseUtil2.getStartDate(week[0]));
        // The current week's start falls on Monday, and the week contains the present moment.
        assertEquals(Calendar.MONDAY, weekStart.get(Calendar.DAY_OF_WEEK));
        assertTrue(weekStart.getTimeInMillis() <= now && now <= ExpenseUtil2.getEndDate(week[1]));
        // The first four characters of the current year's range are its year number. Last year's
        // range must start on April 15 of the year before.
        assertTrue(ExpenseUtil.getYear(-1).startsWith((Integer.parseInt(ExpenseUtil.getYear(0).substring(0, 4)) - 1) + "-04-15"));
    }

    @Test
    public void balanceConvertsOtherAccountsAndTagsAreTotalledOneByOne() {
        add("A", "10", "Food", "Lunch", "trip, work", "2024-03-10");
        add("B", "1,000", "Food", "", "trip", "2024-03-11");
        add("A", "50", "Income", "Salary", "", "2024-03-12");
        HashMap<String, String> rates = new HashMap<>();
        rates.put("B", "0.5");

        // Account A nets -10 + 50 = 40. B's "1,000" parses as 1000, and the 0.5 rate turns it into
        // -500, for a total of -460.00.
        assertEquals("-460.00", ExpenseUtil2.retrieveBalance(db, null, rates));
        List<Map<String, Object>> tags = new ArrayList<>();
        ExpenseUtil2.retrieveTagActivities(db, null, tags, "expensed ASC", false);
        assertEquals(2, tags.size());
        assertEquals("trip", tags.get(0).get("name"));
        // The tag "trip, work" is split on the comma. trip totals 10 + 1000 = 1,010.00, since the
        // tag totals do not apply B's rate.
        assertEquals("1,010.00", tags.get(0).get("expense"));
        assertEquals("work", tags.get(1).get("name"));
    }
}
