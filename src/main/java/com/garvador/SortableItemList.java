/*
 * Shows names read from one stored setting, split on commas, and either hands a tapped name back
 * to the caller or, in edit mode, lets the user add and delete names, writing the whole list back
 * after each change. onCreate reads the extras, loads itemList through ExpenseUtil2.getValue with
 * getDefaultItems as the fallback, and binds it to an ArrayAdapter built on that same list object.
 * Because of this, save only has to persist the list and call notifyDataSetChanged. Subclasses can
 * override getDefaultItems and getResultValue to change the fallback text and what a pick returns.
 */
package com.garvador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * A list of names kept as one comma-separated setting in expense_preference. Extras:
 * "saved_string_key" (the setting), "default_string_resource" (its value when unset),
 * "selected_item_key" (the key the picked item is returned under) and "isEdit". As a picker a tap
 * returns the item; with isEdit the list is edited instead: items are added below the list and
 * deleted by a long press.
 */
public class SortableItemList extends AppCompatActivity {
    protected ExpenseDbAdapter mDbAdapter;
    /**
     * Assigned once in onCreate. Add and delete change it in place, because the adapter holds this
     * same list.
     */
    protected ArrayList<String> itemList;
    private ArrayAdapter<String> adapter;
    /**
     * The setting name that save writes the joined list under, inside expense_preference.
     */
    private String savedKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.sortable_item_list);
        ExpenseUtil2.setupInsets(this);

        mDbAdapter = new ExpenseDbAdapter(this);
        savedKey = getIntent().getStringExtra("saved_string_key");
        final String selectedKey = getIntent().getStringExtra("selected_item_key");
        // Defaults to false, so the screen acts as a picker unless the caller asks for editing.
        final boolean isEdit = getIntent().getBooleanExtra("isEdit", false);
        // strToList turns null or "" into an empty, changeable list, so add works even with
        // nothing stored.
        itemList = Util.strToList(ExpenseUtil2.getValue(this, mDbAdapter, savedKey, getDefaultItems()));

        ListView listView = (ListView) findViewById(R.id.listview);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, itemList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap does nothing, and the long-press listener handles deletion
                // instead.
                if (isEdit) {
                    return;
                }
                Intent intent = new Intent();
                // The result goes under the caller's own extra name, passed through the
                // getResultValue hook.
                intent.putExtra(selectedKey, getResultValue(itemList.get(position)));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        View addLayout = findViewById(R.id.addLayout);
        addLayout.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        // Returning here means a picker never registers the add button or the long-press delete.
        if (!isEdit) {
            return;
        }
        final EditText mItem = (EditText) findViewById(R.id.item);
        ImageButton addButton = (ImageButton) findViewById(R.id.addItem);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Commas separate the stored items, so they cannot be part of a name.
                String item = mItem.getText().toString().replace(",", " ").trim();
                // Text that is empty after trimming, or an exact, case-sensitive duplicate, is
                // ignored. For example, ", " becomes "" and adds nothing.
                if (item.length() == 0 || itemList.contains(item)) {
                    return;
                }
                itemList.add(item);
                mItem.setText("");
                save();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(SortableItemList.this)
                        .setTitle(itemList.get(position))
                        .setMessage(R.string.delete_confirmation)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes by the index captured at the long press.
                                itemList.remove(position);
                                save();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
                // Returning true consumes the long press, so the tap listener does not also run.
                return true;
            }
        });
    }

    /** The comma-separated items shown while the setting is unset. */
    protected String getDefaultItems() {
        // Reads a string resource id from the extra.
        return getString(getIntent().getIntExtra("default_string_resource", 0));
    }

    /** What a picked item is returned as. */
    protected String getResultValue(String item) {
        return item;
    }

    private void save() {
        // The whole list is rewritten each time. Names cannot hold commas (the add button replaces
        // them), so splitting the value on "," gives the same names back.
        ExpenseUtil2.saveRecord(this, mDbAdapter, "expense_preference", savedKey,
                Util.listToString(itemList, ","));
        adapter.notifyDataSetChanged();
        // RESULT_OK with no data tells the caller the list changed.
        setResult(RESULT_OK);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action bar's up arrow acts like back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
