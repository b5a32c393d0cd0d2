package com.garvador;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The one-time tab of the savings pager: the savings of frequency 1004, each with what was saved
 * (income less expense, as ExpenseSavingsFragmentList counts it) between its from and to dates.
 * A tap edits the saving in ExpenseBudgetAdd.
 */
public class ExpenseSavingsOnetimeFragment extends Fragment {
    private static final int ACTIVITY_EDIT = 0;
    private ListView onetimeList;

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
        onetimeList.addHeaderView(inflater.inflate(R.layout.budget_savings_list_header, onetimeList, false));
        onetimeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                edit((Map<String, String>) parent.getItemAtPosition(position));
            }
        });
        fillOneTimeTab();
        return view;
    }

    private void fillOneTimeTab() {
        ExpenseDbAdapter db = new ExpenseDbAdapter(getActivity());
        db.open();
        List<Map<String, String>> savings = ExpenseBudgetAdd.readBudgets(db, "frequency='1004'",
                "account ASC, category ASC, subcategory ASC");
        List<String> saved = new ArrayList<String>();
        for (Map<String, String> row : savings) {
            row.put("type", "savings");
            String[] dates = row.get("property").split(";");
            String where = "expensed>=0";
            if (dates.length > 1 && !"".equals(dates[0]) && !"".equals(dates[1])) {
                where = "expensed>=" + ExpenseUtil2.getStartDate(Util.convertDateFormat(dates[0], "yyyy-MM-dd",
                        ExpenseManager.dateFormat)) + " AND expensed<=" + ExpenseUtil2.getEndDate(
                        Util.convertDateFormat(dates[1], "yyyy-MM-dd", ExpenseManager.dateFormat));
            }
            ExpenseSavingsFragmentList.retrieveExpensePerBudget(db, where, Collections.singletonList(row), saved, null);
        }
        db.close();
        onetimeList.setAdapter(new ExpenseBudgetListAdapter(getActivity(), R.layout.budget_list_row, savings, saved));
    }

    private void edit(Map<String, String> row) {
        if (row == null) {
            return;
        }
        startActivityForResult(ExpenseBudgetAdd.editIntent(getActivity(), row, true), ACTIVITY_EDIT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        fillOneTimeTab();
    }
}
