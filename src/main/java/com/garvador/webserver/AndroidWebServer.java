/*
 * Runs an embedded HTTP server on NanoHTTPD that shows and edits the app's expense database
 * through HTML pages and streams database, CSV and receipt backups. serve takes each request's
 * "page" parameter and picks a branch. Most branches hand the parameter map, the Context and the
 * shared ExpenseDbAdapter to a page helper class and return the HTML it builds; POST backup
 * branches copy uploaded temp files or stream files back instead. The summary page is built in
 * this class in a fixed order: getSummaryPage fills template placeholders,
 * retrieveExpenseIncomeItem aggregates matching rows into the instance lists, and getSummaryHtml
 * renders those lists. getSummaryHtml also fills chartData, which getSummaryPage reads last.
 * getPage and getStatusPage load HTML templates from the app's assets.
 */
package com.garvador.webserver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garvador.Constants;
import com.garvador.ExpenseAccountSummary;
import com.garvador.ExpenseCustomActivities;
import com.garvador.ExpenseDbAdapter;
import com.garvador.ExpenseExport;
import com.garvador.ExpenseManager;
import com.garvador.ExpenseNewAccount;
import com.garvador.ExpenseUtil;
import com.garvador.ExpenseUtil2;
import com.garvador.R;
import com.garvador.Util;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * NanoHTTPD subclass; the library calls serve once per request, and can do so from several threads
 * at once.
 */
public class AndroidWebServer extends NanoHTTPD {

    /**
     * Each summary list holds rows with "name", "account" and either an "income" or an "expense"
     * amount string. The lists are instance state shared by every request, cleared and refilled by
     * retrieveExpenseIncomeItem and read by getSummaryHtml.
     */
    private List<Map<String, Object>> myTotalData = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> myAverageData = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> myCategoryData = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> myIncomeCategoryData = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> myPayeeData = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> myPayerData = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> myPaymentMethodData = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> myStatusData = new ArrayList<Map<String, Object>>();
    /**
     * Chart label and amount lists, comma-joined, keyed by names such as "categoryListStr".
     * getHtml writes them and getSummaryPage pastes them into summary.html, so they hold only what
     * the latest summary render produced.
     */
    Map<String, String> chartData = new HashMap<String, String>();

	/**
	 * Context used for asset templates, string resources, the database path and the cache
	 * directories.
	 */
	Context myApp;

    /**
     * One adapter serves all requests; retrieveExpenseIncomeItem opens and closes it, and save
     * reopens it when it finds it closed.
     */
    private ExpenseDbAdapter mDbAdapter;

	/**
	 * Sets the listening port and creates the database adapter from the given Context; NanoHTTPD
	 * only starts accepting connections once start() is called.
	 */
	public AndroidWebServer(int port, Context context) {
		super(port);
		myApp = context;
        this.mDbAdapter = new ExpenseDbAdapter(myApp);
    }

