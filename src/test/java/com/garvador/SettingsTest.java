package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ExpenseDbAdapter db = new ExpenseDbAdapter(context);

    @After
    public void restoreSettings() {
        ExpenseManager.dateFormat = "yyyy-MM-dd";
        ExpenseManager.myAccountNames = null;
    }

    @Test
    public void launcherLoadsStoredSettingsIntoItsStatics() {
        ExpenseUtil2.saveRecord(context, db, "expense_preference", "DATE_FORMAT", "dd.MM.yyyy");
        ExpenseUtil2.saveRecord(context, db, "expense_preference", "MY_ACCOUNT_NAMES", "Cash,Visa");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(ExpenseManager.class, launch).setup();
        assertEquals(ExpenseManager.class.getName(), launch.getComponent().getClassName());
        assertEquals("dd.MM.yyyy", ExpenseManager.dateFormat);
        assertEquals("Cash,Visa", ExpenseManager.myAccountNames);
        assertEquals(1, ExpenseManager.firstDayOfMonth);
    }

    @Test
    public void preferencesAreUpsertedByNameAndDeleted() {
        assertTrue(ExpenseUtil2.saveRecord(context, db, "expense_preference", "it's", "1"));
        assertTrue(ExpenseUtil2.saveRecord(context, db, "expense_preference", "it's", "x"));
        assertEquals("x", ExpenseUtil2.getValue(context, db, "it's", "none"));
        assertEquals(7, ExpenseUtil2.getValue(context, db, "it's", 7));
        db.open();
        Cursor rows = db.fetch("expense_preference", null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();
        assertTrue(ExpenseUtil2.deleteValue(context, db, "it's"));
        assertFalse(ExpenseUtil2.deleteValue(context, db, "it's"));
        assertEquals(null, ExpenseUtil2.getValue(context, db, "it's", null));
        db.close();
    }
}
