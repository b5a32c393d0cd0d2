/*
 * Serves the debt screens of the embedded web server: it fills the debt.html form template,
 * renders the HTML table of debts and their payments, and saves or deletes debt rows in
 * expense_report. getDebtInputPage fills the form for a new debt, an edited debt or a payment
 * against a debt, then splices in the table that getDebtData builds. A debt stores its due date as
 * a yyyy-MM-dd tag. A payment stores its parent debt's row id as its tag, which is how getDebtData
 * finds a debt's payments with expense_tag='<id>'. saveDebt writes whichever tag the form sends
 * back, so this link depends on the form round-trip.
 */
package com.garvador.webserver;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garvador.DebtList;
import com.garvador.ExpenseAccountActivities;
import com.garvador.ExpenseBudgetAdd;
import com.garvador.ExpenseDbAdapter;
import com.garvador.ExpenseManager;
import com.garvador.ExpenseNewAccount;
import com.garvador.ExpensePayList;
import com.garvador.ExpenseUtil;
import com.garvador.ExpenseUtil2;
import com.garvador.R;
import com.garvador.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DebtPage {

	/**
	 * Builds the form page by literal placeholder substitution on the template. Which record is
	 * loaded depends on params "page": "debt_payment" loads the parent debt named by "tag" to
	 * prefill a new payment, while other pages with a rowId load that row itself. On any exception
	 * the stack trace is printed and the partly substituted (possibly empty) string is still
	 * passed through getLocale.
	 */
	public static String getDebtInputPage(Context context, ExpenseDbAdapter myDb,
			Map<String, String> params) {
		// Repeating payments are processed before the template is read, so rows created by that
		// step are already in the database when getDebtData queries it below.
		ExpenseUtil.checkRepeatingPayment(context, myDb);
		String returnStr = "";
		try {
			returnStr = AndroidWebServer.getPage(context, "debt.html");
			String items = ExpenseUtil2.getValue(context, myDb, "MY_ACCOUNT_NAMES",
					"Personal Expense");

			// Set the account list
			ArrayList<String> accountList = Util.strToList("$Debt" + ","
					+ items);
			returnStr = returnStr.replace("accountListStr", items);

			// Set the payee or payer list
			String payeeList = ExpenseUtil2.getValue(context, myDb, "PAYEE_LIST",
					Util.arrayToString(ExpensePayList.defaultArr, ","));
			String payerList = ExpenseUtil2.getValue(context, myDb, "PAYER_LIST",
					Util.arrayToString(ExpensePayList.payerList, ","));
			// Double quotes are turned into spaces, presumably so the names can sit inside quoted
			// strings in the page; the lists are then split from the cleaned text.
			payeeList = payeeList.replaceAll("\"", " ");
			payerList = payerList.replaceAll("\"", " ");
			ArrayList<String> tempPayeeList = Util.strToList(payeeList);
			ArrayList<String> tempPayerList = Util.strToList(payerList);

			// Set the category list
			String categoryList = ExpenseUtil2.getValue(context, myDb,
					"INCOME_CATEGORY_LIST",
					context.getResources().getString(R.string.income_category_list));
			ArrayList<String> incomeCategoryList = Util.strToList(categoryList);
			ArrayList<String> expenseCategoryList = new ArrayList<String>();
			HashMap<String, ArrayList<String>> expenseSubcategoryList = new HashMap<String, ArrayList<String>>();
			ExpenseBudgetAdd.getCategories(myDb, expenseCategoryList, expenseSubcategoryList);
			// "Uncategorized" is always at index 0, so categoryIndex values are positions in this
			// extended list.
			expenseCategoryList.add(0,
					"Uncategorized");
			String expenseSubcategoryStr = "";
			// Encodes the subcategories as "category|sub1,sub2;category2|sub3". Categories with no
			// subcategories, or with an empty or null name, are left out. For example, Food with
			// [Lunch, Dinner] and Car with [Fuel] give "Food|Lunch,Dinner;Car|Fuel".
			for (int i = 0; i < expenseCategoryList.size(); i++) {
				String key = expenseCategoryList.get(i);
				if (key != null && !"".equals(key)) {
					if (expenseSubcategoryList.get(key) != null
							&& expenseSubcategoryList.get(key).size() != 0) {
						String s1 = key
								+ "|"
								+ Util.listToString(expenseSubcategoryList.get(key),
										",");
						expenseSubcategoryStr = "".equals(expenseSubcategoryStr) ? s1
								: expenseSubcategoryStr + ";" + s1;
					}
				}
			}
			returnStr = returnStr
					.replace("expenseSubcategoryStr", expenseSubcategoryStr);

			// Set the frequency and payment method lists
			String frequencyListStr = context.getResources().getString(R.string.frequency_list);
			Util.strToList(frequencyListStr);
			String paymentMethodList = ExpenseUtil2.getValue(context, myDb,
					"PAYMENT_METHOD_KEY",
					context.getResources().getString(R.string.payment_method_list));
			ArrayList<String> paymentList = Util.strToList(paymentMethodList);

			// Set the status list
			String statusListStr = ExpenseUtil2.getValue(context, myDb,
					"TRANSACTION_STATUS_KEY",
					context.getResources().getString(R.string.status_list));
			ArrayList<String> statusList = Util.strToList(statusListStr);

			String reminderListStr = context.getString(R.string.reminder_list);
			Util.strToList(reminderListStr);

			// Set the default values
			int accountOption = ExpenseUtil2.getValue(context, myDb,
					"Default_Account_Index", 0);
			int year, month, day, hour, minute, dueYear, dueMonth, dueDay;
			Calendar date = Calendar.getInstance();
			year = date.get(Calendar.YEAR);
			month = date.get(Calendar.MONTH) + 1;
			day = date.get(Calendar.DAY_OF_MONTH);
			hour = date.get(Calendar.HOUR_OF_DAY);
			minute = date.get(Calendar.MINUTE);
			dueYear = date.get(Calendar.YEAR) + 1;
			dueMonth = date.get(Calendar.MONTH) + 1;
			dueDay = date.get(Calendar.DAY_OF_MONTH);

			int accountIndex = accountOption;
			int payeePayerIndex = 0;
			String description = "";
			String property = "";
			String amount = "";
			String refNumber = "";
			int categoryIndex = 0;
			String categoryRadio = "expense";
			int subcategoryIndex = 0;
			String expenseSubcategoryStr2 = "";
			int methodIndex = 0;
			int statusIndex = 0;
			String rowId = "";
			String tax = "";
			// The frequency preselection starts at 10 and no branch below changes it.
			int frequencyIndex = 10;
			String tag = "";
			List<Long> selectedIds = null;

			// Edit mode is entered when either rowId or tag is non-empty. A debt_payment request
			// can carry only the parent's id in tag.
			if ((params.get("rowId") != null && !"".equals(params
					.get("rowId")))
					|| (params.get("tag") != null && !"".equals(params.get("tag")))) {
				// Retrieve the data from the DB when editing an existing one
				long lRowId = Util.convertStrToInt(params.get("rowId"));
				// For a new payment, the parent debt's row is loaded, so its payee, account and
				// due date prefill the payment form.
				if ("debt_payment".equals(params.get("page"))) {
					lRowId = Util.convertStrToInt(params.get("tag"));
				}

				Map<String, String> result = ExpenseNewAccount.retrieveExpensePerId(
						myDb, lRowId);
				if (result != null && result.size() > 0) {
					property = result.get("property");
					String category = result.get("category");
					String subcategory = result.get("subcategory");
					String method = result.get("paymentMethod");
					String status = result.get("status");
					// A new payment keeps today's date; any other edit shows the stored date of
					// the record.
					if (!"debt_payment".equals(params.get("page"))) {
						date.setTimeInMillis((long) Util.convertStrToDouble(result
								.get("dateLong")));
					}
					year = date.get(Calendar.YEAR);
					month = date.get(Calendar.MONTH) + 1;
					day = date.get(Calendar.DAY_OF_MONTH);
					hour = date.get(Calendar.HOUR_OF_DAY);
					minute = date.get(Calendar.MINUTE);

					// The due date is chosen with rising priority: the tag param, then the
					// record's own non-empty tag, then dueDate for edit_debt_payment. That last
					// case is needed because a payment's own tag holds its parent id, not a date.
					tag = params.get("tag");
					if (result.get("tag") != null && !"".equals(result.get("tag"))) {
						tag = result.get("tag");
					}
					if ("edit_debt_payment".equals(params.get("page"))) {
						tag = params.get("dueDate");
					}
					date.setTimeInMillis(ExpenseUtil.covertDateStrTolong(tag, "yyyy-MM-dd",
							Locale.US));
					dueYear = date.get(Calendar.YEAR);
					dueMonth = date.get(Calendar.MONTH) + 1;
					dueDay = date.get(Calendar.DAY_OF_MONTH);
					amount = result.get("amount");
					refNumber = result.get("referenceNumber");
					description = result.get("description");
					tax = result.get("tax");

					// A payment runs against the debt, so its default amount is the remaining
					// balance passed in the link, and its category is flipped. An Income
					// (borrowed) debt becomes an "Uncategorized" expense, and any other debt
					// becomes "Income".
					if ("debt_payment".equals(params.get("page"))) {
						amount = params.get("balance");
						if ("Income".equalsIgnoreCase(category)) {
							category = "Uncategorized";
						} else {
							category = "Income";
						}
					}

					// Values missing from a selection list are put at the front of both the list
					// and its template string, so the stored value can still be preselected and
					// the two stay aligned.
					if (paymentList.indexOf(method) == -1) {
						paymentList.add(0, method);
						paymentMethodList = method + "," + paymentMethodList;
					}
					// Expense records use the payee list and the expense category list. Income
					// records use the payer list and select their subcategory from the income
					// category list.
					if (!"Income".equalsIgnoreCase(category)) {
						if (tempPayeeList.indexOf(property) == -1) {
							tempPayeeList.add(0, property);
							payeeList = property + "," + payeeList;
						}

						payeePayerIndex = tempPayeeList.indexOf(property);

						if (expenseCategoryList.indexOf(category) == -1) {
							expenseCategoryList.add(0, category);
						}
						categoryIndex = expenseCategoryList.indexOf(category);
						categoryRadio = "expense";
					} else {
						if (tempPayerList.indexOf(property) == -1) {
							tempPayerList.add(0, property);
							payerList = property + "," + payerList;
						}

						payeePayerIndex = tempPayerList.indexOf(property);

						if (incomeCategoryList.indexOf(subcategory) == -1) {
							incomeCategoryList.add(0, subcategory);
							categoryList = subcategory + "," + categoryList;
						}

						categoryIndex = 0;
						// The income subcategory index is one more than its position in
						// incomeCategoryList. For example, a subcategory at position 2 is sent as
						// 3.
						subcategoryIndex = incomeCategoryList.indexOf(subcategory) + 1;
						subcategory = "";
						categoryRadio = "income";
					}
					expenseSubcategoryStr2 = subcategory;

					// Index 0 stands for no payee/payer. A non-empty property is shifted up by
					// one, so a name at list position 0 becomes index 1.
					if (property != null && !"".equals(property)) {
						payeePayerIndex = payeePayerIndex + 1;
					} else {
						property = "";
						payeePayerIndex = 0;
					}

					if (paymentList.indexOf(method) == -1) {
						paymentList.add(0, method);
						paymentMethodList = method + "," + paymentMethodList;
					}
					if (statusList.indexOf(status) == -1) {
						statusList.add(0, status);
						statusListStr = status + "," + statusListStr;
					}

					// indexOf searches the list with "$Debt" at 0, so the first configured account
					// yields 1 and an unknown account yields -1.
					accountIndex = accountList.indexOf(result.get("account"));
					methodIndex = paymentList.indexOf(result.get("paymentMethod"));
					statusIndex = statusList.indexOf(result.get("status"));

					// The hidden tag is reset to the record's tag. A new payment takes the parent
					// id from params instead, so saveDebt stores that id as the payment's tag.
					tag = result.get("tag");
					if ("debt_payment".equals(params.get("page"))) {
						tag = params.get("tag");
					}

					rowId = params.get("rowId");

					// The edited row is passed as the selection so getDebtData highlights it and
					// checks its box.
					selectedIds = new ArrayList<Long>();
					selectedIds.add(Long.valueOf(Util.convertStrToInt(rowId)));
				}
			}
			// replaceAll treats the first argument as a regex and the replacement text specially
			// for '$' and '\', unlike replace, which is purely literal.
			returnStr = returnStr.replaceAll("rowId_value", rowId);
			returnStr = returnStr.replace("accountListStr", items);
			returnStr = returnStr.replaceAll("frequencyListStr", frequencyListStr);
			returnStr = returnStr.replace("payeeListStr", payeeList);
			returnStr = returnStr.replace("payerListStr", payerList);
			returnStr = returnStr.replace("expenseCategoryStr",
					Util.listToString(expenseCategoryList, ","));
			returnStr = returnStr.replace("incomeCategoryStr", categoryList);
			returnStr = returnStr.replaceAll("expense_subcategory_default",
					expenseSubcategoryStr2);
			returnStr = returnStr.replaceAll("category_radio_default", categoryRadio);
			returnStr = returnStr.replaceAll("paymentMethodListStr", paymentMethodList);
			returnStr = returnStr.replaceAll("statusListStr", statusListStr);
			returnStr = returnStr.replaceAll("reminderListStr", reminderListStr);
			returnStr = returnStr.replaceAll("account_default_index", accountIndex + "");
			returnStr = returnStr.replaceAll("account_to_default_index", 1 + "");
			returnStr = returnStr.replaceAll("payee_payer_default_index", payeePayerIndex
					+ "");
			// This must run before category_default_index, because "subcategory_default_index"
			// contains that token and would otherwise be partly overwritten.
			returnStr = returnStr.replaceAll("subcategory_default_index",
					subcategoryIndex + "");
			returnStr = returnStr.replaceAll("category_default_index", categoryIndex + "");
			returnStr = returnStr.replaceAll("payment_method_default_index", methodIndex + "");
			returnStr = returnStr.replaceAll("status_default_index", statusIndex + "");
			returnStr = returnStr.replaceAll("reminder_default_index", 0 + "");
			returnStr = returnStr.replaceAll("reminder_time_default_index", 0 + "");
			returnStr = returnStr.replace("payeePayer_default", TextUtils.htmlEncode(property));
			returnStr = returnStr.replaceAll("frequency_default_index", frequencyIndex + "");
			returnStr = returnStr.replaceAll("default_year", year + "");
			returnStr = returnStr.replaceAll("default_month", month + "");
			returnStr = returnStr.replaceAll("default_day", day + "");
			returnStr = returnStr.replaceAll("default_hour", hour + "");
			returnStr = returnStr.replaceAll("default_minute", minute + "");
			returnStr = returnStr.replaceAll("default_due_year", dueYear + "");
			returnStr = returnStr.replaceAll("default_due_month", dueMonth + "");
			returnStr = returnStr.replaceAll("default_due_day", dueDay + "");

			returnStr = returnStr.replace("amount_default", amount);
			returnStr = returnStr.replace("ref_num_default", TextUtils.htmlEncode(refNumber));
			returnStr = returnStr.replace("description_default", TextUtils.htmlEncode(description));
			returnStr = returnStr.replace("tag_default", tag);
			returnStr = returnStr.replace("tax_default", tax);
			// Both payment pages relabel the two direction choices as pay debt and receive; debt
			// pages use lend and borrow.
			if ("debt_payment".equals(params.get("page"))
					|| "edit_debt_payment".equals(params.get("page"))) {
				returnStr = returnStr.replaceAll("label_lent", context.getString(R.string.pay_debt));
				returnStr = returnStr.replaceAll("label_borrow", context.getString(R.string.receive));
			} else {
				returnStr = returnStr.replaceAll("label_lent", context.getString(R.string.lend));
				returnStr = returnStr.replaceAll("label_borrow", context.getString(R.string.borrow));
			}
			returnStr = returnStr.replace("debt_list_table",
					getDebtData(context, selectedIds));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return AndroidWebServerUtil.getLocale(context, returnStr);
	}

	/**
	 * Builds the debt table, with outstanding debts first and settled ones after, each followed by
	 * its payments and an add-payment link. Debts are rows whose tag looks like a date (LIKE
	 * '%-%-%') on "$Debt", oldest first. selectedRowIds may be null; ids in it are shown checked.
	 */
	public static String getDebtData(Context context, List<Long> selectedRowIds) {
		ExpenseDbAdapter myDb = new ExpenseDbAdapter(context);
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		ExpenseAccountActivities.retrieveAccountActivities(myDb, "expense_tag LIKE '%-%-%' AND (account='$Debt' OR property3='$Debt')", dataList, false,
				"expensed ASC ");

		List<Map<String, Object>> debtList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> pauseDebtList = new ArrayList<Map<String, Object>>();

		double totalDebts = 0.0;
		double totalPayments = 0.0;
		for (int i = 0; i < dataList.size(); ++i) {
			Map<String, Object> oneEntry = dataList.get(i);
			// The balance comes from DebtList.retrieveBalance. Any debt at zero or below has the
			// value saved as "remaining" and is moved to the end of the listing.
			double amount = DebtList.retrieveBalance(myDb, "expense_tag='" + Util.strUtil(oneEntry.get("rowId")) + "'", oneEntry, (String)oneEntry.get("amount"));
			String category = Util.strUtil(oneEntry.get("category"));
			if(amount <= 0) {
				oneEntry.put("remaining", amount + "");
				pauseDebtList.add(oneEntry);
			} else {
				debtList.add(oneEntry);
			}

			// Income-category balances add up in totalDebts and all others in totalPayments.
			// totalPayments is later copied into every payment map as "totalDebt".
			if (category.startsWith("Income")) {
				totalDebts = ExpenseUtil.calcTotal(totalDebts, amount + "");
			} else {
				totalPayments = ExpenseUtil.calcTotal(totalPayments, amount + "");
			}
		}
		for(int i=0; i< pauseDebtList.size(); ++i) {
			Map<String, Object> oneEntry = pauseDebtList.get(i);
			debtList.add(oneEntry);
		}

		Resources res = context.getResources();
		StringBuffer tab = new StringBuffer();
		try {
			String cc = "BLACK";

			// The header row has nine columns, matching the colspan=9 of the per-debt link and
			// separator rows.
			tab = tab
					.append("<hr><table cellpadding=2 cellspacing=2 style=border-collapse:collapse;font-family:arial width=100%><tr>");
			tab = Util.createColumn(tab, true, "", 0, "1%", "BLACK", "left");
			tab = Util.createColumn(tab, true, res.getString(R.string.payee_payer), 0, "15%", "BLACK",
					"center");
			tab = Util.createColumn(tab, true, res.getString(R.string.account), 0, "10%", "BLACK", "center");
			tab = Util.createColumn(tab, true, res.getString(R.string.amount), 0, "10%", "BLACK", "center");
			tab = Util.createColumn(tab, true, res.getString(R.string.paid), 0, "10%", "BLACK", "center");
			tab = Util.createColumn(tab, true, res.getString(R.string.balance), 0, "10%", "BLACK", "center");
			tab = Util.createColumn(tab, true, res.getString(R.string.date), 0, "10%", "BLACK", "center");
			tab = Util.createColumn(tab, true, res.getString(R.string.due_date), 0, "10%", "BLACK", "center");
			tab = Util.createColumn(tab, true, res.getString(R.string.description), 0, "20%", "BLACK", "center");
			tab = tab.append("</tr></table><hr>");
			tab = tab
					.append("<table cellpadding=2 cellspacing=2 style=border-collapse:collapse;font-family:arial width=100%>");

			for (int i = 0; i < debtList.size(); i++) {
				String amount = "";
				String backgroundColor = "#F0F0F0";
				Map<String, Object> oneEntry = debtList.get(i);

				String checked = "";
				// The row id text is parsed as a double and cast to long so it compares equal to
				// the Long values in selectedRowIds.
				if(selectedRowIds != null && selectedRowIds.contains((long)Util.convertStrToDouble((String) oneEntry.get("rowId")))) {
					backgroundColor = "#DCDCDC";
					checked = "checked";
				}
				
				cc = "BLACK";
				String category = (String) oneEntry.get("category");
				// An income debt (borrowed money) is green and positive. Any other debt is red and
				// shown negative: "250" becomes "-" plus the currency text, and a stored "-250"
				// loses its sign before formatting, so it is also shown as a negative value.
				if (category.toUpperCase().startsWith("INCOME")) {
					cc = "GREEN";
				} else {
					cc = "RED";
				}
				amount = (String) oneEntry.get("amount");
				if ("RED".equalsIgnoreCase(cc)) {
					if (amount.startsWith("-")) {
						amount = ExpenseUtil.convertToCurrency(amount.replace("-",
								""));
					} else {
						amount = "-" + ExpenseUtil.convertToCurrency(amount);
					}
				} else {
					amount = ExpenseUtil.convertToCurrency(amount);
				}

				String oneDueDay = Util.strUtil(oneEntry.get("tag"));
				oneDueDay = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd", ExpenseManager.dateFormat, oneDueDay);

				String paid = "0.00";
				if((String)oneEntry.get("paid") != null) {
					paid = (String)oneEntry.get("paid");
				}
				
				// The balance is the raw amount minus "paid", which defaults to "0.00" when the
				// entry has no "paid" value. It is shown in the balance column and passed to the
				// add-payment link.
				double total = Util.convertStrToDouble((String)oneEntry.get("amount")) - Util.convertStrToDouble(paid);
				
				tab = tab.append("<tr bgcolor=" + backgroundColor + " align=center>");
				// The template is rewritten in order: "checked" becomes "checked" or "", then
				// "checkId" becomes "check<id>", then "rowId" becomes the id.
				tab = Util.createColumn(tab, false, "<input type=checkbox name=checkId onclick='selectRow(this, rowId);' checked>".replace("checked", checked).replace("checkId", "check" + (String)oneEntry.get("rowId")).replace("rowId", (String)oneEntry.get("rowId")), 0, "1%", "BLACK", "left");
				String property = (String) oneEntry.get("property");
				
				String property2; 
				// The displayed sign decides the label: negative (expense) debts read as lent
				// money, positive ones as borrowed money.
				if(amount.startsWith("-")) {
					property2 = res.getString(R.string.lend) + ": " + property;
				} else {
					property2 = res.getString(R.string.borrow) + ": " + property;
				}
				property2 =     "<a href='javascript:submitEditForm(rowId);'>" + property2 + "</a>";
				property2 = property2.replace("rowId", (String)oneEntry.get("rowId"));
				
				tab = Util.createColumn(tab, true, property2, 0, "15%", "BLACK", "center");
				tab = Util.createColumn(tab, true,
						(String) oneEntry.get("account"), 0, "10%", "BLACK", "center");
				tab = Util.createColumn(tab, true, amount, 0, "10%", cc, "center");

				tab = Util.createColumn(tab, true,
						paid, 0, "10%", "BLACK", "center");
				tab = Util.createColumn(tab, true,
						Util.toCurrency(total), 0, "10%", "BLACK", "center");
				tab = Util.createColumn(tab, true,
						(String) oneEntry.get("date"), 0, "10%", "BLACK", "center");
				tab = Util.createColumn(tab, true,
						(String) oneDueDay, 0, "10%", "BLACK", "center");
				tab = Util.createColumn(tab, true,
						(String) oneEntry.get("description"), 0, "20%", "BLACK", "center");
				tab = tab.append("</tr>");
				
				// Retrieve the payments made for this debt
				String parentId = "expense_tag='" + oneEntry.get("rowId") + "'";
				List<Map<String, Object>> dataList2 = new ArrayList<Map<String, Object>>();
				// Payments are found by their tag equal to this debt's row id, newest first, so
				// the running paid and balance values below build up in that order.
				ExpenseAccountActivities.retrieveAccountActivities(myDb, parentId, dataList2, true, "expensed DESC");
				
				// Add the rows displaying the debt payments here
				String amount2 = (String)oneEntry.get("amount");
				String paid2 = "";
				String parentCategory = (String)oneEntry.get("category");
				
				// amount2 starts at the debt amount and paid2 at an empty string, and both change
				// with each payment row.
				for(int j=0; j<dataList2.size(); ++j) {
					Map<String, Object> oneEntry2 = dataList2.get(j);
					String amount3 = Util.strUtil(oneEntry2.get("amount"));
					String category3 = (String)oneEntry2.get("category");
					
					// A payment counts as paid when exactly one of it and its debt is income
					if((category3.startsWith("Income") == false || parentCategory.startsWith("Income") == false)
							&& (category3.startsWith("Income") || parentCategory.startsWith("Income"))) {
						// A repayment is added to paid2 and negated, so the running balance drops.
						// For example, an expense debt of 500 with an Income payment of 200 gives
						// paid2 200 and balance 300. A same-direction row adds to the balance
						// instead.
						paid2 = ExpenseUtil.addAmount(paid2, amount3) + "";
						amount3 = "-" + amount3;
					}
					amount2 = Util.toCurrency(ExpenseUtil.addAmount(amount2, amount3));
					oneEntry2.put("remaining", amount2);
					oneEntry2.put("paid", paid2);
					oneEntry2.put("totalDebt", totalPayments);
					
					String checked2 = "";
					if(selectedRowIds != null && selectedRowIds.contains(Double.valueOf(Util.convertStrToDouble((String) oneEntry2.get("rowId"))).longValue())) {
						checked2 = "checked";
					}
					tab = tab
							.append("<tr bgcolor=#FFFFFF align=center>");
					tab = Util.createColumn(tab, false, "<input type=checkbox name=checkId onclick='selectRow(this, rowId);' checked>".replace("checked", checked2).replace("checkId", "check" + (String)oneEntry2.get("rowId")).replace("rowId", (String)oneEntry2.get("rowId")), 0, "1%", "BLACK", "left");
					
					String payment = (String) oneEntry2.get("property");
					// The label here checks for exactly "Income", while the paid test above uses
					// startsWith.
					if("Income".equalsIgnoreCase((String)oneEntry2.get("category"))) {
						payment = res.getString(R.string.receive) + ": " + payment;
					} else {
						payment = res.getString(R.string.pay_debt) + ": " + payment;
					}
					// The sign added for the running balance is removed, so the amount column
					// shows only the size of the payment.
					amount3 = amount3.replace("-", "");
					
					payment = "<a href=javascript:submitEditPaymentForm(rowId,parentRowId,'dueDate');>" + payment + "</a>";
					// "rowId" must be replaced before "parentRowId". The lowercase token does not
					// occur inside "parentRowId", so the payment id lands only in the first
					// argument. dueDate then receives the debt's date tag for the edit form.
					payment = payment.replace("rowId", (String)oneEntry2.get("rowId")).replace("parentRowId", (String)oneEntry.get("rowId"));
					payment = payment.replace("dueDate", (String)oneEntry.get("tag"));
					
					tab = Util.createColumn(tab, true, payment, 0, "15%", "BLACK", "center");
					tab = Util.createColumn(tab, true,
							(String) oneEntry2.get("account"), 0, "10%", "BLACK", "center");
					tab = Util.createColumn(tab, true, amount3, 0, "10%", "BLACK", "center");
					tab = Util.createColumn(tab, true, paid2+"", 0, "10%", "BLACK", "center"); //use paid
					tab = Util.createColumn(tab, true, amount2, 0, "10%", "BLACK", "center"); //use balance
					tab = Util.createColumn(tab, true,
							(String) oneEntry2.get("date"), 0, "10%", "BLACK", "center");
					// Payments have no due date of their own, so this column is blank.
					tab = Util.createColumn(tab, true, "", 0, "10%", "BLACK", "center");
					tab = Util.createColumn(tab, true,
							(String) oneEntry2.get("description"), 0, "20%", "BLACK", "center");
					tab = tab.append("</tr>");
				}
				
				// The action for new payments is the opposite of the debt: an income (borrowed)
				// debt is paid back, and a lent one is received.
				String label = res.getString(R.string.receive);
				String origin = (String)oneEntry.get("category");
				if("Income".equalsIgnoreCase(origin)) {
					label = res.getString(R.string.pay_debt);
				}
				tab = tab.append("<tr><td colspan=9>");
				// The link passes the debt's id and its computed balance. getDebtInputPage uses
				// them as tag and as the default amount of the new payment.
				tab = tab.append(("<a href='javascript:submitDebtPaymentForm(rowId,balance)'; style='text-decoration: none'><span style=font-size:70%;background-color:#67a8e8;color:#FFFFFF;padding:3px;border-radius:3px;> + " + label + "</span>&nbsp;&nbsp;</a>").replace("rowId", (String)oneEntry.get("rowId")).replace("balance", total+""));
				tab = tab.append("</td></tr>");
				tab = tab.append("<tr><td colspan=9><p><hr></p></td></tr>");
				
			}
			tab = tab.append("</table>");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tab.toString();
	}

	/**
	 * Inserts when rowId is empty, otherwise updates that row, and returns the row id. It returns
	 * -1 when an exception is thrown before the id is set. The sync flag is raised only when bRet
	 * is true, which an insert always sets.
	 */
	public static long saveDebt(Context context, ExpenseDbAdapter myDb, Map<String, String> data) {
		long rowId = -1;
		try {
			String payeePayer = data.get("payee_payer_select");
			String account = data.get("account_select");
			String amount = (String) data.get("amount");

			// Thousands separators are removed, and a missing or empty amount is stored as "0.00".
			if (amount != null) {
				amount = amount.replaceAll(",", "");
			}

			if (amount == null || "".equals(amount)) {
				amount = "0.00";
			}
			String category = data.get("category_select");
			String subcategory = data.get("subcategory_select");
			String method = data.get("payment_method_select");
            String description = data.get("description");
            String refNum = data.get("ref_num");
            String status = data.get("status_select");
            String tax = "";
            String payMode = "";
            String costCenter = "";
            String project = "";
            long createTime = System.currentTimeMillis();
            long lastUpdate = createTime;
            
            String dateTime = data.get("year_select") + 
					"-" + data.get("month_select") + 
					"-" + data.get("day_select") +
					" " + data.get("hour_select") +
					":" + data.get("minute_select");
            // The due date built from the three selects becomes the tag, unless the form sent a
            // non-empty "tag". Payments send their parent's id there, which links them to the
            // debt.
            String tag = data.get("due_year_select") + 
    					"-" + data.get("due_month_select") + 
    					"-" + data.get("due_day_select");
            tag = Util.convertDateFormat(tag, "yyyy-MM-dd", "yyyy-MM-dd");
            if(data.get("tag") != null && "".equals(data.get("tag")) == false) {
            	tag = data.get("tag");
            }
            tax = data.get("tax");
            String rowIdStr = data.get("rowId");

            // The entry date is parsed as "yyyy-MM-dd HH:mm" in the US locale. The method name
            // says the current time is used when the text cannot be parsed.
            long date = ExpenseUtil.convertDateStrTolongDefaultNow(dateTime, "yyyy-MM-dd HH:mm", Locale.US);
            ContentValues newTaskValues = myDb.getContentValues(account, amount,
            		category, subcategory, method, description, refNum, payeePayer,
            		status, payMode, tag, tax, "$Debt",
            		costCenter, project, date, lastUpdate);

            boolean bRet = false;
            // The adapter is opened only when closed, so a caller's already-open connection is
            // reused.
            if(myDb.isDbOpen() == false) {
            	myDb.open();
            }
        	if (rowIdStr == null || "".equals(rowIdStr)) {
        		rowId = myDb.insert("expense_report", newTaskValues);
        		bRet = true;
        	} else {
        		rowId = (long) Util.convertStrToDouble(rowIdStr);
        		bRet = myDb.update("expense_report", rowId, newTaskValues);
        	}
        	if(bRet == true) {
        		ExpenseUtil2.updateSyncFlag(context, bRet);          	
        	}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return rowId;
	}
	
	/**
	 * "rowId" may hold several comma-separated ids, and all of them are removed with one DELETE
	 * statement. The key is then dropped from data so later handling of the same map no longer
	 * sees the deleted ids.
	 */
	public static void deleteSelectedRow(Context context, ExpenseDbAdapter myDb,
			Map<String, String> data) {
		String item = data.get("rowId");
		
		String table = "expense_report";
		// toIdList reduces each id to a whole number before it is put into the IN clause.
		String whereClause = "_id in (" + ExpenseUtil2.processStr(toIdList(item)) + ")";
		String sql = "DELETE from " + table + " where " + whereClause;
		if(myDb.isDbOpen() == false) {
			myDb.open();
		}
		boolean ret = myDb.delete(sql);
		// The sync flag is first set from the delete result and then set true whatever that result
		// was.
		ExpenseUtil2.updateSyncFlag(context, ret);
		ExpenseUtil2.updateSyncFlag(context, true);
		data.remove("rowId");
	}

	/**
	 * Turns "12, 15,,7.0" into "12,15,7": each token is trimmed, blank ones are skipped, and the
	 * rest are parsed and truncated to long. A null input returns null, and input with only blanks
	 * returns "".
	 */
	private static String toIdList(String item) {
		if (item == null) {
			return null;
		}
		StringBuilder ids = new StringBuilder();
		for (String part : item.split(",")) {
			String token = part.trim();
			if (token.length() == 0) {
				continue;
			}
			if (ids.length() > 0) {
				ids.append(",");
			}
			ids.append((long) Util.convertStrToDouble(token));
		}
		return ids.toString();
	}
	
}
