/*
 * Builds the budget screens of an embedded web server by filling HTML templates: a budget input
 * form, a list of budgets with their spending for a chosen period, and a transaction view for one
 * budget, plus handlers that save and delete budget rows. retrieveBudget reads each budget row
 * into a map of strings. getBudgetData then picks a date range from the budget's period type and a
 * per-budget page offset, has the ExpenseBudget helpers total spending in that range, and emits
 * HTML. Static maps keep each budget's offset and last where clause between requests, and
 * getBudgetData also rebuilds the shared budgetAmount string, so viewSelectedRowTransaction
 * depends on an earlier getBudgetData call.
 */
package com.garvador.webserver;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.garvador.ExpenseBudgetAdd;
import com.garvador.ExpenseBudgetFragmentList;
import com.garvador.ExpenseBudgetOnetimeFragment;
import com.garvador.ExpenseDbAdapter;
import com.garvador.ExpenseManager;
import com.garvador.ExpensePayList;
import com.garvador.ExpenseUtil;
import com.garvador.ExpenseUtil2;
import com.garvador.R;
import com.garvador.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so counterMap, whereClauseMap, budgetAmount and startOddWeek are shared
 * by all requests handled through this class, and values left by one call are seen by the next.
 */
public class BudgetPage {
    // key is the budget rowId (string) and value is the number of budgeting period increased by clicking on next/prev page.
    public static Map<String, Integer> counterMap = new HashMap<String, Integer>();
    // key is the budget rowId (string) and value is the where clause for that budget period
    public static Map<String, String> whereClauseMap = new HashMap<String, String>();
    // "period,spent,remaining" entries of the listed budgets, separated by ';'
    public static String budgetAmount = "";
    /**
     * Starting parity for bi-weekly budgets. getBudgetData overwrites it from the BIWEEK_START_ODD
     * preference and passes the current value as the default when that preference is absent.
     */
    public static boolean startOddWeek = true;

