package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import biz.source_code.base64Coder.Base64Coder;

/**
 * The launcher, and the holder of the app-wide settings that screens read: date format, first day of
 * the month, the year and the week, the account names and the currency rates of the accounts.
 */
public class ExpenseManager extends AppCompatActivity {

    /** The default is the one DateSettings and ExpenseAlertsReceiver read DATE_FORMAT with. */
    public static String dateFormat = "yyyy-MM-dd";
    public static int firstDayOfMonth = 1;
    /** Zero-based, as Calendar.MONTH. */
    public static int firstMonthOfYear = 0;
    public static int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
    /** Comma list of the account names. */
    public static String myAccountNames;
    public static String currencyFormat;
    /** Account name to exchange rate; null means no conversion. */
    public static HashMap<String, String> allRetrieveCurrencyRate;
    /** LANGUAGE_ID's locales, in the order of Settings' language_list. */
    private static final String[] LANGUAGES = {"de", "es", "fr", "it", "nl", "pt", "ru", "en", "ja", "ko", "zh-CN", "zh-TW"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
        int language = prefs.getInt("LANGUAGE_ID", -1);
        if (language >= 0 && language < LANGUAGES.length) {
            Locale.setDefault(Locale.forLanguageTag(LANGUAGES[language]));
            Configuration config = new Configuration(getApplicationContext().getResources().getConfiguration());
            config.setLocale(Locale.getDefault());
            getApplicationContext().getResources().updateConfiguration(config, null);
        }
        ExpenseDbAdapter db = new ExpenseDbAdapter(this);
        db.open();
        firstDayOfMonth = ExpenseUtil2.getValue(this, db, "firstDayOfMonth", 1);
        firstDayOfWeek = ExpenseUtil2.getValue(this, db, "firstDayOfWeek",
                Calendar.getInstance().getFirstDayOfWeek());
        dateFormat = ExpenseUtil2.getValue(this, db, "DATE_FORMAT", "yyyy-MM-dd");
        firstMonthOfYear = ExpenseUtil2.getValue(this, db, "firstMonthOfYear", 0);
        currencyFormat = ExpenseUtil2.getValue(this, db, "CURRENCY_FORMAT", currencyFormat);
        myAccountNames = ExpenseUtil2.getValue(this, db, "MY_ACCOUNT_NAMES", "Personal Expense");
        allRetrieveCurrencyRate = CurrencySettings.loadRates(this, db);
        db.close();
        ExpenseUtil2.setThemeActionBar1(this, false);
        setContentView(R.layout.expense_manager);
        if (prefs.getString("NEW_PIN", "").length() == 0) {
            openHome();
            return;
        }
        // A PIN is set (PinSetup, PinReset): the home page opens only after it is typed.
        final EditText pin = (EditText) findViewById(R.id.pinEditText);
        findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (Base64Coder.encodeString(pin.getText().toString()).equals(prefs.getString("NEW_PIN", ""))) {
                    openHome();
                } else {
                    pin.setText("");
                    Toast.makeText(ExpenseManager.this, R.string.wrong_pin, Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.forgotPinButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(ExpenseManager.this, PinReset.class));
            }
        });
    }

    /**
     * The home page (preference HOMEPAGE, on by default) opens on the "account" extra. The old home
     * page is not in this app, so with HOMEPAGE off a button switches HOMEPAGE back on and opens it.
     */
    private void openHome() {
        final SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
        if (prefs.getBoolean("HOMEPAGE", true)) {
            Intent home = new Intent(this, MainActivity.class);
            home.putExtra("account", getIntent().getStringExtra("account"));
            startActivity(home);
            finish();
            return;
        }
        findViewById(R.id.pinLayout).setVisibility(View.GONE);
        findViewById(R.id.homePageButton).setVisibility(View.VISIBLE);
        findViewById(R.id.homePageButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                prefs.edit().putBoolean("HOMEPAGE", true).commit();
                openHome();
            }
        });
    }

    /** The account name with its currency code, e.g. "Personal Expense (USD)"; "All" stays "All". */
    public static String getTitleWithCurrency(Context ctx, ExpenseDbAdapter db, String account) {
        int currency = ExpenseUtil2.getValue(ctx, db, account + "_CURRENCY", -1);
        if ("All".equals(account) || currency < 0 || currency >= Constants.currencyNames.length) {
            return account;
        }
        return account + " (" + Constants.currencyNames[currency].split(":")[1] + ")";
    }
}
