/*
 * Sets up the shared sortable list as a payee or a payer list by writing its settings into the
 * intent before the base onCreate runs, and supplies the matching built-in names as defaults.
 */
package com.garvador;

import android.os.Bundle;

/**
 * Payees (setting PAYEE_LIST), or payers (PAYER_LIST) when "categoryDisplay" starts with "Income".
 * As a picker it returns "payee".
 */
public class ExpensePayList extends SortableItemList {
    public static String[] defaultArr = {"Grocery Store", "Restaurant", "Gas Station", "Utility Company",
            "Landlord", "Pharmacy", "Online Store"};
    public static String[] payerList = {"Employer", "Client", "Bank", "Family", "Government"};
    private boolean isIncome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String categoryDisplay = getIntent().getStringExtra("categoryDisplay");
        // A missing "categoryDisplay" means payees; isIncome is set before super.onCreate, so
        // getDefaultItems already sees the right mode if it is called then.
        isIncome = categoryDisplay != null && categoryDisplay.startsWith("Income");
        getIntent().putExtra("saved_string_key", isIncome ? "PAYER_LIST" : "PAYEE_LIST");
        getIntent().putExtra("selected_item_key", "payee");
        super.onCreate(savedInstanceState);
        setTitle(isIncome ? R.string.payer : R.string.payee);
    }

    @Override
    protected String getDefaultItems() {
        return Util.arrayToString(isIncome ? payerList : defaultArr, ",");
    }
}
