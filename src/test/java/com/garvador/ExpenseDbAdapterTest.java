/*
 * Checks the database adapter's return values under Robolectric. It inserts report rows through a
 * shared helper, then exercises update and delete by row id and by clause, the LIMIT inside an
 * order string, and how delete(String) and execSQL differ on a bad statement. Each test opens its
 * own adapter in setUp and closes it in tearDown, so every method runs with an open connection.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpenseDbAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ExpenseDbAdapter db;

    @Before
    public void setUp() {
        db = new ExpenseDbAdapter(context);
        db.open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Inserts a report row in account Cash with amount "1" and the given category, and returns the
     * insert's id. The expensed value is passed as both trailing long arguments, which is what the
     * ordering test sorts on.
     */
    private long addExpense(String category, long expensed) {
        return db.insert("expense_report", db.getContentValues("Cash", "1", category, "", "", "", "",
                "", "", "", "", "", "", "", "", expensed, expensed));
    }

    @Test
    public void insertUpdateAndDeleteReportWhetherTheyWorked() {
        long id = addExpense("Food", 1);
        assertTrue(id > 0);
        // An insert into a table that does not exist returns -1 instead of throwing.
        assertEquals(-1, db.insert("no_such_table", db.getCategoryContentValues("A", "B")));
        assertTrue(db.update("expense_report", id, db.getCategoryContentValues("Rent", "")));
        // id + 1 names no row, so update reports false rather than succeeding silently.
        assertFalse(db.update("expense_report", id + 1, db.getCategoryContentValues("Rent", "")));
        assertTrue(db.update("expense_report", "category='Rent'", "status", "Paid"));
        // The row's category is Rent by now, so a clause on Food matches nothing and update
        // returns false.
        assertFalse(db.update("expense_report", "category='Food'", "status", "Paid"));
        assertTrue(db.delete("expense_report", id));
        // The row is already gone, so a second delete of the same id returns false.
        assertFalse(db.delete("expense_report", id));
    }

    @Test
    public void deleteStatementFailsQuietlyWhileExecSqlThrows() {
        assertTrue(db.delete("DELETE from expense_budget where frequency='4'"));
        // delete(String) reports a failed statement as false, while execSQL lets the SQLException
        // through.
        assertFalse(db.delete("DELETE from no_such_table"));
        try {
            db.execSQL("DELETE from no_such_table");
            // Reached only if execSQL returned normally.
            throw new AssertionError("execSQL swallowed the error");
        } catch (SQLException expected) {
        }
        db.insert("expense_category", db.getCategoryContentValues("Kid's", "Toys"));
        // The value holds an apostrophe, and delete by column and value must still match that row.
        assertTrue(db.delete("expense_category", "category", "Kid's"));
    }

    @Test
    public void fetchExpenseTakesAnOrderByWithLimit() {
        addExpense("Old", 1);
        addExpense("New", 3);
        addExpense("Mid", 2);
        // Expensed values 1, 3 and 2 sort descending as New, Mid, Old, and the LIMIT inside the
        // order string keeps the first two.
        Cursor c = db.fetchExpense(null, "expensed DESC, modified DESC LIMIT 2");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("New", c.getString(c.getColumnIndex("category")));
        c.close();
    }
}
