/*
 * Builds an SQL filter from the selection field and an optional account, reads the matching
 * expense_repeating rows through ExpenseUtil, and shows each row as a two-line item. The selection
 * and titleId fields are package-visible so that a subclass constructor, as ExpenseReminderList
 * has, can set its own filter and title before onCreate uses them.
 */
package com.garvador;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The repeating payments of expense_repeating, leaving out loans, fixed deposits, reminders and
 * account transfers, by next payment date. Extra "account" keeps those of that account; "All", a
 * "$" title of the alerts or no account keeps them all.
 */
public class ExpenseRepeatingList extends AppCompatActivity {
    /**
     * ifnull turns a missing column into an empty string; without it a NULL column would make "not
     * like" yield NULL, and the row would be dropped.
     */
    String selection = "ifnull(property3,'') not like 'loan%' and ifnull(property3,'') not like 'fixedDeposit%'"
            + " and ifnull(property2,'') not like 'Reminder:%' and ifnull(category,'')!='Account Transfer'";
    int titleId = R.string.repeating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.listview);
        ExpenseUtil2.setupInsets(this);
        setTitle(titleId);

        String whereClause = selection;
        String account = getIntent().getStringExtra("account");
        // Titles starting with "$" skip the account filter; any other account text is turned into
        // the in-list by ExpenseUtil2.processStr.
        if (account != null && !"".equals(account) && !"All".equals(account) && !account.startsWith("$")) {
            whereClause += " and account in (" + ExpenseUtil2.processStr(account) + ")";
        }

        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        ExpenseDbAdapter db = new ExpenseDbAdapter(this);
        db.open();
        ExpenseUtil.retrieveRepeatingExpense(this, db, whereClause, "next_payment_date ASC", list);
        db.close();
        // Each row gets a title line (next date, description, amount as currency) and a details
        // line (frequency, account, category), the two keys the adapter maps to text1 and text2.
        for (Map<String, String> row : list) {
            row.put("title", row.get("nextPaymentDate") + "  " + row.get("description") + "  "
                    + ExpenseUtil.convertToCurrency(row.get("amount")));
            row.put("details", Util.strUtil(row.get("frequency")) + "  " + row.get("account") + "  "
                    + row.get("category"));
        }
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(new SimpleAdapter(this, list, android.R.layout.simple_list_item_2,
                new String[] {"title", "details"}, new int[] {android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