    /**
     * Budget input form
     * @return budget input html page
     */
    public static String getBudgetInputPage(Context context, ExpenseDbAdapter db, Map<String, String> parms) {
        // Stays empty if the template cannot be loaded. Any exception below leaves the page with
        // only the substitutions made before it, and that partial page still goes through the
        // locale step.
        String page = "";
        try {
            page = AndroidWebServer.getPage(context, "budget.html");
    
            // List of accounts
            String acctStr = ExpenseUtil2.getValue(context, db, "MY_ACCOUNT_NAMES", "Personal Expense");
            ArrayList<String> accountList = Util.strToList(acctStr);
            page = page.replace("accountListStr", acctStr);
            
            // List of payees
            String payeeListStr = ExpenseUtil2.getValue(context, db, "PAYEE_LIST", Util.arrayToString(ExpensePayList.defaultArr, ","));
            String payerListStr = ExpenseUtil2.getValue(context, db, "PAYER_LIST", Util.arrayToString(ExpensePayList.payerList, ","));
            // double quotes are replaced with spaces
            payeeListStr = payeeListStr.replaceAll("\"", " ");
            payerListStr = payerListStr.replaceAll("\"", " ");
            ArrayList<String> payeeList = Util.strToList(payeeListStr);
            ArrayList<String> payerList = Util.strToList(payerListStr);
    
            // List of income categories
            String incomeCatList = ExpenseUtil2.getValue(context,  db, "INCOME_CATEGORY_LIST", context.getResources().getString(R.string.income_category_list));
            ArrayList<String> incomeCategoryList = Util.strToList(incomeCatList);

            ArrayList<String> expenseCategoryList = new ArrayList<String>();
            HashMap<String, ArrayList<String>> expenseSubcategoryList = new HashMap<String, ArrayList<String>>();
            // The two empty collections are handed to getCategories and read below as the category
            // names and, per category, its subcategory list.
            ExpenseBudgetAdd.getCategories(db, expenseCategoryList, expenseSubcategoryList);
            // Add "Uncategorized" to category list for user selecting to enter budget for "Uncategorized" category.
            expenseCategoryList.add(0, "Uncategorized");
    
            // categories with subcategories as "category|sub1,sub2" entries separated by ';'
            String expenseSubcategory = ""; 
            // Categories that are null, empty, or have no subcategory entry are skipped, so
            // "Uncategorized" is emitted only if the map holds subcategories for it. Example: Food
            // with [Groceries, Dining] and Auto with [Fuel] give
            // "Food|Groceries,Dining;Auto|Fuel".
            for (int i=0; i<expenseCategoryList.size(); i++) {
                String category = expenseCategoryList.get(i);
                if (category == null || "".equals(category) || expenseSubcategoryList.get(category) == null || expenseSubcategoryList.get(category).size() == 0) {
                    continue;
                }
                
                String tmp = category + "|" + Util.listToString(expenseSubcategoryList.get(category), ",");
                // The ';' separator is added only between entries, so the string never starts or
                // ends with one.
                if ("".equals(expenseSubcategory)) {
                    expenseSubcategory = tmp;
                } else {
                    expenseSubcategory = expenseSubcategory + ";" + tmp;
                }
            }
            page = page.replace("expenseSubcategoryStr", expenseSubcategory);
    
            String frequencyStr = context.getResources().getString(R.string.period_list);
            ArrayList<String> frequencyList = Util.strToList(frequencyStr);
    
    
            String payMethodKey = ExpenseUtil2.getValue(context, db, "PAYMENT_METHOD_KEY", context.getResources().getString(R.string.payment_method_list));
            ArrayList<String> pmList = Util.strToList(payMethodKey);
            
            String statusKey = ExpenseUtil2.getValue(context, db, "TRANSACTION_STATUS_KEY", context.getResources().getString(R.string.status_list));
            ArrayList<String> trStatusList = Util.strToList(statusKey);
            
            String tagList = ExpenseUtil2.getValue(context, db, "EXPENSE_TAG", context.getResources().getString(R.string.tag_list)); 
            
            Calendar c = Calendar.getInstance();
            int currentYear = c.get(Calendar.YEAR);
            int currentMonth = c.get(Calendar.MONTH);
            int currentDay = c.get(Calendar.DAY_OF_MONTH);
            int currentHour = c.get(Calendar.HOUR_OF_DAY);
            int currentMinute = c.get(Calendar.MINUTE);
            String accountDefaultStr = "";
            String categoryDefaultStr = "";
            String categorySubDefaultStr = "";
            String rowIdValue = "";

            String paymentMethodDefaultStr = "";
            // This is an index into period_list. The edit path below replaces it with the stored
            // period of the budget.
            String frequencyDefaultIndex = "2"; //Monthly
            String amountDefaultStr = "";
            String amountAlertDefaultStr = ""; //Alert amount
            String descriptiontDefaultStr = ""; //Description
            String fromDateDefaultStr = "";
            String toDateDefaultStr = "";
            String rolloverChecked = "";
            String tagDefaultStr = "";
            // A non-empty rowId means an existing budget is being edited. Its stored values become
            // the form defaults, and its id goes into rowId_value. saveBudget updates instead of
            // inserting when it receives a non-empty id other than -1.
            if(parms.get("rowId")!= null && !"".equals(parms.get("rowId"))) {
                //Edit budget amount, so lets populate the budget to the screen
                String where = "_id=" + Util.convertStrToInt(parms.get("rowId"));
                List<Map<String, String>> budgetList = new ArrayList<Map<String, String>>();
                retrieveBudget(context, db, budgetList, where);
                // If no row matches, get(0) throws and the outer catch returns the partly filled
                // page.
                Map<String, String> budget = budgetList.get(0);
                accountDefaultStr = budget.get("account");
                // saveBudget writes "All" for an empty account choice, so "All" and "All-1" are
                // shown as no default selection.
                if ("All".equalsIgnoreCase(accountDefaultStr) || "All-1".equalsIgnoreCase(accountDefaultStr)) {
                    accountDefaultStr = "";
                }
                categoryDefaultStr = Util.utlStr(budget.get("category"));
                categorySubDefaultStr = Util.utlStr(budget.get("subcategory"));
                paymentMethodDefaultStr = Util.utlStr(budget.get("property2"));
                // originalAmount is used here because retrieveBudget stores the database amount
                // under both keys, and only the map's amount key is handed to the period helpers
                // in getBudgetData.
                amountDefaultStr = budget.get("originalAmount");
                descriptiontDefaultStr = budget.get("description");
                amountAlertDefaultStr = budget.get("alert");
                frequencyDefaultIndex = Util.convertStrToInt(budget.get("period")) + "";
                // property is the "fromDate;toDate;YES|NO" string built by saveBudget. A budget
                // saved without dates has an empty property, which splits to one empty part, so
                // the date fields stay empty and the rollover box stays unchecked.
                String property = budget.get("property");
                String[] props = property.split(";");
                if(props.length > 0 && !"".equals(props[0])) {
                    fromDateDefaultStr = props[0];
                }
                if(props.length > 1 && !"".equals(props[1])) {
                    toDateDefaultStr = props[1];
                }
                if(props.length > 2 && "YES".equalsIgnoreCase(props[2])) {
                    rolloverChecked = "checked";
                }
                tagDefaultStr = Util.utlStr(budget.get("property3"));
                rowIdValue = parms.get("rowId");
            }
            // replaceAll treats the placeholder as a regular expression. These placeholders
            // contain only letters and underscores, so they match literally.
            page = page.replaceAll("rowId_value", rowIdValue);

            page = page.replace("accountListStr", acctStr);
            page = page.replaceAll("frequencyListStr", frequencyStr);
    
            page = page.replace("payeeListStr", payeeListStr);
            page = page.replace("payerListStr", payerListStr);
            page = page.replace("expenseCategoryStr", Util.listToString(expenseCategoryList, ","));
            page = page.replace("incomeCategoryStr", incomeCatList);
            page = page.replaceAll("expense_subcategory_default", "");
            page = page.replace("paymentMethodListStr", payMethodKey);
            page = page.replace("statusListStr", statusKey);
            page = page.replace("tagListStr", tagList);
            page = page.replaceAll("rollover_balance_checked", rolloverChecked);
    
            page = page.replace("account_default_str", accountDefaultStr+"");
            page = page.replace("category_default_str", categoryDefaultStr+"");
            page = page.replace("category_sub_default_str", categorySubDefaultStr+"");
            page = page.replace("payment_method_default_str", paymentMethodDefaultStr+"");
            page = page.replace("tag_default_str", tagDefaultStr);
            page = page.replaceAll("frequency_default_index", frequencyDefaultIndex + "");
            page = page.replace("amount_default", amountDefaultStr);
            page = page.replace("amount_alert_default", amountAlertDefaultStr);
            // Only the description is HTML-encoded here; the other defaults are inserted as
            // stored.
            page = page.replace("description_default", TextUtils.htmlEncode(descriptiontDefaultStr));
            page = page.replace("fromDate_default", fromDateDefaultStr);
            page = page.replace("toDate_default", toDateDefaultStr);
            page = page.replaceAll("tax_default", "");

            // getBudgetData rebuilds the static budgetAmount as a side effect, so this replacement
            // has to run before the budget_amount one below.
            page = page.replace("budget_list", getBudgetData(context, db, parms));
            page = page.replace("budget_amount", budgetAmount);
    
        } catch (Exception e) {
            e.printStackTrace();
        }
    
        //for multiple language
        page = AndroidWebServerUtil.getLocale(context, page);
        return page;
    }

