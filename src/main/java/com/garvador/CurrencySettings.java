/*
 * onCreate groups the account list by currency code. For each code it adds a label, and for each
 * code other than the main one it also adds a rate field keyed by the pair string (code followed
 * by the main code). code() maps an account's stored index to its code and is shared with
 * loadRates, which reads the same CURRENCY_RATE_ keys that Save writes. RateTask fetches missing
 * rates off the UI thread and fills only fields still showing the loading text.
 */
package com.garvador;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The currency screen that the settings menu opens: the accounts' currencies (each account's
 * <account>_CURRENCY) and the rate of each to the main currency, the default account's. A rate not
 * yet stored is fetched as a default the user can type over; Save stores them as
 * CURRENCY_RATE_<from><to> and ExpenseManager.allRetrieveCurrencyRate is rebuilt from them.
 */
public class CurrencySettings extends AppCompatActivity {
    private ExpenseDbAdapter mDbAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.currency_settings);
        ExpenseUtil2.setupInsets(this);
        setTitle(R.string.currency);
        mDbAdapter = new ExpenseDbAdapter(this);
        String defaultAccount = ExpenseUtil.retrieveDefaultAccount(this, mDbAdapter);
        final String main = code(this, mDbAdapter, defaultAccount);
        ((TextView) findViewById(R.id.mainCurrency)).setText(getString(R.string.main_currency,
                main.length() == 0 ? "-" : main, defaultAccount));

        // Currency code ("" for none) to the names of its accounts.
        Map<String, String> currencies = new LinkedHashMap<String, String>();
        // Accounts come as a comma list; accounts with one currency share an entry, e.g. Personal
        // and Travel both in USD give "USD" -> "Personal, Travel", and LinkedHashMap keeps
        // first-seen order.
        for (String account : ExpenseUtil2.getValue(this, mDbAdapter, "MY_ACCOUNT_NAMES", "Personal Expense").split(",")) {
            String code = code(this, mDbAdapter, account);
            currencies.put(code, currencies.containsKey(code) ? currencies.get(code) + ", " + account : account);
        }
        final LinearLayout rows = (LinearLayout) findViewById(R.id.currencyRows);
        final Map<String, EditText> rates = new LinkedHashMap<String, EditText>();
        for (Map.Entry<String, String> currency : currencies.entrySet()) {
            TextView label = new TextView(this);
            label.setText(currency.getKey().length() == 0 ? currency.getValue() : currency.getKey() + ": " + currency.getValue());
            // Inserting at getChildCount() - 1 keeps the layout's last child below every added
            // row.
            rows.addView(label, rows.getChildCount() - 1);
            // No field is added when there is no main currency, the accounts have no currency, or
            // they already use the main one, so those codes never get a rate from this screen.
            if (main.length() == 0 || currency.getKey().length() == 0 || main.equals(currency.getKey())) {
                continue;
            }
            // From-code then main code, e.g. EUR with main USD gives "EURUSD", the suffix
            // loadRates looks up.
            String pair = currency.getKey() + main;
            EditText rate = new EditText(this);
            rate.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            rate.setHint(getString(R.string.currency_rate) + " " + pair);
            rows.addView(rate, rows.getChildCount() - 1);
            rates.put(pair, rate);
            String stored = ExpenseUtil2.getValue(this, mDbAdapter, "CURRENCY_RATE_" + pair, null);
            if (stored != null) {
                rate.setText(stored);
            } else {
                new RateTask(rate).execute(pair);
            }
        }
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (EditText rate : rates.values()) {
                    // Every field is checked before any is written, so one blank or zero rate
                    // saves nothing.
                    if (Util.convertStrToDouble(rate.getText().toString()) <= 0) {
                        Toast.makeText(CurrencySettings.this, R.string.alert_valid_number_msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                for (Map.Entry<String, EditText> rate : rates.entrySet()) {
                    ExpenseUtil2.saveRecord(CurrencySettings.this, mDbAdapter, "expense_preference",
                            "CURRENCY_RATE_" + rate.getKey(), rate.getValue().getText().toString().trim());
                }
                // Rebuilt right after saving so the shared rate map holds the new values at once.
                ExpenseManager.allRetrieveCurrencyRate = loadRates(CurrencySettings.this, mDbAdapter);
                finish();
            }
        });
    }

    /** The account's currency code, e.g. "USD", or "" when it has none. */
    static String code(Context ctx, ExpenseDbAdapter db, String account) {
        // -1 marks an account with no currency, and an index past the end of currencyNames is
        // treated the same; otherwise the code is the part after the colon, e.g. index 1
        // "Euro:EUR" gives "EUR".
        int currency = ExpenseUtil2.getValue(ctx, db, account + "_CURRENCY", -1);
        return currency < 0 || currency >= Constants.currencyNames.length ? "" : Constants.currencyNames[currency].split(":")[1];
    }

    /**
     * Account name to its stored rate to the main currency, for ExpenseManager.allRetrieveCurrencyRate;
     * null (no conversion) when no account has one.
     */
    public static HashMap<String, String> loadRates(Context ctx, ExpenseDbAdapter db) {
        HashMap<String, String> rates = new HashMap<String, String>();
        String main = code(ctx, db, ExpenseUtil.retrieveDefaultAccount(ctx, db));
        for (String account : ExpenseUtil2.getValue(ctx, db, "MY_ACCOUNT_NAMES", "Personal Expense").split(",")) {
            // An account in the main currency or with no currency looks up a key such as
            // "CURRENCY_RATE_USDUSD" that this screen never writes, so it is left out unless such
            // a value exists.
            String rate = ExpenseUtil2.getValue(ctx, db, "CURRENCY_RATE_" + code(ctx, db, account) + main, null);
            if (rate != null) rates.put(account, rate);
        }
        return rates.isEmpty() ? null : rates;
    }

    /** Fetches a pair's rate (CurrencyUtil.getExchRate, "1" when no source answers) into its field. */
    private static class RateTask extends AsyncTask<String, Integer, String> {
        /**
         * The field the fetched rate is written into once the task is back on the UI thread.
         */
        private final EditText rate;

        RateTask(EditText rate) {
            this.rate = rate;
        }

        @Override
        protected void onPreExecute() {
            // The loading text also marks the field as not yet typed in by the user.
            rate.setText(R.string.loading);
        }

        @Override
        protected String doInBackground(String... pair) {
            return CurrencyUtil.getExchRate(pair[0]);
        }

        @Override
        protected void onPostExecute(String exchRate) {
            // Replaces the text only while it is still the loading marker, so a rate typed during
            // the fetch is kept.
            if (rate.getText().toString().equals(rate.getContext().getString(R.string.loading))) {
                rate.setText(exchRate);
            }
        }
    }
}
