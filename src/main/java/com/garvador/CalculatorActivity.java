/*
 * Evaluates an arithmetic expression the user types and shows its figure under the field after
 * each edit. A text watcher calls evaluate on every change, so the result line always matches the
 * current text. The OK menu item calls evaluate once more. It then either starts a new transaction
 * with the figure or returns the figure to the caller and closes.
 */
package com.garvador;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.objecthunter.exp4j.ExpressionBuilder;

import java.math.BigDecimal;

/**
 * Works out an arithmetic expression (+ - * / and brackets). Extra "amount" is the starting text.
 * OK returns the figure as "amount", a plain number without grouping commas; opened from the tools
 * list ("fromWhere" = "tools") it starts a new transaction of that amount in "account" instead.
 */
public class CalculatorActivity extends AppCompatActivity {
    /**
     * Menu item id of the OK action; onOptionsItemSelected matches on it.
     */
    private static final int OK_ID = 1;
    private EditText mExpression;
    private TextView mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.calculator);
        ExpenseUtil2.setupInsets(this);
        setTitle(R.string.calculator);

        mExpression = (EditText) findViewById(R.id.expression);
        mResult = (TextView) findViewById(R.id.result);
        // The watcher is attached before the starting text is set, so the setText below already
        // fills the result line for the passed amount.
        mExpression.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String result = evaluate();
                mResult.setText(result == null ? "" : "= " + result);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        String amount = getIntent().getStringExtra("amount");
        // Commas are stripped so a grouped figure such as "1,234.50" parses; evaluate strips them
        // again for whatever the user types later.
        mExpression.setText(amount == null ? "" : amount.replaceAll(",", ""));
    }

    /** The figure of the expression, or "" when it is empty, or null when it cannot be worked out. */
    private String evaluate() {
        String expression = mExpression.getText().toString().replaceAll(",", "").trim();
        if (expression.length() == 0) {
            return "";
        }
        try {
            // A half-typed input such as "3+" throws while parsing; the catch below turns that
            // into null so the result line simply empties.
            double value = new ExpressionBuilder(expression).build().evaluate();
            // The result is rounded half up to two places, e.g. 2/3 gives "0.67". A NaN or
            // infinite value makes new BigDecimal throw NumberFormatException, which the catch
            // also handles. toPlainString keeps the figure free of exponent notation.
            return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, OK_ID, 0, R.string.ok).setIcon(R.drawable.ic_action_accept)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == OK_ID) {
            String amount = evaluate();
            // Only an unworkable expression is refused; an empty one yields "" and is passed on as
            // the amount.
            if (amount == null) {
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                return true;
            }
            String fromWhere = getIntent().getStringExtra("fromWhere");
            Intent intent = new Intent(this, ExpenseNewTransaction.class);
            intent.putExtra("fromWhere", fromWhere);
            intent.putExtra("amount", amount);
            intent.putExtra("account", getIntent().getStringExtra("account"));
            // From the tools list the new transaction screen is opened and this screen stays
            // behind it. Otherwise the same intent only carries the result extras back to the
            // caller before this screen closes.
            if ("tools".equalsIgnoreCase(fromWhere)) {
                startActivity(intent);
            } else {
                setResult(RESULT_OK, intent);
                finish();
            }
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
