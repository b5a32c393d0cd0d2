/*
 * Fills a monthly repeating entry from the calculator's extras and today's date. On Save it checks
 * the amount and the date, then inserts one expense_repeating row. Success sets the sync flag and
 * closes the screen; any failure leaves the screen open and shows a message.
 */
package com.garvador;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * New monthly repeating transaction for the payment a calculator worked out: the extras
 * "monthlyPayment" and "month" fill the amount and the number of payments, and Save stores the
 * entry in expense_repeating for the extra "account", starting on the date shown.
 */
public class ExpenseRepeatingTransaction extends AppCompatActivity {

    private EditText mDescription, mAmount, mNumberOfPayment, mFirstPaymentDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.expense_repeating_transaction);
        ExpenseUtil2.setupInsets(this);
        final String account = getIntent().getStringExtra("account");
        setTitle(getResources().getString(R.string.repeating_transaction) + " - " + account);

        mDescription = findViewById(R.id.expenseDescriptionRepeat);
        mAmount = findViewById(R.id.expenseAmountRepeat);
        mNumberOfPayment = findViewById(R.id.numberOfPayment);
        mFirstPaymentDate = findViewById(R.id.datePickerRepeat);
        // The extras arrive as strings, and a missing one leaves its field empty.
        mAmount.setText(getIntent().getStringExtra("monthlyPayment"));
        mNumberOfPayment.setText(getIntent().getStringExtra("month"));
        // The first payment date starts as today, in the same format save uses to parse it back.
        mFirstPaymentDate.setText(new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US).format(new Date()));

        findViewById(R.id.expenseSave).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (save(account)) {
                    ExpenseUtil2.updateSyncFlag(ExpenseRepeatingTransaction.this, true);
                    finish();
                } else {
                    Toast.makeText(ExpenseRepeatingTransaction.this, R.string.alert_save_fail_msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /** Stores a monthly entry ("1m") whose first and next payments fall on the date shown. */
    private boolean save(String account) {
        String amount = mAmount.getText().toString().replaceAll(",", "").trim();
        long firstPaymentDate;
        try {
            // Commas are removed first, so "1,200.50" passes; parseDouble only checks the amount,
            // and the string itself is what gets stored.
            Double.parseDouble(amount);
            // A date that does not match ExpenseManager.dateFormat throws, and the catch turns it,
            // like a bad amount, into a false result with nothing written.
            firstPaymentDate = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US)
                    .parse(mFirstPaymentDate.getText().toString()).getTime();
        } catch (Exception e) {
            return false;
        }
        ExpenseDbAdapter dbAdapter = new ExpenseDbAdapter(this);
        dbAdapter.open();
        // The same millis go in as both the first and the next payment date, so the schedule
        // starts on the chosen day, and the creation time is now; the number of payments is stored
        // as typed, without a check.
        ContentValues values = dbAdapter.setRepeatingContentValues(account,
                mDescription.getText().toString().trim(), amount, mNumberOfPayment.getText().toString().trim(),
                "", "", "", "1m", "0,0", "0", firstPaymentDate, firstPaymentDate, new Date().getTime(),
                "", "", "NO", "");
        // insert reports failure as -1.
        boolean saved = dbAdapter.insert("expense_repeating", values) != -1;
        dbAdapter.close();
        return saved;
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
