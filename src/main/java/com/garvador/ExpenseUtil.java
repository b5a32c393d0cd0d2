package com.garvador;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers on amounts, dates, periods and the repeating entries of expense_repeating.
 */
public class ExpenseUtil {

    // ---- Strings and numbers ----

    /** Null gives "", otherwise the text itself. */
    public static String utlStr(String s) {
        return Util.utlStr(s);
    }

    /** Same as utlStr. */
    public static String strUtil(String s) {
        return utlStr(s);
    }

    /** a + b; "," grouping is ignored and null, "" or unparsable counts as 0. */
    public static double addAmount(String a, String b) {
        return Util.convertStrToDouble(a) + Util.convertStrToDouble(b);
    }

    /** total + amount; a leading "-" subtracts, and null, "" or unparsable adds 0. */
    public static double calcTotal(double total, String amount) {
        return total + Util.convertStrToDouble(amount);
    }

    /** part as a whole percentage of total; 0 when total is 0. */
    public static int calcPercent(String total, String part) {
        double totalValue = Util.convertStrToDouble(total);
        return totalValue == 0 ? 0 : (int) (Util.convertStrToDouble(part) * 100 / totalValue);
    }

    /** Two decimals with "," grouping; a negative is shown in parentheses, "(1,234.50)". */
    public static String convertToCurrency(double amount) {
        return new DecimalFormat("#,##0.00;(#,##0.00)", DecimalFormatSymbols.getInstance(Locale.US))
                .format(amount);
    }

    public static String convertToCurrency(String amount) {
        return convertToCurrency(Util.convertStrToDouble(amount));
    }

    /** Two decimals with "," grouping; a negative keeps its leading "-", "-1,234.50". */
    public static String convertToCurrencyWithMinus(double amount) {
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }

    public static String convertToCurrencyWithMinus(String amount) {
        return convertToCurrencyWithMinus(Util.convertStrToDouble(amount));
    }

    /** The number in s; null or unreadable text gives 0. */
    public static long strToLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- Dates ----

    public static String covertDateLongToStr(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(millis);
    }

