package com.garvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.garvador.webserver.AndroidWebServerUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by every screen: number and date conversion, lists, dialogs, files and mail.
 */
public class Util {

    // ---- Strings and numbers ----

    /**
     * Reads an amount typed or formatted by the app ("1,234.50", "+1,234.00", "-12", " 5\n").
     * Null, blank or unparsable text gives 0.
     */
    public static double convertStrToDouble(String s) {
        if (s == null) return 0;
        try {
            return Double.parseDouble(s.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Same rules as convertStrToDouble: null, blank or unparsable text gives 0. */
    public static int convertStrToInt(String s) {
        return ExpenseUtil2.strToInt(utlStr(s).replace(",", ""), 0);
    }

    /** Null gives "", otherwise the value's text. */
    public static String strUtil(Object o) {
        return o == null ? "" : o.toString();
    }

    /** Null gives "", otherwise the text itself. */
    public static String utlStr(String s) {
        return strUtil(s);
    }

    /** Null gives 0, otherwise the value. */
    public static double toDouble(Double d) {
        return AndroidWebServerUtil.doubleValue(d);
    }

    /** Rounds half-up to 2 decimals. */
    public static double Round(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** Rounds half-up to at most the given decimals: plain digits, no grouping, no trailing zeros. */
    public static String digitRound(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return String.valueOf(value);
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros()
                .toPlainString();
    }

    /**
     * Puts "," every 3 digits in the integer part and leaves sign and fraction as typed, so partial
     * input ("1234." or ".5") keeps its shape. Text that is not a number comes back unchanged.
     */
    public static String addSeparator(String num) {
        if (!isNumeric(num)) return num;
        String sign = num.startsWith("-") ? "-" : "";
        String body = num.substring(sign.length());
        int dot = body.indexOf('.');
        String integerPart = dot < 0 ? body : body.substring(0, dot);
        String fraction = dot < 0 ? "" : body.substring(dot);
        StringBuilder grouped = new StringBuilder(integerPart);
        for (int i = integerPart.length() - 3; i > 0; i -= 3) {
            grouped.insert(i, ',');
        }
        return sign + grouped + fraction;
    }

    /** True for an optional "-", digits and at most one "." ("12", "12.5", "12.", ".5"). */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("-?(\\d+\\.?\\d*|\\.\\d+)");
    }

    /** Formats as "#,##0.00" with "," grouping and no currency symbol; "" for NaN or infinity. */
    public static String toCurrency(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "";
        return ExpenseUtil.convertToCurrencyWithMinus(value);
    }

    /** Re-groups an amount field with "," while the user types. */
    public static final TextWatcher tw = new TextWatcher() {
        private boolean changing;

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            if (changing) return;
            String plain = s.toString().replace(",", "");
            if (!isNumeric(plain)) return;
            String grouped = addSeparator(plain);
            if (!grouped.equals(s.toString())) {
                changing = true;
                s.replace(0, s.length(), grouped);
                changing = false;
            }
        }
    };

    // ---- Lists, arrays and HTML ----

    /** Splits a comma list into a new, changeable list; null or "" gives an empty list. */
    public static ArrayList<String> strToList(String csv) {
        ArrayList<String> list = new ArrayList<String>();
        if (csv != null && csv.length() > 0) list.addAll(Arrays.asList(csv.split(",")));
        return list;
    }

    /** Joins the items with the separator; null gives "". */
    public static String listToString(List<?> list, String separator) {
        return list == null ? "" : TextUtils.join(separator, list);
    }

    /** Joins the items with the separator; null gives "". */
    public static String arrayToString(String[] array, String separator) {
        return array == null ? "" : TextUtils.join(separator, array);
    }

    /** Index of the first element equal to value; 0 when value is null or not there. */
    public static int getPosition(String[] values, String value) {
        int position = value == null ? -1 : Arrays.asList(values).indexOf(value);
        return position < 0 ? 0 : position;
    }

    /**
     * Appends one HTML table cell, <td width=W align=A><font size=1 color=C>value</font></td>, the
     * value in <b> when bold. The column number is not used.
     */
    public static StringBuffer createColumn(StringBuffer html, boolean bold, String value, int column,
            String width, String color, String align) {
        html.append("<td width=").append(width).append(" align=").append(align).append("><font size=1 color=")
                .append(color).append(">").append(bold ? "<b>" + value + "</b>" : value).append("</font></td>");
        return html;
    }

    /** The HTML colour of an amount: green above 0, red below 0, black for 0. */
    public static String getColor(double value) {
        return value > 0 ? "#088A08" : value < 0 ? "#FF0000" : "#000000";
    }

    // ---- Dates ----

    /** 00:00:00.000 of the calendar's day; the calendar is not changed. */
    public static long getStartOfDayLong(Calendar calendar) {
        return timeOfDay(calendar, 0, 0, 0, 0);
    }

    /** 23:59:59.999 of today. */
    public static long getEndOfDayLong() {
        return getEndOfDayLong(Calendar.getInstance());
    }

    /** 23:59:59.999 of the calendar's day; the calendar is not changed. */
    public static long getEndOfDayLong(Calendar calendar) {
        return timeOfDay(calendar, 23, 59, 59, 999);
    }

    private static long timeOfDay(Calendar calendar, int hour, int minute, int second, int millis) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, second);
        day.set(Calendar.MILLISECOND, millis);
        return day.getTimeInMillis();
    }

