package com.garvador;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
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
        ExpenseDbAdapter db = new ExpenseDbAdapter(this);
        db.open();
        Cursor c = db.fetchBudgetExpense(savings ? "frequency like '10%'" : "frequency not like '10%'",
                "frequency ASC, account ASC, category ASC, subcategory ASC");
        while (c.moveToNext()) {
            Map<String, String> budget = new HashMap<String, String>();
            for (String column : new String[] {"account", "category", "subcategory", "amount", "alert", "description",
                    "property", "property2", "property3"}) {
                budget.put(column, Util.strUtil(c.getString(c.getColumnIndex(column))));
            }
            budget.put("rowId", "" + c.getLong(c.getColumnIndex("_id")));
            int period = Util.convertStrToInt(c.getString(c.getColumnIndex("frequency"))) % 1000;
            budget.put("period", "" + period);
            budget.put("title", budget.get("account") + ": " + budget.get("category") + ": " + budget.get("subcategory"));
            budget.put("details", (period < periodNames.length ? periodNames[period] : "") + "  "
                    + ExpenseUtil.convertToCurrency(budget.get("amount")) + "  " + budget.get("description"));
            budgets.add(budget);
        }
        c.close();
        db.close();
        ((ListView) findViewById(R.id.listview)).setAdapter(new SimpleAdapter(this, budgets,
                android.R.layout.simple_list_item_2, new String[] {"title", "details"},
                new int[] {android.R.id.text1, android.R.id.text2}));
    }

    private void edit(Map<String, String> budget) {
        Intent intent = new Intent(this, ExpenseBudgetAdd.class);
        for (String key : new String[] {"rowId", "account", "category", "subcategory", "amount", "description",
                "property", "property2", "property3"}) {
            intent.putExtra(key, budget.get(key));
        }
        intent.putExtra("alertAmount", budget.get("alert"));
        intent.putExtra("isNew", false);
        intent.putExtra("period", Util.convertStrToInt(budget.get("period")));
        if (savings) {
            intent.putExtra("fromWhere", "Savings");
        }
        startActivityForResult(intent, ACTIVITY_EDIT);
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
