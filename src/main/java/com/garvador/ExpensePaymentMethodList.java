/*
 * Sets up the shared sortable list for payment methods by putting its default string resource,
 * storage key and result key on the intent before the base onCreate runs.
 */
package com.garvador;

import android.os.Bundle;

/**
 * Payment methods (setting PAYMENT_METHOD_KEY). As a picker it returns "paymentMethod".
 */
public class ExpensePaymentMethodList extends SortableItemList {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("default_string_resource", R.string.payment_method_list);
        getIntent().putExtra("saved_string_key", "PAYMENT_METHOD_KEY");
        getIntent().putExtra("selected_item_key", "paymentMethod");
        super.onCreate(savedInstanceState);
        setTitle(R.string.payment_method);
    }
}
