package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.HashMap;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        // The home page (preference HOMEPAGE, on by default) opens on the "account" extra. The old
        // home page is not in this app, so with HOMEPAGE off this screen shows its title.
        if (getSharedPreferences("MY_PORTFOLIO_TITLES", 0).getBoolean("HOMEPAGE", true)) {
            Intent home = new Intent(this, MainActivity.class);
            home.putExtra("account", getIntent().getStringExtra("account"));
            startActivity(home);
            finish();
            return;
        }
        ExpenseUtil2.setThemeActionBar1(this, false);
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
