/*
 * Loads the one-time savings from expense_budget and works out, for each one, the amount saved
 * within its date range and whether it has expired, then shows them through
 * ExpenseBudgetListAdapter under a header row. Alongside the rows it keeps whereClauses, one
 * filter per saving, which the view and chart actions look up at the same index as savings. Every
 * return from an opened screen and every delete calls fillOneTimeTab again, so the rows and the
 * clauses are rebuilt together.
 */
package com.garvador;

import android.content.DialogInterface;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The one-time tab of the savings pager: the savings of frequency 1004, each with what was saved
 * (income less expense, as ExpenseSavingsFragmentList counts it) between its from and to dates.
 * A tap edits the saving in ExpenseBudgetAdd; a long press views, edits, deletes or charts it, as
 * ExpenseBudgetOnetimeFragment does for the one-time budgets.
 */
public class ExpenseSavingsOnetimeFragment extends Fragment {
    /**
     * One request code serves every screen started here; onActivityResult does not check it and
     * refreshes in every case.
     */
    private static final int ACTIVITY_EDIT = 0;
    private ListView onetimeList;
    private List<Map<String, String>> savings;
    /**
     * Final and refilled in place; it is read at the same index as savings.
     */
    private final List<String> whereClauses = new ArrayList<String>();

    /**
     * Stores the page number under "num" in the arguments.
     */
    static Fragment newInstance(int num) {
        ExpenseSavingsOnetimeFragment f = new ExpenseSavingsOnetimeFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_bottom_margin, container, false);
        onetimeList = (ListView) view.findViewById(R.id.listview);
        // The header takes position 0 and moves the rows down by one; a tap on it gives null item
        // data, which edit ignores.
        onetimeList.addHeaderView(inflater.inflate(R.layout.budget_savings_list_header, onetimeList, false));
        onetimeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                edit((Map<String, String>) parent.getItemAtPosition(position));
            }
        });
        registerForContextMenu(onetimeList);
        fillOneTimeTab();
        return view;
    }

    private void fillOneTimeTab() {
        ExpenseDbAdapter db = new ExpenseDbAdapter(getActivity());
        db.open();
        savings = ExpenseBudgetAdd.readBudgets(db, "frequency='1004'",
                "account ASC, category ASC, subcategory ASC");
        List<String> saved = new ArrayList<String>();
        whereClauses.clear();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        for (Map<String, String> row : savings) {
            row.put("type", "savings");
            // property holds "from;to" as yyyy-MM-dd; when either part is missing or empty the
            // filter stays expensed>=0, which covers every transaction with a non-negative time.
            String[] dates = row.get("property").split(";");
            String where = "expensed>=0";
            if (dates.length > 1 && !"".equals(dates[0]) && !"".equals(dates[1])) {
                where = "expensed>=" + ExpenseUtil2.getStartDate(Util.convertDateFormat(dates[0], "yyyy-MM-dd",
                        ExpenseManager.dateFormat)) + " AND expensed<=" + ExpenseUtil2.getEndDate(
                        Util.convertDateFormat(dates[1], "yyyy-MM-dd", ExpenseManager.dateFormat));
            }
            List<String> clause = new ArrayList<String>(); // the call clears the list it is given
            // Each saving is passed as a one-element list and its clauses are added to
            // whereClauses, which keeps them in savings order.
            ExpenseSavingsFragmentList.retrieveExpensePerBudget(db, where, Collections.singletonList(row), saved, clause);
            whereClauses.addAll(clause);
            // Expiry needs only the end date. The cutoff is this time yesterday, so a saving whose
            // parsed end falls anywhere within today is not marked expired; otherwise daysLeft
            // counts the days from now to the end.
            if (dates.length > 1 && !"".equals(dates[1])) {
                long end = ExpenseUtil.covertDateStrTolong(dates[1], "yyyy-MM-dd", Locale.US);
                if (yesterday.getTimeInMillis() > end) {
                    row.put("expired", "expired");
                } else {
                    row.put("daysLeft", Util.dayDiff(new Date(), new Date(end)));
                }
            }
        }
        db.close();
        onetimeList.setAdapter(new ExpenseBudgetListAdapter(getActivity(), R.layout.budget_list_row, savings, saved));
    }

    private void edit(Map<String, String> row) {
        if (row == null) {
            return;
        }
        // Started for a result so that the list reloads on return.
        startActivityForResult(ExpenseBudgetAdd.editIntent(getActivity(), row, true), ACTIVITY_EDIT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The header row reports a negative id and gets no menu.
        if (((AdapterView.AdapterContextMenuInfo) menuInfo).id < 0) {
            return;
        }
        menu.setHeaderTitle(R.string.savings);
        menu.add(0, 10, 0, R.string.view_transactions);
        menu.add(0, 11, 0, R.string.edit);
        menu.add(0, 12, 0, R.string.delete);
        menu.add(0, 13, 0, R.string.chart);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item callbacks reach every page of the pager; only the one the user sees acts.
        if (!getUserVisibleHint()) {
            return false;
        }
        // The menu's item id is used directly as the index into savings and whereClauses, so it
        // relies on the adapter's ids being row indexes; the header was already excluded by its
        // negative id.
        int index = (int) ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
        final Map<String, String> row = savings.get(index);
        // The title names the saving as account:category:subcategory for the screen that is
        // opened.
        String title = row.get("account") + ":" + row.get("category") + ":" + row.get("subcategory");
        // View transactions (10) and chart (13) send the same extras and differ only in the screen
        // they open.
        if (item.getItemId() == 10 || item.getItemId() == 13) {
            Intent intent = new Intent(getActivity(), item.getItemId() == 10 ? ExpenseAccountExpandableList.class
                    : ChartNewBudgetChart.class);
            intent.putExtra("title", title).putExtra("account", row.get("account"))
                    .putExtra("whereClause", whereClauses.get(index)).putExtra("amount", row.get("amount"))
                    .putExtra("fromWhere", "Savings");
            startActivityForResult(intent, ACTIVITY_EDIT);
        }
        if (item.getItemId() == 11) {
            edit(row);
        }
        if (item.getItemId() == 12) {
            // Deletion waits for the confirmation dialog; its OK handler deletes by the row's
            // rowId, passes the delete result to the sync flag, shows the outcome and reloads the
            // tab.
            Util.createFileOpenDialog(getActivity(), null, getString(R.string.delete_confirmation),
                    android.R.drawable.ic_dialog_alert, getString(R.string.delete_record_msg), getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ExpenseDbAdapter db = new ExpenseDbAdapter(getActivity());
                            db.open();
                            boolean deleted = db.delete("expense_budget", Util.convertStrToInt(row.get("rowId")));
                            db.close();
                            ExpenseUtil2.updateSyncFlag(getActivity(), deleted);
                            Toast.makeText(getActivity(), deleted ? R.string.delete_success_msg
                                    : R.string.alert_delete_fail_msg, Toast.LENGTH_LONG).show();
                            fillOneTimeTab();
                        }
                    }, getString(R.string.cancel), null).show();
        }
        // Returns false even after acting, so the selection is not reported as consumed.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reloads whatever the result, since an edit, a chart visit and a cancel all return here.
        fillOneTimeTab();
    }
}
