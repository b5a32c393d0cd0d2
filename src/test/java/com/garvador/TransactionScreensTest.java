package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransactionScreensTest {

    private long insert(ExpenseDbAdapter db, String category, String amount, String paymentMethod, String quantity) {
        return db.insert("expense_report", db.getContentValues("Car", amount, category, "", paymentMethod, "",
                "", "", "", "", "", "", "", quantity, "", System.currentTimeMillis(), 0));
    }

    @Test
    public void mileageEditorPricesTheDistanceAtTheRowsRate() {
        ExpenseDbAdapter db = new ExpenseDbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        long rowId = insert(db, "Travel", "5", "0.5/km", "10 km");
        Intent edit = new Intent().putExtra("rowId", rowId).putExtra("paymentMethod", "0.5/km")
                .putExtra("fromWhere", "EditActivity").putExtra("position", 2);
        ExpenseMileageNewEdit activity = Robolectric.buildActivity(ExpenseMileageNewEdit.class, edit).setup().get();
        EditText distance = activity.findViewById(R.id.distance);
        assertEquals("10", distance.getText().toString());
        distance.setText("42");
        activity.findViewById(R.id.save).performClick();
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("position", 0));

        Cursor c = db.fetchExpense("_id=" + rowId, null);
        c.moveToFirst();
        assertEquals("21", c.getString(c.getColumnIndex("amount")));
        assertEquals("42 km", c.getString(c.getColumnIndex("property4")));
        c.close();
        db.close();
    }

    @Test
    public void detailsListEachDayOfTheMonthWithItsExpense() {
        ExpenseDbAdapter db = new ExpenseDbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        insert(db, "Food", "12.5", "Cash", "");
        insert(db, "Food", "7.5", "Cash", "");
        insert(db, "Income", "100", "Cash", "");
        db.close();
        Intent in = new Intent().putExtra("account", "Car").putExtra("typeId", 2).putExtra("tabId", 2);
        ExpenseDetails activity = Robolectric.buildActivity(ExpenseDetails.class, in).setup().get();
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        Calendar today = Calendar.getInstance();
        assertEquals(today.getActualMaximum(Calendar.DATE), adapter.getCount());
        TextView amount = adapter.getView(today.get(Calendar.DATE) - 1, null, null).findViewById(R.id.text2);
        assertEquals(": 20.00", amount.getText().toString());
    }
}
