package com.garvador;

import android.app.Activity;
import android.content.Context;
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

/**
 * Static helpers for settings (expense_preference), themes and views, and the reports that group
 * expense_report rows.
 */
public class ExpenseUtil2 {

    // ---- Preferences and sync ----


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


}
