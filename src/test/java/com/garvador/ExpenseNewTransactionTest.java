/*
 * Drives the new-transaction activity with intent extras, clicks its buttons and reads the stored
 * rows back through the database adapter. The tests cover a first save, an edit by rowId, a split
 * saved as several rows, a refused empty amount, and opening a saved row as a cheque from the
 * options menu. saveWith builds, saves and asserts RESULT_OK, so any test that uses it fails if
 * the save is refused.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExpenseNewTransactionTest {

    private ExpenseNewTransaction saveWith(Intent intent) {
        // setup() runs the activity through create, start and resume, so its views exist before
        // save is clicked.
        ExpenseNewTransaction activity = Robolectric.buildActivity(ExpenseNewTransaction.class, intent).setup().get();
        activity.findViewById(R.id.save).performClick();
        // The activity reports RESULT_OK only after a save it accepted; the empty-amount test
        // shows RESULT_CANCELED otherwise.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return activity;
    }

    @Test
    public void savesTheHandedTransactionThenUpdatesItByRowId() {
        // The category "Income:Interest" holds a colon; the part after it is stored as the
        // subcategory.
        ExpenseNewTransaction activity = saveWith(new Intent().putExtra("fromWhere", "tools")
                .putExtra("amount", "1234.5").putExtra("account", "Cash").putExtra("category", "Income:Interest")
                .putExtra("ref", "100").putExtra("description", "100 USD = 90 EUR"));
        // The result intent hands the saved account back to the caller.
        assertEquals("Cash", shadowOf(activity).getResultIntent().getStringExtra("account"));

        ExpenseDbAdapter db = new ExpenseDbAdapter(activity);
        db.open();
        Cursor c = db.fetchExpense("account='Cash'", null);
        c.moveToFirst();
        // The row's id is passed to the edit below as rowId, which makes that save update this
        // row.
        long rowId = c.getLong(c.getColumnIndex("_id"));
        assertEquals("1234.5", c.getString(c.getColumnIndex("amount")));
        assertEquals("Interest", c.getString(c.getColumnIndex("subcategory")));
        assertEquals("100", c.getString(c.getColumnIndex("reference_number")));
        c.close();

        // An edit, as the activity lists open it, changes the row instead of adding one.
        saveWith(new Intent().putExtra("fromWhere", "EditActivity").putExtra("rowId", rowId)
                .putExtra("amount", "20").putExtra("position", 3));
        c = db.fetchExpense("account='Cash'", null);
        // Still one Cash row, so the edit changed the first row rather than inserting a second
        // one.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("20", c.getString(c.getColumnIndex("amount")));
        // The edit intent carries no description, yet the row keeps the one from the first save.
        assertEquals("100 USD = 90 EUR", c.getString(c.getColumnIndex("description")));
        c.close();
        db.close();
    }

    @Test
    public void savesASplitAsOneRowPerCategory() {
        ExpenseNewTransaction activity = Robolectric.buildActivity(ExpenseNewTransaction.class,
                new Intent().putExtra("account", "Card")).setup().get();
        activity.findViewById(R.id.split).performClick();
        // Clicking split starts ExpenseSplitList. The test answers that request directly with
        // receiveResult and does not run the split screen.
        Intent split = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpenseSplitList.class.getName(), split.getComponent().getClassName());
        // Two parts, Food:Lunch for 12 and Car for 8, make up the 20.00 total.
        shadowOf(activity).receiveResult(split, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("categoryList", new ArrayList<>(Arrays.asList("Food:Lunch", "Car")))
                .putStringArrayListExtra("amountList", new ArrayList<>(Arrays.asList("12", "8")))
                .putExtra("amount", "20.00"));
        activity.findViewById(R.id.save).performClick();

        ExpenseDbAdapter db = new ExpenseDbAdapter(activity);
        db.open();
        // Sorting by category descending puts Food before Car, so the first row carries
        // subcategory Lunch and the second is Car with its own amount 8.
        Cursor c = db.fetchExpense("account='Card'", "category DESC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Lunch", c.getString(c.getColumnIndex("subcategory")));
        c.moveToNext();
        assertEquals("Car", c.getString(c.getColumnIndex("category")));
        assertEquals("8", c.getString(c.getColumnIndex("amount")));
        c.close();
        db.close();
    }

    @Test
    public void anEmptyAmountIsRefused() {
        ExpenseNewTransaction activity = Robolectric.buildActivity(ExpenseNewTransaction.class,
                new Intent().putExtra("account", "Cash")).setup().get();
        activity.findViewById(R.id.save).performClick();
        // With no amount typed, save shows this toast and leaves the result canceled.
        assertEquals("Please enter a valid number.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Confirms that no amount reached expense_report.
        assertEquals("0:null", Steps.value(new ExpenseDbAdapter(activity), "expense_report", "amount", null));
    }

    @Test
    public void aSavedRowOpensAsACheque() {
        ExpenseDbAdapter db = new ExpenseDbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        // A row whose arguments include amount 42.5, reference 1001 and payee Acme, which the
        // cheque intent must carry back.
        long rowId = db.insert("expense_report", db.getContentValues("Cash", "42.5", "Food", "", "Check", "rent",
                "1001", "Acme", "", "", "", "", "", "", "", 0, 0));
        db.close();
        ExpenseNewTransaction editor = Robolectric.buildActivity(ExpenseNewTransaction.class,
                new Intent().putExtra("rowId", rowId)).setup().get();
        // Menu.FIRST + 1 is the menu item that opens the saved row as a cheque.
        shadowOf(editor).clickMenuItem(Menu.FIRST + 1);
        Intent cheque = shadowOf(editor).getNextStartedActivity();
        assertEquals(CheckDisplay.class.getName(), cheque.getComponent().getClassName());
        // Joining the four extras compares them in one assertion; rowId arrives as a string.
        assertEquals("42.5 Acme 1001 " + rowId, cheque.getStringExtra("amount") + " " + cheque.getStringExtra("payee")
                + " " + cheque.getStringExtra("referenceNumber") + " " + cheque.getStringExtra("rowId"));
    }
}
