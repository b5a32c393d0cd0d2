/*
 * Builds the home page, a table of balances, income and expense per account. getHomePage reads the
 * stored account names and default index, then takes the accounts to show from the accounts
 * parameter when isKnownAccountList accepts it. It also narrows the account string used by the
 * totals queries to that selection. Two AndroidWebServerUtil calls fill one shared map of
 * per-account values. Then a label column and one column per selected account are written with the
 * same row order so that rows line up, and the resulting table replaces homepage_data in
 * homepage.html.
 */
package com.garvador.webserver;

import android.content.Context;

import com.garvador.ExpenseDbAdapter;
import com.garvador.ExpenseManager;
import com.garvador.ExpenseUtil;
import com.garvador.ExpenseUtil2;
import com.garvador.R;
import com.garvador.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class Homepage {
	
	
	
	public static String getHomePage(Context context, ExpenseDbAdapter mDbHelper, Map<String, String> parms) {
		String homepage = "";
		try {
			
			homepage = AndroidWebServer.getPage(context, "homepage.html");
			String accountList = ExpenseUtil2.getValue(context, mDbHelper, "MY_ACCOUNT_NAMES", "Personal Expense");
			ArrayList<String> accountStrList = Util.strToList(accountList);
			// The stored index counts from the first real account, so it is shifted by one when
			// All is put in front of the list below.
			int defaultactIndex = ExpenseUtil2.getValue(context, mDbHelper, "Default_Account_Index", 0);
			String accountListWithAll;
			// Example: stored names "Personal,Business" with index 1 give the list [All, Personal,
			// Business] and index 2, which still points at Business.
			if(accountStrList.size()>1) {
				accountListWithAll = "All,"+accountList;
				accountStrList.add(0, "All");
				defaultactIndex++;
			} else {
				accountListWithAll = accountList;
			}
			
			// quoteReplacement keeps a $ or \ in an account name from being read as a group
			// reference by replaceAll.
			homepage= homepage.replaceAll("accountListStr", Matcher.quoteReplacement(accountListWithAll));
			// A stored index past the end of the list throws here; the catch below then leaves the
			// page with only the substitutions made so far.
			String accountNames = accountStrList.get(defaultactIndex);
			// The requested accounts are used only if the parameter is non-empty and every name in
			// it appears in accountStrList, which includes All when there are several accounts.
			if(parms.get("accounts")!=null && !"".equals(parms.get("accounts"))
					&& isKnownAccountList(parms.get("accounts"), accountStrList)) {
				accountNames = parms.get("accounts");
			}
			homepage= homepage.replaceAll("account_default_str", Matcher.quoteReplacement(accountNames+""));
			
			//set account selection array
			ArrayList<String> accountSelectedList = Util.strToList(accountNames);
			// Choosing All expands the columns to every stored account. Otherwise accountList is
			// cut down to the chosen names, so the totals queries below only cover the selection.
			if(accountSelectedList.contains("All")) {
				accountSelectedList = Util.strToList(accountList);
			} else {
				accountList = accountNames;
			}
			// A trailing All column holds the combined totals. Example: selecting All with
			// Personal and Business gives the columns [Personal, Business, All].
			if(accountSelectedList.size()>1) {
				accountSelectedList.add("All");
			}
			
			HashMap<String, String> retriveCurrencyMap=null;
			// The currency rate map is passed only when more than one account is queried; for a
			// single account the calls receive null.
			if(accountList.split(",").length > 1) {
				retriveCurrencyMap = ExpenseManager.allRetrieveCurrencyRate;
			}
			
			// Filled by the next two calls and read in the loop below by account name, then by
			// keys such as current_balance or monthly_income.
			Map<String, Map<String, Double>> homePageValueMap = new HashMap<String, Map<String,Double>>();
   			String excludeTransferStr = ExpenseUtil2.getValue(context, mDbHelper, "excludeTransfer", "NO");
   			AndroidWebServerUtil.getAllHomePageTotalsForAllAccounts(mDbHelper, accountList, excludeTransferStr, 
			retriveCurrencyMap, homePageValueMap);
   			
   			AndroidWebServerUtil.getAllHomePageMonthEndTotal(mDbHelper, accountList, excludeTransferStr, 
   					retriveCurrencyMap, homePageValueMap);
			
			// The first cell is the label column. Its rows must stay in the same order and
			// grouping as the per-account cells written in the loop, or values will sit beside the
			// wrong labels.
			StringBuffer txtBuff = new StringBuffer("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse overflow-x: auto;>");
			txtBuff.append("<tr>");
			txtBuff.append("<td bgcolor=#FFFFFF valign=top width=150px>")
			.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>")
			.append("<tr>");
			//add account
			AndroidWebServerUtil.createColumnNoWrap(txtBuff, true, 
					context.getResources().getString(R.string.account), 
					0, "100%", "#000000", "right")
			.append("</tr>")
			.append("</table>");
			
			//add total
			txtBuff
			.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>")
			.append("<tr>");
			AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
					context.getResources().getString(R.string.current_balance), 
					0, "100%", "#000000", "right")
			.append("</tr>");
			
			//get month end
			txtBuff.append("<tr>");
			AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
					context.getResources().getString(R.string.balance_month_end), 
					0, "100%", "#000000", "right")
			.append("</tr>")
			.append("</table>");
			
			
			//add daily/weekly/month total
			txtBuff
			.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>")
			.append("<tr>");
			AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
					context.getResources().getString(R.string.today_balance), 
					0, "100%", "#000000", "right")
			.append("</tr>")
			.append("<tr>");
			AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
					context.getResources().getString(R.string.this_week_balance), 
					0, "100%", "#000000", "right")
			.append("</tr>")
			.append("<tr>");
			AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
					context.getResources().getString(R.string.this_month_balance), 
					0, "100%", "#000000", "right")
			.append("</tr>")
			.append("<tr>");
			AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
					context.getResources().getString(R.string.year_to_date_balance), 
					0, "100%", "#000000", "right")
			.append("</tr>")
			.append("</table>");

			//add daily/weekly/month income
			txtBuff
			.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>")
			.append("<tr>");
			AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
					context.getResources().getString(R.string.today_income), 
					0, "100%", "#000000", "right")
			.append("</tr>")
			.append("<tr>");
			AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
					context.getResources().getString(R.string.this_week_income), 
					0, "100%", "#000000", "right")
			.append("</tr>")
			.append("<tr>");
			AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
					context.getResources().getString(R.string.this_month_income), 
					0, "100%", "#000000", "right")
			.append("</tr>")
			.append("<tr>");
			AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
					context.getResources().getString(R.string.year_to_day_income), 
					0, "100%", "#000000", "right")
			.append("</tr>")
			.append("</table>");
			
			
			//add daily/weekly/month expense
			txtBuff
			.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>")
			.append("<tr>");
			AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
					context.getResources().getString(R.string.today_expense), 
					0, "100%", "#000000", "right")
			.append("</tr>")
			.append("<tr>");
			AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
					context.getResources().getString(R.string.this_week_expense), 
					0, "100%", "#000000", "right")
			.append("</tr>")
			.append("<tr>");
			AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
					context.getResources().getString(R.string.this_month_expense), 
					0, "100%", "#000000", "right")
			.append("</tr>")
			.append("<tr>");
			AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
					context.getResources().getString(R.string.year_to_date_expense), 
					0, "100%", "#000000", "right")
			.append("</tr>")
			.append("</table>");
			
			
			// Each pass of the loop adds one cell per selected account, in the order of
			// accountSelectedList.
			txtBuff.append("</td>");
			//add all accounts cells
			for(int i=0; i<accountSelectedList.size(); i++) {
				//add account
				Map<String, Double> homePageValue = homePageValueMap.get(accountSelectedList.get(i));
				if(homePageValue==null) {
					homePageValue = new HashMap<String, Double>();
				}
				// i/2*2 equals i only for even i, so the columns alternate grey, white, grey,
				// starting with grey.
				txtBuff.append("<td bgcolor="+(i/2*2==i? "#F0F0F0":"#FFFFFF")+" valign=top width=100px>")
				.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>");
				String title = ExpenseManager.getTitleWithCurrency(context, mDbHelper, 
						accountSelectedList.get(i));
				// This holds only when the title is a prefix of "All", such as exactly "All"; the
				// combined column is then headed with the localized total label.
				if("All".startsWith(title)) {
					title = title.replace("All", context.getResources().getString(R.string.total));
				}
				txtBuff.append("<tr>");
				AndroidWebServerUtil.createColumnNoWrap(txtBuff, true, 
						title, 
						0, "100%", "#000000", "right")
				.append("</tr>")
				.append("</table>");
				
				//add total
				txtBuff
				.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>")
				.append("<tr>");
				// Balance cells take their colour from Util.getColor of the value, while income
				// cells are always green and expense cells always red.
				AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
						ExpenseUtil.convertToCurrencyWithMinus(Util.toDouble(homePageValue.get("current_balance"))), 
						0, "100%", Util.getColor(Util.toDouble(homePageValue.get("current_balance"))), "right")
				.append("</tr>");
				
				//get month end
				txtBuff.append("<tr>");
				AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
						ExpenseUtil.convertToCurrencyWithMinus(Util.toDouble(homePageValue.get("month_end_balance"))), 
						0, "100%", Util.getColor(Util.toDouble(homePageValue.get("month_end_balance"))), "right")
				.append("</tr>")
				.append("</table>");
				
				
				//add daily/weekly/month total
				txtBuff
				.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>")
				.append("<tr>");
				AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
						ExpenseUtil.convertToCurrencyWithMinus(Util.toDouble(homePageValue.get("daily_balance"))), 
						0, "100%", Util.getColor(Util.toDouble(homePageValue.get("daily_balance"))), "right")
				.append("</tr>")
				.append("<tr>");
				AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
						ExpenseUtil.convertToCurrencyWithMinus(Util.toDouble(homePageValue.get("weekly_balance"))), 
						0, "100%", Util.getColor(Util.toDouble(homePageValue.get("weekly_balance"))), "right")
				.append("</tr>")
				.append("<tr>");
				AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
						ExpenseUtil.convertToCurrencyWithMinus(Util.toDouble(homePageValue.get("monthly_balance"))), 
						0, "100%", Util.getColor(Util.toDouble(homePageValue.get("monthly_balance"))), "right")
				.append("</tr>")
				.append("<tr>");
				AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
						ExpenseUtil.convertToCurrencyWithMinus(Util.toDouble(homePageValue.get("yearly_balance"))), 
						0, "100%", Util.getColor(Util.toDouble(homePageValue.get("yearly_balance"))), "right")
				.append("</tr>")
				.append("</table>");
				
				//add daily/weekly/month income
				txtBuff
				.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>")
				.append("<tr>");
				AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
						ExpenseUtil.convertToCurrencyWithMinus(Util.toDouble(homePageValue.get("daily_income"))), 
						0, "100%", "#088A08", "right")
				.append("</tr>")
				.append("<tr>");
				AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
						ExpenseUtil.convertToCurrencyWithMinus(Util.toDouble(homePageValue.get("weekly_income"))), 
						0, "100%", "#088A08", "right")
				.append("</tr>")
				.append("<tr>");
				AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
						ExpenseUtil.convertToCurrencyWithMinus(Util.toDouble(homePageValue.get("monthly_income"))), 
						0, "100%", "#088A08", "right")
				.append("</tr>")
				.append("<tr>");
				AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
						ExpenseUtil.convertToCurrencyWithMinus(Util.toDouble(homePageValue.get("yearly_income"))), 
						0, "100%", "#088A08", "right")
				.append("</tr>")
				.append("</table>");
				
				//add daily/weekly/month expense
				txtBuff
				.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%>")
				.append("<tr>");
				AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
						ExpenseUtil.convertToCurrencyWithMinus(Util.toDouble(homePageValue.get("daily_expense"))), 
						0, "100%", "#FF0000", "right")
				.append("</tr>")
				.append("<tr>");
				AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
						ExpenseUtil.convertToCurrencyWithMinus(Util.toDouble(homePageValue.get("weekly_expense"))), 
						0, "100%", "#FF0000", "right")
				.append("</tr>")
				.append("<tr>");
				AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
						ExpenseUtil.convertToCurrencyWithMinus(Util.toDouble(homePageValue.get("monthly_expense"))), 
						0, "100%", "#FF0000", "right")
				.append("</tr>")
				.append("<tr>");
				AndroidWebServerUtil.createColumnNoWrap(txtBuff, false, 
						ExpenseUtil.convertToCurrencyWithMinus(Util.toDouble(homePageValue.get("yearly_expense"))), 
						0, "100%", "#FF0000", "right")
				.append("</tr>")
				.append("</table>");
				txtBuff.append("</td>");
			}
			
			// Closes the single row and the outer table opened at the start of txtBuff.
			txtBuff.append("</tr>")
			       .append("</table>");
			
			// Plain replace substitutes the text literally, so the $ signs that currency values
			// may contain need no quoting here.
			homepage = homepage.replace("homepage_data", txtBuff.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The locale pass runs even after an exception, so a partly filled or empty page is still
		// returned.
		return AndroidWebServerUtil.getLocale(context, homepage);
	}
	
	/**
	 * Returns false if the names cannot be parsed into a list. Duplicate names pass, since
	 * containsAll only checks that each one is known.
	 */
	private static boolean isKnownAccountList(String names, ArrayList<String> knownAccounts) {
		ArrayList<String> requested = Util.strToList(names);
		return requested != null && knownAccounts.containsAll(requested);
	}

}
