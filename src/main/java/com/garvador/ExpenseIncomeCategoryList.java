package com.garvador;

import android.os.Bundle;

/**
 * Income categories (setting INCOME_CATEGORY_LIST). As a picker it returns "category" as
 * "Income:" followed by the picked name.
 */
public class ExpenseIncomeCategoryList extends SortableItemList {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("default_string_resource", R.string.income_category_list);
        getIntent().putExtra("saved_string_key", "INCOME_CATEGORY_LIST");
        getIntent().putExtra("selected_item_key", "category");
        super.onCreate(savedInstanceState);
        setTitle(R.string.income_category);
    }

    @Override
    protected String getResultValue(String item) {
        return "Income:" + item;
    }
}
