/*
 * Builds one transaction form in three layers, applied in order: first the preference switches
 * that show or hide fields, then the stored expense_report row when a rowId is passed, then any
 * values in the starting intent, which overwrite both. The category and split pickers report back
 * through onActivityResult, which sets either a single category or the parallel split lists. save
 * checks the amount, turns the form (or each split entry) into ContentValues, updates or inserts
 * the rows, then sets the sync flag and finishes. The date field holds only a day, and getExpensed
 * merges it into the stored millis so the time of day is kept.
 */
package com.garvador;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The transaction editor. It is opened with the values of a new transaction (account, amount,
 * category, description, ...), or with the rowId of an expense_report row to edit. A tap on the
 * category opens the category picker, and Split opens ExpenseSplitList. Save writes the row (one
 * per split category) and returns the account, and the list position the caller passed, with
 * RESULT_OK. The fields the form offers follow ExpenseNewTransactionSetDefault's switches. A saved
 * row's Cheque item shows it as a cheque (CheckDisplay).
 */
public class ExpenseNewTransaction extends AppCompatActivity {

    /**
     * Created in onCreate before fillFromRow and the default-account lookup use it; save opens and
     * closes it around its writes.
     */
    protected ExpenseDbAdapter mDbAdapter;
    /**
     * The row being edited, or -1 for a new transaction.
     */
    private long rowId = -1;
    /**
     * Date and time of the transaction in millis. The date field changes only its day.
     */
    private long expensed;
    // Columns without a field of their own keep the values of the edited row.
    private String property2 = "";
    private String tax = "";
    private String property3 = "";
    protected String property4 = "";
    private String property5 = "";

    /**
     * Request codes that tell onActivityResult whether a result came from the category picker or
     * the split list.
     */
    private static final int ACTIVITY_CATEGORY = 1;
    private static final int ACTIVITY_SPLIT = 2;
    /**
     * Menu item ids counted from Menu.FIRST; CHEQUE_ID is only added while a stored row is being
     * edited.
     */
    private static final int SET_DEFAULT_ID = Menu.FIRST;
    private static final int CHEQUE_ID = Menu.FIRST + 1;
    /**
     * The categories and amounts ExpenseSplitList returns, or null for a transaction not split.
     */
    private ArrayList<String> splitCategories;
    /**
     * Set and cleared together with splitCategories; entry i is the amount for category i.
     */
    private ArrayList<String> splitAmounts;

    protected EditText mAccount;
    protected EditText mAmount;
    private EditText mDate;
    private EditText mCategory;
    protected EditText mPaymentMethod;
    private EditText mReferenceNumber;
    private EditText mPayee;
    private EditText mStatus;
    private EditText mDescription;
    private EditText mTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(getContentLayout());
        ExpenseUtil2.setupInsets(this);
        mDbAdapter = new ExpenseDbAdapter(this);

        mAccount = (EditText) findViewById(R.id.account);
        mAmount = (EditText) findViewById(R.id.amount);
        mDate = (EditText) findViewById(R.id.date);
        mCategory = (EditText) findViewById(R.id.category);
        mPaymentMethod = (EditText) findViewById(R.id.paymentMethod);
        mReferenceNumber = (EditText) findViewById(R.id.referenceNumber);
        mPayee = (EditText) findViewById(R.id.payee);
        mStatus = (EditText) findViewById(R.id.status);
        mDescription = (EditText) findViewById(R.id.description);
        mTag = (EditText) findViewById(R.id.tag);

        // The switches of ExpenseNewTransactionSetDefault choose which fields the form offers.
        SharedPreferences defaults = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
        // keys and fields are paired by index, so a new switch needs its key and its view id at
        // the same position in both arrays; a key that was never stored reads as true and the
        // field shows.
        String[] keys = {"split", "payment_method", "status", "ref_status", "payee_payer", "input_more"};
        int[] fields = {R.id.split, R.id.paymentMethod, R.id.status, R.id.referenceNumber, R.id.payee, R.id.tag};
        for (int i = 0; i < keys.length; i++) {
            findViewById(fields[i]).setVisibility(defaults.getBoolean(keys[i], true) ? View.VISIBLE : View.GONE);
        }
        // With the keyboard switch on, which is the default, the amount field takes focus and the
        // soft keyboard opens with the window.
        if (defaults.getBoolean("keyboard", true)) {
            mAmount.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // An intent without extras gets an empty bundle, so every lookup below falls back to its
        // default or to null.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // Without "dateLong" the transaction starts at the current time; fillFromRow replaces this
        // with a stored row's date.
        expensed = extras.getLong("dateLong", System.currentTimeMillis());
        // Only the presence of "rowId" switches to edit mode; the row is loaded before the date
        // field is filled, so the field shows the row's day.
        if (extras.containsKey("rowId")) {
            rowId = extras.getLong("rowId");
            fillFromRow();
        }
        setTitle(rowId == -1 ? R.string.new_transaction : R.string.edit_transaction);
        // getExpensed compares against the text written here to tell whether the user changed the
        // day.
        mDate.setText(new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US).format(new Date(expensed)));

