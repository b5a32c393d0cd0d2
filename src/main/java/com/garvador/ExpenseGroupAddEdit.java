package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Edits the icon of the category group in extra "category". The icon comes from
 * ExpenseCategoryIconSelection and is kept by drawable name in the CATEGORY_ICON setting, a map of
 * group name to icon; the reset choice removes the group's entry. Returns RESULT_OK once saved.
 */
public class ExpenseGroupAddEdit extends AppCompatActivity {
    private static final int ACTIVITY_ICON = 0;
    private ExpenseDbAdapter mDbAdapter;
    private String category;
    private ImageButton iconButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.expense_group_add_edit);
        ExpenseUtil2.setupInsets(this);
        setTitle(R.string.category_icon);

        mDbAdapter = new ExpenseDbAdapter(this);
        category = Util.strUtil(getIntent().getStringExtra("category"));
        ((TextView) findViewById(R.id.text1)).setText(category);
        iconButton = (ImageButton) findViewById(R.id.icon);
        setButtonIcon(this, mDbAdapter, category, iconButton, R.drawable.ic_category_24);
        iconButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(ExpenseGroupAddEdit.this, ExpenseCategoryIconSelection.class),
                        ACTIVITY_ICON);
            }
        });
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
        int resId = intent.getIntExtra("resId", -1);
        HashMap<String, String> iconMap = ExpenseUtil2.strToMap(
                ExpenseUtil2.getValue(this, mDbAdapter, "CATEGORY_ICON", ""));
        if (resId == -1) {
            iconMap.remove(category);
        } else {
            iconMap.put(category, getResources().getResourceEntryName(resId));
        }
        ExpenseUtil2.saveRecord(this, mDbAdapter, "expense_preference", "CATEGORY_ICON",
                new JSONObject(iconMap).toString());
        setButtonIcon(this, mDbAdapter, category, iconButton, R.drawable.ic_category_24);
        setResult(RESULT_OK);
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
