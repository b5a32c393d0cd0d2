package com.garvador;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads one expense_report row for the web pages and the editors that edit a transaction.
 */
public class ExpenseNewAccount {

    /**
     * The expense_report row with _id rowId under the keys the editors read (account, property,
     * category, subcategory, paymentMethod, status, dateLong, amount, referenceNumber, description,
     * tax, property2, property3, property4, property5, tag); values are "" rather than null. Empty when there is no such row.
     */
    public static Map<String, String> retrieveExpensePerId(ExpenseDbAdapter db, long rowId) {
        Map<String, String> row = new HashMap<String, String>();
        boolean opened = !db.isDbOpen();
        if (opened) db.open();
        Cursor c = db.fetch("expense_report", null, "_id=?", new String[] {String.valueOf(rowId)}, null);
        if (c.moveToFirst()) {
            String[][] keys = {{"account", "account"}, {"property", "property"}, {"category", "category"},
                    {"subcategory", "subcategory"}, {"paymentMethod", "payment_method"}, {"status", "status"},
                    {"dateLong", "expensed"}, {"amount", "amount"}, {"referenceNumber", "reference_number"},
                    {"description", "description"}, {"tax", "tax"}, {"property2", "property2"},
                    {"property3", "property3"}, {"property4", "property4"}, {"property5", "property5"},
                    {"tag", "expense_tag"}};
            for (String[] key : keys) {
                row.put(key[0], Util.strUtil(c.getString(c.getColumnIndex(key[1]))));
            }
        }
        c.close();
        if (opened) db.close();
        return row;
    }
}
