/*
 * Computes a tip and a total from a bill amount and a tip percentage, updating both results on
 * every edit to either field. OK passes the total on as "amount" to ExpenseNewTransaction,
 * together with the caller's fromWhere and account extras. When fromWhere is "tools" (in any case)
 * it starts that screen and stays open. Otherwise it returns the intent as its result and
 * finishes.
 */
package com.garvador;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The tip calculator of the tools menu. ExpenseTools passes its menu label as "title", fromWhere
 * and the account: the bill and the tip % give the tip and the total, and OK opens a new
 * transaction with the total from the tools (else hands the total back), as DiscountCalculator does.
 */
public class TipCalculator extends AppCompatActivity {
    private EditText billInput, tipInput;
    private TextView tipResult, totalResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, false);
        setContentView(R.layout.tip_calculator);
        ExpenseUtil2.setupInsets(this);
        setTitle(getIntent().getStringExtra("title"));
        billInput = findViewById(R.id.billInput);
        tipInput = findViewById(R.id.tipInput);
        tipResult = findViewById(R.id.tipResult);
        totalResult = findViewById(R.id.totalResult);
        // One watcher serves both fields. calculate re-reads both of them, so the results stay in
        // step whichever field changed.
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculate();
            }

            public void afterTextChanged(Editable editable) {
            }
        };
        billInput.addTextChangedListener(watcher);
        tipInput.addTextChangedListener(watcher);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Read when OK is clicked. A missing extra is null, which takes the else branch.
                String fromWhere = getIntent().getStringExtra("fromWhere");
                Intent intent = new Intent(TipCalculator.this, ExpenseNewTransaction.class)
                        .putExtra("fromWhere", fromWhere).putExtra("account", getIntent().getStringExtra("account"))
                        .putExtra("amount", totalResult.getText().toString().replaceAll(",", ""));
                if ("tools".equalsIgnoreCase(fromWhere)) {
                    startActivity(intent);
                } else {
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    private void calculate() {
        double bill = Util.convertStrToDouble(billInput.getText().toString());
        // The percentage is divided by 100. A bill of 80 with a tip of 15 gives 80*15/100 = 12, so
        // the screen shows 12.00 and a total of 92.00. Text that cannot be parsed counts as 0.
        double tip = bill * Util.convertStrToDouble(tipInput.getText().toString()) / 100;
        tipResult.setText(getString(R.string.tip) + ": " + Util.toCurrency(tip));
        totalResult.setText(Util.toCurrency(bill + tip));
    }
}
