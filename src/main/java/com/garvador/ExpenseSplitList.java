/*
 * Lets the user split one transaction across several categories by editing two parallel lists:
 * category names and amount strings, one pair per row. Rows start as two uncategorized entries
 * with blank amounts unless the intent supplies lists, and the add and delete buttons change both
 * lists together. A category is picked in another activity, and an amount is typed or taken from a
 * calculator activity. selectPos records which row a pending result belongs to. Each change
 * recomputes the total shown in the footer and title, and the OK menu item returns both lists plus
 * the total to the caller.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ExpenseSplitList extends AppCompatActivity {
    private ListView mListView;
    private ExpenseDbAdapter mDbAdapter;
    private EditListAdapter adapter = null;
    private EditText mNameInput;
    private TextView tvTotal;
    private ArrayList<String> splitAmountList, splitList;
    /**
     * Request codes that onActivityResult uses to tell a category result from an amount result.
     */
    private static final int ACTIVITY_CATEGORY = 0, ACTIVITY_AMOUNT = 1;
    private Context myApp = this;
    private String categoryStr;
    String uncategorized;
    private boolean isEdit = false;
    /**
     * Row whose category picker or calculator is open. The row click handlers set it, and
     * onActivityResult reads it when the result arrives.
     */
    private int selectPos = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);

        setContentView(R.layout.split_list);
        ExpenseUtil2.setupInsets(this);
        // Set the text in the title bar
        setTitle(R.string.split);

        isEdit = getIntent().getBooleanExtra("isEdit", false);

        mDbAdapter = new ExpenseDbAdapter(this);

        ArrayList<String> strList = getIntent().getStringArrayListExtra("categoryList");
        ArrayList<String> amtList = getIntent().getStringArrayListExtra("amountList");

        uncategorized = getResources().getString(R.string.uncategorized);
        // Income splits use the literal "Income" as the default category instead of the localized
        // uncategorized label.
        if (getIntent().getBooleanExtra("isIncome", false)) {
            uncategorized = "Income";
        }
        splitList = new ArrayList<String>(Arrays.asList(uncategorized, uncategorized));
        splitAmountList = new ArrayList<String>(Arrays.asList("", ""));
        // Each supplied list replaces its default only when non-empty, independently of the other,
        // so a caller must pass both to keep them paired.
        if (strList != null && strList.size() > 0) {
            splitList = strList;
        }
        if (amtList != null && amtList.size() > 0) {
            splitAmountList = amtList;
        }

        mListView = (ListView) findViewById(android.R.id.list);
        ImageButton mAddButton = (ImageButton) findViewById(R.id.addItem);
        ImageButton mSortButton = (ImageButton) findViewById(R.id.sort);
        final EditText mItem = (EditText) findViewById(R.id.item);
        adapter = new EditListAdapter(myApp, R.layout.touch_list_row_split, splitList);
        mListView.setAdapter(adapter);
        //set list view height
        ExpenseUtil2.setListViewHeightBasedOnItems(mListView);

        // The same preference that getView reads for the row shading.
        int theme = getSharedPreferences("MY_PORTFOLIO_TITLES", 0).getInt("THEME_COLOR", 0);

        Drawable editListDivider = mListView.getResources().getDrawable(android.R.drawable.divider_horizontal_bright);

        // dark themes use the dark divider
        if (theme == 1 || theme > 3) {
            editListDivider = mListView.getResources().getDrawable(R.drawable.divider_horizontal_dark_opaque);
        }

        mListView.setDivider(editListDivider);
        tvTotal = (TextView) findViewById(R.id.splitTotal);
        if (getIntent().getBooleanExtra("isIncome", false)) {
            tvTotal.setTextColor(Constants.GREEN);
        } else {
            tvTotal.setTextColor(Constants.RED);
        }

        mAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both lists grow together so each row index still finds its amount. The list
                // height is measured again because the ListView is sized to its items.
                splitList.add(uncategorized);
                splitAmountList.add("");
                adapter.notifyDataSetChanged();
                ExpenseUtil2.setListViewHeightBasedOnItems(mListView);
            }
        });

        mSortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sorts both lists in place as pairs, then rebinds the rows so each shows its new
                // category and amount.
                sortMyData(splitAmountList, splitList);
                adapter.notifyDataSetChanged();
            }
        });

        if(splitAmountList.size() > 0) {
            // Shows the starting total; for example, amounts "10" and "5" give 15 in the footer
            // and, formatted, in the title.
            tvTotal.setText(getResources().getString(R.string.amount) + ": " + calcTotal());
            setTitle(ExpenseUtil.convertToCurrencyWithMinus(calcTotal()));
        }

        TouchListView lv = (TouchListView) mListView;

    }

    /**
     * Inflates the split menu.
     *
     * @param menu the Menu in which items are to be placed
     * @return true as menu is displayed
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.split_menu, menu);
        return true;
    }

    /**
     * Handles selections from the menu.
     *
     * @param item the MenuItem that was selected
     * @return true if the selection was handled, false otherwise
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ok:
                // The total is computed from the amounts as they are now, the same value the
                // footer shows.
                String amount = calcTotal();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("categoryList", splitList);
                bundle.putStringArrayList("amountList", splitAmountList);
                bundle.putString("amount", amount);
                intent.putExtras(bundle);
                // Both lists are returned as they are, including rows with blank amounts.
                setResult(RESULT_OK, intent);
                finish();
                return true;
            case android.R.id.home:
                // Back leaves without setResult, so the caller gets a cancelled result and no
                // split.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Defaults used when the result carries no intent or extras. A cancelled result is ignored
        // below either way.
        String strVal = "";
        String amtVal = "";
        if(intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                strVal = b.getString("category");
                amtVal = b.getString("amount");
            }
        }
        switch (requestCode) {
            case ACTIVITY_CATEGORY:
                if (RESULT_OK == resultCode) {
                    // Replaces only the category of the row that opened the picker.
                    splitList.set(selectPos, strVal);
                    adapter.notifyDataSetChanged();
                    tvTotal.setText(getResources().getString(R.string.amount) + ": " + calcTotal());
                    setTitle(ExpenseUtil.convertToCurrencyWithMinus(calcTotal()));
                }
                break;
            case ACTIVITY_AMOUNT:
                if (RESULT_OK == resultCode) {
                    // The rebind below writes this amount into the row's field while its watcher
                    // is detached, so the stored value is not written again.
                    splitAmountList.set(selectPos, amtVal);
                    adapter.notifyDataSetChanged();
                    tvTotal.setText(getResources().getString(R.string.amount) + ": " + calcTotal());
                    setTitle(ExpenseUtil.convertToCurrencyWithMinus(calcTotal()));
                }
                break;
        }
    }

    /**
     * Sums every amount string through Util.convertStrToDouble, then formats the sum as currency
     * and strips commas so the result stays a plain number string. A sum shown as 1,234.50 comes
     * back as 1234.50.
     */
    private String calcTotal() {
        double total = 0.0d;

        for (int i = 0; i < splitAmountList.size(); i++) {
            String item = splitAmountList.get(i);
            double amt = Util.convertStrToDouble(item);
            total = total + amt;
        }

        return ExpenseUtil.convertToCurrency(total).replaceAll(",", "");
    }

    /**
     * Pairs each category with its parsed amount, sorts the pairs with ItemComparatorReverse and
     * writes them back, so both lists stay aligned. Amounts are rewritten as formatted currency
     * without commas, so typed text such as "5" comes back in that format. The amount list must be
     * at least as long as the category list.
     */
    public static void sortMyData(ArrayList<String> amountList, ArrayList<String> categoryList) {
        if (categoryList == null || categoryList.size() == 0) {
            return;
        }
        ArrayList<Item> itemList = new ArrayList<Item>();
        Item item[] = new Item[categoryList.size()];
        for (int i = 0; i < categoryList.size(); i++) {
            item[i] = new Item(null, categoryList.get(i),
                    Util.convertStrToDouble(amountList.get(i)), 0, false);
        }
        //sort
        Arrays.sort(item, new ItemComparatorReverse());
        for (int i = 0; i < item.length; i++) {
            categoryList.set(i, item[i].getName());
            amountList.set(i, ExpenseUtil.convertToCurrencyWithMinus("" + item[i].getValue()).
                    replaceAll(",",""));
        }
    }

    class MyTextWatcher implements TextWatcher {

        /**
         * Row index this watcher writes into. Each bind gives the row its own watcher.
         */
        private int editingPosition;

        public MyTextWatcher(int position) {
            editingPosition = position;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.equals("") && editingPosition > -1) {
                // Positions past the end are appended, so a shorter amount list grows as rows are
                // typed into.
                if (editingPosition < splitAmountList.size()) {
                    splitAmountList.set(editingPosition, s.toString());
                } else {
                    splitAmountList.add(s.toString());
                }
            }
            // The total refreshes on every keystroke.
            tvTotal.setText(getResources().getString(R.string.amount) + ": " + calcTotal());
            setTitle(ExpenseUtil.convertToCurrencyWithMinus(calcTotal()));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}

    }

    class EditListAdapter extends ArrayAdapter<String> {

        /**
         * The list passed in, which is splitList, so changes made by the activity appear after
         * notifyDataSetChanged.
         */
        private List<String> items;
        private int textViewResourceId;

        public EditListAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(final int loc, View convertView, final ViewGroup parent) {
            // Reuses a recycled row when one is given, so every value and listener below is reset
            // for the new position.
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = ExpenseSplitList.this.getLayoutInflater();
                v = inflater.inflate(textViewResourceId, parent, false);
            }
            TextView tv = (TextView) v.findViewById(R.id.text1);
            tv.setText(items.get(loc));
            final EditText etAmount = (EditText) v.findViewById(R.id.amount);
            // The watcher added at the row's last bind is kept under this tag. Removing it before
            // setText stops the recycled row's old watcher from copying this row's amount into the
            // previous position's slot.
            Object oldWatcher = etAmount.getTag(R.id.amount);
            if (oldWatcher instanceof MyTextWatcher) {
                etAmount.removeTextChangedListener((MyTextWatcher) oldWatcher);
            }
            // Sets the text only when an amount exists for this row.
            if(splitAmountList.size() > loc) {
                etAmount.setText(splitAmountList.get(loc));
            }
            RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.topLayout);
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getIntent().getBooleanExtra("isIncome", false)) {
                        Intent i = new Intent(myApp, ExpenseIncomeCategoryList.class);
                        startActivityForResult(i, ACTIVITY_CATEGORY);
                    } else {
                        Intent i = new Intent(myApp, ExpenseCategoryExpandableList.class);
                        startActivityForResult(i, ACTIVITY_CATEGORY);
                    }
                    // The picker's result is applied to this row in onActivityResult.
                    selectPos = loc;
                }
            });
            // Attached after setText, so filling in the stored amount does not fire it.
            MyTextWatcher watcher = new MyTextWatcher(loc);
            etAmount.setTag(R.id.amount, watcher);
            etAmount.addTextChangedListener(watcher);
            ImageView ivCalc = (ImageView) v.findViewById(R.id.calc);
            ivCalc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectPos = loc;
                    Intent i = new Intent(myApp, CalculatorActivity.class);
                    Bundle bundle = new Bundle();
                    // The calculator starts from the row's current text, and its answer comes back
                    // under ACTIVITY_AMOUNT.
                    bundle.putString("amount", etAmount.getText().toString());
                    i.putExtras(bundle);
                    startActivityForResult(i, ACTIVITY_AMOUNT);
                }
            });
            ImageView btDelete = (ImageView) v.findViewById(R.id.delete);
            TextView tvNum = (TextView) v.findViewById(R.id.number);
            tvNum.setText("" + (loc + 1));
            int basicColor;
            // Rows past the end of the palette get a random palette color. If the palette is
            // empty, nextInt throws and cyan is used.
            if (Constants.colors.length <= loc) {
                try {
                    int rnd = new Random().nextInt(Constants.colors.length);
                    basicColor = Constants.colors[rnd];
                } catch (Exception e) {
                    basicColor = Color.CYAN;
                    e.printStackTrace();
                }
            } else {
                basicColor = Constants.colors[loc];
            }
            LinearLayout llIcon = (LinearLayout)v.findViewById(R.id.icon);
            ShapeDrawable oval = new ShapeDrawable(new OvalShape());
            oval.setColorFilter(basicColor, PorterDuff.Mode.SRC_ATOP);
            llIcon.setBackgroundDrawable(oval);
            btDelete.setVisibility(View.VISIBLE);
            // The colored icon is hidden and the delete button is shown on every row.
            llIcon.setVisibility(View.GONE);
            btDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the same index from both lists so the later rows keep their pairing.
                    // The rebind renumbers them; for example, deleting row 2 of 3 makes the old
                    // row 3 show as 2.
                    splitList.remove(loc);
                    splitAmountList.remove(loc);
                    adapter.notifyDataSetChanged();
                    tvTotal.setText(getResources().getString(R.string.amount) + ": " + calcTotal());
                    setTitle(ExpenseUtil.convertToCurrencyWithMinus(calcTotal()));
                }
            });
            // Rows alternate between two background colors by index parity: even rows take the
            // first and odd rows the second.
            int colors[] = {822083583, -1143087651};
            int theme = getSharedPreferences("MY_PORTFOLIO_TITLES", 0).getInt("THEME_COLOR", 0);
            // Dark themes use a transparent and dark pair instead.
            if (theme == 1 || theme > 3) {
                int colorsBlack[] = {Color.TRANSPARENT, -1724303047};
                v.setBackgroundColor(colorsBlack[loc % 2]);
            } else {
                v.setBackgroundColor(colors[loc % 2]);
            }
            return v;
        }
    }

}
