/*
 * Builds the backup web page by loading the backup.html template, writing in the account list and
 * the index of the selected account, then swapping label placeholders for localized strings before
 * a final pass through AndroidWebServerUtil.getLocale.
 */
package com.garvador.webserver;

import android.content.Context;

import com.garvador.ExpenseDbAdapter;
import com.garvador.ExpenseUtil2;
import com.garvador.R;
import com.garvador.Util;

import java.util.ArrayList;
import java.util.Map;

public class DataBackup {

	public static String getBackupPage(Context context, ExpenseDbAdapter mDbHelper, Map<String, String> parms) {
		String backupPage = "";
		try {
			backupPage = AndroidWebServer.getPage(context, "backup.html");
			
			String accountList = ExpenseUtil2.getValue(context, mDbHelper, "MY_ACCOUNT_NAMES", "Personal Expense");
			ArrayList<String> accountStrList = Util.strToList(accountList);
			
			//append All to the beginning of the items
			if(accountStrList.size()>1) {
				// All is added to both the string and the list only when there are two or more
				// accounts, so an index taken from the list matches the order of names written
				// into the page.
				accountList = "All,"+accountList;
				accountStrList.add(0, "All");
			}
			// With no account_select parameter the first entry is used; a name that is not in the
			// list makes indexOf return -1, and that value is written to the page.
			int defaultactIndex = parms.get("account_select")!=null? 
					accountStrList.indexOf(parms.get("account_select")) : 0;
			backupPage= backupPage.replace("accountListStr", accountList);
			backupPage= backupPage.replaceAll("account_default_index", defaultactIndex+"");
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		// These replacements run after the try block, so they still apply to whatever backupPage
		// holds if a step above threw, including the empty string if the template never loaded.
		backupPage = backupPage.replaceAll("label_account", context.getString(R.string.account));
		backupPage = backupPage.replaceAll("label_export_to_pc", context.getString(R.string.export_to_pc));
		backupPage = backupPage.replaceAll("label_import_from_pc", context.getString(R.string.import_from_pc));
		backupPage = backupPage.replaceAll("label_export_file_to_pc_msg", context.getString(R.string.export_to_pc_msg));
		backupPage = backupPage.replaceAll("label_import_file_from_pc_msg", context.getString(R.string.import_from_pc_msg));
		
		//import/export receipt message
		backupPage = backupPage.replaceAll("label_export_receipt_to_pc_msg", context.getString(R.string.export_receipt_to_pc_msg));
		backupPage = backupPage.replaceAll("label_import_receipt_from_pc_msg", context.getString(R.string.import_receipt_from_pc_msg));
		
		backupPage = AndroidWebServerUtil.getLocale(context, backupPage);
		
		return backupPage;
	}

}
