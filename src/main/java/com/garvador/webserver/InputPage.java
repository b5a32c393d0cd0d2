/*
 * Builds the HTML for the web server's transaction forms by loading page templates and replacing
 * placeholder tokens with option lists and defaults taken from stored settings, string resources
 * and the expense database, then passing the result through AndroidWebServerUtil.getLocale. The
 * single-entry form is pre-filled from an existing record when a rowId parameter is given, and any
 * of that record's values missing from the option lists are added so they can still be selected.
 * The multiple-entry form repeats a row template inputRowCount times, and saveMultiple reads back
 * the fields numbered 1 to inputRowCount and inserts one expense_report row for each filled
 * amount. Two search helpers return the ';'-joined column values that match a keyword.
 */
package com.garvador.webserver;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.garvador.ExpenseBudgetAdd;
import com.garvador.ExpenseDbAdapter;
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

public class InputPage {
	/**
	 * Shared by getInputMultiplePage, which renders this many numbered rows, and saveMultiple,
	 * which reads fields suffixed 1 through this value; since it is public and mutable, changing
	 * it between rendering and saving makes the two disagree on how many rows exist.
	 */
	public static int inputRowCount = 10;
	  /**
	   * Returns the localized single-transaction form; with a non-empty rowId in mapParas the
	   * fields are pre-filled from that record, otherwise date and time default to the current
	   * moment, text fields are empty and most selection indexes are 0.
	   */
	  public static String getTransactionInputPage(
				Context context, ExpenseDbAdapter db, Map<String, String> mapParas ){
		  
		 String str  = "";
		 try{
			  str = AndroidWebServer.getPage(context, "input.html");
			  
			  	// The stored comma-separated account names; accountList is kept to find the edited
			  	// record's account position further down.
			  	String accountListStr =  ExpenseUtil2.getValue( context, db, "MY_ACCOUNT_NAMES", "Personal Expense" );
				ArrayList<String> accountList = Util.strToList(accountListStr);
				str = str.replace("accountListStr", accountListStr);
				
				String expense_type_string = "expense";
			    String payeeListStr =  ExpenseUtil2.getValue( context, db, "PAYEE_LIST", Util.arrayToString(ExpensePayList.defaultArr, ",") );
			    String payerListStr = ExpenseUtil2.getValue( context, db, "PAYER_LIST", Util.arrayToString(ExpensePayList.payerList, ",") );
			    // Every double quote in the stored names becomes a space, so a name like A"B is
			    // offered as A B.
			    payeeListStr = payeeListStr.replaceAll("\"", " ");
			    payerListStr = payerListStr.replaceAll( "\"", " " );
			    // The *1 copies are what goes into the page; the edited record's payee or payer
			    // may be prefixed to them below, while the stored lists stay as read.
			    String payeeListStr1 = payeeListStr;
			    String payerListStr1 = payerListStr;
				
			    ArrayList<String> payeeItems = Util.strToList(payeeListStr1);
			    ArrayList<String> payerItems = Util.strToList(payerListStr1);
				
			    String income_cat_string = context.getResources().getString(R.string.income_category_list);
				income_cat_string =  ExpenseUtil2.getValue( context, db, "INCOME_CATEGORY_LIST", income_cat_string );
			    ArrayList<String> income_cat_items = Util.strToList(income_cat_string);
				
			    ArrayList<String> expense_cat_items = new ArrayList<String>();
			    HashMap<String,ArrayList<String>> subcat_map = new HashMap<String, ArrayList<String>>();
			    // getCategories fills both the category list and the category-to-subcategory map
			    // from the database; "Uncategorized" is inserted afterwards so it always sits at
			    // index 0.
			    ExpenseBudgetAdd.getCategories(db, expense_cat_items, subcat_map);
			    expense_cat_items.add( 0, "Uncategorized" );
				String subcat_value_str = "";
			    
			    // Builds "category|sub,sub;category|sub" for categories that have subcategories
			    // and skips the rest; for example Food with Lunch and Dinner plus Car with Gas
			    // gives "Food|Lunch,Dinner;Car|Gas".
			    for( int i=0; i< expense_cat_items.size(); i++ ){
					String item = expense_cat_items.get(i);
					if( item!=null && !"".equals(item) ){
						
						if( subcat_map.get(item)==null || subcat_map.get(item).size()==0 ) continue;
						String cat_item = item + "|" +  Util.listToString(subcat_map.get(item), ",");
						if( "".equals(subcat_value_str) ) subcat_value_str = cat_item;
						else subcat_value_str = subcat_value_str + ";" + cat_item;
					}				
				}
				
				str = str.replace("expenseSubcategoryStr", subcat_value_str);
			    
			    
				String payment_method_string = context.getResources().getString(R.string.payment_method_list);
				payment_method_string =  ExpenseUtil2.getValue( context, db, "PAYMENT_METHOD_KEY", payment_method_string );
			    ArrayList<String> payment_method_items = Util.strToList(payment_method_string);
			    
				String status_string = context.getResources().getString(R.string.status_list);
				status_string =  ExpenseUtil2.getValue( context, db, "TRANSACTION_STATUS_KEY", status_string );
			    ArrayList<String> status_items = Util.strToList(status_string);
				
				String unit_string = context.getResources().getString(R.string.unit_list);
				unit_string =  ExpenseUtil2.getValue( context, db, "TRANSACTION_UNIT_KEY", unit_string );
			    ArrayList<String> unit_items = Util.strToList(unit_string);
				
				String tag_string = context.getResources().getString(R.string.tag_list);
				tag_string =  ExpenseUtil2.getValue( context, db, "EXPENSE_TAG", tag_string );
			    ArrayList<String> tag_items = Util.strToList(tag_string);
				
				
			    
			    //default input variables
			    String tag_default_str = "";
				String amount_default = "";   
				String unit_quantity_default = "";
				String ref_num_default = "";
			    String description_default = "";
				String tax_default = "";
				String expense_subcategory_default = "";
				// Starts from the stored default account index; in edit mode it is replaced by the
				// record's position in accountList.
				int account_default_index = ExpenseUtil2.getValue( context, db, "Default_Account_Index", 0 );
				int payeePayer_default_index = 0;
				int expense_subcategory_default_index = 0;
				int expense_category_default_index = 0;
				int payment_method_default_index = 0;
				int status_default_index = 0;
				int unit_default_index = 0;
				String payeePayer_default = "";
				
				int default_year = 0;
				int default_month = 0;
				int default_day = 0;
				int default_hour = 0;
				int default_min = 0;
				
				Calendar cal = Calendar.getInstance();
		    	default_year = cal.get(Calendar.YEAR);
		        default_month = cal.get(Calendar.MONTH) + 1;//get month from 0
		        default_day = cal.get(Calendar.DAY_OF_MONTH);
		        default_hour= cal.get(Calendar.HOUR_OF_DAY);
		        default_min = cal.get(Calendar.MINUTE);
			    
			    String expense_tran_id = ""; 
			    // Edit mode: the record's values become the defaults, and any value not in its
			    // option list is put at the front of that list and of its substituted string.
			    if( ( mapParas.get("rowId") ) != null && !"".equals( mapParas.get("rowId") ) ){
			    	int rowId = ( Util.convertStrToInt( mapParas.get("rowId") ) );
					Map<String, String> retrieveExpense = ExpenseNewAccount.retrieveExpensePerId(
						db, rowId );
					
					String account_name = retrieveExpense.get("account");
					String payeePayer = retrieveExpense.get("property");
					String category= retrieveExpense.get("category");
					String subcategory = retrieveExpense.get("subcategory");
					String payment_method = retrieveExpense.get("paymentMethod");
					String status= retrieveExpense.get("status");
					String dateLongCreated = retrieveExpense.get("dateLong");
					
					// The record's dateLong is a millisecond timestamp kept as text; it is parsed
					// through a double and cast to long before the calendar fields are read again.
					cal.setTimeInMillis( (long)Util.convertStrToDouble(dateLongCreated) );
					default_year = cal.get(Calendar.YEAR);
					default_month = cal.get(Calendar.MONTH) + 1;//get month from 0
					default_day = cal.get(Calendar.DAY_OF_MONTH);
					default_hour= cal.get(Calendar.HOUR_OF_DAY);
					default_min = cal.get(Calendar.MINUTE);
					
		        	amount_default = retrieveExpense.get("amount");
		        	ref_num_default =retrieveExpense.get("referenceNumber");
		        	description_default = retrieveExpense.get("description");
		        	tax_default = retrieveExpense.get("tax");
		        	unit_quantity_default = retrieveExpense.get("property4");
		        	
		        	// property4 holds "quantity unit", so "3 kg" gives quantity "3" and unit "kg";
		        	// an unknown unit is put at position 0 of both the list and unit_string, which
		        	// makes its default index 0.
		        	String[] items = unit_quantity_default.split( " " );
		        	if( items.length>0 ) unit_quantity_default = items[0];
		        	if( items.length>1 ){
		        		String cur_unit = items[1];
		        		if( unit_items.indexOf(cur_unit) ==-1 ){
		        			unit_items.add(0, cur_unit);
		        			unit_string = cur_unit + "," + unit_string;
		        		}
		        		unit_default_index = unit_items.indexOf( cur_unit );
		        	}
		        	
		        	if( payment_method_items.indexOf(payment_method) ==-1 ){
		        		payment_method_items.add(0, payment_method);
		        		payment_method_string = payment_method + "," + payment_method_string;
		        	}
		        	
		        	
		        	// A category equal to "Income" in any case selects the payer list and the
		        	// income categories; any other category uses the payee list and the expense
		        	// categories.
		        	if( !"Income".equalsIgnoreCase( retrieveExpense.get("category") )){
		        		if( payeeItems.indexOf(payeePayer) ==-1 ){
		        			payeeItems.add(0, payeePayer);
		        			payeeListStr1 = payeePayer + "," + payeeListStr1;
		        		}
		        		payeePayer_default_index = payeeItems.indexOf( payeePayer );
					    if( expense_cat_items.indexOf(category) ==-1 ){
					    	// An unknown category goes to the front of expense_cat_items, which is
					    	// the list substituted into the page, so the record's category can be
					    	// selected at index 0.
					    	expense_cat_items.add(0, category);
					    }
					    expense_category_default_index = expense_cat_items.indexOf(category);
		        	}else{
		        		if( payerItems.indexOf(payeePayer) ==-1 ){
		        			payerItems.add(0, payeePayer);
		        			payerListStr1 = payeePayer + "," + payerListStr1;
		        		}
		        		payeePayer_default_index = payerItems.indexOf( payeePayer );
		        		String cat_default = "income";
		        		if( income_cat_items.indexOf(subcategory) ==-1 ){
		        			income_cat_items.add(0, subcategory);
		        			income_cat_string = subcategory + "," + income_cat_string;
		        		}
		        		// For income the type token becomes "income" and the record's subcategory
		        		// is looked up in the income categories; its index is shifted by one, so a
		        		// subcategory at position 2 is sent as 3, and subcategory is cleared so
		        		// the expense subcategory default stays empty.
		        		expense_category_default_index = 0;
		        		expense_type_string = cat_default;
		        		expense_subcategory_default_index = income_cat_items.indexOf(subcategory) + 1;
		        		subcategory = "";
		        	}
		        	
		        	
		        	
		        	// A non-empty payee or payer is sent with its list index plus one, so a name
		        	// found at position 0 becomes 1; an empty name is sent as 0.
		        	if( payeePayer == null || "".equals(payeePayer)  ){
		        		payeePayer_default_index = 0;
		        	}else payeePayer_default_index = payeePayer_default_index + 1;
		        	
		        	if( payment_method_items.indexOf(payment_method) ==-1 ){
		        		payment_method_items.add(0, payment_method);
		        		payment_method_string = payment_method + "," + payment_method_string;
		        	}
		        	if( status_items.indexOf(status) ==-1 ){
		        		status_items.add(0, status);
		        		status_string = status + "," + status_string;
		        	}
		        	
		        	
		        	// Accounts are not added to accountList, so this is -1 when the record's
		        	// account is not among the stored names.
		        	account_default_index =accountList.indexOf( account_name );
		        	payment_method_default_index = payment_method_items.indexOf( payment_method );
		        	status_default_index = status_items.indexOf(status);
		        	tag_default_str = retrieveExpense.get("tag");
		        	// The record's tags are comma-separated; each one not already present is
		        	// appended to tag_items.
		        	String[] tags = tag_default_str.split(",");
		        	for( int i=0; i<tags.length; i++ ){
		        		if( !tag_items.contains( tags[i]) )
		        			tag_items.add(tags[i]);
		        	}
		        	// The row id is written into the page so a submitted form refers to the same
		        	// record; in new mode the token is replaced by an empty string.
		        	expense_tran_id = mapParas.get("rowId");
		        	expense_subcategory_default = subcategory;
		        	payeePayer_default = payeePayer;
			    }
			    
			    // Both replace and replaceAll substitute every occurrence; replaceAll reads the
			    // token as a regular expression, and the tokens used with it contain only letters
			    // and underscores.
			    str = str.replace("rowId_value", expense_tran_id );
			    str = str.replace("category_radio_default", expense_type_string );
			    str = str.replace("accountListStr", accountListStr);
			    str = str.replace("payeeListStr", payeeListStr1);
			    str = str.replace("payerListStr", payerListStr1);
			    str = str.replace("expenseCategoryStr", Util.listToString(expense_cat_items, ","));
			    str = str.replace("incomeCategoryStr", income_cat_string);
			    str = str.replace("expense_subcategory_default", expense_subcategory_default);
			    str = str.replace("paymentMethodListStr", payment_method_string);
			    str = str.replace("statusListStr", status_string);
			    str = str.replace("unitListStr", unit_string);
			    str = str.replace("tagListStr", tag_string);
			    str = str.replaceAll("account_default_index", account_default_index + "");
			    str = str.replaceAll("payee_payer_default_index", "" + payeePayer_default_index );
			    // This must run before the next line because "category_default_index" is contained
			    // in "subcategory_default_index"; the other order would rewrite the tail of the
			    // subcategory token and leave a stray "sub" prefix.
			    str = str.replaceAll("subcategory_default_index", expense_subcategory_default_index + "");
			    str = str.replaceAll("category_default_index", expense_category_default_index + "");
			    str = str.replaceAll("payment_method_default_index", payment_method_default_index + "");
			    str = str.replaceAll("status_default_index", status_default_index + "");
			    str = str.replaceAll("unit_default_index", unit_default_index + "");
			    // Free-text defaults go through TextUtils.htmlEncode so characters such as < and &
			    // are escaped in the markup; option lists and numbers are inserted as they are.
			    str = str.replace("tag_default_str", TextUtils.htmlEncode(tag_default_str) );
			    str = str.replace("payeePayer_default", TextUtils.htmlEncode(payeePayer_default) );
			    str = str.replaceAll("default_year", "" + default_year);
			    str = str.replaceAll("default_month", "" + default_month);
			    str = str.replaceAll("default_day", "" + default_day);
			    str = str.replaceAll("default_hour", "" + default_hour);
			    // The page token is "default_minute" while the value comes from default_min.
			    str = str.replaceAll("default_minute", "" + default_min);
			  
			    str = str.replace("amount_default", TextUtils.htmlEncode(amount_default));
			    str = str.replace("ref_num_default", TextUtils.htmlEncode(ref_num_default));
			    str = str.replace("description_default", TextUtils.htmlEncode(description_default));
			    str = str.replace("tax_default", TextUtils.htmlEncode(tax_default));
			    str = str.replace("quantity_default", TextUtils.htmlEncode(unit_quantity_default));
				
		  }catch(Exception e){
			  e.printStackTrace(); 
		  }
		  
		  return AndroidWebServerUtil.getLocale( context, str );
	  }
	  
