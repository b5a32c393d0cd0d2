package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvador.itemtouchhelper.ItemTouchHelperAdapter;
import com.garvador.itemtouchhelper.ItemTouchHelperViewHolder;
import com.garvador.itemtouchhelper.OnStartDragListener;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The search report: runs a keyword search over the transactions of the accounts it is given,
 * saves it by name (expense_preference search_saved_<name>, names listed in SAVED_SEARCH_NAMES) and
 * lists the saved searches, which can be dragged into order. Also holds static helpers for where
 * clauses, saved maps and HTML reports.
 */
public class ExpenseCustomActivities extends AppCompatActivity implements OnStartDragListener {
	private Context myApp = this;
	private ExpenseDbAdapter mDbAdapter;
	private String account, selectedSavedSearch;
	private EditText mSearchName, mKeyword;
	private CheckBox mTaxTransactionOnly;
	private RecyclerView mSavedList;
	private ItemTouchHelper mItemTouchHelper;
	private ArrayList<String> savedSearchNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtil2.setThemeActionBar1(this, true);
		setContentView(R.layout.expense_custom_activities);
		ExpenseUtil2.setupInsets(this);
		setTitle(R.string.search_report);

		mDbAdapter = new ExpenseDbAdapter(this);
		account = getIntent().getStringExtra("account");
		selectedSavedSearch = getIntent().getStringExtra("selectedSavedSearch");

		mSearchName = (EditText) findViewById(R.id.searchName);
		mKeyword = (EditText) findViewById(R.id.keyword);
		mTaxTransactionOnly = (CheckBox) findViewById(R.id.taxTransactionOnly);
		if(selectedSavedSearch != null) {
			HashMap<String, String> map = mapStrToMap(ExpenseUtil2.getValue(myApp, mDbAdapter, "search_saved_" + selectedSavedSearch, ""));
			mSearchName.setText(selectedSavedSearch);
			mKeyword.setText(map.get("searchDesc"));
			mTaxTransactionOnly.setChecked(Boolean.parseBoolean(map.get("taxTransactionOnly")));
		}

