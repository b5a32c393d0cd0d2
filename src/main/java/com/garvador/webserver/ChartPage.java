/*
 * Builds the two chart web pages for the embedded web server by loading an HTML template and
 * replacing placeholder tokens with localized labels, account choices and chart data. getChartPage
 * picks one fixed chart kind from the "page" request parameter, builds an SQL condition string,
 * fills a list of row maps through helper retrieval methods, and flattens that list into
 * semicolon-separated x and y strings. getChart1Page builds a configurable chart the same way,
 * adding date-range choices (all, weekly, monthly, yearly) and a numeric chart type that selects
 * the grouping column. Both methods read the stored account names and default account index, and
 * both return the page text built so far if an exception is raised.
 */
package com.garvador.webserver;

import android.content.Context;

import com.garvador.ChartNewUtil;
import com.garvador.ExpenseAccountSummary;
import com.garvador.ExpenseBudgetAdd;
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
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static page builders, so no state is kept between requests.
 */
public class ChartPage{
		
	 /**
	  * Returns the filled chart.html page; the request's "page", "accounts" and "exclude_transfer"
	  * values choose the chart kind, the accounts queried and whether transfers are left out.
	  */
	 public static String getChartPage(
			 Context context, ExpenseDbAdapter expenseDbAdapter, Map<String,String> params){
		 // Starts empty so that a failure while loading the template makes the catch path return
		 // an empty string.
		 String page = ""; 
		 try{
			 // The template is loaded first because every later step replaces tokens inside this
			 // text.
			 page = AndroidWebServer.getPage(context, "chart.html");
			 // Comma-separated account names from stored settings, with "Personal Expense" when
			 // nothing is stored.
			 String defaultAccountNames = ExpenseUtil2.getValue(context,expenseDbAdapter, 
						"MY_ACCOUNT_NAMES", "Personal Expense");
			 ArrayList<String> accountList = Util.strToList(defaultAccountNames);
			 // Position of the default account in the stored name list, 0 when unset.
			 int defAccountIndex = ExpenseUtil2.getValue(context,expenseDbAdapter, 
						"Default_Account_Index", 0);
			 
			 String accountListStr = defaultAccountNames;
		     // With more than one account an "All" entry is put in front of both the display
		     // string and the list, so the stored index moves up by one to keep pointing at the
		     // same account; for names "A,B" and index 1 the list becomes [All, A, B] and index 2
		     // still gives "B".
		     if(accountList.size()>1){
		    	 accountListStr = "All,"+defaultAccountNames;
		    	 accountList.add(0,  "All");
		    	 defAccountIndex = defAccountIndex + 1;
		     }
					   
		     page = page.replace("accountListStr", accountListStr);
			 // The request's "accounts" value replaces the default only when every comma-separated
			 // name in it is in the list, which may include "All".
			 String defAccount = accountList.get(defAccountIndex);
		     if(params.get("accounts")!=null && !"".equals(params.get("accounts"))
		    		 && accountList.containsAll(Util.strToList(params.get("accounts")))){
		    	 defAccount = params.get("accounts");
		     }
		     page = page.replace("account_default_str", defAccount+"");
		     
		     // A selection containing "All" keeps every stored name for querying; otherwise
		     // defaultAccountNames is narrowed to the selection, so all later account conditions
		     // use only those names.
		     ArrayList<String> displayAccountList = Util.strToList(defAccount);
			 if(displayAccountList.contains("All")){
				 displayAccountList = Util.strToList(defaultAccountNames);  
			 }
			 else{
				 defaultAccountNames =  defAccount;
			 }
			 if(displayAccountList.size()>1){
				 displayAccountList.add("All"); 
			 }
			 
			 // Only a value equal to "checked", ignoring case, ticks the box; a missing or other
			 // value leaves the token empty.
			 String excludeTransfer = ((params.get("exclude_transfer")!=null) && "checked".equalsIgnoreCase(params.get("exclude_transfer"))) ? "checked" : "";
			 page = page.replace("checked_indicator", excludeTransfer); 
			 page = page.replace("label_account", context.getString(R.string.account));
			 page = page.replace("label_exclude_transfer", context.getString(R.string.exclude_transfer));
			 page = page.replace("label_category", context.getString(R.string.category));
			 page = page.replace("label_income_category", context.getString(R.string.income_category));
			 page = page.replace("label_payee", context.getString(R.string.payee));
			 page = page.replace("label_payer", context.getString(R.string.payer));
			 page = page.replace("label_payment_method", context.getString(R.string.payment_method));
			 page = page.replace("label_status", context.getString(R.string.status));
			 page = page.replace("label_tag", context.getString(R.string.tag));
			 page = page.replace("label_monthly_expense", context.getString(R.string.monthly_expense_chart));
			 page = page.replace("label_monthly_income", context.getString(R.string.monthly_income_chart));
			 page = page.replace("label_monthly_balance", context.getString(R.string.monthly_balance_chart));
			 page = page.replace("label_customized_chart", context.getString(R.string.my_chart));
			 page = page.replace("label_total", context.getString(R.string.total));
			 
			 // The chart type label token is filled with the literal word "category", not a
			 // localized string.
			 page = page.replace("label_chart_type", "category");			 			 
			 			 
			 // The prefix ends in " and " so it can be put in front of each chart's own condition;
			 // it stays empty when the box is not ticked.
			 String excludeTransForParams = "";
			 if("checked".equalsIgnoreCase(excludeTransfer)){
				 excludeTransForParams = "category!='Account Transfer' and subcategory!='Account Transfer'"+" and ";
			 }
			 	 
			 // Only a "page" value starting with "chart_" overrides the default, so a request
			 // without one gets the category chart; for "chart_payee" the category branch is
			 // skipped and the payee branch below is taken.
			 String page2 =  "chart_category";
			 if(params.get("page")!=null && params.get("page").startsWith("chart_")){
				 page2 = params.get("page");
			 }			
			 
			 List<Map<String, Object>> mTotalEntries = new ArrayList<Map<String,Object>>();
			 // True when more than one account is being queried, e.g. "A,B" gives true and "A"
			 // gives false; it is handed to every retrieval helper.
			 boolean bDisplayAll = defaultAccountNames.split(",").length > 1;

		     // Each branch joins the transfer prefix, an income filter and an account list built
		     // by processStr into one condition, fills mTotalEntries in place, then sets the title
		     // and bar colour tokens; the "page" values differ, so at most one branch runs.
		     if("chart_category".equalsIgnoreCase(page2)){
		    	 String strCondition = excludeTransForParams + 
		    			 "category!='Income' AND account in (" + ExpenseUtil2.processStr(defaultAccountNames) +")";
		    	 ExpenseUtil.retrieveCategoryExpense(expenseDbAdapter, strCondition, mTotalEntries, bDisplayAll);
		    	 // sortMyData returns the sorted list, so the result must be assigned back.
		    	 mTotalEntries = ChartNewUtil.sortMyData(mTotalEntries, false, "category", false);
		    	 page = page.replace("chart_name", context.getString(R.string.category)); 
		    	 page = page.replace("bar_color", "red");
		     }		    		    
		     
		     // Income categories are read by subcategory, limited to rows whose category is
		     // Income, and drawn in green.
		     if("chart_income_category".equalsIgnoreCase(params.get("page"))){
		    	 String strCondition = excludeTransForParams + "category='Income'"
		    			+ " AND account in (" + ExpenseUtil2.processStr(defaultAccountNames) +")";
		    	 ExpenseUtil2.retrieveSubCategoryExpense(expenseDbAdapter, strCondition, mTotalEntries, bDisplayAll);
		    	 mTotalEntries = ChartNewUtil.sortMyData(mTotalEntries, true, "category", true);
		    	 page = page.replace("chart_name", context.getString(R.string.income_category)); 
		    	 page = page.replace("bar_color", "green");
		     }		    		    
		     
		     // Payee and payer charts both group by the property column; they differ only in the
		     // income filter, sort flag and colour.
		     if("chart_payee".equalsIgnoreCase(params.get("page"))){
		    	 String strCondition = excludeTransForParams + "category!='Income'"
		    			+ " AND account in (" + ExpenseUtil2.processStr(defaultAccountNames) +")";
		    	 ExpenseUtil2.retrieveItemActivities(expenseDbAdapter, strCondition, mTotalEntries,
		    			 "property", "expensed DESC", bDisplayAll);
		    	 mTotalEntries = ChartNewUtil.sortMyData(mTotalEntries, false, "name", true);
		    	 page = page.replace("chart_name", context.getString(R.string.payee)); 
		    	 page = page.replace("bar_color", "red");
		     }		    		    
		     
		     if("chart_payer".equalsIgnoreCase(params.get("page"))){
		    	 String strCondition = excludeTransForParams + "category='Income'"
		    			 + " AND account in (" + ExpenseUtil2.processStr(defaultAccountNames) +")";
		    	 ExpenseUtil2.retrieveItemActivities(expenseDbAdapter, strCondition, mTotalEntries,
		    			 "property", "expensed DESC", bDisplayAll);
		    	 mTotalEntries = ChartNewUtil.sortMyData(mTotalEntries, true, "name", true);
		    	 page = page.replace("chart_name", context.getString(R.string.payer)); 
		    	 page = page.replace("bar_color", "green");
		     }
		     
		     if("chart_payment_method".equalsIgnoreCase(params.get("page"))){
		    	 String strCondition = excludeTransForParams + "category!='Income'"
		    			 + " AND account in (" + ExpenseUtil2.processStr(defaultAccountNames) +")";
		    	 ExpenseUtil2.retrieveItemActivities(expenseDbAdapter, strCondition, mTotalEntries,
		    			 "payment_method", "expensed DESC", bDisplayAll);
		    	 mTotalEntries = ChartNewUtil.sortMyData(mTotalEntries, false, "name", true);
		    	 page = page.replace("chart_name", context.getString(R.string.payment_method)); 
		    	 page = page.replace("bar_color", "red");
		     }

		     if("chart_status".equalsIgnoreCase(params.get("page"))){
		    	 String strCondition = excludeTransForParams + "category!='Income'"
		    			 + " AND account in (" + ExpenseUtil2.processStr(defaultAccountNames) +")";
		    	 ExpenseUtil2.retrieveItemActivities(expenseDbAdapter, strCondition, mTotalEntries,
		    			 "status", "expensed DESC", bDisplayAll);
		    	 mTotalEntries = ChartNewUtil.sortMyData(mTotalEntries, false, "name", true);
		    	 page = page.replace("chart_name", context.getString(R.string.status)); 
		    	 page = page.replace("bar_color", "red");
		     }
		     
		     if("chart_tag".equalsIgnoreCase(params.get("page"))){
		    	 String strCondition = excludeTransForParams + "category!='Income'"
		    			 + " AND account in (" + ExpenseUtil2.processStr(defaultAccountNames) +")";
		    	 // The tag chart also drops rows whose tag is empty.
		    	 strCondition = strCondition + " and expense_tag!='' ";
		    	 ExpenseUtil2.retrieveTagActivities(expenseDbAdapter, strCondition, mTotalEntries, 
		    			 "expensed DESC", bDisplayAll);
		    	 mTotalEntries = ChartNewUtil.sortMyData(mTotalEntries, false, "name", true);
		    	 page = page.replace("chart_name", context.getString(R.string.tag)); 
		    	 page = page.replace("bar_color", "red");
		     }
		     
		     // Bar is the default; the monthly charts switch to "line", and the balance chart to
		     // "3line" because each point carries three values.
		     String chartType = "bar";
		     
		     if("chart_monthly_expense".equalsIgnoreCase(params.get("page"))){
		    	// The monthly helpers receive only the account names, not strCondition, so the
		    	// transfer exclusion does not reach them.
		    	AndroidWebServerUtil.retrieveMonthlyData(context, expenseDbAdapter, defaultAccountNames, mTotalEntries);
		    	page = page.replace("chart_name", context.getString(R.string.monthly_expense_chart)); 
		    	page = page.replace("bar_color", "red");
		    	chartType = "line";
		     }
		     
		  	 if("chart_monthly_income".equalsIgnoreCase(params.get("page"))){
			   	AndroidWebServerUtil.retrieveMonthlyData(context, expenseDbAdapter, defaultAccountNames, mTotalEntries);
			   	page = page.replace("chart_name", context.getString(R.string.monthly_income_chart)); 
			   	page = page.replace("bar_color", "green");
			   	chartType = "line";
			 }
		     
		     if("chart_monthly_balance".equalsIgnoreCase(params.get("page"))){
			   	AndroidWebServerUtil.retrieveMonthlyData(context, expenseDbAdapter, defaultAccountNames, mTotalEntries);
			   	page = page.replace("chart_name", context.getString(R.string.monthly_balance_chart)); 
			   	page = page.replace("bar_color", "blue");
			   	chartType = "3line";
			 }
		     
		     page = page.replace("chart_type", chartType);
		    
			// i counts appended entries so the first one is written without a leading separator.
			int i = 0;
			String xStr = "";
		    String yStr = "";
		    // Entries are read from last to first, so the x and y strings list items in the
		    // reverse of the sorted order.
		    for (int k = 0; k < mTotalEntries.size(); k++) {
			   Map<String, Object> map = mTotalEntries.get(mTotalEntries.size()-k-1);
			 
		       // Category and amount are the default keys; the checks below swap in the keys each
		       // other chart kind uses.
		       String category = ExpenseUtil.utlStr((String)map.get("category"));
		       String amount = ExpenseUtil.utlStr((String)map.get("amount"));
		       
		       if("chart_monthly_expense".equalsIgnoreCase(params.get("page"))){
		    	 category = ExpenseUtil.utlStr((String)map.get("date"));
		    	 amount = ExpenseUtil.utlStr((String)map.get("expense"));
		       }
		       
		       if("chart_monthly_income".equalsIgnoreCase(params.get("page"))){
		    	 category = ExpenseUtil.utlStr((String)map.get("date"));
		    	 amount = ExpenseUtil.utlStr((String)map.get("income"));
		       }
		       
		       if("chart_monthly_balance".equalsIgnoreCase(params.get("page"))){
		    	 category = ExpenseUtil.utlStr((String)map.get("date"));
		    	 // The balance chart packs three values into one y item with "|", e.g.
		    	 // "500|320|180", while ";" still separates items.
		    	 amount = ExpenseUtil.utlStr((String)map.get("income"))+"|"+
		    	   ExpenseUtil.utlStr((String)map.get("expense"))+"|"+
		    	   ExpenseUtil.utlStr((String)map.get("subTotal"));
		       }
		       
	    	   // These chart kinds store their label under "name" and their value under "expense".
	    	   if("chart_payee".equalsIgnoreCase(params.get("page"))
	    	   || "chart_payment_method".equalsIgnoreCase(params.get("page"))
				|| "chart_status".equalsIgnoreCase(params.get("page"))
				|| "chart_tag".equalsIgnoreCase(params.get("page"))){
		       category = ExpenseUtil.utlStr((String)map.get("name"));
		       amount = ExpenseUtil.utlStr((String)map.get("expense"));
				}

	    	   if("chart_payer".equalsIgnoreCase(params.get("page"))){
			       category = ExpenseUtil.utlStr((String)map.get("name"));
			       amount = ExpenseUtil.utlStr((String)map.get("income"));
			   }
		       
		       // Minus signs and parentheses are stripped so every amount is drawn as a positive
		       // size; "(12.50)" becomes "12.50" and "-40" becomes "40".
		       amount = amount.replaceAll("-", "").replace("(", "").replace(")", "");    	   
		       
		       if(i==0){
		    	   xStr = category;
		    	   yStr = amount;
		       }
		       else{
		    	   xStr = xStr+";"+category; 
		    	   yStr = yStr+";"+amount;
		       }
		       i++;
		    }
		    
		    // The data tokens are filled last, after the title, colour and type tokens.
		    page = page.replace("xStr", xStr);
		    page = page.replace("yStr", yStr);
		    // Locale processing runs only on the success path; the catch path returns the page
		    // without it.
		    return AndroidWebServerUtil.getLocale(context, page);
		}
		catch(Exception e){
			// On any failure the stack trace is printed and the partly built page is returned.
			e.printStackTrace();
		}
		return page;
	}
	
