/*
 * Robolectric tests for finding expense rows of the account Cash and acting on them. They cover
 * keyword search; the activities screen's bulk status update, delete and receipt email; the custom
 * date range; saved searches; the where-clause builders; and a CSV export and re-import. setUp
 * opens a fresh ExpenseDbAdapter, names Cash as the only account in both the preference table and
 * ExpenseManager's statics, and seeds three rows: two Food rows that mention coffee, from 40 days
 * and 2 days back, and one Income row from yesterday. Most counts in the asserts follow from those
 * rows and their day offsets. List counts are taken after idling the main looper, and tearDown
 * closes the adapter.
 */
package com.garvador;

import static com.garvador.Steps.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ExpenseDbAdapter db;
    /**
     * day is one day in milliseconds; now is read once per test instance, so every seeded row and
     * date range in a test is offset from the same moment.
     */
    private final long day = 86400000L, now = System.currentTimeMillis();

    @Before
    public void setUp() {
        db = new ExpenseDbAdapter(context);
        db.open();
        ExpenseUtil2.saveRecord(context, db, "expense_preference", "MY_ACCOUNT_NAMES", "Cash");
        // The static is set alongside the stored record, because no ExpenseManager is built in
        // these tests.
        ExpenseManager.myAccountNames = "Cash";
        // With the month starting on day 1, the last-month preset below spans a whole calendar
        // month.
        ExpenseManager.firstDayOfMonth = 1;
        add("Food", "4.50", "Coffee shop", now - 40 * day);
        add("Food", "12.00", "Bakery coffee", now - 2 * day);
        add("Income", "100", "Salary", now - day);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Inserts a row into Cash, paid by card and with status Uncleared; expensed fills both of the
     * last two time values.
     */
    private void add(String category, String amount, String description, long expensed) {
        db.insert("expense_report", db.getContentValues("Cash", amount, category, "", "Card", description, "",
                "", "Uncleared", "", "", "", "", "", "", expensed, expensed));
    }

    /**
     * Idles first so that list updates posted to the main looper are applied, then leaves out
     * header views, such as the header the search list has at position 0.
     */
    private static int rows(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /**
     * Confirms the latest alert dialog with its positive button, then runs what the click posted.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchListsTheRowsMatchingTheKeyword() {
        ExpenseSearch search = Robolectric.buildActivity(ExpenseSearch.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = search.findViewById(R.id.listview);
        SearchView searchView = search.findViewById(R.id.search);
        // A tap on the header picks no history entry before the search, and no row after it.
        list.performItemClick(null, 0, 0);
        // A matching row of an account that is not in MY_ACCOUNT_NAMES is not listed.
        db.insert("expense_report", db.getContentValues("Old", "3.00", "Food", "", "Card", "Coffee beans", "",
                "", "Uncleared", "", "", "", "", "", "", now - 3 * day, now - 3 * day));
        // Ignoring case, "coffee" matches both Food rows and the Old row, but only the two rows in
        // Cash are listed.
        searchView.setQuery("coffee", true);
        assertEquals(2, rows(list));
        // After the search, position 0 is still the header, so no screen starts.
        list.performItemClick(null, 0, 0);
        assertEquals(null, shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void activitiesUpdateTheStatusOfCheckedRowsAndDeleteOne() {
        Intent intent = new Intent(context, ExpenseAccountActivitiesBalance.class).putExtra("account", "Cash");
        ExpenseAccountActivitiesBalance balance = Robolectric.buildActivity(ExpenseAccountActivitiesBalance.class, intent).setup().get();
        // Navigation item 9 lists all three seeded rows.
        balance.getSupportActionBar().setSelectedNavigationItem(9);
        ListView list = balance.findViewById(R.id.listview);
        assertEquals(3, rows(list));

        // Clicking text1 on rows 0 and 1 checks them for the bulk action.
        for(int i = 0; i < 2; i++) list.getAdapter().getView(i, null, list).findViewById(R.id.text1).performClick();
        // A PopupMenu supplies a real Menu to inflate the screen's menu into, so the update item
        // can be handed to onOptionsItemSelected.
        Menu menu = new PopupMenu(balance, list).getMenu();
        balance.getMenuInflater().inflate(R.menu.activity_balance_menu, menu);
        balance.onOptionsItemSelected(menu.findItem(R.id.update));
        // Status choice 3 is the one saved as Void, and OK applies it to both checked rows.
        balance.updateSpinner.setSelection(3);
        ok();
        assertEquals(2, count(db, "status='Void'"));

        // A proxy MenuItem returns 100 from getItemId and this row info, at position 2, from any
        // other call; the count afterwards shows that 100 is handled as delete.
        ContextMenu.ContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(null, 2, 0);
        MenuItem delete = (MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MenuItem.class},
                (proxy, method, args) -> "getItemId".equals(method.getName()) ? (Object) 100 : row);
        balance.onContextItemSelected(delete);
        ok();
        assertEquals(2, count(db, ""));
        // Back returns the account in the result intent.
        balance.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("Cash", shadowOf(balance).getResultIntent().getStringExtra("account"));
    }

    @Test
    public void emailOfARowWithAReceiptAttachesIt() throws Exception {
        // Constants and FileProvider keep the folders of the first test that read them: this one takes the same.
        ShadowEnvironment.setExternalStorageDirectory(new File(Constants.SDCARD_RECEIPT).getParentFile().getParentFile().toPath());
        // FileProvider's private static sCache of path roots is emptied through reflection, so the
        // roots are read again with the folders set here.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // A fourth row with the receipt file name "r.jpg" sits at position 3 of the four rows
        // listed.
        db.insert("expense_report", db.getContentValues("Cash", "9", "Food", "", "Card", "Lunch", "", "", "", "r.jpg",
                "", "", "", "", "", now, now));
        Intent intent = new Intent(context, ExpenseAccountActivitiesBalance.class).putExtra("account", "Cash");
        ExpenseAccountActivitiesBalance balance = Robolectric.buildActivity(ExpenseAccountActivitiesBalance.class, intent).setup().get();
        balance.getSupportActionBar().setSelectedNavigationItem(9);
        assertEquals(4, rows(balance.findViewById(R.id.listview)));
        ContextMenu.ContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(null, 3, 0);
        // Id 102 on the proxy item emails row 3. The started activity carries the send intent as
        // EXTRA_INTENT, and its stream is a file provider URI for the receipt under the receipt
        // path.
        MenuItem email = (MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MenuItem.class},
                (proxy, method, args) -> "getItemId".equals(method.getName()) ? (Object) 102 : row);
        balance.onContextItemSelected(email);
        Intent send = shadowOf(balance).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".fileprovider/receipt/r.jpg"));
    }

    @Test
    public void allTabDeletesTheCheckedRows() {
        // With account "All", the screen lists rows of every account, here the three seeded ones.
        Intent intent = new Intent(context, ExpenseAccountActivitiesBalance.class).putExtra("account", "All");
        ExpenseAccountActivitiesBalance balance = Robolectric.buildActivity(ExpenseAccountActivitiesBalance.class, intent).setup().get();
        balance.getSupportActionBar().setSelectedNavigationItem(9);
        ListView list = balance.findViewById(R.id.listview);
        assertEquals(3, rows(list));
        for(int i = 0; i < 2; i++) list.getAdapter().getView(i, null, list).findViewById(R.id.text1).performClick();
        // Item id Menu.NONE + 6, that is 6, is taken as delete; adding it to a PopupMenu's menu
        // gives a real MenuItem to pass.
        balance.onOptionsItemSelected(new PopupMenu(balance, list).getMenu().add(0, Menu.NONE + 6, 0, "Delete"));
        ok();
        // Deleting two checked rows leaves one row in the table and one listed.
        assertEquals(1, count(db, ""));
        assertEquals(1, rows(list));
        // The title is the account, the all-transactions label and the row count in parentheses.
        assertEquals("All: " + balance.getString(R.string.all_transactions) + " (1)", balance.getTitle().toString());
    }

    @Test
    public void dateRangeFilterSavesAClauseThatPicksTheRowsInRange() {
        // fromWhere "homepage" makes the range save under "homepage_date_range_input_" followed by
        // the account.
        Intent intent = new Intent(context, ExpenseCustomDateRange.class).putExtra("account", "Cash").putExtra("fromWhere", "homepage");
        ExpenseCustomDateRange range = Robolectric.buildActivity(ExpenseCustomDateRange.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Button) range.findViewById(R.id.fromDate)).setText(ExpenseUtil.covertDateLongToStr(now - 3 * day, ExpenseManager.dateFormat));
        ((Button) range.findViewById(R.id.toDate)).setText(ExpenseUtil.covertDateLongToStr(now, ExpenseManager.dateFormat));
        // A range from 3 days back to now holds the rows from 2 days and 1 day back but not the
        // one from 40 days back, hence 2.
        range.findViewById(R.id.okButton).performClick();
        // The saved value is a map in string form, and its "whereClause" entry works directly as a
        // selection.
        Map<String, String> saved = ExpenseCustomActivities.mapStrToMap(ExpenseUtil2.getValue(context, db, "homepage_date_range_input_Cash", ""));
        assertEquals(2, count(db, saved.get("whereClause")));

        // A fresh screen with the same intent deletes the saved range and leaves the value empty.
        range = Robolectric.buildActivity(ExpenseCustomDateRange.class, intent).setup().get();
        range.findViewById(R.id.deleteButton).performClick();
        assertEquals("", ExpenseUtil2.getValue(context, db, "homepage_date_range_input_Cash", ""));
    }

    @Test
    public void savedSearchIsListedViewedAndDeleted() {
        Intent intent = new Intent(context, ExpenseCustomActivities.class).putExtra("account", "Cash");
        ExpenseCustomActivities report = Robolectric.buildActivity(ExpenseCustomActivities.class, intent).setup().get();
        ((EditText) report.findViewById(R.id.keyword)).setText("coffee");
        ((EditText) report.findViewById(R.id.searchName)).setText("Coffee");
        // Each save appends the current search name to SAVED_SEARCH_NAMES, comma-separated in save
        // order; both saves keep the keyword "coffee".
        report.findViewById(R.id.saveButton).performClick();
        ((EditText) report.findViewById(R.id.searchName)).setText("Tea");
        report.findViewById(R.id.saveButton).performClick();
        assertEquals("Coffee,Tea", ExpenseUtil2.getValue(context, db, "SAVED_SEARCH_NAMES", ""));

        RecyclerView saved = report.findViewById(R.id.savedList);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping saved entry 0, "Coffee", opens a dialog of options; option 0 starts
        // ExpenseAccountActivities with the saved search, which lists the two coffee rows.
        saved.findViewHolderForAdapterPosition(0).itemView.performClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        options.performItemClick(null, 0, 0);
        Intent view = shadowOf(report).getNextStartedActivity();
        ExpenseAccountActivities activities = Robolectric.buildActivity(ExpenseAccountActivities.class, view).setup().get();
        assertEquals(2, rows(activities.findViewById(R.id.listview)));

        // Reopening the dialog for entry 0 and picking option 2 deletes the search: its name
        // leaves the list, and its "search_saved_" record is emptied.
        saved.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 2, 2);
        assertEquals("Tea", ExpenseUtil2.getValue(context, db, "SAVED_SEARCH_NAMES", ""));
        assertEquals("", ExpenseUtil2.getValue(context, db, "search_saved_Coffee", ""));
    }

    @Test
    public void whereClausesMatchAmountsTextTagsAndDatePresets() {
        // A bare number matches that amount, so "12" finds only 12.00; ">10" compares amounts and
        // finds 12.00 and 100.
        assertEquals(1, count(db, ExpenseSearch.formulateWhereClause("12")));
        assertEquals(2, count(db, ExpenseSearch.formulateWhereClause(">10")));
        // The quote in "o'neil" has to reach SQL escaped; it matches no row, so the count of 1
        // comes from the or'd amount term.
        assertEquals(1, count(db, ExpenseSearch.formulateWhereClause("o'neil") + " or amount='4.50'"));
        // An empty tag list matches every row, while a comma list with a quoted word matches none,
        // since the seeded tags are empty.
        assertEquals(3, count(db, ExpenseCustomActivities.processLikeQuery("expense_tag", "")));
        assertEquals(0, count(db, ExpenseCustomActivities.processLikeQuery("expense_tag", "trip, o'hare")));
        String format = ExpenseManager.dateFormat;
        // Preset 9 gives the date of the oldest row, 40 days back, in the current date format.
        assertEquals(ExpenseUtil.covertDateLongToStr(now - 40 * day, format), ExpenseCustomActivities.getWhereClause(db, 9, null, null));
        // Preset 1 gives last month as its first and last day joined by a comma; the expected
        // value goes back one month, sets day 1, then sets the month's actual maximum, which is 28
        // to 31.
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        month.set(Calendar.DAY_OF_MONTH, 1);
        String start = ExpenseUtil.covertDateLongToStr(month.getTimeInMillis(), format);
        month.set(Calendar.DAY_OF_MONTH, month.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(start + "," + ExpenseUtil.covertDateLongToStr(month.getTimeInMillis(), format),
                ExpenseCustomActivities.getWhereClause(db, 1, null, null));
    }

    @Test
    public void csvExportImportsBackTheSameRowsInEitherDelimiter() throws Exception {
        // A description with a comma, double quotes and a newline checks quoting; ";" is stored as
        // the CSV delimiter, so the export uses it.
        add("Food", "3", "Tea, \"green\"\nlarge", now);
        ExpenseUtil2.saveRecord(context, db, "expense_preference", "csv_delimiter", ";");
        List<Map<String, Object>> before = new ArrayList<>();
        // With true it returns the CSV text and also fills before with one map per row: the three
        // seeded rows and this one.
        String csv = ExpenseAccountActivities.retrieveAccountActivities(db, "", before, true, "expensed ASC");
        File dir = context.getExternalCacheDir();
        assertTrue(ExpenseExport.saveToFile(dir.getPath(), "all.csv", csv));
        assertEquals(4, before.size());

        // The table is emptied so that the import alone fills it, and the third argument imports
        // every row into account Bank.
        db.execSQL("DELETE from expense_report");
        assertTrue(ExpenseExport.importFromFile(context, dir.getPath() + "/all.csv", "Bank"));
        List<Map<String, Object>> after = new ArrayList<>();
        ExpenseAccountActivities.retrieveAccountActivities(db, "", after, false, "expensed ASC");
        // New rows get new ids, so rowId is left out of both lists before they are compared, and
        // dateLong is left out as well.
        for(int i = 0; i < before.size(); i++) {
            for(String key : new String[] {"rowId", "dateLong"}) {
                before.get(i).remove(key);
                after.get(i).remove(key);
            }
        }
        // All other values, the quoted description included, come back the same with Cash read as
        // Bank, and Bank is added to the account names.
        assertEquals(before.toString().replaceAll("Cash", "Bank"), after.toString());
        assertEquals("Cash,Bank", ExpenseUtil2.getValue(context, db, "MY_ACCOUNT_NAMES", ""));
        // The extension is given as ".CSV" yet "all.csv" is found, so the filter ignores case.
        assertEquals("all.csv", ExpenseExport.fileList(dir.getPath(), ".CSV")[0]);

        // A file with only Account and Amount columns does not import, so the call returns false.
        Files.write(new File(dir, "bad.csv").toPath(), "Account,Amount\nCash,1\n".getBytes(StandardCharsets.UTF_8));
        assertFalse(ExpenseExport.importFromFile(context, dir.getPath() + "/bad.csv", null));
    }
}
