package com.garvador;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adds or edits an expense_budget row: a budget, or a saving when extra "fromWhere" is "Savings"
 * (frequency 1000 + period). The edit extras are the row's rowId, account, category, subcategory,
 * amount, alertAmount, property ("start;end;rollover", dates yyyy-MM-dd), property2 (payment
 * methods), property3 (tags), description and the int period. Empty account, category or
 * subcategory is saved as "All"; a one-time period needs both dates. Once saved it returns
 * RESULT_OK with "selected_period", the period's name in period_list.
 */
public class ExpenseBudgetAdd extends AppCompatActivity {
    private static final int ONE_TIME = 4;
    private ExpenseDbAdapter mDbAdapter;
    private boolean savings;
    private String rowId;
    private String[] periodNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.expense_budget_add);
        ExpenseUtil2.setupInsets(this);
        mDbAdapter = new ExpenseDbAdapter(this);
        Intent intent = getIntent();
        savings = "Savings".equals(intent.getStringExtra("fromWhere"));
        setTitle(savings ? R.string.savings : R.string.budget);
        rowId = intent.getStringExtra("rowId");

        periodNames = getString(R.string.period_list).split(",");
        Spinner period = (Spinner) findViewById(R.id.period);
        ArrayAdapter<String> periods = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, periodNames);
        periods.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        period.setAdapter(periods);
        period.setSelection(intent.getIntExtra("period", 2));

        setText(R.id.account, intent.getStringExtra("account"));
        setText(R.id.category, intent.getStringExtra("category"));
        setText(R.id.subcategory, intent.getStringExtra("subcategory"));
        setText(R.id.amount, intent.getStringExtra("amount"));
        setText(R.id.alertAmount, intent.getStringExtra("alertAmount"));
        setText(R.id.paymentMethod, intent.getStringExtra("property2"));
        setText(R.id.tag, intent.getStringExtra("property3"));
        setText(R.id.description, intent.getStringExtra("description"));
        String[] dates = Util.strUtil(intent.getStringExtra("property")).split(";");
        setText(R.id.fromDate, Util.convertDateFormat(dates[0], "yyyy-MM-dd", ExpenseManager.dateFormat));
        if (dates.length > 1) {
            setText(R.id.toDate, Util.convertDateFormat(dates[1], "yyyy-MM-dd", ExpenseManager.dateFormat));
        }
        ((CheckBox) findViewById(R.id.rollover)).setChecked(dates.length > 2 && !"NO".equalsIgnoreCase(dates[2]));

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
    }

    private void setText(int id, String text) {
        ((EditText) findViewById(id)).setText(Util.strUtil(text));
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /** The typed date as yyyy-MM-dd; "" when empty, null when it is not a date. */
    private String sqlDate(int id) {
        String date = text(id);
        if ("".equals(date)) {
            return "";
        }
        if (ExpenseUtil.covertDateStrTolong(date, ExpenseManager.dateFormat, Locale.US) == 0) {
            return null;
        }
        return Util.convertDateFormat(date, ExpenseManager.dateFormat, "yyyy-MM-dd");
    }

    private void save() {
        int period = ((Spinner) findViewById(R.id.period)).getSelectedItemPosition();
        String amount = text(R.id.amount);
        String fromDate = sqlDate(R.id.fromDate);
        String toDate = sqlDate(R.id.toDate);
        if (!Util.isNumeric(amount) || fromDate == null || toDate == null
                || (period == ONE_TIME && ("".equals(fromDate) || "".equals(toDate)))) {
            Toast.makeText(this, R.string.alert_save_fail_msg, Toast.LENGTH_LONG).show();
            return;
        }
        String dates = "";
        if (!"".equals(fromDate) || !"".equals(toDate)) {
            dates = fromDate + ";" + toDate + ";" + (((CheckBox) findViewById(R.id.rollover)).isChecked() ? "YES" : "NO");
        }
        ContentValues values = mDbAdapter.setBudgetContentValues(orAll(text(R.id.account)), orAll(text(R.id.category)),
                orAll(text(R.id.subcategory)), "" + (savings ? 1000 + period : period), amount, text(R.id.description),
                text(R.id.alertAmount), dates, text(R.id.paymentMethod), text(R.id.tag), System.currentTimeMillis());
        mDbAdapter.open();
        boolean success = rowId == null || "".equals(rowId)
                ? mDbAdapter.insert("expense_budget", values) != -1
                : mDbAdapter.update("expense_budget", Long.parseLong(rowId), values);
        mDbAdapter.close();
        ExpenseUtil2.updateSyncFlag(this, success);
        if (!success) {
            Toast.makeText(this, R.string.alert_save_fail_msg, Toast.LENGTH_LONG).show();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("selected_period", periodNames[period]));
        finish();
    }

    /**
     * Appends each category of expense_category once, by name ignoring case, to categories and maps
     * it to the list of its subcategories (the cloud screens back them up as "category/sub1,sub2"
     * lines).
     */
    @SuppressWarnings("unchecked")
    public static void getCategories(ExpenseDbAdapter db, ArrayList<String> categories, Map subcategories) {
        boolean opened = !db.isDbOpen();
        if (opened) db.open();
        Cursor c = db.fetch("expense_category", new String[] { "category", "subcategory" }, null,
                "category COLLATE NOCASE ASC, subcategory COLLATE NOCASE ASC");
        while (c.moveToNext()) {
            String category = c.getString(0);
            if (!categories.contains(category)) {
                categories.add(category);
                subcategories.put(category, new ArrayList<String>());
            }
            if (!"".equals(Util.strUtil(c.getString(1)))) {
                ((ArrayList<String>) subcategories.get(category)).add(c.getString(1));
            }
        }
        c.close();
        if (opened) db.close();
    }

    /**
     * The expense_budget rows matching where, in orderBy order: the columns the editor takes (null
     * as ""), rowId, and period (the frequency without the 1000 of a saving).
     */
    static List<Map<String, String>> readBudgets(ExpenseDbAdapter db, String where, String orderBy) {
        List<Map<String, String>> budgets = new ArrayList<Map<String, String>>();
        boolean opened = !db.isDbOpen();
        if (opened) db.open();
        Cursor c = db.fetchBudgetExpense(where, orderBy);
        while (c.moveToNext()) {
            Map<String, String> budget = new HashMap<String, String>();
            for (String column : new String[] {"account", "category", "subcategory", "amount", "alert", "description",
                    "property", "property2", "property3"}) {
                budget.put(column, Util.strUtil(c.getString(c.getColumnIndex(column))));
            }
            budget.put("rowId", "" + c.getLong(c.getColumnIndex("_id")));
            budget.put("period", "" + Util.convertStrToInt(c.getString(c.getColumnIndex("frequency"))) % 1000);
            budgets.add(budget);
        }
        c.close();
        if (opened) db.close();
        return budgets;
    }

    /** Opens this editor on a row of readBudgets, as a saving when savings. */
    static Intent editIntent(Context context, Map<String, String> budget, boolean savings) {
        Intent intent = new Intent(context, ExpenseBudgetAdd.class);
        for (String key : new String[] {"rowId", "account", "category", "subcategory", "amount", "description",
                "property", "property2", "property3"}) {
            intent.putExtra(key, budget.get(key));
        }
        intent.putExtra("alertAmount", budget.get("alert"));
        intent.putExtra("period", Util.convertStrToInt(budget.get("period")));
        if (savings) {
            intent.putExtra("fromWhere", "Savings");
        }
        return intent;
    }

    private static String orAll(String text) {
        return "".equals(text) ? "All" : text;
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
