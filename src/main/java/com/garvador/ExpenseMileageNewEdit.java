package com.garvador;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * The mileage editor: the transaction editor with a distance and a rate per mile or kilometre.
 * The amount is distance times rate, the payment method "rate/unit" (so lists open this editor
 * again) and the quantity "distance unit". The unit is the account's mileage setting
 * (&lt;account&gt;_AUTO_ACCOUNT) for a new row.
 */
public class ExpenseMileageNewEdit extends ExpenseNewTransaction {

    private EditText mDistance;
    private EditText mRate;
    private String unit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.mileage);
        mDistance = (EditText) findViewById(R.id.distance);
        mRate = (EditText) findViewById(R.id.rate);

        String paymentMethod = mPaymentMethod.getText().toString();
        int slash = paymentMethod.indexOf('/');
        if (slash != -1) {
            mRate.setText(paymentMethod.substring(0, slash).trim());
            unit = paymentMethod.substring(slash + 1).trim();
        } else {
            unit = ExpenseUtil2.getValue(this, mDbAdapter, mAccount.getText().toString() + "_AUTO_ACCOUNT", "mi");
        }
        unit = "km".equals(unit) ? "km" : "mi";
        mDistance.setText(property4.split(" ")[0]);
        mDistance.setHint(getString(R.string.distance) + " (" + unit + ")");
        mAmount.setVisibility(View.GONE);
        mPaymentMethod.setVisibility(View.GONE);
        findViewById(R.id.split).setVisibility(View.GONE);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.expense_mileage_new_edit;
    }

    @Override
    protected void save() {
        String distance = mDistance.getText().toString().replace(",", "").trim();
        String rate = mRate.getText().toString().replace(",", "").trim();
        mAmount.setText(Util.digitRound(Util.convertStrToDouble(distance) * Util.convertStrToDouble(rate), 2));
        mPaymentMethod.setText(rate + "/" + unit);
        property4 = distance + " " + unit;
        super.save();
    }
}
