/*
 * Robolectric tests for the settings menu and the screens it opens. These include date and display
 * settings, language, local backup, restore and export, cheque settings, PIN setup and reset,
 * database sharing, repair of debt links, and file downloads into categories and rows. The tests
 * share state through the MY_PORTFOLIO_TITLES SharedPreferences, the expense database reached
 * through ExpenseDbAdapter and ExpenseUtil2, and ExpenseManager's static date settings; as the
 * date test shows, building ExpenseManager loads those statics from what the screens stored.
 * Before each test FileProvider's cached roots are cleared, and after each test the statics and
 * the default Locale are put back so one test's values do not carry into the next. Background work
 * is awaited by polling with short sleeps while idling the main looper.
 */
package com.garvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import androidx.core.content.FileProvider;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preference file the screens use for the PIN, the security question and answer, the
     * language id and the homepage flag, as the asserts below show.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
    /**
     * Not opened here. ExpenseUtil2 calls take it as it is, and tests that query it through Steps
     * open it first.
     */
    private final ExpenseDbAdapter db = new ExpenseDbAdapter(context);

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps the first test's cache folder in a static map; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // setAccessible is needed because sCache is private; clearing it makes the next
        // FileProvider use build the roots again for this test's folders.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void restoreSettings() {
        // These are the defaults each test starts from. The date test also calls this part-way
        // through, so values seen afterwards can only come from the stored settings.
        ExpenseManager.dateFormat = "yyyy-MM-dd";
        ExpenseManager.firstDayOfMonth = 1;
        ExpenseManager.firstMonthOfYear = 0;
        Locale.setDefault(Locale.US);
    }

    /**
     * Throws NullPointerException when the activity started nothing.
     */
    private static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static ListView rows(Activity activity) {
        ListView list = activity.findViewById(R.id.listview);
        // populateItems makes the shadow list create its row views, which performItemClick needs
        // in order to hit a position.
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void settingsRowsOpenTheirScreensAndBackReturnsTheAccount() {
        Settings menu = Robolectric.buildActivity(Settings.class, new Intent().putExtra("account", "Cash")).setup().get();
        ListView list = rows(menu);
        // The menu has 17 rows, and rows 0, 1, 5 and 6 open the four screens below, in that order.
        assertEquals(17, list.getCount());
        Class<?>[] screens = {PinSetup.class, ExpenseDataBackupNew.class, DateSettings.class, DisplaySettingsNew.class};
        int[] positions = {0, 1, 5, 6};
        for (int i = 0; i < positions.length; i++) {
            shadowOf(list).performItemClick(positions[i]);
            assertEquals(screens[i].getName(), nextScreen(menu));
        }
        // Row 15 opens the language chooser. Entry 2 stores LANGUAGE_ID 2, where 7 is only the
        // default for an absent key, and restarts at ExpenseManager.
        shadowOf(list).performItemClick(15);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2);
        assertEquals(2, prefs.getInt("LANGUAGE_ID", 7));
        Intent restart = shadowOf(menu).getNextStartedActivity();
        assertEquals(ExpenseManager.class.getName(), restart.getComponent().getClassName());
        // Building ExpenseManager from the restart intent applies the chosen language as the
        // default Locale.
        Robolectric.buildActivity(ExpenseManager.class, restart).setup();
        assertEquals(Locale.FRENCH, Locale.getDefault());

        // Back ends the menu with RESULT_OK and hands the account back.
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        assertEquals("Cash", shadowOf(menu).getResultIntent().getStringExtra("account"));
    }

    @Test
    public void dateSettingsAreSavedAndLoadedIntoTheLauncherStaticsAndCancelKeepsThem() {
        DateSettings screen = Robolectric.buildActivity(DateSettings.class).setup().get();
        ((Spinner) screen.findViewById(R.id.dateFormatsSpinner)).setSelection(8);
        ((Spinner) screen.findViewById(R.id.monthSpinner)).setSelection(14);
        ((Spinner) screen.findViewById(R.id.firstMonthOfYearSpinner)).setSelection(3);
        // As the asserts after the reload show, format position 8 is "dd.MM.yyyy", month position
        // 14 means day 15, and year position 3 means month 3. OK stores all three and returns
        // RESULT_OK.
        screen.findViewById(R.id.ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        restoreSettings();
        // A new ExpenseManager reads the stored settings back into its statics.
        Robolectric.buildActivity(ExpenseManager.class).setup();
        assertEquals("dd.MM.yyyy", ExpenseManager.dateFormat);
        assertEquals(15, ExpenseManager.firstDayOfMonth);
        assertEquals(3, ExpenseManager.firstMonthOfYear);

        screen = Robolectric.buildActivity(DateSettings.class).setup().get();
        Spinner formats = screen.findViewById(R.id.dateFormatsSpinner);
        // A reopened screen selects the stored format, and cancelling after a change stores
        // nothing.
        assertEquals(8, formats.getSelectedItemPosition());
        formats.setSelection(0);
        screen.findViewById(R.id.cancel).performClick();
        assertEquals("dd.MM.yyyy", ExpenseUtil2.getValue(context, db, "DATE_FORMAT", ""));
    }

    @Test
    public void displaySettingsStoreTheirSwitchesOpenThePickerThenRestartTheApp() {
        DisplaySettingsNew screen = Robolectric.buildActivity(DisplaySettingsNew.class).setup().get();
        ListView list = rows(screen);
        // Rows 3 and 4 are switches: row 3 stores HOMEPAGE false in the preferences, and row 4
        // stores excludeTransfer YES in the database. The defaults passed to the getters differ
        // from these, so the asserts only pass if a write happened.
        shadowOf(list).performItemClick(3);
        shadowOf(list).performItemClick(4);
        assertFalse(prefs.getBoolean("HOMEPAGE", true));
        assertEquals("YES", ExpenseUtil2.getValue(context, db, "excludeTransfer", "NO"));

        shadowOf(list).performItemClick(0);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // Row 0 starts the picker with type ACTIONBAR_ID.
        assertEquals("ACTIONBAR_ID", pick.getStringExtra("type"));

        // Back restarts ExpenseManager with FLAG_ACTIVITY_CLEAR_TASK set, so earlier screens are
        // dropped from the task.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExpenseManager.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void localBackupIsRestoredOverTheLiveDatabase() {
        ExpenseUtil2.saveRecord(context, db, "expense_preference", "marker", "before");
        ExpenseDataBackupNew screen = Robolectric.buildActivity(ExpenseDataBackupNew.class,
                new Intent().putExtra("account", "Cash")).setup().get();
        screen.findViewById(R.id.backup).performClick();
        // Backup writes the database to db/ under the external cache, named by today's date in
        // yyyy-MM-dd.
        assertTrue(new File(context.getExternalCacheDir(), "db/" + Util.getCurrentTime("yyyy-MM-dd") + ".db").isFile());

        ExpenseUtil2.saveRecord(context, db, "expense_preference", "marker", "after");
        // The marker is changed after the backup. Restore, confirmed with button -1 (the positive
        // button), brings back "before" and restarts ExpenseManager with the account.
        screen.findViewById(R.id.restore).performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(-1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("before", ExpenseUtil2.getValue(context, db, "marker", ""));
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExpenseManager.class.getName(), restart.getComponent().getClassName());
        assertEquals("Cash", restart.getStringExtra("account"));
    }

    @Test
    public void restoreWithoutABackupFileLeavesTheDatabase() {
        ExpenseUtil2.saveRecord(context, db, "expense_preference", "marker", "live");
        ExpenseDataBackupNew screen = Robolectric.buildActivity(ExpenseDataBackupNew.class).setup().get();
        // This test writes no backup, so confirming the restore shows "Import failed.", keeps the
        // live marker and starts no screen.
        screen.findViewById(R.id.restore).performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(-1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Import failed.", ShadowToast.getTextOfLatestToast());
        assertEquals("live", ExpenseUtil2.getValue(context, db, "marker", ""));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void exportsAreNamedAndTheDelimiterIsStored() {
        ExpenseDataBackupNew screen = Robolectric.buildActivity(ExpenseDataBackupNew.class).setup().get();
        screen.findViewById(R.id.export_all).performClick();
        // Export all asks where to create the file and suggests "expensemanager.csv".
        Intent create = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("expensemanager.csv", create.getStringExtra(Intent.EXTRA_TITLE));
        screen.findViewById(R.id.email_db).performClick();
        // Emailing the database first copies it into the internal cache under today's dated name.
        assertTrue(new File(context.getCacheDir(), Util.getCurrentTime("yyyy-MM-dd") + ".db").isFile());

        screen.findViewById(R.id.rdSemicolon).performClick();
        // The semicolon radio button stores ";" as the delimiter, while "," is the default for an
        // absent record.
        assertEquals(";", ExpenseUtil2.getValue(context, db, "csv_delimiter", ","));
    }

    @Test
    public void chequeSettingsNeedBothNumbersAndAreStoredForTheAccount() {
        // Two accounts are named so that the screen can be opened for the second one.
        ExpenseUtil2.saveRecord(context, db, "expense_preference", "MY_ACCOUNT_NAMES", "Cash,Visa");
        CheckSettings screen = Robolectric.buildActivity(CheckSettings.class, new Intent().putExtra("account", "Visa")).setup().get();
        ((EditText) screen.findViewById(R.id.account_owner)).setText("Ann");
        ((EditText) screen.findViewById(R.id.account_number)).setText("123");
        // With an owner and an account number but no routing number, OK stores nothing.
        screen.findViewById(R.id.okButton).performClick();
        assertNull(ExpenseUtil2.getValue(context, db, "Visa_CHECK_SETTINGS", null));

        ((EditText) screen.findViewById(R.id.routing_number)).setText("456");
        screen.findViewById(R.id.okButton).performClick();
        // Once the routing number is added, the record holds the three values, then three empty
        // fields, then a final 2, all pipe-separated under the account's key.
        assertEquals("Ann|123|456||||2", ExpenseUtil2.getValue(context, db, "Visa_CHECK_SETTINGS", null));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void syncReceiverStartsTheSyncService() {
        // An empty intent is enough for the receiver to start ExpenseSyncService.
        new ExpenseSyncReceiver().onReceive(context, new Intent());
        assertEquals(ExpenseSyncService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Builds a new PinReset on each call, fills the answer and both PIN fields, presses OK, and
     * returns what NEW_PIN then holds, or null.
     */
    private String resetPin(String answer, String pin, String confirm) {
        PinReset screen = Robolectric.buildActivity(PinReset.class).setup().get();
        ((EditText) screen.findViewById(R.id.securityAnswerEditText)).setText(answer);
        ((EditText) screen.findViewById(R.id.choosePinEditText)).setText(pin);
        ((EditText) screen.findViewById(R.id.confirmPinEditText)).setText(confirm);
        screen.findViewById(R.id.okButton).performClick();
        return prefs.getString("NEW_PIN", null);
    }

    @Test
    public void pinResetStoresTheEncodedPinOnlyForTheRightAnswerAndMatchingPins() {
        // commit writes synchronously, so the reset screen built next finds the question and the
        // answer.
        prefs.edit().putString("SECURITY_QUESTION", "Pet?").putString("SECURITY_ANSWER", "Rex").commit();
        // A wrong answer, a three-digit PIN and a confirmation that differs are each rejected, and
        // NEW_PIN stays unset.
        assertNull(resetPin("Max", "1234", "1234"));
        assertNull(resetPin("Rex", "123", "123"));
        assertNull(resetPin("Rex", "1234", "1235"));
        // The answer " rex " is accepted, so it is matched after trimming and without regard to
        // case; NEW_PIN holds the PIN in encoded form, not as typed.
        assertEquals("MTIzNA==", resetPin(" rex ", "1234", "1234"));
    }

    @Test
    public void pinResetWithoutQuestionTakesTheWordReset() {
        // With no security question stored, only the word "Reset" is accepted as the answer, and a
        // five-digit PIN is allowed.
        assertNull(resetPin("Rex", "98765", "98765"));
        assertEquals("OTg3NjU=", resetPin("Reset", "98765", "98765"));
    }

    @Test
    public void aPinSetInSettingsIsAskedAtTheStartAndAForgottenOneIsReset() {
        Settings menu = Robolectric.buildActivity(Settings.class).setup().get();
        // Settings row 0 opens PinSetup, which stores the PIN together with the question and
        // answer.
        shadowOf(rows(menu)).performItemClick(0);
        PinSetup setup = Robolectric.buildActivity(PinSetup.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ((EditText) setup.findViewById(R.id.choosePinEditText)).setText("1234");
        ((EditText) setup.findViewById(R.id.confirmPinEditText)).setText("1234");
        ((EditText) setup.findViewById(R.id.securityQuestionEditText)).setText("Pet?");
        ((EditText) setup.findViewById(R.id.securityAnswerEditText)).setText("Rex");
        setup.findViewById(R.id.okButton).performClick();
        assertEquals("MTIzNA==", prefs.getString("NEW_PIN", null));

        ExpenseManager start = Robolectric.buildActivity(ExpenseManager.class).setup().get();
        EditText pin = start.findViewById(R.id.pinEditText);
        // With a PIN stored, ExpenseManager shows the PIN field at start.
        assertTrue(pin.isShown());
        pin.setText("4321");
        start.findViewById(R.id.okButton).performClick();
        // A wrong PIN shows "Wrong PIN" and starts nothing.
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());
        // The forgot button opens PinReset, which shows the stored question.
        start.findViewById(R.id.forgotPinButton).performClick();
        PinReset reset = Robolectric.buildActivity(PinReset.class, shadowOf(start).getNextStartedActivity()).setup().get();
        assertEquals("Pet?", Steps.text(reset, R.id.securityQuestionText));
        pin.setText("1234");
        start.findViewById(R.id.okButton).performClick();
        // The right PIN typed into the same field opens MainActivity.
        assertEquals(MainActivity.class.getName(), nextScreen(start));
    }

    @Test
    public void shareDatabaseReturnsADatedCopyOfTheDatabase() {
        ExpenseDbAdapter db = new ExpenseDbAdapter(context);
        // Opening and closing the adapter makes sure the database file exists to be copied.
        db.open();
        db.close();
        // ShareDatabase finishes at once with RESULT_OK.
        Activity screen = Robolectric.buildActivity(ShareDatabase.class).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        String name = Util.getCurrentTime("yyyy-MM-dd") + ".db";
        // The result is a content URI of the app's file provider under the private_cache path,
        // pointing at a copy named by today's date.
        assertEquals("content://com.garvador.fileprovider/private_cache/" + name, result.getData().toString());
        // The copy goes only to the internal cache and has the same length as the live database
        // file.
        assertFalse(new File(context.getExternalCacheDir(), name).exists());
        File copy = new File(context.getCacheDir(), name);
        assertEquals(context.getDatabasePath("personal_finance.db").length(), copy.length());
        assertTrue(screen.isFinishing());
    }

    /** A lend on Cash (due 2027-01-01, property5 "p5") and a payment that points at it; the lend's id. */
    private long addDebtAndPayment() {
        // Opens the database and leaves it open for the caller. In the lend row the due value sits
        // in expense_tag, with property3 "$Debt" and property5 "p5".
        db.open();
        long debt = db.insert("expense_report", db.getContentValues("Cash", "50", "Uncategorized", "", "", "Loan", "",
                "Ann", "", "", "2027-01-01", "", "$Debt", "", "p5", 1000L, 1L));
        // The payment's expense_tag holds the lend's id as text, which links the payment to the
        // lend.
        db.insert("expense_report", db.getContentValues("Cash", "20", "Income", "", "", "Paid", "",
                "Ann", "", "", "" + debt, "", "$Debt", "", "", 2000L, 1L));
        return debt;
    }

    /**
     * Counts the $Debt rows whose expense_tag is the id of a $Debt row with property5 'p5', that
     * is, the payments still pointing at a lend.
     */
    private static final String LINKED_PAYMENTS = "property3='$Debt' and expense_tag in "
            + "(select _id from expense_report where property5='p5' and property3='$Debt')";

    @Test
    public void fixDatabaseKeepsDebtsAndTheirPaymentsLinked() {
        long debt = addDebtAndPayment();
        ExpenseDataBackupNew screen = Robolectric.buildActivity(ExpenseDataBackupNew.class).setup().get();
        // Fix database, confirmed with the positive button, must keep the lend under its id and
        // the payment still linked to it.
        screen.findViewById(R.id.fixDatabase).performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(-1).performClick();
        db.open();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1:" + debt, Steps.value(db, "expense_report", "_id", "expense_tag='2027-01-01'"));
        assertEquals(1, Steps.count(db, LINKED_PAYMENTS));
    }

    @Test
    public void csvImportOverTakenIdsLinksPaymentsToTheirImportedDebt() {
        long debt = addDebtAndPayment();
        // A plain row whose tag happens to be that id keeps its tag.
        db.insert("expense_report", db.getContentValues("Cash", "1", "Food", "", "", "", "", "", "", "", "" + debt, "", "", "", "", 3000L, 1L));
        File dir = context.getExternalCacheDir();
        // All rows are exported and imported back without clearing the table, so each row is added
        // again under a new id.
        ExpenseExport.saveToFile(dir.getPath(), "debts.csv",
                ExpenseAccountActivities.retrieveAccountActivities(db, "", new java.util.ArrayList<>(), true, null));
        assertTrue(ExpenseExport.importFromFile(context, dir.getPath() + "/debts.csv", null));
        db.open();
        // Both lends and both payments are present, and each payment points at a lend.
        assertEquals(2, Steps.count(db, "expense_tag='2027-01-01'"));
        assertEquals(2, Steps.count(db, LINKED_PAYMENTS));
        // Both Food rows keep the old id as their tag, so the tag of a row that is not a debt is
        // not treated as a link.
        assertEquals(2, Steps.count(db, "category='Food' and expense_tag='" + debt + "'"));
    }

    @Test
    public void oneDriveDownloadCategoryLoadsItsCategoriesAndALaterCsvDownloadKeepsThem() throws Exception {
        Settings menu = Robolectric.buildActivity(Settings.class).setup().get();
        // Settings row 4 opens the download screen.
        shadowOf(rows(menu)).performItemClick(4);
        OneDrive oneDrive = Robolectric.buildActivity(OneDrive.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        oneDrive.findViewById(R.id.download_category_button).performClick();
        // The category download asks for a file through ACTION_GET_CONTENT. The picked text has
        // one line per category, with its subcategories after a slash, separated by commas.
        Intent picker = shadowOf(oneDrive).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File file = new File(context.getExternalCacheDir(), "picked.txt");
        ExpenseExport.saveToFile(file.getParent(), file.getName(), "Food/Lunch,Dinner\nCar/Fuel");
        shadowOf(oneDrive).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        // The categories load off the test thread, so the test polls up to 50 times every 100 ms
        // until the category table shows the expected value.
        for (int i = 0; i < 50 && !Steps.value(db, "expense_category", "category", null).startsWith("3:"); i++) Thread.sleep(100);
        assertEquals("3:Food", Steps.value(db, "expense_category", "category", null));

        // A CSV download built from rows exported just now must leave the loaded categories
        // unchanged.
        oneDrive.findViewById(R.id.download_csv_button).performClick();
        picker = shadowOf(oneDrive).getNextStartedActivityForResult().intent;
        ExpenseExport.saveToFile(file.getParent(), "picked.csv",
                ExpenseAccountActivities.retrieveAccountActivities(db, "", new java.util.ArrayList<>(), true, null));
        shadowOf(oneDrive).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(new File(file.getParent(), "picked.csv"))));
        // The download has ended when its progress dialog is dismissed.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            // Each pass sleeps and then idles the main looper, so the dismissal posted by the
            // download gets to run.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("3:Food", Steps.value(db, "expense_category", "category", null));
    }
}
