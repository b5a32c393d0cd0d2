package com.garvador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adds a category group, or edits the one in extra "category": its name, its subcategories (one a
 * line, rows of expense_category) and its icon. The icon comes from ExpenseCategoryIconSelection
 * and is kept by drawable name in the CATEGORY_ICON setting, a map of group name to icon; the
 * reset choice removes the group's entry. Delete removes the group. Returns RESULT_OK once saved.
 */
public class ExpenseGroupAddEdit extends AppCompatActivity {
    private static final int ACTIVITY_ICON = 0;
    private ExpenseDbAdapter mDbAdapter;
    private String category;
    /** The drawable name of the group's icon, or null for none. */
    private String iconName;
    private ImageButton iconButton;
    private EditText mName;
    private EditText mSubcategories;
    private ArrayList<String> categories = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.expense_group_add_edit);
        ExpenseUtil2.setupInsets(this);
        setTitle(R.string.expense_category);

        mDbAdapter = new ExpenseDbAdapter(this);
        category = Util.strUtil(getIntent().getStringExtra("category"));
        mName = (EditText) findViewById(R.id.text1);
        mName.setText(category);
        mSubcategories = (EditText) findViewById(R.id.subcategory);
        HashMap<String, ArrayList<String>> subcategories = new HashMap<String, ArrayList<String>>();
        ExpenseBudgetAdd.getCategories(mDbAdapter, categories, subcategories);
        if (subcategories.containsKey(category)) {
            mSubcategories.setText(Util.listToString(subcategories.get(category), "\n"));
        }
        iconName = iconMap().get(category);
        iconButton = (ImageButton) findViewById(R.id.icon);
        setButtonIcon(this, mDbAdapter, category, iconButton, R.drawable.ic_category_24);
        iconButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(ExpenseGroupAddEdit.this, ExpenseCategoryIconSelection.class),
                        ACTIVITY_ICON);
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
        View delete = findViewById(R.id.delete);
        delete.setVisibility("".equals(category) ? View.GONE : View.VISIBLE);
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(ExpenseGroupAddEdit.this).setTitle(category)
                        .setMessage(R.string.delete_confirmation)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                saveGroup(null);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
            }
        });
    }

    private HashMap<String, String> iconMap() {
        return ExpenseUtil2.strToMap(ExpenseUtil2.getValue(this, mDbAdapter, "CATEGORY_ICON", ""));
    }

    /** Saves the group under the typed name, with a row for each subcategory line. */
    private void save() {
        String name = mName.getText().toString().trim();
        if (name.length() == 0) {
            mName.setError(getString(R.string.name));
            return;
        }
        if (!name.equals(category) && categories.contains(name)) {
            Toast.makeText(this, R.string.category_name_msg, Toast.LENGTH_LONG).show();
            return;
        }
        saveGroup(name);
    }

    /**
     * Replaces the group's rows of expense_category and its icon entry by those of name; a null
     * name deletes the group.
     */
    private void saveGroup(String name) {
        mDbAdapter.open();
        mDbAdapter.delete("expense_category", "category", category);
        HashMap<String, String> icons = iconMap();
        icons.remove(category);
        if (name != null) {
            mDbAdapter.delete("expense_category", "category", name);
            ArrayList<String> lines = new ArrayList<String>();
            for (String line : mSubcategories.getText().toString().split("\n")) {
                if (line.trim().length() > 0) {
                    lines.add(line.trim());
                }
            }
            // A group without subcategories is kept as one row with an empty subcategory.
            if (lines.isEmpty()) {
                lines.add("");
            }
            for (String line : lines) {
                mDbAdapter.insert("expense_category", mDbAdapter.getCategoryContentValues(name, line));
            }
            icons.remove(name);
            if (iconName != null) {
                icons.put(name, iconName);
            }
        }
        mDbAdapter.close();
        ExpenseUtil2.saveRecord(this, mDbAdapter, "expense_preference", "CATEGORY_ICON", new JSONObject(icons).toString());
        ExpenseUtil2.updateSyncFlag(this, true);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Shows on the button the icon saved for the group of categoryDisplay (the text before ':'),
     * or defaultResId when the group has none.
     */
    public static void setButtonIcon(Context context, ExpenseDbAdapter db, String categoryDisplay,
            ImageButton button, int defaultResId) {
        String group = Util.strUtil(categoryDisplay).split(":")[0];
        String iconName = ExpenseUtil2.strToMap(ExpenseUtil2.getValue(context, db, "CATEGORY_ICON", "")).get(group);
        int iconId = iconName == null ? 0
                : context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        button.setImageResource(iconId > 0 ? iconId : defaultResId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != ACTIVITY_ICON || resultCode != RESULT_OK || intent == null) {
            return;
        }
        // The icon is saved with the group.
        int resId = intent.getIntExtra("resId", -1);
        iconName = resId == -1 ? null : getResources().getResourceEntryName(resId);
        iconButton.setImageResource(resId == -1 ? R.drawable.ic_category_24 : resId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
