/*
 * Shows spending per category in an expandable list, with each category's subcategories as
 * children, and opens a filtered transaction list when a child is tapped. onCreate builds a SQL
 * filter from the intent extras and passes it to retrieveCategoryExpense, which fills groupData
 * and childData in place. Those lists are passed to the adapter and read again by the child-click
 * listener, so index i of groupData must match index i of childData. Percentages on expense groups
 * are shares of the non-Income total.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpenseCategoryExpandableActivities extends AppCompatActivity {
    /**
     * Holds the activity itself so the anonymous click listener below can use it as the Context
     * for its Intent.
     */
    private Context myApp = this;
    private ExpenseDbAdapter mDbAdapter;
    Menu mMenu;
    ExpandableListView listview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExpenseUtil2.setThemeActionBar1(this, true);
         setContentView(R.layout.expendablelistview);
        ExpenseUtil2.setupInsets(this);

        listview = (ExpandableListView) findViewById(R.id.listview);
        mDbAdapter = new ExpenseDbAdapter(this);

        Drawable res = listview.getResources().getDrawable(android.R.drawable.divider_horizontal_bright);
        listview.setDivider(res);
        listview.setChildDivider(res);

        List<Map<String,String>> groupData = new ArrayList<Map<String,String>>();
        List<List<Map<String,String>>> childData = new ArrayList<List<Map<String,String>>>();
        String account = getIntent().getStringExtra("account");
        // Opened as the category view with an account only, it covers that account's transactions.
        String whereClause = getIntent().hasExtra("whereClause") ? getIntent().getStringExtra("whereClause")
                : "account in (" + ExpenseUtil2.processStr("All".equals(account) ? ExpenseManager.myAccountNames : account) + ")";
        // Adds one children list to childData for every group it adds to groupData, keeping the
        // two lists aligned by position.
        retrieveCategoryExpense(mDbAdapter, whereClause, groupData, childData);
        // Group rows bind the "category" and "amount" keys to text1 and text2, and child rows bind
        // "subcategory" and "amount" to the same two view ids in a different layout.
        ExpenseCategorySimpleExpandableListAdapter listAdapter = new ExpenseCategorySimpleExpandableListAdapter(
                this,
                groupData,
                R.layout.expense_expandable_subcategory_list,
                new String[] { "category", "amount" },
                new int[] { R.id.text1, R.id.text2 },
                childData,
                R.layout.expense_expandable_subcategory_list_white,
                new String[] { "subcategory", "amount" },
                new int[] { R.id.text1, R.id.text2 }
        );
        listview.setAdapter(listAdapter);
        listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                String category =  groupData.get(groupPosition).get("category");
                String subCategory =  childData.get(groupPosition).get(childPosition).get("subcategory");
                // Narrows the parent filter, e.g. "account in (...)" with category Food becomes
                // "account in (...) and category='Food'"; a quote in the name is doubled by
                // escapeSql.
                String whereClause1 = whereClause + " and category='" + escapeSql(category) +"'";

                // A null subcategory adds no subcategory condition, so the opened list is filtered
                // by category only and its title ends in "null".
                if (subCategory != null)
                    whereClause1 += " and subcategory='" + escapeSql(subCategory) +"'";

                Bundle bundle = new Bundle();
                Intent intent = new Intent(myApp, ExpenseAccountActivities.class);
                bundle.putString("whereClause", whereClause1);
                bundle.putString("account", account);
                bundle.putString("title", category+":"+subCategory);
                intent.putExtras(bundle);
                startActivity(intent);
                // Returning false reports the click as not consumed.
                return false;
            }
        });

    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Opens the adapter, reads the matching rows in case-insensitive category order, and closes
     * the cursor and adapter after building both lists. Returns the non-Income total formatted by
     * convertToCurrency.
     */
    private String retrieveCategoryExpense(ExpenseDbAdapter db, String whereClause, List<Map<String,String>> groupData, List<List<Map<String,String>>> childData) {
        Cursor cursor = null;
        double total = 0;
        String summary = "";
        // account of the last row read; stored with every group
        String account = "";

        db.open();
        cursor = db.fetchExpense(whereClause,"category COLLATE NOCASE ASC");

        // Sums per category; keys are case-sensitive, so "food" and "Food" become separate groups
        // even though the query sorts them together.
        Map<String, String> categoryMap = new HashMap<String, String>();
        // Sums per pair, keyed "category:subcategory", e.g. "Food:Lunch"; a null subcategory gives
        // the key "Food:null".
        Map<String, String> categorySubMap = new HashMap<String, String>();
        // Each category's subcategories in first-seen order; this order becomes the child order.
        Map<String, ArrayList<String>> histSubCateg = new HashMap<String, ArrayList<String>>();
        // Categories in first-seen order, which sets the group order.
        ArrayList<String> categoryList = new ArrayList<String>();

        if (cursor != null && cursor.moveToFirst()) {
            int account1ColIndex = cursor.getColumnIndex("account");
            int amountClIndex = cursor.getColumnIndex("amount");
            int categoryColIndex  = cursor.getColumnIndex("category");
            int subcategoryColIndex  = cursor.getColumnIndex("subcategory");
            do {
                account = cursor.getString(account1ColIndex);
                String amount = cursor.getString(amountClIndex);
                String category = cursor.getString(categoryColIndex);
                String subcategory = cursor.getString(subcategoryColIndex);

                // The first row of a category seeds its sum through strUtil, and later rows are
                // added to it through addAmount.
                if (categoryMap.get(category) == null) {
                    categoryMap.put(category, ExpenseUtil.strUtil(amount));
                    categoryList.add(category);
                } else {
                    categoryMap.put(category, "" + ExpenseUtil.addAmount(categoryMap.get(category), amount));
                }

                String categkey = category+":"+subcategory;
                if (categorySubMap.get(categkey) == null) {
                    categorySubMap.put(categkey, ExpenseUtil.strUtil(amount));
                } else {
                    categorySubMap.put(categkey, "" + ExpenseUtil.addAmount(categorySubMap.get(categkey), amount));
                }

                if (histSubCateg.get(category) == null) {
                    ArrayList<String> subCategList = new ArrayList<String>();
                    subCategList.add(subcategory);
                    histSubCateg.put(category, subCategList);
                } else {
                    ArrayList<String> subCategList = histSubCateg.get(category);
                    // Keeps each subcategory at most once per category.
                    if (!subCategList.contains(subcategory)) {
                        subCategList.add(subcategory);
                    }
                }

                // Income rows stay out of the total, so percentages are shares of expenses only.
                total = !"Income".equalsIgnoreCase(category) ? ExpenseUtil.calcTotal(total, amount) : total;
            } while (cursor.moveToNext());
        }
        for (int i=0; i<categoryList.size(); i++) {
            Map<String,String> curGroupMap = new HashMap<String,String>();
            String category = Util.utlStr(categoryList.get(i));
            String amount = Util.utlStr(categoryMap.get(category));
            // An empty sum is shown as 0.
            amount = "".equals(amount) ? "0" : amount;
            amount = ExpenseUtil.convertToCurrency(amount);
            amount =  "Income".equalsIgnoreCase(category) ? "+" + amount : "-" + amount;
            // Math.abs drops the minus sign added above; e.g. Food summing to 50 against a total
            // of 200 gives 25.
            double percent = Math.abs(Util.convertStrToDouble(amount))/total*100;
            String percentStr = Util.toCurrency(percent) + "%";
            // Only non-Income groups get " | " and the percentage appended.
            amount = "Income".equalsIgnoreCase(category) ? amount : amount + " | " +percentStr;
            curGroupMap.put("category", category);
            curGroupMap.put("amount", amount);
            // Every group gets the account of the last row read, not the account of its own rows.
            curGroupMap.put("account", account);
            groupData.add(curGroupMap);
            ArrayList<String> subCategList = histSubCateg.get(category);

            List<Map<String,String>> children = new ArrayList<Map<String,String>>();
            for (int k=0; subCategList != null && k<subCategList.size(); k++) {
                Map<String,String> curChildMap = new HashMap<String,String>();
                String subCategory = subCategList.get(k);
                curChildMap.put("subcategory", subCategory);
                // Uses the same "category:subcategory" key as the row loop, so each child shows
                // the sum for that pair.
                amount = categorySubMap.get(category+":"+subCategList.get(k));
                amount = "Income".equalsIgnoreCase(category) ? "+"+ExpenseUtil.convertToCurrency(amount) : "-"+ExpenseUtil.convertToCurrency(amount);
                curChildMap.put("amount", amount);
                children.add(curChildMap);
            }
            childData.add(children);
        }

        // Closed only after both lists are built, because the loop above reads from the cursor.
        if (cursor != null) cursor.close();

        db.close();
        summary = ExpenseUtil.convertToCurrency(total);
        return summary;
    }

   @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar home button acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
