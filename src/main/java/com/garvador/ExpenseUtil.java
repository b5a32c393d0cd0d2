package com.garvador;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Static helpers on amounts, dates, periods and the repeating entries of expense_repeating.
 */
public class ExpenseUtil {

    // ---- Strings and numbers ----


    // ---- Dates ----


    // ---- Periods and where clauses ----

    /** The week containing today, starting on ExpenseManager.firstDayOfWeek, shifted by counter weeks. */
    public static String getWeekPeriod(int counter) {
        return getPeriod(Calendar.WEEK_OF_YEAR, counter);
    }

    /** The month period containing today, starting on ExpenseManager.firstDayOfMonth, shifted by counter months. */
    public static String getMonthPeriod(int counter) {
        return getPeriod(Calendar.MONTH, counter);
    }

    /** The year starting on ExpenseManager.firstMonthOfYear and firstDayOfMonth, shifted by counter years. */
    public static String getYear(int counter) {
        return getPeriod(Calendar.YEAR, counter);
    }

    /** "start - end" in ExpenseManager.dateFormat; the end is the day before the next period starts. */
    private static String getPeriod(int field, int counter) {
        long now = System.currentTimeMillis();
        Calendar end = periodStart(now, field, counter + 1);
        end.add(Calendar.DATE, -1);
        SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
        return sdf.format(periodStart(now, field, counter).getTime()) + " - " + sdf.format(end.getTime());
    }

    /**
     * Midnight of the first day of the week, month or year period (field WEEK_OF_YEAR, MONTH or
     * YEAR) that holds millis, shifted by counter periods.
     */
    static Calendar periodStart(long millis, int field, int counter) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        if (field == Calendar.WEEK_OF_YEAR) {
            day -= (c.get(Calendar.DAY_OF_WEEK) - ExpenseManager.firstDayOfWeek + 7) % 7;
            day += 7 * counter;
        } else if (field == Calendar.MONTH) {
            if (day < ExpenseManager.firstDayOfMonth) {
                month--;
            }
            month += counter;
            day = ExpenseManager.firstDayOfMonth;
        } else {
            if (month < ExpenseManager.firstMonthOfYear
                    || (month == ExpenseManager.firstMonthOfYear && day < ExpenseManager.firstDayOfMonth)) {
                year--;
            }
            year += counter;
            month = ExpenseManager.firstMonthOfYear;
            day = ExpenseManager.firstDayOfMonth;
        }
        c.clear();
        c.set(year, month, day);
        return c;
    }


    // ---- expense_repeating and expense_report ----


}
