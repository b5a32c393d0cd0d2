/*
 * Exercises the category screens and the forms they open, chaining them as a device would: one
 * screen's captured Intent starts the next, and results travel back through receiveResult. The
 * split list and the calculator pass amounts this way, while the category picker, group editor and
 * icon picker pass icons and names, and the database then shows what the editor saved. Category
 * totals, the transfer search and the transaction-form defaults are checked through their lists,
 * the Intents they start and the shared preferences they write. Tests that need rows insert them
 * through ExpenseDbAdapter before starting any screen.
 */
package com.garvador;

import static com.garvador.Steps.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryScreensTest {
    /**
     * The application context from Robolectric, used to open the database and to read strings and
     * preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void splitReturnsItsRowsAndTheirTotal() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("categoryList", new ArrayList<>(Arrays.asList("Food", "Car")));
        // The second row starts with an empty amount and receives 7.50 below.
        intent.putStringArrayListExtra("amountList", new ArrayList<>(Arrays.asList("12.50", "")));
        ExpenseSplitList split = start(ExpenseSplitList.class, intent);
        ListView list = split.findViewById(android.R.id.list);
        // populateItems lays out the row views so that getChildAt can reach their fields.
        shadowOf(list).populateItems();
        ((EditText) list.getChildAt(1).findViewById(R.id.amount)).setText("7.50");
        // The calculator works out the first row's amount.
        list.getChildAt(0).findViewById(R.id.calc).performClick();
        // The calculator is started for a result, and this same Intent must be passed to
        // receiveResult so the split can match the reply to its request.
        Intent calcIntent = shadowOf(split).getNextStartedActivityForResult().intent;
        CalculatorActivity calc = start(CalculatorActivity.class, calcIntent);
        ((EditText) calc.findViewById(R.id.expression)).setText("(12.50+2)*2");
        // Menu item 1 closes the calculator with its result: (12.50 + 2) × 2 = 29, which goes into
        // the first row.
        calc.onOptionsItemSelected(new RoboMenuItem(1));
        shadowOf(split).receiveResult(calcIntent, shadowOf(calc).getResultCode(), shadowOf(calc).getResultIntent());

        // OK totals the rows, 29 + 7.50 = 36.50, and returns that total with the category list
        // unchanged.
        split.onOptionsItemSelected(new RoboMenuItem(R.id.ok));
        Intent result = shadowOf(split).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(split).getResultCode());
        assertEquals("36.50", result.getStringExtra("amount"));
        assertEquals(Arrays.asList("Food", "Car"), result.getStringArrayListExtra("categoryList"));
    }

    @Test
    public void splitKeepsEachRowsAmountWhenTheListReusesARowView() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("categoryList", new ArrayList<>(Arrays.asList("Food", "Car")));
        intent.putStringArrayListExtra("amountList", new ArrayList<>(Arrays.asList("12.50", "7.50")));
        ExpenseSplitList split = start(ExpenseSplitList.class, intent);
        ListView list = split.findViewById(android.R.id.list);
        // The list recycles the first row's view for the second row.
        list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);

        // Reusing row 0's view for row 1 must not carry 12.50 into row 1: each amount stays with
        // its own row and the total is 12.50 + 7.50 = 20.00.
        split.onOptionsItemSelected(new RoboMenuItem(R.id.ok));
        Intent result = shadowOf(split).getResultIntent();
        assertEquals("20.00", result.getStringExtra("amount"));
        assertEquals(Arrays.asList("12.50", "7.50"), result.getStringArrayListExtra("amountList"));
    }

    @Test
    public void pickedIconGoesBackToItsCallerAndTheCategoryShowsIt() {
        // Food gets a subcategory and Car none, and neither has an icon yet.
        ExpenseDbAdapter db = new ExpenseDbAdapter(context);
        db.open();
        db.insert("expense_category", db.getCategoryContentValues("Food", "Lunch"));
        db.insert("expense_category", db.getCategoryContentValues("Car", ""));
        db.close();

        ExpenseCategoryExpandableList picker = start(ExpenseCategoryExpandableList.class, new Intent());
        ExpandableListView groups = picker.findViewById(R.id.listview);
        shadowOf(groups).populateItems();
        // Groups are sorted by name: Car, then Food with its subcategory.
        groups.getChildAt(1).findViewById(R.id.icon_letter).performClick();
        // Tapping Food's letter opens the group editor with Food as its category.
        Intent editIntent = shadowOf(picker).getNextStartedActivity();
        assertEquals("Food", editIntent.getStringExtra("category"));

        ExpenseGroupAddEdit editor = start(ExpenseGroupAddEdit.class, editIntent);
        editor.findViewById(R.id.icon).performClick();
        Intent iconIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        ExpenseCategoryIconSelection icons = start(ExpenseCategoryIconSelection.class, iconIntent);
        // The icon picker gives each view its drawable id as its view id, so the Food drawable is
        // clicked by that id and comes back as resId.
        icons.findViewById(R.drawable.cat_food).performClick();
        ShadowActivity iconShadow = shadowOf(icons);
        assertEquals(R.drawable.cat_food, iconShadow.getResultIntent().getIntExtra("resId", 0));
        // The picked icon reaches the editor before Save is pressed, so the saved group includes
        // it.
        shadowOf(editor).receiveResult(iconIntent, iconShadow.getResultCode(), iconShadow.getResultIntent());
        editor.findViewById(R.id.save).performClick();

        // The picker reloads on the editor's result code alone; its data Intent is not needed, so
        // null is passed.
        shadowOf(picker).receiveResult(editIntent, shadowOf(editor).getResultCode(), null);
        shadowOf(groups).populateItems();
        // After repopulating, Food shows its chosen icon while Car, which has none, keeps its icon
        // view hidden.
        assertEquals(View.VISIBLE, groups.getChildAt(1).findViewById(R.id.icon).getVisibility());
        assertEquals(View.GONE, groups.getChildAt(0).findViewById(R.id.icon).getVisibility());
    }

    @Test
    public void settingsAddsEditsAndDeletesACategoryGroup() {
        Settings settings = start(Settings.class, new Intent());
        ListView rows = settings.findViewById(R.id.listview);
        shadowOf(rows).populateItems();
        // Row 8 of the settings list opens the category list.
        shadowOf(rows).performItemClick(8);
        ExpenseCategoryExpandableList list = start(ExpenseCategoryExpandableList.class,
                shadowOf(settings).getNextStartedActivity());
        // The first menu item adds a group; the form opens without a Delete button because there
        // is no saved group yet.
        shadowOf(list).clickMenuItem(android.view.Menu.FIRST);
        Intent addIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        ExpenseGroupAddEdit editor = start(ExpenseGroupAddEdit.class, addIntent);
        assertEquals(View.GONE, editor.findViewById(R.id.delete).getVisibility());
        ((EditText) editor.findViewById(R.id.text1)).setText("Home");
        ((EditText) editor.findViewById(R.id.subcategory)).setText("Rent\n\nPower\n");
        // Blank lines in the subcategory text are dropped, so "Rent\n\nPower\n" gives two
        // subcategories under Home.
        editor.findViewById(R.id.save).performClick();
        shadowOf(list).receiveResult(addIntent, shadowOf(editor).getResultCode(), null);
        ExpandableListView groups = list.findViewById(R.id.listview);
        assertEquals(1, groups.getExpandableListAdapter().getGroupCount());
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));

        // The group's letter opens it to edit: a rename keeps its subcategories, Delete drops it.
        shadowOf(groups).populateItems();
        groups.getChildAt(0).findViewById(R.id.icon_letter).performClick();
        editor = start(ExpenseGroupAddEdit.class, shadowOf(list).getNextStartedActivity());
        // The editor lists the group's subcategories sorted, one per line.
        assertEquals("Power\nRent", Steps.text(editor, R.id.subcategory));
        ((EditText) editor.findViewById(R.id.text1)).setText("House");
        editor.findViewById(R.id.save).performClick();
        ExpenseDbAdapter db = new ExpenseDbAdapter(context);
        // Renaming reaches both subcategory rows, which now carry the name House.
        assertEquals("2:House", Steps.value(db, "expense_category", "category", null));
        // A new group under a name another group has is refused, and that group keeps its subcategories.
        editor = start(ExpenseGroupAddEdit.class, new Intent());
        ((EditText) editor.findViewById(R.id.text1)).setText("House");
        ((EditText) editor.findViewById(R.id.subcategory)).setText("Gas");
        // Saving a new group named House is refused with a toast, and the existing group's two
        // rows stay as they were.
        editor.findViewById(R.id.save).performClick();
        assertEquals(context.getString(R.string.category_name_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("2:House", Steps.value(db, "expense_category", "category", null));
        editor = start(ExpenseGroupAddEdit.class, new Intent().putExtra("category", "House"));
        // Delete asks for confirmation; after the positive button, idling the main looper runs the
        // work that was posted, and then no House row remains.
        editor.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("0:null", Steps.value(db, "expense_category", "category", null));
    }

    @Test
    public void categoryTotalsOpenTheTransactionsOfASubcategory() {
        ExpenseDbAdapter db = new ExpenseDbAdapter(context);
        db.open();
        long now = System.currentTimeMillis();
        // The Bank row also matches Food/Lunch, but the Cash where clause leaves it out.
        String[][] rows = {{"Cash", "10", "Food", "Lunch"}, {"Cash", "5", "Food", "Dinner"},
                {"Cash", "20", "Car", "Fuel"}, {"Bank", "99", "Food", "Lunch"}};
        for (String[] row : rows) {
            db.insert("expense_report", db.getContentValues(row[0], row[1], row[2], row[3], "", "", "", "",
                    "", "", "", "", "", "", "", now, now));
        }
        db.close();

        Intent intent = new Intent().putExtra("account", "Cash").putExtra("whereClause", "account='Cash'");
        ExpenseCategoryExpandableActivities screen = start(ExpenseCategoryExpandableActivities.class, intent);
        ExpandableListView groups = screen.findViewById(R.id.listview);
        // Cash spends 35 in all, and Food's 10 + 5 = 15 is 15/35 = 42.86% of that, shown negative
        // because it is spending.
        shadowOf(groups).populateItems();
        // Car then Food, each with its total and share of all expenses.
        assertEquals("-15.00 | 42.86%",
                ((TextView) groups.getChildAt(1).findViewById(R.id.text2)).getText().toString());
        groups.expandGroup(1);
        // With Car collapsed at flat position 0 and Food at 1, Food's children take positions 2
        // and 3, and position 3 is expected to be Dinner.
        groups.performItemClick(null, 3, 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        // The subcategory opens the account's activity list, filtered by the caller's where clause
        // plus the category and subcategory.
        assertEquals(ExpenseAccountActivities.class.getName(), opened.getComponent().getClassName());
        assertEquals("account='Cash' and category='Food' and subcategory='Dinner'",
                opened.getStringExtra("whereClause"));
    }

    @Test
    public void transferSearchListsTheMatchingTransfers() {
        ExpenseDbAdapter db = new ExpenseDbAdapter(context);
        db.open();
        long now = System.currentTimeMillis();
        // Two repeating transfers to Savings, a one-off 12.50 from Checking and a monthly 12 from
        // Cash; only the first should match the filters below.
        db.insert("expense_repeating", db.setRepeatingContentValues("Checking", "rent", "12.50", "1",
                "Account Transfer", "", "", "0d", "", "0", now, now, now, "Savings", "", "NO", ""));
        db.insert("expense_repeating", db.setRepeatingContentValues("Cash", "fuel", "12", "1",
                "Account Transfer", "", "", "1m", "", "0", now, now, now, "Savings", "", "NO", ""));
        db.close();

        ExpenseAccountTransferSearch search = start(ExpenseAccountTransferSearch.class, new Intent());
        // An empty amount adds no amount term.
        search.findViewById(R.id.ok).performClick();
        assertFalse(shadowOf(search).getNextStartedActivity().getStringExtra("whereClause").contains("amount"));

        ((TextView) search.findViewById(R.id.fromAccount)).setText("Checking");
        // Once, Checking and 12.5 together select only the 12.50 transfer; 12.5 is expected to
        // match the stored 12.50.
        search.findViewById(R.id.rdOnce).performClick();
        ((EditText) search.findViewById(R.id.amountInput)).setText("12.5");
        search.findViewById(R.id.ok).performClick();
        ExpenseRepeatingTransferList list = start(ExpenseRepeatingTransferList.class,
                shadowOf(search).getNextStartedActivity());
        ListView rows = list.findViewById(R.id.listview);
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void transactionFormDefaultsAreSaved() {
        ExpenseNewTransaction editor = start(ExpenseNewTransaction.class, new Intent());
        // Menu.FIRST on the transaction form opens the screen for the form's defaults.
        editor.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
        ExpenseNewTransactionSetDefault screen = start(ExpenseNewTransactionSetDefault.class,
                shadowOf(editor).getNextStartedActivity());
        ListView rows = screen.findViewById(R.id.listview);
        shadowOf(rows).populateItems();
        // Row 3 switches off the payment-method field; the preference is read with a default of
        // true, so false shows it was written.
        shadowOf(rows).performItemClick(3);
        assertFalse(context.getSharedPreferences("MY_PORTFOLIO_TITLES", 0).getBoolean("payment_method", true));
        // The next form no longer offers the payment method.
        editor = start(ExpenseNewTransaction.class, new Intent());
        // A new form reads the preference when it is created, hiding the payment method while the
        // status stays visible.
        assertEquals(View.GONE, editor.findViewById(R.id.paymentMethod).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.status).getVisibility());
    }
}
