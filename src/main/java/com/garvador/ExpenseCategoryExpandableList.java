package com.garvador;

import android.content.Intent;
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

/**
 * The expense categories and their subcategories (table expense_category). As a picker a tap
 * returns "category" as "Category:Subcategory", or "Category" for a category without
 * subcategories. From the settings ("fromWhere" = "settings") the list is only shown. The group
 * icons open the category editor, and Add opens it for a new group.
 */
public class ExpenseCategoryExpandableList extends AppCompatActivity {
    private static final int EDIT_CATEGORY_ID = 1;
    private ExpandableListView listview;
    private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
    private List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
    private boolean isPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.expendablelistview);
        ExpenseUtil2.setupInsets(this);
        setTitle(R.string.expense_category);
        isPicker = !"settings".equals(getIntent().getStringExtra("fromWhere"));

        listview = (ExpandableListView) findViewById(R.id.listview);
        listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                returnCategory(groupData.get(groupPosition).get("category") + ":"
                        + childData.get(groupPosition).get(childPosition).get("subcategory"));
                return isPicker;
            }
        });
        listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (childData.get(groupPosition).size() > 0) {
                    return false;
                }
                returnCategory(groupData.get(groupPosition).get("category"));
                return isPicker;
            }
        });
        fillData();
    }

    private void fillData() {
        groupData.clear();
        childData.clear();
        ArrayList<String> categories = new ArrayList<String>();
        Map<String, ArrayList<String>> subcategories = new HashMap<String, ArrayList<String>>();
        ExpenseBudgetAdd.getCategories(new ExpenseDbAdapter(this), categories, subcategories);
        for (String category : categories) {
            Map<String, String> group = new HashMap<String, String>();
            group.put("category", category);
            groupData.add(group);
            List<Map<String, String>> children = new ArrayList<Map<String, String>>();
            for (String subcategory : subcategories.get(category)) {
                Map<String, String> child = new HashMap<String, String>();
                child.put("subcategory", subcategory);
                children.add(child);
            }
            childData.add(children);
        }

        listview.setAdapter(new ExpenseCategorySimpleExpandableListAdapter(this, groupData,
                R.layout.expense_expandable_subcategory_list, new String[] {"category"},
                new int[] {R.id.text1}, childData, R.layout.expense_expandable_subcategory_list_white,
                new String[] {"subcategory"}, new int[] {R.id.text1}));
    }

    private void returnCategory(String category) {
        if (!isPicker) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("category", category);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The adapter reads the category icons when it is built, so a changed group needs a new one.
        if (requestCode == EDIT_CATEGORY_ID && resultCode == RESULT_OK) {
            fillData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, Menu.FIRST, 0, R.string.add).setIcon(R.drawable.ic_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            startActivityForResult(new Intent(this, ExpenseGroupAddEdit.class), EDIT_CATEGORY_ID);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
