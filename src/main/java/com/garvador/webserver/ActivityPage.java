/*
 * Builds the HTML for a web page that lists expense and income transactions, served by an embedded
 * web server. Three page builders load the activity.html template, fill the account drop-down,
 * turn their request parameters into an SQL WHERE clause and pass it to getActivityData. That
 * method queries the rows, saves CSV text to the external cache directory and renders a table with
 * totals. getActivityLocale then swaps the remaining label placeholders for localized strings.
 * searchKeyword and searchActivityPage share the static myMap, and deleteActivities and
 * updateActivities change rows by id before re-rendering through getActivityPage.
 */
package com.garvador.webserver;

import android.content.Context;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.garvador.ExpenseAccountActivities;
import com.garvador.ExpenseDbAdapter;
import com.garvador.ExpenseExport;
import com.garvador.ExpenseManager;
import com.garvador.ExpenseSearch;
import com.garvador.ExpenseUtil;
import com.garvador.ExpenseUtil2;
import com.garvador.R;
import com.garvador.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityPage {

	public static Map<String, String> myMap = new HashMap<String, String>();

	/**
	 * Returns null for null; otherwise it casts to String, so a non-String value throws
	 * ClassCastException, and HTML-escapes the text so cell values cannot add markup to the table.
	 */
	private static String htmlText(Object value) {
		return value == null ? null : TextUtils.htmlEncode((String) value);
	}
	/**
	 * Reads account_select, type_select and date_range_select from param; ids lists row ids to
	 * shade in the table. Any exception is logged and the partly filled page, or "" if the
	 * template failed to load, still goes through localization.
	 */
	public static String getActivityPage(final Context context, final ExpenseDbAdapter dbHelper, Map<String, String> param, List<Long> ids) {    	

		String activityPage = "";
		try {
			activityPage = AndroidWebServer.getPage(context, "activity.html");
			
			// Account names are one comma-separated string, with "Personal Expense" passed as the
			// fallback value.
			String accountListStr = ExpenseUtil2.getValue(context, dbHelper, "MY_ACCOUNT_NAMES", "Personal Expense");
			ArrayList<String> accounts = Util.strToList(accountListStr);
			// "All" is prepended to the list and the string together so their indexes match the
			// drop-down, and only when there are several accounts; with a single account, index 0
			// selects that account.
			if(accounts.size() > 1) {
				accounts.add(0, "All");
				accountListStr = "All," + accountListStr;
			}

			activityPage = activityPage.replace("accountListStr", accountListStr);
			
			int accountIndex = 0;
			String accountName = param.get("account_select");
			if(accountName != null) {
				// indexOf gives -1 for a name not in the list. For example, "Home,Work" becomes
				// ["All","Home","Work"], so account_select "Work" gives index 2.
				accountIndex = accounts.indexOf(accountName);
			}
			activityPage = activityPage.replaceAll("account_default_index", "" + accountIndex);
			
			// All ten optional columns are shown; index order is tax, payee/payer, payment method,
			// category, reference, status, tag, quantity, description, receipt, as read in
			// getActivityData.
			boolean[] columns = new boolean[]{true, true, true, true, true, true, true, true, true, true};
			
			//caution: we are hiding expense when type = 2
			String where = "";
			// Type 1 keeps non-Income rows, type 2 keeps only Income rows, and any other value
			// adds no type filter.
			int type = Util.convertStrToInt(param.get("type_select"));
			if(type == 1) {
				where = "category!='Income'";
			}
			
			if(type == 2) {
				where = "category='Income'";
			}
			
			accountName = param.get("account_select");
			// An absent account or "All" adds no account filter. sqlEscapeString wraps the name in
			// single quotes and doubles any quote inside it, so the name stays a literal.
			if (accountName != null && !"All".equals(accountName)) {
				if ("".equals(where)) {
					where = "account=" + DatabaseUtils.sqlEscapeString(accountName);
				} else {
					where += " AND account=" + DatabaseUtils.sqlEscapeString(accountName);
				}
			}
			
			int dateRange = Util.convertStrToInt(param.get("date_range_select"));
			String dateRangeStr = ExpenseUtil2.getDateRangeLong(dateRange);
			// getDateRangeLong gives "" for no date filter, otherwise "start,end". The range is
			// half-open: for "100,200" the clause is expensed>=100 and expensed<200.
			if(!"".equals(dateRangeStr)) {
				String[] dateRangeArr = dateRangeStr.split(",");
				if ("".equals(where)) {
					where = "expensed>=" + dateRangeArr[0] + " and expensed<" + dateRangeArr[1];
				} else {
					where += " AND expensed>=" + dateRangeArr[0] + " and expensed<" + dateRangeArr[1];
				}
			}
			
			// Replaces the literal "activity_table" placeholder with the rendered table HTML.
			activityPage = activityPage.replace("activity_table", getActivityData(context, where, columns, ids));			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return getActivityLocale(context, activityPage, dbHelper);
	}

	public static String searchKeyword(Context context, ExpenseDbAdapter dbHelper, String keyword) {
		ArrayList<String> listStr = new ArrayList<String>();
		String whereClause = ExpenseSearch.formulateWhereClause(keyword);

		keyword = keyword.toLowerCase();
		ExpenseSearch.retrieveMatchString(context, dbHelper, whereClause, keyword, listStr, myMap, null);
		return Util.listToString(listStr, ";").replaceAll("@@@", " - ");
	}

	public static String searchActivityPage(final Context context, final ExpenseDbAdapter dbHelper, Map<String, String> param) {    	

		String activityPage = "";
		try {
			activityPage = AndroidWebServer.getPage(context, "activity.html");
			
			String accountListStr = ExpenseUtil2.getValue(context, dbHelper, "MY_ACCOUNT_NAMES", "Personal Expense");
			ArrayList<String> accounts = Util.strToList(accountListStr);
			if(accounts.size() > 1) {
				accounts.add(0, "All");
				accountListStr = "All," + accountListStr;
			}

			activityPage = activityPage.replace("accountListStr", accountListStr);
			
			int accountIndex = 0;
			// Search results always start with the first account entry and a date range value of
			// -1.
			activityPage = activityPage.replaceAll("account_default_index", "" + accountIndex);
			
			activityPage = activityPage.replaceAll("QueryString.date_range_select", "-1");

			boolean[] columns = new boolean[]{true, true, true, true, true, true, true, true, true, true};
			
			String where = "";
			
			// a keyword of the form "value - field" selects on that field; otherwise a free-text search
			String key = param.get("keyword").replace(" - ", "@@@");
			// A chosen suggestion "Food - category" becomes key "Food@@@category", keywordArr[0]
			// "Food" and a clause on the mapped field equal to 'Food'. That clause is built first
			// and then replaced as described below.
			String[] keywordArr = key.split("@@@");
			where = myMap.get(key) + "=" + DatabaseUtils.sqlEscapeString(keywordArr[0]);
			// With no separator, or no field stored for the key, the clause becomes a free-text
			// search on the lowercased keyword.
			if(key.indexOf("@@@") == -1 || myMap.get(key) == null) {
				key = param.get("keyword").toLowerCase();
				where = ExpenseSearch.formulateWhereClause(key);
			}
			
			// A non-empty clause is limited to the accounts in ExpenseManager.myAccountNames; an
			// empty clause is passed on unfiltered.
			if(!"".equals(where)) {
				where = "(" + where + ") AND account in (" + ExpenseUtil2.processStr(ExpenseManager.myAccountNames) + ")";
			}
			
			activityPage = activityPage.replace("activity_table", getActivityData(context, where, columns, null));			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return getActivityLocale(context, activityPage, dbHelper);
	}

	/**
	 * Serves a click on a chart group. formData carries page as "<chart>|<group label>|<group
	 * value>", account_select, and optional fromDate and toDate in yyyy-MM-dd.
	 */
	public static String getBarActivityPage(final Context context, final ExpenseDbAdapter dbHelper, Map<String, String> formData) {
		String activityPage = "";
		
		try {

			activityPage = AndroidWebServer.getPage(context, "activity.html");
			
			String accountListStr = ExpenseUtil2.getValue(context, dbHelper, "MY_ACCOUNT_NAMES", "Personal Expense");
			ArrayList<String> accounts = Util.strToList(accountListStr);
			if(accounts.size() > 1) {
				accounts.add(0, "All");
				accountListStr = "All," + accountListStr;
			}

			activityPage = activityPage.replace("accountListStr", accountListStr);
			
			int accountIndex = 0;
			// With no account_select, the string "All" is passed to processStr for the IN list,
			// and index 0 is used.
			String accountName = "All";
			if(formData.get("account_select") != null) {
				accountName = formData.get("account_select");
				accountIndex = accounts.indexOf(accountName);
			}
			activityPage = activityPage.replaceAll("account_default_index", "" + accountIndex);
			
			activityPage = activityPage.replaceAll("QueryString.date_range_select", "-1");
			
			boolean[] columns = new boolean[]{true, true, true, true, true, true, true, true, true, true};
			
			String where = "account in (" + ExpenseUtil2.processStr(accountName) + ")";
			
			// page is "<chart>|<group label>|<group value>"
			String[] dataArr = formData.get("page").split("\\|");

			// The group label is compared with localized strings, and each match adds conditions
			// on the group value; a label matching none leaves only the account and date filters.
			if (context.getString(R.string.category).equals(dataArr[1])) {
				where += " AND category!='Income'";
				where += " AND category=" + DatabaseUtils.sqlEscapeString(dataArr[2]);
			}

			// For income the group value is a subcategory of Income rows, while for expenses it is
			// the category itself.
			if (context.getString(R.string.income_category).equals(dataArr[1])) {
				where += " AND category='Income'";
				where += " AND subcategory=" + DatabaseUtils.sqlEscapeString(dataArr[2]);
			}
			
			// Payee and payer both filter the property column; the Income test tells them apart.
			if (context.getString(R.string.payee).equals(dataArr[1])) {
				where += " AND category!='Income'";
				where += " AND property=" + DatabaseUtils.sqlEscapeString(dataArr[2]);
			}
			
			if (context.getString(R.string.payer).equals(dataArr[1])) {
				where += " AND category='Income'";
				where += " AND property=" + DatabaseUtils.sqlEscapeString(dataArr[2]);
			}			

			if (context.getString(R.string.payment_method).equals(dataArr[1])) {
				where += " AND payment_method=" + DatabaseUtils.sqlEscapeString(dataArr[2]);
			}
			
			if (context.getString(R.string.status).equals(dataArr[1])) {
				where += " AND status=" + DatabaseUtils.sqlEscapeString(dataArr[2]);
			}
			
			if (context.getString(R.string.tag).equals(dataArr[1])) {
				where += " AND expense_tag=" + DatabaseUtils.sqlEscapeString(dataArr[2]);
			}

			// The value is "category:subcategory". For example, "Food:Lunch" gives category='Food'
			// AND subcategory='Lunch', and a value with no colon filters on category only.
			if (context.getString(R.string.subcategory).equals(dataArr[1])) {
				String[] data = dataArr[2].split(":");
				if(data.length > 0) {
					where += " AND category=" + DatabaseUtils.sqlEscapeString(data[0]);
				}
				if(data.length > 1) {
					where += " AND subcategory=" + DatabaseUtils.sqlEscapeString(data[1]);
				}
			}


			// The combined label is the tag and expense strings joined with " - ", which restricts
			// tag grouping to expense rows; the next block does the same for income.
			if ((context.getString(R.string.tag) + " - " + context.getString(R.string.expense)).equals(dataArr[1])) {
				where += " AND category!='Income'";			
				where += " AND expense_tag=" + DatabaseUtils.sqlEscapeString(dataArr[2]);
			}
			
			if ((context.getString(R.string.tag) + " - " + context.getString(R.string.income)).equals(dataArr[1])) {
				where += " AND category='Income'";			
				where += " AND expense_tag=" + DatabaseUtils.sqlEscapeString(dataArr[2]);
			}
			
			// Dates arrive as yyyy-MM-dd and are converted to ExpenseManager.dateFormat before
			// getStartDate and getEndDate. Both bounds are inclusive, unlike the half-open range
			// in getActivityPage.
			String fromDate = formData.get("fromDate");
			String toDate = formData.get("toDate");
			
			if (fromDate != null && !"".equals(fromDate)) {
				where += " AND expensed>=" + ExpenseUtil2.getStartDate(Util.convertDateFormat(fromDate, "yyyy-MM-dd", ExpenseManager.dateFormat));
			}
			
			if (toDate != null && !"".equals(toDate)) {
				where += " AND expensed<=" + ExpenseUtil2.getEndDate(Util.convertDateFormat(toDate, "yyyy-MM-dd", ExpenseManager.dateFormat));
			}			
			
			activityPage = activityPage.replace("activity_table", getActivityData(context, where, columns, null));			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return getActivityLocale(context, activityPage, dbHelper);
	}

	/**
	 * replaceAll reads each placeholder as a regular expression and treats "$" and "\" in the
	 * replacement as special characters.
	 */
	public static String getActivityLocale(final Context context, String activityPage, final ExpenseDbAdapter dbHelper) {
		activityPage = activityPage.replaceAll("dateRangeStr", context.getString(R.string.date_range));
		activityPage = activityPage.replaceAll("label_expense", context.getString(R.string.expense));
		activityPage = activityPage.replaceAll("label_income", context.getString(R.string.income));
		activityPage = activityPage.replaceAll("label_account", context.getString(R.string.account));
		activityPage = activityPage.replaceAll("label_date_range", context.getString(R.string.select_date_range));
		activityPage = activityPage.replaceAll("label_add", context.getString(R.string.add));
		activityPage = activityPage.replaceAll("label_search", context.getString(R.string.search));
		activityPage = activityPage.replaceAll("label_delete", context.getString(R.string.delete));
		activityPage = activityPage.replaceAll("label_update", context.getString(R.string.update));
		activityPage = activityPage.replaceAll("label_download", context.getString(R.string.dropbox_download_csv));
		activityPage = activityPage.replaceAll("label_confirm_delete", context.getString(R.string.delete_confirmation));
		activityPage = activityPage.replaceAll("label_payment_method", context.getString(R.string.payment_method));
		activityPage = activityPage.replaceAll("label_status", context.getString(R.string.status));
		
		// Payment-method and status lists come from stored settings, with the resource lists
		// passed as defaults.
		String paymentMethodList = ExpenseUtil2.getValue(context, dbHelper, "PAYMENT_METHOD_KEY", context.getResources().getString(R.string.payment_method_list));
		String statusList = ExpenseUtil2.getValue(context, dbHelper, "TRANSACTION_STATUS_KEY", context.getResources().getString(R.string.status_list));
		
		activityPage = activityPage.replaceAll("paymentMethodListStr", paymentMethodList); 
		activityPage = activityPage.replaceAll("statusListStr", statusList);
		
		// AndroidWebServerUtil.getLocale makes the final pass over the page.
		return AndroidWebServerUtil.getLocale(context, activityPage);
	}


	/**
	 * Opens its own ExpenseDbAdapter instead of using the caller's. It fills list through
	 * retrieveAccountActivities ordered by expensed descending and returns the whole table as a
	 * string.
	 */
	public static String getActivityData(final Context context, String where, boolean[] columns, List<Long> ids) {

		final ExpenseDbAdapter dbHelper = new ExpenseDbAdapter(context);
        
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        
        String orderby = "expensed DESC";
        
        String op = ExpenseAccountActivities.retrieveAccountActivities(dbHelper, where, list, true, orderby);
		
		// The text returned by the query is written to tmp.csv in the external cache directory.
		ExpenseExport.saveToFile(context.getExternalCacheDir().getPath(), "tmp.csv", op);

		Resources res = context.getResources();
		
		StringBuffer strBuff = new StringBuffer();
		try {
			// The header is a separate table from the body. Each column width here is repeated in
			// the body row and all three total rows, so a column added or resized must change in
			// all five places.
			strBuff = strBuff.append("<hr>" +
											"<table cellpadding=2 cellspacing=2 " +
											"style=border-collapse:collapse;" +
											"font-family:arial " +
											"width=100%>" +
									"<tr>");			
			strBuff = Util.createColumn(strBuff, true, "", 0, "1%", "BLACK", "left");
			strBuff = Util.createColumn(strBuff, true, res.getString(R.string.account), 0, "8%", "BLACK", "left");
			strBuff = Util.createColumn(strBuff, true, res.getString(R.string.date), 0, "6%", "BLACK", "left");
			strBuff = Util.createColumn(strBuff, true, res.getString(R.string.amount), 0, "6%", "BLACK", "left");
			strBuff = columns[0]? Util.createColumn(strBuff, true, res.getString(R.string.tax_vax), 0, "5%", "BLACK", "left"): strBuff;
			strBuff = columns[1]? Util.createColumn(strBuff, true, res.getString(R.string.payee_payer), 0, "10%", "BLACK", "left"): strBuff;
			strBuff = columns[2]? Util.createColumn(strBuff, true, res.getString(R.string.payment_method), 0, "10%", "BLACK", "left"): strBuff;
			strBuff = columns[3]? Util.createColumn(strBuff, true, res.getString(R.string.category), 0, "12%", "BLACK", "left"): strBuff;
			strBuff = columns[4]? Util.createColumn(strBuff, true, res.getString(R.string.ref), 0, "7%", "BLACK", "left"): strBuff;
			strBuff = columns[5]? Util.createColumn(strBuff, true, res.getString(R.string.status), 0, "7%", "BLACK", "left"): strBuff;
			strBuff = columns[6]? Util.createColumn(strBuff, true, res.getString(R.string.tag), 0, "8%", "BLACK", "left"): strBuff;
			strBuff = columns[7]? Util.createColumn(strBuff, true, res.getString(R.string.quantity), 0, "5%", "BLACK", "left"): strBuff;
			strBuff = columns[8]? Util.createColumn(strBuff, true, res.getString(R.string.description), 0, "10%", "BLACK", "left"): strBuff;
			strBuff = columns[9]? Util.createColumn(strBuff, true, res.getString(R.string.receipt), 0, "7%", "BLACK", "left"): strBuff;
			strBuff = strBuff.append("</tr></table>" + "<hr>");
			
			strBuff = strBuff.append("<table cellpadding=2 cellspacing=2 " +
											"style=border-collapse:collapse;" +
											"font-family:arial " +
											"width=100%>");
			
			// Running totals are doubles updated through ExpenseUtil.calcTotal from each row's
			// amount string.
			double total = 0;
			double totalIncome = 0;
			double totalExpense = 0;
			double totalTax = 0;
			
			
			String backgroundColor = "";
			// Walks list from its last element to its first, reversing the order in which
			// retrieveAccountActivities filled it.
			for(int i = list.size() - 1; i >= 0; i--) {
				Map<String, Object> ret = list.get(i);
				String amountColor = "RED";
				String amount = (String) ret.get("amount");
				
				// Integer division makes i/2*2 equal to i only for even i: i=4 is grey and i=5 is
				// white. Rows whose id is in ids get a darker grey.
				backgroundColor = i/2*2 == i? "#F0F0F0": "#FFFFFF";
				// rowId is parsed as a double and cast to long, so "42" becomes 42L, and the value
				// is boxed to Long so contains can match the List<Long>.
				if(ids != null && ids.contains((long)(Util.convertStrToDouble((String) ret.get("rowId"))))) {
					backgroundColor = "#DCDCDC";
				}

				strBuff = strBuff.append("<tr bgcolor=" + backgroundColor + " align=center>");

				
				String tmpCat = (String) ret.get("category");
				// A category that starts with "INCOME", in any case, counts as income and is shown
				// in green; every other row is an expense shown in red.
				amountColor = tmpCat.toUpperCase().startsWith("INCOME")? "GREEN": "RED";

				// An expense is shown negative. "-12.5" is shown as 12.5 with its minus removed,
				// "30" as "-" plus the currency of 30, and income amounts are converted unchanged.
				String showAmount = "RED".equalsIgnoreCase(amountColor)? amount.startsWith("-")? ExpenseUtil.convertToCurrency(amount.replace("-", "")): "-" + ExpenseUtil.convertToCurrency(amount): ExpenseUtil.convertToCurrency(amount);
				
				// The date links to the page's submitAddForm script; "rowId" is replaced with the
				// row's id two lines down.
				String dateStr = "<a href='javascript:submitAddForm(rowId);'>" +
								(String) ret.get("dateWithDay") + "</a>";
				
				dateStr = dateStr.replace("rowId", (String) ret.get("rowId"));
				
				// Each checkbox is named "check<id>" and passes the id to selectRow, which lets
				// the delete and update forms collect ids.
				String checkBox = "<input type=checkbox name=checkId onclick='selectRow(this, rowId);'>";
				checkBox = checkBox.replace("checkId", "check" + (String) ret.get("rowId"));
				checkBox = checkBox.replace("rowId", (String) ret.get("rowId"));
				strBuff = Util.createColumn(strBuff, false, checkBox, 0, "1%", "BLACK", "left");
				strBuff = Util.createColumn(strBuff, false, htmlText(ret.get("account")), 0, "8%", "BLACK", "left");
				strBuff = Util.createColumn(strBuff, false, dateStr, 0, "6%", "BLACK", "left");
				strBuff = Util.createColumn(strBuff, false, showAmount + "&nbsp;&nbsp;&nbsp;", 0, "6%", amountColor, "right");
				strBuff = columns[0]? Util.createColumn(strBuff, false, htmlText(ret.get("tax")) + "&nbsp;&nbsp;&nbsp;", 0, "5%", "BLACK", "right"): strBuff;
				strBuff = columns[1]? Util.createColumn(strBuff, false, htmlText(ret.get("property")), 0, "10%", "BLACK", "left"): strBuff;
				strBuff = columns[2]? Util.createColumn(strBuff, false, htmlText(ret.get("paymentMethod")), 0, "10%", "BLACK", "left"): strBuff;
				strBuff = columns[3]? Util.createColumn(strBuff, false, htmlText(ret.get("category")), 0, "12%", "BLACK", "left"): strBuff;
				strBuff = columns[4]? Util.createColumn(strBuff, false, htmlText(ret.get("referenceNumber")), 0, "7%", "BLACK", "left"): strBuff;
				strBuff = columns[5]? Util.createColumn(strBuff, false, htmlText(ret.get("status")), 0, "7%", "BLACK", "left"): strBuff;
				strBuff = columns[6]? Util.createColumn(strBuff, false, htmlText(ret.get("tag")), 0, "8%", "BLACK", "left"): strBuff;
				strBuff = columns[7]? Util.createColumn(strBuff, false, htmlText(ret.get("property4")), 0, "5%", "BLACK", "left"): strBuff;
				strBuff = columns[8]? Util.createColumn(strBuff, false, htmlText(ret.get("description")), 0, "10%", "BLACK", "left"): strBuff;
				strBuff = columns[9]? Util.createColumn(strBuff, false, htmlText(ret.get("property2")), 0, "7%", "BLACK", "left"): strBuff;
				strBuff = strBuff.append("</tr>");
				
				// Expense amounts get a "-" prefix, so total ends as income minus expense. With
				// income 100 and expense 30, totalIncome is 100, totalExpense is -30 and total is
				// 70.
				amount = (String) ret.get("amount");

				tmpCat = (String) ret.get("category");
				
				if(tmpCat.toUpperCase().startsWith("INCOME")) {
					totalIncome = ExpenseUtil.calcTotal(totalIncome, amount);
				} else {
					amount = "-" + amount;
					totalExpense = ExpenseUtil.calcTotal(totalExpense, amount);
				}
				total = ExpenseUtil.calcTotal(total, amount);
				// Tax is added for every row, income and expense alike.
				totalTax = ExpenseUtil.calcTotal(totalTax, (String) ret.get("tax"));
			}

			String showTotal = ExpenseUtil.convertToCurrencyWithMinus(total);
			// The balance is red when its formatted text starts with "-", and green otherwise,
			// including zero.
			String totalColor = showTotal.trim().startsWith("-")? "RED": "GREEN";

			// Three footer rows follow for total income, total expense and the balance. The
			// balance row also puts the tax total under the tax column.
			strBuff = strBuff.append("<tr>");
			strBuff = Util.createColumn(strBuff, true, "", 0, "1%", "BLACK", "left");
			strBuff = Util.createColumn(strBuff, true, "", 0, "8%", "BLACK", "center");
			strBuff = Util.createColumn(strBuff, true, context.getString(R.string.total_income), 0, "6%", "BLACK", "center");
			strBuff = Util.createColumn(strBuff, true, ExpenseUtil.convertToCurrency(totalIncome) + "&nbsp;&nbsp;&nbsp;", 0, "6%", "GREEN", "right");

			strBuff = columns[0]? Util.createColumn(strBuff, true, "", 0, "5%", "BLACK", "center"): strBuff;
			strBuff = columns[1]? Util.createColumn(strBuff, true, "", 0, "10%", "BLACK", "center"): strBuff;
			strBuff = columns[2]? Util.createColumn(strBuff, true, "", 0, "10%", "BLACK", "center"): strBuff;
			strBuff = columns[3]? Util.createColumn(strBuff, true, "", 0, "12%", "BLACK", "center"): strBuff;
			strBuff = columns[4]? Util.createColumn(strBuff, true, "", 0, "7%", "BLACK", "center"): strBuff;
			strBuff = columns[5]? Util.createColumn(strBuff, true, "", 0, "7%", "BLACK", "center"): strBuff;
			strBuff = columns[6]? Util.createColumn(strBuff, true, "", 0, "8%", "BLACK", "center"): strBuff;
			strBuff = columns[7]? Util.createColumn(strBuff, true, "", 0, "5%", "BLACK", "center"): strBuff;
			strBuff = columns[8]? Util.createColumn(strBuff, true, "", 0, "10%", "BLACK", "center"): strBuff;
			strBuff = columns[9]? Util.createColumn(strBuff, true, "", 0, "7%", "BLACK", "center"): strBuff;
			strBuff = strBuff.append("</tr>");		

			strBuff = strBuff.append("<tr>");
			strBuff = Util.createColumn(strBuff, true, "", 0, "1%", "BLACK", "left");
			strBuff = Util.createColumn(strBuff, true, "", 0, "8%", "BLACK", "center");
			strBuff = Util.createColumn(strBuff, true, context.getString(R.string.total_expense), 0, "6%", "BLACK", "center");
			strBuff = Util.createColumn(strBuff, true, ExpenseUtil.convertToCurrencyWithMinus(totalExpense) + "&nbsp;&nbsp;&nbsp;", 0, "6%", "RED", "right");
			strBuff = columns[0]? Util.createColumn(strBuff, true, "", 0, "5%", "BLACK", "center"): strBuff;
			strBuff = columns[1]? Util.createColumn(strBuff, true, "", 0, "10%", "BLACK", "center"): strBuff;
			strBuff = columns[2]? Util.createColumn(strBuff, true, "", 0, "10%", "BLACK", "center"): strBuff;
			strBuff = columns[3]? Util.createColumn(strBuff, true, "", 0, "12%", "BLACK", "center"): strBuff;
			strBuff = columns[4]? Util.createColumn(strBuff, true, "", 0, "7%", "BLACK", "center"): strBuff;
			strBuff = columns[5]? Util.createColumn(strBuff, true, "", 0, "7%", "BLACK", "center"): strBuff;
			strBuff = columns[6]? Util.createColumn(strBuff, true, "", 0, "8%", "BLACK", "center"): strBuff;
			strBuff = columns[7]? Util.createColumn(strBuff, true, "", 0, "5%", "BLACK", "center"): strBuff;
			strBuff = columns[8]? Util.createColumn(strBuff, true, "", 0, "10%", "BLACK", "center"): strBuff;
			strBuff = columns[9]? Util.createColumn(strBuff, true, "", 0, "7%", "BLACK", "center"): strBuff;
			strBuff = strBuff.append("</tr>");		
			

			
			strBuff = strBuff.append("<tr>");
			strBuff = Util.createColumn(strBuff, true, "", 0, "1%", "BLACK", "left");
			strBuff = Util.createColumn(strBuff, true, "", 0, "8%", "BLACK", "center");
			strBuff = Util.createColumn(strBuff, true, context.getString(R.string.balance), 0, "6%", "BLACK", "center");
			strBuff = Util.createColumn(strBuff, true, showTotal + "&nbsp;&nbsp;&nbsp;", 0, "6%", totalColor, "right");
			strBuff = columns[0]? Util.createColumn(strBuff, true, ExpenseUtil.convertToCurrencyWithMinus(totalTax) + "&nbsp;&nbsp;&nbsp;", 0, "5%", "RED", "right"): strBuff;
			strBuff = columns[1]? Util.createColumn(strBuff, true, "", 0, "10%", "BLACK", "center"): strBuff;
			strBuff = columns[2]? Util.createColumn(strBuff, true, "", 0, "10%", "BLACK", "center"): strBuff;
			strBuff = columns[3]? Util.createColumn(strBuff, true, "", 0, "12%", "BLACK", "center"): strBuff;
			strBuff = columns[4]? Util.createColumn(strBuff, true, "", 0, "7%", "BLACK", "center"): strBuff;
			strBuff = columns[5]? Util.createColumn(strBuff, true, "", 0, "7%", "BLACK", "center"): strBuff;
			strBuff = columns[6]? Util.createColumn(strBuff, true, "", 0, "8%", "BLACK", "center"): strBuff;
			strBuff = columns[7]? Util.createColumn(strBuff, true, "", 0, "5%", "BLACK", "center"): strBuff;
			strBuff = columns[8]? Util.createColumn(strBuff, true, "", 0, "10%", "BLACK", "center"): strBuff;
			strBuff = columns[9]? Util.createColumn(strBuff, true, "", 0, "7%", "BLACK", "center"): strBuff;	
			strBuff = strBuff.append("</tr></table>");

		} catch (Exception e) {
			// A failure mid-table is logged, and the HTML built so far is still returned.
			e.printStackTrace();
		}
		
		return strBuff.toString();
	}
	
	/**
	 * rowId holds the ids chosen with the checkboxes, formatted by processStr for the IN list. The
	 * adapter is opened if needed, the delete result goes to updateSyncFlag, and the page is
	 * rebuilt with the same param so the form's filters stay applied.
	 */
	public static String deleteActivities(Context context, ExpenseDbAdapter dbHelper, Map<String, String> param) {
		String idStr = param.get("rowId");
		String where = "_id in (" + ExpenseUtil2.processStr(idStr) + ")";
		String sql = "DELETE from expense_report where " + where;
		
		if(!dbHelper.isDbOpen()) {
			dbHelper.open();
		}
		
		ExpenseUtil2.updateSyncFlag(context, dbHelper.delete(sql));
		
		return getActivityPage(context, dbHelper, param, null);
	}

	/**
	 * update_name_select 1, 2 or 3 picks the account, payment_method or status column. Any other
	 * value, or a missing update_value_select, leaves the rows unchanged, and the page is still
	 * rebuilt with the same filters.
	 */
	public static String updateActivities(Context context, final ExpenseDbAdapter dbHelper, Map<String, String> param) {
		String idStr = param.get("rowId");
		
		String key = "";
		key = "1".equals(param.get("update_name_select"))? "account": key;
		key = "2".equals(param.get("update_name_select"))? "payment_method": key;
		key = "3".equals(param.get("update_name_select"))? "status": key;
		String where = "_id in (" + ExpenseUtil2.processStr(idStr) + ")";
		
		if(!dbHelper.isDbOpen()) {
			dbHelper.open();
		}
		
		String columnValue = param.get("update_value_select");

		if(columnValue != null && !"".equals(key)) {
			ExpenseUtil2.updateSyncFlag(context, dbHelper.update("expense_report", where, key, columnValue));
		}
		
		return getActivityPage(context, dbHelper, param, null);
	}
}
