package com.garvador;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Exports the transactions of a where clause as CSV and imports CSV files. The CSV format, the same
 * wherever the app writes or reads one: a header line of CSV_COLUMNS, then one line per
 * expense_report row; the delimiter is expense_preference csv_delimiter ("," or ";"); fields are
 * quoted as RFC 4180 says; Date is yyyy-MM-dd and Time HH:mm.
 */
public class ExpenseExport extends AppCompatActivity {
	public static final String[] CSV_COLUMNS = {"Account", "Date", "Time", "Amount", "Category", "Subcategory",
			"Payment Method", "Description", "Reference", "Payee/Payer", "Status", "Receipt", "Tag", "Tax", "Quantity",
			"Property3", "Property5", "Id"};

	private Context myApp = this;
	private String account, whereClause;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtil2.setThemeActionBar1(this, true);
		setContentView(R.layout.expense_export);
		ExpenseUtil2.setupInsets(this);
		setTitle(R.string.export_import);

		account = getIntent().getStringExtra("account");
		whereClause = Util.utlStr(getIntent().getStringExtra("whereClause"));

		Button exportButton = (Button) findViewById(R.id.exportButton);
		exportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String csv = ExpenseAccountActivities.retrieveAccountActivities(new ExpenseDbAdapter(myApp), whereClause,
						new ArrayList<Object>(), true, "expensed ASC");
				String fileName = Util.getCurrentTime("yyyy-MM-dd") + "_" + account + ".csv";
				Util.sendEmail(myApp, getString(R.string.app_name) + ":" + fileName, getString(R.string.export_csv), csv, fileName);
			}
		});

		Button importButton = (Button) findViewById(R.id.importButton);
		importButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String dirPath = getExternalCacheDir().getPath();
				final String[] files = fileList(dirPath, ".csv");
				Arrays.sort(files);
				new AlertDialog.Builder(myApp)
					.setTitle(R.string.please_select)
					.setItems(files, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							boolean imported = importFromFile(myApp, dirPath + "/" + files[which], null);
							Toast.makeText(myApp, imported ? R.string.import_success : R.string.import_fail, Toast.LENGTH_LONG).show();
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** One CSV line, ending in a line break, of values joined by delimiter and quoted where needed. */
	static String csvLine(String[] values, String delimiter) {
		StringBuilder line = new StringBuilder();
		for(int i=0; i<values.length; i++) {
			String value = Util.utlStr(values[i]);
			if(i > 0) line.append(delimiter);
			if(value.contains(delimiter) || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
				value = "\"" + value.replace("\"", "\"\"") + "\"";
			}
			line.append(value);
		}
		return line.append("\r\n").toString();
	}

	/** Splits CSV text into records of fields, following RFC 4180 quoting. */
	private static List<List<String>> parseCsv(String text, char delimiter) {
		List<List<String>> records = new ArrayList<List<String>>();
		List<String> record = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for(int i=0; i<text.length(); i++) {
			char ch = text.charAt(i);
			if(quoted) {
				if(ch != '"') field.append(ch);
				else if(i+1 < text.length() && text.charAt(i+1) == '"') field.append(text.charAt(++i));
				else quoted = false;
			} else if(ch == '"') {
				quoted = true;
			} else if(ch == delimiter) {
				record.add(field.toString());
				field.setLength(0);
			} else if(ch == '\n' || ch == '\r') {
				if(ch == '\r' && i+1 < text.length() && text.charAt(i+1) == '\n') i++;
				record.add(field.toString());
				field.setLength(0);
				records.add(record);
				record = new ArrayList<String>();
			} else {
				field.append(ch);
			}
		}
		if(field.length() > 0 || !record.isEmpty()) {
			record.add(field.toString());
			records.add(record);
		}
		return records;
	}

	/** Writes content (null as "") to dirPath/fileName in UTF-8, making the folder; false on failure. */
	public static boolean saveToFile(String dirPath, String fileName, String content) {
		try {
			File dir = new File(dirPath);
			dir.mkdirs();
			Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName)), StandardCharsets.UTF_8);
			writer.write(Util.utlStr(content));
			writer.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Adds the rows of a CSV file in the export format to expense_report, mapping columns by their
	 * header names. A non-null account replaces the account of every row. Accounts not yet in
	 * MY_ACCOUNT_NAMES are added to it. A row keeps its Id where that _id is free, and a debt payment
	 * (Property3 $Debt) whose Tag is the Id of another imported row gets that row's new _id. Returns false,
	 * adding nothing, when the file cannot be read, the header lacks Account, Date or Amount, or a
	 * date cannot be read.
	 */
	public static boolean importFromFile(Context context, String filePath, String account) {
		List<List<String>> records;
		try {
			String text = new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8);
			if(text.startsWith("\uFEFF")) text = text.substring(1);
			String headerLine = text.split("[\r\n]", 2)[0];
			records = parseCsv(text, headerLine.contains(";") && !headerLine.contains(",") ? ';' : ',');
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if(records.isEmpty()) return false;

		List<String> header = records.get(0);
		int[] index = new int[CSV_COLUMNS.length];
		for(int i=0; i<CSV_COLUMNS.length; i++) index[i] = header.indexOf(CSV_COLUMNS[i]);
		if(index[0] == -1 || index[1] == -1 || index[3] == -1) return false;

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		dateFormat.setLenient(false);
		List<String[]> rows = new ArrayList<String[]>();
		List<Long> dates = new ArrayList<Long>();
		for(List<String> record : records.subList(1, records.size())) {
			if(record.size() == 1 && "".equals(record.get(0))) continue;
			String[] row = new String[CSV_COLUMNS.length];
			for(int i=0; i<row.length; i++) row[i] = index[i] != -1 && index[i] < record.size() ? record.get(index[i]).trim() : "";
			if(account != null) row[0] = account;
			try {
				dates.add(dateFormat.parse(row[1] + " " + ("".equals(row[2]) ? "00:00" : row[2])).getTime());
			} catch (Exception e) {
				return false;
			}
			rows.add(row);
		}

		ExpenseDbAdapter db = new ExpenseDbAdapter(context);
		db.open();
		List<String> accountNames = Util.strToList(ExpenseUtil2.getValue(context, db, "MY_ACCOUNT_NAMES", "Personal Expense"));
		boolean newAccount = false;
		long modified = System.currentTimeMillis();
		Map<String, Long> ids = new HashMap<String, Long>();
		for(int i=0; i<rows.size(); i++) {
			String[] row = rows.get(i);
			ContentValues values = db.getContentValues(row[0], row[3], row[4], row[5], row[6], row[7],
					row[8], row[9], row[10], row[11], row[12], row[13], row[15], row[14], row[16], dates.get(i), modified);
			values.put("_id", row[17]);
			long id = "".equals(row[17]) ? -1 : db.insert("expense_report", values);
			values.remove("_id");
			if(id == -1) id = db.insert("expense_report", values);
			ids.put(row[17], id);
			if(!"".equals(row[0]) && !accountNames.contains(row[0])) {
				accountNames.add(row[0]);
				newAccount = true;
			}
		}
		for(String[] row : rows) {
			if("".equals(row[17]) || !"$Debt".equals(row[15]) || "".equals(row[12]) || !ids.containsKey(row[12]) || ("" + ids.get(row[12])).equals(row[12])) continue;
			ContentValues values = new ContentValues();
			values.put("expense_tag", "" + ids.get(row[12]));
			db.update("expense_report", ids.get(row[17]), values);
		}
		if(newAccount) ExpenseUtil2.saveRecord(context, db, "expense_preference", "MY_ACCOUNT_NAMES", Util.listToString(accountNames, ","));
		db.close();
		ExpenseUtil2.updateSyncFlag(context, true);
		return true;
	}

	/** The names of the files in dirPath that end with ext (any case); empty when there are none. */
	public static String[] fileList(String dirPath, final String ext) {
		List<String> names = new ArrayList<String>();
		File[] files = new File(dirPath).listFiles();
		if(files != null) {
			for(File file : files) {
				if(file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(ext.toLowerCase(Locale.US))) names.add(file.getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}
}