    /**
     * Binds to the given host name but leaves myApp and mDbAdapter null, while every page branch
     * in serve passes both on.
     */
    public AndroidWebServer(String hostname, int port) {
        super(hostname, port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String msg = "";
        // Filled by parseBody with a map from each upload field name to the path of the temp file
        // NanoHTTPD wrote; the backup import branches read uploads from it.
        Map<String, String> files = new HashMap<String, String>();
        Method method = session.getMethod();
        // Only POST and PUT bodies are parsed, which also merges the form fields into the
        // parameter map read below; the backup branches further down require POST.
        if (Method.POST.equals(method) || Method.PUT.equals(method)) {
            try {
                session.parseBody(files);
            } catch (Exception re) {
            	re.printStackTrace();
                // Any failure while parsing the body stops the request with a 500 plain-text
                // response that carries the exception message.
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Internal Error IO Exception: " + re.getMessage());
            }
        }
        // The branches below remove and add entries on this map, such as rowId, before passing it
        // on, so each page builder sees the changed values.
        Map<String, String> parms = session.getParms();
        
        // A missing page value, an empty one or "homepage" (any case) renders the home page.
        if(parms.get("page") == null || "".equalsIgnoreCase(parms.get("page")) || "homepage".equalsIgnoreCase(parms.get("page"))) {
        	msg = Homepage.getHomePage(this.myApp, this.mDbAdapter, parms); //default page
        }
        if("activity".equalsIgnoreCase(parms.get("page"))) {
        	msg = ActivityPage.getActivityPage(this.myApp, this.mDbAdapter, parms, null);
        }
        if("delete_activities".equalsIgnoreCase(parms.get("page"))) {
        	msg = ActivityPage.deleteActivities(this.myApp, this.mDbAdapter, parms);
        }
        if("update_activities".equalsIgnoreCase(parms.get("page"))) {
        	msg = ActivityPage.updateActivities(this.myApp, this.mDbAdapter, parms);
        }
        // Streams whatever tmp.csv is currently in the external cache directory; see
        // downloadActivities.
        if("download_activities".equalsIgnoreCase(parms.get("page"))) {
        	return downloadActivities(this.myApp, this.mDbAdapter, parms);
        }
        
        // The search branches need a non-empty keyword. They return the helper's string as the
        // whole response body instead of going through msg. With an empty keyword they fall
        // through, and the response is empty.
        if("search".equalsIgnoreCase(parms.get("page")) && parms.get("keyword") != null && !"".equals(parms.get("keyword"))) {
        	return newFixedLengthResponse(ActivityPage.searchActivityPage(this.myApp, this.mDbAdapter, parms));
        }
        
        if("searchKeyword".equalsIgnoreCase(parms.get("page")) && parms.get("keyword") != null && !"".equals(parms.get("keyword"))) {
        	// Unlike the branch above, this one passes only the keyword string, not the whole
        	// parameter map.
        	return newFixedLengthResponse(ActivityPage.searchKeyword(this.myApp, this.mDbAdapter, parms.get("keyword")));
        }

        if("add_multiple".equalsIgnoreCase(parms.get("page"))) {
        	msg = InputPage.getInputMultiplePage(this.myApp, this.mDbAdapter, parms);
        }
        
        if("add".equalsIgnoreCase(parms.get("page"))) {
        	msg = InputPage.getTransactionInputPage(this.myApp, this.mDbAdapter, parms);
        }
        
        if("budget".equalsIgnoreCase(parms.get("page"))) {
        	msg = BudgetPage.getBudgetInputPage(this.myApp, this.mDbAdapter, parms);
        }
        
        // Save and copy share one path. Copy first drops rowId, so saveBudget has no row to update
        // and makes a new one. A returned id other than -1 is stored back as rowId so the form
        // that follows shows the saved row. For example, copying row 7 removes "7", saveBudget
        // returns 12, and the page opens on row 12; on -1 the old rowId (or none) stays.
        if("save_budget".equalsIgnoreCase(parms.get("page")) || "copy_budget".equalsIgnoreCase(parms.get("page"))) {
        	if("copy_budget".equalsIgnoreCase(parms.get("page"))) {
        		parms.remove("rowId");
        	}
        	long newRowId = BudgetPage.saveBudget(this.myApp, this.mDbAdapter, parms);
        	if(newRowId != -1) {
        		parms.put("rowId", newRowId+"");
        	}
        	msg = BudgetPage.getBudgetInputPage(this.myApp, this.mDbAdapter, parms);
        }
        
        // Deletes first, then renders the budget page from the same parameters.
        if("budget_delete".equalsIgnoreCase(parms.get("page"))) {
        	BudgetPage.deleteSelectedRow(this.myApp, this.mDbAdapter, parms);
        	msg = BudgetPage.getBudgetInputPage(this.myApp, this.mDbAdapter, parms);
        }
        if("budget_view_transaction".equalsIgnoreCase(parms.get("page"))) {
          msg = BudgetPage.viewSelectedRowTransaction(this.myApp, this.mDbAdapter, parms);
        }
        // "recurring" clears category_select and rowId so the transfer form starts without a
        // chosen row or category; "recurring_edit" keeps them.
        if("recurring".equalsIgnoreCase(parms.get("page"))) {
        	parms.remove("category_select");
            parms.remove("rowId");
        	msg = TransferPage.getTransactionInputPage(this.myApp, this.mDbAdapter, parms);
        }
        if("recurring_edit".equalsIgnoreCase(parms.get("page"))) {
        	msg = TransferPage.getTransactionInputPage(this.myApp, this.mDbAdapter, parms);
        }
        
        // A plain "transfer" opens the form with no rowId; "transfer_edit" keeps the rowId from
        // the request.
        if("transfer".equalsIgnoreCase(parms.get("page"))) {
            parms.remove("rowId");
        	msg = TransferPage.getTransactionInputPage(this.myApp, this.mDbAdapter, parms);
        }
        
        if("transfer_edit".equalsIgnoreCase(parms.get("page"))) {
        	msg = TransferPage.getTransactionInputPage(this.myApp, this.mDbAdapter, parms);
        }
        // Same copy/save pattern as the budget pages: copy drops rowId before saving, and a new id
        // other than -1 is put back for the page render.
        if("save_transfer".equalsIgnoreCase(parms.get("page")) || "copy_transfer".equalsIgnoreCase(parms.get("page"))) {
        	if("copy_transfer".equalsIgnoreCase(parms.get("page"))) {
        		parms.remove("rowId");
        	}
        	long newRowId = TransferPage.saveTransfer(this.myApp, this.mDbAdapter, parms);
        	if(newRowId != -1) {
        		parms.put("rowId", newRowId+"");
        	}
        	msg = TransferPage.getTransactionInputPage(this.myApp, this.mDbAdapter, parms);
        }
        
        // Both "transfer_delete" and "transfer_stop" call deleteSelectedRow, then render the
        // transfer form again.
        if("transfer_delete".equalsIgnoreCase(parms.get("page")) || "transfer_stop".equalsIgnoreCase(parms.get("page"))) {
        	TransferPage.deleteSelectedRow(this.myApp, this.mDbAdapter, parms);
        	msg = TransferPage.getTransactionInputPage(this.myApp, this.mDbAdapter, parms);
        }
        if("transfer_view_transaction".equalsIgnoreCase(parms.get("page"))) {
        	msg = TransferPage.viewSelectedRowTransaction(this.myApp, this.mDbAdapter, parms);
        }
        if("note".equalsIgnoreCase(parms.get("page"))) {
        	msg = NotePage.getNoteInputPage(this.myApp, this.mDbAdapter, parms);
        }
        // Same copy/save pattern for notes: copy drops rowId, and the id returned by saveNote
        // (unless -1) becomes the rowId of the page shown.
        if("save_note".equalsIgnoreCase(parms.get("page")) || "copy_note".equalsIgnoreCase(parms.get("page"))) {
        	if("copy_note".equalsIgnoreCase(parms.get("page"))) {
        		parms.remove("rowId");
        	}
        	long newRowId = NotePage.saveNote(this.myApp, this.mDbAdapter, parms);
        	if(newRowId != -1) {
        		parms.put("rowId", newRowId+"");
        	}
        	msg = NotePage.getNoteInputPage(this.myApp, this.mDbAdapter, parms);
        }
        if("note_delete".equalsIgnoreCase(parms.get("page"))) {
        	NotePage.deleteSelectedRow(this.myApp, this.mDbAdapter, parms);
        	msg = NotePage.getNoteInputPage(this.myApp, this.mDbAdapter, parms);
        }
        
        // All three debt page values render through getDebtInputPage with the unchanged parameter
        // map, which still holds the page value.
        if("debt".equalsIgnoreCase(parms.get("page")) || "debt_payment".equalsIgnoreCase(parms.get("page")) || "edit_debt_payment".equalsIgnoreCase(parms.get("page"))) {
        	msg = DebtPage.getDebtInputPage(this.myApp, this.mDbAdapter, parms);
        }
        
        // Same copy/save pattern for debts, using DebtPage.saveDebt.
        if("save_debt".equalsIgnoreCase(parms.get("page")) || "copy_debt".equalsIgnoreCase(parms.get("page"))) {
        	if("copy_debt".equalsIgnoreCase(parms.get("page"))) {
        		parms.remove("rowId");
        	}
        	long newRowId = DebtPage.saveDebt(this.myApp, this.mDbAdapter, parms);
        	if(newRowId != -1) {
        		parms.put("rowId", newRowId+"");
        	}
        	msg = DebtPage.getDebtInputPage(this.myApp, this.mDbAdapter, parms);
        }
        
        if("debt_delete".equalsIgnoreCase(parms.get("page"))) {
        	DebtPage.deleteSelectedRow(this.myApp, this.mDbAdapter, parms);
        	msg = DebtPage.getDebtInputPage(this.myApp, this.mDbAdapter, parms);
        }
        
        // Answers with InputPage's string as the whole body, and only when the "description" value
        // is non-empty; otherwise it falls through to an empty response.
        if("searchDescription".equalsIgnoreCase(parms.get("page")) && parms.get("description") != null && !"".equals(parms.get("description"))) {
        	return newFixedLengthResponse(InputPage.searchDescription(this.myApp, this.mDbAdapter, parms.get("description")));
        }
        
        // Same shape as the description lookup, keyed on the "payeePayer" parameter.
        if("searchPayeePayer".equalsIgnoreCase(parms.get("page")) && parms.get("payeePayer") != null && !"".equals(parms.get("payeePayer"))) {
        	return newFixedLengthResponse(InputPage.searchPayeePayer(this.myApp, this.mDbAdapter, parms.get("payeePayer")));
        }
        if("summary".equalsIgnoreCase(parms.get("page"))) {
        	msg = getSummaryPage(parms);
        }
        if("backup".equalsIgnoreCase(parms.get("page"))) {
        	msg = DataBackup.getBackupPage(this.myApp, this.mDbAdapter, parms);
        }
        // "chart" (any case) or any page value starting with the lower-case prefix "chart_" goes
        // to getChartPage; "customized_chart" does not start with that prefix and gets its own
        // builder below.
        if("chart".equalsIgnoreCase(parms.get("page")) || (parms.get("page") != null && parms.get("page").startsWith("chart_"))){
        	msg = ChartPage.getChartPage(this.myApp, this.mDbAdapter, parms);
        }
        
        if("customized_chart".equalsIgnoreCase(parms.get("page"))){
        	msg = ChartPage.getChart1Page(this.myApp, this.mDbAdapter, parms);
        }
        // Matched by prefix, so any page value beginning with "bar-activity" reaches this builder.
        if(parms.get("page") != null && parms.get("page").startsWith("bar-activity")){
        	msg = ActivityPage.getBarActivityPage(this.myApp, this.mDbAdapter, parms);
        }
        
        if("settings_category".equalsIgnoreCase(parms.get("page"))) {
        	msg = SettingsPage.getSettingsCategoryPage(this.myApp, this.mDbAdapter, parms);
        }
        // Page values that start with "settings_", other than "settings_category", go to
        // getSettingsString when the "type" parameter is "string" (any case) and to
        // getSettingsPage otherwise.
        if(parms.get("page") != null && parms.get("page").startsWith("settings_") && !"settings_category".equalsIgnoreCase(parms.get("page")) && !"string".equalsIgnoreCase(parms.get("type"))) {
        	msg = SettingsPage.getSettingsPage(this.myApp, this.mDbAdapter, parms);
        }
        if(parms.get("page") != null && parms.get("page").startsWith("settings_") && !"settings_category".equalsIgnoreCase(parms.get("page")) && "string".equalsIgnoreCase(parms.get("type"))) {
        	msg = SettingsPage.getSettingsString(this.myApp, this.mDbAdapter, parms);
        }
        // "save_settings_category..." also starts with "save_settings_", so for that value this
        // branch runs first and the category save below runs after it; the category save's msg is
        // the one returned.
        if(parms.get("page") != null && parms.get("page").startsWith("save_settings_")) {
        	msg = SettingsPage.getSettingsSave(this.myApp, this.mDbAdapter, parms);
        }
        if(parms.get("page") != null && parms.get("page").startsWith("delete_settings_category")) {
        	msg = SettingsPage.getSettingsCategoryDelete(this.myApp, this.mDbAdapter, parms);
        }
        if(parms.get("page") != null && parms.get("page").startsWith("save_settings_category")) {
        	msg = SettingsPage.getSettingsCategorySave(this.myApp, this.mDbAdapter, parms);
        }
        
        // Saves several rows from one form, then shows the activity page with the list of ids
        // saveMultiple returned.
        if("save_input_multiple".equalsIgnoreCase(parms.get("page"))) {
        	List<Long> ids = InputPage.saveMultiple(this.myApp, this.mDbAdapter, parms);
        	msg = ActivityPage.getActivityPage(this.myApp, this.mDbAdapter, parms, ids);
        }
	    // save returns the id of the updated or inserted row, or -1 if it caught an exception; the
	    // activity page gets that single id in a list.
	    if("save".equalsIgnoreCase(parms.get("page"))) {
	    	long newRowId = save(parms);
        	msg = ActivityPage.getActivityPage(this.myApp, this.mDbAdapter, parms, Arrays.asList(newRowId));
	    }
	    // Removing rowId makes save insert a new row with the submitted values instead of updating
	    // the edited one.
	    if("copy".equalsIgnoreCase(parms.get("page"))) {
	        parms.remove("rowId");
	        long newRowId = save(parms);
	        msg = ActivityPage.getActivityPage(this.myApp, this.mDbAdapter, parms, Arrays.asList(newRowId));
	    }

        // Inserts a new row, then shows the input form again with the same parameters, minus
        // rowId.
        if("save_new".equalsIgnoreCase(parms.get("page"))) {
            parms.remove("rowId");
            save(parms);
            msg = InputPage.getTransactionInputPage(this.myApp, this.mDbAdapter, parms);
        }


        // The backup transfers run only for POST; a GET with a "backup_" page value matches no
        // branch and gets an empty response.
        if(Method.POST.equals(method) && parms.get("page") != null && parms.get("page").startsWith("backup_")){ //backup export and import
        	if("backup_db_export".equalsIgnoreCase(parms.get("page"))) {
        		FileInputStream ifs = null;
        		// The download is named after today's date in yyyy-MM-dd form with a ".db" suffix.
        		String headValue = Util.getCurrentTime("yyyy-MM-dd") + ".db";
        		long downloadLength = -1;
        		try {
	        		// Streams the app's database file "personal_finance.db" as is. If opening it
	        		// fails, the stream stays null and the length stays -1 when the response is
	        		// built.
	        		File downloadFile = this.myApp.getDatabasePath("personal_finance.db");
	        		if(downloadFile != null) {
		        		ifs = new FileInputStream(downloadFile);
		        		downloadLength = downloadFile.length();
	        		}
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        	Response response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", ifs, downloadLength);
	        	response.addHeader("Content-Disposition", "attachment; filename=\"" + headValue + "\"");
	        	return response;
        	}
        	
        	else if("backup_db_import".equalsIgnoreCase(parms.get("page"))) {
        		// The form field gives the name of the uploaded file and the files map gives the
        		// temp path NanoHTTPD saved it to; both must be present.
        		String filename = parms.get("dbfilename");
	            String tempFilePath = files.get("dbfilename");
	            if(filename != null && tempFilePath != null) {
		            // The suffix test is case-sensitive, so "backup.DB" is refused with a 404
		            // status page.
		            if(!filename.endsWith(".db")) {
		            	return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, getStatusPage(this.myApp, "Please select a database file with .db extension"));
		            }
		            //create a cacheFile
		            File cacheFile = new File(this.myApp.getCacheDir(), filename);
		            // The client-supplied name must resolve inside the cache directory; a name
		            // such as "../x.db" resolves outside it and gets a 404 status page.
		            if(!isInsideDir(this.myApp.getCacheDir(), cacheFile)) {
		            	return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, getStatusPage(this.myApp, this.myApp.getString(R.string.import_no_file)));
		            }
		            File tempFile = new File(tempFilePath);
		            // The upload is copied into the cache first and that copy then overwrites the
		            // live database file. The || short-circuits, so a failed first copy skips the
		            // second and leaves the database untouched.
		            if (!Util.copyFile(tempFile, cacheFile)
		            		|| !Util.copyFile(cacheFile, this.myApp.getDatabasePath("personal_finance.db"))) {
		                return newFixedLengthResponse(getStatusPage(this.myApp, this.myApp.getString(R.string.dropbox_upload_failed)));
		            }
		            
		            return newFixedLengthResponse(getStatusPage(this.myApp, this.myApp.getString(R.string.dropbox_upload_successful)));
		        }
	            
	            else {
		            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, getStatusPage(this.myApp, this.myApp.getString(R.string.import_no_file)));
	            }
        	}
        	
        	else if("backup_csv_export".equalsIgnoreCase(parms.get("page"))) {
        		// The account name from the form becomes part of a file path, so
        		// <cache>/<account>.csv is checked to stay inside the external cache before
        		// anything is written.
        		String accountName = parms.get("account_select");
        		if(!isInsideDir(this.myApp.getExternalCacheDir(), new File(this.myApp.getExternalCacheDir().getPath()+"/"+accountName+".csv"))) {
        			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, getStatusPage(this.myApp, this.myApp.getString(R.string.import_no_file)));
        		}
        		// Writes the chosen account's data under the external cache path; the lines below
        		// open <account>.csv from that same directory.
        		ExpenseUtil.backup(this.mDbAdapter, accountName, this.myApp.getExternalCacheDir().getPath());
        		FileInputStream ifs = null;
		    	long downloadLength = -1;
		    	try {
		    		File downloadFile = new File(this.myApp.getExternalCacheDir().getPath()+"/"+accountName+".csv");
		        	ifs = new FileInputStream(downloadFile);
		        	downloadLength = downloadFile.length();
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    	// Download name is the date, an underscore, the account name and ".csv".
		    	String headValue = Util.getCurrentTime("yyyy-MM-dd")+ "_" + accountName + ".csv";
		    	Response response = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, ifs, downloadLength);
		    	response.addHeader("Content-Disposition", "attachment; filename=\"" + headValue + "\"");
		    	return response;
        	}
        	else if("backup_csv_import".equalsIgnoreCase(parms.get("page"))) {
	            // CSV import mirrors the database import, but every failure here answers with a
	            // normal 200 status page instead of a 404.
	            String filename = parms.get("csvfilename");
	            String tempFilePath = files.get("csvfilename");
	            if(filename != null && tempFilePath != null) {
		            // Case-sensitive suffix test, as for the database import.
		            if(!filename.endsWith(".csv")) {
		            	return newFixedLengthResponse(getStatusPage(this.myApp, "Please select a CSV file with .csv extension"));
		            }

		            //create a cacheFile
		            File cacheFile = new File(this.myApp.getExternalCacheDir().getPath(), filename);
		            // Keeps the cached copy inside the external cache directory; a name that
		            // resolves outside it is refused.
		            if(!isInsideDir(new File(this.myApp.getExternalCacheDir().getPath()), cacheFile)) {
		            	return newFixedLengthResponse(getStatusPage(this.myApp, this.myApp.getString(R.string.import_no_file)));
		            }
		            File tempFile = new File(tempFilePath);
		            if (!Util.copyFile(tempFile, cacheFile)) {
		                return newFixedLengthResponse(getStatusPage(this.myApp, this.myApp.getString(R.string.dropbox_upload_failed)));
		            }
		            
		            // Imports from the cached copy's path, not from NanoHTTPD's temp file; the
		            // boolean result picks the success or failure message.
		            if(ExpenseExport.importFromFile(this.myApp, this.myApp.getExternalCacheDir().getPath() +"/" + filename, null)) { //upload successful
		        		return newFixedLengthResponse(getStatusPage(this.myApp, this.myApp.getString(R.string.dropbox_upload_successful)));
		        	}
		        	else {
		        		return newFixedLengthResponse(getStatusPage(this.myApp, this.myApp.getString(R.string.dropbox_upload_failed)));
		        	}
	            }
	            else {
	            	return newFixedLengthResponse(getStatusPage(this.myApp, this.myApp.getString(R.string.import_no_file)));
	            }
                
        	}
        	
