package com.garvador;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database, personal_finance.db, with its six tables. open() acquires the
 * database and close() releases it, so a database file replaced on disk (a restore) is seen by
 * the next open(). Write-ahead logging is off, so the whole database lives in that one file.
 */
public class ExpenseDbAdapter {

    private static final String DATABASE_NAME = "personal_finance.db";
    private static final int DATABASE_VERSION = 1;

    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
    private static final String[] CREATE_TABLES = {
        "CREATE TABLE expense_report (" + ID + "account TEXT, amount TEXT, category TEXT, "
            + "subcategory TEXT, payment_method TEXT, description TEXT, reference_number TEXT, "
            + "property TEXT, status TEXT, property2 TEXT, expense_tag TEXT, tax TEXT, property3 TEXT, "
            + "property4 TEXT, property5 TEXT, expensed INTEGER, modified INTEGER)",
        "CREATE TABLE expense_repeating (" + ID + "account TEXT, description TEXT, amount TEXT, "
            + "number_of_payment TEXT, category TEXT, subcategory TEXT, payment_method TEXT, "
            + "frequency TEXT, remind_time TEXT, paid_cycle TEXT, next_payment_date INTEGER, "
            + "first_expensed INTEGER, created INTEGER, property TEXT, status TEXT, property2 TEXT, "
            + "property3 TEXT)",
        "CREATE TABLE expense_budget (" + ID + "account TEXT, category TEXT, subcategory TEXT, "
            + "frequency TEXT, amount TEXT, description TEXT, alert TEXT, property TEXT, "
            + "property2 TEXT, property3 TEXT, modified INTEGER)",
        "CREATE TABLE expense_note (" + ID + "note_title TEXT, note_content TEXT, note_order TEXT, "
            + "transaction_id TEXT, note_tag TEXT, reminder TEXT, status TEXT, property TEXT, "
            + "updated INTEGER)",
        "CREATE TABLE expense_category (" + ID + "category TEXT, subcategory TEXT)",
        "CREATE TABLE expense_preference (" + ID + "name TEXT, value TEXT)"
    };

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            db.disableWriteAheadLogging();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : CREATE_TABLES) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public ExpenseDbAdapter(Context ctx) {
        mCtx = ctx;
    }

    public void open() {
        if (isDbOpen()) {
            return;
        }
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
    }

    public boolean isDbOpen() {
        return mDb != null && mDb.isOpen();
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
        mDbHelper = null;
        mDb = null;
    }

    /** Runs raw SQL; an SQLException reaches the caller. */
    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    /** Runs a complete DELETE statement; false instead of an exception when it fails. */
    public boolean delete(String sql) {
        try {
            mDb.execSQL(sql);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public boolean delete(String table, long rowId) {
        return mDb.delete(table, "_id=?", new String[] { String.valueOf(rowId) }) > 0;
    }

    public boolean delete(String table, String column, String value) {
        return mDb.delete(table, column + "=?", new String[] { value }) > 0;
    }

    /** Returns the new row's _id, or -1 on failure. */
    public long insert(String table, ContentValues values) {
        return mDb.insert(table, null, values);
    }

    public boolean update(String table, long rowId, ContentValues values) {
        return mDb.update(table, values, "_id=?", new String[] { String.valueOf(rowId) }) > 0;
    }

    /** Sets one column to value on the rows matching where. */
    public boolean update(String table, String where, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return mDb.update(table, values, where, null) > 0;
    }

    /** Reads a table; columns null means all, orderBy is used verbatim and may end in LIMIT. */
    public Cursor fetch(String table, String[] columns, String where, String orderBy) {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(columns == null ? "*" : String.join(", ", columns)).append(" FROM ").append(table);
        if (where != null && where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null && orderBy.length() > 0) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return mDb.rawQuery(sql.toString(), null);
    }

    /** Reads a table with the "?" of where bound to whereArgs. */
    public Cursor fetch(String table, String[] columns, String where, String[] whereArgs, String orderBy) {
        return mDb.query(table, columns, where, whereArgs, null, null, orderBy);
    }

    public Cursor fetchExpense(String where, String orderBy) {
        return fetch("expense_report", null, where, orderBy);
    }

    public Cursor fetchBudgetExpense(String where, String orderBy) {
        return fetch("expense_budget", null, where, orderBy);
    }

    public Cursor fetchColumnFromExpenseTable(String column, String where, String orderBy) {
        return fetch("expense_report", new String[] { column }, where, orderBy);
    }

    /** One expense_report row. */
    public ContentValues getContentValues(String account, String amount, String category,
            String subcategory, String paymentMethod, String description, String referenceNumber,
            String property, String status, String property2, String expenseTag, String tax,
            String property3, String property4, String property5, long expensed, long modified) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("amount", amount);
        values.put("category", category);
        values.put("subcategory", subcategory);
        values.put("payment_method", paymentMethod);
        values.put("description", description);
        values.put("reference_number", referenceNumber);
        values.put("property", property);
        values.put("status", status);
        values.put("property2", property2);
        values.put("expense_tag", expenseTag);
        values.put("tax", tax);
        values.put("property3", property3);
        values.put("property4", property4);
        values.put("property5", property5);
        values.put("expensed", expensed);
        values.put("modified", modified);
        return values;
    }

    /** One expense_repeating row. */
    public ContentValues setRepeatingContentValues(String account, String description, String amount,
            String numberOfPayment, String category, String subcategory, String paymentMethod,
            String frequency, String remindTime, String paidCycle, long nextPaymentDate,
            long firstExpensed, long created, String property, String status, String property2,
            String property3) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("description", description);
        values.put("amount", amount);
        values.put("number_of_payment", numberOfPayment);
        values.put("category", category);
        values.put("subcategory", subcategory);
        values.put("payment_method", paymentMethod);
        values.put("frequency", frequency);
        values.put("remind_time", remindTime);
        values.put("paid_cycle", paidCycle);
        values.put("next_payment_date", nextPaymentDate);
        values.put("first_expensed", firstExpensed);
        values.put("created", created);
        values.put("property", property);
        values.put("status", status);
        values.put("property2", property2);
        values.put("property3", property3);
        return values;
    }

    /** One expense_budget row. */
    public ContentValues setBudgetContentValues(String account, String category, String subcategory,
            String frequency, String amount, String description, String alert, String property,
            String property2, String property3, long modified) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("category", category);
        values.put("subcategory", subcategory);
        values.put("frequency", frequency);
        values.put("amount", amount);
        values.put("description", description);
        values.put("alert", alert);
        values.put("property", property);
        values.put("property2", property2);
        values.put("property3", property3);
        values.put("modified", modified);
        return values;
    }

    /** One expense_note row. */
    public ContentValues setNoteContentValues(String title, String content, String order,
            String transactionId, String tag, String reminder, String status, String property,
            long updated) {
        ContentValues values = new ContentValues();
        values.put("note_title", title);
        values.put("note_content", content);
        values.put("note_order", order);
        values.put("transaction_id", transactionId);
        values.put("note_tag", tag);
        values.put("reminder", reminder);
        values.put("status", status);
        values.put("property", property);
        values.put("updated", updated);
        return values;
    }

    /** One expense_category row. */
    public ContentValues getCategoryContentValues(String category, String subcategory) {
        ContentValues values = new ContentValues();
        values.put("category", category);
        values.put("subcategory", subcategory);
        return values;
    }
}