    /** The date in millis; null, "" or unparsable text gives 0. */
    public static long covertDateStrTolong(String date, String pattern, Locale locale) {
        try {
            return new SimpleDateFormat(pattern, locale).parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** As covertDateStrTolong, but null or unparsable text gives the current time. */
    public static long convertDateStrTolongDefaultNow(String date, String pattern, Locale locale) {
        long millis = covertDateStrTolong(date, pattern, locale);
        return millis == 0 ? System.currentTimeMillis() : millis;
    }

    /**
     * Re-formats a date string; parsing is lenient ("2024-3-7" reads as yyyy-MM-dd). Unparsable
     * input comes back unchanged.
     */
    public static String ConvertDateFormats(String fromPattern, String toPattern, String value) {
        return Util.convertDateFormat(value, fromPattern, toPattern);
    }

    /**
     * Advances a date (in ExpenseManager.dateFormat) by count cycles of a frequency code, one
     * cycle at a time as the repeating entries step: "1/2m" goes from the 1st to the 16th, and
     * from any other day to the 1st of the next month. Null when the date or count is unreadable.
     */
    public static String calculateNextExpenseDate(String date, String frequency, String count) {
        SimpleDateFormat format = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(date));
            for (int i = Integer.parseInt(count.trim()); i > 0; i--) {
                if ("1d".equalsIgnoreCase(frequency))
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                if ("7d".equalsIgnoreCase(frequency))
                    calendar.add(Calendar.DAY_OF_YEAR, 7);
                if ("14d".equalsIgnoreCase(frequency))
                    calendar.add(Calendar.DAY_OF_YEAR, 14);
                if ("28d".equalsIgnoreCase(frequency))
                    calendar.add(Calendar.DAY_OF_YEAR, 28);
                if ("1/2m".equalsIgnoreCase(frequency)) {
                    if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
                        calendar.add(Calendar.DAY_OF_YEAR, 15);
                    } else {
                        calendar.add(Calendar.MONTH, 1);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                    }
                }
                if ("1m".equalsIgnoreCase(frequency))
                    calendar.add(Calendar.MONTH, 1);
                if ("2m".equalsIgnoreCase(frequency))
                    calendar.add(Calendar.MONTH, 2);
                if ("3m".equalsIgnoreCase(frequency))
                    calendar.add(Calendar.MONTH, 3);
                if ("6m".equalsIgnoreCase(frequency))
                    calendar.add(Calendar.MONTH, 6);
                if ("12m".equalsIgnoreCase(frequency))
                    calendar.add(Calendar.MONTH, 12);
            }
        } catch (Exception e) {
            return null;
        }
        return format.format(calendar.getTime());
    }

    /**
     * The cycles of a frequency code from firstDate (in ExpenseManager.dateFormat) that fall on or
     * before today, capped at numberOfPayments when that is above 0.
     */
    public static int calcPaidCycle(String firstDate, String frequency, String numberOfPayments) {
        int limit = Util.convertStrToInt(numberOfPayments);
        long endOfToday = Util.getEndOfDayLong();
        int cycles = 0;
        while (limit <= 0 || cycles < limit) {
            String date = calculateNextExpenseDate(firstDate, frequency, "" + cycles);
            if (date == null || covertDateStrTolong(date, ExpenseManager.dateFormat, Locale.US) > endOfToday) {
                break;
            }
            cycles++;
        }
        return cycles;
    }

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
        return formatPeriod(periodStart(now, field, counter), periodStart(now, field, counter + 1));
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

    /**
     * The block of weeks weeks holding today, shifted by counter blocks. Blocks start on
     * ExpenseManager.firstDayOfWeek of an odd WEEK_OF_YEAR when startOddWeek, else of an even one.
     */
    public static String getWeekIntervalPeriod(int counter, int weeks, boolean startOddWeek) {
        return formatPeriod(weekIntervalStart(counter, weeks, startOddWeek),
                weekIntervalStart(counter + 1, weeks, startOddWeek));
    }

    /**
     * The block of months months holding today, shifted by counter blocks. Blocks are counted from
     * the year start (ExpenseManager.firstMonthOfYear, firstDayOfMonth).
     */
    public static String getMonthIntervalPeriod(int counter, int months) {
        return formatPeriod(monthIntervalStart(counter, months), monthIntervalStart(counter + 1, months));
    }

    /** "start - end" in ExpenseManager.dateFormat, the end being the day before next. */
    static String formatPeriod(Calendar start, Calendar next) {
        next.add(Calendar.DATE, -1);
        SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
        return sdf.format(start.getTime()) + " - " + sdf.format(next.getTime());
    }

    private static Calendar weekIntervalStart(int counter, int weeks, boolean startOddWeek) {
        Calendar c = periodStart(System.currentTimeMillis(), Calendar.WEEK_OF_YEAR, 0);
        int weeksIntoBlock = ((c.get(Calendar.WEEK_OF_YEAR) - (startOddWeek ? 1 : 0)) % weeks + weeks) % weeks;
        c.add(Calendar.DATE, 7 * (counter * weeks - weeksIntoBlock));
        return c;
    }

    private static Calendar monthIntervalStart(int counter, int months) {
        Calendar c = periodStart(System.currentTimeMillis(), Calendar.MONTH, 0);
        int monthsIntoBlock = ((c.get(Calendar.MONTH) - ExpenseManager.firstMonthOfYear) % months + months) % months;
        c.add(Calendar.MONTH, counter * months - monthsIntoBlock);
        return c;
    }

    /** expense_report rows of the week counter weeks from this one; see whereClause. */
    public static String thisWeekWhereClause(int counter, String accountFilter, int type) {
        long now = System.currentTimeMillis();
        return whereClause(periodStart(now, Calendar.WEEK_OF_YEAR, counter),
                periodStart(now, Calendar.WEEK_OF_YEAR, counter + 1), accountFilter, type);
    }

    /** expense_report rows of the month period counter months from this one; see whereClause. */
    public static String thisMonthWhereClause(int counter, String accountFilter, int type) {
        long now = System.currentTimeMillis();
        return whereClause(periodStart(now, Calendar.MONTH, counter),
                periodStart(now, Calendar.MONTH, counter + 1), accountFilter, type);
    }

    /** expense_report rows of the year counter years from this one; see whereClause. */
    public static String thisYearWhereClause(int counter, String accountFilter, int type) {
        long now = System.currentTimeMillis();
        return whereClause(periodStart(now, Calendar.YEAR, counter),
                periodStart(now, Calendar.YEAR, counter + 1), accountFilter, type);
    }

    /** expense_report rows of the getWeekIntervalPeriod block; see whereClause. */
    public static String thisWeekIntervalWhereClause(int counter, String accountFilter, int type, int weeks,
            boolean startOddWeek) {
        return whereClause(weekIntervalStart(counter, weeks, startOddWeek),
                weekIntervalStart(counter + 1, weeks, startOddWeek), accountFilter, type);
    }

    /** expense_report rows of the getMonthIntervalPeriod block; see whereClause. */
    public static String thisMonthIntervalWhereClause(int counter, String accountFilter, int type, int months) {
        return whereClause(monthIntervalStart(counter, months), monthIntervalStart(counter + 1, months),
                accountFilter, type);
    }

    /**
     * "expensed>=start AND expensed<=(next - 1 ms)", plus the accounts of accountFilter unless it is
     * "All", plus "AND category!='Income'" for type 2 (expenses).
     */
    private static String whereClause(Calendar start, Calendar next, String accountFilter, int type) {
        String where = "expensed>=" + start.getTimeInMillis() + " AND expensed<=" + (next.getTimeInMillis() - 1);
        if (accountFilter != null && !"".equals(accountFilter) && !"All".equalsIgnoreCase(accountFilter)) {
            where += " AND account in (" + ExpenseUtil2.processStr(accountFilter) + ")";
        }
        if (type == 2) {
            where += " AND category!='Income'";
        }
        return where;
    }


    // ---- expense_repeating and expense_report ----

    /**
     * The account at Default_Account_Index in MY_ACCOUNT_NAMES; the first one when the index is
     * out of range.
     */
    public static String retrieveDefaultAccount(Context context, ExpenseDbAdapter db) {
        String[] accounts = ExpenseUtil2.getValue(context, db, "MY_ACCOUNT_NAMES", "Personal Expense").split(",");
        int index = ExpenseUtil2.getValue(context, db, "Default_Account_Index", 0);
        return index >= 0 && index < accounts.length ? accounts[index] : accounts[0];
    }

    /**
     * Appends one map per expense_repeating row matching where, with the columns under the keys
     * the lists read (rowId, paymentMethod, frequencyValue = the code and frequency = its English
     * label, numberOfPayment, remindTime, paidCycle, paidCycleInt, next payment and first dates as
     * millis and in ExpenseManager.dateFormat, ...).
     */
    public static void retrieveRepeatingExpense(Context context, ExpenseDbAdapter db, String where,
            String orderBy, List<Map<String, String>> out) {
        boolean opened = !db.isDbOpen();
        if (opened) db.open();
        Cursor c = db.fetch("expense_repeating", null, where, orderBy);
        while (c != null && c.moveToNext()) {
            Map<String, String> row = new HashMap<String, String>();
            String[][] keys = {{"account", "account"}, {"description", "description"}, {"amount", "amount"},
                    {"category", "category"}, {"subcategory", "subcategory"}, {"paymentMethod", "payment_method"},
                    {"frequencyValue", "frequency"}, {"numberOfPayment", "number_of_payment"},
                    {"remindTime", "remind_time"}, {"paidCycle", "paid_cycle"}, {"property", "property"},
                    {"status", "status"}, {"property2", "property2"}, {"property3", "property3"}};
            for (String[] key : keys) {
                row.put(key[0], utlStr(c.getString(c.getColumnIndex(key[1]))));
            }
            row.put("rowId", "" + c.getLong(c.getColumnIndex("_id")));
            int frequency = java.util.Arrays.asList(ExpenseConstants.mFrequencyValue).indexOf(row.get("frequencyValue"));
            row.put("frequency", frequency < 0 ? "" : ExpenseConstants.mFrequency[frequency]);
            row.put("paidCycleInt", "" + ExpenseUtil2.strToInt(row.get("paidCycle"), 0));
            long next = c.getLong(c.getColumnIndex("next_payment_date"));
            long first = c.getLong(c.getColumnIndex("first_expensed"));
            row.put("nextPaymentDateLong", "" + next);
            row.put("nextPaymentDate", covertDateLongToStr(next, ExpenseManager.dateFormat));
            row.put("firstExpenseDateLong", "" + first);
            row.put("firstExpenseDate", covertDateLongToStr(first, ExpenseManager.dateFormat));
            putDisplayKeys(row, next, first);
            out.add(row);
        }
        if (c != null) c.close();
        if (opened) db.close();
    }

    /**
     * The keys the loan and fixed-deposit lists show: the amount as expenseAmount or incomeAmount,
     * paidCycleText "paid/number", nextPaymentDateStr ("" once every cycle is paid) and, for a
     * loan (property3 "loan,principal,rate"), paidPrincipal and totalPaidBalance "paid / balance"
     * over the paid cycles of its schedule.
     */
    private static void putDisplayKeys(Map<String, String> row, long next, long first) {
        boolean income = row.get("category").startsWith("Income");
        row.put("expenseAmount", income ? "" : convertToCurrency(row.get("amount")));
        row.put("incomeAmount", income ? convertToCurrency(row.get("amount")) : "");
        int number = Util.convertStrToInt(row.get("numberOfPayment"));
        int paid = Util.convertStrToInt(row.get("paidCycle"));
        row.put("paidCycleText", paid + "/" + row.get("numberOfPayment"));
        row.put("nextPaymentDateStr", next > 0 && (number <= 0 || paid < number) ? row.get("nextPaymentDate") : "");
        if (row.get("property3").startsWith("loan")) {
            String[] loan = row.get("property3").split(",");
            double principal = loan.length > 1 ? Util.convertStrToDouble(loan[1]) : 0;
            double rate = loan.length > 2 ? Util.convertStrToDouble(loan[2]) : 0;
            double paidPrincipal = 0;
            for (Map<String, Object> payment : ExpenseRepeatingLoan.fillScheduleData(principal, rate,
                    Util.convertStrToDouble(row.get("amount")), paid, row.get("frequencyValue"), first)) {
                paidPrincipal += Util.convertStrToDouble((String) payment.get("principal"));
            }
            row.put("paidPrincipal", "" + paidPrincipal);
            row.put("totalPaidBalance", Util.toCurrency(paidPrincipal) + " / " + Util.toCurrency(principal - paidPrincipal));
        }
    }

    /**
     * Posts the due cycles of the expense_repeating rows (reminders aside) into expense_report.
     * Cycle i falls on first_expensed advanced by i frequency steps; each one due by the end of
     * today, or every remaining one when property2 is "YES" (process future transactions), becomes
     * a row at noon of its day, the rule's fields copied, with description "Repeating:" plus the
     * rule's description and reference "cycle/number". A rule of category "Account Transfer" posts
     * "Transfer:" rows instead, each with an Income / Account Transfer row on the target account
     * (the rule's property, source account as its property; amount times the payment method's
     * "|pair=rate" where it has one), as FixedDepositAddEdit does. paid_cycle and next_payment_date then
     * move past the posted cycles. A number_of_payment of 0 or less repeats without end.
     */
    public static void checkRepeatingPayment(Context context, ExpenseDbAdapter db) {
        List<Map<String, String>> rules = new ArrayList<Map<String, String>>();
        retrieveRepeatingExpense(context, db, null, null, rules);
        boolean opened = !db.isDbOpen();
        if (opened) db.open();
        long endOfToday = Util.getEndOfDayLong();
        long now = System.currentTimeMillis();
        boolean posted = false;
        for (Map<String, String> rule : rules) {
            if (rule.get("property2").startsWith("Reminder:") || strToLong(rule.get("firstExpenseDateLong")) <= 0) {
                continue;
            }
            int number = Util.convertStrToInt(rule.get("numberOfPayment"));
            boolean future = number > 0 && "YES".equalsIgnoreCase(rule.get("property2"));
            int paid = Util.convertStrToInt(rule.get("paidCycle"));
            long due = dueDate(rule, paid);
            // A one-time code never moves the date: its first cycle is the only one.
            boolean transfer = "Account Transfer".equals(rule.get("category"));
            String description = (transfer ? "Transfer:" : "Repeating:") + rule.get("description");
            String payment = rule.get("paymentMethod");
            String targetAmount = payment.indexOf("=") != -1 && payment.indexOf("|") != -1
                    ? CurrencyConverter.curRound(Util.convertStrToDouble(rule.get("amount"))
                        * Util.convertStrToDouble(payment.substring(payment.indexOf("=") + 1))).replaceAll(",", "")
                    : rule.get("amount");
            while ((number <= 0 || paid < number) && due > 0 && (future || due <= endOfToday)
                    && (paid == 0 || due > dueDate(rule, paid - 1))) {
                db.insert("expense_report", db.getContentValues(rule.get("account"), rule.get("amount"),
                        rule.get("category"), rule.get("subcategory"), payment,
                        description, (paid + 1) + "/" + rule.get("numberOfPayment"),
                        rule.get("property"), rule.get("status"), "", "", "", "", "", "",
                        due + 12 * 60 * 60 * 1000L, now));
                if (transfer) {
                    db.insert("expense_report", db.getContentValues(rule.get("property"), targetAmount, "Income",
                            "Account Transfer", payment, description, (paid + 1) + "/" + rule.get("numberOfPayment"),
                            rule.get("account"), rule.get("status"), "", "", "", "", "", "",
                            due + 12 * 60 * 60 * 1000L, now));
                }
                posted = true;
                paid++;
                due = dueDate(rule, paid);
            }
            if (paid != Util.convertStrToInt(rule.get("paidCycle")) || due != strToLong(rule.get("nextPaymentDateLong"))) {
                ContentValues values = new ContentValues();
                values.put("paid_cycle", "" + paid);
                values.put("next_payment_date", due);
                db.update("expense_repeating", Long.parseLong(rule.get("rowId")), values);
            }
        }
        if (opened) db.close();
        if (posted) ExpenseUtil2.updateSyncFlag(context, true);
    }

    /** Midnight of cycle number cycle of a rule, counted from its first date; 0 when unreadable. */
    private static long dueDate(Map<String, String> rule, int cycle) {
        String date = calculateNextExpenseDate(rule.get("firstExpenseDate"), rule.get("frequencyValue"), "" + cycle);
        return date == null ? 0 : covertDateStrTolong(date, ExpenseManager.dateFormat, Locale.US);
    }

    /**
     * "title@text" for each expense_repeating row whose reminder is due. remind_time is
     * "<day>,<hour>", the positions in the repeating forms' reminder lists: day 0 "Never", 1 "On due
     * date", n "n-1 days before due"; hour n "n:00". The reminder falls that many days before the
     * next payment date at that hour, and is given once, on the first call from then to the end of
     * the due day, while payments are left. The title is "$Reminder" for reminders, "$Transfer" for
     * account transfers and otherwise the account.
     */
    public static ArrayList<String> checkRepeatingPaymentAlerts(Context context, ExpenseDbAdapter db) {
        ArrayList<String> messages = new ArrayList<String>();
        List<Map<String, String>> rules = new ArrayList<Map<String, String>>();
        retrieveRepeatingExpense(context, db, null, null, rules);
        SharedPreferences prefs = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        for (Map<String, String> rule : rules) {
            String[] remindTime = (rule.get("remindTime") + ",0").split(",");
            int days = Util.convertStrToInt(remindTime[0]);
            int numberOfPayment = Util.convertStrToInt(rule.get("numberOfPayment"));
            Calendar due = Calendar.getInstance();
            due.setTimeInMillis(Long.parseLong(rule.get("nextPaymentDateLong")));
            Calendar remindAt = Calendar.getInstance();
            remindAt.setTimeInMillis(Util.getStartOfDayLong(due));
            remindAt.add(Calendar.DATE, 1 - days);
            remindAt.set(Calendar.HOUR_OF_DAY, Util.convertStrToInt(remindTime[1]));
            String key = rule.get("rowId") + "_REPEATING_ALERT";
            if (days <= 0 || due.getTimeInMillis() <= 0 || now < remindAt.getTimeInMillis()
                    || now > Util.getEndOfDayLong(due) || prefs.getLong(key, 0) == due.getTimeInMillis()
                    || (numberOfPayment > 0 && Util.convertStrToInt(rule.get("paidCycle")) >= numberOfPayment)) {
                continue;
            }
            prefs.edit().putLong(key, due.getTimeInMillis()).commit();
            String title = rule.get("account");
            if (rule.get("property2").startsWith("Reminder:")) {
                title = "$Reminder";
            } else if ("Account Transfer".equals(rule.get("category"))) {
                title = "$Transfer";
            }
            messages.add(title + "@" + rule.get("description") + " " + convertToCurrency(rule.get("amount"))
                    + " - " + context.getString(R.string.due_date) + ": " + rule.get("nextPaymentDate"));
        }
        return messages;
    }

    /** Writes dirPath/account.csv with the account's expense_report rows; "All" takes every account. */
    public static void backup(ExpenseDbAdapter db, String account, String dirPath) {
        String where = "All".equals(account) ? "" : "account in (" + ExpenseUtil2.processStr(account) + ")";
        String csv = ExpenseAccountActivities.retrieveAccountActivities(db, where, new ArrayList<Map<String, Object>>(),
                true, "expensed ASC");
        ExpenseExport.saveToFile(dirPath, account + ".csv", csv);
    }

    /**
     * One row per category over the expense_report rows matching where, with keys category,
     * amount, expense and account; several accounts are first converted by their rates.
     */
    public static void retrieveCategoryExpense(ExpenseDbAdapter db, String where, List<Map<String, Object>> out,
                                               boolean multiAccount) {
        ExpenseUtil2.retrieveItemActivities(db, where, out, "category", null, multiAccount);
        for (Map<String, Object> row : out) {
            row.put("category", row.get("name"));
        }
    }

}
