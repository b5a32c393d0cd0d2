/*
 * Builds what a small web server shows in place of the app's screens. It fills HTML templates with
 * localized labels, sums transaction rows into income, expense and balance totals over several
 * date windows, renders income and expense lists as HTML tables, and loads monthly activity up to
 * the end of the current monthly period. The two totals methods share one pattern. They build a
 * where clause, open the adapter if needed and walk a cursor of expense rows. They add each row
 * into a per-account map inside the caller's totals map, then close the adapter and write combined
 * figures under the "All" key. Period boundaries come from the first day of week, month and year
 * settings held in ExpenseManager.
 */
package com.garvador.webserver;

import android.content.Context;
import android.database.Cursor;

import com.garvador.ExpenseCustomActivities;
import com.garvador.ExpenseDbAdapter;
import com.garvador.ExpenseManager;
import com.garvador.ExpenseUtil;
import com.garvador.ExpenseUtil2;
import com.garvador.R;
import com.garvador.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidWebServerUtil {
    /**
     * Swaps every placeholder token in the template for the matching string resource of the
     * current locale and returns the new string. Each replaceAll call scans the whole result of
     * the previous one, so the chain's order decides which token claims a shared prefix.
     */
    public static String getLocale(Context context, String html) {
        // A token that begins with another token has to come before the shorter one in this chain.
        // For example, label_expense_category is replaced before label_expense, label_save_new
        // before label_save and label_payee_payer before label_payee. Done the other way round,
        // "label_expense_category" would become the expense text followed by a literal
        // "_category".
        html = html.replaceAll("label_homepage",context.getString(R.string.homepage))
         .replaceAll("label_add",context.getString(R.string.add))
         .replaceAll("label_multiple_add",context.getString(R.string.add_multiple))
         .replaceAll("label_activity",context.getString(R.string.view_account_activities))
         .replaceAll("label_summary",context.getString(R.string.account_summary))
         .replaceAll("label_chart",context.getString(R.string.chart))
         .replaceAll("label_backup",context.getString(R.string.backup))
         .replaceAll("label_setting_category",context.getString(R.string.settings))
         .replaceAll("label_select_multiple_msg",context.getString(R.string.select_multiple_msg))
         .replaceAll("label_expense_category",context.getString(R.string.expense_category))
         .replaceAll("label_income_category",context.getString(R.string.income_category))
         .replaceAll("label_expense",context.getString(R.string.expense))
         .replaceAll("label_income",context.getString(R.string.income))
         .replaceAll("label_account",context.getString(R.string.account))
         .replaceAll("label_amount",context.getString(R.string.amount))
         .replaceAll("label_payee_payer",context.getString(R.string.payee_payer))
         .replaceAll("label_category",context.getString(R.string.category))
         .replaceAll("label_subcategory",context.getString(R.string.subcategory))
         .replaceAll("label_payee",context.getString(R.string.payee))
         .replaceAll("label_payer",context.getString(R.string.payer))
         .replaceAll("label_payment_method",context.getString(R.string.payment_method))
         .replaceAll("label_status",context.getString(R.string.status))
         .replaceAll("label_ref_number",context.getString(R.string.ref))
         .replaceAll("label_description",context.getString(R.string.description))
         .replaceAll("label_tag",context.getString(R.string.tag))
         .replaceAll("label_add",context.getString(R.string.add))
         .replaceAll("label_delete",context.getString(R.string.delete))
         .replaceAll("label_save_new",context.getString(R.string.ok_new))
         .replaceAll("label_save",context.getString(R.string.save))
         .replaceAll("label_reset",context.getString(R.string.reset))
         .replaceAll("label_copy",context.getString(R.string.saveas))
         .replaceAll("label_date",context.getString(R.string.date))
         .replaceAll("label_time",context.getString(R.string.time))
         .replaceAll("label_tax",context.getString(R.string.tax_vax))
         .replaceAll("label_quantity",context.getString(R.string.quantity))
         .replaceAll("label_add_multiple",context.getString(R.string.add_multiple))
         .replaceAll("label_transfer",context.getString(R.string.transfer))
         .replaceAll("label_recurring",context.getString(R.string.schedule_repeating_transaction))
         .replaceAll("label_budget",context.getString(R.string.budget))
         .replaceAll("label_from_account",context.getString(R.string.from_acct))
         .replaceAll("label_to_account",context.getString(R.string.to_acct))
         .replaceAll("label_fee",context.getString(R.string.fee))
         .replaceAll("label_view_transaction",context.getString(R.string.view_transactions))
         .replaceAll("label_frequency",context.getString(R.string.frequency))
         .replaceAll("label_no_of_payment",context.getString(R.string.number_of_payment))
         .replaceAll("label_report_future_transactions",context.getString(R.string.report_future_transactions))
         .replaceAll("label_reminder",context.getString(R.string.reminder))
         .replaceAll("label_update",context.getString(R.string.update))
         .replaceAll("label_stop",context.getString(R.string.stop))
         .replaceAll("label_from_date",context.getString(R.string.from))
         .replaceAll("label_to_date",context.getString(R.string.to))
         .replaceAll("label_period",context.getString(R.string.period))
         .replaceAll("label_rollover_balance",context.getString(R.string.rollover_balance))
         .replaceAll("label_spent",context.getString(R.string.spent_budget))
         .replaceAll("label_remaining",context.getString(R.string.remaining))
         .replaceAll("label_tools",context.getString(R.string.tools))
         .replaceAll("label_debt",context.getString(R.string.debt))
         .replaceAll("label_note",context.getString(R.string.note))
         .replaceAll("label_1note_title",context.getString(R.string.note_title))
         .replaceAll("label_1note_content",context.getString(R.string.note_content))
         .replaceAll("label_alert_amount",context.getString(R.string.alert_amount))
         .replaceAll("label_due_date",context.getString(R.string.due_date))
         .replaceAll("label_settings_category_note",context.getString(R.string.settings_category_note))
         .replaceAll("label_settings_note",context.getString(R.string.settings_note))
         .replaceAll("label_alert_category_missing_msg",context.getString(R.string.alert_category_missing_msg))
         .replaceAll("label_confirm_delete",context.getString(R.string.delete_confirmation))
         .replaceAll("label_repeating_delete_msg",context.getString(R.string.delete_repeating_msg));

        return html;
    }

    /**
     * Sums every row up to the end of the current monthly period into current and month-end
     * income, expense and balance. It does this for each account and for all of them together,
     * writing into totals. It returns six formatted values per listed account that has a map,
     * joined by commas.
     */
    public static String getAllHomePageMonthEndTotal(ExpenseDbAdapter dbHelper, String account,
            String includeTransfer, HashMap<String,String> rateMap, Map<String, Map<String, Double>> totals) {
        try {
            // Last millisecond of today. Rows dated on or before it count as current, and later
            // rows in the period count only toward month-end figures.
            long to = Util.getEndOfDayLong();

            Calendar calendar1 = Calendar.getInstance();
            calendar1.add(Calendar.MONTH, 0);
            calendar1.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
            calendar1.add(Calendar.DATE, -1);
            calendar1.set(Calendar.HOUR_OF_DAY, 23);
            calendar1.set(Calendar.MINUTE, 59);
            calendar1.set(Calendar.SECOND, 59);
            calendar1.set(Calendar.MILLISECOND, 999);
            // This is the configured first day of the current month at the present time of day. It
            // is after now only when today's date is earlier than that first day, and then the
            // running period began in the previous month.
            Calendar calendar2 = Calendar.getInstance();
            calendar2.add(Calendar.MONTH,0);
            calendar2.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
            if (calendar2.after(Calendar.getInstance())) {
                calendar1.add(Calendar.MONTH, -1);
            }
            calendar1.getTimeInMillis();

            // Month End
            final Calendar calendar3 = Calendar.getInstance();
            // End of the running period: the day before the first day of next month, at
            // 23:59:59.999. With firstDayOfMonth 15 and today 20 March this gives 14 April. The
            // shift below moves it back a month when today is before the first day: on 10 March,
            // 14 April becomes 14 March.
            calendar3.add(Calendar.MONTH, 1);
            calendar3.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
            calendar3.add(Calendar.DATE, -1);
            calendar3.set(Calendar.HOUR_OF_DAY, 23);
            calendar3.set(Calendar.MINUTE, 59);
            calendar3.set(Calendar.SECOND, 59);
            calendar3.set(Calendar.MILLISECOND, 999);
            if (calendar2.after(Calendar.getInstance())) {
                calendar3.add(Calendar.MONTH, -1);
            }
            long to_monthEnd = calendar3.getTimeInMillis();
            // exchange rates are only applied when all accounts are combined
            boolean allAccounts = false;
            // Choosing "All" expands the account list to every known account name and forces
            // transfer rows out of the income and expense sums. It also turns on exchange rates,
            // so accounts in other currencies can be added together.
            if ("All".equalsIgnoreCase(account)) {
                includeTransfer = "YES";
                account = ExpenseManager.myAccountNames;
                allAccounts = true;
            }
            double income = 0, expense = 0;
            double monthEnd_Income = 0, monthEnd_Expense = 0;
            StringBuilder sb = new StringBuilder();
            // The query has only an upper bound, so every row up to the period end counts. That is
            // why the balances below are running totals and not just the month's movement.
            sb.append("expensed<=").append(to_monthEnd).append(" AND ");
            sb.append("account").append(" in (")
                    .append(ExpenseUtil2.processStr(account)).append(")");
            // The adapter is opened only if closed, but close() runs after the loop either way, so
            // it ends up closed even when it was open on entry.
            if (!dbHelper.isDbOpen()) {
                dbHelper.open();
            }
            Cursor c = dbHelper.fetchExpense(sb.toString(), null);

            if (c != null && c.moveToFirst()) {
                int srcIdx = c.getColumnIndex("account");
                int amountIdx = c.getColumnIndex("amount");
                int categoryIdx = c.getColumnIndex("category");
                int subcategoryIdx = c.getColumnIndex("subcategory");
                int expensedIdx = c.getColumnIndex("expensed");
                do {
                    String srcAccount = c.getString(srcIdx); //store srcAccount
                    String amount = c.getString(amountIdx);
                    String cat = c.getString(categoryIdx);
                    String subcategory = c.getString(subcategoryIdx);
                    long expensed = c.getLong(expensedIdx);
                    // An account's map is created on its first row. A map already present in
                    // totals is added onto, so calling again with the same totals map doubles the
                    // per-account figures.
                    Map<String, Double> map = totals.get(srcAccount);
                    if (map == null) {
                        map = new HashMap();
                        totals.put(srcAccount, map);
                    }
                    // A rate is applied only when all accounts are combined and the account has an
                    // entry in rateMap; otherwise the stored amount is used as is.
                    if (allAccounts && rateMap != null && rateMap.get(srcAccount) != null) {
                        amount = ExpenseUtil2.applyRate(amount, rateMap.get(srcAccount));
                    }
                    // Rows in the "Income" category add to income. For income rows, a transfer is
                    // recognized by its subcategory, not its category.
                    if ("Income".equalsIgnoreCase(cat)) {
                        // When includeTransfer is "YES", an incoming transfer is left out of the
                        // income sums. It still reaches the per-account balance below.
                        if ("Account Transfer".equalsIgnoreCase(subcategory) && "YES".equalsIgnoreCase(includeTransfer)) {
                            // transfers are left out of the income totals
                        } else {
                            if (expensed <= to) {
                                calcTotalPerAccount(map, "current_income", amount);
                                calcTotalPerAccount(map, "month_end_income", amount);
                                income = ExpenseUtil.calcTotal(income, amount);
                                monthEnd_Income = ExpenseUtil.calcTotal(monthEnd_Income, amount);
                            } else {
                                calcTotalPerAccount(map, "month_end_income", amount);
                                monthEnd_Income = ExpenseUtil.calcTotal(monthEnd_Income, amount);
                            }
                        }
                        // Per-account balances take every income row, transfers included. Moving
                        // money between accounts therefore still changes each account's own
                        // balance.
                        if (expensed <= to) {
                            calcTotalPerAccount(map, "current_balance", amount);
                            calcTotalPerAccount(map, "month_end_balance", amount);
                        } else {
                            calcTotalPerAccount(map, "month_end_balance", amount);
                        }
                    } else {
                        // Every category other than "Income" is treated as an expense. For expense
                        // rows the transfer test looks at the category itself.
                        if ("Account Transfer".equalsIgnoreCase(cat) && "YES".equalsIgnoreCase(includeTransfer)) {
                            // transfers are left out of the expense totals
                        } else {
                            if (expensed <= to) {
                                calcTotalPerAccount(map, "current_expense", amount);
                                calcTotalPerAccount(map, "month_end_expense", amount);
                                expense = ExpenseUtil.calcTotal(expense, amount);
                                monthEnd_Expense = ExpenseUtil.calcTotal(monthEnd_Expense, amount);
                            } else {
                                calcTotalPerAccount(map, "month_end_expense", amount);
                                monthEnd_Expense = ExpenseUtil.calcTotal(monthEnd_Expense, amount);
                            }
                        }
                        // The amount is subtracted by passing it to calcTotalPerAccount with a
                        // leading minus sign, so outgoing transfers also lower the account's
                        // balance.
                        if (expensed <= to) {
                            calcTotalPerAccount(map, "current_balance", "-" + amount);
                            calcTotalPerAccount(map, "month_end_balance", "-" + amount);
                        } else {
                            calcTotalPerAccount(map, "month_end_balance", "-" + amount);
                        }
                    }
                } while (c.moveToNext());
            }
            if (c != null)
                c.close();
            dbHelper.close();

            // The combined balances are income minus expense, so when transfers are left out they
            // cancel across accounts. Here the per-account balances include transfers. An existing
            // "All" map is reused, and only these six keys are overwritten.
            Map<String, Double> map = totals.get("All");
            if (map == null) {
                map = new HashMap();
            }
            map.put("current_income", income);
            map.put("current_expense", expense);
            map.put("current_balance", income - expense);
            map.put("month_end_income", monthEnd_Income);
            map.put("month_end_expense", monthEnd_Expense);
            map.put("month_end_balance", monthEnd_Income - monthEnd_Expense);
            totals.put("All", map);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs after the try block, so it also runs when the query failed part way. Since
        // account now holds the expanded name list, "All" itself is not in the output. An account
        // with no rows and no earlier map adds nothing, which shifts the positions of all later
        // values.
        ArrayList result = new ArrayList();
        List list = Util.strToList(account);
        for (int i = 0; i < list.size(); i++) {
            Map<String, Double> map = totals.get(list.get(i));
            if (map != null) {
                result.add(ExpenseUtil.convertToCurrencyWithMinus(doubleValue(map.get("current_income"))));
                result.add(ExpenseUtil.convertToCurrencyWithMinus(doubleValue(map.get("current_expense"))));
                result.add(ExpenseUtil.convertToCurrencyWithMinus(doubleValue(map.get("current_balance"))));

                result.add(ExpenseUtil.convertToCurrencyWithMinus(doubleValue(map.get("month_end_income"))));
                result.add(ExpenseUtil.convertToCurrencyWithMinus(doubleValue(map.get("month_end_expense"))));
                result.add(ExpenseUtil.convertToCurrencyWithMinus(doubleValue(map.get("month_end_balance"))));
            }
        }
        return Util.listToString(result, ",");
    }

    /**
     * Turns a missing map entry into 0 so that absent totals format as zero.
     */
    static public double doubleValue(Double val) {
        if (val == null) return 0;
        return val.doubleValue();
    }
    
    /**
     * Fills totals with daily, weekly, monthly, year-to-date, current and month-end sums for each
     * account and for "All". All six windows are read from one query.
     */
    public static void getAllHomePageTotalsForAllAccounts(ExpenseDbAdapter dbHelper, String accounts, String includeTransfer, HashMap<String, String> rateMap, Map<String, Map<String, Double>> totals) {
        try {
            // Midnight today. Together with the end of today, this gives a daily window inclusive
            // at both ends.
            final Calendar daily = Calendar.getInstance();
            daily.set(Calendar.HOUR_OF_DAY, 0);
            daily.set(Calendar.MINUTE, 0);
            daily.set(Calendar.SECOND, 0);
            daily.set(Calendar.MILLISECOND, 0);

            final long daily_from = daily.getTimeInMillis();
            final long daily_to = Util.getEndOfDayLong();

            // for week
            final Calendar weekEnd_Calendar = Calendar.getInstance();
            // Moves to the configured first day of the week within the calendar's current week,
            // keeping the present time of day.
            weekEnd_Calendar.add(Calendar.DAY_OF_WEEK, 0);
            weekEnd_Calendar.set(Calendar.DAY_OF_WEEK, ExpenseManager.firstDayOfWeek);
            // When that day is still ahead, as with a Monday start on a Sunday in a Sunday-first
            // locale, the week began seven days earlier.
            if (weekEnd_Calendar.after(Calendar.getInstance())) {
                weekEnd_Calendar.add(Calendar.DAY_OF_WEEK, -7);
            }
            // The day before the week starts, at 23:59:59.999. The weekly test excludes this
            // instant, so the week begins right after it.
            weekEnd_Calendar.add(Calendar.DATE, -1);
            weekEnd_Calendar.set(Calendar.HOUR_OF_DAY, 23);
            weekEnd_Calendar.set(Calendar.MINUTE, 59);
            weekEnd_Calendar.set(Calendar.SECOND, 59);
            weekEnd_Calendar.set(Calendar.MILLISECOND, 999);
            final long week_from = weekEnd_Calendar.getTimeInMillis();

            // Seven days on, at 23:59:59.999, is the last instant of the week. With a Monday start
            // this runs from Sunday night to the following Sunday night.
            weekEnd_Calendar.add(Calendar.DAY_OF_WEEK, 7);
            weekEnd_Calendar.set(Calendar.HOUR_OF_DAY, 23);
            weekEnd_Calendar.set(Calendar.MINUTE, 59);
            weekEnd_Calendar.set(Calendar.SECOND, 59);
            weekEnd_Calendar.set(Calendar.MILLISECOND, 999);
            final long week_to = weekEnd_Calendar.getTimeInMillis();

            // for month
            Calendar monthEnd_Calendar = Calendar.getInstance();
            // The same period start as in the month-end method: the end of the day before this
            // month's first day. It moves back a month while today is earlier than that day.
            monthEnd_Calendar.add(Calendar.MONTH, 0);
            monthEnd_Calendar.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
            monthEnd_Calendar.add(Calendar.DATE, -1);
            monthEnd_Calendar.set(Calendar.HOUR_OF_DAY, 23);
            monthEnd_Calendar.set(Calendar.MINUTE, 59);
            monthEnd_Calendar.set(Calendar.SECOND, 59);
            monthEnd_Calendar.set(Calendar.MILLISECOND, 999);
            // The block only scopes the temporary calendar that checks whether the current period
            // began last month.
            if (true) {
                final Calendar monthEnd_Calendar_tmp = Calendar.getInstance();
                monthEnd_Calendar_tmp.add(Calendar.MONTH,0);
                monthEnd_Calendar_tmp.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
                if (monthEnd_Calendar_tmp.after(Calendar.getInstance())) {
                    monthEnd_Calendar.add(Calendar.MONTH, -1);
                }    
               
            }
            
            long month_from = monthEnd_Calendar.getTimeInMillis();

            // End of the running monthly period. With firstDayOfMonth 15 it is the 14th of next
            // month, or of this month when today is before the 15th.
            monthEnd_Calendar = Calendar.getInstance();
            monthEnd_Calendar.add(Calendar.MONTH, 1);
            monthEnd_Calendar.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
            monthEnd_Calendar.add(Calendar.DATE, -1);
            monthEnd_Calendar.set(Calendar.HOUR_OF_DAY, 23);
            monthEnd_Calendar.set(Calendar.MINUTE, 59);
            monthEnd_Calendar.set(Calendar.SECOND, 59);
            monthEnd_Calendar.set(Calendar.MILLISECOND, 999);
            if (true) {
                final Calendar monthEnd_Calendar_tmp = Calendar.getInstance();
                monthEnd_Calendar_tmp.add(Calendar.MONTH,0);
                monthEnd_Calendar_tmp.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
                if (monthEnd_Calendar_tmp.after(Calendar.getInstance())) {
                    monthEnd_Calendar.add(Calendar.MONTH, -1);
                }
                
            }
            long month_to = monthEnd_Calendar.getTimeInMillis();

            // Year
            final Calendar yearEnd_Calendar = Calendar.getInstance();
            // Builds the start of the financial year. It is the configured first day of the
            // configured first month, where Calendar months count from 0 (3 is April).
            yearEnd_Calendar.set(Calendar.DAY_OF_YEAR, 1);
            yearEnd_Calendar.set(Calendar.MONTH, ExpenseManager.firstMonthOfYear);
            yearEnd_Calendar.set(Calendar.DATE, ExpenseManager.firstDayOfMonth);
            // The year began last calendar year when today falls before that start date. Examples
            // are an earlier month, or the start month before the first day.
            if (Calendar.getInstance().get(Calendar.MONTH) < ExpenseManager.firstMonthOfYear)
                yearEnd_Calendar.add(Calendar.YEAR, -1);
            if (Calendar.getInstance().get(Calendar.MONTH) == ExpenseManager.firstMonthOfYear)
                if (Calendar.getInstance().get(Calendar.DATE) < ExpenseManager.firstDayOfMonth)
                    yearEnd_Calendar.add(Calendar.YEAR, -1);
            // The moment just before the year starts is excluded by the yearly test. With an April
            // 1 start and today 10 February, it is 31 March of the previous year at 23:59:59.999.
            yearEnd_Calendar.add(Calendar.DATE, -1);
            yearEnd_Calendar.set(Calendar.HOUR_OF_DAY, 23);
            yearEnd_Calendar.set(Calendar.MINUTE, 59);
            yearEnd_Calendar.set(Calendar.SECOND, 59);
            yearEnd_Calendar.set(Calendar.MILLISECOND, 999);
            final long month_Year_from = yearEnd_Calendar.getTimeInMillis();

            // The query has no lower bound, as the current and month-end totals cover every
            // earlier row. It ends with the later of the week and the month.
            long to = week_to > month_to ? week_to : month_to;
            StringBuilder sb = new StringBuilder();
            sb
                    .append("expensed<=").append(to)
                    .append(" AND ")
                    .append("account").append(" in (")
                    .append(ExpenseUtil2.processStr(accounts)).append(")");
            if (!dbHelper.isDbOpen()) {
                dbHelper.open();
            }
            // An unclosed cursor is left only if an exception is thrown, since the catch does not
            // close it.
            Cursor c = dbHelper.fetchExpense(sb.toString(), null);
            // These hold the combined sums. The per-account sums go into the maps inside totals.
            double income = 0, expense = 0, balance = 0;
            double daily_Income = 0, daily_Expense = 0, daily_Balance = 0;
            double weekly_Income = 0, weekly_Expense = 0, weekly_Balance = 0;
            double monthly_Income = 0, monthly_Expense = 0, monthly_Balance = 0;
            double yearly_Income = 0, yearly_Expense = 0, yearly_Balance = 0;
            double monthEnd_Income = 0, monthEnd_Expense = 0, monthEnd_Balance = 0;

            if (c != null && c.moveToFirst()) {
                int srcIdx = c.getColumnIndex("account");
                int amountIdx = c.getColumnIndex("amount");
                int categoryIdx = c.getColumnIndex("category");
                int subcategoryIdx = c.getColumnIndex("subcategory");
                int expensedIdx = c.getColumnIndex("expensed");
                do {
                    String srcAccount = c.getString(srcIdx); //store srcAccount
                    String amount = c.getString(amountIdx);
                    String cat = c.getString(categoryIdx);
                    String subcategory = c.getString(subcategoryIdx);
                    long expensed = c.getLong(expensedIdx);
                    // Here the rate is applied to every row whenever a rate map is given, and not
                    // only when all accounts are combined. The account's entry is passed without
                    // checking that it exists.
                    if (rateMap != null) {
                        amount = ExpenseUtil2.applyRate(amount, rateMap.get(srcAccount));
                    }
                    // Per-account maps accumulate across calls exactly as in the month-end method.
                    // The "All" map, though, is replaced as a whole at the end.
                    Map<String, Double> map = totals.get(srcAccount);
                    if (map == null) {
                        map = new HashMap();
                        totals.put(srcAccount, map);
                    }

                    if ("Income".equalsIgnoreCase(cat)) {
                        if ("Account Transfer".equalsIgnoreCase(subcategory) && "YES".equalsIgnoreCase(includeTransfer)) {
                            // transfers are left out of the income totals
                        } else {
                            // A row can fall into several windows at once. A payment made today
                            // counts as daily, weekly, monthly, yearly, current and month-end.
                            if (daily_from <= expensed && expensed <= daily_to) {
                                daily_Income = ExpenseUtil.calcTotal(daily_Income, amount);
                                calcTotalPerAccount(map, "daily_income", amount);
                            }
                            // Rows dated after the month end but within the week still reach the
                            // query, because its bound is the later of the two ends. They count
                            // only toward the weekly sums.
                            if (week_from < expensed && expensed <= week_to) {
                                weekly_Income = ExpenseUtil.calcTotal(weekly_Income, amount);
                                calcTotalPerAccount(map, "weekly_income", amount);
                            }
                            if (month_from < expensed && expensed <= month_to) {
                                monthly_Income = ExpenseUtil.calcTotal(monthly_Income, amount);
                                calcTotalPerAccount(map, "monthly_income", amount);
                            }
                            // The yearly window ends today, not at year end, so it gives
                            // year-to-date figures.
                            if (month_Year_from < expensed && expensed <= daily_to) {
                                yearly_Income = ExpenseUtil.calcTotal(yearly_Income, amount);
                                calcTotalPerAccount(map, "yearly_income", amount);
                            }
                            // Current figures take every row up to today with no lower bound.
                            // Month-end figures take every row up to the period end.
                            if (expensed <= daily_to) {
                                income = ExpenseUtil.calcTotal(income, amount);
                                calcTotalPerAccount(map, "current_income", amount);
                            }
                            if (expensed <= month_to) {
                                monthEnd_Income = ExpenseUtil.calcTotal(monthEnd_Income, amount);
                                calcTotalPerAccount(map, "month_end_income", amount);
                            }
                        }
                    } else {
                        // As in the month-end method, any non-Income category is an expense.
                        // Transfers here are matched on the category.
                        if ("Account Transfer".equalsIgnoreCase(cat) && "YES".equalsIgnoreCase(includeTransfer)) {
                            // transfers are left out of the expense totals
                        } else {
                            if (daily_from <= expensed && expensed <= daily_to) {
                                daily_Expense = ExpenseUtil.calcTotal(daily_Expense, amount);
                                calcTotalPerAccount(map, "daily_expense", amount);
                            }
                            if (week_from < expensed && expensed <= week_to) {
                                weekly_Expense = ExpenseUtil.calcTotal(weekly_Expense, amount);
                                calcTotalPerAccount(map, "weekly_expense", amount);
                            }
                            if (month_from < expensed && expensed <= month_to) {
                                monthly_Expense = ExpenseUtil.calcTotal(monthly_Expense, amount);
                                calcTotalPerAccount(map, "monthly_expense", amount);
                            }
                            if (month_Year_from < expensed && expensed <= daily_to) {
                                yearly_Expense = ExpenseUtil.calcTotal(yearly_Expense, amount);
                                calcTotalPerAccount(map, "yearly_expense", amount);
                            }

                            if (expensed <= daily_to) {
                                expense = ExpenseUtil.calcTotal(expense, amount);
                                calcTotalPerAccount(map, "current_expense", amount);
                            }
                            if (expensed <= month_to) {
                                monthEnd_Expense = ExpenseUtil.calcTotal(monthEnd_Expense, amount);
                                calcTotalPerAccount(map, "month_end_expense", amount);
                            }
                        }
                    }

                    // Per-account balances for the four windows are recomputed from that account's
                    // sums after each row. This method never writes per-account current or
                    // month-end balances.
                    map.put("daily_balance", Util.toDouble(map.get("daily_income")) - Util.toDouble(map.get("daily_expense")));
                    map.put("weekly_balance", Util.toDouble(map.get("weekly_income")) - Util.toDouble(map.get("weekly_expense")));
                    map.put("monthly_balance", Util.toDouble(map.get("monthly_income")) - Util.toDouble(map.get("monthly_expense")));
                    map.put("yearly_balance", Util.toDouble(map.get("yearly_income")) - Util.toDouble(map.get("yearly_expense")));
                } while (c.moveToNext());
            }
            if (c != null)
                c.close();
            dbHelper.close();

            // Combined balances are worked out once, after all rows. Transfer rows never enter
            // them when includeTransfer is "YES".
            daily_Balance = daily_Income - daily_Expense;
            weekly_Balance = weekly_Income - weekly_Expense;
            monthly_Balance = monthly_Income - monthly_Expense;
            yearly_Balance = yearly_Income - yearly_Expense;
            balance = income - expense;
            monthEnd_Balance = monthEnd_Income - monthEnd_Expense;

            // A fresh map replaces any "All" entry already in totals, so the combined figures
            // never add onto an earlier call.
            Map<String, Double> map = new HashMap();
            map.put("daily_balance", daily_Balance);
            map.put("daily_income", daily_Income);
            map.put("daily_expense", daily_Expense);

            map.put("weekly_balance", weekly_Balance);
            map.put("weekly_income", weekly_Income);
            map.put("weekly_expense", weekly_Expense);

            map.put("monthly_balance", monthly_Balance);
            map.put("monthly_income", monthly_Income);
            map.put("monthly_expense", monthly_Expense);

            map.put("yearly_balance", yearly_Balance);
            map.put("yearly_income", yearly_Income);
            map.put("yearly_expense", yearly_Expense);

            map.put("current_balance", balance);
            map.put("current_income", income);
            map.put("current_expense", expense);

            map.put("month_end_balance", monthEnd_Balance);
            map.put("month_end_income", monthEnd_Income);
            map.put("month_end_expense", monthEnd_Expense);

            totals.put("All", map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one amount to a keyed running total, starting from 0 when the key is absent, and stores
     * the new total back in the same map.
     */
    public static void calcTotalPerAccount(Map<String, Double> map, String key, String amount) {
        double total = map.get(key) != null ? map.get(key).doubleValue() : 0;
        total = ExpenseUtil.calcTotal(total, amount);
        map.put(key, total);
    }
    
    /**
     * Appends a single table cell that does not wrap, using the given width, alignment and color
     * in a small font. The value is bold when asked, and the same buffer is returned.
     */
    public static StringBuffer createColumnNoWrap(StringBuffer html, boolean bold, String value,
                                        int column, String width, String color, String align) {
        if (bold) {
            return html.append("<td width=" + width + " align=" + align + " nowrap><font size=1 color=" + color + "><b>" + value + "</b></font></td>");
        }
        return html.append("<td width=" + width + " align=" + align + " nowrap><font size=1 color=" + color + ">" + value + "</font></td>");
    }
    
    /**
     * Appends a two-column table of names and amounts under a heading row. The heading shows the
     * given header and the localized "amount" label, both in upper case. The buffer passed in is
     * returned after it has been extended.
     */
    public static StringBuffer getHtml(Context context, StringBuffer html, List<Map<String, Object>> list, String header) {
        // expense/income
        html = html.append("<table bgcolor=#F0F0F0 cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%><tr>");
        html = ExpenseCustomActivities.createColumn(html, true, header.toUpperCase(), 0, "20%", "BLACK", "left");
        html = ExpenseCustomActivities.createColumn(html, true, context.getResources().getString(R.string.amount).toUpperCase(), 0, "20%", "BLACK", "right");
        html = html.append("</tr></table>");
        html = html.append("<table cellpadding=3 cellspacing=3 style=border-collapse: collapse width=100%>");

        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            // Rows alternate in color: i/2*2 equals i only for even i, so rows 0, 2 and 4 get the
            // tinted background and odd rows get white.
            html = html.append("<tr bgcolor=" + (i / 2 * 2 == i ? "#FCF6CF" : "#FFFFFF") + " align=center>");
            String text = (String) map.get("expense");
            String title = (String) map.get("name");
            String color = "#FF0000";

            // The expense value is shown in red. When it is missing or empty, the row's income
            // value is shown in green instead.
            if (text == null || "".equals(text)) {
                text = (String) map.get("income");
                color = "#088A08";
            }
            html = ExpenseCustomActivities.createColumn(html, false, title, 0, "20%", "BLACK", "left");
            html = ExpenseCustomActivities.createColumn(html, false, text, 0, "20%", color, "right");
            html = html.append("</tr>");
        }
        html = html.append("</table><br>");
        return html;
    }
    
    /**
     * Fills the list with monthly activity for the given accounts, up to the end of the current
     * monthly period, oldest first. It reads the first day of the month from stored settings,
     * defaulting to 1.
     */
    public static void retrieveMonthlyData(Context context, ExpenseDbAdapter dbAdapter, String account, List<Map<String, Object>> list) {
        try {
            // Picking as many accounts as exist is taken to mean all of them. The test compares
            // only the counts, not the names.
            if (account != null && account.split(",").length == ExpenseManager.myAccountNames.split(",").length)
                account = "All";
            String where = null;
            // For all accounts, or an empty selection, transfer rows are excluded by both category
            // and subcategory. A narrower selection keeps them.
            if ("All".equalsIgnoreCase(account) || "".equalsIgnoreCase(account)) {
                where = "(category!='Account Transfer' and subcategory!='Account Transfer') and account in ("
                     + ExpenseUtil2.processStr(ExpenseManager.myAccountNames) + ")";
            } else
                where = "account in (" + ExpenseUtil2.processStr(account) + ")";
            // Combined is true only for a list of two or more accounts, so "All" itself gives
            // false.
            boolean combined = !"".equals(account) && account.split(",").length > 1;
            // for month
            Calendar calendar = Calendar.getInstance();
            // "From" Day of the Month
            int _firstDayofMonth = ExpenseUtil2.getValue(context, dbAdapter, "firstDayOfMonth",  1);
            // The period ends on the day before the first day. A first day of 1 yields 0 here and
            // is turned into the last day of the current month.
            int delta = _firstDayofMonth - 1;
            if(delta < 1){
                delta = calendar.getActualMaximum(Calendar.DATE);
            }
            // Once today has reached the first day, the period ends next month. With a first day
            // of 15, 20 March gives an end of 14 April, while 10 March gives 14 March.
            if (calendar.get(Calendar.DAY_OF_MONTH) >= _firstDayofMonth && _firstDayofMonth != 1) {
                calendar.add(Calendar.MONTH, 1);
            }
            // With a first day of 1 the month is never advanced, so in March the cutoff is 31
            // March at 23:59:59.999.
            calendar.set(Calendar.DATE, delta);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);

            // Only an upper date bound is added to the account filter. The combined flag is passed
            // through to the helper that fills the list.
            ExpenseUtil2.retrieveMonthlyActivities(dbAdapter, where + " and expensed<=" + calendar.getTimeInMillis(), list, "expensed ASC", combined);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