		Button viewButton = (Button) findViewById(R.id.viewButton);
		viewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(myApp, ExpenseAccountActivities.class);
				Bundle bundle = new Bundle();
				bundle.putString("account", account);
				bundle.putString("whereClause", formulateWhereClause());
				bundle.putString("activityDesc", mKeyword.getText().toString());
				bundle.putBoolean("isTaxOnly", mTaxTransactionOnly.isChecked());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		Button saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSearch();
			}
		});

		mSavedList = (RecyclerView) findViewById(R.id.savedList);
		mSavedList.setLayoutManager(new LinearLayoutManager(this));
		mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
			@Override
			public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
			}

			@Override
			public boolean isLongPressDragEnabled() {
				return false;
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
				return ((ItemTouchHelperAdapter) recyclerView.getAdapter()).onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				((ItemTouchHelperAdapter) mSavedList.getAdapter()).onItemDismiss(viewHolder.getAdapterPosition());
			}

			@Override
			public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
				if(actionState != ItemTouchHelper.ACTION_STATE_IDLE) ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
				super.onSelectedChanged(viewHolder, actionState);
			}

			@Override
			public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				super.clearView(recyclerView, viewHolder);
				((ItemTouchHelperViewHolder) viewHolder).onItemClear();
			}
		});
		mItemTouchHelper.attachToRecyclerView(mSavedList);
		createSavedList();

		Intent result = new Intent();
		result.putExtra("account", account);
		setResult(RESULT_OK, result);
	}

	private void createSavedList() {
		savedSearchNames = Util.strToList(ExpenseUtil2.getValue(myApp, mDbAdapter, "SAVED_SEARCH_NAMES", ""));
		mSavedList.setAdapter(new ExpenseSearchSavedRecyclerAdapter(this, this, savedSearchNames, mDbAdapter));
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		mItemTouchHelper.startDrag(viewHolder);
	}

	/** The keyword matched as ExpenseSearch matches it, within the accounts given ("All" is every account). */
	private String formulateWhereClause() {
		String accounts = account;
		if(accounts == null || "All".equals(accounts)) accounts = ExpenseUtil2.getValue(myApp, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense");
		String whereClause = "account in (" + ExpenseUtil2.processStr(accounts) + ")";
		String keyword = mKeyword.getText().toString().trim();
		if(!"".equals(keyword)) whereClause = "(" + ExpenseSearch.formulateWhereClause(keyword) + ") and " + whereClause;
		return whereClause;
	}

	/**
	 * Saves the search under the name typed; an edited search that is renamed replaces its old name
	 * in the list.
	 */
	private void saveSearch() {
		String name = mSearchName.getText().toString().trim();
		if("".equals(name) || name.contains(",")) {
			Toast.makeText(myApp, R.string.enter_search_name, Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("searchDesc", mKeyword.getText().toString());
		map.put("whereClause", formulateWhereClause());
		map.put("taxTransactionOnly", mTaxTransactionOnly.isChecked() + "");
		ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference", "search_saved_" + name, mapToMapStr(map));

		int index = selectedSavedSearch == null ? -1 : savedSearchNames.indexOf(selectedSavedSearch);
		if(index != -1 && !name.equals(selectedSavedSearch)) {
			ExpenseUtil2.deleteValue(myApp, mDbAdapter, "search_saved_" + selectedSavedSearch);
			savedSearchNames.remove(index);
		}
		if(!savedSearchNames.contains(name)) savedSearchNames.add(index == -1 ? savedSearchNames.size() : index, name);
		ExpenseUtil2.saveRecord(myApp, mDbAdapter, "expense_preference", "SAVED_SEARCH_NAMES", Util.listToString(savedSearchNames, ","));
		// Only an edited search follows its new name; after a new one, another name saves another search.
		if(selectedSavedSearch != null) selectedSavedSearch = name;
		createSavedList();
		Toast.makeText(myApp, R.string.save_success_msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An edited search comes back from another copy of this screen, which took over the
		// adapter's shared list: the list is built again.
		createSavedList();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Appends one HTML table cell: &lt;td width=W align=A&gt;&lt;font size=1 color=C&gt;value&lt;/font&gt;&lt;/td&gt;, the value bold when asked. */
	public static StringBuffer createColumn(StringBuffer html, boolean bold, String value, int column, String width, String color, String align) {
		return Util.createColumn(html, bold, value, column, width, color, align);
	}

	/**
	 * "column LIKE '%a%' or column LIKE '%b%'" for the comma list values; with no value, the rows
	 * whose column is empty.
	 */
	public static String processLikeQuery(String column, String values) {
		StringBuilder query = new StringBuilder();
		for(String value : Util.utlStr(values).split(",")) {
			value = value.trim();
			if("".equals(value)) continue;
			if(query.length() > 0) query.append(" or ");
			query.append(column).append(" LIKE '%").append(value.replace("'", "''")).append("%'");
		}
		if(query.length() == 0) return column + "='' or " + column + " is null";
		return query.toString();
	}

	/** One string holding the map, kept as JSON so any text survives. */
	public static String mapToMapStr(Map<String, String> map) {
		return new JSONObject(map).toString();
	}

	/** The map that mapToMapStr saved; an empty map for "" or unreadable text. */
	public static HashMap<String, String> mapStrToMap(String mapStr) {
		return ExpenseUtil2.strToMap(mapStr);
	}

	/**
	 * The dates, in ExpenseManager.dateFormat, of a range of R.string.date_range: "start,end", or
	 * "start" alone for All (the first transaction date, "" when there is none). Any other index
	 * gives fromDate,toDate.
	 */
	public static String getWhereClause(ExpenseDbAdapter db, int which, String fromDate, String toDate) {
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		if(which <= 2) { // this, last and next month period
			int counter = which == 2 ? 1 : -which;
			start = ExpenseUtil.periodStart(start.getTimeInMillis(), Calendar.MONTH, counter);
			end = ExpenseUtil.periodStart(end.getTimeInMillis(), Calendar.MONTH, counter + 1);
			end.add(Calendar.DAY_OF_MONTH, -1);
		} else if(which == 3) { // year to date
			start.set(Calendar.DAY_OF_YEAR, 1);
		} else if(which <= 7) { // last 7, 30, 60 and 90 days
			start.add(Calendar.DAY_OF_YEAR, -new int[] {7, 30, 60, 90}[which - 4]);
		} else if(which == 8) { // last year
			start.add(Calendar.YEAR, -1);
			start.set(Calendar.MONTH, 0);
			start.set(Calendar.DAY_OF_MONTH, ExpenseManager.firstDayOfMonth);
			end.setTimeInMillis(start.getTimeInMillis());
			end.add(Calendar.YEAR, 1);
			end.add(Calendar.DAY_OF_MONTH, -1);
		} else if(which == 9) { // all
			boolean opened = !db.isDbOpen();
			if(opened) db.open();
			Cursor c = db.fetchColumnFromExpenseTable("expensed", "expensed>0", "expensed ASC");
			String first = c.moveToFirst() ? ExpenseUtil.covertDateLongToStr(c.getLong(0), ExpenseManager.dateFormat) : "";
			c.close();
			if(opened) db.close();
			return first;
		} else {
			return fromDate + "," + toDate;
		}
		return ExpenseUtil.covertDateLongToStr(start.getTimeInMillis(), ExpenseManager.dateFormat) + ","
				+ ExpenseUtil.covertDateLongToStr(end.getTimeInMillis(), ExpenseManager.dateFormat);
	}

	/** Zips the receipt files named (from Constants.SDCARD_RECEIPT) into the external cache folder; false on failure. */
	public static boolean createZipFile(ArrayList<String> fileNames, String zipName, Context context) {
		File zipFile = new File(context.getExternalCacheDir(), zipName);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			byte[] buffer = new byte[8192];
			for(String fileName : fileNames) {
				zip.putNextEntry(new ZipEntry(fileName));
				try (InputStream in = new FileInputStream(Constants.SDCARD_RECEIPT + fileName)) {
					for(int n; (n = in.read(buffer)) > 0; ) zip.write(buffer, 0, n);
				}
				zip.closeEntry();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			zipFile.delete();
			return false;
		}
	}
}