    /**
     * Display budget setting related data
     * @return budget setting html data
     */
    public static String getBudgetData(Context context, ExpenseDbAdapter db, Map<String, String> parms) {
        // Each budget produces two tables with period navigation and links, a line with account
        // and category, a line with dates, payment method, tag and description, and an empty
        // chart_div element numbered by its loop index.
        StringBuffer sb = new StringBuffer();
        List<Map<String, String>> budgetList = new ArrayList<Map<String, String>>(); // budgets to be displayed
        // A null where clause loads every budget, sorted by frequency, account, category and
        // subcategory, so the blocks appear in that order.
        retrieveBudget(context, db, budgetList, null);
        String rowId = "";
        // Reset so only the budgets of this call are listed. Entry k of budgetAmount and chart_div
        // k describe the same budget, because both are produced in the same pass of the loop.
        budgetAmount = "";

        String currentDateStr = Util.getCurrentDateTimeString("yyyy-MM-dd");
        String periodStr = currentDateStr;
        String periodLabel = "";
        ArrayList<String> periodList = Util.strToList(context.getResources().getString(R.string.period_list));
    
        for (int i=0; i<budgetList.size(); i++) {
            // Each budget gets its own where-clause list, sum list and one-item budget list, so
            // the helpers never mix budgets.
            List<String> expWhereList = new ArrayList<String>();

            Map<String, String> budget = budgetList.get(i);
            List<Map<String, String>> budgetItemList = new ArrayList<Map<String, String>>();
            budgetItemList.add(budget);
    
            List<Map<String, String>> catPerBudgetList = null;
            List<String> sumAmount = new ArrayList<String>();
    
            rowId = budget.get("rowId");
            
            // counter is how many periods this budget is shifted from the current one, and
            // counterMap keeps it across requests. When the request's rowId names this budget, the
            // request's counter is added: a stored 2 plus a request counter of -1 gives 1, and 1
            // is stored.
            int counter = 0;
            if (counterMap.get(rowId)  != null) {
                counter = counterMap.get(rowId);
            }
            if (rowId.equals(parms.get("rowId"))) {
                counter = counter + Util.convertStrToInt(parms.get("counter"));
                counterMap.put(rowId, counter);
            }
    
    
            // budget period type
            int periodTypeInt = Util.convertStrToInt(budget.get("period"));
            // single-day period
            if ("0".equals(budget.get("period"))) {
                periodLabel = periodList.get(0);
                // The counter moves the day itself, so counter -1 selects yesterday. The range
                // runs from 00:00:00.000 to 23:59:59 of that day in the default time zone used by
                // Calendar.getInstance.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_YEAR, counter);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                long start = c.getTimeInMillis();
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 59);
                long end = c.getTimeInMillis();
    
                periodStr = ExpenseUtil.covertDateLongToStr(start, "yyyy-MM-dd");
                // expensed is compared with epoch milliseconds. Rows whose category is Income are
                // excluded so that only spending is totaled.
                String expDateRange = "expensed>=" + start + " AND expensed<=" + end + " and category!='Income'";
    
                // Unlike the other branches, which pass the counter and their period type, this
                // branch passes the day start in seconds with period type 0. Example: a start of
                // 86,400,000 ms becomes 86,400.
                int startInt = (int)(start/1000);
                catPerBudgetList = ExpenseBudgetFragmentList.checkDateRange(budgetItemList, startInt, 0);
                ExpenseBudgetFragmentList.retrieveExpensePerBudget(db, expDateRange, catPerBudgetList, sumAmount, expWhereList);
                ExpenseBudgetFragmentList.rolloverBalance(db, catPerBudgetList, startInt, 0);
            }
    
            // Types 1 to 3 each take their label from period_list at the same index and a where
            // clause from ExpenseUtil for the shifted week, month or year. The "All" and 2
            // arguments are the same for every such helper call.
            if (periodTypeInt > 0 && periodTypeInt < 4) { //allows only Weekly, Monthly, Yearly
                periodLabel = periodList.get(periodTypeInt);
                String dateRange = "";
                if (periodTypeInt == 1) { //Weekly
                    periodStr = ExpenseUtil.getWeekPeriod(counter);
                    dateRange = ExpenseUtil.thisWeekWhereClause(counter, "All", 2);
                }
    
                if (periodTypeInt == 2) { //Monthly
                    periodStr = ExpenseUtil.getMonthPeriod(counter);
                    dateRange = ExpenseUtil.thisMonthWhereClause(counter, "All", 2);
                }
    
                if (periodTypeInt == 3) { //Yearly
                    periodStr = ExpenseUtil.getYear(counter);
                    dateRange = ExpenseUtil.thisYearWhereClause(counter, "All", 2);
                }
    
                // This branch applies the same rewrite as the multi-interval branch below, and the
                // rewritten clause, not the raw one, is what reaches retrieveExpensePerBudget.
                dateRange = dateRange.replace("='null'", "!='null'");
                // The list returned by checkDateRange is what the next two helpers work on. If it
                // comes back empty, no where clause is stored for this budget and the display
                // falls back to an empty map below.
                catPerBudgetList = ExpenseBudgetFragmentList.checkDateRange(budgetItemList, counter, periodTypeInt);
                ExpenseBudgetFragmentList.retrieveExpensePerBudget(db, dateRange, catPerBudgetList, sumAmount, expWhereList);
                ExpenseBudgetFragmentList.rolloverBalance(db, catPerBudgetList, counter, periodTypeInt);
            }
    
            // Custom budgets use their stored dates instead of the counter, so paging has no
            // effect on them. onetimeUpdate fills the where-clause and sum lists directly from the
            // one-item budget list.
            if (periodTypeInt == 4) { //Custom dates
                try {
                    periodLabel = periodList.get(periodTypeInt);
                    catPerBudgetList = budgetItemList;
                    ExpenseBudgetOnetimeFragment.onetimeUpdate(db, catPerBudgetList, expWhereList, sumAmount);
                    
                    String startDate = "";
                    String endDate = "";
                    String budgetDateToFrom = budget.get("property");
                    String[] dateToFromArray = budgetDateToFrom.split(";");
                    if(dateToFromArray.length > 0 && !"".equals(dateToFromArray[0])) {
                        startDate = dateToFromArray[0];
                    }
                    if(dateToFromArray.length > 1 && !"".equals(dateToFromArray[1])) {
                        endDate = dateToFromArray[1];
                    }
                    // The label changes only when both dates are present; otherwise periodStr
                    // keeps the value it already had.
                    if (!"".equals(startDate) && !"".equals(endDate)) {
                        periodStr = startDate + " - " + endDate;
                    }    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    
            if (periodTypeInt > 4) { //bi-weekly, 2-monthly, quarterly, semi-yearly
                periodLabel = periodList.get(periodTypeInt);
                String dateRange = "";
    
                if (periodTypeInt == 5) { //bi-weekly
                    SharedPreferences settings =
                            context.getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
                    SharedPreferences.Editor editPortfolio = settings.edit();
    
                    // The preference is read on every bi-weekly render and kept in the static
                    // field, so a changed preference takes effect on the next render. Mode 0 is
                    // Context.MODE_PRIVATE.
                    startOddWeek = settings.getBoolean("BIWEEK_START_ODD", startOddWeek);
    
                    // interval is the period length: 2 weeks for type 5, then 2, 3 and 6 months
                    // for types 6, 7 and 8.
                    int interval = 2;
                    periodStr = ExpenseUtil.getWeekIntervalPeriod(counter, interval, startOddWeek);
                    dateRange = ExpenseUtil.thisWeekIntervalWhereClause(counter, "All", 2, interval, startOddWeek);
                }
    
                if (periodTypeInt == 6) { //2-monthly
                    int interval = 2;
                    periodStr = ExpenseUtil.getMonthIntervalPeriod(counter, interval);
                    dateRange = ExpenseUtil.thisMonthIntervalWhereClause(counter, "All", 2, interval);
                }
    
                if (periodTypeInt == 7) { //quarterly
                    int interval = 3;
                    periodStr = ExpenseUtil.getMonthIntervalPeriod(counter, interval);
                    dateRange = ExpenseUtil.thisMonthIntervalWhereClause(counter, "All", 2, interval);
                }
    
                if (periodTypeInt == 8) { //semi yearly
                    int interval = 6;
                    periodStr = ExpenseUtil.getMonthIntervalPeriod(counter, interval);
                    dateRange = ExpenseUtil.thisMonthIntervalWhereClause(counter, "All", 2, interval);
                }
    
                // turn "='null'" conditions into "!='null'"
                dateRange = dateRange.replace("='null'", "!='null'");
    
                catPerBudgetList = ExpenseBudgetFragmentList.checkDateRange(budgetItemList, counter, periodTypeInt);
                ExpenseBudgetFragmentList.retrieveExpensePerBudget(db, dateRange, catPerBudgetList, sumAmount, expWhereList);
                ExpenseBudgetFragmentList.rolloverBalance(db, catPerBudgetList, counter, periodTypeInt);
            }
    
            // only the first where clause is kept for the budget
            if (expWhereList.size() > 0 && catPerBudgetList != null && catPerBudgetList.size() > 0) {
                // The stored clause lets a later viewSelectedRowTransaction list the same
                // transactions that were totaled here. Removing it when there is none keeps an
                // outdated clause from being reused.
                whereClauseMap.put(rowId, expWhereList.get(0));
            } else {
                whereClauseMap.remove(rowId);
            }
            
            // Without a matched entry the block is built from an empty map, so every field lookup
            // below starts from null.
            Map<String,String> catPerBudget = new HashMap<String,String>();
            if (catPerBudgetList != null && catPerBudgetList.size() > 0) {
                catPerBudget = catPerBudgetList.get(0);
            }
    
            String category = Util.strUtil(catPerBudget.get("category"));
            // The stored "All" and "All-1" category markers are shown with a localized label. For
            // subcategory and account, only "All" is translated.
            if ("All".equalsIgnoreCase(category) || "All-1".equalsIgnoreCase(category)) {
                category = context.getString(R.string.all_categories);
            }
            
            String subcategory = Util.strUtil(catPerBudget.get("subcategory"));
            if ("All".equalsIgnoreCase(subcategory)) {
                subcategory = context.getString(R.string.all_subcategories);
            }
            
            String account = Util.strUtil(catPerBudget.get("account"));
            if ("All".equalsIgnoreCase(account)) {
                account = context.getString(R.string.all_accounts);
            }
            String amount = Util.strUtil(catPerBudget.get("amount"));
            
            // ";NO" is stripped so that a stored "from;to;NO" shows only the dates. With
            // "from;to;YES", the third part is ignored by the index checks below. A null property
            // yields an empty string.
            String property = catPerBudget.get("property") !=null ?  Util.strUtil(catPerBudget.get("property")).replace(";NO", "") :"";
            String dateToFromStr = "";
            String[] dateToFromArray = property.split(";");
            if(dateToFromArray.length > 0 && !"".equals(dateToFromArray[0])) {
                // Dates are stored as yyyy-MM-dd and are converted to the display format held in
                // ExpenseManager.dateFormat.
                dateToFromStr = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", ExpenseManager.dateFormat, dateToFromArray[0]) + " - ";
            }
            if(dateToFromArray.length > 1 && !"".equals(dateToFromArray[1])) {
                dateToFromStr = dateToFromStr + ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", ExpenseManager.dateFormat, dateToFromArray[1]);
            }
            String paymentMethod = Util.strUtil(catPerBudget.get("property2"));
            String tag = Util.strUtil(catPerBudget.get("property3"));
            String description = Util.strUtil(catPerBudget.get("description"));
    
            // Example: category Food with subcategory "All" gives "Food:" followed by the
            // localized all-subcategories label. An empty category shows only the all-categories
            // label.
            String categoryInfo = category + ":" + subcategory;
            if ("".equals(category)) {
                categoryInfo = context.getString(R.string.all_categories);
            }
    
            // Dates, payment method, tag and description are joined with ';', and empty parts are
            // skipped. For example, the result is "from - to;Cash;Trip" when no description is
            // set.
            if (paymentMethod != null && !"".equals(paymentMethod)) {
                if ("".equals(dateToFromStr)) {
                    dateToFromStr = paymentMethod;
                } else {
                    dateToFromStr = dateToFromStr + ";" + paymentMethod;
                }
            }
            if (tag != null && !"".equals(tag)) {
                if ("".equals(dateToFromStr)) {
                    dateToFromStr = tag;
                } else {
                    dateToFromStr = dateToFromStr + ";" + tag;
                }
            }
            if (description != null && !"".equals(description)) {
                if ("".equals(dateToFromStr)) {
                    dateToFromStr = description;
                } else {
                    dateToFromStr = dateToFromStr + ";" + description;
                }
            }
            
            // Only the first sum is used. A missing, null or empty sum counts as "0.00".
            String sumAmountStr = "0.00";
            if (sumAmount.size() > 0) {
                sumAmountStr = sumAmount.get(0);
                if (sumAmountStr == null || "".equals(sumAmountStr)) {
                    sumAmountStr = "0.00";
                }
            }
            // Commas are removed because the sum is passed on as text with a '-' prepended. For
            // example, "1,234.50" becomes "1234.50", and addAmount receives "-1234.50".
            sumAmountStr = sumAmountStr.replaceAll(",", "");
            double remainingBalance = ExpenseUtil.addAmount(amount, "-" + sumAmountStr);
    
            // Entries are joined with ';'. Each holds the period label, the spent text and the
            // remaining double as printed by string concatenation.
            if ("".equals(budgetAmount)) budgetAmount = periodLabel + "," + sumAmountStr + "," + remainingBalance;
            else budgetAmount = budgetAmount + ";" + periodLabel + "," + sumAmountStr + "," +remainingBalance;
    
            String accountInfo = context.getString(R.string.account) + ": " + TextUtils.htmlEncode(account) + "; ";
            String catSubcatInfo = context.getString(R.string.category) + ": " + TextUtils.htmlEncode(categoryInfo);
            sb.append("<table cellpadding=5 cellspacing=5 style=border-collapse:collapse;font-family:arial width=100%>");
            sb.append("<tr>");
            // The literal text rowId inside the JavaScript call is replaced by the budget's id
            // below. -1 and 1 are the steps to the previous and next period.
            String header = "<a href=javascript:submitDateRangeForm(-1,rowId); style='text-decoration: none'><span style=background-color:#67a8e8;color:#FFFFFF;padding:3px;border-radius:3px;> << </span>&nbsp;&nbsp;</a>";
            header = header.replace("rowId", Util.strUtil(rowId));
            String trailer = "<a href=javascript:submitDateRangeForm(1,rowId); style='text-decoration: none'>&nbsp;&nbsp;<span style=background-color:#67a8e8;color:#FFFFFF;padding:3px;border-radius:3px;> >> </span></a>";
            trailer = trailer.replace("rowId", Util.strUtil(rowId));
            // no period navigation for custom date budgets
            if (periodTypeInt == 4) {
                header = "";
                trailer = "";
            }
            // The period text is HTML-encoded, while header and trailer are inserted as markup.
            sb = Util.createColumn(sb, true, header + TextUtils.htmlEncode(Util.strUtil(periodStr)) + trailer, 3, "50%", "BLACK", "left");
    
            // The three links use the same placeholder swap, so each calls its form function with
            // this budget's numeric id, which retrieveBudget read with getLong.
            String viewLink = "<a href='javascript:submitViewTransactionForm(rowId);' >" + context.getString(R.string.view_transactions) + "</a>";
            viewLink = viewLink.replace("rowId", Util.strUtil(rowId));
            String deleteLink = "<a href='javascript:submitDeleteForm(rowId);' >" + context.getString(R.string.delete) + "</a>";
            deleteLink = deleteLink.replace("rowId", Util.strUtil(rowId));
            String editLink = "<a href='javascript:submitEditForm(rowId);' >" + context.getString(R.string.edit) + "</a>";
            editLink = editLink.replace("rowId", Util.strUtil(rowId));
    
            sb = Util.createColumn(sb, false, "" + viewLink + "&nbsp;&nbsp;" + deleteLink + "&nbsp;&nbsp;" + editLink, 2, "50%", "BLACK", "right");
            sb.append("</tr></table>");
            sb.append("<table cellpadding=3 cellspacing=3 style=border-collapse:collapse;font-family:arial;font-size:13px width=100%>");
            sb.append("<tr><td>" + accountInfo + catSubcatInfo + "</td></tr></table>");
            sb.append("<table cellpadding=3 cellspacing=3 style=border-collapse:collapse;font-family:arial;font-size:13px width=100%>");
            sb.append("<tr><td>" + TextUtils.htmlEncode(dateToFromStr) + "</td></tr></table>");

            sb.append("<div id='chart_div" + i + "' style='width: 100%; height: 160px;'></div>");
            sb.append("<hr size=1>");
        }
        return sb.toString();
    }

    /**
     * Save budget into budget table
     * @return row id of the budget, -1 when it could not be saved
     */
    public static long saveBudget(Context context, ExpenseDbAdapter db, Map<String, String> parms) {
        boolean success = false;
        // -1 is returned when the amount does not parse, when custom dates are missing, or when an
        // insert fails or throws before a row id is assigned.
        long rowId = -1;

        try {
            String account = Util.utlStr(parms.get("accounts"));
            // Empty choices are saved as "All", the marker that the list and edit views read back
            // as any account, category or subcategory.
            if ("".equals(account)) account = "All";
            String category = Util.utlStr(parms.get("categories"));
            if ("".equals(category)) category = "All";
            String subcategory = Util.utlStr(parms.get("subcategories"));
            if ("".equals(subcategory)) subcategory = "All";
            int frequency = Util.convertStrToInt(parms.get("frequency_select"));
            String amount = Util.utlStr(parms.get("amount"));
            // The amount only has to parse as a double. An unparsable amount returns -1 before the
            // database is opened or the sync flag is touched.
            try {new Double(amount);} catch (Exception e) {return -1;}

            // Frequency 4 is the custom-date type handled in getBudgetData, and it is rejected
            // unless both dates are given.
            if (frequency == 4) {
                String fromDate = Util.strUtil(parms.get("fromDate"));
                String toDate = Util.strUtil(parms.get("toDate"));
                if ("".equals(fromDate) || "".equals(toDate)) {
                    return -1;
                }
            }
            
            if (!db.isDbOpen()) db.open();
            
            String paymentMethod = Util.utlStr(parms.get("paymentMethods"));
            String tags = Util.utlStr(parms.get("tags"));
            String description = Util.utlStr(parms.get("description"));
            String fromDateStr = Util.strUtil(parms.get("fromDate"));
            String toDateStr = Util.strUtil(parms.get("toDate"));
            // Only "YES", in any letter case, turns rollover on. Anything else, including a
            // missing value, is saved as "NO".
            String rollover = "YES".equalsIgnoreCase(parms.get("rollover_balance")) ? "YES" : "NO"; 
            
            String dates = ""; 
            // The combined value is written only when at least one date was given, in the form
            // "from;to;YES|NO", which the input page and the list split on ';'. Without dates, the
            // rollover choice is not stored at all.
            if(!"".equals(fromDateStr) || !"".equals(toDateStr)) {
                dates = Util.convertDateFormat(fromDateStr, "yyyy-MM-dd", "yyyy-MM-dd") + ";" 
                + Util.convertDateFormat(toDateStr, "yyyy-MM-dd", "yyyy-MM-dd")  + ";" + rollover;
            } 
            String alertAmount = Util.strUtil(parms.get("alert_amount"));
    
            Date now = new Date();
            long currentTime = now.getTime();
            
            ContentValues budgetValue = db.setBudgetContentValues(account, category, subcategory, frequency + "", amount, description, alertAmount,
                    dates, paymentMethod, tags, currentTime);
            
            String id = parms.get("rowId");
            if (!db.isDbOpen()) db.open();
            // A missing, empty or "-1" id inserts a new row. Any other id updates that row, and
            // the parsed id is returned whether or not the update succeeded.
            if (id == null || "".equals(id) || "-1".equals(id)) {
                rowId = db.insert("expense_budget", budgetValue);
                if (rowId != -1) {
                    success = true;
                }
            } else {
                rowId = Util.convertStrToInt(id);
                success = db.update("expense_budget", rowId, budgetValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
    
        try {
            // The database is closed and the sync flag is updated with the outcome even after an
            // exception. The early validation returns above skip this block.
            db.close();
            // update the sync flag with the result of the save
            ExpenseUtil2.updateSyncFlag(context, success);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowId;
    }

    public static void deleteSelectedRow(Context context, ExpenseDbAdapter db, Map<String, String> parms) {
        // The database is opened if needed and is left open afterwards. The sync flag is updated
        // only when a rowId was supplied.
        if (!db.isDbOpen()) db.open();
        String rowId = parms.get("rowId");
        if (rowId != null && !"".equals(rowId)) {
            boolean success = db.delete("expense_budget", Util.convertStrToInt(rowId));
            ExpenseUtil2.updateSyncFlag(context, success);
            // Removing rowId means a later getBudgetData call with the same map does not add the
            // request's counter to the deleted id.
            parms.remove("rowId");
        }
    }

    public static String viewSelectedRowTransaction(Context context, ExpenseDbAdapter db, Map<String, String> parms) {
        String rowId = parms.get("rowId");
        // Without a rowId, an empty string is returned and no template is loaded.
        if (rowId != null && !"".equals(rowId)) {
            String page = "";
            try {
                page = AndroidWebServer.getPage(context, "activity.html");
                String acctStr = ExpenseUtil2.getValue(context, db, "MY_ACCOUNT_NAMES", "Personal Expense");
                String accountInfoStr = acctStr;
                ArrayList<String> accountList = Util.strToList(accountInfoStr);
                // With more than one account, an "All" choice is put first in the list written to
                // the page.
                if (accountList.size() > 1) {
                    accountInfoStr = "All," + accountInfoStr;
                    accountList.add(0, "All");
                }
                page = page.replace("accountListStr", accountInfoStr);

                String accountDefaultIndex = "-1"; // default
                
                page = page.replaceAll("account_default_index", accountDefaultIndex);
        
                page = page.replaceAll("QueryString.date_range_select", "-1");

                // All ten search flags are turned on.
                boolean[] searchFlgArr = {true, true, true, true, true, true, true, true, true, true};
                // The clause comes from the last getBudgetData render of this budget. If none was
                // stored, "account=''" is used, so only rows with an empty account match rather
                // than every row.
                String whereClause = whereClauseMap.get(rowId);
                if (whereClause == null) {
                    whereClause = "account=''";
                }
                String transactionsStr = ActivityPage.getActivityData(context, whereClause, searchFlgArr, null);
                page = page.replace("activity_table", transactionsStr);                    
        
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Locale processing runs even when loading failed, on whatever page text was built.
            return ActivityPage.getActivityLocale(context, page, db);
        } else {
            return "";
        }
    }
    
    /**
     * @return true if data have been populated to budget list; otherwise, return false.
     */
    private static boolean retrieveBudget(Context context, ExpenseDbAdapter db, List<Map<String, String>> budgetList, String where) {
        // getBudgetInputPage passes "_id=<n>" to load one budget, and getBudgetData passes null to
        // load all of them.
        boolean bSuccess = false;
        Cursor cursor = null;
        try {
        
            if (!db.isDbOpen()) db.open();
            cursor = db.fetchBudgetExpense(where, "frequency ASC, account ASC, category ASC, subcategory ASC");
            // A null cursor or an empty result leaves budgetList unchanged, and the method still
            // returns true.
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("_id");
                int accountColumn = cursor.getColumnIndex("account");
                int amountColumn = cursor.getColumnIndex("amount");
                int categoryColumn = cursor.getColumnIndex("category");
                int subcategoryColumn = cursor.getColumnIndex("subcategory");
                int alertColumn = cursor.getColumnIndex("alert");
                int descriptionColumn = cursor.getColumnIndex("description");
                int frequencyColumn = cursor.getColumnIndex("frequency");
                int propertyColumn = cursor.getColumnIndex("property");
                int property2Column = cursor.getColumnIndex("property2");
                int property3Column = cursor.getColumnIndex("property3");
                do {
                    // The id is read as a long and kept as text, the form used as the key in
                    // counterMap and whereClauseMap.
                    String id = cursor.getLong(idColumn) + "";
                    String account = cursor.getString(accountColumn);
                    String amount = cursor.getString(amountColumn);
                    String category = cursor.getString(categoryColumn);
                    String subcategory = cursor.getString(subcategoryColumn);
                    String description = cursor.getString(descriptionColumn);
                    String frequency = cursor.getString(frequencyColumn);
                    String property = cursor.getString(propertyColumn);
                    String property2 = cursor.getString(property2Column);
                    String property3 = cursor.getString(property3Column);
                    String alert = cursor.getString(alertColumn);
                    
                    // A subcategory stored as the localized all-subcategories label is normalized
                    // to "All", the same marker saveBudget writes for an empty choice.
                    if (context.getResources().getString(R.string.all_subcategories).equals(subcategory)) {
                        subcategory = "All";
                    }
    
                    Map<String, String> budget = new HashMap<String, String>();
                    budget.put("rowId", id);
                    budget.put("account", account);
                    budget.put("category", category);
                    budget.put("subcategory", subcategory);
                    budget.put("period", frequency);
                    budget.put("amount", amount);
                    // The amount is stored twice. getBudgetInputPage shows originalAmount, while
                    // the map itself is passed to the period helpers in getBudgetData.
                    budget.put("originalAmount", amount);
                    budget.put("alert", alert);
                    budget.put("description", description);
                    budget.put("property", property);
                    budget.put("property2", property2);
                    budget.put("property3", property3);
                    budgetList.add(budget);
                } while (cursor.moveToNext());
            }
            bSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cursor and database are closed whether or not an exception was caught. Later database
        // work must reopen the database, as the other methods do by checking isDbOpen.
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return bSuccess;
    }
}