        	else if("backup_receipt_export".equalsIgnoreCase(parms.get("page"))) {
        		//create the zip file
        		File file = new File(Constants.SDCARD_RECEIPT);
	    		// File.list() returns null when the receipt folder does not exist or cannot be
	    		// read, and an empty array when it holds no files; both cases answer with the "no
	    		// file" status page.
	    		if(file.list() == null || file.list().length == 0) {
	    			return newFixedLengthResponse(getStatusPage(this.myApp, this.myApp.getString(R.string.import_no_file)));
        		}
	    		String [] fileList = file.list();
		        ArrayList<String> filenames = new ArrayList<String>();
		        for(int f = 0; f < fileList.length; f++) {
		        	filenames.add(fileList[f]);
		        }
		        // createZipFile receives bare file names, not full paths, plus the zip name; on
		        // success the zip is read back from the external cache directory.
		        if(ExpenseCustomActivities.createZipFile(filenames, "receipts.zip", this.myApp)){
		        	FileInputStream ifs = null;
		        	long downloadLength = -1;
		        	try {
		        		File downloadFile = new File(this.myApp.getExternalCacheDir().getPath()+"/receipts.zip");
			        	ifs = new FileInputStream(downloadFile);
			        	downloadLength = downloadFile.length();
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
		        	String headValue = "receipts.zip";
		        	Response response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", ifs, downloadLength);
		        	response.addHeader("Content-Disposition", "attachment; filename=\"" + headValue + "\"");
		        	return response;
		        }
		        else {
		        	return newFixedLengthResponse(getStatusPage(this.myApp, this.myApp.getString(R.string.dropbox_download_failed)));		        	
		        }
        	}
        	
        	else if("backup_receipt_import".equalsIgnoreCase(parms.get("page"))) {
        		try {
		        	// Every parameter whose key starts with "filename" is one uploaded receipt:
		        	// its value is the original file name and the same key finds the temp path in
		        	// files. For example, key "filename2" with value "r.jpg" copies
		        	// files.get("filename2") to <receipt folder>/r.jpg.
		        	for (Map.Entry<String, String> obj : parms.entrySet()) {
		        		if(obj.getKey().toString().startsWith("filename")){
		        			String filename = obj.getValue().toString();
		        			String tempFilePath = files.get(obj.getKey().toString());
			        		File dir = new File(Constants.SDCARD_RECEIPT);
			                // Creates the receipt folder on the first import so the copies below
			                // have a target.
			                if (!dir.exists())
			                    dir.mkdirs();
			                File newFile = new File(Constants.SDCARD_RECEIPT, filename);
			                // A name that resolves outside the receipt folder ends the loop with a
			                // failure page; receipts copied earlier in the loop stay in place.
			                if (!isInsideDir(dir, newFile)) {
			                	return newFixedLengthResponse(getStatusPage(this.myApp, this.myApp.getString(R.string.dropbox_upload_failed)));
			                }
			                File tempFile = new File(tempFilePath);
			                if (!Util.copyFile(tempFile, newFile)) {
			                	return newFixedLengthResponse(getStatusPage(this.myApp, this.myApp.getString(R.string.dropbox_upload_failed)));
			                }
		        		}
		        	}
                } catch (Exception re) {
                	re.printStackTrace();
                	return newFixedLengthResponse(getStatusPage(this.myApp, this.myApp.getString(R.string.dropbox_upload_failed)));
                }
	            
	            return newFixedLengthResponse(getStatusPage(this.myApp, this.myApp.getString(R.string.dropbox_upload_successful)));	            
        	}     
        }

