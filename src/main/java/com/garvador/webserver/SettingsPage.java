/*
 * Builds the HTML and plain-text answers for the settings requests handled by the embedded web
 * server. The category page loads a template, fills its placeholders with category and subcategory
 * lists, and localizes the result. The delete and save handlers first change the expense_category
 * table, then re-render that same page and fill in its snackbar message. The generic settings
 * handlers map a "page" parameter to one preference key, then read that key (with a default) or
 * write it. Every handler works on the caller's ExpenseDbAdapter, and the writing handlers open it
 * first if it is closed.
 */
package com.garvador.webserver;

import android.content.Context;

import com.garvador.ExpenseBudgetAdd;
import com.garvador.ExpenseDbAdapter;
import com.garvador.ExpensePayList;
import com.garvador.ExpenseUtil2;
import com.garvador.R;
import com.garvador.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SettingsPage
{
	/**
	 * Fills two template tokens. expenseCategoryStr gets every category joined by commas.
	 * expenseSubcategoryStr gets "category|sub,sub" entries joined by semicolons, and a category
	 * with no subcategories is left out. For example, Food with [Lunch, Dinner], Car with [Gas]
	 * and Misc with none gives "Food|Lunch,Dinner;Car|Gas". If anything throws, the partly filled
	 * text (or "" when loading the template failed) is still localized and returned.
	 */
	public static String getSettingsCategoryPage(Context context, ExpenseDbAdapter myDBAdapter, Map<String, String> parms)
	{
		String settingsPage = "";
		
		try
		{
			settingsPage = AndroidWebServer.getPage(context, "settings_category.html");
			
			ArrayList<String> listOfCategory = new ArrayList<String>();
			HashMap<String, ArrayList<String>> listOfSubCategory = new HashMap<String, ArrayList<String>>();
			ExpenseBudgetAdd.getCategories(myDBAdapter, listOfCategory, listOfSubCategory);
			
			String expenseSubcategoryStr = "";
			
			for(int idx = 0; idx < listOfCategory.size(); idx++)
			{
				String cat = listOfCategory.get(idx);
				if(cat != null && !"".equals(cat))
				{
					if(listOfSubCategory.get(cat) == null || listOfSubCategory.get(cat).size() == 0)
					{
						continue;
					}
					
					String value = cat + "|" + Util.listToString(listOfSubCategory.get(cat), ",");
					// The first entry is stored without a separator, so the string never starts
					// with ';'.
					if("".equals(expenseSubcategoryStr))
					{
						expenseSubcategoryStr = value;
					}
					else
					{
						expenseSubcategoryStr += ";" + value;
					}
				}
			}
			
			// String.replace swaps every occurrence of the token, not just the first.
			settingsPage = settingsPage.replace("expenseCategoryStr", Util.listToString(listOfCategory, ","));
			settingsPage = settingsPage.replace("expenseSubcategoryStr", expenseSubcategoryStr);
		}
		catch (Exception e) 
	   	{
			e.printStackTrace();
		}
		
		settingsPage = AndroidWebServerUtil.getLocale(context,  settingsPage);
		
		return settingsPage;
	}
	
	/**
	 * Deletes every expense_category row for the selected category, then re-renders the category
	 * page. The success snackbar is added even when no category was given or nothing was deleted.
	 * The sync flag is set from the delete result.
	 */
	public static String getSettingsCategoryDelete(Context context, ExpenseDbAdapter myDBAdapter, Map<String, String> parms)
	{
		String settingsPage = "";
		
		String category = parms.get("category_select");
		if(category != null && !"".equals(category))
		{
			if(!myDBAdapter.isDbOpen())
			{
				myDBAdapter.open();
			}
			
			Boolean b = myDBAdapter.delete("expense_category", "category", category) ;
			
			ExpenseUtil2.updateSyncFlag(context, b);
		}
		
		settingsPage = getSettingsCategoryPage(context, myDBAdapter, parms);
		// The template holds an empty mySnackBar('') call, and putting the message inside it makes
		// the page show a notice on load.
		settingsPage = settingsPage.replace("mySnackBar('')", "mySnackBar('" + context.getString(R.string.delete_success_msg) + "')");
		
		return settingsPage;
	}
	
	/**
	 * Replaces a category's subcategory set: the category's existing rows are removed (only when
	 * the category is already known), then one row is inserted per non-blank line of the
	 * subcategory field. For example, "Lunch\r\n\r\n Dinner " inserts Lunch and Dinner, because
	 * trim strips the leftover '\r' and blank lines are skipped. If the field is empty, the old
	 * rows are still deleted and nothing is inserted. The sync flag is set to true whenever a
	 * category was given.
	 */
	public static String getSettingsCategorySave(Context context, ExpenseDbAdapter myDBAdapter, Map<String, String> parms)
	{
		String settingsPage = "";
		
		// get category
		ArrayList<String> listOfCategory = new ArrayList<String>();
		ExpenseBudgetAdd.getCategories(myDBAdapter, listOfCategory, new HashMap<String, ArrayList<String>>());
		
		String oriCategory = parms.get("category_select");
		if(oriCategory != null && !"".equals(oriCategory))
		{
			if(!myDBAdapter.isDbOpen())
			{
				myDBAdapter.open();
			}
			
			if(listOfCategory.contains(oriCategory))
			{
				// delete original category
				myDBAdapter.delete("expense_category", "category", oriCategory) ;
			}
			
			// insert the subcategories of the category into db
			String s = parms.get("subcategory");
			if(s != null && !"".equals(s))
			{
				String[] arrayOfS = s.split("\n");
				for(int i = 0; i < arrayOfS.length; i++)
				{
					if(!"".equals(arrayOfS[i].trim()))
					{
						myDBAdapter.insert("expense_category", myDBAdapter.getCategoryContentValues(oriCategory, arrayOfS[i].trim()));
					}
				}
				
				// Single quotes are doubled so that a name such as O'Neil forms a valid SQL string
				// literal in the where clause.
				myDBAdapter.update("expense_report", "category='" + oriCategory.replace("'", "''") + "'", "category", oriCategory);   
			}
			
			ExpenseUtil2.updateSyncFlag(context, true);
		}
		
		settingsPage = getSettingsCategoryPage(context, myDBAdapter, parms);
		settingsPage = settingsPage.replace("mySnackBar('')", "mySnackBar('" + context.getString(R.string.save_success_msg) + "')");
		
		return settingsPage;
	}
	
	/**
	 * Returns the localized settings.html template. If loading it fails, the empty string is
	 * localized instead.
	 */
	public static String getSettingsPage(Context context, ExpenseDbAdapter myDBAdapter, Map<String, String> parms)
	{
		String settingsPage = "";
		
		try
		{
			settingsPage = AndroidWebServer.getPage(context, "settings.html");
		}
		catch (Exception e) 
	   	{
			e.printStackTrace();
		}
		
		settingsPage = AndroidWebServerUtil.getLocale(context,  settingsPage);
		
		return settingsPage;
	}
	
	/**
	 * Maps the page parameter to a preference key and a default list, and returns the stored
	 * value. The checks are independent ifs, but their page names differ, so at most one matches.
	 * A missing or unknown page returns "", because equalsIgnoreCase(null) is false.
	 */
	public static String getSettingsString(Context context, ExpenseDbAdapter myDBAdapter, Map<String, String> parms)
	{
		String returnValue = "";
		
		try 
	   	{
			if("settings_income_category".equalsIgnoreCase(parms.get("page")))
			{
				returnValue = ExpenseUtil2.getValue(context, myDBAdapter, "INCOME_CATEGORY_LIST", context.getString(R.string.income_category_list));
			}
			
			if("settings_payee".equalsIgnoreCase(parms.get("page")))
			{
				returnValue = ExpenseUtil2.getValue(context, myDBAdapter, "PAYEE_LIST", Util.arrayToString(ExpensePayList.defaultArr, ","));
			}
					
			if("settings_payer".equalsIgnoreCase(parms.get("page")))
			{
				returnValue = ExpenseUtil2.getValue(context, myDBAdapter, "PAYER_LIST", Util.arrayToString(ExpensePayList.payerList, ","));
			}
				
			if("settings_payment_method".equalsIgnoreCase(parms.get("page")))
			{
				returnValue = ExpenseUtil2.getValue(context, myDBAdapter, "PAYMENT_METHOD_KEY", context.getString(R.string.payment_method_list));
			}
					
			if("settings_status".equalsIgnoreCase(parms.get("page")))
			{
				returnValue = ExpenseUtil2.getValue(context, myDBAdapter, "TRANSACTION_STATUS_KEY", context.getString(R.string.status_list));
			}
			
			if("settings_tag".equalsIgnoreCase(parms.get("page")))
			{
				returnValue = ExpenseUtil2.getValue(context, myDBAdapter, "EXPENSE_TAG", context.getString(R.string.tag_list));
			}
		}
		catch (Exception e) 
	   	{
			e.printStackTrace();
		}
		
		return returnValue;
	}
	
	/**
	 * Uses the same page-to-key mapping as getSettingsString, with a "save_" prefix, and writes
	 * settings_save_parm into expense_preference. The answer stays the failure message unless a
	 * matching saveRecord call returns true, so an unknown page reports failure.
	 */
	public static String getSettingsSave(Context context, ExpenseDbAdapter myDBAdapter, Map<String, String> parms)
	{
		String returnValue = context.getString(R.string.alert_save_fail_msg);
		boolean b = false;
		
		String value = parms.get("settings_save_parm");
		
		try 
	   	{
			if("save_settings_income_category".equalsIgnoreCase(parms.get("page")))
			{
				b = ExpenseUtil2.saveRecord(context, myDBAdapter, "expense_preference", "INCOME_CATEGORY_LIST", value);
			}
			
			if("save_settings_payee".equalsIgnoreCase(parms.get("page")))
			{
				b = ExpenseUtil2.saveRecord(context, myDBAdapter, "expense_preference", "PAYEE_LIST", value);
			}
					
			if("save_settings_payer".equalsIgnoreCase(parms.get("page")))
			{
				b = ExpenseUtil2.saveRecord(context, myDBAdapter, "expense_preference", "PAYER_LIST", value);
			}
				
			if("save_settings_payment_method".equalsIgnoreCase(parms.get("page")))
			{
				b = ExpenseUtil2.saveRecord(context, myDBAdapter, "expense_preference", "PAYMENT_METHOD_KEY", value);
			}
					
			if("save_settings_status".equalsIgnoreCase(parms.get("page")))
			{
				b = ExpenseUtil2.saveRecord(context, myDBAdapter, "expense_preference", "TRANSACTION_STATUS_KEY", value);
			}
			
			if("save_settings_tag".equalsIgnoreCase(parms.get("page")))
			{
				b = ExpenseUtil2.saveRecord(context, myDBAdapter, "expense_preference", "EXPENSE_TAG", value);
			}
		}
		catch (Exception e) 
	   	{
			e.printStackTrace();
		}
		
		if(b)
		{
			returnValue = context.getString(R.string.save_success_msg);
		}
		
		return returnValue;
	}
}