	 /**
	  * Returns the filled chart1.html page, with chart type, category, account, date-range and
	  * transfer choices read from the request and the resulting grouped totals written as x and y
	  * strings.
	  */
	 public static String getChart1Page(
			 Context context, ExpenseDbAdapter expenseDbAdapter, Map<String,String> params){
		 String page = ""; 
		 try{
			 page = AndroidWebServer.getPage(context, "chart1.html");
			 
			 //set chart type list
			 String categoryStr = context.getString(R.string.category);
			 String incomeCategoryStr = context.getString(R.string.income_category);
			 String payeeStr = context.getString(R.string.payee);
			 String payerStr = context.getString(R.string.payer);
			 String paymentMethodStr = context.getString(R.string.payment_method);
			 String statusStr = context.getString(R.string.status);
			 String tagStr = context.getString(R.string.tag);
			 String expenseStr = context.getString(R.string.expense);
			 String incomeStr = context.getString(R.string.income);
			 String subcategoryStr = context.getString(R.string.subcategory);
			 // The order of these nine labels defines the chart type numbers 0 to 8 used by the
			 // grouping branches and by the title lookup at the end.
			 String chartTypes[] = {categoryStr, incomeCategoryStr, payeeStr, payerStr, paymentMethodStr, statusStr, 
					 tagStr+" - "+expenseStr, tagStr+" - "+incomeStr, subcategoryStr };
			 String chartTypeStr = Util.arrayToString(chartTypes, ",");			 
			 // replaceAll treats the token as a regular expression; it is plain letters, so it
			 // matches literally.
			 page = page.replaceAll("charTypeStr", chartTypeStr);
		     String chartTypeIndx = "0";
			 // The selected chart type index is written into the page exactly as the request gave
			 // it, "0" when absent.
			 if(params.get("chart_type_select")!=null){
				 chartTypeIndx = params.get("chart_type_select");
			 }
			 page = page.replace("chart_type_selected_index", chartTypeIndx);			 
			 
			 //set category list
			 ArrayList<String> categoryList = new ArrayList<String>();
			 HashMap<String, Object> params2 = new HashMap<String, Object>();
			 // getCategories fills categoryList in place; params2 is passed in empty.
			 ExpenseBudgetAdd.getCategories(expenseDbAdapter, categoryList, params2); 
			 String expenseCategoryStr = Util.listToString(categoryList, ",");
			 page = page.replace("expenseCategoryStr", expenseCategoryStr);
			 
			 int categoryIdx = 0;
			 if(params.get("category_select")!=null){
				 // indexOf gives -1 when the requested category is not in the list.
				 categoryIdx = categoryList.indexOf((String)params.get("category_select"));
		     }
			 page = page.replace("category_selected_index", categoryIdx+"");			
			 
			 //set account list
			 String defaultAccountNames = ExpenseUtil2.getValue(context,expenseDbAdapter, 
						"MY_ACCOUNT_NAMES", "Personal Expense");
			 ArrayList<String> accountList = Util.strToList(defaultAccountNames);
			 int defAccountIndex = ExpenseUtil2.getValue(context,expenseDbAdapter, 
						"Default_Account_Index", 0);
			 
			 String accountListStr = defaultAccountNames;
		     // Same "All" insertion and index shift as in getChartPage.
		     if(accountList.size()>1){
		    	 accountListStr = "All,"+defaultAccountNames;
		    	 accountList.add(0,  "All");
		    	 defAccountIndex = defAccountIndex + 1;
		     }
		     
		     page = page.replace("accountListStr", accountListStr);
		     String defAccount = accountList.get(defAccountIndex);
		     if(params.get("accounts")!=null && !"".equals(params.get("accounts"))
		    		 && accountList.containsAll(Util.strToList(params.get("accounts")))){
		    	 defAccount = params.get("accounts");
		     }
		     page = page.replace("account_default_str", defAccount+"");
		     
		     String excludeTransfer = ((params.get("exclude_transfer")!=null) && "checked".equalsIgnoreCase(params.get("exclude_transfer"))) ? "checked" : "";
			 page = page.replace("checked_indicator", excludeTransfer);
			 
			 //set date range list
			 String dateTypeStr = "All,"+context.getString(R.string.weekly)+
					 ","+context.getString(R.string.monthly)+","+context.getString(R.string.yearly);
			 page = page.replace("dateTypeStr", dateTypeStr);
			 
			 HashMap<String, String> allDateList = new HashMap<String, String>();
			 // Fills the map with the "fromDate" and "toDate" bounds used for the date-range
			 // lists.
			 ExpenseAccountSummary.retrieveBeginEndDate(expenseDbAdapter, allDateList);
			 String fromDate = (String) allDateList.get("fromDate");
			 String toDate = (String) allDateList.get("toDate");
			 
			 // Both bounds are parsed to milliseconds with the app's date format in the US locale.
			 long fromTimeMillis = ExpenseUtil.convertDateStrTolongDefaultNow(fromDate, ExpenseManager.dateFormat, Locale.US);
			 long toTimeMillis = ExpenseUtil.convertDateStrTolongDefaultNow(toDate,  ExpenseManager.dateFormat, Locale.US);
			 
			 // The range is clamped to no earlier than ten years before now and no later than two
			 // years after now; a first record from fifteen years ago makes the range start ten
			 // years ago.
			 Calendar maxCalender = Calendar.getInstance();
			 maxCalender.add(Calendar.YEAR, -10);
			 if(fromTimeMillis < maxCalender.getTimeInMillis()){
				 fromTimeMillis = maxCalender.getTimeInMillis();
			 }
			 maxCalender = Calendar.getInstance();
			 maxCalender.add(Calendar.YEAR, 2);
			 if(toTimeMillis > maxCalender.getTimeInMillis()){
				 toTimeMillis = maxCalender.getTimeInMillis();
			 }
			 
			 // The clamped bounds are written back, so the week, month and year lists and the
			 // default from and to dates all use the clamped range.
			 allDateList.put("fromDate", ExpenseUtil.covertDateLongToStr(fromTimeMillis, ExpenseManager.dateFormat));
			 allDateList.put("toDate", ExpenseUtil.covertDateLongToStr(toTimeMillis, ExpenseManager.dateFormat));
			 			 
			 // Shows the full range as "yyyy-MM-dd - yyyy-MM-dd".
			 String dateRangeStr = Util.convertDateFormat((String) allDateList.get("fromDate"), 
						ExpenseManager.dateFormat, "yyyy-MM-dd") + " - " +
	  			   Util.convertDateFormat((String) allDateList.get("toDate"), 
	  					ExpenseManager.dateFormat, "yyyy-MM-dd") ;
			 page = page.replaceAll("allDateRangeStr", dateRangeStr);
			 
			 //weekly
			 ArrayList<HashMap<String, String>> weeklyDateRangeList = new ArrayList<HashMap<String, String>>();
			 // getWeekList fills the list of week ranges in place and getDateStr flattens it into
			 // one string for the template.
			 ExpenseAccountSummary.getWeekList(allDateList, weeklyDateRangeList);
			 String weeklyDateRangeStr = AndroidWebServer.getDateStr(weeklyDateRangeList);
			 page = page.replaceAll("weeklyDateRangeStr", weeklyDateRangeStr);
			 
			 //current week default
		     String currentWeek = ExpenseUtil.getWeekPeriod(0);
		     // Finds the position of the current week in the list so the page can preselect it;
		     // months and years follow the same pattern.
		     int weekInt = ExpenseAccountSummary.getCurrentIndxe(currentWeek, weeklyDateRangeList);
		     page = page.replaceAll("default_week_index", weekInt+"");
		     
		     //monthly
		     ArrayList<HashMap<String, String>> monthlyDateRangeList = new ArrayList<HashMap<String, String>>();
		     ExpenseAccountSummary.getMonthList(allDateList, monthlyDateRangeList);
			 String monthlyDateRangeStr = AndroidWebServer.getDateStr(monthlyDateRangeList);
			 page = page.replaceAll("monthlyDateRangeStr", monthlyDateRangeStr);
			 
			 //current month default
		     String currentMonth = ExpenseUtil.getMonthPeriod(0);
		     int monthInt = ExpenseAccountSummary.getCurrentIndxe(currentMonth, monthlyDateRangeList);
		     page = page.replaceAll("default_month_index", monthInt+"");
		     
		     //yearly
		     ArrayList<HashMap<String, String>> yearlyDateRangeList = new ArrayList<HashMap<String, String>>();
		     ExpenseAccountSummary.getYearList(allDateList, yearlyDateRangeList);
			 String yearlyDateRangeStr = AndroidWebServer.getDateStr(yearlyDateRangeList);
			 page = page.replaceAll("yearlyDateRangeStr", yearlyDateRangeStr);
			 
			 //current year default
		     String currentYear = ExpenseUtil.getYear(0);
		     int yearInt = ExpenseAccountSummary.getCurrentIndxe(currentYear, yearlyDateRangeList);
		     page = page.replaceAll("default_year_index", yearInt+"");
		     
		     //set default date range type 
		     String dateRangeIndex = "0";
			 // The date type index follows dateTypeStr: 0 is All, 1 weekly, 2 monthly, 3 yearly.
			 if(params.get("date_type_select")!=null && !"".equals(params.get("date_type_select"))){
				 dateRangeIndex = params.get("date_type_select");
			 }		 
			 page = page.replaceAll("date_type_selected_index", dateRangeIndex);
			 
			 //default weekly, monthly, yearly date range
			 int dateRangeChoicedIndex = 0;
			 // The chosen range is located by its position in the matching flattened string; it
			 // stays 0 for All or when no date type was sent.
			 if(params.get("date_type_select")!=null && !"".equals(params.get("date_type_select"))){
				 String dateRangeSelect = params.get("date_range_select");
				 if("1".equals(dateRangeIndex)){
					 dateRangeChoicedIndex = Util.strToList(weeklyDateRangeStr).indexOf(dateRangeSelect);
				 }
				 if("2".equals(dateRangeIndex))
					 dateRangeChoicedIndex = Util.strToList(monthlyDateRangeStr).indexOf(dateRangeSelect);
				 if("3".equals(dateRangeIndex))
					 dateRangeChoicedIndex = Util.strToList(yearlyDateRangeStr).indexOf(dateRangeSelect);
			 }		
			 page = page.replaceAll("date_range_selected_index", dateRangeChoicedIndex+"");
			 
		     //filter
			 ArrayList<String> displayAccountList = Util.strToList(defAccount);
			 // Unless "All" is chosen, querying is narrowed to the selected accounts.
			 if(!displayAccountList.contains("All")){
				 defaultAccountNames = defAccount;
			 }
			 
			 String accountCriteria = "account in (" + ExpenseUtil2.processStr(defaultAccountNames) + ") ";
			 
			 // Request dates arrive as yyyy-MM-dd and are converted to the app's format; a missing
			 // or empty value falls back to the clamped bound.
			 String fromDateStr = params.get("fromDate");	
			 String toDateStr = params.get("toDate");
			 if(fromDateStr!=null && !"".equals(fromDateStr)){
				 fromDateStr = Util.convertDateFormat(fromDateStr, "yyyy-MM-dd", ExpenseManager.dateFormat);
			 }
			 else{
				 fromDateStr = (String) allDateList.get("fromDate");
			 }
			 if(toDateStr!=null && !"".equals(toDateStr)){
				 toDateStr = Util.convertDateFormat(toDateStr, "yyyy-MM-dd", ExpenseManager.dateFormat);
			 }
			 else{
				 toDateStr = (String) allDateList.get("toDate");
			 }
			 
			 // The expensed column is compared against the numeric start and end values that
			 // getStartDate and getEndDate derive from the two dates.
			 String strCondition = accountCriteria + " AND expensed>="+ExpenseUtil2.getStartDate(fromDateStr);
	    	 strCondition = strCondition+" AND expensed<="+ExpenseUtil2.getEndDate(toDateStr);
	    	 
	    	 long todayMillis = Calendar.getInstance().getTimeInMillis();
	    	 if(ExpenseUtil2.getEndDate(toDate)>todayMillis){
	    		 ExpenseUtil.covertDateLongToStr(Calendar.getInstance().getTimeInMillis(), ExpenseManager.dateFormat);
	    	 }
	    	 
	    	 if("checked".equalsIgnoreCase(excludeTransfer)){
	    		 strCondition = strCondition + 
						 " and category!='Account Transfer' "+" and subcategory!='Account Transfer' ";
	    	 }
	    	 
	    	 String groupBy = "category";
	    	 String sortBy = "";
	    	 // The chart type number selects the grouping column; payee and payer both use
	    	 // property, and both tag types use expense_tag, told apart only by the income filter
	    	 // below.
	    	 int chartType = Util.convertStrToInt(params.get("chart_type_select"));
	    	 if(chartType==0){
	    		 //category
	    		 groupBy = "category";
	    	 }
	    	 else if(chartType==1){
	    		 //income category
	    		 groupBy = "Income";
	    	 }
	    	 else if(chartType==2){
	    		 //payee
	    		 groupBy = "property";
	    	 }
	    	 else if(chartType==3){
	    		 //payer
	    		 groupBy = "property";
	    	 }
	    	 else if(chartType==4){
	    		 //payment method
	    		 groupBy = "payment_method";
	    	 }
	    	 else if(chartType==5){
	    		 //status
	    		 groupBy = "status";
	    	 }
	    	 else if(chartType==6){
	    		 //tag
	    		 groupBy = "expense_tag";
	    	 }
	    	 else if(chartType==7){
	    		 //income tag
	    		 groupBy = "expense_tag";
	    	 }
	    	 else if(chartType==8){
	    		 //subcategory
	    		 groupBy = "subcategory";
	    		 
	    		 // Only the subcategory chart filters on one category; single quotes are doubled
	    		 // for the SQL literal, so "Kid's" becomes 'Kid''s'.
	    		 if(params.get("category_select")!=null){
	    			 strCondition = strCondition + " and category='"+params.get("category_select").replace("'", "''")+"' ";
	    		 } 		 
	    	 }
	    	 // Rows are sorted case-insensitively by the grouping column, except that Income sorts
	    	 // by subcategory and subcategory sorts by category.
	    	 sortBy = groupBy.concat(" COLLATE NOCASE ASC");
	    	 
	    	 if("Income".equalsIgnoreCase(groupBy)){
	    		 sortBy = "subcategory COLLATE NOCASE ASC";
	    	 }
	    	 if("subcategory".equalsIgnoreCase(groupBy)){
	    		 sortBy = "category COLLATE NOCASE ASC";
	    	 }
	    	 boolean bIncome = false;
	    	 // Types 1, 3 and 7 keep only Income rows with green bars; every other type keeps
	    	 // non-income rows with red bars.
	    	 if(chartType==1 || chartType==3 || chartType==7){
	    		 strCondition = strCondition + " and category='Income'"; 
	    		 bIncome = true;
	    		 
	    		 page = page.replace("bar_color", "green");
	    	 }
	    	 else{
	    		 strCondition = strCondition + " and category!='Income'";
	    		 page = page.replace("bar_color", "red");
	    	 }
	    	 
	    	 
	    	 // True when more than one account is queried, as in getChartPage.
	    	 boolean bDisplayAll = defaultAccountNames.split(",").length > 1;

	    	 List<Map<String, Object>> mixentries = new ArrayList<Map<String, Object>>();
	    	 // Fills mixentries in place with one map per group for the built condition, grouping
	    	 // and sort.
	    	 ExpenseAccountSummary.retrieveExpenseIncomeItem(expenseDbAdapter,
	    			    strCondition, mixentries, groupBy, sortBy, bDisplayAll);
			 
	    	 // The sort flag follows whether income rows were selected.
	    	 if(!bIncome)
	    		 mixentries = ExpenseUtil2.sortMyData(mixentries, false, "name");
	    	 else
	    		 mixentries = ExpenseUtil2.sortMyData(mixentries, true, "name");
	    	 
	    	 String xStr = "";
			 String yStr = "";
			 // Unlike getChartPage, entries are written in list order.
			 for(int i=0;i<mixentries.size();i++){
				 Map<String, Object> mapvalues = mixentries.get(i);
				 String name = ExpenseUtil.utlStr((String)mapvalues.get("name"));
				 // Non-income charts read the "expense" value; income charts switch to "income".
				 String income = ExpenseUtil.utlStr((String)mapvalues.get("expense"));
				 if(chartType==1 || chartType==3 || chartType==7){				
					 income = ExpenseUtil.utlStr((String)mapvalues.get("income"));				
				 }
				 // Minus signs and parentheses are stripped so all values are drawn as positive
				 // sizes.
				 income = income.replaceAll("-", "").replace("(", "").replace(")", "");
			     
				 if(i == 0){
					 xStr = name;
					 yStr = income;
				 }					 
				 else{					 
					 xStr += ";"+name;
					 yStr += ";"+income;
				 }						 
			 }
			 
			 page = page.replace("xStr", xStr);
			 page = page.replace("yStr", yStr);
			 
			 //set the default title
		     int chartTypeIndx_int = Util.convertStrToInt(chartTypeIndx);
		     // The title comes from the chartTypes label at the requested chart type index.
		     page = page.replace("chart_name", chartTypes[chartTypeIndx_int]);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// These label replacements and the locale step sit outside the try, so they also run on a
		// page left partly built by a failure.
		String webPage = page.replace("label_chart_type", context.getString(R.string.chart));
		webPage = webPage.replace("label_category", context.getString(R.string.category));
		webPage = webPage.replace("label_account", context.getString(R.string.account));
		webPage = webPage.replace("label_date_range", context.getString(R.string.select_date_range));
		webPage = webPage.replace("label_from_date", context.getString(R.string.from_date));
		webPage = webPage.replace("label_to_date", context.getString(R.string.to_date));
		webPage = webPage.replace("label_exclude_transfer", context.getString(R.string.exclude_transfer));
		
		webPage = AndroidWebServerUtil.getLocale(context, webPage);				
		
		return webPage;
	}
}
