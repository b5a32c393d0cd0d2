package com.garvador;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The transaction editor. It is opened with the values of a new transaction (account, amount,
 * category, description, ...), or with the rowId of an expense_report row to edit. Save writes the
 * row and returns the account, and the list position the caller passed, with RESULT_OK.
 */
public class ExpenseNewTransaction extends AppCompatActivity {

    private ExpenseDbAdapter mDbAdapter;
    /**
     * The row being edited, or -1 for a new transaction.
     */
    private long rowId = -1;
    /**
     * Date and time of the transaction in millis. The date field changes only its day.
     */
    private long expensed;
    // Columns without a field of their own keep the values of the edited row.
    private String property2 = "";
    private String tax = "";
    private String property3 = "";
    private String property4 = "";
    private String property5 = "";

    private EditText mAccount;
    private EditText mAmount;
    private EditText mDate;
    private EditText mCategory;
    private EditText mPaymentMethod;
    private EditText mReferenceNumber;
    private EditText mPayee;
    private EditText mStatus;
    private EditText mDescription;
    private EditText mTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.expense_new_transaction);
        ExpenseUtil2.setupInsets(this);
        mDbAdapter = new ExpenseDbAdapter(this);

        mAccount = (EditText) findViewById(R.id.account);
        mAmount = (EditText) findViewById(R.id.amount);
        mDate = (EditText) findViewById(R.id.date);
        mCategory = (EditText) findViewById(R.id.category);
        mPaymentMethod = (EditText) findViewById(R.id.paymentMethod);
        mReferenceNumber = (EditText) findViewById(R.id.referenceNumber);
        mPayee = (EditText) findViewById(R.id.payee);
        mStatus = (EditText) findViewById(R.id.status);
        mDescription = (EditText) findViewById(R.id.description);
        mTag = (EditText) findViewById(R.id.tag);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        expensed = extras.getLong("dateLong", System.currentTimeMillis());
        if (extras.containsKey("rowId")) {
            rowId = extras.getLong("rowId");
            fillFromRow();
        }
        setTitle(rowId == -1 ? R.string.new_transaction : R.string.edit_transaction);
        mDate.setText(new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US).format(new Date(expensed)));

        // The values the caller passes replace those of the stored row.
        setText(mAccount, extras.getString("account"));
        setText(mAmount, extras.getString("amount"));
        setText(mDate, extras.getString("date"));
        setText(mDate, extras.getString("firstPaymentDate"));
        setText(mCategory, extras.getString("category"));
        setText(mPaymentMethod, extras.getString("paymentMethod"));
        setText(mReferenceNumber, extras.getString("referenceNumber"));
        setText(mReferenceNumber, extras.getString("ref"));
        setText(mPayee, extras.getString("property"));
        setText(mPayee, extras.getString("payee"));
        setText(mStatus, extras.getString("status"));
        setText(mDescription, extras.getString("description"));
        setText(mTag, extras.getString("tag"));
        if (extras.getString("property2") != null) {
            property2 = extras.getString("property2");
        }

        // A transaction belongs to one account, so "All" becomes the default account.
        String account = mAccount.getText().toString();
        if ("".equals(account) || "All".equals(account)) {
            mAccount.setText(ExpenseUtil.retrieveDefaultAccount(this, mDbAdapter));
        }

        Button save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
    }

    private static void setText(EditText field, String value) {
        if (value != null) {
            field.setText(value);
        }
    }

    /**
     * Loads the edited row from expense_report into the fields.
     */
    private void fillFromRow() {
        mDbAdapter.open();
        Cursor c = mDbAdapter.fetchExpense("_id=" + rowId, null);
        if (c != null && c.moveToFirst()) {
            String category = c.getString(c.getColumnIndex("category"));
            String subcategory = Util.strUtil(c.getString(c.getColumnIndex("subcategory")));
            mAccount.setText(c.getString(c.getColumnIndex("account")));
            mAmount.setText(c.getString(c.getColumnIndex("amount")));
            mCategory.setText("".equals(subcategory) ? category : category + ":" + subcategory);
            mPaymentMethod.setText(c.getString(c.getColumnIndex("payment_method")));
            mReferenceNumber.setText(c.getString(c.getColumnIndex("reference_number")));
            mPayee.setText(c.getString(c.getColumnIndex("property")));
            mStatus.setText(c.getString(c.getColumnIndex("status")));
            mDescription.setText(c.getString(c.getColumnIndex("description")));
            mTag.setText(c.getString(c.getColumnIndex("expense_tag")));
            expensed = c.getLong(c.getColumnIndex("expensed"));
            property2 = Util.strUtil(c.getString(c.getColumnIndex("property2")));
            tax = Util.strUtil(c.getString(c.getColumnIndex("tax")));
            property3 = Util.strUtil(c.getString(c.getColumnIndex("property3")));
            property4 = Util.strUtil(c.getString(c.getColumnIndex("property4")));
            property5 = Util.strUtil(c.getString(c.getColumnIndex("property5")));
        }
        if (c != null) {
            c.close();
        }
        mDbAdapter.close();
    }

    /**
     * The day typed in the date field, at the time of day of the transaction. A date that does not
     * parse keeps the transaction's own date.
     */
    private long getExpensed() {
        SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
        String dateStr = mDate.getText().toString().trim();
        if (dateStr.equals(sdf.format(new Date(expensed)))) {
            return expensed;
        }
        try {
            Calendar day = Calendar.getInstance();
            day.setTime(sdf.parse(dateStr));
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(expensed);
            cal.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
            return cal.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
            return expensed;
        }
    }

    private void save() {
        String account = mAccount.getText().toString().trim();
        // The category field holds "category:subcategory", as the callers pass it.
        String category = mCategory.getText().toString().trim();
        String subcategory = "";
        int colon = category.indexOf(':');
        if (colon != -1) {
            subcategory = category.substring(colon + 1);
            category = category.substring(0, colon);
        }
        ContentValues values = mDbAdapter.getContentValues(account,
                mAmount.getText().toString().replace(",", "").trim(), category, subcategory,
                mPaymentMethod.getText().toString(), mDescription.getText().toString(),
                mReferenceNumber.getText().toString(), mPayee.getText().toString(),
                mStatus.getText().toString(), property2, mTag.getText().toString(), tax, property3,
                property4, property5, getExpensed(), System.currentTimeMillis());

        mDbAdapter.open();
        boolean saved;
        if (rowId == -1) {
            rowId = mDbAdapter.insert("expense_report", values);
            saved = rowId != -1;
        } else {
            saved = mDbAdapter.update("expense_report", rowId, values);
        }
        mDbAdapter.close();
        if (!saved) {
            Toast.makeText(this, R.string.alert_save_fail_msg, Toast.LENGTH_SHORT).show();
            return;
        }
        ExpenseUtil2.updateSyncFlag(this, true);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("account", account);
        bundle.putInt("position", getIntent().getIntExtra("position", 0));
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