    /**
     * Days from from to to, both counted ("1" when they are the same day; the time of day is
     * ignored); "" when to is on an earlier day than from.
     */
    public static String dayDiff(Date from, Date to) {
        Calendar fromDay = Calendar.getInstance();
        fromDay.setTime(from);
        Calendar toDay = Calendar.getInstance();
        toDay.setTime(to);
        // rounded, so that a day of 23 or 25 hours (daylight saving) counts as one
        long days = Math.round((getStartOfDayLong(toDay) - getStartOfDayLong(fromDay)) / 86400000.0) + 1;
        return days < 1 ? "" : "" + days;
    }

    /**
     * "startDate" and "endDate" (Long millis, from 00:00:00.000 to 23:59:59.999) of a period:
     * "today"; "thisWeek" from the last ExpenseManager.firstDayOfWeek; "thisMonth" the accounting
     * month from firstDayOfMonth; "ytd" from the year start (firstMonthOfYear, firstDayOfMonth) to
     * today; "monthEnd" everything up to the end of the accounting month (start 0).
     */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> getDayRange(String period) {
        long now = System.currentTimeMillis();
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        if ("thisWeek".equals(period) || "thisMonth".equals(period) || "monthEnd".equals(period)) {
            int field = "thisWeek".equals(period) ? Calendar.WEEK_OF_YEAR : Calendar.MONTH;
            start = ExpenseUtil.periodStart(now, field, 0);
            end = ExpenseUtil.periodStart(now, field, 1);
            end.add(Calendar.DATE, -1);
        } else if ("ytd".equals(period)) {
            start = ExpenseUtil.periodStart(now, Calendar.YEAR, 0);
        }
        Map<String, Long> range = new HashMap<String, Long>();
        range.put("startDate", "monthEnd".equals(period) ? 0L : getStartOfDayLong(start));
        range.put("endDate", getEndOfDayLong(end));
        return (Map<String, V>) range;
    }

