package com.garvador;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.HashMap;

/**
 * The launcher, and the holder of the app-wide settings that screens read: date format, first day of
 * the month, the year and the week, the account names and the currency rates of the accounts.
 */
public class ExpenseManager extends AppCompatActivity {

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
}
