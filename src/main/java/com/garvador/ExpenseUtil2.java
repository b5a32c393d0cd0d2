package com.garvador;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.garvador.webserver.AndroidWebServerUtil;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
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

    /** The value stored in expense_preference under name, or def when there is none. */
    public static String getValue(Context ctx, ExpenseDbAdapter db, String name, String def) {
        boolean wasOpen = db.isDbOpen();
        if (!wasOpen) db.open();
        Cursor cursor = db.fetch("expense_preference", new String[] { "value" }, "name=?",
                new String[] { name }, null);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : def;
        } finally {
            cursor.close();
            if (!wasOpen) db.close();
        }
    }

    /** The stored value read as an int; def when there is none or it is not a number. */
    public static int getValue(Context ctx, ExpenseDbAdapter db, String name, int def) {
        return strToInt(getValue(ctx, db, name, null), def);
    }

    /** Stores value under name in the table, replacing the row of that name if there is one. */
    public static boolean saveRecord(Context ctx, ExpenseDbAdapter db, String table, String name, String value) {
        boolean wasOpen = db.isDbOpen();
        if (!wasOpen) db.open();
        Cursor cursor = db.fetch(table, new String[] { "_id" }, "name=?", new String[] { name }, null);
        try {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("value", value);
            return cursor.moveToFirst() ? db.update(table, cursor.getLong(0), values)
                    : db.insert(table, values) != -1;
        } finally {
            cursor.close();
            if (!wasOpen) db.close();
        }
    }

    /** Deletes the expense_preference rows of name; true if one was deleted. */
    public static boolean deleteValue(Context ctx, ExpenseDbAdapter db, String name) {
        boolean wasOpen = db.isDbOpen();
        if (!wasOpen) db.open();
        boolean deleted = db.delete("expense_preference", "name", name);
        if (!wasOpen) db.close();
        return deleted;
    }

    /** Deletes every row of the app's tables: transactions, repeating, budgets, notes, categories, settings. */
    public static void clearAllData(Context ctx) {
        ExpenseDbAdapter db = new ExpenseDbAdapter(ctx);
        db.open();
        for (String table : new String[] { "expense_report", "expense_repeating", "expense_budget", "expense_note",
                "expense_category", "expense_preference" }) {
            db.delete("DELETE FROM " + table);
        }
        db.close();
    }

    /** Integer.parseInt of the trimmed text, or def when it is not a number. */
    public static int strToInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Reads a JSON object of names to texts (the CATEGORY_ICON value); "" or null gives an empty map. */
    public static HashMap<String, String> strToMap(String s) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(s);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        } catch (Exception e) {
            // null, "" or not JSON: no entries
        }
        return map;
    }

    /** Turns a comma list into the body of an SQL IN list: "Food, Car's" gives "'Food','Car''s'". */
    public static String processStr(String csv) {
        if (csv == null) return "";
        StringBuilder in = new StringBuilder();
        for (String item : csv.split(",")) {
            if (in.length() > 0) in.append(',');
            in.append('\'').append(item.trim().replace("'", "''")).append('\'');
        }
        return in.toString();
    }

    /** "column LIKE '%a%' OR column LIKE '%b%'" for the items of a comma list, quotes doubled. */
    public static String processLikeStr(String column, String csv) {
        StringBuilder like = new StringBuilder();
        for (String item : csv.split(",")) {
            if (like.length() > 0) like.append(" OR ");
            like.append(column).append(" LIKE '%").append(item.trim().replace("'", "''")).append("%'");
        }
        return like.toString();
    }

    /** Records whether there are local changes for the cloud sync to upload (SYNC_FLAG). */
    public static void updateSyncFlag(Context ctx, boolean changed) {
        ctx.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE).edit()
                .putBoolean("SYNC_FLAG", changed).commit();
    }


    // ---- Themes and views ----

    /**
     * Before setContentView: applies the saved theme (THEME_COLOR: 1 and above 3 are dark) and
     * colours the action bar with the accent colour, with the Up arrow when showUp.
     */
    public static void setThemeActionBar1(Activity activity, boolean showUp) {
        activity.setTheme(isDarkTheme(activity) ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(getAccentColor(activity)));
                actionBar.setDisplayHomeAsUpEnabled(showUp);
            }
        }
    }

    /** Before setContentView, for tabbed pages that install their own Toolbar. */
    public static void setThemeActionBarTabPage(Activity activity) {
        activity.setTheme(isDarkTheme(activity) ? R.style.AppTheme_Dark_NoActionBar
                : R.style.AppTheme_Light_NoActionBar);
    }

    /**
     * Before setContentView, for the home page, which installs its own Toolbar: the bar's texts are
     * black on a light bar colour and white on a dark one.
     */
    public static void setThemeActionBarHome(Activity activity) {
        setThemeActionBarTabPage(activity);
        activity.getTheme().applyStyle(ColorUtils.calculateLuminance(getAccentColor(activity)) > 0.18
                ? R.style.HomeBarBlack : R.style.HomeBarWhite, true);
    }

    private static boolean isDarkTheme(Context ctx) {
        int themeColor = ctx.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE)
                .getInt("THEME_COLOR", 0);
        return themeColor == 1 || themeColor > 3;
    }

    /** After setContentView: pads the content by the system-bar insets. */
    public static void setupInsets(Activity activity) {
        ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById(android.R.id.content),
                new OnApplyWindowInsetsListener() {
                    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                        return insets;
                    }
                });
    }

    /** The action-bar colour chosen in the display settings: ACTIONBAR_ID (default 1) in button_color_list. */
    public static int getAccentColor(Context ctx) {
        String[] colors = ctx.getString(R.string.button_color_list).split(",");
        int index = ctx.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE)
                .getInt("ACTIONBAR_ID", 1);
        return Color.parseColor(colors[index >= 0 && index < colors.length ? index : 1].trim());
    }

    /** The colour of the home page's add buttons: the theme's accent. */
    public static int getAccentColor1(Context ctx) {
        TypedValue value = new TypedValue();
        ctx.getTheme().resolveAttribute(R.attr.accent, value, true);
        return value.data;
    }

    /** Tints the icon of an image button. */
    public static void iconStyle(Context ctx, ImageButton button, int color) {
        button.setColorFilter(color);
    }

    /** Sets the list's height to the sum of its item heights and dividers, so it needs no scrolling. */
    public static void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /** Starts the calling screen again with its own Intent. */
    public static void reset(Context ctx) {
        Util.reset(ctx);
    }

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

    /**
     * Midnight at the start of date (in ExpenseManager.dateFormat, or a year such as "2026", the
     * yearly charts' label), or 0 when it does not parse.
     */
    public static long getStartDate(String date) {
        return ExpenseUtil.covertDateStrTolong(date, isYear(date) ? "yyyy" : ExpenseManager.dateFormat, Locale.US);
    }

    /** The last millisecond of date (a day, or a whole year), or 0 when it does not parse. */
    public static long getEndDate(String date) {
        long start = getStartDate(date);
        if (start == 0) {
            return 0;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        c.add(isYear(date) ? Calendar.YEAR : Calendar.DATE, 1);
        return c.getTimeInMillis() - 1;
    }

    private static boolean isYear(String date) {
        return date != null && date.matches("\\d{4}");
    }

    /**
     * "startMillis,endMillisExclusive" of the range at index in R.string.date_range; "" for All,
     * for an index past it or for -1.
     */
    public static String getDateRangeLong(int index) {
        if (index < 0 || index >= 9) {
            return "";
        }
        String[] range = ExpenseCustomActivities.getWhereClause(null, index, null, null).split(",");
        return getStartDate(range[0]) + "," + (getEndDate(range[1]) + 1);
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
        Map<String, double[]> totals = new LinkedHashMap<String, double[]>();
        Map<String, String> ranges = new HashMap<String, String>();
        for (Map<String, String> row : readRows(db, where, orderBy, isMultiple ? ExpenseManager.allRetrieveCurrencyRate : null)) {
            long expensed = Long.parseLong(row.get("expensed"));
            Calendar start = ExpenseUtil.periodStart(expensed, field, 0);
            String label = labelFormat.format(start.getTime());
            if (!totals.containsKey(label)) {
                totals.put(label, new double[2]);
                ranges.put(label, ExpenseUtil.formatPeriod(start, ExpenseUtil.periodStart(expensed, field, 1)));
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

    /** One row per subcategory over the rows matching where: "category" (the subcategory), amount and income. */
    public static void retrieveSubCategoryExpense(ExpenseDbAdapter db, String where, List<Map<String, Object>> out,
                                                  boolean isMultiple) {
        retrieveGroupActivities(db, where, out, "subcategory", null, isMultiple, false);
        for (Map<String, Object> row : out) {
            row.put("category", row.get("name"));
        }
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
     * Adds to where the page's accounts (allAccountsCsv on the "All" page) and, when excludeTransfer
     * is "YES" or on the "All" page, leaves out the account transfers.
     */
    public static String formulateWhere(String where, String pageAccount, String allAccountsCsv, String excludeTransfer) {
        boolean isAll = "All".equalsIgnoreCase(pageAccount);
        where += " and account in (" + processStr(isAll ? allAccountsCsv : pageAccount) + ")";
        if (isAll || "YES".equalsIgnoreCase(excludeTransfer)) {
            where += " and (category!='Account Transfer' and subcategory!='Account Transfer')";
        }
        return where;
    }

    /**
     * The home page's formatted daily_, weekly_, monthly_ and yearly_ income, expense and balance of
     * the account; "All" is every account, without the transfers between them.
     */
    public static void getAllHomePageTotals(ExpenseDbAdapter db, String account, String excludeTransfer,
                                            HashMap<String, String> rates, Map<String, String> out) {
        if ("All".equalsIgnoreCase(account)) {
            account = ExpenseManager.myAccountNames;
            excludeTransfer = "YES";
        }
        Map<String, Map<String, Double>> totals = new HashMap<String, Map<String, Double>>();
        AndroidWebServerUtil.getAllHomePageTotalsForAllAccounts(db, account, excludeTransfer, rates, totals);
        putTotals(totals.get("All"), out, "daily_", "weekly_", "monthly_", "yearly_");
    }

    /** The formatted current_ (up to today) and month_end_ income, expense and balance of the account. */
    public static void getAllHomePageMonthEndTotal(ExpenseDbAdapter db, String account, String excludeTransfer,
                                                   HashMap<String, String> rates, Map<String, String> out) {
        Map<String, Map<String, Double>> totals = new HashMap<String, Map<String, Double>>();
        AndroidWebServerUtil.getAllHomePageMonthEndTotal(db, account, excludeTransfer, rates, totals);
        putTotals(totals.get("All"), out, "current_", "month_end_");
    }

    private static void putTotals(Map<String, Double> totals, Map<String, String> out, String... periods) {
        for (String period : periods) {
            for (String kind : new String[] {"income", "expense", "balance"}) {
                Double value = totals == null ? null : totals.get(period + kind);
                out.put(period + kind, ExpenseUtil.convertToCurrencyWithMinus(value == null ? 0 : value));
            }
        }
    }

    /**
     * Formatted income, expense and balance of the rows matching where; the transfers are left out
     * when excludeTransfer is "YES" or over all accounts (isAll, with the currency rates).
     */
    public static Map<String, String> retrieveExpenseIncomeBalance(ExpenseDbAdapter db, String where,
                                                                   String excludeTransfer, boolean isAll) {
        boolean withoutTransfers = isAll || "YES".equalsIgnoreCase(excludeTransfer);
        double income = 0, expense = 0;
        for (Map<String, String> row : readRows(db, where, null, isAll ? ExpenseManager.allRetrieveCurrencyRate : null)) {
            boolean isIncome = "Income".equals(row.get("category"));
            if (withoutTransfers && "Account Transfer".equals(row.get(isIncome ? "subcategory" : "category"))) {
                continue;
            }
            if (isIncome) {
                income = ExpenseUtil.calcTotal(income, row.get("amount"));
            } else {
                expense = ExpenseUtil.calcTotal(expense, row.get("amount"));
            }
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("income", ExpenseUtil.convertToCurrencyWithMinus(income));
        map.put("expense", ExpenseUtil.convertToCurrencyWithMinus(expense));
        map.put("balance", ExpenseUtil.convertToCurrencyWithMinus(income - expense));
        return map;
    }

    /**
     * One row for each of the last 7 days, today first, with the amount of the rows matching where
     * on that day: keys expenseDate ("EEE"), expenseFullDate ("yyyy-MM-dd") and amount (formatted).
     * Returns the 7 days' total as a plain number; over all accounts (isAll) the rates apply.
     */
    public static String retrieveDailyExpense(ExpenseDbAdapter db, String where, List<Map<String, String>> out,
                                              boolean isAll) {
        List<Map<String, String>> rows = readRows(db, where, null, isAll ? ExpenseManager.allRetrieveCurrencyRate : null);
        double total = 0;
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < 7; i++, day.add(Calendar.DATE, -1)) {
            long start = Util.getStartOfDayLong(day);
            long end = Util.getEndOfDayLong(day);
            double amount = 0;
            for (Map<String, String> row : rows) {
                long expensed = Long.parseLong(row.get("expensed"));
                if (expensed >= start && expensed <= end) {
                    amount = ExpenseUtil.calcTotal(amount, row.get("amount"));
                }
            }
            total += amount;
            Map<String, String> map = new HashMap<String, String>();
            map.put("expenseDate", ExpenseUtil.covertDateLongToStr(start, "EEE"));
            map.put("expenseFullDate", ExpenseUtil.covertDateLongToStr(start, "yyyy-MM-dd"));
            map.put("amount", ExpenseUtil.convertToCurrency(amount));
            out.add(map);
        }
        return "" + total;
    }

    /**
     * The transactions matching where, in orderBy order (which may end in a LIMIT), as
     * ExpenseAccountActivities lists them. The callers pass no rates.
     */
    public static void retrieveAccountActivities(ExpenseDbAdapter db, String where, List<Map<String, Object>> out,
                                                 String orderBy, HashMap<String, String> rates) {
        ExpenseAccountActivities.retrieveAccountActivities(db, where, out, false, orderBy);
    }

    /**
     * The expense_report rows matching where, in orderBy order, as column-to-value maps. With rates,
     * each amount is first converted by its account's rate.
     */
    private static List<Map<String, String>> readRows(ExpenseDbAdapter db, String where, String orderBy,
                                                      HashMap<String, String> rates) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        boolean wasOpen = db.isDbOpen();
        if (!wasOpen) db.open();
        Cursor c = db.fetchExpense(where, orderBy);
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
        if (!wasOpen) db.close();
        return rows;
    }


    // ---- Budgets ----

    /**
     * The daily, weekly, monthly and yearly budgets (frequency 0 to 3) that have an alert amount
     * and whose date range covers today, as the budget lists build them.
     */
    public static void prepareBudgetAlerts(Context ctx, ExpenseDbAdapter db, ArrayList<Map<String, String>> daily,
            ArrayList<Map<String, String>> weekly, ArrayList<Map<String, String>> monthly,
            ArrayList<Map<String, String>> yearly) {
        List<List<Map<String, String>>> periods = new ArrayList<List<Map<String, String>>>();
        for (int i = 0; i < 4; i++) {
            periods.add(new ArrayList<Map<String, String>>());
        }
        boolean wasOpen = db.isDbOpen();
        if (!wasOpen) db.open();
        Cursor c = db.fetchBudgetExpense("frequency in ('0','1','2','3') and alert is not null and alert!=''",
                "account ASC, category ASC, subcategory ASC");
        String[][] keys = {{"account", "account"}, {"category", "category"}, {"subcategory", "subcategory"},
                {"period", "frequency"}, {"amount", "amount"}, {"originalAmount", "amount"}, {"alert", "alert"},
                {"description", "description"}, {"property", "property"}, {"property2", "property2"},
                {"property3", "property3"}};
        while (c.moveToNext()) {
            Map<String, String> budget = new HashMap<String, String>();
            budget.put("rowId", "" + c.getLong(c.getColumnIndex("_id")));
            for (String[] key : keys) {
                budget.put(key[0], c.getString(c.getColumnIndex(key[1])));
            }
            if (ctx.getString(R.string.all_subcategories).equals(budget.get("subcategory"))) {
                budget.put("subcategory", "All");
            }
            periods.get(Integer.parseInt(budget.get("period"))).add(budget);
        }
        c.close();
        if (!wasOpen) db.close();
        // the daily check takes the day in seconds
        daily.addAll(ExpenseBudgetFragmentList.checkDateRange(periods.get(0), (int) (System.currentTimeMillis() / 1000), 0));
        weekly.addAll(ExpenseBudgetFragmentList.checkDateRange(periods.get(1), 0, 1));
        monthly.addAll(ExpenseBudgetFragmentList.checkDateRange(periods.get(2), 0, 2));
        yearly.addAll(ExpenseBudgetFragmentList.checkDateRange(periods.get(3), 0, 3));
    }

    /**
     * One line "account:category:subcategory spent/amount" per budget whose spending (spent, by
     * the same index) has reached its alert amount (empty or 0: no alert); "" when there is none.
     */
    public static String checkBudget(Context ctx, List<Map<String, String>> budgets, List<String> spent) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < budgets.size() && i < spent.size(); i++) {
            Map<String, String> budget = budgets.get(i);
            double alert = Util.convertStrToDouble(budget.get("alert"));
            if (alert <= 0 || Util.convertStrToDouble(spent.get(i)) < alert) {
                continue;
            }
            if (lines.length() > 0) lines.append('\n');
            lines.append(budget.get("account")).append(':').append(budget.get("category")).append(':')
                    .append(budget.get("subcategory")).append(' ')
                    .append(ExpenseUtil.convertToCurrency(spent.get(i))).append('/')
                    .append(ExpenseUtil.convertToCurrency(budget.get("amount")));
        }
        return lines.toString();
    }


    // ---- Sorting ----

    /** Largest amount first, with the expense or income keys ChartNewUtil.sortMyData gives. */
    public static List<Map<String, Object>> sortMyData(List<Map<String, Object>> list, boolean isIncome,
            String nameKey) {
        return ChartNewUtil.sortMyData(list, isIncome, nameKey, false);
    }

    /** Copies the rows into out in nextPaymentDateLong order, earliest first; sortBy is not used. */
    public static void sortListByDate(List<Map<String, String>> list, List<Map<String, String>> out, int sortBy) {
        List<Map<String, String>> sorted = new ArrayList<Map<String, String>>(list);
        Collections.sort(sorted, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                return Long.compare(ExpenseUtil.strToLong(a.get("nextPaymentDateLong")),
                        ExpenseUtil.strToLong(b.get("nextPaymentDateLong")));
            }
        });
        out.addAll(sorted);
    }

    /** A new list of the rows in "name" order, ignoring case. */
    public static List<Map<String, Object>> sortMyDataByName(List<Map<String, Object>> list) {
        List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(list);
        Collections.sort(sorted, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Util.strUtil(a.get("name")).compareToIgnoreCase(Util.strUtil(b.get("name")));
            }
        });
        return sorted;
    }

}
