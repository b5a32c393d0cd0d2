/*
 * Shows the one-time budgets, stored with frequency '4', in a list. Each row has its spending
 * against the budget. retrieveBudget loads the rows and marks each as active or expired by the end
 * date in its property field. onetimeUpdate then builds one SQL filter per budget and sums the
 * matching expenses. Both feed fillOneTimeTab, which builds the list. Tapping a row or using its
 * context menu opens the edit, view or delete screens. Each returned activity result or confirmed
 * delete reloads the tab, so the list, spent amounts and filters stay aligned by index.
 */
package com.garvador;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpenseBudgetOnetimeFragment extends Fragment {

	private List<String> myExpenseData = new ArrayList<String>();
	private List<Map<String, String>> myBudgetData;
	private List<String> whereClauseList = new ArrayList<String>();
	private static final int ACTIVITY_EDIT = 0;
	private ExpenseDbAdapter mDbAdapter;
	private String account = "Personal Expense";

	ExpenseBudgetListAdapter mAdapter;
	View view;
	ListView onetimeList;
	int mNum;

	/**
	 * The number goes into the argument bundle, not a field, so onCreate can read it back after
	 * the system recreates the fragment.
	 */
	static ExpenseBudgetOnetimeFragment newInstance(int num) {
		ExpenseBudgetOnetimeFragment f = new ExpenseBudgetOnetimeFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Puts a fixed key and value into the bundle, so the saved state always holds at least one
		// entry.
		savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to 1 when the fragment was built without arguments.
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;
	}

	/**
	 * The Fragment's UI is a list view of the one-time budgets.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.listview_bottom_margin, container,
				false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is made here and not in onCreate because it needs the activity as its
		// context.
		mDbAdapter = new ExpenseDbAdapter(getActivity());

		fillOneTimeTab();

	}

	/**
	 * Reads every budget with frequency '4' into maps keyed as the list adapter and edit() expect.
	 * Rows come ordered by account, category and subcategory. Active budgets are inserted at index
	 * 0, which reverses their query order, so they end up ahead of expired ones. Expired budgets
	 * are appended in query order. Any exception ends the loop, and the items collected so far are
	 * returned. The cursor and the database are closed either way.
	 */
	public static ArrayList<Map<String, String>> retrieveBudget(
			ExpenseDbAdapter mDbAdapter2) {

		ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();
		Cursor people = null;
		int descIndex;
		int accountIndex;
		int amountIndex;
		int categoryIndex;
		int subcategoryIndex;
		int periodIndex;
		int rowIdIndex;
		int alertIndex;
		int propertyIndex;
		int property2Index;
		int property3Index;
		try {

			// Opens the database only when it is closed; it is closed again before returning.
			if (!mDbAdapter2.isDbOpen())
				mDbAdapter2.open();
			people = mDbAdapter2.fetchBudgetExpense("frequency='4'",
					"account ASC, category ASC, subcategory ASC");

			if (people != null && people.moveToFirst()) {
				rowIdIndex = people.getColumnIndex("_id");
				accountIndex = people
						.getColumnIndex("account");
				amountIndex = people.getColumnIndex("amount");
				categoryIndex = people
						.getColumnIndex("category");
				subcategoryIndex = people
						.getColumnIndex("subcategory");
				alertIndex = people.getColumnIndex("alert");
				descIndex = people
						.getColumnIndex("description");
				periodIndex = people
						.getColumnIndex("frequency");
				propertyIndex = people
						.getColumnIndex("property");
				property2Index = people
						.getColumnIndex("property2");
				property3Index = people
						.getColumnIndex("property3");

				do {

					String rowId = people.getLong(rowIdIndex) + "";
					String account = people.getString(accountIndex);
					String amount = people.getString(amountIndex);
					String category = people.getString(categoryIndex);
					String subcategory = people.getString(subcategoryIndex);
					String desc = people.getString(descIndex);
					String period = people.getString(periodIndex);
					String property = people.getString(propertyIndex);
					String property2 = people.getString(property2Index);
					String property3 = people.getString(property3Index);
					String alert = people.getString(alertIndex);

					Map<String, String> data;
					data = new HashMap<String, String>();
					data.put("rowId", rowId);
					data.put("account", account);
					data.put("category", category);
					data.put("subcategory", subcategory);
					data.put("period", period);
					data.put("amount", amount);
					// amount is kept a second time as originalAmount, and edit() passes that copy
					// to the edit screen.
					data.put("originalAmount", amount);
					data.put("alert", alert);
					data.put("description", desc);
					data.put("property", property);
					data.put("property2", property2);
					data.put("property3", property3);

					// property holds start and end dates in yyyy-MM-dd form separated by ';'. Rows
					// with an empty property or no end date are never added to the list.
					if (property != null && !"".equals(property)) {
						String[] arrProperty = property.split(";");
						if (arrProperty.length > 1 && !"".equals(arrProperty[1])) {

							SimpleDateFormat sd1 = new SimpleDateFormat(
									"yyyy-MM-dd");
							Date dt1 = sd1.parse(arrProperty[1]);

							Date curDate = new Date();
							Calendar c = Calendar.getInstance();
							// Compares against this moment minus one day. The end date parses to
							// midnight, so a budget stays active through its whole end day and is
							// marked expired from the next midnight on.
							c.add(Calendar.DAY_OF_YEAR, -1);

							if (c.getTime().after(dt1)) {
								data.put("expired", "expired");
								items.add(data);
							} else {
								data.put("expired", "");

								// daysLeft is counted from now and is only set for active budgets.
								String days = Util.dayDiff(curDate, dt1);
								data.put("daysLeft", days);
								items.add(0, data);
							}

						}
					}


				} while (people.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (people != null)
			people.close();
		mDbAdapter2.close();
		return items;
	}

	private void fillOneTimeTab() {

		myBudgetData = retrieveBudget(mDbAdapter);

		// The header is inflated on every refill but attached only on the first. Later copies, and
		// their theme colour, are never shown.
		onetimeList = (ListView) view.findViewById(R.id.listview);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View header = inflater.inflate(
				R.layout.budget_list_header, null);
		SharedPreferences titlePref = getActivity()
				.getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
		// only add the header once
		if (onetimeList.getHeaderViewsCount() == 0)
			onetimeList.addHeaderView(header);
		int bgNum = titlePref.getInt("THEME_COLOR", 0);

		// Theme numbers 1 and anything above 3 give the header a dark translucent background;
		// other values keep the layout default.
		if (bgNum == 1 || bgNum > 3)
			header.setBackgroundColor(0x99222222);

		onetimeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				// The header counts as position 0 and was added with no data, so tapping it passes
				// null and edit() opens a blank add screen.
				Map<?, ?> item = (Map<?, ?>) parent.getItemAtPosition(position);
				edit(item);

			}
		});

		// compute the spent amount and where clause for each budget
		whereClauseList.clear();
		myExpenseData.clear();
		onetimeUpdate(mDbAdapter, myBudgetData, whereClauseList, myExpenseData);

		mAdapter = new ExpenseBudgetListAdapter(getActivity(),
				R.layout.budget_list_row, myBudgetData, myExpenseData);

		onetimeList.setAdapter(mAdapter);

		registerForContextMenu(onetimeList);

	}

	/**
	 * For each budget, in order, builds a WHERE clause and appends the budget's spent amount to
	 * inputAllRetrieveExpList. The clause is also appended to inputWhereClauseList when that list
	 * is not null. An exception stops the loop, leaving both lists shorter than the budget list.
	 */
	public static void onetimeUpdate(ExpenseDbAdapter mDbAdapter2,
			List<Map<String, String>> myBudgetData2,
			List<String> inputWhereClauseList,
			List<String> inputAllRetrieveExpList) {

		try {
			String balance;
			for (int i = 0; i < myBudgetData2.size(); i++) {

				String account2 = null;
				String category2 = null;
				String subcategory2 = null;
				String whereClause2 = null;

				Map<String, String> m = myBudgetData2.get(i);
				account2 = m.get("account");

				// Income is excluded by default. An empty, null or "All" account adds no account
				// filter of its own here.
				if (account2 == null || "".equals(account2)
						|| "All".equalsIgnoreCase(account2))
					whereClause2 = "category"
							+ "!='Income'";
				else {
					whereClause2 = "category"
							+ "!='Income' and "
							+ "account"
							+ " in ("
							+ ExpenseUtil2.processStr(account2) + ")";

				}

				// "All" limits the account to the names in ExpenseManager.myAccountNames rather
				// than leaving it open.
				if ("All".equalsIgnoreCase(account2)) {

					whereClause2 = whereClause2
							+ " and "
							+ "account"
							+ " in ("
							+ ExpenseUtil2.processStr(ExpenseManager.myAccountNames)
							+ ")";
				}

				String property2 = m.get("property");
				if (property2 != null && !"".equals(property2)) {

					String[] arrProperty = property2.split(";");

					// Both start and end dates must be present. A property with no ';' has no
					// second part and throws here, which ends the loop.
					if (!"".equals(arrProperty[0]) && !"".equals(arrProperty[1])) {
						String fromDate = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd",
								ExpenseManager.dateFormat, arrProperty[0]);
						String toDate = ExpenseUtil.ConvertDateFormats("yyyy-MM-dd",
								ExpenseManager.dateFormat, arrProperty[1]);
						whereClause2 = whereClause2 + " and "
								+ "expensed" + ">="
								+ ExpenseUtil2.getStartDate(fromDate) + " AND "
								+ "expensed" + "<="
								+ ExpenseUtil2.getEndDate(toDate);
					}
				}

				category2 = m.get("category");
				if (category2 != null && !"".equals(category2)) {

					// "All-1" means every category except account transfers, while "All" adds no
					// category filter.
					if ("All-1".equalsIgnoreCase(category2))
						whereClause2 = whereClause2 + " and "
								+ "category"
								+ "!='Account Transfer'";

					if (!"All".equalsIgnoreCase(category2)
							&& !"All-1".equalsIgnoreCase(category2))
						whereClause2 = whereClause2 + " and "
								+ "category"
								+ " in ("
								+ ExpenseUtil2.processStr(category2.trim()) + ")";

				}
				subcategory2 = m.get("subcategory");
				if (subcategory2 != null && !"".equals(subcategory2)) {

					if (!"All".equalsIgnoreCase(subcategory2))
						whereClause2 = whereClause2 + " and "
								+ "subcategory"
								+ " in ("
								+ ExpenseUtil2.processStr(subcategory2.trim()) + ")";

				}


				property2 = m.get("property2");
				if (property2 != null && !"".equals(property2)) {
					whereClause2 = whereClause2 + " and "
							+ "payment_method" + " in ("
							+ ExpenseUtil2.processStr(property2.trim()) + ")";
				}

				String income = "Income";
				// Splitting with limit -1 gives more than two parts only when "Income" occurs at
				// least twice. That happens when the chosen categories include Income, and then
				// the exclusion becomes category!='' so income rows are counted.
				if (whereClause2.split(income, -1).length > 2) {
					whereClause2 = whereClause2.replace(
							"category" + "!='Income'",
							"category" + "!=''");
				}

				property2 = m.get("property3");
				if (property2 != null && !"".equals(property2)) {
					// Every "Income" text in the clause is removed before the tag filter is added.
					// This also turns the category!='Income' exclusion into category!=''.
					whereClause2 = whereClause2.replace(income, "") + " and  ("
							+ ExpenseUtil2.processLikeStr("expense_tag", property2) + ")";

				}

				// Currency rates are passed only when the account string names more than one
				// account, so mixed currencies can be converted.
				balance = ExpenseUtil2.retrieveBalance(mDbAdapter2,
						whereClause2, ExpenseUtil2
								.isMultipleAccounts(account2) ? ExpenseManager.allRetrieveCurrencyRate
								: null);

				// Flips the sign so spending shows as positive. For example, "-120.50" becomes
				// "120.50" and "30" becomes "-30", while a zero balance stays unchanged.
				if (balance.startsWith("-"))
					balance = balance.replace("-", "");
				else
					balance = Util.convertStrToDouble(balance) == 0 ? balance
							: "-" + balance;

				inputAllRetrieveExpList.add(balance);
				if (inputWhereClauseList != null)
					inputWhereClauseList.add(whereClause2);
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// re-fill tab, update balance
		fillOneTimeTab();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The header row reports a negative id, so it gets no menu.
		if (info.id < 0) {
			return;
		}

		menu.setHeaderTitle(R.string.budget);
		menu.add(0, 10, 0, R.string.view_transactions);
		menu.add(0, 11, 0, R.string.edit);
		menu.add(0, 12, 0, R.string.delete);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Context selections go to every fragment in the activity, so a hidden tab returns false
		// and leaves the item to the visible one.
		if (!this.getUserVisibleHint())
			return false;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Takes the adapter id as the index into myBudgetData and whereClauseList, so it relies on
		// the adapter giving each row its position as id.
		Map<?, ?> item1 = (Map<?, ?>) myBudgetData.get((int) info.id);

		if (item.getItemId() == 10) {

			String category = (String) item1.get("category");
			String subcategory = (String) item1.get("subcategory");
			// Reuses the filter onetimeUpdate built, so the transaction list matches the spent
			// amount shown.
			String whereClause = whereClauseList.get((int) info.id);

			Bundle bundle = new Bundle();
			Intent intent = new Intent(getActivity(),
					ExpenseAccountExpandableList.class);
			bundle.putString("title",
					((String) item1.get("account")) + ":" + category + ":"
							+ subcategory);
			bundle.putString("account",
					(String) item1.get("account"));
			bundle.putString("whereClause", whereClause);

			intent.putExtras(bundle);
			startActivityForResult(intent, ACTIVITY_EDIT);

		}
		if (item.getItemId() == 11) {
			edit(item1);
		}

		if (item.getItemId() == 12) {

			delete(item1);

		}

		// Returns false even after handling the item.
		return false;
	}

	/**
	 * A null item opens the add screen empty. Otherwise every stored field is passed along, with
	 * isNew false and period 4 so the budget is saved back as one-time.
	 */
	private void edit(Map<?, ?> item) {

		if (item == null) {
			Intent i = new Intent(getActivity(), ExpenseBudgetAdd.class);
			startActivityForResult(i, ACTIVITY_EDIT);
		} else {

			Bundle bundle = new Bundle();
			Intent intent = new Intent(getActivity(), ExpenseBudgetAdd.class);
			bundle.putString("rowId",
					Util.strUtil(item.get("rowId")));
			bundle.putString("category",
					Util.strUtil(item.get("category")));
			bundle.putString("account",
					Util.strUtil(item.get("account")));
			bundle.putString("amount",
					Util.strUtil(item.get("originalAmount")));
			bundle.putString("alertAmount", Util.strUtil(item.get("alert")));
			bundle.putString("subcategory",
					Util.strUtil(item.get("subcategory")));
			bundle.putString("property",
					Util.strUtil(item.get("property")));
			bundle.putString("property2",
					Util.strUtil(item.get("property2")));
			bundle.putString("property3",
					Util.strUtil(item.get("property3")));

			bundle.putString("description",
					Util.strUtil(item.get("description")));
			bundle.putBoolean("isNew", false);
			bundle.putInt("period", 4);
			intent.putExtras(bundle);
			startActivityForResult(intent, ACTIVITY_EDIT);

		}
	}

	private void delete(final Map<?, ?> item) {
		// delete option
		String rowIdStr = (String) item.get("rowId");
		if (rowIdStr != null && !"".equals(rowIdStr)) {

			// rowId is parsed once, before the dialog, and captured for the OK handler; a
			// non-numeric id throws here.
			final int rowId = Integer.valueOf(rowIdStr);
			Resources r = getActivity().getResources();

			DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					// The database may have been closed by retrieveBudget, so it is reopened
					// before deleting.
					if (!mDbAdapter.isDbOpen())
						mDbAdapter.open();
					boolean result = mDbAdapter.delete(
							"expense_budget", rowId);
					if (result) {
						// The sync flag is updated only after a successful delete.
						ExpenseUtil2.updateSyncFlag(getActivity(), result);

						Toast.makeText(
								getActivity(),
								getResources().getString(
										R.string.delete_success_msg),
								Toast.LENGTH_LONG).show();

					} else {

						Toast.makeText(
								getActivity(),
								getResources().getString(
										R.string.alert_delete_fail_msg),
								Toast.LENGTH_LONG).show();
					}
					// Reloads whether or not the delete succeeded.
					fillOneTimeTab();
				}
			};

			String message = r.getString(R.string.delete_record_msg);

			// Cancel has no listener, so it only closes the dialog.
			Util.createFileOpenDialog(getActivity(), null,
					r.getString(R.string.delete_confirmation),
					android.R.drawable.ic_dialog_alert, message,
					r.getString(R.string.ok), onOkListener,
					r.getString(R.string.cancel), null).show();
		}
	}

}
