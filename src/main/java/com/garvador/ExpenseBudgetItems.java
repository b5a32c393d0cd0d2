package com.garvador;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every budget of expense_budget, or every saving (frequency 10xx) when extra "fromWhere" is
 * "Savings", with its period; a tap edits it in ExpenseBudgetAdd. After an edit it returns
 * RESULT_OK with the editor's "selected_period".
 */
public class ExpenseBudgetItems extends AppCompatActivity {
    private static final int ACTIVITY_EDIT = 0;
    private boolean savings;
    private final List<Map<String, String>> budgets = new ArrayList<Map<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.listview);
        ExpenseUtil2.setupInsets(this);
        savings = "Savings".equals(getIntent().getStringExtra("fromWhere"));
        setTitle(savings ? R.string.all_savings : R.string.budget_items);
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                edit(budgets.get(position));
            }
        });
        fillList();
    }

    private void fillList() {
        budgets.clear();
        String[] periodNames = getString(R.string.period_list).split(",");
        budgets.addAll(ExpenseBudgetAdd.readBudgets(new ExpenseDbAdapter(this),
                savings ? "frequency like '10%'" : "frequency not like '10%'",
                "frequency ASC, account ASC, category ASC, subcategory ASC"));
        for (Map<String, String> budget : budgets) {
            int period = Util.convertStrToInt(budget.get("period"));
            budget.put("title", budget.get("account") + ": " + budget.get("category") + ": " + budget.get("subcategory"));
            budget.put("details", (period < periodNames.length ? periodNames[period] : "") + "  "
                    + ExpenseUtil.convertToCurrency(budget.get("amount")) + "  " + budget.get("description"));
        }
        ((ListView) findViewById(R.id.listview)).setAdapter(new SimpleAdapter(this, budgets,
                android.R.layout.simple_list_item_2, new String[] {"title", "details"},
                new int[] {android.R.id.text1, android.R.id.text2}));
    }

    private void edit(Map<String, String> budget) {
        startActivityForResult(ExpenseBudgetAdd.editIntent(this, budget, savings), ACTIVITY_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == ACTIVITY_EDIT && resultCode == RESULT_OK) {
            fillList();
            setResult(RESULT_OK, intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
