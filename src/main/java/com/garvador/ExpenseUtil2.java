package com.garvador;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for settings (expense_preference), themes and views, and the reports that group
 * expense_report rows.
 */
public class ExpenseUtil2 {

    // ---- Preferences and sync ----

    /** The value stored in expense_preference under name, or def when there is none. */
    public static String getValue(Context ctx, ExpenseDbAdapter db, String name, String def) {
        boolean wasOpen = db.isDbOpen();
        if (!wasOpen) db.open();
        Cursor cursor = db.fetch("expense_preference", new String[] { "value" }, "name=?",
                new String[] { name }, null);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : def;
        } finally {
            cursor.close();
            if (!wasOpen) db.close();
        }
    }

    /** The stored value read as an int; def when there is none or it is not a number. */
    public static int getValue(Context ctx, ExpenseDbAdapter db, String name, int def) {
        return strToInt(getValue(ctx, db, name, null), def);
    }

    /** Stores value under name in the table, replacing the row of that name if there is one. */
    public static boolean saveRecord(Context ctx, ExpenseDbAdapter db, String table, String name, String value) {
        boolean wasOpen = db.isDbOpen();
        if (!wasOpen) db.open();
        Cursor cursor = db.fetch(table, new String[] { "_id" }, "name=?", new String[] { name }, null);
        try {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("value", value);
            return cursor.moveToFirst() ? db.update(table, cursor.getLong(0), values)
                    : db.insert(table, values) != -1;
        } finally {
            cursor.close();
            if (!wasOpen) db.close();
        }
    }

    /** Deletes the expense_preference rows of name; true if one was deleted. */
    public static boolean deleteValue(Context ctx, ExpenseDbAdapter db, String name) {
        boolean wasOpen = db.isDbOpen();
        if (!wasOpen) db.open();
        boolean deleted = db.delete("expense_preference", "name", name);
        if (!wasOpen) db.close();
        return deleted;
    }

    /** Integer.parseInt of the trimmed text, or def when it is not a number. */
    public static int strToInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Reads a JSON object of names to texts (the CATEGORY_ICON value); "" or null gives an empty map. */
    public static HashMap<String, String> strToMap(String s) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(s);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        } catch (Exception e) {
            // null, "" or not JSON: no entries
        }
        return map;
    }

    /** Turns a comma list into the body of an SQL IN list: "Food, Car's" gives "'Food','Car''s'". */
    public static String processStr(String csv) {
        if (csv == null) return "";
        StringBuilder in = new StringBuilder();
        for (String item : csv.split(",")) {
            if (in.length() > 0) in.append(',');
            in.append('\'').append(item.trim().replace("'", "''")).append('\'');
        }
        return in.toString();
    }

    /** Records whether there are local changes for the cloud sync to upload (SYNC_FLAG). */
    public static void updateSyncFlag(Context ctx, boolean changed) {
        ctx.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE).edit()
                .putBoolean("SYNC_FLAG", changed).commit();
    }


    // ---- Themes and views ----

    /**
     * Before setContentView: applies the saved theme (THEME_COLOR: 1 and above 3 are dark) and
     * colours the action bar with the accent colour, with the Up arrow when showUp.
     */
    public static void setThemeActionBar1(Activity activity, boolean showUp) {
        activity.setTheme(isDarkTheme(activity) ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(getAccentColor(activity)));
                actionBar.setDisplayHomeAsUpEnabled(showUp);
            }
        }
    }

    /** Before setContentView, for tabbed pages that install their own Toolbar. */
    public static void setThemeActionBarTabPage(Activity activity) {
        activity.setTheme(isDarkTheme(activity) ? R.style.AppTheme_Dark_NoActionBar
                : R.style.AppTheme_Light_NoActionBar);
    }

    private static boolean isDarkTheme(Context ctx) {
        int themeColor = ctx.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE)
                .getInt("THEME_COLOR", 0);
        return themeColor == 1 || themeColor > 3;
    }

    /** After setContentView: pads the content by the system-bar insets. */
    public static void setupInsets(Activity activity) {
        ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById(android.R.id.content),
                new OnApplyWindowInsetsListener() {
                    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                        return insets;
                    }
                });
    }

    /** The action-bar colour chosen in the display settings: ACTIONBAR_ID (default 1) in button_color_list. */
    public static int getAccentColor(Context ctx) {
        String[] colors = ctx.getString(R.string.button_color_list).split(",");
        int index = ctx.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE)
                .getInt("ACTIONBAR_ID", 1);
        return Color.parseColor(colors[index >= 0 && index < colors.length ? index : 1].trim());
    }

    /** Tints the icon of an image button. */
    public static void iconStyle(Context ctx, ImageButton button, int color) {
        button.setColorFilter(color);
    }

    /** Sets the list's height to the sum of its item heights and dividers, so it needs no scrolling. */
    public static void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /** Starts the calling screen again with its own Intent. */
    public static void reset(Context ctx) {
        Util.reset(ctx);
    }

    // ---- Reports over expense_report ----


    // ---- Budgets ----


    // ---- Sorting ----

    /** A new list of the rows in "name" order, ignoring case. */
    public static List<Map<String, Object>> sortMyDataByName(List<Map<String, Object>> list) {
        List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(list);
        Collections.sort(sorted, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Util.strUtil(a.get("name")).compareToIgnoreCase(Util.strUtil(b.get("name")));
            }
        });
        return sorted;
    }

}