	  /**
	   * Returns the localized form for entering inputRowCount transactions at once, with every row
	   * sharing the same option lists and default account.
	   */
	  public static String getInputMultiplePage(
				Context context, ExpenseDbAdapter db, Map<String, String> mapParas ){
		  
		 String str  = "";
		 try{
			 	// The header template is inlined wherever the page contains the text
			 	// "header.html".
			 	String header_page = AndroidWebServer.getPage(context, "header.html");
			 
			    str = AndroidWebServer.getPage(context, "input_multiple.html");
			    str = str.replace("header.html", header_page);
			    
			    str = str.replaceAll("inputRowCount", inputRowCount + "" );
			    
			    String input_row = AndroidWebServer.getPage(context, "input_multiple_row.html");
			    String rows="";
			    // Each "111" in the row template becomes the row number, so row 3 carries "3" in
			    // every place the template has "111"; saveMultiple reads its fields with the same
			    // 1-based suffixes.
			    for( int i=1; i<=inputRowCount; i++ ){
					
			    	String tmp = input_row.replaceAll("111", i+"" );
			    	rows += tmp;
			    	
			    }
			    str = str.replaceAll("input_rows", rows );
			    
			  	String accountListStr =  ExpenseUtil2.getValue( context, db, "MY_ACCOUNT_NAMES", "Personal Expense" );
				ArrayList<String> accountList = Util.strToList(accountListStr);
				str = str.replace("accountListStr", accountListStr);
				
				String expense_default_account = "" + ExpenseUtil2.getValue( context, db, "Default_Account_Index", 0 );
				// replaceAll gives every row the same stored default account index.
				str = str.replaceAll("account_default_index", expense_default_account );
				
			    String payeeListStr =  ExpenseUtil2.getValue( context, db, "PAYEE_LIST", Util.arrayToString(ExpensePayList.defaultArr, ",") );
			    String payerListStr =  ExpenseUtil2.getValue( context, db, "PAYER_LIST", Util.arrayToString(ExpensePayList.payerList, ",") );
			    payeeListStr = payeeListStr.replaceAll("\"", " ");
			    payerListStr = payerListStr.replaceAll( "\"", " " );
			    String payeeListStr1 = payeeListStr;
			    String payerListStr1 = payerListStr;
				
			    ArrayList<String> payeeItems = Util.strToList(payeeListStr1);
			    ArrayList<String> payerItems = Util.strToList(payerListStr1);
				
			    String income_cat_string = context.getResources().getString(R.string.income_category_list);
				income_cat_string =  ExpenseUtil2.getValue( context, db, "INCOME_CATEGORY_LIST", income_cat_string );
			    ArrayList<String> income_cat_items = Util.strToList(income_cat_string);
				
			    ArrayList<String> expense_cat_items = new ArrayList<String>();
			    HashMap<String,ArrayList<String>> subcat_map = new HashMap<String, ArrayList<String>>();
			    ExpenseBudgetAdd.getCategories(db, expense_cat_items, subcat_map);
			    expense_cat_items.add( 0, "Uncategorized" );
				String subcat_value_str = "";
			    
			    for( int i=0; i< expense_cat_items.size(); i++ ){
					String item = expense_cat_items.get(i);
					if( item!=null && !"".equals(item) ){
						
						if( subcat_map.get(item)==null || subcat_map.get(item).size()==0 ) continue;
						String cat_item = item + "|" +  Util.listToString(subcat_map.get(item), ",");
						if( "".equals(subcat_value_str) ) subcat_value_str = cat_item;
						else subcat_value_str = subcat_value_str + ";" + cat_item;
					}				
				}
				
				str = str.replace("expenseSubcategoryStr", subcat_value_str);
			    
			    
				String payment_method_string = context.getResources().getString(R.string.payment_method_list);
				payment_method_string =  ExpenseUtil2.getValue( context, db, "PAYMENT_METHOD_KEY", payment_method_string );
			    
				String status_string = context.getResources().getString(R.string.status_list);
				status_string =  ExpenseUtil2.getValue( context, db, "TRANSACTION_STATUS_KEY", status_string );
				
				String unit_string = context.getResources().getString(R.string.unit_list);
				unit_string =  ExpenseUtil2.getValue( context, db, "TRANSACTION_UNIT_KEY", unit_string );
			    
				String tag_string = context.getResources().getString(R.string.tag_list);
				tag_string =  ExpenseUtil2.getValue( context, db, "EXPENSE_TAG", tag_string );
				
				// The leading comma adds an empty first entry to the tag list, so "a,b" is sent as
				// ",a,b".
				String namelist_string = "," + tag_string;
				
			    str = str.replace("payeeListStr", payeeListStr1);
			    str = str.replace("payerListStr", payerListStr1);
			    str = str.replace("expenseCategoryStr", Util.listToString(expense_cat_items, ","));
			    str = str.replace("incomeCategoryStr", income_cat_string);
			    // Rows start with no subcategory default, unlike the single-entry form.
			    str = str.replaceAll("expense_subcategory_default", "");
			    str = str.replace("paymentMethodListStr", payment_method_string);
			    str = str.replace("statusListStr", status_string);
			    str = str.replaceAll("unitListStr", unit_string);
			    str = str.replace("tagListStr", namelist_string );
				
		  }catch(Exception e){
			  e.printStackTrace(); 
		  }
		  
		  return AndroidWebServerUtil.getLocale( context, str );
	  }
	  