        // All page branches that set msg end here; msg is "" when no branch matched.
        return newFixedLengthResponse(msg); //return html page
    }

	/**
	 * Compares canonical paths, which resolve "..", "." and symbolic links, and requires the
	 * file's path to start with the directory path plus a separator. That separator keeps
	 * "/cache2/a" from passing for "/cache". The directory itself does not pass, and any
	 * IOException while resolving counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Builds a ContentValues row from the form fields and updates the row named by rowId, or
	 * inserts a new one when rowId is missing or empty. Returns the row id, or -1 when any step
	 * throws. The form fields go into getContentValues in the order shown, under the local names
	 * used here.
	 */
	private long save(Map<String, String> parms) {
		long newRowId = -1;
		try {
			String accountName = parms.get("account_select");
	    	String amount = parms.get("amount");
	    	if(amount != null) {
	    		// Removes thousands separators before storing, so "1,234.50" is saved as
	    		// "1234.50".
	    		amount = amount.replaceAll(",", "");
	    	}
	    	String category = parms.get("category_select");
	    	String subcategory = parms.get("subcategory_select");
	    	String payer = parms.get("payment_method_select");
	    	String currency = parms.get("description");
	    	String place = parms.get("ref_num");
	    	String note = parms.get("payee_payer_select");
	    	String receipt = parms.get("status_select");
	    	long now = System.currentTimeMillis();
	    	// Joins the five date and time fields into "yyyy-MM-dd HH:mm", e.g. "2020-3-5 9:07"
	    	// before parsing; an absent field appears as the text "null" in the joined string.
	    	String dateTimeStr = parms.get("year_select") + "-" + parms.get("month_select") + "-" + parms.get("day_select") + " " + parms.get("hour_select")+":"+parms.get("minute_select");
	    	long expensed = ExpenseUtil.convertDateStrTolongDefaultNow(dateTimeStr, "yyyy-MM-dd HH:mm", Locale.US);
	   		String property2 = parms.get("tags");
	   		String property3 = parms.get("tax");
	   		String unit = "";
	   		// A quantity value other than "" is stored as "<quantity> <unit>", such as "3 kg". A
	   		// missing quantity parameter is null, which also passes this test, giving "null
	   		// <unit>".
	   		if(!"".equals(parms.get("quantity"))) {
	   			unit = parms.get("quantity") + " " + parms.get("unit_select");
	   		}
	   		// property6 stays empty and is passed in two argument positions.
	   		String property6="", property7="";
	   		String rowId = parms.get("rowId");
	   		if(rowId != null && !"".equals(rowId)) {
	   			// For an edit, the existing row's stored "property2" value is read and passed in
	   			// the property7 position, so the update writes it back instead of clearing it.
	   			property7 = (String) ExpenseNewAccount.retrieveExpensePerId(this.mDbAdapter, Util.convertStrToInt(parms.get("rowId"))).get("property2");
	   		}
	   		ContentValues cv = this.mDbAdapter.getContentValues(accountName, amount, category, subcategory,
	   								payer, currency, place, note, receipt, property7, 
	   								property2, property3, property6, unit, property6, expensed, now);
	   		
	   		// retrieveExpenseIncomeItem closes the adapter at the end of each summary, so it is
	   		// reopened here before writing.
	   		if(!this.mDbAdapter.isDbOpen()) {
	   			this.mDbAdapter.open();
	   		}
	   		if(rowId != null && !"".equals(rowId)) {
	   			// rowId is parsed as a double and cast, so "15" becomes 15.0 and then 15.
	   			newRowId = (long) Util.convertStrToDouble(rowId);	   			
	   			this.mDbAdapter.update("expense_report", newRowId, cv);
	   		}
	   		else {
	   			newRowId = this.mDbAdapter.insert("expense_report", cv);
	   		}
	   		// Sets the sync flag after every successful update or insert.
	   		ExpenseUtil2.updateSyncFlag(this.myApp, true);
	    	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return newRowId;
	}

	/**
	 * Synchronized because it rewrites the shared summary lists and chartData that concurrent
	 * requests would otherwise interleave. Steps run in this order: fill the template's account
	 * and date-range lists, build the SQL filter and day count, aggregate the rows, render the
	 * tables (which fills chartData), and paste the chart data in last.
	 */
	private synchronized String getSummaryPage(Map<String, String> parms) {
		String msg = "";
		try {
			msg = getPage(this.myApp, "summary.html");
		
			// Account names come back as one comma-separated string, defaulting to "Personal
			// Expense".
			String accountNames = ExpenseUtil2.getValue(this.myApp, this.mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");
	        ArrayList<String> accounts = Util.strToList(accountNames);
	        int selectedIndex = ExpenseUtil2.getValue(this.myApp, this.mDbAdapter, "Default_Account_Index", 0);
	        String accountListStr = accountNames;
	        // With more than one account an "All" entry is put in front and the stored default
	        // index moves up by one. For example, accounts "A,B" with default index 1 become
	        // "All,A,B" at index 2, which still selects "B".
	        if (accounts.size() > 1) {
	            accountListStr = "All,"+accountNames;
	            accounts.add(0, "All");
	            selectedIndex ++;
	        }
	        msg = msg.replace("accountListStr", accountListStr);
	        String selectedAccountName = accounts.get(selectedIndex);
	        
	        // An "accounts" parameter from the form overrides the stored default.
	        if (parms.get("accounts") != null && !"".equals(parms.get("accounts"))) {
				selectedAccountName = parms.get("accounts");
			}
	        msg = msg.replace("account_default_str", ""+selectedAccountName);
	        // The date-type options are listed as All, weekly, monthly, yearly, so index 0 to 3 in
	        // date_type_select refers to this order.
	        String dateTypeStr = "All,"+this.myApp.getString(R.string.weekly)+","+this.myApp.getString(R.string.monthly)+","+this.myApp.getString(R.string.yearly);
	        msg = msg.replace("dateTypeStr", dateTypeStr);
	        //set the date range
	        HashMap<String,String> range = new HashMap<String, String>();
			// Fills range with the "fromDate" and "toDate" strings that the week, month and year
			// lists are built from.
			ExpenseAccountSummary.retrieveBeginEndDate(this.mDbAdapter, range);
			String fromDateStr = range.get("fromDate");
			String todDateStr = range.get("toDate");
			long fromDate = ExpenseUtil.convertDateStrTolongDefaultNow(fromDateStr, ExpenseManager.dateFormat, Locale.US);
			long toDate = ExpenseUtil.convertDateStrTolongDefaultNow(todDateStr, ExpenseManager.dateFormat, Locale.US);
			// The start is raised to no earlier than ten years before now and the end lowered to
			// no later than two years after now; this bounds how many weeks, months and years the
			// lists below hold.
			Calendar tenYearAgoCalendar = Calendar.getInstance();
			tenYearAgoCalendar.add(Calendar.YEAR, -10);
			if(fromDate < tenYearAgoCalendar.getTimeInMillis()) {
				fromDate = tenYearAgoCalendar.getTimeInMillis();
			}
			Calendar nextYearAgoCalendar = Calendar.getInstance();
			nextYearAgoCalendar.add(Calendar.YEAR, 2);
			if(toDate > nextYearAgoCalendar.getTimeInMillis()) {
				toDate = nextYearAgoCalendar.getTimeInMillis();
			}
			fromDateStr = ExpenseUtil.covertDateLongToStr(fromDate, ExpenseManager.dateFormat);
			todDateStr = ExpenseUtil.covertDateLongToStr(toDate, ExpenseManager.dateFormat);
			range.put("fromDate", fromDateStr);
			range.put("toDate", todDateStr);
			String defaultDateRange = Util.convertDateFormat(range.get("fromDate"), ExpenseManager.dateFormat, "yyyy-MM-dd")+" - "+Util.convertDateFormat(range.get("toDate"), ExpenseManager.dateFormat, "yyyy-MM-dd");
			// Placeholders replaced with replaceAll are plain words with no regex characters, so
			// they match literally.
			msg = msg.replaceAll("allDateRangeStr", defaultDateRange);
			
			//set up weekly date range str
			ArrayList<HashMap<String, String>> weekList = new ArrayList<HashMap<String, String>>();
			// getDateStr reverses weekList in place and rewrites its dates to yyyy-MM-dd, so the
			// index lookup on the next line runs on the reversed, reformatted list. The month and
			// year lists below follow the same order.
			ExpenseAccountSummary.getWeekList(range, weekList);
			msg = msg.replaceAll("weeklyDateRangeStr", getDateStr(weekList));
			msg = msg.replaceAll("default_week_index", ""+ExpenseAccountSummary.getCurrentIndxe(ExpenseUtil.getWeekPeriod(0), weekList));
			// set up monthly date range str
			ArrayList<HashMap<String, String>> monthList = new ArrayList<HashMap<String, String>>();
			ExpenseAccountSummary.getMonthList(range, monthList);
			msg = msg.replaceAll("monthlyDateRangeStr", getDateStr(monthList));
			msg = msg.replaceAll("default_month_index", ""+ExpenseAccountSummary.getCurrentIndxe(ExpenseUtil.getMonthPeriod(0), monthList));
			// set up yearly date range str
			ArrayList<HashMap<String, String>> yearList = new ArrayList<HashMap<String, String>>();
			ExpenseAccountSummary.getYearList(range, yearList);
			msg = msg.replaceAll("yearlyDateRangeStr", getDateStr(yearList));
			msg = msg.replaceAll("default_year_index", ""+ExpenseAccountSummary.getCurrentIndxe(ExpenseUtil.getYear(0), yearList));
			
			// Defaults to "0" (All) when no date type was sent; the same string picks the average
			// rows later.
			String selectedIndexStr = "0";
			if(parms.get("date_type_select") != null && !"".equals(parms.get("date_type_select"))) {
				selectedIndexStr = parms.get("date_type_select");
			}
			msg = msg.replaceAll("date_type_selected_index", selectedIndexStr);
			
			selectedIndex = 0;
			// The selected range text is looked up in the list for the chosen type: 1 weekly, 2
			// monthly, 3 yearly. Type 0, or no type, keeps index 0.
			if(parms.get("date_type_select") != null && !"".equals(parms.get("date_type_select"))) {
				String selectedDateRange = parms.get("date_range_select");
				if("1".equals(selectedIndexStr))
					selectedIndex = ExpenseAccountSummary.getCurrentIndxe(selectedDateRange, weekList);
				if("2".equals(selectedIndexStr))
					selectedIndex = ExpenseAccountSummary.getCurrentIndxe(selectedDateRange, monthList);
				if("3".equals(selectedIndexStr))
					selectedIndex = ExpenseAccountSummary.getCurrentIndxe(selectedDateRange, yearList);
				
			}
			msg = msg.replaceAll("date_range_selected_index", ""+selectedIndex);
			
			//now get the data per parameters
	        ArrayList<String> accountsToBeUsed = Util.strToList(selectedAccountName);
			if (!accountsToBeUsed.contains("All")) { //only use the selected one
				accountNames = selectedAccountName;
			}
			// Builds the SQL filter on the account column from the processed name list.
			String query = "account in ("+ExpenseUtil2.processStr(accountNames)+") ";
			// Dates sent as yyyy-MM-dd in fromDate and toDate replace the computed range after
			// conversion to the app's date format; absent or empty values keep the clamped range.
			fromDateStr = parms.get("fromDate");
			if(fromDateStr != null && !"".equals(fromDateStr)) {
				fromDateStr = Util.convertDateFormat(fromDateStr, "yyyy-MM-dd", ExpenseManager.dateFormat);
				range.put("fromDate", fromDateStr);
			}
			todDateStr = parms.get("toDate");
			if(todDateStr != null && !"".equals(todDateStr)) {
				todDateStr = Util.convertDateFormat(todDateStr, "yyyy-MM-dd", ExpenseManager.dateFormat);
				range.put("toDate", todDateStr);
			}
			query += " AND expensed>="+ExpenseUtil2.getStartDate(range.get("fromDate"));
			query += " AND expensed<="+ExpenseUtil2.getEndDate(range.get("toDate"));
			// days from the start date to the selected end date, capped at today
			String lastDateStr = range.get("toDate");
			if(ExpenseUtil2.getEndDate(lastDateStr) > Calendar.getInstance().getTimeInMillis()) {
				lastDateStr = ExpenseUtil.covertDateLongToStr(Calendar.getInstance().getTimeInMillis(), ExpenseManager.dateFormat);
			}
			// The +1 ms and the division by 86,400,000 give a day count. If getEndDate yields the
			// last millisecond of its day, a range from the 1st to the 7th counts 7 days. A start
			// after today can give 0 or fewer, and the double division by it then gives Infinity
			// or NaN instead of throwing.
			long days = (ExpenseUtil2.getEndDate(lastDateStr) + 1L - ExpenseUtil2.getStartDate(range.get("fromDate")) ) / (24*3600*1000L);
			String value = ExpenseUtil2.getValue(this.myApp, this.mDbAdapter, "excludeTransfer","NO");
			// When the excludeTransfer setting is "YES" (any case), rows whose category or
			// subcategory is 'Account Transfer' are left out of every total.
			if("YES".equalsIgnoreCase(value)) {
				query += " and category!='Account Transfer' ";
				query += " and subcategory!='Account Transfer' ";
			}	
			
	        // Exchange rates are applied only when the query covers more than one account name;
	        // the date type index is passed so yearly summaries also get weekly and monthly
	        // averages.
	        retrieveExpenseIncomeItem(this.myApp, this.mDbAdapter, query, null, accountNames.split(",").length > 1, days, Util.convertStrToInt(selectedIndexStr));
	        // Must run before the replacements below, since getHtml fills the chartData entries
	        // they read.
	        String dataStr = getSummaryHtml(this.myApp);
			
			msg = msg.replace("categoryAmountListStr", this.chartData.get("categoryAmountListStr"));
			msg = msg.replace("categoryListStr", this.chartData.get("categoryListStr"));
			msg = msg.replace("category_columnName", this.myApp.getResources().getString(R.string.category));
			msg = msg.replace("incomeCategoryAmountListStr", this.chartData.get("incomeCategoryAmountListStr"));
			msg = msg.replace("incomeCategoryListStr", this.chartData.get("incomeCategoryListStr"));
			msg = msg.replace("incomeCategory_columnName", this.myApp.getResources().getString(R.string.income_category));
			msg = msg.replace("payeeAmountListStr", this.chartData.get("payeeAmountListStr"));
			msg = msg.replace("payeeListStr", this.chartData.get("payeeListStr"));
			msg = msg.replace("payee_columnName", this.myApp.getResources().getString(R.string.payee));
			msg = msg.replace("payerAmountListStr", this.chartData.get("payerAmountListStr"));
			msg = msg.replace("payerListStr", this.chartData.get("payerListStr"));
			msg = msg.replace("payer_columnName", this.myApp.getResources().getString(R.string.payer));
			msg = msg.replace("paymentMethodAmountListStr", this.chartData.get("paymentMethodAmountListStr"));
			msg = msg.replace("paymentMethodListStr", this.chartData.get("paymentMethodListStr"));
			msg = msg.replace("paymentMethod_columnName", this.myApp.getResources().getString(R.string.payment_method));
			msg = msg.replace("statusAmountListStr", this.chartData.get("statusAmountListStr"));
			msg = msg.replace("statusListStr", this.chartData.get("statusListStr"));
			msg = msg.replace("status_columnName", this.myApp.getResources().getString(R.string.status));
			msg = msg.replace("summary_data", dataStr);
		
		} catch (Exception e) {
			// On an exception the template keeps whatever placeholders were already replaced; the
			// label replacements and locale step after the catch still run.
			e.printStackTrace();
		}
		msg = msg.replace("label_account", this.myApp.getString(R.string.account));
		msg = msg.replace("label_date_range", this.myApp.getString(R.string.select_date_range));
		msg = msg.replace("label_from_date", this.myApp.getString(R.string.from_date));
		msg = msg.replace("label_to_date", this.myApp.getString(R.string.to_date));
		msg = AndroidWebServerUtil.getLocale(this.myApp, msg);
		return msg;
	}

    /**
     * Opens the adapter and fetches the rows that match query, then clears all shared summary
     * lists. It totals income and expense, groups amounts by label in string-valued maps, and
     * builds the total and average rows. Finally it turns each map into sorted list rows and
     * closes the cursor and the adapter.
     */
    private void retrieveExpenseIncomeItem(Context context, ExpenseDbAdapter myDbAdapter,
                                           String query, String sortOrder, boolean usingExchangeRate, long totalday, int dateRangeType) {
        myDbAdapter.open();
        Cursor expenseCursor = myDbAdapter.fetchExpense(query, sortOrder);
        String accountStr = "";

        myTotalData.clear();myAverageData.clear();myCategoryData.clear();myIncomeCategoryData.clear();myPayeeData.clear();
        myPayerData.clear();myPaymentMethodData.clear();myStatusData.clear();

        HashMap<String, String> categoryTotalExpense = new HashMap<String, String>();
        HashMap<String, String> categoryTotalIncome = new HashMap<String, String>();
        HashMap<String, String> payeeTotalExpense = new HashMap<String, String>();
        HashMap<String, String> payerTotalIncome = new HashMap<String, String>();
        HashMap<String, String> paymentMethodTotalExpense = new HashMap<String, String>();
        HashMap<String, String> statusTotalExpense = new HashMap<String, String>();
        double totalExpense = 0, totalIncome = 0;
        // With no matching rows the loop is skipped: every total is 0, every grouping list stays
        // empty, and accountStr stays "".
        if (expenseCursor != null && expenseCursor.moveToFirst()) {
            int indexAccount = expenseCursor.getColumnIndex("account");
            int indexAmount = expenseCursor.getColumnIndex("amount");
            int indexCategory = expenseCursor.getColumnIndex("category");
            int indexSubcategory = expenseCursor.getColumnIndex("subcategory");
            // The payee label is read from the "property" column, and the payment method from
            // "payment_method".
            int indexPayee = expenseCursor.getColumnIndex("property");
            int indexPayer = expenseCursor.getColumnIndex("payment_method");
            int indexStatus = expenseCursor.getColumnIndex("status");
            do {
                accountStr = expenseCursor.getString(indexAccount);
                String amountString = expenseCursor.getString(indexAmount);
                // The rate chosen for each row depends on that row's account, and it is applied
                // only when the rates map exists and several accounts are summed.
                if (ExpenseManager.allRetrieveCurrencyRate != null && usingExchangeRate) {
                    amountString = ExpenseUtil2.applyRate(amountString, ExpenseManager.allRetrieveCurrencyRate.get(accountStr));
                }
                String categoryStr = expenseCursor.getString(indexCategory);
                String subcategoryStr = expenseCursor.getString(indexSubcategory);
                // Empty labels are grouped under "NA" so they show as one row instead of a blank
                // name.
                if("".equals(Util.strUtil(subcategoryStr))) {
                    subcategoryStr = "NA";
                }
                String payeeStr = expenseCursor.getString(indexPayee);
                if("".equals(Util.strUtil(payeeStr))) {
                    payeeStr = "NA";
                }
                String paymentMethodStr = expenseCursor.getString(indexPayer);
                if("".equals(Util.strUtil(paymentMethodStr))) {
                    paymentMethodStr = "NA";
                }
                String statusStr = expenseCursor.getString(indexStatus);
                if("".equals(Util.strUtil(statusStr))) {
                    statusStr = "NA";
                }

                // Only rows whose category is "Income" (any case) count as income; every other
                // category, transfers included unless filtered out, counts as expense.
                if("Income".equalsIgnoreCase(categoryStr)) {
                    totalIncome += Util.convertStrToDouble(amountString);
                }
                else {
                    totalExpense += Util.convertStrToDouble(amountString);
                }

                // Income is grouped by subcategory and by payee label; expenses are grouped by
                // category, payee label, payment method and status.
                if ("Income".equalsIgnoreCase(categoryStr)) {
                    if (categoryTotalIncome.get(subcategoryStr) == null) {
                        // The first amount for a label is stored as its string; later ones are
                        // summed with addAmount. For example, "10.5" then "4.5" for the same
                        // subcategory leaves a total of 15.0.
                        categoryTotalIncome.put(subcategoryStr, Util.strUtil(amountString));
                    } else {
                        String totalAmt = categoryTotalIncome.get(subcategoryStr);
                        totalAmt = "" + ExpenseUtil.addAmount(totalAmt, amountString);
                        categoryTotalIncome.put(subcategoryStr, "" + totalAmt);
                    }

                    if (payerTotalIncome.get(payeeStr) == null) {
                        payerTotalIncome.put(payeeStr, Util.strUtil(amountString));
                    } else {
                        String totalAmt = payerTotalIncome.get(payeeStr);
                        totalAmt = "" + ExpenseUtil.addAmount(totalAmt, amountString);
                        payerTotalIncome.put(payeeStr, "" + totalAmt);
                    }
                } else {// expense
                    if (categoryTotalExpense.get(categoryStr) == null) {
                        categoryTotalExpense.put(categoryStr, Util.strUtil(amountString));
                    } else {
                        String totalAmt = categoryTotalExpense.get(categoryStr);
                        totalAmt = "" + ExpenseUtil.addAmount(totalAmt, amountString);
                        categoryTotalExpense.put(categoryStr, "" + totalAmt);
                    }

                    if (payeeTotalExpense.get(payeeStr) == null) {
                        payeeTotalExpense.put(payeeStr, Util.strUtil(amountString));
                    } else {
                        String totalAmt = payeeTotalExpense.get(payeeStr);
                        totalAmt = "" + ExpenseUtil.addAmount(totalAmt, amountString);
                        payeeTotalExpense.put(payeeStr, "" + totalAmt);
                    }

                    if (paymentMethodTotalExpense.get(paymentMethodStr) == null) {
                        paymentMethodTotalExpense.put(paymentMethodStr, Util.strUtil(amountString));
                    } else {
                        String totalAmt = paymentMethodTotalExpense.get(paymentMethodStr);
                        totalAmt = "" + ExpenseUtil.addAmount(totalAmt, amountString);
                        paymentMethodTotalExpense.put(paymentMethodStr, "" + totalAmt);
                    }

                    if (statusTotalExpense.get(statusStr) == null) {
                        statusTotalExpense.put(statusStr, Util.strUtil(amountString));
                    } else {
                        String totalAmt = statusTotalExpense.get(statusStr);
                        totalAmt = "" + ExpenseUtil.addAmount(totalAmt, amountString);
                        statusTotalExpense.put(statusStr, "" + totalAmt);
                    }
                }
            } while (expenseCursor.moveToNext());
        }

        // accountStr holds the account of the last row read, so with several accounts every
        // summary row is tagged with that single account.
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("name", context.getResources().getString(R.string.income));
        row.put("account", accountStr);
        row.put("income", ExpenseUtil.convertToCurrencyWithMinus(totalIncome));
        myTotalData.add(row);
        row = new HashMap<String, Object>();
        row.put("name", context.getResources().getString(R.string.expense));
        row.put("account", accountStr);
        row.put("expense", ExpenseUtil.convertToCurrencyWithMinus(totalExpense));
        myTotalData.add(row);
        row = new HashMap<String, Object>();
        row.put("name", context.getResources().getString(R.string.balance));
        row.put("account", accountStr);
        // A negative balance is stored under "expense" and a zero or positive one under "income";
        // getHtml colors expense red and income green. With income 100 and expense 150 the balance
        // row holds -50 under "expense".
        if(totalIncome - totalExpense < 0) {
            row.put("expense", ExpenseUtil.convertToCurrencyWithMinus(totalIncome - totalExpense));
        }
        else {
            row.put("income", ExpenseUtil.convertToCurrencyWithMinus(totalIncome - totalExpense));
        }

        myTotalData.add(row);
        row = new HashMap<String, Object>();
        row.put("name", context.getResources().getString(R.string.daily)+" "+context.getResources().getString(R.string.income));
        row.put("account", accountStr);
        // Daily averages divide the totals by the day count computed in getSummaryPage.
        row.put("income", ExpenseUtil.convertToCurrencyWithMinus(totalIncome/totalday));
        myAverageData.add(row);
        row = new HashMap<String, Object>();
        row.put("name", context.getResources().getString(R.string.daily)+" "+context.getResources().getString(R.string.expense));
        row.put("account", accountStr);
        row.put("expense", ExpenseUtil.convertToCurrencyWithMinus(totalExpense/totalday));
        myAverageData.add(row);

        // Only the yearly date type adds weekly and monthly averages. Under 365 days the week
        // count is ceil(52·days/365 + 0.5), otherwise 52. For example, 100 days gives 52·100/365 ≈
        // 14.25, plus 0.5 is 14.75, rounded up to 15 weeks. Zero days gives ceil(0.5) = 1.
        if(dateRangeType == 3) { //year
            long totalweek = totalday < 365 ? (long)Math.ceil(52.0*totalday/365.0 + 0.5) : 52;
            row = new HashMap<String, Object>();
            row.put("name", context.getResources().getString(R.string.weekly)+" "+context.getResources().getString(R.string.income));
            row.put("account", accountStr);
            row.put("income", ExpenseUtil.convertToCurrencyWithMinus(totalIncome/totalweek));
            myAverageData.add(row);
            row = new HashMap<String, Object>();
            row.put("name", context.getResources().getString(R.string.weekly)+" "+context.getResources().getString(R.string.expense));
            row.put("account", accountStr);
            row.put("expense", ExpenseUtil.convertToCurrencyWithMinus(totalExpense/totalweek));
            myAverageData.add(row);

            // Months use the same rule with 12. For example, 100 days gives 12·100/365 ≈ 3.29,
            // plus 0.5 is 3.79, rounded up to 4 months.
            long totalmonth = totalday < 365 ? (long)Math.ceil(12.0*totalday/365.0 + 0.5) : 12;
            row = new HashMap<String, Object>();
            row.put("name", context.getResources().getString(R.string.monthly)+" "+context.getResources().getString(R.string.income));
            row.put("account", accountStr);
            row.put("income", ExpenseUtil.convertToCurrencyWithMinus(totalIncome/totalmonth));
            myAverageData.add(row);
            row = new HashMap<String, Object>();
            row.put("name", context.getResources().getString(R.string.monthly)+" "+context.getResources().getString(R.string.expense));
            row.put("account", accountStr);
            row.put("expense", ExpenseUtil.convertToCurrencyWithMinus(totalExpense/totalmonth));
            myAverageData.add(row);
        }

        // The flag decides whether each amount goes under "income" or "expense", which sets its
        // color in the rendered table.
        getMyData(categoryTotalExpense, false, myCategoryData, accountStr);
        getMyData(categoryTotalIncome, true, myIncomeCategoryData, accountStr);
        getMyData(payeeTotalExpense, false, myPayeeData, accountStr);
        getMyData(payerTotalIncome, true, myPayerData, accountStr);
        getMyData(paymentMethodTotalExpense, false, myPaymentMethodData, accountStr);
        getMyData(statusTotalExpense, false, myStatusData, accountStr);

        // The sorted lists replace the fields themselves, so getSummaryHtml reads the sorted
        // versions.
        myCategoryData = ExpenseUtil2.sortMyData(myCategoryData, false, "name");
        myIncomeCategoryData = ExpenseUtil2.sortMyData(myIncomeCategoryData, true, "name");
        myPayeeData = ExpenseUtil2.sortMyData(myPayeeData, false, "name");
        myPayerData = ExpenseUtil2.sortMyData(myPayerData, true, "name");
        myPaymentMethodData = ExpenseUtil2.sortMyData(myPaymentMethodData, false, "name");
        myStatusData = ExpenseUtil2.sortMyData(myStatusData, false, "name");

        // The cursor is closed before the adapter; save reopens the adapter when it finds it
        // closed.
        if (expenseCursor != null) {
            expenseCursor.close();
        }
		
        myDbAdapter.close();
		
    }

    /**
     * Places the total and average tables side by side using AndroidWebServerUtil.getHtml, then
     * appends six grouped tables with this class's getHtml. Those six calls also refill chartData
     * for the labels whose names match, so this must run before chartData is read.
     */
    private String getSummaryHtml (Context context) {
    	StringBuffer result = new StringBuffer("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=60%>");
        result.append("<tr><td width=50%>");
        result = AndroidWebServerUtil.getHtml(context, result, myTotalData, context.getResources().getString(R.string.total));
        result.append("</td><td width=50% valign=top>");
        result = AndroidWebServerUtil.getHtml(context, result, myAverageData, context.getResources().getString(R.string.average));
        result.append("</td></tr></table>");
        result = getHtml(context, result, myCategoryData, context.getResources().getString(R.string.category));
        result = getHtml(context, result, myIncomeCategoryData, context.getResources().getString(R.string.income_category));
        result = getHtml(context, result, myPayeeData, context.getResources().getString(R.string.payee));
        result = getHtml(context, result, myPayerData, context.getResources().getString(R.string.payer));
        result = getHtml(context, result, myPaymentMethodData, context.getResources().getString(R.string.payment_method));
        result = getHtml(context, result, myStatusData, context.getResources().getString(R.string.status));

        return result.toString();
    }
    
    /**
     * Appends a two-column block. The left column is a name/amount table of the rows in data; the
     * right column holds an empty div, with catName as its id, for a chart, except for the total
     * and average tables. It also collects the row names and chart values for chartData.
     */
    private StringBuffer getHtml(Context context, StringBuffer sb, List<Map<String, Object>> data, String catName) {
    	ArrayList<String> dataArr = new ArrayList<String>();
    	ArrayList<String> categoryArr = new ArrayList<String>();
    	
        sb.append("<table cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%><tr>");
        sb.append("<td width=30% valign=top>");
        sb.append("<table bgcolor=#F0F0F0 cellpadding=5 cellspacing=5 style=border-collapse: collapse width=100%><tr>");
        sb = ExpenseCustomActivities.createColumn(sb, true, catName.toUpperCase(), 0, "20%", "BLACK", "left");
        sb = ExpenseCustomActivities.createColumn(sb, true, context.getResources().getString(R.string.amount).toUpperCase(), 0, "20%", "BLACK", "right");
        sb.append("</tr></table>");
        sb.append("<table cellpadding=3 cellspacing=3 style=border-collapse: collapse width=100%>");
      
        for(int i = 0; i < data.size(); i++){
        	Map<String, Object> m = data.get(i);
        	// i/2*2 equals i only for even i, so rows alternate between the two background colors.
        	sb.append("<tr bgcolor="+(i/2*2 == i ? "#FCF6CF" : "#FFFFFF")+" align=center>");
            String amountStr = (String)m.get("expense");
            // Double quotes in names become spaces before the name is used in the table and the
            // chart name list.
            String name = ((String)m.get("name")).replaceAll("\"", " ");
            categoryArr.add(name);
            String color = "#FF0000";
            // Rows with no expense amount show the income amount in green; expense amounts stay
            // red.
            if (amountStr == null || "".equals(amountStr)) {
            	amountStr = (String)m.get("income");
            	color = "#088A08";
            }
            
            // Commas are stripped, so "1,234.00" becomes "1234.00". Only an amount with "|" after
            // its first character adds a value to dataArr: the trimmed text before the "|". So
            // dataArr can be shorter than categoryArr, which gets every name.
            amountStr = amountStr.replaceAll(",", "");
            if(amountStr.indexOf("|") > 0) {
            	String otherCurrencyStr = amountStr.substring(0, amountStr.indexOf("|"));
            	dataArr.add(otherCurrencyStr.trim());
            	amountStr = ExpenseUtil.convertToCurrencyWithMinus(otherCurrencyStr) + " " + amountStr.substring(amountStr.indexOf("|"));
            }
           
            sb = ExpenseCustomActivities.createColumn(sb, false, name, 0, "20%", "BLACK", "left");
            sb = ExpenseCustomActivities.createColumn(sb, false, amountStr, 0, "20%", color, "right");

            sb.append("</tr>");
          	
        }
      
        sb.append("</table>");
        sb.append("</td>");
        sb.append("<td width=70% valign=top>");
        
        // The chart placeholder div is left out for the total and average tables; only a
        // non-breaking space fills that cell.
        if(!context.getResources().getString(R.string.total).equals(catName) && !context.getResources().getString(R.string.average).equals(catName)) {
        	sb.append("<div id=\""+catName+"\" style=width: 100%; height: 300px;></div>");
        }
        else {
        	sb.append("&nbsp;");
        }
        sb.append("</td>");
        sb.append("</tr>");
        sb.append("</table>");
        
        // The catName passed in decides which pair of chartData entries gets this table's names
        // and values; the entry names match the placeholders getSummaryPage replaces.
        if(context.getResources().getString(R.string.category).equals(catName)) {
        	this.chartData.put("categoryListStr", Util.listToString(categoryArr, ","));
        	this.chartData.put("categoryAmountListStr", Util.listToString(dataArr, ","));
        }
        if(context.getResources().getString(R.string.income_category).equals(catName)) {
        	this.chartData.put("incomeCategoryListStr", Util.listToString(categoryArr, ","));
        	this.chartData.put("incomeCategoryAmountListStr", Util.listToString(dataArr, ","));
        }
        if(context.getResources().getString(R.string.payee).equals(catName)) {
        	this.chartData.put("payeeListStr", Util.listToString(categoryArr, ","));
        	this.chartData.put("payeeAmountListStr", Util.listToString(dataArr, ","));
        }
        if(context.getResources().getString(R.string.payer).equals(catName)) {
        	this.chartData.put("payerListStr", Util.listToString(categoryArr, ","));
        	this.chartData.put("payerAmountListStr", Util.listToString(dataArr, ","));
        }
        if(context.getResources().getString(R.string.payment_method).equals(catName)) {
        	this.chartData.put("paymentMethodListStr", Util.listToString(categoryArr, ","));
        	this.chartData.put("paymentMethodAmountListStr", Util.listToString(dataArr, ","));
        }
        if(context.getResources().getString(R.string.status).equals(catName)) {
        	this.chartData.put("statusListStr", Util.listToString(categoryArr, ","));
        	this.chartData.put("statusAmountListStr", Util.listToString(dataArr, ","));
        }
        
        return sb;
    }
    
    /**
     * Turns each label-to-total entry into one row map, formatting the total with
     * convertToCurrency. HashMap iteration order is not defined, so callers sort the list
     * afterwards.
     */
    public static void getMyData(Map<String, String> data, boolean forIncome, 
			List<Map<String, Object>> myData, String accountStr) {
		for (Map.Entry<String, String> entry : data.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", key);
			item.put("account", accountStr);
			if(forIncome){
				item.put("income", ExpenseUtil.convertToCurrency(value));
			}
			else {
				item.put("expense", ExpenseUtil.convertToCurrency(value));
			}
			myData.add(item);
		}
    }
	
	/**
	 * Reverses the given list in place and rewrites each entry's dates to yyyy-MM-dd, so the
	 * caller's list is changed too. Returns the ranges as "from - to" joined with commas, or ""
	 * for an empty list.
	 */
	public static String getDateStr(ArrayList<HashMap<String, String>> weekList) {
		Collections.reverse(weekList);
		String result = "";
		for(int i = 0; i < weekList.size(); i++) {
			HashMap<String, String> range = weekList.get(i);
			range.put("fromDate", Util.convertDateFormat(range.get("fromDate"), ExpenseManager.dateFormat, "yyyy-MM-dd"));
			range.put("toDate", Util.convertDateFormat(range.get("toDate"), ExpenseManager.dateFormat, "yyyy-MM-dd"));
			String str = range.get("fromDate")+" - "+range.get("toDate");
			if("".equals(result)) {
				result = str;
			}
			else {
				result += ","+str;
			}
		}
		return result;
	}

	/**
	 * Reads an asset file whole into a String: the buffer is sized from available() and filled by
	 * a single read, then decoded with the platform's default charset. Any exception is printed
	 * and "" is returned.
	 */
	public static String getPage(Context context, String pageStr) {
		String msg="";
        try {
            InputStream is = context.getAssets().open(pageStr);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            msg = new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return msg;
	}

	/**
	 * Loads status.html and puts msg in place of its "status_str" placeholder; a missing template
	 * yields "".
	 */
	public static String getStatusPage(Context context, String msg) {
		String status = getPage(context, "status.html");
	    status = status.replace("status_str", msg);
	    return status;
    }
	
	/**
	 * Streams tmp.csv from the external cache directory as a download named after the current
	 * time, using a 12-hour "hh" pattern. If the file cannot be opened, the stream stays null and
	 * the length stays -1.
	 */
	public static Response downloadActivities (Context context, ExpenseDbAdapter myDbAdapter, Map<String, String> parms){   
    	FileInputStream ifs = null;
    	long downloadLength = -1;
    	try {
    		File downloadFile = new File(context.getExternalCacheDir().getPath()+"/tmp.csv");
        	ifs = new FileInputStream(downloadFile);
        	downloadLength = downloadFile.length();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	String headValue = Util.getCurrentTime("yyyy-MM-dd-hh-mm-ss") + ".csv";
    	Response response = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, ifs, downloadLength);
    	response.addHeader("Content-Disposition", "attachment; filename=\"" + headValue + "\"");
    	return response;
	}
}