        // The values the caller passes replace those of the stored row.
        setText(mAccount, extras.getString("account"));
        setText(mAmount, extras.getString("amount"));
        // Where both keys are given the later call wins: "firstPaymentDate" over "date", "ref"
        // over "referenceNumber" and "payee" over "property".
        setText(mDate, extras.getString("date"));
        setText(mDate, extras.getString("firstPaymentDate"));
        setText(mCategory, extras.getString("category"));
        setText(mPaymentMethod, extras.getString("paymentMethod"));
        setText(mReferenceNumber, extras.getString("referenceNumber"));
        setText(mReferenceNumber, extras.getString("ref"));
        setText(mPayee, extras.getString("property"));
        setText(mPayee, extras.getString("payee"));
        setText(mStatus, extras.getString("status"));
        setText(mDescription, extras.getString("description"));
        setText(mTag, extras.getString("tag"));
        // property2 has no field, so its stored value is replaced only by a non-null extra.
        if (extras.getString("property2") != null) {
            property2 = extras.getString("property2");
        }

        // A transaction belongs to one account, so "All" becomes the default account.
        String account = mAccount.getText().toString();
        if ("".equals(account) || "All".equals(account)) {
            mAccount.setText(ExpenseUtil.retrieveDefaultAccount(this, mDbAdapter));
        }

