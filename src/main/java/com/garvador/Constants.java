package com.garvador;

import android.os.Environment;

/**
 * App-wide constants: amount colours, the chart palette, the receipt folder and the currency list.
 */
public class Constants {

    /** Expense and negative amounts. */
    public static final int RED = 0xFFFF0000;

    /** Income and positive amounts. */
    public static final int GREEN = 0xFF088A08;

    /** Chart and icon palette; callers pick random colours past its end. */
    public static final int[] colors = {
        0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00ACC1,
        0xFFFDD835, 0xFF6D4C41, 0xFFD81B60, 0xFF3949AB, 0xFF7CB342, 0xFF546E7A,
        0xFFF4511E, 0xFF00897B, 0xFFC0CA33, 0xFF5E35B1, 0xFF039BE5, 0xFFFFB300,
        0xFF757575, 0xFF26A69A
    };

    /** Folder of receipt images (used below Android 11); ends with "/". */
    public static final String SDCARD_RECEIPT =
            Environment.getExternalStorageDirectory().getPath() + "/ExpenseManager/Receipt/";

    /**
     * Currencies as "name:ISO code". The index is stored in preferences (&lt;account&gt;_CURRENCY,
     * FROM_CURRENCY, TO_CURRENCY), so entries are only ever appended.
     */
    public static final String[] currencyNames = {
        "US Dollar:USD", "Euro:EUR", "British Pound:GBP", "Japanese Yen:JPY",
        "Canadian Dollar:CAD", "Australian Dollar:AUD", "Swiss Franc:CHF", "Chinese Yuan:CNY",
        "Hong Kong Dollar:HKD", "New Zealand Dollar:NZD", "Singapore Dollar:SGD", "Indian Rupee:INR",
        "South Korean Won:KRW", "Mexican Peso:MXN", "Brazilian Real:BRL", "Russian Ruble:RUB",
        "South African Rand:ZAR", "Swedish Krona:SEK", "Norwegian Krone:NOK", "Danish Krone:DKK",
        "Polish Zloty:PLN", "Czech Koruna:CZK", "Hungarian Forint:HUF", "Romanian Leu:RON",
        "Bulgarian Lev:BGN", "Icelandic Krona:ISK", "Turkish Lira:TRY", "Israeli New Shekel:ILS",
        "UAE Dirham:AED", "Saudi Riyal:SAR", "Qatari Riyal:QAR", "Kuwaiti Dinar:KWD",
        "Bahraini Dinar:BHD", "Omani Rial:OMR", "Jordanian Dinar:JOD", "Egyptian Pound:EGP",
        "Moroccan Dirham:MAD", "Nigerian Naira:NGN", "Kenyan Shilling:KES", "Ghanaian Cedi:GHS",
        "Pakistani Rupee:PKR", "Bangladeshi Taka:BDT", "Sri Lankan Rupee:LKR", "Nepalese Rupee:NPR",
        "Thai Baht:THB", "Malaysian Ringgit:MYR", "Indonesian Rupiah:IDR", "Philippine Peso:PHP",
        "Vietnamese Dong:VND", "New Taiwan Dollar:TWD", "Argentine Peso:ARS", "Chilean Peso:CLP",
        "Colombian Peso:COP", "Peruvian Sol:PEN", "Ukrainian Hryvnia:UAH", "Kazakhstani Tenge:KZT"
    };
}
