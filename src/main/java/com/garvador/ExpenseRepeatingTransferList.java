/*
 * Starts from every expense_repeating row in the Account Transfer category and narrows it with
 * either a passed search clause or an account filter. The result is listed newest first by first
 * payment date, as two-line items. The menu's search item opens the transfer search screen.
 */
package com.garvador;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The one-time and repeating account transfers of expense_repeating. Extra "whereClause" narrows
 * them (the transfer search sends it); otherwise extra "account" keeps the transfers from or to that
 * account, and "All", "$Transfer" or no account keeps them all. The menu opens the transfer search.
 */
public class ExpenseRepeatingTransferList extends AppCompatActivity {
    /**
     * Menu item id for the search action.
     */
    private static final int SEARCH_ID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.listview);
        ExpenseUtil2.setupInsets(this);
        setTitle(R.string.transfer);

        String whereClause = "category='Account Transfer'";
        String account = getIntent().getStringExtra("account");
        String searchWhere = getIntent().getStringExtra("whereClause");
        // A search clause takes precedence, and the account is ignored when both are passed; the
        // clause is wrapped in parentheses so an "or" inside it cannot get around the category
        // condition.
        if (searchWhere != null) {
            whereClause += " and (" + searchWhere + ")";
        } else if (account != null && !"".equals(account) && !"All".equals(account)
                && !"$Transfer".equalsIgnoreCase(account)) {
            String accounts = ExpenseUtil2.processStr(account);
            // A transfer matches when the account is its source (account) or its target
            // (property); with account Savings, a row listed as Checking > Savings is kept.
            whereClause += " and (account in (" + accounts + ") or property in (" + accounts + "))";
        }

        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        ExpenseDbAdapter db = new ExpenseDbAdapter(this);
        db.open();
        ExpenseUtil.retrieveRepeatingExpense(this, db, whereClause, "first_expensed DESC", list);
        db.close();
        for (Map<String, String> row : list) {
            // The title reads from-account > to-account with the start date and the amount; the
            // details hold frequency and description, each passed through Util.strUtil.
            row.put("title", row.get("firstExpenseDate") + "  " + row.get("account") + " > "
                    + row.get("property") + "  " + ExpenseUtil.convertToCurrency(row.get("amount")));
            row.put("details", Util.strUtil(row.get("frequency")) + "  " + Util.strUtil(row.get("description")));
        }
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(new SimpleAdapter(this, list, android.R.layout.simple_list_item_2,
                new String[] {"title", "details"}, new int[] {android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, SEARCH_ID, 0, R.string.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SEARCH_ID) {
            startActivity(new Intent(this, ExpenseAccountTransferSearch.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