    /** Today's date and time in the pattern. */
    public static String getCurrentTime(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** Same as getCurrentTime. */
    public static String getCurrentDateTimeString(String pattern) {
        return getCurrentTime(pattern);
    }

    /**
     * The month-and-day part of ExpenseManager.dateFormat: "MM-dd", or the last of "dd-MM",
     * "MM/dd", "dd/MM", "MM.dd", "dd.MM" that it contains.
     */
    public static String dateFormatMMdd() {
        String pattern = "MM-dd";
        for (String candidate : new String[] { "MM-dd", "dd-MM", "MM/dd", "dd/MM", "MM.dd", "dd.MM" }) {
            if (ExpenseManager.dateFormat.contains(candidate)) pattern = candidate;
        }
        return pattern;
    }

    /** Re-formats a date from one pattern to another; null or unparsable input comes back unchanged. */
    public static String convertDateFormat(String date, String fromPattern, String toPattern) {
        try {
            return new SimpleDateFormat(toPattern, Locale.US)
                    .format(new SimpleDateFormat(fromPattern, Locale.US).parse(date));
        } catch (Exception e) {
            return date;
        }
    }

    // ---- Dialogs and views ----

    /**
     * Builds (does not show) a dialog: icon -1 means none; the message, view and each button are
     * added only when given.
     */
    public static AlertDialog createFileOpenDialog(Context ctx, View view, String title, int icon,
            String message, String button1Text, DialogInterface.OnClickListener button1Listener,
            String button2Text, DialogInterface.OnClickListener button2Listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(title);
        if (icon != -1) builder.setIcon(icon);
        if (message != null) builder.setMessage(message);
        if (view != null) builder.setView(view);
        if (button1Text != null) builder.setPositiveButton(button1Text, button1Listener);
        if (button2Text != null) builder.setNegativeButton(button2Text, button2Listener);
        return builder.create();
    }

    /**
     * Gives a button the app's look: -1 (the same int as Color.WHITE) means the accent colour with
     * white text; any other value is a background drawable resource.
     */
    public static void setButtonStyle(Context ctx, Button button, int style) {
        if (style == -1) {
            button.setBackgroundColor(ExpenseUtil2.getAccentColor(ctx));
            button.setTextColor(Color.WHITE);
        } else {
            button.setBackgroundResource(style);
        }
    }

    /** Puts the calling screen back to its start state by starting it again with its own Intent. */
    public static void reset(Context ctx) {
        Activity activity = (Activity) ctx;
        Intent intent = activity.getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
    }

    // ---- Files, mail, network and preferences ----

    /** Copies src over dst, making dst's folders; false on any error (a missing src included). */
    public static boolean copyFile(File src, File dst) {
        try {
            if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(src);
                    OutputStream out = new FileOutputStream(dst)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Mails plain text through the app chooser. */
    public static void sendEmail(Context ctx, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        ctx.startActivity(Intent.createChooser(intent, subject));
    }

    /** Makes the folder and removes any old dirPath/fileName, giving the File to write there. */
    public static File processFile(String dirPath, String fileName) {
        new File(dirPath).mkdirs();
        File file = new File(dirPath, fileName);
        file.delete();
        return file;
    }

    /**
     * Copies personal_finance.db to dirPath as today's yyyy-MM-dd.db, the names the restore lists
     * newest first; with showMessage a toast tells how it went.
     */
    public static void backupFile(Context ctx, String dirPath, boolean showMessage) {
        boolean copied = copyFile(ctx.getDatabasePath("personal_finance.db"),
                processFile(dirPath, getCurrentTime("yyyy-MM-dd") + ".db"));
        if (showMessage) {
            Toast.makeText(ctx, copied ? R.string.export_success : R.string.export_fail, Toast.LENGTH_LONG).show();
        }
    }

    /** Copies dirPath/fileName over personal_finance.db and restarts the app on the account. */
    public static void restoreBackupFile(Context ctx, String account, String dirPath, String fileName) {
        if (fileName == null) return;
        if (!copyFile(new File(dirPath, fileName), ctx.getDatabasePath("personal_finance.db"))) {
            Toast.makeText(ctx, R.string.import_fail, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(ctx, R.string.import_success, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(ctx, ExpenseManager.class).putExtra("account", account);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /** Mails a file of a FileProvider folder (a report or a database copy) through the app chooser. */
    public static void sendEmail(Context ctx, String subject, String body, File attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", attachment));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(Intent.createChooser(intent, subject));
    }

    /** Writes content (a CSV or HTML report) to the external cache folder as fileName and mails it. */
    public static void sendEmail(Context ctx, String subject, String body, String content, String fileName) {
        File file = new File(ctx.getExternalCacheDir(), fileName);
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        sendEmail(ctx, subject, body, file);
    }

    /** True when the device has a connected network. */
    public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** HTTP GET of the body as UTF-8 text, or null on failure. */
    public static String getUrlStream(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Stores a text in the app's preferences file. */
    public static void savePref(Context ctx, String key, String value) {
        ctx.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** Starts ExpenseSyncService, which syncs with the cloud on its own thread. */
    public static void sync(Context ctx) {
        ctx.startService(new Intent(ctx, ExpenseSyncService.class));
    }

    /**
     * The entry of Constants.currencyNames ("label:CODE") for a spinner item; an item that already
     * has that form comes back as it is.
     */
    public static String getCurrencyCode(String spinnerItem) {
        for (String name : Constants.currencyNames) {
            if (name.equals(spinnerItem) || name.startsWith(spinnerItem + ":")) return name;
        }
        return spinnerItem;
    }

    /** Index in Constants.currencyNames of the entry with this ISO code after ":", or 0. */
    public static int getCurrencyPos(String isoCode) {
        for (int i = 0; i < Constants.currencyNames.length; i++) {
            if (Constants.currencyNames[i].endsWith(":" + isoCode)) return i;
        }
        return 0;
    }
}
