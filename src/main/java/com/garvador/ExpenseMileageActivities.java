package com.garvador;

import android.os.Bundle;

/**
 * The mileage trips of a mileage account (extra "account"): the transactions whose payment method
 * is "rate/mi" or "rate/km", listed as ExpenseAccountActivities lists them.
 */
public class ExpenseMileageActivities extends ExpenseAccountActivities {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String account = getIntent().getStringExtra("account");
        getIntent().putExtra("whereClause", "account in (" + ExpenseUtil2.processStr(account)
                + ") and (payment_method like '%/mi%' or payment_method like '%/km%')");
        getIntent().putExtra("title", getString(R.string.mileage) + ": " + account);
        super.onCreate(savedInstanceState);
    }
}
