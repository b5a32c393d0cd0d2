/*
 * Serves the web pages for recurring payments and account transfers kept in the expense_repeating
 * table. getTransactionInputPage loads the transfer.html template and fills its placeholder tokens
 * with account, payee, payer, category, status and date values. When a rowId is given, it
 * pre-fills those values from the stored row, then appends the listing built by getTransferData.
 * saveTransfer turns the posted form fields into a row: it inserts a new one, or for an edit
 * deletes the old row and its generated expense_report entries and inserts again.
 * deleteSelectedRow and viewSelectedRowTransaction both take a comma-separated rowId list and
 * match generated entries by a "Repeating:" or "Transfer:" prefix on the description; the first
 * deletes rows, the second shows the matching entries on activity.html.
 */
package com.garvador.webserver;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.garvador.ExpenseBudgetAdd;
import com.garvador.ExpenseConstants;
import com.garvador.ExpenseDbAdapter;
import com.garvador.ExpenseManager;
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
import java.util.regex.Matcher;

/**
 * All methods are static and the class has no fields, so each call works only from its arguments
 * and the database.
 */
public class TransferPage {

	// doubles single quotes so the value can sit inside an SQL string literal; null stays null
	private static String escapeSql(String value) {
		// For example O'Hara becomes O''Hara, which SQLite reads back as the single literal
		// O'Hara.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Builds the add/edit form for a recurring entry or transfer. The local defaults describe a
	 * new entry, and the rowId branch overwrites them from the stored row. Any exception is
	 * printed and the page built so far, possibly empty, is still localised and returned.
	 */
	public static String getTransactionInputPage(Context c, ExpenseDbAdapter mDbHelper, Map<String, String> param2) {
		ExpenseUtil.checkRepeatingPayment(c, mDbHelper);
		String page = "";		

		try {
			// Transfer mode is chosen either by the page parameter or by the posted category, so a
			// form that posts category Account Transfer also renders as a transfer.
			boolean isTransfer = "transfer".equalsIgnoreCase(param2.get("page")) || "Account Transfer".equalsIgnoreCase(param2.get("category_select"));
			
			page = AndroidWebServer.getPage(c, "transfer.html");
			String account = ExpenseUtil2.getValue(c, mDbHelper, "MY_ACCOUNT_NAMES", "Personal Expense");
			ArrayList<String> accountAr = Util.strToList(account);
			
			// The raw comma-separated account setting is injected as-is, and accountAr, split from
			// the same string, is what stored account names are later matched against to get
			// select indexes.
			page = page.replace("accountListStr", account);
	
			String payeeList = ExpenseUtil2.getValue(c, mDbHelper, "PAYEE_LIST", Util.arrayToString(ExpensePayList.defaultArr, ","));
			String payerList = ExpenseUtil2.getValue(c, mDbHelper, "PAYER_LIST", Util.arrayToString(ExpensePayList.payerList, ","));
			
			// Each double quote becomes a space both in the injected string and in the lists split
			// from it, so positions found in payeeAr and payerAr line up with the injected text.
			payeeList = payeeList.replaceAll("\"", " ");
			payerList = payerList.replaceAll("\"", " ");
			
			ArrayList<String> payeeAr = Util.strToList(payeeList);
			ArrayList<String> payerAr = Util.strToList(payerList);
			
			String categoryList = ExpenseUtil2.getValue(c, mDbHelper, "INCOME_CATEGORY_LIST", c.getResources().getString(R.string.income_category_list));
			ArrayList<String> categoryAr = Util.strToList(categoryList);		

			ArrayList<String> expenseCategory = new ArrayList<String>();
			HashMap<String, ArrayList<String>> expenseSubcategory = new HashMap<String, ArrayList<String>>();		
			
			// getCategories fills both collections, and "Uncategorized" is inserted at position 0
			// afterwards, so every index later taken from expenseCategory counts it.
			ExpenseBudgetAdd.getCategories(mDbHelper, expenseCategory, expenseSubcategory);
			expenseCategory.add(0, "Uncategorized");
			String expenseSubcategoryStr = "";
			// Builds "category|sub,sub;category|sub", skipping blank categories and those with no
			// subcategories; for example Food with Lunch and Dinner plus Car with Fuel gives
			// "Food|Lunch,Dinner;Car|Fuel".
			for (int i = 0; i < expenseCategory.size(); i++) {
				String category = expenseCategory.get(i);
				if (category == null || "".equals(category)) {
					continue;
				}
				
				if (expenseSubcategory.get(category) == null || expenseSubcategory.get(category).size() == 0) {
					continue;
				}
				
				String subcategoryStr = category + "|" + Util.listToString(expenseSubcategory.get(category), ",");
				// The first entry sets the string and later ones are joined with ";", so no
				// leading separator appears.
				if ("".equals(expenseSubcategoryStr)) {
					expenseSubcategoryStr = subcategoryStr;
				}
				else {
					expenseSubcategoryStr += ";" + subcategoryStr;
				}
			}
			
			page = page.replace("expenseSubcategoryStr", expenseSubcategoryStr);
			
			String categoryDefault = "expense";
			String accountToSelectIndex = "1";
			String categoryDefaultIndex = "0";
			String subcategoryDefaultIndex = "0";
			String statusDefaultIndex = "0";
			String reminderDefaultIndex = "0";
			String reminderTimeDefaultIndex = "0";
			String tagDefault = "";
			String amountDefault = "";
			String refNumDefault = "";
			String taxDefault = "";
			String descriptionDefault = "";
			String payeePayerDefault = "";
			int payeePayerDefaultIndex = 0;
			String subcategorySy = "";
			String feeDefault = "";
			String numberOfPaymentDefault = "1";
			List<Long> selectedRowIds = null;
			
			String frequencyStr = c.getResources().getString(R.string.frequency_list);
			Util.strToList(frequencyStr);
			
			String paymentMethodStr = ExpenseUtil2.getValue(c, mDbHelper, "PAYMENT_METHOD_KEY", c.getResources().getString(R.string.payment_method_list));
			ArrayList<String> paymentMethodAccountAr = Util.strToList(paymentMethodStr);
			String paymentMethodDefaultIndex = "0";
			
			String statusStr = ExpenseUtil2.getValue(c, mDbHelper, "TRANSACTION_STATUS_KEY", c.getResources().getString(R.string.status_list));
			ArrayList<String> statusAr = Util.strToList(statusStr);
			
			String reminderStr = c.getString(R.string.reminder_list);	
			Util.strToList(reminderStr);
			
			String tagStr = ExpenseUtil2.getValue(c, mDbHelper, "EXPENSE_TAG", c.getResources().getString(R.string.tag_list));
			Util.strToList(tagStr);
			
			String reportFutureTransactionChecked = "";
			
			// For a new entry the from-account select uses the stored Default_Account_Index
			// preference, starting at 0.
			int defaultAccIndex = ExpenseUtil2.getValue(c, mDbHelper, "Default_Account_Index", 0);
			String accountSelectIndex = defaultAccIndex + "";
			
			// The default frequency position is 5 for recurring entries and 10 for transfers; an
			// edited row replaces it with the stored frequency's position in mFrequencyValue.
			int defaultTransferIndex = 5;
			if (isTransfer) {
				defaultTransferIndex = 10;
			}
			
			// java Calendar month starts with 0, add 1 to match month
	        Calendar calendar = Calendar.getInstance();
	        int defaultYear = calendar.get(Calendar.YEAR);
	        int defaultMonth = calendar.get(Calendar.MONTH)+1;
	        int defaultDay = calendar.get(Calendar.DATE);
	        int defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
	        int defaultMinute = calendar.get(Calendar.MINUTE);
			
	        String rowId_value = "";
	        
			String rowId = param2.get("rowId");
					
			// Edit mode: the row whose _id equals rowId parsed as an int is loaded, and its values
			// replace the new-entry defaults.
			if (rowId != null && !"".equals(param2.get("rowId"))) {		
		        rowId_value = rowId;
		        String whereClause = "_id=" + Util.convertStrToInt(rowId);
		        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		        ExpenseUtil.retrieveRepeatingExpense(c, mDbHelper, whereClause, null, list);
		    	Map<String, String> dataArr = new HashMap<String, String>();
		    	
		    	// If no row matches, dataArr stays empty and every get below returns null.
		    	if (list.size() > 0) {
		    		dataArr = list.get(0);
		    	}
		    	String accountSy = Util.strUtil(dataArr.get("account"));
		    	String propertySy = Util.strUtil(dataArr.get("property"));
		    	String categorySy = Util.strUtil(dataArr.get("category"));
		    	subcategorySy = Util.strUtil(dataArr.get("subcategory"));
		    	// A stored category may carry its subcategory as "category:subcategory", so
		    	// "Food:Lunch" gives Food and Lunch; indexOf > 0 leaves a value such as ":Lunch"
		    	// whole.
		    	if (categorySy.indexOf(":") > 0) {
		    		String[] arr = categorySy.split(":");
		    		categorySy = arr[0];
		    		subcategorySy = arr[1];
		    	}
		    	String paymentMethodSy = Util.strUtil(dataArr.get("paymentMethod"));
		    	String statusSy = Util.strUtil(dataArr.get("status"));
		    	
		    	String property2 = dataArr.get("property2");
		    	// The report-future checkbox is pre-checked only when property2 is exactly "YES".
		    	if ("YES".equals(property2)) {
		    		reportFutureTransactionChecked = "checked";
		    	}
		    	
		    	String time = dataArr.get("firstExpenseDateLong");
		    	// The stored first date is parsed as a double, truncated to milliseconds and
		    	// loaded into the calendar, so the date and time selects show it instead of the
		    	// current time.
		    	calendar.setTimeInMillis((long)Util.convertStrToDouble(time));
		    	defaultYear = calendar.get(Calendar.YEAR);
		    	defaultMonth = calendar.get(Calendar.MONTH)+1;
		    	defaultDay = calendar.get(Calendar.DATE);
		    	defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
		    	defaultMinute = calendar.get(Calendar.MINUTE);
		    	
		    	amountDefault = dataArr.get("amount");
		    	descriptionDefault = dataArr.get("description");
		    	numberOfPaymentDefault = dataArr.get("numberOfPayment");
		    	String transferRefnum = Util.strUtil(dataArr.get("property3"));
		    	
		    	// property3 holds "reference;fee-fee" as saveTransfer writes it; "A12;fee-2.50"
		    	// gives reference A12 and fee 2.50, and a value without ";fee-" becomes the whole
		    	// reference with an empty fee.
		    	if (transferRefnum != null && !"".equals(transferRefnum)) {
		    		String[] xx = transferRefnum.split(";fee-");
		    		if (xx.length > 0) {
		    			refNumDefault = xx[0];
		    		}	    		
		    		else {
		    			refNumDefault = "";
		    		}
		    		if (xx.length > 1) {
		    			feeDefault = xx[1];
		    		}
		    		else {
		    			feeDefault = "";
		    		}
		    	}	    	
		    	
		    	// For non-transfer rows, Income rows look up property in the payer list and
		    	// subcategory in the income categories, and other rows use the payee list and
		    	// expense categories. A value missing from a list is prepended to both the list
		    	// and its injected string so the select can still show it.
		    	if (!isTransfer) {
		    		if ("Income".equalsIgnoreCase(categorySy)) {
		    			if (payerAr.indexOf(propertySy) == -1) {
		    				payerAr.add(0, propertySy);
		    				payerList = propertySy + "," + payerList;
		    			}
		    			payeePayerDefaultIndex = payerAr.indexOf(propertySy);
		    			if (categoryAr.indexOf(subcategorySy) == -1) {
		    				categoryAr.add(0, subcategorySy);
		    				categoryList = subcategorySy + "," + categoryList;
		    			}
		    			// The income category's position is shifted by one, so position 2 in
		    			// categoryAr yields "3"; subcategorySy is then cleared so the expense
		    			// subcategory token stays blank.
		    			subcategoryDefaultIndex = categoryAr.indexOf(subcategorySy) + 1 + "";
		    			categoryDefault = "income";
		    			subcategorySy = "";
		    			categoryDefaultIndex = "0";
		    		}
		    		else {
		    			if (payeeAr.indexOf(propertySy) == -1) {
		    				payeeAr.add(0, propertySy);
		    				payeeList = propertySy + "," + payeeList;
		    			}
		    			payeePayerDefaultIndex = payeeAr.indexOf(propertySy);
		    			if (expenseCategory.indexOf(categorySy) == -1) {		    			
		    				expenseCategory.add(0, categorySy);
		    			}
		    			// Because a missing category was just prepended, this indexOf always finds
		    			// it.
		    			categoryDefaultIndex = expenseCategory.indexOf(categorySy) + "";
		    			subcategoryDefaultIndex = "0";
		    		}
		    		payeePayerDefault = propertySy;
		    	}
	    		else {
	    			subcategorySy = "";
	    			payeePayerDefault = "";
	    			payeePayerDefaultIndex = 0;
	    			categoryDefaultIndex = "0";
	    			subcategoryDefaultIndex = "0";
	    		}
		    	
		    	if (paymentMethodAccountAr.indexOf(paymentMethodSy) == -1) {
    				paymentMethodAccountAr.add(0, paymentMethodSy);
    				paymentMethodStr = paymentMethodSy + "," + paymentMethodStr;
    			}
		    	
	    		// A non-empty property shifts the payee/payer index by one, so a payee found at 0
	    		// gives 1, while an empty property gives 0.
	    		if (propertySy == null || "".equals(propertySy)) {
	    			payeePayerDefaultIndex = 0;
	    		}
	    		else {
	    			payeePayerDefaultIndex = payeePayerDefaultIndex + 1;
	    		}
	    		
	    		if (paymentMethodAccountAr.indexOf(paymentMethodSy) == -1) {
    				paymentMethodAccountAr.add(0, paymentMethodSy);
    				paymentMethodStr = paymentMethodSy + "," + paymentMethodStr;
    			}
    			
	    		if (statusAr.indexOf(statusSy) == -1) {
    				statusAr.add(0, statusSy);
    				statusStr = statusSy + "," + statusStr;
    			}
	    		
		    	// Both account indexes come from accountAr, so a name not in the account setting
		    	// yields "-1". For transfers, property holds the to-account name.
		    	accountSelectIndex = accountAr.indexOf(accountSy) + "";
		    	accountToSelectIndex = accountAr.indexOf(propertySy) + "";
		    	paymentMethodDefaultIndex = paymentMethodAccountAr.indexOf(paymentMethodSy) + "";
		    	statusDefaultIndex = statusAr.indexOf(statusSy) + "";
		    	String frequencyValue = dataArr.get("frequencyValue");
		    	// This is the reverse of saveTransfer, which stores mFrequencyValue[index];
		    	// getPosition turns the stored value back into the index.
		    	defaultTransferIndex = Util.getPosition(ExpenseConstants.mFrequencyValue, frequencyValue);
				// remindTime is stored as "reminderIndex,timeIndex" by saveTransfer, so "2,5"
				// selects reminder 2 and time 5.
				String reminder = dataArr.get("remindTime");
				if (reminder != null && !"".equals(reminder)) {
					String[] xx = reminder.split(",");
					reminderDefaultIndex = Util.convertStrToInt(xx[0]) + "";
					reminderTimeDefaultIndex = Util.convertStrToInt(xx[1]) + "";
				}
				
				// The edited row's id is handed to getTransferData so that row is shown checked
				// and highlighted in the listing.
				selectedRowIds = new ArrayList<Long>();
				selectedRowIds.add(Long.valueOf(Util.convertStrToInt(rowId)));
			}
			
			// These replaceAll calls use a regular expression for the token and treat the
			// replacement as a replacement pattern; the user-entered amount, fee and payment count
			// below go through Matcher.quoteReplacement so "$" or "\" in them stay literal.
			page = page.replaceAll("rowId_value", rowId_value);
			page = page.replaceAll("category_radio_default", categoryDefault);
			page = page.replace("accountListStr", account);
			page = page.replaceAll("frequencyListStr", frequencyStr);
			page = page.replace("payeeListStr", payeeList);
			page = page.replace("payerListStr", payerList);
			if (isTransfer) {
				page = page.replaceAll("expenseCategoryStr", "Account Transfer");
			}
			else {
				page = page.replace("expenseCategoryStr", Util.listToString(expenseCategory, ","));
			}
			page = page.replace("incomeCategoryStr", categoryList);
			page = page.replaceAll("expense_subcategory_default", subcategorySy);
			
			page = page.replaceAll("paymentMethodListStr", paymentMethodStr);
			page = page.replaceAll("statusListStr", statusStr);
			page = page.replaceAll("reminderListStr", reminderStr);
			page = page.replaceAll("tagListStr", tagStr);
			
			page = page.replaceAll("report_future_transactions_checked", reportFutureTransactionChecked);
			
			page = page.replaceAll("account_default_index", "" + accountSelectIndex);
			page = page.replaceAll("account_to_default_index", "" + accountToSelectIndex);
			page = page.replaceAll("payee_payer_default_index", "" + payeePayerDefaultIndex);
			// subcategory_default_index has to be replaced before category_default_index, because
			// the shorter token is contained in the longer one and would otherwise be replaced
			// inside it.
			page = page.replaceAll("subcategory_default_index", subcategoryDefaultIndex);
			
			page = page.replaceAll("category_default_index", categoryDefaultIndex);
			page = page.replaceAll("payment_method_default_index", paymentMethodDefaultIndex);
			page = page.replaceAll("status_default_index", statusDefaultIndex);
			page = page.replaceAll("reminder_default_index", reminderDefaultIndex);
			page = page.replaceAll("reminder_time_default_index", reminderTimeDefaultIndex);
			page = page.replaceAll("tag_default_str", tagDefault);
			page = page.replaceAll("frequency_default_index", defaultTransferIndex+ "");
			
			page = page.replaceAll("default_year", defaultYear+"");
			page = page.replaceAll("default_month", defaultMonth+"");
			page = page.replaceAll("default_day", defaultDay+"");
			page = page.replaceAll("default_hour", defaultHour+"");
			page = page.replaceAll("default_minute", defaultMinute+"");
			page = page.replaceAll("amount_default", Matcher.quoteReplacement(amountDefault));
			// Reference, description and payee are HTML-encoded and inserted with literal replace,
			// so markup characters in them show as text.
			page = page.replace("ref_num_default", TextUtils.htmlEncode(refNumDefault));
			page = page.replace("description_default", TextUtils.htmlEncode(descriptionDefault));
			page = page.replaceAll("fee_default", Matcher.quoteReplacement(feeDefault));
			page = page.replaceAll("numberOfPayment_default", Matcher.quoteReplacement(numberOfPaymentDefault));
			page = page.replaceAll("tax_default", taxDefault);
			page = page.replace("payeePayer_default", TextUtils.htmlEncode(payeePayerDefault));
			
			// Transfer mode shows the transfer block and the to-account field and hides the
			// recurring block and payee/payer field, then swaps the title token. Recurring mode
			// does the reverse and sets the from-account label.
			if (isTransfer) {
				page = page.replaceAll("label_block_none", "none");
				page = page.replaceAll("label_transfer_block_none", "block");
				page = page.replaceAll("label_recurring_block_none", "none");
				page = page.replaceAll("label_display_to_account", "");
				page = page.replaceAll("label_display_payee_payer", "none");
				page = page.replace("<title>label_recurring</title>", "<title>label_transfer</title>");
				
			}
			else {
				page = page.replaceAll("label_block_none", "block");
				page = page.replaceAll("label_transfer_block_none", "none");
				page = page.replaceAll("label_recurring_block_none", "block");
				page = page.replaceAll("label_display_to_account", "none");
				page = page.replaceAll("label_display_payee_payer", "");
				page = page.replaceAll("label_from_account", c.getString(R.string.account));
			}
			// The listing is built last so it can take the edited row's id for highlighting.
			page = page.replace("transfer_list_table", getTransferData(c, selectedRowIds, isTransfer));
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// Localisation runs on whatever page exists, including the empty string if loading the
		// template failed.
		page = AndroidWebServerUtil.getLocale(c, page);
		
		return page;
	}
	
	/**
	 * Renders the HTML listing of either transfers or non-transfer recurring rows. It opens its
	 * own ExpenseDbAdapter from the Context, and on an exception it returns the HTML built up to
	 * that point.
	 */
	public static String getTransferData(Context c, List<Long> selectedRowIds, boolean isTransfer) {		
		ExpenseDbAdapter mDbHelper = new ExpenseDbAdapter(c);
		
		// Transfers are queried by first_expensed and recurring rows by next_payment_date, both
		// descending; the loop below walks the list backwards, so rows appear in the reverse of
		// the query order.
		String whereClause = "category!='Account Transfer'";
		String sortDate = "next_payment_date DESC " ;
		if (isTransfer) {
			whereClause = "category='Account Transfer'";
			sortDate = "first_expensed DESC " ;
		}
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		ExpenseUtil.retrieveRepeatingExpense(c, mDbHelper, whereClause, sortDate, list);
		
		String accountLabel = c.getResources().getString(R.string.from_acct);
		String transferToAccountLabel = c.getResources().getString(R.string.to_acct);
		if (!isTransfer) {
			accountLabel = c.getResources().getString(R.string.account);
			transferToAccountLabel = c.getResources().getString(R.string.payee_payer);
		}
		
		StringBuffer htmlTable = new StringBuffer();
		
		String descriptionLabel = c.getResources().getString(R.string.description);
		String amountLabel = c.getResources().getString(R.string.amount);
		String nextPaymentLabel = c.getResources().getString(R.string.next_payment_on);
		String frequencyLabel = c.getResources().getString(R.string.frequency);
		String paidCycleLabel = c.getResources().getString(R.string.cycle_paid);
		String numberofPayment = c.getResources().getString(R.string.number_of_payment);
		
		
		try {	
			// The header is its own table followed by <hr>, and the data goes in a second table
			// with the same column widths: 1%, 15%, 10%, 10% and five at 8%.
			htmlTable = htmlTable.append("<hr><table cellpadding=2 cellspacing=2 style=border-collapse:collapse;font-family:arial width=100%><tr>");
			htmlTable = Util.createColumn(htmlTable, true, "", 0, "1%", "BLACK", "left");
			htmlTable = Util.createColumn(htmlTable, true, descriptionLabel, 0, "15%", "BLACK", "center");
			htmlTable = Util.createColumn(htmlTable, true, accountLabel, 0, "10%", "BLACK", "center");
			htmlTable = Util.createColumn(htmlTable, true, transferToAccountLabel, 0, "10%", "BLACK", "center");
			htmlTable = Util.createColumn(htmlTable, true, amountLabel, 0, "8%", "BLACK", "center");
			htmlTable = Util.createColumn(htmlTable, true, frequencyLabel, 0, "8%", "BLACK", "center");
			htmlTable = Util.createColumn(htmlTable, true, paidCycleLabel, 0, "8%", "BLACK", "center");
			htmlTable = Util.createColumn(htmlTable, true, numberofPayment, 0, "8%", "BLACK", "center");
			htmlTable = Util.createColumn(htmlTable, true, nextPaymentLabel, 0, "8%", "BLACK", "center");
			htmlTable = htmlTable.append("</tr></table><hr>");
			
			htmlTable = htmlTable.append("<table cellpadding=2 cellspacing=2 style=border-collapse:collapse;font-family:arial width=100%>");
			for(int i = list.size()-1; i >= 0; i--) {	    		
				
	    		Map<String, String> map = list.get(i);
	    		String color = "#FFFFFF";
	    		// Integer division makes this true only for even i: i=3 gives 1*2=2, so the row is
	    		// white, while i=4 gives 4, so it is light grey. A selected row overrides either
	    		// colour with a darker grey.
	    		if (i / 2 * 2 == i) {
	    			color = "#F0F0F0";
	    		}
	    		String checked = "";
				// The row id string is parsed as a double and cast to long to compare with the
				// Long ids; for example "42" becomes 42L.
				if (selectedRowIds != null && selectedRowIds.contains((long)Util.convertStrToDouble(map.get("rowId")))) {
					checked = "checked";
					color = "#DCDCDC";
				}
				
				htmlTable = htmlTable.append("<tr bgcolor=" + color + " align=center>");
	    		String background;
	        	// Categories starting with INCOME in any case are green, and all others red. Red
	        	// amounts have their sign flipped for display: "12.5" shows as "-" plus its
	        	// currency form, and "-12.5" shows the currency form of 12.5.
	        	if ((map.get("category").toUpperCase().startsWith("INCOME"))) {
	        		background = "GREEN" ;
	        	}
	        	else {
	        		background = "RED" ;
	        	}
	        	
	        	String amount = map.get("amount");
				String displayAmount;
				if ("RED".equalsIgnoreCase(background)) {
					if (amount.startsWith("-")) {
						displayAmount = ExpenseUtil.convertToCurrency(amount.replace("-", ""));
					}
					else {
						displayAmount = "-" + ExpenseUtil.convertToCurrency(amount);
					}	
				}
				else  {		
					displayAmount = ExpenseUtil.convertToCurrency(amount);
				}
				
				// Transfers override both choices: black text and the stored amount with no
				// currency formatting.
				if (isTransfer) {
					background = "BLACK";
					displayAmount = map.get("amount");
				}
				
				// The placeholders are replaced in sequence: "checked" becomes "checked" or
				// nothing, checkId becomes "check" plus the id, and rowId becomes the id. For
				// unchecked id 7 this gives name=check7 and onclick='selectRow(this, 7);'.
				htmlTable = Util.createColumn(htmlTable, false, "<input type=checkbox name=checkId onclick='selectRow(this, rowId);' checked>".replace("checked", checked).replace("checkId", "check" + map.get("rowId")).replace("rowId", map.get("rowId")), 0, "1%", "BLACK", "left");
				
				// The description link calls submitTransferForm in transfer mode and
				// submitRecurringForm otherwise, passing the row id.
				String link = "<a href='javascript:submitTransferForm(rowId);'>" + map.get("description") + "</a>";
				if (!isTransfer) {
					link = "<a href='javascript:submitRecurringForm(rowId);'>" + map.get("description") + "</a>";
				}
				htmlTable = Util.createColumn(htmlTable, true, link.replace("rowId", map.get("rowId")), 0, "15%", "BLACK", "center");
				htmlTable = Util.createColumn(htmlTable, true, map.get("account"), 0, "10%", "BLACK", "center"); 
				htmlTable = Util.createColumn(htmlTable, true, map.get("property"), 0, "10%", "BLACK", "center");
				htmlTable = Util.createColumn(htmlTable, true, displayAmount, 0, "8%", background, "center");
				htmlTable = Util.createColumn(htmlTable, true, map.get("frequency"), 0, "8%", "BLACK", "center");
				htmlTable = Util.createColumn(htmlTable, true, map.get("paidCycleInt"), 0, "8%", "BLACK", "center");
				htmlTable = Util.createColumn(htmlTable, true, map.get("numberOfPayment"), 0, "8%", "BLACK", "center");
				htmlTable = Util.createColumn(htmlTable, true, map.get("nextPaymentDate"), 0, "8%", "BLACK", "center");
				htmlTable = htmlTable.append("</tr>");
			}
			htmlTable = htmlTable.append("</table>");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return htmlTable.toString();
	}	
	
	/**
	 * Returns the id from the insert, or -1 if an exception occurs or an edited row's delete
	 * fails. The sync flag is set whenever the save reaches its end without an exception.
	 */
	public static long saveTransfer(Context c, ExpenseDbAdapter mDbHelper, Map<String, String> param2) { 
		long result = -1;
		
		try {			
			String account = param2.get("account_select");
			
			// Thousands separators are removed, so "1,250.00" becomes "1250.00", and a missing or
			// empty amount is stored as "0.00".
			String amount = param2.get("amount");
			if (amount != null) {
				amount = amount.replaceAll(",", "");
			}
			if (amount == null || "".equals(amount)) {
				amount = "0.00";
			}
			
			String category = param2.get("category_select");
			String subcategory = param2.get("subcategory_select");
			String paymentMethod = param2.get("payment_method_select");
	
			String status = param2.get("status_select");
			String rowId = param2.get("rowId");
			
			String description = param2.get("description");
			// An empty description is replaced by the current time in dateFormat plus " HH:mm:ss".
			if (description == null || "".equals(description)) {
				description = Util.getCurrentTime(ExpenseManager.dateFormat + " HH:mm:ss");
			}
			else {
				String whereClause = "description='" + escapeSql(description) + "'";
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				ExpenseUtil.retrieveRepeatingExpense(c, mDbHelper, whereClause, null, list);
		    	// For a new row (rowId parsing to zero or less) whose description is already used,
		    	// the description is made distinct, since generated entries are later found by
		    	// description. A description that parses as a timestamp, or whose second word
		    	// parses as HH:mm:ss, becomes the current time. Otherwise "Rent" becomes "Rent -
		    	// now", and "Rent - old timestamp" has the part after " - " swapped for the
		    	// current time.
		    	if (list.size() > 0 && Util.convertStrToDouble(rowId) <= 0) {
					long data = ExpenseUtil.covertDateStrTolong(description, ExpenseManager.dateFormat + " HH:mm:ss", Locale.US);
					if (data == 0) {
						String[] dd = description.split(" ");
						if (dd.length > 1) {
							data = ExpenseUtil.covertDateStrTolong(dd[1], "HH:mm:ss", Locale.US);
						}
					}
					
					String timeStr = Util.getCurrentTime(ExpenseManager.dateFormat + " HH:mm:ss");
					if (data > 0) {
						description = timeStr;
					}
					else if (description.indexOf(" - ") == -1) {
		    			description += " - " + timeStr;
					}
		    		else {
		    			String[] xx = description.split(" - ");
		    			data = ExpenseUtil.covertDateStrTolong(xx[1], ExpenseManager.dateFormat + " HH:mm:ss", Locale.US);
		    			if (data > 0) {
		    				description = xx[0] + " - " + timeStr;
		    			}
		    			else {
		    				description += " - " + timeStr;
		    			}
		    		}
		    	}
			}
						
			String refNum = param2.get("ref_num");
			String fee = param2.get("fee");
			Util.convertStrToDouble(amount);
			Util.convertStrToDouble(fee);
			// A non-empty fee is folded into the reference as "reference;fee-fee"; reference "A12"
			// with fee "2.50" gives "A12;fee-2.50", which the form later splits back apart.
			if (!"".equals(fee)) {
				refNum = refNum + ";fee-" + fee;
			}			
			
			String payeePayer = param2.get("payee_payer_select");
			
			// The same test as the form's transfer mode: for transfers, the to-account is stored
			// in the payee/payer field.
			if ("transfer".equalsIgnoreCase(param2.get("page")) || "Account Transfer".equalsIgnoreCase(param2.get("category_select"))) {
				payeePayer = param2.get("account_select_to");
			}
						
			// Only "YES", in any case, stores YES; a missing or other value stores NO.
			String reportFuture = "YES";
			if (!"YES".equalsIgnoreCase(param2.get("report_future_transactions"))) {
				reportFuture = "NO";
			}
			
			Long created = System.currentTimeMillis();
			String yy = param2.get("year_select");
			String mm = param2.get("month_select");
			String dd = param2.get("day_select");
			String hour = param2.get("hour_select");
			String min = param2.get("minute_select");
			// The separate date and time selects are joined into the "yyyy-MM-dd HH:mm" pattern
			// and parsed in the US locale.
			long first_expense_date = ExpenseUtil.convertDateStrTolongDefaultNow(yy + "-" + mm + "-" + dd + " " + hour + ":" + min, "yyyy-MM-dd HH:mm", Locale.US);
			
			long next_payment_date = 0;
			
			String property1 = "0";

			String freqStr = "0d";
			String frequency = param2.get("frequency_select");
			// A frequency index that is missing, empty or outside mFrequencyValue keeps the stored
			// value "0d".
			if (frequency != null && !"".equals(frequency)) {
				int freqIndex = Util.convertStrToInt(frequency);
				if (freqIndex > -1 && freqIndex < ExpenseConstants.mFrequencyValue.length) {
					freqStr = ExpenseConstants.mFrequencyValue[freqIndex];
				}
			}
	
			String numberOfPayment = "1";
			if (param2.get("numberOfPayment") != null && !"".equals(param2.get("numberOfPayment"))) {
				numberOfPayment = param2.get("numberOfPayment");
			}
			
			// Stored as "reminderIndex,timeIndex", the format the edit form splits on its comma.
			String remindTimeStr = param2.get("reminder_select") + "," + param2.get("reminder_time_select");
			
			ContentValues args = mDbHelper.setRepeatingContentValues(account, description, amount, numberOfPayment, category, 
					subcategory, paymentMethod, freqStr, remindTimeStr, property1, next_payment_date, first_expense_date, created, 
					payeePayer, status, reportFuture, refNum);
			
			if (!mDbHelper.isDbOpen()) {
				mDbHelper.open();
			}
			
			// A missing, empty or "-1" rowId means a new row. Otherwise the edit removes generated
			// report entries, deletes the old row and inserts again, so an edited row gets a new
			// id.
			if (rowId == null || "".equals(rowId) || "-1".equals(rowId)) {
				result = (int)mDbHelper.insert("expense_repeating", args);
			}
			else {
				// For recurring rows, only "Repeating:" entries dated at or after the new first
				// date are removed, and earlier ones are kept. For transfers, every "Transfer:"
				// entry with that description is removed regardless of date.
				String condition = "description='Repeating:" + escapeSql(description) + "' and expensed>=" + first_expense_date;
				String sql = "DELETE from expense_report where " + condition;
				if ("Account Transfer".equalsIgnoreCase(category)) {
					condition = "description='Transfer:" + escapeSql(description) + "'";
					sql = "DELETE from expense_report where " + condition;
				}

				mDbHelper.execSQL(sql);
				
				boolean deleted = mDbHelper.delete("expense_repeating", Util.convertStrToInt(rowId));
				
				if (deleted) {
					result = mDbHelper.insert("expense_repeating", args);
					result = (int)result;
				}
			}
			
			ExpenseUtil2.updateSyncFlag(c, true);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * rowId is a comma-separated list such as "3,8". Each row is read before it is deleted because
	 * the report cleanup needs its account, property and description.
	 */
	public static void deleteSelectedRow(Context c, ExpenseDbAdapter mDbHelper, Map<String, String> param2) {
		if (!mDbHelper.isDbOpen()) {
			mDbHelper.open();
		}
		
		String deleteRowId = param2.get("rowId");
		if (deleteRowId != null && !"".equals(deleteRowId)) {
			String[] arr = deleteRowId.split(",");
			for (int i = 0; i < arr.length; i++) {
				String whereClause = "_id=" + Util.convertStrToInt(arr[i]);
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				ExpenseUtil.retrieveRepeatingExpense(c, mDbHelper, whereClause, null, list);
		    	Map<String, String> dataArr = new HashMap<String, String>();
		    	
		    	if (list.size() > 0) {
		    		dataArr = list.get(0);
		    	}
				// For transfer_delete, a successful delete also removes expense_report entries
				// whose account is either the row's account or its property, with title plus
				// description. The title comes from the posted category, not from the stored row.
				if ("transfer_delete".equalsIgnoreCase(param2.get("page"))) {
					if (mDbHelper.delete("expense_repeating", Util.convertStrToInt(arr[i]))) {
						String title = "Repeating:";
						if ("Account Transfer".equalsIgnoreCase(param2.get("category_select"))) {
							title = "Transfer:";
						}
						
						whereClause = "(account='" + escapeSql(dataArr.get("account")) + "' OR account='" + escapeSql(dataArr.get("property")) + "') and " +
								"description='" + title + escapeSql(dataArr.get("description")) + "'";
						String sql = "DELETE from expense_report where " + whereClause;
						mDbHelper.execSQL(sql);
					}
				}
				else {
					mDbHelper.delete("expense_repeating", Util.convertStrToInt(arr[i]));
				}
			}
			ExpenseUtil2.updateSyncFlag(c, true);
			// rowId is removed from the shared parameter map, so a page built afterwards from the
			// same map sees no row selected.
			param2.remove("rowId");
		}	
	}
	
	/**
	 * Shows the activity page filtered to the report entries generated by the selected rows, or
	 * returns "" when no rowId is given. The descriptions are joined with their title, so ids with
	 * descriptions Rent and Gym give "Repeating:Rent,Repeating:Gym".
	 */
	public static String viewSelectedRowTransaction(Context c, ExpenseDbAdapter mDbHelper, Map<String, String> param2) {
		String selectedRowId = param2.get("rowId");
		String page = "";
		if (selectedRowId != null && !"".equals(selectedRowId)) {
			
			String[] arr = selectedRowId.split(",");
			String descriptionSearch = "";
			for (int i = 0; i < arr.length; i++) {
				String whereClause = "_id=" + Util.convertStrToInt(arr[i]);
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				ExpenseUtil.retrieveRepeatingExpense(c, mDbHelper, whereClause, null, list);
		    	Map<String, String> dataArr = new HashMap<String, String>();
		    	
		    	if (list.size() > 0) {
		    		dataArr = list.get(0);
		    	}
				String description = dataArr.get("description");
				String title = "Repeating:";
				if ("Account Transfer".equalsIgnoreCase(param2.get("category_select"))) {
					title = "Transfer:";
				}
				if ("".equals(descriptionSearch)) {
					descriptionSearch = title + description;
				}
				else {
					descriptionSearch += "," + title + description;
				}
			}
			
			try {
				page = AndroidWebServer.getPage(c, "activity.html");
				
				String account = ExpenseUtil2.getValue(c, mDbHelper, "MY_ACCOUNT_NAMES", "Personal Expense");
				
				String accountSelectIndex = "-1";
				ArrayList<String> accountAr = Util.strToList(account);				
				
				// With more than one account, an "All" choice is prepended, and index -1 together
				// with date range -1 is put into the page's default selections.
				if (accountAr.size() > 1) {
					account = "All," + account;
					accountAr.add(0, "All");
				}
				
				page = page.replace("accountListStr", account);
				page = page.replaceAll("account_default_index", "" + (accountSelectIndex));
				page = page.replaceAll("QueryString.date_range_select", "-1");				
				
				// The collected descriptions pass through processStr to form the IN list, and
				// getActivityData receives ten true flags.
				String condition = "description in (" + ExpenseUtil2.processStr(descriptionSearch) + ")";
				page = page.replace("activity_table", ActivityPage.getActivityData(c, condition, new boolean[]{true, true, true, true, true, true, true, true, true, true}, null));		
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			// The localised activity page is returned even if building it threw, in which case it
			// may be empty.
			return ActivityPage.getActivityLocale(c, page, mDbHelper);	
		}
		
		return "";
	
	}
	
}