        mCategory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Category text starting with "Income" opens the income picker, and any other
                // text, empty included, opens the expense picker; after a split the joined text is
                // tested, so its first category decides.
                Class<?> picker = mCategory.getText().toString().startsWith("Income")
                        ? ExpenseIncomeCategoryList.class : ExpenseCategoryExpandableList.class;
                startActivityForResult(new Intent(ExpenseNewTransaction.this, picker), ACTIVITY_CATEGORY);
            }
        });
        Button split = (Button) findViewById(R.id.split);
        split.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ExpenseNewTransaction.this, ExpenseSplitList.class);
                // The split list is given the current lists, which are null before any split, so a
                // reopened split starts from the last one.
                intent.putExtra("isIncome", mCategory.getText().toString().startsWith("Income"));
                intent.putStringArrayListExtra("categoryList", splitCategories);
                intent.putStringArrayListExtra("amountList", splitAmounts);
                startActivityForResult(intent, ACTIVITY_SPLIT);
            }
        });
        Button save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * The layout, which holds at least the views of expense_new_transaction.
     */
    protected int getContentLayout() {
        return R.layout.expense_new_transaction;
    }

    /**
     * A value is applied only when it is non-null, so an absent extra leaves the field as it was,
     * while an empty string still clears it.
     */
    private static void setText(EditText field, String value) {
        if (value != null) {
            field.setText(value);
        }
    }

    /**
     * Loads the edited row from expense_report into the fields.
     */
    private void fillFromRow() {
        // An empty map means no row was found; the form then keeps its defaults and the "dateLong"
        // time.
        Map<String, String> row = ExpenseNewAccount.retrieveExpensePerId(mDbAdapter, rowId);
        if (row.isEmpty()) {
            return;
        }
        String subcategory = row.get("subcategory");
        mAccount.setText(row.get("account"));
        mAmount.setText(row.get("amount"));
        // The subcategory is shown after a colon, the same "category:subcategory" form that save
        // splits on its first colon, so an unchanged row is written back as it was; category Food
        // with subcategory Dining shows as Food:Dining.
        mCategory.setText("".equals(subcategory) ? row.get("category") : row.get("category") + ":" + subcategory);
        mPaymentMethod.setText(row.get("paymentMethod"));
        mReferenceNumber.setText(row.get("referenceNumber"));
        mPayee.setText(row.get("property"));
        mStatus.setText(row.get("status"));
        mDescription.setText(row.get("description"));
        mTag.setText(row.get("tag"));
        // The stored millis replace the intent's date, so the date field and getExpensed start
        // from the row's own date and time.
        expensed = Long.parseLong(row.get("dateLong"));
        // These columns have no field; they are kept here and written back unchanged by save.
        property2 = row.get("property2");
        tax = row.get("tax");
        property3 = row.get("property3");
        property4 = row.get("property4");
        property5 = row.get("property5");
    }

    /**
     * The day typed in the date field, at the time of day of the transaction. A date that does not
     * parse keeps the transaction's own date.
     */
    private long getExpensed() {
        SimpleDateFormat sdf = new SimpleDateFormat(ExpenseManager.dateFormat, Locale.US);
        String dateStr = mDate.getText().toString().trim();
        // When the day is unchanged the stored millis are returned without parsing.
        if (dateStr.equals(sdf.format(new Date(expensed)))) {
            return expensed;
        }
        try {
            Calendar day = Calendar.getInstance();
            // Only the year, month and day of the parsed text are used, and they are set on a
            // calendar that holds the stored millis, so the hour, minute and second stay; a
            // transaction at 14:30 moved to another day is saved at 14:30 on that day.
            day.setTime(sdf.parse(dateStr));
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(expensed);
            cal.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
            return cal.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
            return expensed;
        }
    }

    protected void save() {
        // Commas are stripped before the check, so "1,250.50" is tested as "1250.50"; a failing
        // amount shows a message and nothing is written. With a split, the amount checked is the
        // total field, not each split amount.
        if (!Util.isNumeric(mAmount.getText().toString().replace(",", "").trim())) {
            Toast.makeText(this, R.string.alert_valid_number_msg, Toast.LENGTH_LONG).show();
            return;
        }
        String account = mAccount.getText().toString().trim();
        // Without a split the form is treated as a one-entry split of its own category and amount,
        // so one loop handles both cases.
        ArrayList<String> categories = splitCategories;
        ArrayList<String> amounts = splitAmounts;
        if (categories == null) {
            categories = new ArrayList<String>(Arrays.asList(mCategory.getText().toString()));
            amounts = new ArrayList<String>(Arrays.asList(mAmount.getText().toString()));
        }
        // The date is worked out once, so every split row gets the same millis.
        long expensedTime = getExpensed();
        mDbAdapter.open();
        boolean saved = true;
        // A split is saved as one row per category; an edited row takes the first one.
        for (int i = 0; i < categories.size() && saved; i++) {
            // A category comes as "category:subcategory", as the callers pass it.
            String category = categories.get(i).trim();
            String subcategory = "";
            // Only the first colon splits, so "A:B:C" gives category "A" and subcategory "B:C";
            // without a colon the subcategory is empty.
            int colon = category.indexOf(':');
            if (colon != -1) {
                subcategory = category.substring(colon + 1);
                category = category.substring(0, colon);
            }
            // An entry with no matching amount is written with an empty amount; commas are
            // stripped as in the check above.
            String amount = i < amounts.size() ? amounts.get(i).replace(",", "").trim() : "";
            ContentValues values = mDbAdapter.getContentValues(account, amount, category, subcategory,
                    mPaymentMethod.getText().toString(), mDescription.getText().toString(),
                    mReferenceNumber.getText().toString(), mPayee.getText().toString(),
                    mStatus.getText().toString(), property2, mTag.getText().toString(), tax, property3,
                    property4, property5, expensedTime, System.currentTimeMillis());
            // Entry 0 replaces the edited row in place and later entries become new rows, so
            // editing a row into a three-way split leaves one updated row and two inserted ones; a
            // new transaction inserts every entry.
            if (i == 0 && rowId != -1) {
                saved = mDbAdapter.update("expense_report", rowId, values);
            } else {
                // insert reports failure as -1; a failed write ends the loop, and rows written
                // before it stay in the table.
                saved = mDbAdapter.insert("expense_report", values) != -1;
            }
        }
        mDbAdapter.close();
        // After a failure the activity stays open with the form as it is, and no result is set.
        if (!saved) {
            Toast.makeText(this, R.string.alert_save_fail_msg, Toast.LENGTH_SHORT).show();
            return;
        }
        // The sync flag is set only after every write succeeded.
        ExpenseUtil2.updateSyncFlag(this, true);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("account", account);
        // The caller's "position" is sent back unchanged, 0 if none was passed, together with the
        // trimmed account.
        bundle.putInt("position", getIntent().getIntExtra("position", 0));
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled picker, or one that returns no data, leaves the form as it was.
        if (resultCode != RESULT_OK || intent == null) {
            return;
        }
        if (requestCode == ACTIVITY_CATEGORY) {
            mCategory.setText(intent.getStringExtra("category"));
            // Picking a single category drops any split, so save goes back to writing one row.
            splitCategories = null;
            splitAmounts = null;
        } else if (requestCode == ACTIVITY_SPLIT) {
            splitCategories = intent.getStringArrayListExtra("categoryList");
            splitAmounts = intent.getStringArrayListExtra("amountList");
            // The category field only shows the joined split, for example "Food, Rent", because
            // save reads the lists themselves; the amount field shows the "amount" the split list
            // returns.
            mCategory.setText(Util.listToString(splitCategories, ", "));
            mAmount.setText(intent.getStringExtra("amount"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, SET_DEFAULT_ID, 0, R.string.default_account);
        // Cheque is offered only while a stored row is edited; CheckDisplay receives its rowId as
        // a string, along with the field texts as they stand now.
        if (rowId != -1) {
            menu.add(0, CHEQUE_ID, 0, R.string.cheque);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SET_DEFAULT_ID) {
            // Opens the switches screen; its changes show the next time this form is created,
            // since visibility is only set in onCreate.
            startActivity(new Intent(this, ExpenseNewTransactionSetDefault.class));
            return true;
        }
        if (item.getItemId() == CHEQUE_ID) {
            Intent intent = new Intent(this, CheckDisplay.class);
            intent.putExtra("account", mAccount.getText().toString());
            intent.putExtra("date", mDate.getText().toString());
            intent.putExtra("amount", mAmount.getText().toString());
            intent.putExtra("payee", mPayee.getText().toString());
            intent.putExtra("description", mDescription.getText().toString());
            intent.putExtra("referenceNumber", mReferenceNumber.getText().toString());
            intent.putExtra("rowId", String.valueOf(rowId));
            startActivity(intent);
            return true;
        }
        // The action bar's up arrow acts like Back and returns without setting a result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
