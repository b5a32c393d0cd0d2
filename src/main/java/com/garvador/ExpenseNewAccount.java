package com.garvador;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The account editor that ExpenseAccountList opens: without an "account" extra it adds an account,
 * with one it renames, edits or deletes it. An account is its name in MY_ACCOUNT_NAMES and its
 * preference rows (SETTINGS); RESULT_OK tells the list to reload. It also reads one expense_report
 * row for the web pages and the editors that edit a transaction.
 */
public class ExpenseNewAccount extends AppCompatActivity {
    /** The rows an account owns: its bare name with these suffixes, and DATE_RANGE before it. */
    private static final String[] SETTINGS = {"", "_CURRENCY", "_DESCRIPTION", "_rowId", "_AUTO_ACCOUNT", "_CHECK_SETTINGS", "_CREDIT_CARD_ACCOUNT"};
    private static final String DATE_RANGE = "homepage_date_range_input_";
    /** The tables whose rows belong to an account. */
    private static final String[] TABLES = {"expense_report", "expense_repeating", "expense_budget"};
    /** _AUTO_ACCOUNT values: none, or the mileage unit that makes the home page show mileage. */
    private static final String[] AUTO_ACCOUNT = {"", "mi", "km"};
    private ExpenseDbAdapter mDbAdapter;
    private String account;
    private ArrayList<String> accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.expense_new_account);
        ExpenseUtil2.setupInsets(this);
        setTitle(R.string.account);
        mDbAdapter = new ExpenseDbAdapter(this);
        account = getIntent().getStringExtra("account");
        accounts = Util.strToList(ExpenseUtil2.getValue(this, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense"));

        final EditText name = (EditText) findViewById(R.id.accountName);
        final EditText description = (EditText) findViewById(R.id.accountDescription);
        final Spinner currency = (Spinner) findViewById(R.id.accountCurrency);
        final Spinner autoAccount = (Spinner) findViewById(R.id.autoAccount);
        final CheckBox isDefault = (CheckBox) findViewById(R.id.accountDefault);
        // Spinner position 0 is "no currency" (-1), so position i is Constants.currencyNames[i - 1].
        List<String> currencies = new ArrayList<String>(Arrays.asList(Constants.currencyNames));
        currencies.add(0, "");
        currency.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, currencies));
        autoAccount.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, AUTO_ACCOUNT));
        if (account != null) {
            name.setText(account);
            currency.setSelection(ExpenseUtil2.getValue(this, mDbAdapter, account + "_CURRENCY", -1) + 1);
            description.setText(ExpenseUtil2.getValue(this, mDbAdapter, account + "_DESCRIPTION", ""));
            autoAccount.setSelection(Math.max(0, Arrays.asList(AUTO_ACCOUNT).indexOf(
                    ExpenseUtil2.getValue(this, mDbAdapter, account + "_AUTO_ACCOUNT", ""))));
            isDefault.setChecked(account.equals(ExpenseUtil.retrieveDefaultAccount(this, mDbAdapter)));
        }
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Commas separate the names in MY_ACCOUNT_NAMES; "All" is the home page's tab of every account.
                String newName = name.getText().toString().replace(",", " ").trim();
                if (newName.length() == 0 || "All".equals(newName) || !newName.equals(account) && accounts.contains(newName)) {
                    Toast.makeText(ExpenseNewAccount.this, R.string.account_name_msg, Toast.LENGTH_LONG).show();
                    return;
                }
                if (account == null) {
                    accounts.add(newName);
                } else if (!newName.equals(account)) {
                    accounts.set(accounts.indexOf(account), newName);
                    rename(newName);
                }
                save(newName + "_CURRENCY", String.valueOf(currency.getSelectedItemPosition() - 1));
                save(newName + "_DESCRIPTION", description.getText().toString());
                save(newName + "_AUTO_ACCOUNT", AUTO_ACCOUNT[autoAccount.getSelectedItemPosition()]);
                // Default_Account_Index counts the accounts without the home page's "All".
                if (isDefault.isChecked()) save("Default_Account_Index", String.valueOf(accounts.indexOf(newName)));
                done();
            }
        });
        // The last account stays: the home page needs one.
        View delete = findViewById(R.id.delete);
        delete.setVisibility(account != null && accounts.size() > 1 ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(ExpenseNewAccount.this).setTitle(account)
                        .setMessage(R.string.delete_account_msg)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mDbAdapter.open();
                                for (String table : TABLES) mDbAdapter.delete(table, "account", account);
                                for (String suffix : SETTINGS) mDbAdapter.delete("expense_preference", "name", account + suffix);
                                mDbAdapter.delete("expense_preference", "name", DATE_RANGE + account);
                                ArrayList<String> cards = Util.strToList(ExpenseUtil2.getValue(ExpenseNewAccount.this, mDbAdapter, "CREDIT_CARD_ACCOUNT", null));
                                if (cards.remove(account)) save("CREDIT_CARD_ACCOUNT", Util.listToString(cards, ","));
                                mDbAdapter.close();
                                // The default stays on its account; when that one goes, the first is.
                                int index = ExpenseUtil2.getValue(ExpenseNewAccount.this, mDbAdapter, "Default_Account_Index", 0);
                                int at = accounts.indexOf(account);
                                if (at <= index) save("Default_Account_Index", String.valueOf(at < index ? index - 1 : 0));
                                accounts.remove(account);
                                done();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
            }
        });
    }

    /** Moves the account's rows, transactions, repeating transactions and budgets to newName. */
    private void rename(String newName) {
        ContentValues values = new ContentValues();
        values.put("account", newName);
        mDbAdapter.open();
        for (String table : TABLES) {
            Cursor c = mDbAdapter.fetch(table, new String[] {"_id"}, "account=?", new String[] {account}, null);
            while (c.moveToNext()) mDbAdapter.update(table, c.getLong(0), values);
            c.close();
        }
        for (String suffix : SETTINGS) move(account + suffix, newName + suffix);
        move(DATE_RANGE + account, DATE_RANGE + newName);
        // The moved date range names its account in its account entry and in its where clause.
        HashMap<String, String> range = ExpenseCustomActivities.mapStrToMap(ExpenseUtil2.getValue(this, mDbAdapter, DATE_RANGE + newName, ""));
        if (!range.isEmpty()) {
            String in = "account in (";
            range.put("account", newName);
            range.put("whereClause", range.get("whereClause").replace(in + ExpenseUtil2.processStr(account) + ")",
                    in + ExpenseUtil2.processStr(newName) + ")"));
            save(DATE_RANGE + newName, ExpenseCustomActivities.mapToMapStr(range));
        }
        // CREDIT_CARD_ACCOUNT lists the accounts that have a <account>_CREDIT_CARD_ACCOUNT row.
        ArrayList<String> cards = Util.strToList(ExpenseUtil2.getValue(this, mDbAdapter, "CREDIT_CARD_ACCOUNT", null));
        if (cards.contains(account)) {
            cards.set(cards.indexOf(account), newName);
            save("CREDIT_CARD_ACCOUNT", Util.listToString(cards, ","));
        }
        mDbAdapter.close();
    }

    /** Moves the preference row from to the name to. */
    private void move(String from, String to) {
        String value = ExpenseUtil2.getValue(this, mDbAdapter, from, null);
        mDbAdapter.delete("expense_preference", "name", from);
        if (value != null) save(to, value);
    }

    private void save(String name, String value) {
        ExpenseUtil2.saveRecord(this, mDbAdapter, "expense_preference", name, value);
    }

    /** Stores the account list, reloads the rates of the accounts' currencies and returns RESULT_OK. */
    private void done() {
        save("MY_ACCOUNT_NAMES", Util.listToString(accounts, ","));
        ExpenseManager.allRetrieveCurrencyRate = CurrencySettings.loadRates(this, mDbAdapter);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The expense_report row with _id rowId under the keys the editors read (account, property,
     * category, subcategory, paymentMethod, status, dateLong, amount, referenceNumber, description,
     * tax, property2, property3, property4, property5, tag); values are "" rather than null. Empty when there is no such row.
     */
    public static Map<String, String> retrieveExpensePerId(ExpenseDbAdapter db, long rowId) {
        Map<String, String> row = new HashMap<String, String>();
        boolean opened = !db.isDbOpen();
        if (opened) db.open();
        Cursor c = db.fetch("expense_report", null, "_id=?", new String[] {String.valueOf(rowId)}, null);
        if (c.moveToFirst()) {
            String[][] keys = {{"account", "account"}, {"property", "property"}, {"category", "category"},
                    {"subcategory", "subcategory"}, {"paymentMethod", "payment_method"}, {"status", "status"},
                    {"dateLong", "expensed"}, {"amount", "amount"}, {"referenceNumber", "reference_number"},
                    {"description", "description"}, {"tax", "tax"}, {"property2", "property2"},
                    {"property3", "property3"}, {"property4", "property4"}, {"property5", "property5"},
                    {"tag", "expense_tag"}};
            for (String[] key : keys) {
                row.put(key[0], Util.strUtil(c.getString(c.getColumnIndex(key[1]))));
            }
        }
        c.close();
        if (opened) db.close();
        return row;
    }
}
