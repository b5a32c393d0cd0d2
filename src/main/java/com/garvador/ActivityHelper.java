package com.garvador;

import android.app.Activity;

/**
 * Screen set-up shared by activities outside the main package.
 */
public class ActivityHelper {

    /**
     * Before setContentView: the saved theme (THEME_COLOR) without a window action bar, for
     * screens that install their own Toolbar.
     */
    public static void applyTheme(Activity activity) {
        ExpenseUtil2.setThemeActionBarTabPage(activity);
    }
}
