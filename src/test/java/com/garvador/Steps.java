package com.garvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps the tests share: start a screen as its caller does, read a view, read the database. */
final class Steps {

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The number of rows that match, then the column of the first, e.g. "1:12.50". */
    static String value(ExpenseDbAdapter db, String table, String column, String where) {
        db.open();
        Cursor c = db.fetch(table, new String[] {"count(*)", column}, where, null);
        c.moveToFirst();
        String result = c.getInt(0) + ":" + c.getString(1);
        c.close();
        return result;
    }

    static int count(ExpenseDbAdapter db, String where) {
        Cursor c = db.fetchExpense(where, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
