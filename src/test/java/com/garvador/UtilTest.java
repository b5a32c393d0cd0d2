/*
 * Checks the static helpers that read and format amounts and that compute date ranges; the ranges
 * depend on the static first-day-of-month and first-month-of-year settings on ExpenseManager.
 * Those settings are reset after every test, because tests change them and static fields outlive a
 * single test.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

public class UtilTest {

    @After
    public void restoreSettings() {
        ExpenseManager.firstDayOfMonth = 1;
        ExpenseManager.firstMonthOfYear = 0;
    }

    @Test
    public void amountsAreReadFormattedAndGroupedWithTheirSign() {
        assertEquals(1234.5, Util.convertStrToDouble("1,234.50"), 0);
        // Text that does not parse, null and an empty string all give zero.
        assertEquals(0, Util.convertStrToDouble("12abc"), 0);
        assertEquals(0, Util.convertStrToDouble(null), 0);
        assertEquals(0, Util.convertStrToInt(""));

        assertEquals("-1,234,567.50", Util.toCurrency(-1234567.5));
        // NaN formats as empty text; convertToCurrency writes a negative in parentheses, while
        // convertToCurrencyWithMinus keeps the sign.
        assertEquals("", Util.toCurrency(Double.NaN));
        assertEquals("(1,234.50)", ExpenseUtil.convertToCurrency("-1,234.5"));
        assertEquals("-1,234.50", ExpenseUtil.convertToCurrencyWithMinus(-1234.5));
        assertEquals("0.12346", Util.digitRound(0.123456, 5));

        // Grouping applies to the integer part only: a trailing point is kept, decimals stay
        // ungrouped, and text that is not a number comes back unchanged.
        assertEquals("1,234.", Util.addSeparator("1234."));
        assertEquals("-1,234,567.891", Util.addSeparator("-1234567.891"));
        assertEquals("12a4", Util.addSeparator("12a4"));
    }

    @Test
    public void dayRangesRunFromMidnightToTheLastMillisecond() {
        Calendar now = Calendar.getInstance();
        // With months starting on day 28, this month runs from midnight on the 28th that begins
        // the current period to one millisecond before the next 28th.
        ExpenseManager.firstDayOfMonth = 28;
        Map<String, Long> month = Util.getDayRange("thisMonth");
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(month.get("startDate"));
        assertEquals(28, start.get(Calendar.DATE));
        // Hour and minute are never negative, so a sum of zero means both are zero.
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY) + start.get(Calendar.MINUTE));
        assertTrue(month.get("startDate") <= now.getTimeInMillis() && now.getTimeInMillis() <= month.get("endDate"));
        start.add(Calendar.MONTH, 1);
        assertEquals(start.getTimeInMillis() - 1, (long) month.get("endDate"));

        // Months are zero-based, so 11 is December: the year starts on 31 December of last year,
        // or of this year when today is that day, and ytd ends at the end of today.
        ExpenseManager.firstMonthOfYear = 11;
        ExpenseManager.firstDayOfMonth = 31;
        Map<String, Long> ytd = Util.getDayRange("ytd");
        start.setTimeInMillis(ytd.get("startDate"));
        boolean lastDayOfYear = now.get(Calendar.MONTH) == 11 && now.get(Calendar.DATE) == 31;
        assertEquals(now.get(Calendar.YEAR) - (lastDayOfYear ? 0 : 1), start.get(Calendar.YEAR));
        assertEquals(Util.getEndOfDayLong(), (long) ytd.get("endDate"));
    }
}