	  /**
	   * Inserts one expense_report row for each numbered row with a non-empty amount and returns
	   * the ids that db.insert gave back, in row order.
	   */
	  public static List<Long> saveMultiple( Context context, 
			  ExpenseDbAdapter db, Map <String, String> obs ){
		 List<Long> ids =new ArrayList<Long>(); 
		 for( int i=1; i<=inputRowCount; i++ ){

			
			 try {
				 String amount = obs.get("amount" + i);
				 // A row without an amount is skipped entirely, whatever its other fields hold.
				 if( amount==null || "".equals(amount) ) continue;
				 
				 
				    String account_select = obs.get("account_select" + i);
				 	// Thousands separators are removed, so "1,250.00" is stored as "1250.00".
				 	amount  = amount.replaceAll(",", "");
				    String category_select = obs.get("category_select" + i);
				    String subcategory_select = obs.get("subcategory_select" + i);
				    String payment_method_select = obs.get("payment_method_select" + i);
					String description = obs.get("description" + i);
					String ref_num = obs.get("ref_num" + i);
	        		String payee_payer_select = obs.get("payee_payer_select" + i);
	        		String status_select = obs.get("status_select" + i);
					
				
					long _dateTaken = System.currentTimeMillis();
					
					Long upDated = _dateTaken;
					
					// The date and time fields are joined and parsed with the pattern "yyyy-MM-dd
					// HH:mm" in Locale.US.
					String dateStr = obs.get("date" + i) + " " + obs.get("time" + i);
					long _timeTaken = ExpenseUtil.convertDateStrTolongDefaultNow(dateStr, 
							"yyyy-MM-dd HH:mm", Locale.US);
					
					String tag_select = obs.get("tag_select" + i); 
					
					String tax = obs.get("tax" + i);
					
					// The quantity is stored as "quantity unit", the same form that
					// getTransactionInputPage splits at the space when it pre-fills a record.
					String unit_quantity = "";
					if( !"".equals( obs.get("quantity" + i) )){
						unit_quantity = obs.get("quantity" + i) + " " + obs.get("unit_select" + i);
					}
					
					

					String income_cat_select = "";
					
					String _rowId;
					String expense_tran_id  ="";
					// rowId carries no row suffix, so when present every inserted row takes its
					// transaction id from property2 of that one record.
					if( ( _rowId = obs.get("rowId") ) != null && !"".equals( _rowId ) ){
				    	int rowId = ( Util.convertStrToInt( obs.get("rowId") ) );
						Map<String, String> retrieveExpense = ExpenseNewAccount.retrieveExpensePerId(
							db, rowId );
			        	expense_tran_id = (String)retrieveExpense.get("property2");
					}
					
					ContentValues initialValues = db.getContentValues(
							account_select,
							amount,
							category_select, 
							subcategory_select, 
							payment_method_select, 
							description, 
							ref_num, 
							payee_payer_select, 
							status_select, 
							expense_tran_id,
							tag_select, 
							tax, 
							
							income_cat_select, 
							unit_quantity, 
							"",
							_timeTaken,
							upDated
							);
					// The database is opened on demand before each insert.
					if (!db.isDbOpen()) db.open();
	                ids.add( db.insert("expense_report", initialValues) );
	                
				} catch (Exception e) {
					e.printStackTrace();
				}
		 }
		 
		 // The sync flag is set to true after the loop whether or not any row was inserted.
		 ExpenseUtil2.updateSyncFlag(context, true);
		 return ids;
	  }
	  
	  public static String searchDescription(
				Context context, ExpenseDbAdapter db, String keyword ){
		   // quotes are doubled so the keyword stays inside the SQL string literal
		   String safeKeyword = String.valueOf(keyword).replace("'", "''");
		   // The column is lowercased but the keyword is not, so the match ignores case only when
		   // the caller passes a lower-case keyword; matching descriptions are joined with ';'.
		   ArrayList<String> descriptionList = (ArrayList<String>) ExpenseUtil2.getColumnItems(db, "LOWER(description) LIKE '%"+safeKeyword+"%'", "description");
		   String result = Util.listToString(descriptionList, ";");
		   return result;
	    }
	  
	  public static String searchPayeePayer(
				Context context, ExpenseDbAdapter db, String keyword ){
		   // quotes are doubled so the keyword stays inside the SQL string literal
		   String safeKeyword = String.valueOf(keyword).replace("'", "''");
		   // Same search as searchDescription, over the property column that
		   // getTransactionInputPage reads as the payee or payer.
		   ArrayList<String> pp = (ArrayList<String>) ExpenseUtil2.getColumnItems(db, "LOWER(property) LIKE '%"+safeKeyword+"%'", "property");
		   return Util.listToString(pp, ";");
	}
}
