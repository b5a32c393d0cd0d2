package com.garvador;

import android.database.Cursor;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers for settings (expense_preference), themes and views, and the reports that group
 * expense_report rows.
 */
public class ExpenseUtil2 {

    // ---- Preferences and sync ----


    // ---- Themes and views ----


    // ---- Reports over expense_report ----

    /** True for "All" or for more than one comma-separated account name. */
    public static boolean isMultipleAccounts(String account) {
        return "All".equals(account) || (account != null && account.split(",").length > 1);
    }

    /** amount times rate as a plain number; a missing or unreadable rate leaves amount as it is. */
    public static String applyRate(String amount, String rate) {
        try {
            return new BigDecimal(amount.replace(",", "").trim())
                    .multiply(new BigDecimal(rate.replace(",", "").trim())).toPlainString();
        } catch (Exception e) {
            return amount;
        }
    }

    /** Midnight at the start of date (in ExpenseManager.dateFormat), or 0 when it does not parse. */
    public static long getStartDate(String date) {
        try {
            return new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US).parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The last millisecond of date (in ExpenseManager.dateFormat), or 0 when it does not parse. */
    public static long getEndDate(String date) {
        long start = getStartDate(date);
        if (start == 0) {
            return 0;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        c.add(Calendar.DATE, 1);
        return c.getTimeInMillis() - 1;
    }

    /** The distinct non-empty values of column over the expense_report rows matching where, by name. */
    public static List<String> getColumnItems(ExpenseDbAdapter db, String where, String column) {
        List<String> items = new ArrayList<String>();
        for (Map<String, String> row : readRows(db, where, column + " COLLATE NOCASE ASC", null)) {
            String value = row.get(column);
            if (value != null && !"".equals(value) && !items.contains(value)) {
                items.add(value);
            }
        }
        return items;
    }

    /** Income less expense over the rows matching where, with a leading '-' when negative. */
    public static String retrieveBalance(ExpenseDbAdapter db, String where, HashMap<String, String> rates) {
        double balance = 0;
        for (Map<String, String> row : readRows(db, where, null, rates)) {
            double amount = ExpenseUtil.calcTotal(0, row.get("amount"));
            balance += "Income".equals(row.get("category")) ? amount : -amount;
        }
        return ExpenseUtil.convertToCurrencyWithMinus(balance);
    }

    /** The sum of amount over the rows matching where, currency-formatted. */
    public static String getExpenseTotal(ExpenseDbAdapter db, String where, HashMap<String, String> rates) {
        double total = 0;
        for (Map<String, String> row : readRows(db, where, null, rates)) {
            total = ExpenseUtil.calcTotal(total, row.get("amount"));
        }
        return ExpenseUtil.convertToCurrencyWithMinus(total);
    }

    /** One row per week (starting on ExpenseManager.firstDayOfWeek) in orderBy order; see retrievePeriodActivities. */
    public static void retrieveWeeklyActivities(ExpenseDbAdapter db, String where, List<Map<String, Object>> out,
                                                String orderBy, boolean isMultiple) {
        retrievePeriodActivities(db, where, out, orderBy, isMultiple, Calendar.WEEK_OF_YEAR, ExpenseManager.dateFormat);
    }

    /** One row per month period (starting on ExpenseManager.firstDayOfMonth), "date" being "yyyy-MM". */
    public static void retrieveMonthlyActivities(ExpenseDbAdapter db, String where, List<Map<String, Object>> out,
                                                 String orderBy, boolean isMultiple) {
        retrievePeriodActivities(db, where, out, orderBy, isMultiple, Calendar.MONTH, "yyyy-MM");
    }

    /** One row per year (starting on ExpenseManager.firstMonthOfYear), "date" being "yyyy". */
    public static void retrieveYearlyActivities(ExpenseDbAdapter db, String where, List<Map<String, Object>> out,
                                                String orderBy, boolean isMultiple) {
        retrievePeriodActivities(db, where, out, orderBy, isMultiple, Calendar.YEAR, "yyyy");
    }

    /**
     * Groups the rows matching where by the period (ExpenseUtil.periodStart field) they fall in, in
     * the order the periods first appear. Each output row has "date" (the period start in
     * dateLabel), "dateRange" ("start - end" in ExpenseManager.dateFormat) and "expense", "income"
     * and "subTotal" (income less expense), formatted.
     */
    private static void retrievePeriodActivities(ExpenseDbAdapter db, String where, List<Map<String, Object>> out,
                                                 String orderBy, boolean isMultiple, int field, String dateLabel) {
        SimpleDateFormat labelFormat = new SimpleDateFormat(dateLabel, Locale.US);
        SimpleDateFormat dateFormat = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
        Map<String, double[]> totals = new LinkedHashMap<String, double[]>();
        Map<String, String> ranges = new HashMap<String, String>();
        for (Map<String, String> row : readRows(db, where, orderBy, isMultiple ? ExpenseManager.allRetrieveCurrencyRate : null)) {
            long expensed = Long.parseLong(row.get("expensed"));
            Calendar start = ExpenseUtil.periodStart(expensed, field, 0);
            String label = labelFormat.format(start.getTime());
            if (!totals.containsKey(label)) {
                Calendar end = ExpenseUtil.periodStart(expensed, field, 1);
                end.add(Calendar.DATE, -1);
                totals.put(label, new double[2]);
                ranges.put(label, dateFormat.format(start.getTime()) + " - " + dateFormat.format(end.getTime()));
            }
            double[] expenseIncome = totals.get(label);
            int index = "Income".equals(row.get("category")) ? 1 : 0;
            expenseIncome[index] = ExpenseUtil.calcTotal(expenseIncome[index], row.get("amount"));
        }
        for (Map.Entry<String, double[]> entry : totals.entrySet()) {
            double[] expenseIncome = entry.getValue();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("date", entry.getKey());
            map.put("dateRange", ranges.get(entry.getKey()));
            map.put("expense", ExpenseUtil.convertToCurrencyWithMinus(expenseIncome[0]));
            map.put("income", ExpenseUtil.convertToCurrencyWithMinus(expenseIncome[1]));
            map.put("subTotal", ExpenseUtil.convertToCurrencyWithMinus(expenseIncome[1] - expenseIncome[0]));
            out.add(map);
        }
    }

    /**
     * One row per distinct value of groupColumn over the rows matching where, in the order the
     * values first appear, with keys name, account, expense, income, amount (both together) and
     * subTotal (income less expense).
     */
    public static void retrieveItemActivities(ExpenseDbAdapter db, String where, List<Map<String, Object>> out,
                                              String groupColumn, String orderBy, boolean isMultiple) {
        retrieveGroupActivities(db, where, out, groupColumn, orderBy, isMultiple, false);
    }

    /** As retrieveItemActivities, grouped by each of the comma-separated tags in expense_tag. */
    public static void retrieveTagActivities(ExpenseDbAdapter db, String where, List<Map<String, Object>> out,
                                             String orderBy, boolean isMultiple) {
        retrieveGroupActivities(db, where, out, "expense_tag", orderBy, isMultiple, true);
    }

    private static void retrieveGroupActivities(ExpenseDbAdapter db, String where, List<Map<String, Object>> out,
                                                String groupColumn, String orderBy, boolean isMultiple, boolean splitTags) {
        Map<String, double[]> totals = new LinkedHashMap<String, double[]>();
        Map<String, String> accounts = new HashMap<String, String>();
        for (Map<String, String> row : readRows(db, where, orderBy, isMultiple ? ExpenseManager.allRetrieveCurrencyRate : null)) {
            String value = ExpenseUtil.utlStr(row.get(groupColumn));
            for (String name : splitTags ? value.split(",") : new String[] {value}) {
                name = splitTags ? name.trim() : name;
                if (splitTags && "".equals(name)) {
                    continue;
                }
                if (!totals.containsKey(name)) {
                    totals.put(name, new double[2]);
                    accounts.put(name, row.get("account"));
                }
                double[] expenseIncome = totals.get(name);
                int index = "Income".equals(row.get("category")) ? 1 : 0;
                expenseIncome[index] = ExpenseUtil.calcTotal(expenseIncome[index], row.get("amount"));
            }
        }
        for (Map.Entry<String, double[]> entry : totals.entrySet()) {
            double[] expenseIncome = entry.getValue();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", entry.getKey());
            map.put("account", accounts.get(entry.getKey()));
            map.put("expense", ExpenseUtil.convertToCurrencyWithMinus(expenseIncome[0]));
            map.put("income", ExpenseUtil.convertToCurrencyWithMinus(expenseIncome[1]));
            map.put("amount", ExpenseUtil.convertToCurrencyWithMinus(expenseIncome[0] + expenseIncome[1]));
            map.put("subTotal", ExpenseUtil.convertToCurrencyWithMinus(expenseIncome[1] - expenseIncome[0]));
            out.add(map);
        }
    }

    /**
     * The expense_report rows matching where, in orderBy order, as column-to-value maps. With rates,
     * each amount is first converted by its account's rate.
     */
    private static List<Map<String, String>> readRows(ExpenseDbAdapter db, String where, String orderBy,
                                                      HashMap<String, String> rates) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        if (!db.isDbOpen()) {
            db.open();
        }
        Cursor c = db.fetchExpense(where, orderBy);
        if (c == null) {
            return rows;
        }
        while (c.moveToNext()) {
            Map<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.put(c.getColumnName(i), c.getString(i));
            }
            if (rates != null) {
                row.put("amount", applyRate(row.get("amount"), rates.get(row.get("account"))));
            }
            rows.add(row);
        }
        c.close();
        return rows;
    }


    // ---- Budgets ----


    // ---- Sorting ----


}
